/*
 * Builds a colour-adjusted preview of a source image and updates it stroke by stroke as the user
 * paints or erases. createSrcBitmap turns the source bitmap into HSV, recolours each pixel by
 * reading a layer mask, turns it back into RGB and returns a new bitmap. On its non-stable path it
 * calls fillColorToPreviewMat, which also stores the resulting H, S and V channels in
 * previewHSVMatList and previewHSVValues. draw and clear later pass those channels, previewHSVMat
 * and both masks to saveDrawCirclePointToMask, then publish the RGB result to previewBitmap and
 * the image view, so the channel fields and lastDrawPoint must be set before the first stroke.
 */
package com.garledor.weldania

import android.content.DialogInterface
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.garledor.weldania.customview.FullScreenDialog
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.schedulers.Schedulers
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

// Builds preview bitmaps, draws and clears strokes on the preview masks, and fills
// colours into the preview channels. These members are declared in the rest of the class:
//   private lateinit var mBinding: DialogIdeaViewBinding
//   private lateinit var previewHSVMat: Mat
//   private fun getSelectLayer(): Layer?
//   private fun getSelectLayerIndex(): Int?
//   private fun getLayersColor(): IntArray
//   private fun channelsChange(mat: Mat, colorType: ColorType)
//   private fun calcFirstLayerIndex(maskValue: Short): Int
//   private fun judgeIsFill(maskValue: Short): Boolean
//   saveDrawCirclePointToMask
class IdeaViewDialog :
    FullScreenDialog(),
    View.OnClickListener,
    SeekBar.OnSeekBarChangeListener,
    DialogInterface.OnKeyListener {

    /**
     * Must be an IdeaViewActivity when createSrcBitmap runs, because it is cast to that type to
     * fetch the source bitmap; draw and clear also bind their work to its lifecycle.
     */
    lateinit var mContext: AppCompatActivity

    /**
     * Passed unchanged to saveDrawCirclePointToMask by both draw and clear; nothing in this class
     * changes it.
     */
    private var pointIndex = 0

    /**
     * End of the previous stroke segment; draw and clear join it to the new touch point, then
     * overwrite it with that point once the segment is saved.
     */
    private lateinit var lastDrawPoint: Point

    /**
     * Indexed by the selected layer index in draw, which sets that entry to true.
     */
    private lateinit var usedLayers: MutableList<Boolean>

    /**
     * Three-channel mask read by the stable path of createSrcBitmap, where each channel byte of
     * 128 or more flags one layer.
     */
    private lateinit var previewStableMaskMat: Mat
    lateinit var previewBitmap: Bitmap

    /**
     * Layer map whose elements fillColorToPreviewMat reads as 16-bit values; createSrcBitmap works
     * on a copy, while draw and clear pass the field itself to saveDrawCirclePointToMask.
     */
    lateinit var renderMaskMat: Mat
    /**
     * Passed as is, together with renderMaskMat, by draw and clear to saveDrawCirclePointToMask.
     */
    lateinit var previewMaskMat: Mat



    /**
     * Byte arrays of the preview's H, S and V channels in that order; fillColorToPreviewMat
     * overwrites indices 0 to 2, so the list must already hold three entries.
     */
    lateinit var previewHSVValues: MutableList<ByteArray>
    /**
     * Single-channel Mats behind previewHSVValues, replaced by fillColorToPreviewMat and handed by
     * draw and clear to saveDrawCirclePointToMask.
     */
    lateinit var previewHSVMatList: MutableList<Mat>

    /**
     * Target colour space handed to channelsChange; here only COLOR_HSV is requested, right after
     * a bitmap is loaded into a Mat.
     */
    enum class ColorType {
        COLOR_HSV, COLOR_RGB
    }

    /**
     * Returns a new ARGB_8888 preview made from the activity's source bitmap and the current layer
     * colours. isStableSchema selects the previewStableMaskMat path; otherwise the source is
     * resized to size and coloured from renderMaskMat. Throws when there is no source bitmap or a
     * channel cannot be read as bytes.
     */
    internal fun createSrcBitmap(
        size: Size, isStableSchema: Boolean
    ): Bitmap {
        val srcBitmapTemp = (mContext as IdeaViewActivity).getSrcBitmap()
            ?: throw  Exception("SrcBitmap is null")

        // This path leaves the source at its own size and resizes only the mask, and the loop
        // reads mask and source bytes by the same index, so each mask pixel lines up with its
        // image pixel only when size matches the source bitmap.
        if (isStableSchema) {
            val hsvAdjustColorList = getLayersColor()
            val srcMat = Mat()
            // One HSV colour per layer; entries 0 to 3 are read below.
            val hsvColorValue = OpenCVHelper.colorToHsv(hsvAdjustColorList)
            // Cloned so the resize does not alter the field; the clone is released at the end.
            val customMaskMat = previewStableMaskMat.clone()

            Utils.bitmapToMat(srcBitmapTemp, srcMat)
            channelsChange(srcMat, ColorType.COLOR_HSV)
            Imgproc.resize(customMaskMat, customMaskMat, size)

            val previewHSVMatList = mutableListOf<Mat>()
            val customMaskMatList = mutableListOf<Mat>()
            val customMaskMatValues = mutableListOf<ByteArray>()
            val previewHSVValues = mutableListOf<ByteArray>()
            val previewBitmap =
                Bitmap.createBitmap(srcMat.width(), srcMat.height(), Bitmap.Config.ARGB_8888)


            // Splitting gives one single-channel Mat per channel, whose bytes are copied out so
            // the loop can work on plain arrays.
            Core.split(customMaskMat, customMaskMatList)
            Core.split(srcMat, previewHSVMatList)
            customMaskMatList.forEach {
                OpenCVHelper.matToByteArray(it)?.let { item ->
                    customMaskMatValues.add(item)
                }
            }
            // A channel whose bytes could not be read is skipped by the let above, so any count
            // other than three means a conversion failed.
            if (customMaskMatValues.size != 3) {
                throw  Exception("matToByteArray result is null")
            }
            previewHSVMatList.forEach {
                OpenCVHelper.matToByteArray(it)?.let {
                    previewHSVValues.add(it)
                }
            }
            if (previewHSVValues.size != 3) {
                throw  Exception("matToByteArray result is null")
            }
            val customHvValue = customMaskMatValues[0]
            val customSvValue = customMaskMatValues[1]
            val customVvValue = customMaskMatValues[2]
            val hValue = previewHSVValues[0]
            val sValue = previewHSVValues[1]
            val vValue = previewHSVValues[2]


            // 0xFF.toByte() is -1 and Kotlin bytes are signed, so "<= -1" holds for unsigned
            // values 128 to 255 and "> -1" for 0 to 127. Only H high picks colour 0, only S high
            // picks 1, only V high picks 2, all three high pick 3; any other mix keeps the source
            // pixel. Example: mask bytes (200, 40, 40) read as (-56, 40, 40) and take colour 0.
            for (its in hValue.indices) {
                if (customHvValue[its] <= 0xFF.toByte() && customSvValue[its] > 0xFF.toByte() && customVvValue[its] > 0xFF.toByte()) {
                    //遍历hsv值，绝对绘画第几层
                    OpenCVHelper.applyColor(
                        hValue, sValue, vValue, hsvColorValue[0], its
                    )
                } else if (customHvValue[its] > 0xFF.toByte() && customSvValue[its] <= 0xFF.toByte() && customVvValue[its] > 0xFF.toByte()) {
                    OpenCVHelper.applyColor(
                        hValue, sValue, vValue, hsvColorValue[1], its
                    )
                } else if (customHvValue[its] > 0xFF.toByte() && customSvValue[its] > 0xFF.toByte() && customVvValue[its] <= 0xFF.toByte()) {
                    OpenCVHelper.applyColor(
                        hValue, sValue, vValue, hsvColorValue[2], its
                    )
                } else if (customHvValue[its] <= 0xFF.toByte() && customSvValue[its] <= 0xFF.toByte() && customVvValue[its] <= 0xFF.toByte()) {
                    OpenCVHelper.applyColor(
                        hValue, sValue, vValue, hsvColorValue[3], its
                    )
                }
            }
            // Writes the recoloured arrays back into the split channel Mats from row 0, column 0,
            // so merging rebuilds srcMat with the new colours.
            previewHSVMatList[0].put(0, 0, hValue)
            previewHSVMatList[1].put(0, 0, sValue)
            previewHSVMatList[2].put(0, 0, vValue)

            Core.merge(previewHSVMatList, srcMat)
            Imgproc.cvtColor(srcMat, srcMat, Imgproc.COLOR_HSV2RGB) // 颜色空间转换
            Utils.matToBitmap(srcMat, previewBitmap);


            // Frees the native memory of the working Mats; the source bitmap is recycled unless it
            // already is, and is not used after this point.
            srcMat.release()
            customMaskMat.release()
            if (srcBitmapTemp.isRecycled.not()) {
                srcBitmapTemp.recycle()
            }
            return previewBitmap
        } else {
            //获取各图层的颜色
            val hsvAdjustColorList = getLayersColor()
            //将rgb色转为HSV色
            val hsvColorValue = OpenCVHelper.colorToHsv(hsvAdjustColorList)
            val displaySrcMat = Mat()
            Utils.bitmapToMat(srcBitmapTemp, displaySrcMat)
            channelsChange(displaySrcMat, ColorType.COLOR_HSV)

            // srcMat is the same Mat as displaySrcMat, not a copy, so resizing one resizes the
            // other.
            val srcMat = displaySrcMat
            val renderMat = renderMaskMat.clone()
            val customMaskMat = previewMaskMat.clone()

            Imgproc.resize(srcMat, srcMat, size)
            // Nearest-neighbour sampling copies layer values rather than blending them, and the
            // extra two pixels form a border that fillColorToPreviewMat cuts away. Example: size
            // 800x600 gives renderMat 802x602, whose inner region from (1,1) to (801,601) is again
            // 800x600.
            Imgproc.resize(
                renderMat, renderMat, Size(size.width + 2.0, size.height + 2.0),
                0.0, 0.0, Imgproc.INTER_NEAREST
            )

            // Recolours srcMat in place and replaces previewHSVMatList and previewHSVValues with
            // the recoloured channels.
            fillColorToPreviewMat(renderMat, srcMat, hsvColorValue)
            Imgproc.cvtColor(srcMat, srcMat, Imgproc.COLOR_HSV2RGB) // 颜色空间转换
            val previewBitmap =
                Bitmap.createBitmap(srcMat.width(), srcMat.height(), Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(srcMat, previewBitmap);
            srcMat.release()
            renderMat.release()
            if (srcBitmapTemp.isRecycled.not()) {
                srcBitmapTemp.recycle()
            }
            return previewBitmap
        }
    }

    /**
     * Recolours previewMat, which must have three channels, from the inner region of
     * renderMaskMat. Each inner element is read as a 16-bit value whose index addresses the same
     * pixel in the H, S and V arrays, so that region must be the same size as previewMat.
     */
    private fun fillColorToPreviewMat(
        renderMaskMat: Mat, previewMat: Mat, hsvList: List<IntArray>
    ) {
        val previewHSVMatList = mutableListOf<Mat>()

        Core.split(previewMat, previewHSVMatList)
        if (previewHSVMatList.size != 3) {
            throw Exception("fillColorToPreviewMat previewHSVMatList.size != 3")

        }
        // The rectangle from (1,1) to (width-1, height-1) excludes its end corner, so it covers
        // width-2 by height-2 pixels; Mat(mat, rect) is a view over the same data, not a copy.
        val tempMat = Mat(
            renderMaskMat, Rect(
                Point(1.0, 1.0), Point(renderMaskMat.width() - 1.0, renderMaskMat.height() - 1.0)
            )
        )
        val srcHsvValue = OpenCVHelper.matToByteArray(previewHSVMatList[0])
        val srcSValue = OpenCVHelper.matToByteArray(previewHSVMatList[1])
        val srcVValue = OpenCVHelper.matToByteArray(previewHSVMatList[2])
        val renderValue = OpenCVHelper.matToShortArray(tempMat)
        // If any array could not be read, nothing is recoloured, previewMat stays as it was and
        // the preview fields keep their old contents.
        if (srcHsvValue != null && srcSValue != null && srcVValue != null && renderValue != null) {
            repeat(renderValue.size) { index ->
                val value = renderValue[index]
                // calcFirstLayerIndex picks the layer from the value, and only for layers 0 to 3
                // does judgeIsFill decide whether the pixel takes that layer's colour from
                // hsvList; any other index leaves the pixel untouched.
                val calcFirstLayerIndex = calcFirstLayerIndex(value)
                when (calcFirstLayerIndex) {
                    0 -> {
                        if (judgeIsFill(value)) {
                            //遍历hsv值，绝对绘画第几层
                            OpenCVHelper.applyColor(
                                srcHsvValue, srcSValue, srcVValue, hsvList[0], index
                            )
                        }
                    }
                    1 -> {
                        if (judgeIsFill(value)) {
                            OpenCVHelper.applyColor(
                                srcHsvValue, srcSValue, srcVValue, hsvList[1], index
                            )
                        }
                    }
                    2 -> {
                        if (judgeIsFill(value)) {
                            OpenCVHelper.applyColor(
                                srcHsvValue, srcSValue, srcVValue, hsvList[2], index
                            )
                        }
                    }
                    3 -> {
                        if (judgeIsFill(value)) {
                            OpenCVHelper.applyColor(
                                srcHsvValue, srcSValue, srcVValue, hsvList[3], index
                            )
                        }
                    }
                }
            }


            // Merging writes into previewMat, which is the caller's Mat, so the caller sees the
            // recoloured pixels.
            previewHSVMatList[0].put(0, 0, srcHsvValue)
            previewHSVMatList[1].put(0, 0, srcSValue)
            previewHSVMatList[2].put(0, 0, srcVValue)
            Core.merge(previewHSVMatList, previewMat)

            // The split Mats and arrays become the shared preview state that draw and clear pass
            // on; the index writes need previewHSVValues to hold three entries already.
            this.previewHSVMatList = previewHSVMatList
            this.previewHSVValues[0] = srcHsvValue
            this.previewHSVValues[1] = srcSValue
            this.previewHSVValues[2] = srcVValue
        }


    }

    /**
     * Paints one stroke segment ending at (x, y) on the selected layer with that layer's draw
     * width. The work is wrapped in an RxJava Single and handed to async with RxJava's
     * single-thread scheduler; any exception reaches onError, and the subscriber then only logs
     * it, leaving previewBitmap unchanged.
     */
    private fun draw(x: Double, y: Double) {
        Log.d("deep", "draw: start")
        Single.create(SingleOnSubscribe<Bitmap> {
            try {
                val layer = getSelectLayer() ?: throw Exception("select layer is null ")
                val selectLayerIndex =
                    getSelectLayerIndex() ?: throw Exception("selectLayerIndex  is null ")
                //线条粗细
                val width = layer.getDrawWidthValue().toInt()
                val hsvAdjustColorList = getLayersColor()
                val hsvColorValue = OpenCVHelper.colorToHsv(hsvAdjustColorList)
                // A copy, so that converting it to RGB below leaves previewHSVMat in HSV; it is
                // released once its pixels are copied into previewResult.
                val previewHSVMat =
                    this@IdeaViewDialog.previewHSVMat.clone() ?: throw  Exception("previewHSVMat  is null ")
                val previewResult =
                    Bitmap.createBitmap(previewHSVMat.width(), previewHSVMat.height(), Bitmap.Config.ARGB_8888)
                usedLayers.map { false }
                // Flags the selected layer; throws if the index is outside usedLayers.
                usedLayers[selectLayerIndex] = true
                Log.d("deep", "draw: $previewHSVMat")

                previewHSVValues.forEachIndexed { index, byteArray ->
                    Log.d("deep", "draw: previewHSVValues[$index]:${byteArray.size}")
                }
                previewHSVMatList.forEachIndexed { index, mat ->
                    Log.d("deep", "draw: previewHSVMatList[$index]:${mat}")
                }

                try {
                    // With both coordinates of the previous point above zero, calcInLinePoint
                    // supplies the points between it and the new point. A previous point at 0 on
                    // either axis counts as no previous point, so the new point alone is passed as
                    // a line from itself to itself.
                    if (lastDrawPoint.x > 0 && lastDrawPoint.y > 0) {
                        val lastX = lastDrawPoint.x.toInt()
                        val lastY = lastDrawPoint.y.toInt()
                        val crossPointList = OpenCVHelper.calcInLinePoint(
                            lastX, lastY, x.toInt(), y.toInt()
                        )
                        // true marks painting, where clear passes false; the masks and channel
                        // lists are the fields themselves, not copies.
                        saveDrawCirclePointToMask(
                            previewMaskMat,
                            renderMaskMat,
                            previewHSVMat,
                            crossPointList,
                            hsvColorValue,
                            previewHSVMatList,
                            previewHSVValues,
                            width,
                            selectLayerIndex,
                            pointIndex,
                            true
                        )
                        Log.d("deep", "draw1: $previewHSVMat")
                    } else {
                        val crossPointList =
                            OpenCVHelper.calcInLinePoint(x.toInt(), y.toInt(), x.toInt(), y.toInt())
                        saveDrawCirclePointToMask(
                            previewMaskMat,
                            renderMaskMat,
                            previewHSVMat,
                            crossPointList,
                            hsvColorValue,
                            previewHSVMatList,
                            previewHSVValues,
                            width,
                            selectLayerIndex,
                            pointIndex,
                            true
                        )
                        Log.d("deep", "draw2: $previewHSVMat")
                    }
                    // Set only after the segment was saved, so a failed segment leaves the old
                    // point as the start of the next one.
                    lastDrawPoint = Point(x, y)
                    Log.d("deep", "draw: $previewHSVMat")
                    Imgproc.cvtColor(previewHSVMat, previewHSVMat, Imgproc.COLOR_HSV2RGB) // 颜色空间转换
                    Utils.matToBitmap(previewHSVMat, previewResult);
                    previewHSVMat.release()
                    it.onSuccess(previewResult)
                } catch (e: Exception) {
                    it.onError(e)
                }

            } catch (e: Exception) {
                it.onError(e)
            }
        }).async(scheduler = Schedulers.single()).bindLifeCycle(mContext).subscribe { t1, t2 ->
            t1?.let {
                // On success the new bitmap becomes previewBitmap and is shown in
                // imageViewContent; on error only a log entry is written.
                previewBitmap = it
                mBinding.imageViewContent.setImageBitmap(previewBitmap)
                Log.d("deep", "draw: end ${previewBitmap.rowBytes}")
            }
            t2?.let {
                Log.e("deep", "draw: ${it.message}", it)
            }
        }
    }


    /**
     * Erases along the same path rule as draw, using the layer's clear width and passing false to
     * saveDrawCirclePointToMask. Unlike draw, it leaves usedLayers alone and has one try block, so
     * every failure goes straight to onError.
     */
    private fun clear(x: Double, y: Double) {
        //抹除画笔

        Log.d("deep", "clear: start")
        Single.create(SingleOnSubscribe<Bitmap> {
            try {

                val layer = getSelectLayer() ?: throw Exception("select layer is null ")
                val selectLayerIndex =
                    getSelectLayerIndex() ?: throw Exception("selectLayerIndex  is null ")

                val width = layer.getClearWidthValue().toInt()

                val hsvAdjustColorList = getLayersColor()

                val hsvColorValue = OpenCVHelper.colorToHsv(hsvAdjustColorList)
                // Copied like in draw, so the RGB conversion below does not touch the HSV field,
                // and released after use.
                val previewHSVMat = this@IdeaViewDialog.previewHSVMat.clone()
                val previewResult =
                    Bitmap.createBitmap(previewHSVMat.width(), previewHSVMat.height(), Bitmap.Config.ARGB_8888)
                // Same rule as in draw: a previous point with both coordinates above zero joins to
                // the new one, otherwise only the new point is erased.
                if (lastDrawPoint.x > 0 && lastDrawPoint.y > 0) {
                    val lastX = lastDrawPoint.x.toInt()
                    val lastY = lastDrawPoint.y.toInt()
                    val crossPointList =
                        OpenCVHelper.calcInLinePoint(lastX, lastY, x.toInt(), y.toInt())
                    saveDrawCirclePointToMask(
                        previewMaskMat,
                        renderMaskMat,
                        previewHSVMat,
                        crossPointList,
                        hsvColorValue,
                        previewHSVMatList,
                        previewHSVValues,
                        width,
                        selectLayerIndex,
                        pointIndex,
                        false
                    )
                } else {
                    val crossPointList =
                        OpenCVHelper.calcInLinePoint(x.toInt(), y.toInt(), x.toInt(), y.toInt())
                    saveDrawCirclePointToMask(
                        previewMaskMat,
                        renderMaskMat,
                        previewHSVMat,
                        crossPointList,
                        hsvColorValue,
                        previewHSVMatList,
                        previewHSVValues,
                        width,
                        selectLayerIndex,
                        pointIndex,
                        false
                    )
                }

                // Updated only after the segment is saved, so an exception keeps the previous
                // start point.
                lastDrawPoint = Point(x, y)
                Imgproc.cvtColor(previewHSVMat, previewHSVMat, Imgproc.COLOR_HSV2RGB) // 颜色空间转换
                Utils.matToBitmap(previewHSVMat, previewResult);
                previewHSVMat.release()
                it.onSuccess(previewResult)


            } catch (e: Exception) {
                it.onError(e)
            }
        }).async(scheduler = Schedulers.single()).bindLifeCycle(mContext).subscribe { t1, t2 ->
            t1?.let {
                // As in draw, a successful result replaces previewBitmap and the displayed image,
                // and an error is only logged.
                previewBitmap = it
                mBinding.imageViewContent.setImageBitmap(previewBitmap)
                Log.d("deep", "clear: end ${previewBitmap.rowBytes}")
            }
            t2?.let {
                Log.e("deep", "clear: ${it.message}", it)
            }
        }
    }

}
