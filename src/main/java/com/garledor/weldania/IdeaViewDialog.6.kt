/*
 * Exports the edited image from a full-screen dialog in three ways: saving a rendered bitmap to
 * the gallery, sharing it through a chooser, or storing a color-match record in
 * FastSharedPreferences. Each export is an RxJava Single whose work runs in a subscribe object or
 * lambda. A WaitDialog is shown on subscribe and a terminate handler runs afterward. The result is
 * then handled in a subscription made through async().bindLifeCycle(this). The exports read
 * srcBitmap and srcBitmapSize from the host IdeaViewActivity, and the stored mask merges two
 * OpenCV mask Mats into one color image keyed by layer index.
 */
package com.garledor.weldania

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.weldania.plugins.cm.Util
import com.weldania.plugins.cm.data.ColorMatchData
import com.garledor.weldania.customview.FullScreenDialog
import com.jeremy.fastsharedpreferences.FastSharedPreferences
import com.kongzue.dialog.v3.TipDialog
import com.kongzue.dialog.v3.WaitDialog
import io.reactivex.Single
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener,SeekBar.OnSeekBarChangeListener,DialogInterface.OnKeyListener {

    /**
     * Picks which touch handler onTouchEvent routes a gesture to.
     */
    enum class ToolType{
        TYPE_PEN,
        TYPE_MAGIC,
        TYPE_CLEAR
    }


    /**
     * Every export casts this to IdeaViewActivity, so it must be set to that activity before any
     * export runs; reading it before assignment throws for a lateinit property.
     */
    private lateinit var mContext: AppCompatActivity
    /**
     * Entry i true marks layer i as used; saveColorMatch copies this into a four-slot fill list,
     * so only indexes 0 to 3 fit.
     */
    private var usedLayers = listOf<Boolean>()
    private var toolType = ToolType.TYPE_PEN

    /**
     * Returns without doing anything when the activity has no source size yet. SavePhotoSubscribe
     * produces the bitmap, map writes it, and a true or false result picks the success or error
     * tip; a thrown error is only logged.
     */
    internal fun savePhoto(isStableSchema:Boolean){
        val activity = this.mContext as IdeaViewActivity
        val srcBitmapSize = activity.srcBitmapSize ?: return

        val res = Single.create(SavePhotoSubscribe(srcBitmapSize,this, isStableSchema))
            .map {
                   return@map savePhotoToPhone(it)
            }
            .doOnSubscribe { WaitDialog.show(mContext,"") }
            .doAfterTerminate(SavePhotoAfterTerminate)

        // In a Single's two-argument subscribe exactly one of t1 (value) and t2 (error) is
        // non-null.
        res.async().bindLifeCycle(this).subscribe { t1, t2 ->
            if (t1 != null) {
                if (t1) {
                    TipDialog.show(mContext, translateBean.saveSuccess,TipDialog.TYPE.SUCCESS)
                } else {
                    TipDialog.show(mContext, "",TipDialog.TYPE.ERROR)
                }
            }
            if (t2 != null) {
                Log.e("deep", "showMoreMenu: savePhoto:", t2)
            }
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named by the current timestamp and reports whether
     * it was written.
     */
    private fun savePhotoToPhone(src:Bitmap):Boolean{
        val fileName = "/" + Util.timestamp2Date() + ".jpg"
        // From Android Q the image goes through a MediaStore row under DCIM/; false when the
        // insert or the output stream comes back null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/")
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/JPEG")
            val uri = this.mContext.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
            return if (uri != null) {
                val outputStream = this.mContext.contentResolver.openOutputStream(uri)
                if (outputStream != null) {
                    src.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    outputStream.flush()
                    outputStream.close()
                    true
                } else {
                    false
                }
            } else {
                false
            }
        } else {
            // Before Q the file is written directly under external storage DCIM and true is
            // returned; any IO exception escapes into the Single's error path.
            val bitmapFile = File(Environment.getExternalStorageDirectory().toString() + "/DCIM" + fileName)
            var fos: FileOutputStream
            fos = FileOutputStream(bitmapFile)
            src.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            return true
        }
    }

    /**
     * Same flow as savePhoto, but map wraps the bitmap's Uri in an ACTION_SEND intent, and the
     * subscriber opens a chooser with an empty title.
     */
    internal fun share(isStableSchema:Boolean){
        val activity = this.mContext as IdeaViewActivity
        val srcBitmapSize = activity.srcBitmapSize ?: return

        val res = Single.create(ShareSubscribe(srcBitmapSize, this, isStableSchema))
            .map {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "image/*"
                shareIntent.putExtra(Intent.EXTRA_STREAM, getBitmapUri(it))
                return@map shareIntent
            }
            .doOnSubscribe { WaitDialog.show(mContext,"") }
            .doAfterTerminate(ShareAfterTerminate)

        res.async().bindLifeCycle(this).subscribe { t1, t2 ->
            if (t1 != null) {
                this.mContext.startActivity(Intent.createChooser(t1,""))
            }
            if (t2 != null) {
                Log.e("deep", "showMoreMenu: share:", t2)
            }
        }
    }

    /**
     * Builds a ColorMatchData from the base64 source image, a base64 layer mask, the layer colors
     * and per-layer fill flags, and stores it under "color_match_data". On success it calls
     * sendRequest(11) and then dismissDialog(true). A missing bitmap or size, or a failed
     * encoding, throws inside the try, reaches onError and is only logged.
     */
    internal fun saveColorMatch(){
        val res = Single.create<Boolean> {
            try{
                val layerColor = getLayersColorArray()
                val isFill = mutableListOf(
                    intArrayOf(-2,-2),//未填充
                    intArrayOf(-2,-2),//未填充
                    intArrayOf(-2,-2),//未填充
                    intArrayOf(-2,-2),//未填充
                )

                usedLayers.forEachIndexed { index, b ->
                    if(b){
                        // A used layer's pair changes from the unfilled marker -2,-2 to -1,-1;
                        // unused layers keep -2,-2.
                        isFill[index] = intArrayOf(-1,-1)
                    }
                }

                val srcBitmap = (mContext as IdeaViewActivity).srcBitmap ?: throw Exception("getSrcBitmap result is null")
                val imageData = bitmapToBase64(srcBitmap) ?: throw Exception("srcBitmap to base64 fail")

                // The mask is built at the source bitmap's own size, so it lines up pixel for
                // pixel with imageData before both are downsized.
                val stableMaskBit = createStableSchemaMask(renderMaskMat,previewMaskMat,
                    (mContext as IdeaViewActivity).srcBitmapSize ?: throw Exception("getSrcBitmapSize result is null"))
                val maskImageData = bitmapToBase64(stableMaskBit) ?: throw Exception("maskBitmap to base64 is null")

                val c = ColorMatchData(imageData,maskImageData,layerColor,isFill)

                FastSharedPreferences.get("WeldaNia")
                    ?.edit()
                    ?.putSerializable("color_match_data",c)
                    ?.apply()

                // The result is emitted before logging and recycling, so the bitmap from srcBitmap
                // is recycled only after it has been encoded.
                it.onSuccess(true)
                Log.d("deep", "saveColorMatch: imageData: $imageData")
                Log.d("deep", "saveColorMatch: maskImageData: $maskImageData")
                if(!srcBitmap.isRecycled){
                    srcBitmap.recycle()
                }
            }catch (e:Exception){
                it.onError(e)
            }
        }.doOnSubscribe { WaitDialog.show(mContext,"") }
            .doAfterTerminate(SaveColorMatchAfterTerminate)
        res.async().bindLifeCycle(this).subscribe { t1, t2 ->
            if(t1 != null){
                sendRequest(11)
                dismissDialog(true)
            }
            if (t2 != null) {
                Log.e("deep", "saveColorMatch: ",t2)
            }
        }
    }

    /**
     * Encodes a downsized working copy as PNG and then as Base64.DEFAULT, which inserts line
     * breaks. Returns null if compression or encoding throws. The working bitmap from
     * bitmapCompress is always recycled in finally.
     */
    private fun bitmapToBase64(bitmap: Bitmap): String? {
        var result: String? = null
        val baos = ByteArrayOutputStream()
        val bit = bitmapCompress(bitmap)
        Log.d("deep", "bitmapToBase64: bit.width:${bit.width} bit.height:${bit.height}")
        try {
            bit.compress(Bitmap.CompressFormat.PNG, 100, baos)
            baos.flush()
            baos.close()
            val bitmapBytes = baos.toByteArray()
            Log.d("deep", "bitmapToBase64: dataSize:${bitmapBytes.size}")
            result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
        } catch (e: Exception) {
            Log.e("deep", "bitmapToBase64: ",e )
        }finally {
            try {
                baos.flush()
                baos.close()
                if(!bit.isRecycled){
                    bit.recycle()
                }
            }catch (e:Exception){
                Log.e("deep", "bitmapToBase64: ",e )
            }
        }
        return result
    }

    /**
     * Caps the longer side at 2000 px. For 4000x3000 the factor is 2000/4000 = 0.5. A square
     * 2500x2500 takes the else branch with factor 0.8. Bitmaps at or under 2000 px get a mutable
     * ARGB_8888 copy, so the caller can recycle the result.
     */
    private fun bitmapCompress(srcBit: Bitmap): Bitmap {
        val srcBitW = srcBit.width
        val srcBitH = srcBit.height

        val maxPx = 2000f
        return if(max(srcBitW,srcBitH).toFloat() > maxPx){
            when{
                srcBitW > srcBitH -> {
                    scaleBitmap(srcBit,maxPx/srcBitW)
                }
                else -> {
                    scaleBitmap(srcBit,maxPx/srcBitH)
                }
            }
        }else{
            srcBit.copy(Bitmap.Config.ARGB_8888,true)
        }
    }

    /**
     * Both branches write the same JPEG under DCIM.
     */
    private fun getBitmapUri(src:Bitmap): Uri {
        val fileName = "/" + Util.timestamp2Date() + ".jpg"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val bitmapFile = File(Environment.getExternalStorageDirectory().toString() + "/DCIM" + fileName)
            var fos: FileOutputStream
            fos = FileOutputStream(bitmapFile)
            src.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            return FileProvider.getUriForFile(this.mContext,this.mContext.packageName +".fileprovider",bitmapFile)
        } else {
            val bitmapFile = File(Environment.getExternalStorageDirectory().toString() + "/DCIM" + fileName)
            var fos: FileOutputStream
            fos = FileOutputStream(bitmapFile)
            src.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            return Uri.fromFile(bitmapFile)
        }
    }

    /**
     * Paints a CV_8UC3 image at srcSize where each filled mask pixel is colored by its first layer
     * index. The inputs are cloned, so renderMaskMat and previewMaskMat keep their own size.
     */
    private fun createStableSchemaMask(maskMat:Mat,previewMat:Mat,srcSize: Size):Bitmap{
        val rgbMat = Mat(srcSize, CvType.CV_8UC3)

        val m = maskMat.clone()
        val p = previewMat.clone()

        // Masks carry a one-pixel border on each side, cropped off below
        Imgproc.resize(m, m, Size(srcSize.width + 2, srcSize.height + 2), 0.0, 0.0, Imgproc.INTER_NEAREST)
        // Nearest-neighbor scaling keeps mask codes exact instead of blending neighboring values.
        // For a 1000x800 source the masks become 1002x802, and the crop from (1,1) to (1001,801)
        // gives back 1000x800.
        Imgproc.resize(p, p, Size(srcSize.width + 2, srcSize.height + 2), 0.0, 0.0, Imgproc.INTER_NEAREST)

        val rgb = mutableListOf<Mat>()
        Core.split(rgbMat,rgb)

        // The channel arrays and the cropped mask arrays cover the same srcSize, so index i in
        // each refers to the same pixel.
        val r = OpenCVHelper.matToByteArray(rgb[0])
        val g = OpenCVHelper.matToByteArray(rgb[1])
        val b = OpenCVHelper.matToByteArray(rgb[2])

        val mask = Mat(m, Rect(Point(1.0, 1.0), Point(m.width() - 1.0, m.height() - 1.0)))
        val prev = Mat(p, Rect(Point(1.0, 1.0), Point(p.width() - 1.0, p.height() - 1.0)))

        val maskArray = OpenCVHelper.matToShortArray(mask)
        val prevArray = OpenCVHelper.matToShortArray(prev)

        // Layer 0 paints red, 1 green, 2 blue and 3 white. Other indexes and pixels that
        // judgeIsFill rejects keep the value already in rgbMat.
        if (maskArray != null && r != null && g != null && b != null) {
            for (i in maskArray.indices) {
                val value = maskArray[i]
                if (judgeIsFill(value)) {
                    when (calcFirstLayerIndex(value)) {
                        0 -> {
                            r[i] = 255.toByte()
                            g[i] = 0.toByte()
                            b[i] = 0.toByte()
                        }
                        1 -> {
                            r[i] = 0.toByte()
                            g[i] = 255.toByte()
                            b[i] = 0.toByte()
                        }
                        2 -> {
                            r[i] = 0.toByte()
                            g[i] = 0.toByte()
                            b[i] = 255.toByte()
                        }
                        3 -> {
                            r[i] = 255.toByte()
                            g[i] = 255.toByte()
                            b[i] = 255.toByte()
                        }
                    }
                }
            }
        }

        // This pass runs second, so where both masks are filled the preview mask's color replaces
        // the render mask's color.
        if (prevArray != null && r != null && g != null && b != null) {
            for (i in prevArray.indices) {
                val value = prevArray[i]
                if (judgeIsFill(value)) {
                    when (calcFirstLayerIndex(value)) {
                        0 -> {
                            r[i] = 255.toByte()
                            g[i] = 0.toByte()
                            b[i] = 0.toByte()
                        }
                        1 -> {
                            r[i] = 0.toByte()
                            g[i] = 255.toByte()
                            b[i] = 0.toByte()
                        }
                        2 -> {
                            r[i] = 0.toByte()
                            g[i] = 0.toByte()
                            b[i] = 255.toByte()
                        }
                        3 -> {
                            r[i] = 255.toByte()
                            g[i] = 255.toByte()
                            b[i] = 255.toByte()
                        }
                    }
                }
            }
        }
        // The edited arrays are written back into the split channels and merged, so rgbMat carries
        // the painted colors before conversion.
        rgb[0].put(0, 0, r)
        rgb[1].put(0, 0, g)
        rgb[2].put(0, 0, b)
        Core.merge(rgb, rgbMat)

        val bit = Bitmap.createBitmap(rgbMat.width(),rgbMat.height(),Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(rgbMat,bit)

        // The clones, the channel Mats and rgbMat are released here; the returned Bitmap is
        // independent of them.
        rgbMat.release()
        m.release()
        p.release()
        rgb.forEach {
            it.release()
        }
        return bit
    }

    /**
     * Takes the red, green and blue bytes of an ARGB int and drops alpha; 0xFF3366CC gives 51,
     * 102, 204.
     */
    private fun colorToRGB(color:Int): IntArray {
        val r = (color and 0x00ff0000) shr 16
        val g = (color and 0x0000ff00) shr 8
        val b = color and 0x000000ff
        Log.d("deep", "colorToRGB: r:$r g:$g b:$b")
        return intArrayOf(r,g,b)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onTouchEvent(v: View, e: MotionEvent): Boolean {
        when(toolType){
            ToolType.TYPE_PEN -> {
                return onPenTouchEvent(v,e)
            }
            ToolType.TYPE_MAGIC -> {
                return onMagicTouchEvent(v,e)
            }
            ToolType.TYPE_CLEAR -> {
                return onClearTouchEvent(v,e)
            }
        }
        return false
    }
}
