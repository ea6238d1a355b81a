/*
 * A full-screen dialog that shows a photo, takes a new one by camera, and turns the image into
 * OpenCV matrices for colour-layer editing. Image data enters through initImage. The one-argument
 * form splits an HSV copy into per-channel byte arrays and keeps a backup copy. The three-argument
 * form instead loads a fixed mask and layer positions for the stable mode. Later, changeLayerColor
 * recolours the selected layer and redraws along the path chosen by schemaCode. Most methods read
 * lateinit fields such as mBinding, mContext or the Mats, so calling them before those are
 * assigned throws UninitializedPropertyAccessException.
 */
package com.garledor.weldania

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Environment
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obtenia.easyandroid.easy.EasyPhoto
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import com.kongzue.dialog.v3.WaitDialog
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import java.io.File
import java.util.concurrent.TimeUnit
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat

/**
 * Implements three listener interfaces so the dialog instance itself can be handed out as click,
 * seek-bar and key callback.
 */
class IdeaViewDialog : FullScreenDialog(), View.OnClickListener, SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {
    /**
     * Host activity used for the camera, toasts, WaitDialog and broadcasts; it must be assigned
     * before any of those calls.
     */
    private lateinit var mContext: AppCompatActivity

    lateinit var mBinding: DialogIdeaViewBinding

    /**
     * Both initMat and initStableSchemaMat rebuild previewHSVMat, so it holds whatever the most
     * recent of the two produced.
     */
    lateinit var previewHSVMat: Mat
    lateinit var previewRGBMat: Mat
    lateinit var renderMaskMat: Mat
    lateinit var previewMaskMat: Mat
    //hsv三个通道图 形式list
    lateinit var previewHSVMatList: MutableList<Mat>
    /**
     * One ByteArray per HSV channel in Core.split order; entries whose conversion returned null
     * are skipped, so positions can shift.
     */
    lateinit var previewHSVValues:MutableList<ByteArray>
    //备份的hsv
    lateinit var cleanPreviewHSVValues:MutableList<ByteArray>

    /**
     * Filled only by the three-argument initImage path, from the mask bitmap passed in.
     */
    private lateinit var previewStableMaskMat: Mat
    private lateinit var previewStableMaskBitmap: Bitmap

    private lateinit var previewBitmap: Bitmap
    /**
     * One FloatArray per comma-separated input string; left empty when initImage receives null
     * positions.
     */
    private lateinit var layerPositionPoints:MutableList<FloatArray>
    /**
     * Target area for scaleImg; it must be set before scaling, since the branch choice compares
     * against these values.
     */
    var contentWidth = 0
    var contentHeight = 0

    /**
     * Selects the redraw in changeLayerColor: 0 and 3 use refreshStablePreview, 1 and 2 use
     * refreshPreview(true), any other value skips redrawing.
     */
    private var schemaCode: Int = 0

    enum class ColorType { COLOR_HSV, COLOR_RGB }

    interface OnTakePhotoCallback {
        fun onSuccess(file: File)
        fun onError(e: Exception)
    }

    /**
     * Each call writes to a new file, "S" plus the current milliseconds plus ".jpg", in the public
     * Pictures directory, with cropping off; the result or error is passed straight to the
     * callback.
     */
    fun takePicture(callback: OnTakePhotoCallback){
        EasyPhoto().setCrop(false)
                .setImgPath(File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES),
                        "S" + System.currentTimeMillis() + ".jpg").getAbsolutePath())
                .setCallback { file -> callback.onSuccess(file) }
                .setError { e -> callback.onError(e) }
                .takePhoto(mContext)
    }

    /**
     * Index i of the input matches IdeaViewSaveData.layers[i], so layers needs at least as many
     * entries as there are strings. Every field goes through toFloat, so a non-numeric field
     * throws NumberFormatException midway, leaving earlier layers already updated.
     */
    fun setLayersVisibility(layersPosition:Array<String>){
        var i = 0
        for(lString in layersPosition){
            val lStrings = lString.split(",")
            val values = FloatArray(lStrings.size)
            var j = 0
            for(s in lStrings){
                values[j] = s.toFloat()
                j++
            }
            // A layer is enabled only when its first field is exactly "-1": "-1,0.5" enables it,
            // while "0.2,0.4" or "-1.0,3" disables it.
            IdeaViewSaveData.layers[i].enable = lStrings[0] == "-1"
            i++
        }
    }

    fun initImage(previewBitmap:Bitmap){
        Log.d("deep","initImage: ")
        this.previewBitmap = Bitmap.createBitmap(previewBitmap)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
        // Mats are built from the stored copy, not from the caller's bitmap.
        initMat()
    }

    /**
     * Order matters: positions are parsed first, then the mats are built from both copied bitmaps,
     * and only then can refreshStablePreview run.
     */
    fun initImage(previewBitmap:Bitmap, previewMaskBitmap:Bitmap,layerPositionPoint:Array<String>?){
        Log.d("deep","initImage: ")
        layerPositionPoints = mutableListOf()
        if (layerPositionPoint != null){
            for(lString in layerPositionPoint){
                val lStrings = lString.split(",")
                val values = FloatArray(lStrings.size)
                var i = 0
                for(s in lStrings){
                    values[i] = s.toFloat()
                    i++
                }
                layerPositionPoints.add(values)
            }
        }
        // Mutable ARGB_8888 copies let later drawing change these bitmaps without touching the
        // caller's originals.
        this.previewBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888,true)
        this.previewStableMaskBitmap = previewMaskBitmap.copy(Bitmap.Config.ARGB_8888,true)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
        initLayerPosition()
        initStableSchemaMat()
        refreshStablePreview()
    }

    /**
     * Replaces only the displayed bitmap; the Mats and channel arrays still describe the earlier
     * image until initMat runs again.
     */
    fun setImage(previewBitmap:Bitmap){
        this.previewBitmap = Bitmap.createBitmap(previewBitmap)
        mBinding.imageViewContent.setImageBitmap(this.previewBitmap)
        mBinding.imageButtonSelectImage.visibility = View.GONE
    }

    /**
     * Picks a single uniform ratio that makes the image cover the content area. Example: source
     * 500x400 in content 1000x1000 gives 0.5 > 0.4, so the ratio is 1000/400 = 2.5, giving
     * 1250x1000. A side exactly equal to the content size matches no branch.
     */
    fun scaleImg(srcBitmap: Bitmap):Bitmap{
        val contentWidth = contentWidth
        val contentHeight = contentHeight
        val srcBitmapWidth = srcBitmap.width
        val srcBitmapHeight = srcBitmap.height
        Log.d("deep","scaleImg: contentWidth: ${contentWidth}")
        Log.d("deep","scaleImg: contentHeight: ${contentHeight}")
        Log.d("deep","scaleImg: srcBitmapWidth: ${srcBitmapWidth}")
        Log.d("deep","scaleImg: srcBitmapHeight: ${srcBitmapHeight}")
        if (srcBitmapWidth < contentWidth && srcBitmapHeight < contentHeight) {
            // When the source is relatively wider, the height ratio is used, so the height fits
            // exactly and the width overflows; otherwise the width fits and the height overflows.
            return if (srcBitmapWidth / contentWidth.toFloat() > srcBitmapHeight / contentHeight.toFloat()) {
                scaleBitmap(
                    srcBitmap,
                    contentHeight.toFloat() / srcBitmapHeight.toFloat()
                )
            } else {
                scaleBitmap(srcBitmap, contentWidth.toFloat() / srcBitmapWidth.toFloat())
            }
        } else if (srcBitmapWidth > contentWidth && srcBitmapHeight > contentHeight) {
            return if (srcBitmapWidth / contentWidth.toFloat() > srcBitmapHeight / contentHeight.toFloat()) {
                scaleBitmap(
                    srcBitmap,
                    contentHeight.toFloat() / srcBitmapHeight.toFloat()
                )
            } else {
                scaleBitmap(srcBitmap, contentWidth.toFloat() / srcBitmapWidth.toFloat())
            }
        } else if (srcBitmapWidth > contentWidth && srcBitmapHeight < contentHeight) {
            // Wider but shorter: scaling by height enlarges the image, and the width grows further
            // past the content.
            return scaleBitmap(
                srcBitmap,
                contentHeight.toFloat() / srcBitmapHeight.toFloat()
            )
        } else if (srcBitmapWidth < contentWidth && srcBitmapHeight > contentHeight) {
            return scaleBitmap(srcBitmap, contentWidth.toFloat() / srcBitmapWidth.toFloat())
        }
        // Reached when either side equals the content size, for example 2000x1000 in 1000x1000;
        // the result is an unscaled copy.
        return Bitmap.createBitmap(srcBitmap)
    }

    fun scaleBitmap(srcBitmap: Bitmap, ratio: Float):Bitmap {
        val bitmapWidth = srcBitmap.width
        val bitmapHeight = srcBitmap.height
        Log.d("deep","scaleBitmap: height:$bitmapHeight, ratio:$ratio")
        Log.d("deep","scaleBitmap: width:$bitmapWidth, ratio:$ratio")
        val matrix = Matrix()
        matrix.preScale(ratio,ratio)
        // filter=false means nearest-neighbour sampling; the output is about width*ratio by
        // height*ratio.
        return Bitmap.createBitmap(srcBitmap,0,0,bitmapWidth,bitmapHeight,matrix,false)
    }

    fun initMat(){
        previewHSVMat = Mat()
        previewRGBMat = Mat()
        renderMaskMat = Mat()
        previewMaskMat = Mat()
        Utils.bitmapToMat(previewBitmap,previewHSVMat)
        Utils.bitmapToMat(previewBitmap,previewRGBMat)
        channelsChange(previewRGBMat,ColorType.COLOR_RGB)
        channelsChange(previewHSVMat,ColorType.COLOR_HSV)
        // Both masks are built from the same HSV matrix with the same argument, in separate calls.
        renderMaskMat = OpenCVHelper.createMask(previewHSVMat,2)
        previewMaskMat = OpenCVHelper.createMask(previewHSVMat,2)
        previewHSVMatList = mutableListOf()
        previewHSVValues = mutableListOf()
        cleanPreviewHSVValues = mutableListOf()
        Core.split(previewHSVMat,previewHSVMatList)
        Log.d("deep","initMat: previewHSVMatList.size:${previewHSVMatList.size}")
        for(m in previewHSVMatList){
            Log.d("deep","initMat: previewHSVMatList:$m")
        }
        var i = 0
        // Indexes by i rather than m, so i must stay in step with the iteration.
        for(m in previewHSVMatList){
            Log.d("deep","initMat: index:$i")
            val values = OpenCVHelper.matToByteArray(previewHSVMatList[i])
            val cleanValues = OpenCVHelper.matToByteArray(previewHSVMatList[i])
            if (values != null){
                previewHSVValues.add(values)
            }
            if (cleanValues != null){
                cleanPreviewHSVValues.add(cleanValues)
            }
            i++
        }
    }

    fun initStableSchemaMat(){
        previewHSVMat = Mat()
        previewStableMaskMat = Mat()
        Utils.bitmapToMat(previewBitmap,previewHSVMat)
        // Reads previewStableMaskBitmap, so it must run after that field is assigned in initImage.
        Utils.bitmapToMat(previewStableMaskBitmap,previewStableMaskMat)
        channelsChange(previewHSVMat,ColorType.COLOR_HSV)
        channelsChange(previewStableMaskMat,ColorType.COLOR_RGB)
    }

    fun setConnectState(isConnected: Boolean){
        if(isConnected){
            // The wait indicator closes itself after 9000 ms if changeLayerColor does not dismiss
            // it first on a reply.
            WaitDialog.show(mContext, "")
            WaitDialog.dismiss(9000)
            sendRequest(6)
        }else{
            dismissDialog(true)
        }
    }

    fun changeLayerColor(color:String?, message:String?){
        // Waits 500 ms, then handles the reply on the main thread; a non-empty colour takes
        // precedence over the message.
        Single.timer(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .bindLifeCycle(this)
            .subscribe(BiConsumer{ _, _ ->
                Log.d("deep","changeLayerColor: ")
                WaitDialog.dismiss()
                if(color != null && color.isNotEmpty()){
                    val layer = getSelectLayer()
                    if (layer != null){
                        layer.color = parseColor(color)
                        refreshLayerColor()
                    }
                    // Checked after the layer colour is already set, because the timer may fire
                    // after the bitmap is gone; only the redraw is skipped.
                    if (!::previewBitmap.isInitialized || previewBitmap.isRecycled){
                        return@BiConsumer
                    }
                    when(schemaCode){
                        0-> { refreshStablePreview() }
                        1-> { refreshPreview(true) }
                        2-> { refreshPreview(true) }
                        3-> { refreshStablePreview() }
                    }
                }else if (message != null && message.isNotEmpty()){
                    Toast.makeText(mContext,message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    // Polls until the view binding exists, then announces that the dialog view is ready
    private fun checkViewCreated(){
        if (::mBinding.isInitialized){
            mContext.sendBroadcast(Intent("ACTION_DIALOG_CREATED"))
        }else{
            // Handler() binds to the calling thread's Looper, so this must be called on a looper
            // thread; retries continue every 500 ms until mBinding is set.
            Handler().postDelayed(object :Runnable{
                override fun run() {
                    checkViewCreated()
                }
            },500)
        }
    }
}
