/*
 * Shows a picture full screen and lets the user recolour parts of it. A tap flood-fills the region
 * around the tapped pixel and records that region in a shared label mask (renderMaskMat), tagged
 * with the selected layer and a running fill count. fillColor records a new fill; refreshPreview
 * redraws from the mask or re-runs the latest fill; refreshStablePreview paints from a separate
 * three-channel mask. Each builds a new bitmap off the main thread, and the subscriber then
 * installs it in the image view.
 */
package com.garledor.weldania

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.garledor.weldania.customview.FullScreenDialog
import io.reactivex.Single
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Full-screen dialog that also serves as its own click, SeekBar and key listener.
 */
class IdeaViewDialog : FullScreenDialog(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener,DialogInterface.OnKeyListener {
    /**
     * Target colour space for channelsChange.
     */
    enum class ColorType{
        COLOR_HSV,
        COLOR_RGB,
    }
    companion object{
        const val TAG = "deep"
        /**
         * fillColor throws once pointIndex reaches this value, so at most 8191 fills can be
         * recorded.
         */
        const val MAX_POINT_COUNT = 8191
    }
    lateinit var mContext: AppCompatActivity

    /**
     * Running fill counter, passed to calcMaskFillValue. It is incremented before use, so the
     * first fill is tagged with 1.
     */
    private var pointIndex = 0

    lateinit var previewBitmap: Bitmap

    //存储图片时的缓存
    lateinit var previewHSVMat: Mat
    //最终存储mask 并显示在屏幕上的缓存
    lateinit var previewMaskMat: Mat

    /**
     * One flag per layer index; fillColor marks the selected layer's entry true, so the list must
     * already have an entry at that index.
     */
    private var usedLayers: MutableList<Boolean> = mutableListOf()

    /**
     * The -1 coordinates mean nothing has been tapped yet; refreshPreview checks for a negative
     * value to skip the flood fill.
     */
    private var clickPoint = Point(-1.0, -1.0)

    /**
     * Converts the mat in place. Four-channel input has its alpha dropped first, because the
     * RGB-to-HSV conversion takes three channels.
     */
    private fun channelsChange(mat: Mat,colorType: ColorType){
        when(colorType){
            ColorType.COLOR_HSV->{
                when {
                    mat.channels() == 4 -> {
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2RGB)
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2HSV, 3)
                    }
                    mat.channels() == 3 -> {
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2HSV, 3)
                    }
                    else -> {
                        // Channel counts other than 3 and 4 are rejected with an exception.
                        throw Exception("this img channels is ${previewHSVMat.channels()}, not support")
                    }
                }
            }
            ColorType.COLOR_RGB->{
                when {
                    mat.channels() == 4 -> {
                        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2RGB)
                    }
                    mat.channels() == 3 -> {
                        //nothing
                    }
                    else -> {
                        // As in the HSV branch, only 3 or 4 channels are accepted.
                        throw Exception("this img channels is ${previewHSVMat.channels()}, not support")
                    }
                }
            }
        }
    }

    /**
     * 填充颜色
     */
    private fun fillColor(x:Double, y:Double){
        // Work runs inside a Single, so any exception reaches the subscriber through onError
        // instead of crashing the caller.
        Single.create<Bitmap> { emitter ->
            try {
                val selectLayer = getSelectLayer()
                val selectLayerIndex = getSelectLayerIndex()
                // A layer and its index must both be selected before a tap can be recorded.
                if(selectLayer==null)throw Exception("select layer is null ")
                if(selectLayerIndex==null)throw Exception("selectLayerIndex  is null ")

                val selectIndex = selectLayerIndex
                // Checked before incrementing, so the counter never passes the cap.
                if(pointIndex == MAX_POINT_COUNT)throw Exception("point count out of max count ")
                usedLayers.map { false }
                usedLayers[selectIndex] = true

                pointIndex++

                clickPoint.x = x
                clickPoint.y = y
                val diff = selectLayer.getColorDiffValue()

                // The fill and recolouring run on clones, so previewHSVMat and previewRGBMat
                // always keep the untouched picture.
                val tempPreviewHSVMat = previewHSVMat.clone()
                val tempPreviewRGBMat = previewRGBMat.clone()
                val checkPicMat = OpenCVHelper.createMask(tempPreviewHSVMat)
                val colorList = OpenCVHelper.colorToHsv(layersColor)

                // Snapshot of the mask before this fill; refreshPreview restores pixels from it,
                // so only the latest fill can be redone.
                previewMaskMat = renderMaskMat.clone()
                val rect = Rect()

                // 8-connectivity, mask fill value 50, mask only
                Imgproc.floodFill(
                    tempPreviewRGBMat,
                    checkPicMat,
                    Point(x, y),
                    Scalar(0.0),
                    rect,
                    Scalar(diff.toDouble(), diff.toDouble(), diff.toDouble()),
                    Scalar(diff.toDouble(), diff.toDouble(), diff.toDouble()),
                    8 or (50 shl 8) or Imgproc.FLOODFILL_MASK_ONLY
                )

                // An empty kernel makes OpenCV use a 3x3 rectangle. Closing fills pinholes and
                // small gaps in the filled region, so it is coloured as one patch.
                Imgproc.morphologyEx(
                    checkPicMat,
                    checkPicMat,
                    Imgproc.MORPH_CLOSE,
                    Mat(0, 0, CvType.CV_8UC1),
                    Point(-1.0, -1.0)
                )
                val floodfilPointArray = OpenCVHelper.matToByteArray(checkPicMat)
                val maskArray = OpenCVHelper.matToShortArray(renderMaskMat)
                val previewMaskArray = OpenCVHelper.matToShortArray(previewMaskMat)
                // If any conversion returns null, renderMaskMat is left unchanged, but the preview
                // is still rebuilt below.
                if (floodfilPointArray != null && maskArray != null && previewMaskArray!=null) {
                    for (i in floodfilPointArray.indices) {
                        val byte = floodfilPointArray[i]
                        // Only pixels set to the fill value 50 by the flood fill are relabelled;
                        // every other mask entry keeps its previous label.
                        if (byte.compareTo(50.toByte()) == 0) {
                            maskArray[i] = calcMaskFillValue(selectIndex, pointIndex)
                            previewMaskArray[i] = calcMaskFillValue(selectIndex, pointIndex)
                        }
                    }
                    // Writes the whole array back row-major from (0,0), so the array must hold
                    // exactly the mat's element count.
                    renderMaskMat.put(0, 0, *maskArray)
                }

                // Colours the HSV clone from the labels now in renderMaskMat, using the layer
                // colours converted to HSV.
                fillColorToPreviewMat(renderMaskMat, tempPreviewHSVMat, colorList)

                // The bitmap matches the preview size; Utils.matToBitmap needs equal dimensions.
                val b = Bitmap.createBitmap(
                    tempPreviewHSVMat.width(),
                    tempPreviewHSVMat.height(),
                    Bitmap.Config.ARGB_8888
                )

                //先转换了一遍颜色  要不然会显示自己是hsvMat  失实
                Imgproc.cvtColor(
                    tempPreviewHSVMat, tempPreviewHSVMat,
                    Imgproc.COLOR_HSV2RGB
                )
                // matToBitmap accepts 1-, 3- or 4-channel 8-bit mats, so the RGB result can be
                // copied in directly.
                Utils.matToBitmap(tempPreviewHSVMat, b)
                checkPicMat.release()
                tempPreviewHSVMat.release()

                emitter.onSuccess(b)
            }catch (e:Exception){
                emitter.onError(e)
                e.printStackTrace()
            }
        }
            .async(scheduler = Schedulers.single())
            .bindLifeCycle(mContext)
            .subscribe(BiConsumer { t1, t2 ->
                if(t1 != null){
                    Log.d(TAG, "fillColor: end")
                    previewBitmap = t1
                    mBinding.imageViewContent.setImageBitmap(previewBitmap)
                }
                if(t2 != null){
                    Log.e(TAG, "fillColor: ${t2.message}",t2)
                }
            })
    }

    /**
     * 添加显示颜色
     */
    @SuppressLint("CheckResult")
    private fun refreshPreview(isCalcConstituency:Boolean = false)
    {
        // Redraws the preview. With no tap yet, or when isCalcConstituency is true, it only
        // recolours from the current mask. Otherwise it repeats the latest fill at clickPoint with
        // the current tolerance.
        Single.create<Bitmap> { emitter ->
            try {
                // Recolour-only path: no flood fill, and renderMaskMat is not modified.
                if(clickPoint.x<0||clickPoint.y<0||isCalcConstituency){
                    val colorList = OpenCVHelper.colorToHsv(layersColor)
                    val tempPreviewHSVMat = previewHSVMat.clone()
                    fillColorToPreviewMat(renderMaskMat, tempPreviewHSVMat, colorList)
                    Imgproc.cvtColor(
                        tempPreviewHSVMat, tempPreviewHSVMat,
                        Imgproc.COLOR_HSV2RGB
                    )
                    val b = Bitmap.createBitmap(
                        tempPreviewHSVMat.width(),
                        tempPreviewHSVMat.height(),
                        Bitmap.Config.ARGB_8888
                    )
                    Utils.matToBitmap(tempPreviewHSVMat, b)
                    tempPreviewHSVMat.release()
                    emitter.onSuccess(b)
                    return@create
                }
                // Same preconditions as fillColor. The tolerance is re-read here, so a changed
                // diff produces a different region.
                val selectLayer = getSelectLayer()
                val selectLayerIndex = getSelectLayerIndex()
                if(selectLayer==null)throw Exception("select layer is null ")
                if(selectLayerIndex==null)throw Exception("selectLayerIndex  is null ")
                val diff = selectLayer.getColorDiffValue()
                val tempPreviewHSVMat = previewHSVMat.clone()
                val tempPreviewRGBMat = previewRGBMat.clone()
                val checkPicMat = OpenCVHelper.createMask(tempPreviewHSVMat)
                val colorList = OpenCVHelper.colorToHsv(layersColor)

                // 8-connectivity, mask fill value 50, mask only
                Imgproc.floodFill(
                    tempPreviewRGBMat,
                    checkPicMat,
                    Point(clickPoint.x,clickPoint.y),
                    Scalar(0.0),
                    Rect(),
                    Scalar(diff.toDouble(), diff.toDouble(), diff.toDouble()),
                    Scalar(diff.toDouble(), diff.toDouble(), diff.toDouble()),
                    8 or (50 shl 8) or Imgproc.FLOODFILL_MASK_ONLY
                )
                Imgproc.morphologyEx(
                    checkPicMat,
                    checkPicMat,
                    Imgproc.MORPH_CLOSE,
                    Mat(0, 0, CvType.CV_8UC1),
                    Point(-1.0, -1.0)
                )
                val floodfilPointArray = OpenCVHelper.matToByteArray(checkPicMat)

                val previewMaskArray = OpenCVHelper.matToShortArray(previewMaskMat)
                val maskArray = OpenCVHelper.matToShortArray(renderMaskMat)
                if (floodfilPointArray != null && maskArray != null && previewMaskArray!=null) {
                    for (i in floodfilPointArray.indices) {
                        val byte = floodfilPointArray[i]
                        if (byte.compareTo(50.toByte()) == 0) {
                            // Uses the current pointIndex without incrementing it, so the redone
                            // region keeps the label of the fill it replaces.
                            maskArray[i] = calcMaskFillValue(selectLayerIndex, pointIndex)
                        }else{
                            // Pixels outside the new region take their label from the snapshot
                            // taken before the last fill. This removes any part of the old region
                            // that the new fill no longer covers.
                            maskArray[i] = previewMaskArray[i]
                        }
                    }
                    // Replaces renderMaskMat entirely: the pre-fill labels plus the recomputed
                    // region.
                    renderMaskMat.put(0, 0, *maskArray)
                }
                fillColorToPreviewMat(renderMaskMat, tempPreviewHSVMat, colorList)
                val b = Bitmap.createBitmap(
                    tempPreviewHSVMat.width(),
                    tempPreviewHSVMat.height(),
                    Bitmap.Config.ARGB_8888
                )
                Imgproc.cvtColor(
                    tempPreviewHSVMat, tempPreviewHSVMat,
                    Imgproc.COLOR_HSV2RGB
                )
                Utils.matToBitmap(tempPreviewHSVMat, b)
                checkPicMat.release()
                tempPreviewHSVMat.release()
                emitter.onSuccess(b)

            }catch (e:Exception){
                emitter.onError(e)
            }
        }
        .async(scheduler = Schedulers.single())
        .bindLifeCycle(mContext)
        .subscribe(BiConsumer { t1, t2 ->
            if(t1 != null){
                previewBitmap = t1
                mBinding.imageViewContent.setImageBitmap(previewBitmap)
            }
            if(t2 != null){
                Log.e(TAG, "refreshPreview: ${t2.message}",t2)
            }
        })
    }

    /**
     * 刷新图片 使之显示正确的信息
     */
    private fun refreshStablePreview(){


        // Builds the preview from previewStableMaskMat instead of renderMaskMat, choosing one of
        // four colours per pixel from its three mask channels.
        Single.create<Bitmap> { emitter ->
            try {
                Log.d(TAG, "refreshStablePreview: start")
                val colorList = OpenCVHelper.colorToHsv(layersColor)
                val tempPreviewHSVMat = previewHSVMat.clone()
                val checkPicMatList:MutableList<Mat> = mutableListOf()
                val previewMatList:MutableList<Mat> = mutableListOf()

                val previewByteList:MutableList<ByteArray> = mutableListOf()
                val maskByteArray:MutableList<ByteArray> = mutableListOf()

                val b = Bitmap.createBitmap(
                    tempPreviewHSVMat.width(),
                    tempPreviewHSVMat.height(),
                    Bitmap.Config.ARGB_8888
                )

                // Both mats must split into exactly three single-channel planes of the same size,
                // since they are indexed in parallel below.
                Core.split(previewStableMaskMat,checkPicMatList)
                Core.split(tempPreviewHSVMat,previewMatList)

                checkPicMatList.forEach { mat ->
                    val byteArray = OpenCVHelper.matToByteArray(mat)
                    if(byteArray!=null) {
                        maskByteArray.add(byteArray)
                    }
                }
                // A null conversion shrinks the list below three and is reported through onError.
                if(maskByteArray.size!=3){
                    emitter.onError(Exception("matToByteArray result is null"))
                }
                previewMatList.forEach { mat ->
                    val byteArray = OpenCVHelper.matToByteArray(mat)
                    if(byteArray!=null) {
                        previewByteList.add(byteArray)
                    }
                }
                if(previewByteList.size!=3){
                    emitter.onError(Exception("matToByteArray result is null"))
                }
                val maskH = maskByteArray[0]
                val maskS = maskByteArray[1]
                val maskV = maskByteArray[2]
                val previewH = previewByteList[0]
                val previewS = previewByteList[1]
                val previewV = previewByteList[2]
                // Kotlin bytes are signed, so a value of -1 or less is an unsigned value of 128 or
                // more. If only the first channel is high, colour 0 is used; only the second,
                // colour 1; only the third, colour 2; all three, colour 3. For example, (200, 10,
                // 10) reads as (-56, 10, 10) and gets colour 0. Other combinations keep the
                // original pixel.
                for (index in maskH.indices) {
                    if(maskH[index] <= -1 && maskS[index] > -1 && maskV[index] > -1){
                        OpenCVHelper.applyColor(previewH,previewS,previewV,colorList[0],index)
                    }else if(maskH[index] > -1 && maskS[index] <= -1 && maskV[index] > -1){
                        OpenCVHelper.applyColor(previewH,previewS,previewV,colorList[1],index)
                    }else if(maskH[index] > -1 && maskS[index] > -1 && maskV[index] <= -1){
                        OpenCVHelper.applyColor(previewH,previewS,previewV,colorList[2],index)
                    }else if(maskH[index] <= -1 && maskS[index] <= -1 && maskV[index] <= -1){
                        OpenCVHelper.applyColor(previewH,previewS,previewV,colorList[3],index)
                    }

                }
                // The edited byte arrays are copied back into their planes before merging.
                previewMatList[0].put(0,0,previewH)
                previewMatList[1].put(0,0,previewS)
                previewMatList[2].put(0,0,previewV)

                // The planes are merged back into HSV and converted to RGB for the bitmap.
                Core.merge(previewMatList,tempPreviewHSVMat)
                Imgproc.cvtColor(
                    tempPreviewHSVMat, tempPreviewHSVMat,
                    Imgproc.COLOR_HSV2RGB
                )
                Utils.matToBitmap(tempPreviewHSVMat, b)
                tempPreviewHSVMat.release()
                emitter.onSuccess(b)
            }catch (e:Exception){
                emitter.onError(e)
            }

        }
        .async()
        .bindLifeCycle(mContext)
        .subscribe(BiConsumer { t1, t2 ->
            Log.d(TAG, "refreshStablePreview: end")
            // As in fillColor, the new bitmap replaces previewBitmap and is shown in the image
            // view.
            if(t1 != null){
                previewBitmap = t1
                mBinding.imageViewContent.setImageBitmap(previewBitmap)
            }
            if(t2 != null){
                Log.e(TAG, "refreshStablePreview: ${t2.message}",t2)
            }
        })
    }
}
