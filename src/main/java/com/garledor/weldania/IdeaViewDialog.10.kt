/*
 * A full-screen dialog that paints onto an image preview through OpenCV masks. For each stroke,
 * saveDrawCirclePointToMask stamps circles along a point list and writes a per-pixel code into two
 * mask Mats, one for the render page and one for the preview page. It then recolors or restores
 * the preview's HSV channel bytes and merges those channels back into the preview Mat. The mask
 * code packs the layer into the low three bits and a brush level above them, and the small helpers
 * encode and decode that code. The Builder supplies the host activity and the TranslateBean, and
 * results go back to the host through sendRequest.
 */
package com.garledor.weldania

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.weldania.plugins.cm.data.TranslateBean
import com.garledor.weldania.customview.FullScreenDialog
import java.io.File
import java.util.Arrays
import org.opencv.core.Core
import org.opencv.core.Mat

class IdeaViewDialog : FullScreenDialog(),
    View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    DialogInterface.OnKeyListener {

    /**
     * The dialog is created when the Builder is constructed, and the activity is stored in it at
     * once. build returns that same instance every time, so a second call does not create a new
     * dialog.
     */
    class Builder(content: AppCompatActivity) {
        val dialog = IdeaViewDialog()

        init {
            dialog.run {
                mContext = content
            }
        }

        /**
         * This must be called before the dialog reads translateBean, because reading the lateinit
         * field while it is unset throws UninitializedPropertyAccessException.
         */
        fun setTranslateBean(translateBean: TranslateBean) {
            this.dialog.translateBean = translateBean
        }

        fun build(): IdeaViewDialog {
            return dialog
        }
    }

    interface OnTakePhotoCallback {
        fun onSuccess(photoFile: File)
        fun onError(e: Exception)
    }

    enum class ToolType {
        TYPE_PEN,
        TYPE_MAGIC,
        TYPE_CLEAR
    }

    enum class ColorType {
        COLOR_HSV,
        COLOR_RGB
    }

    private lateinit var mContext: AppCompatActivity
    private lateinit var translateBean: TranslateBean

    /**
     * Each mask element holds a code from calcMaskFillValue, and 0 means unpainted or erased.
     */
    private lateinit var renderMaskMat: Mat//当前渲染页的Mat
    private lateinit var previewMaskMat: Mat//“当前”预览页的Mat
    private lateinit var previewHSVMatList: List<Mat>//“当前”预览页的HSV图像的HSV通道Mat
    private lateinit var previewHSVValues: List<ByteArray>//“当前”预览页的HSV图像的HSV通道三个byteArray
    /**
     * These bytes are passed to applyColor and clearColor as the untouched channel data, while
     * previewHSVValues is the copy that is edited and written back.
     */
    private lateinit var cleanPreviewHSVValues: List<ByteArray>//“当前”预览页的HSV图像的HSV通道三个byteArray

    private var lastDrawPoint: org.opencv.core.Point? = null

    /**
     * The point (-1, -1) lies outside any image, so it stands for having no previous draw point.
     */
    private fun resetPoint() {
        lastDrawPoint = org.opencv.core.Point(-1.0, -1.0)
    }


    private fun saveDrawCirclePointToMask(
        previewMaskMat: Mat,//“当前”预览页的Mat
        renderMaskMat: Mat,//当前渲染页的Mat
        previewMat: Mat,//“当前”预览页的图像缓冲Mat（当前图像的切片）
        pointList: List<IntArray>,//圆上的点集
        hsvList: List<IntArray>,//一级、二级、三级、四级画笔的hsv值集
        previewHSVMatList: List<Mat>,//“当前”预览页的HSV图像的HSV通道分离Mat
        previewHSVValues: List<ByteArray>,//“当前”预览页的HSV图像的HSV通道三个byteArray
        r: Int,//圆的半径
        layerIndex: Int,//当前图层
        pointIndex: Int,//画笔层（分解画笔）
        isFill: Boolean, //true为涂，false为擦
    ) {
        // Both masks are copied into short arrays and edited in memory, then put back once after
        // the loop, so the Mats stay unchanged until the end.
        val renderShortArray = OpenCVHelper.matToShortArray(renderMaskMat) //当前渲染页Mask shortArray
        val previewShortArray = OpenCVHelper.matToShortArray(previewMaskMat) //“当前”预览页Mask shortArray
        // Circles are stamped only every (r*0.5+1) points. For example, r = 10 gives a step of 6,
        // so points 0, 6 and 12 are used, and r = 0 or 1 gives a step of 1.
        for (i in 0 until pointList.size step (r * 0.5 + 1).toInt()) {
            val points: IntArray =
                OpenCVHelper.calcCircle(pointList[i][0], pointList[i][1], r, true, renderMaskMat)
            if (renderShortArray == null || previewShortArray == null) continue
            for (index in points) {
                if (isFill) {
                    // The brush level is fixed at 2 here, so a painted element always reads as
                    // filled in judgeIsFill.
                    previewShortArray[index] = calcMaskFillValue(layerIndex, 2) // 当前预览Mat相应索引标记为填充
                    renderShortArray[index] =
                        calcMaskFillValue(layerIndex, 2) // 当前渲染页Mat的Mask标记为填充
                    // Circle indices address the render mask, and this maps one to a preview
                    // index. A negative result skips only the color step, so both masks keep the
                    // mark.
                    val realPreviewIndex = OpenCVHelper.previewIndexToMaskIndex(index, renderMaskMat, previewMat)
                    if(realPreviewIndex < 0) continue
                    // The element was just set from layerIndex, so this picks hsvList[layerIndex].
                    // For example, layer 1 gives 0x02 or (2 shl 3) = 18, and (18 and 7) - 1 = 1. A
                    // layerIndex outside 0..3 leaves code 0, which decodes to -1 and matches no
                    // branch.
                    when (calcFirstLayerIndex(previewShortArray[index])) {
                        0 -> { //上一操作为用一级画笔进行填充
                            if (judgeIsFill(previewShortArray[index]))
                                OpenCVHelper.applyColor(
                                    previewHSVValues,
                                    cleanPreviewHSVValues[0],
                                    cleanPreviewHSVValues[1],
                                    cleanPreviewHSVValues[2],
                                    hsvList[0],
                                    realPreviewIndex
                                )
                        } //为上一操作为二级画笔进行填充
                        1 -> if (judgeIsFill(previewShortArray[index])) OpenCVHelper.applyColor(
                            previewHSVValues,
                            cleanPreviewHSVValues[0],
                            cleanPreviewHSVValues[1],
                            cleanPreviewHSVValues[2],
                            hsvList[1],
                            realPreviewIndex
                        )
                        2 -> if (judgeIsFill(previewShortArray[index])) OpenCVHelper.applyColor(
                            previewHSVValues,
                            cleanPreviewHSVValues[0],
                            cleanPreviewHSVValues[1],
                            cleanPreviewHSVValues[2],
                            hsvList[2],
                            realPreviewIndex
                        )
                        3 -> if (judgeIsFill(previewShortArray[index])) OpenCVHelper.applyColor(
                            previewHSVValues,
                            cleanPreviewHSVValues[0],
                            cleanPreviewHSVValues[1],
                            cleanPreviewHSVValues[2],
                            hsvList[3],
                            realPreviewIndex
                        )
                    }
                } else { // Erase
                    // Erasing zeroes both masks, and clearColor then receives the clean channel
                    // bytes for that pixel.
                    previewShortArray[index] = 0 // 置0
                    renderShortArray[index] = 0
                    val realPreviewIndex = OpenCVHelper.previewIndexToMaskIndex(index, renderMaskMat, previewMat)
                    if(realPreviewIndex < 0) continue
                    OpenCVHelper.clearColor(
                        previewHSVValues,
                        cleanPreviewHSVValues[0],
                        cleanPreviewHSVValues[1],
                        cleanPreviewHSVValues[2],
                        realPreviewIndex
                    )
                }
            }
        }
        // The writes go to the fields through this, not to the parameters with the same names.
        this.renderMaskMat.put(0, 0, renderShortArray)
        this.previewMaskMat.put(0, 0, previewShortArray)
        // The channel Mats must be refreshed before Core.merge, or previewMat would be rebuilt
        // from stale channel data.
        previewHSVMatList[0].put(0, 0, previewHSVValues[0])
        previewHSVMatList[1].put(0, 0, previewHSVValues[1])
        previewHSVMatList[2].put(0, 0, previewHSVValues[2])
        Core.merge(previewHSVMatList, previewMat)
    }

    /**
     * This always reports RESULT_OK, with an empty Intent by default. The cast throws
     * ClassCastException unless mContext is an IdeaViewActivity.
     */
    private fun sendRequest(requestCode: Int, intent: Intent = Intent()) {
        (mContext as IdeaViewActivity).bridge.onActivityResult(
            requestCode,
            Activity.RESULT_OK,
            intent
        )
    }


    /**
     * A decimal "r,g,b" string becomes "#rrggbb", and single hex digits are padded with a zero, so
     * "255,8,16" gives "#ff0810". The input needs at least three numeric parts, or the indexing or
     * toInt throws.
     */
    fun parseColor(colorString: String): String {
        val colorArray = colorString.split(",")
        var r = Integer.toHexString(colorArray[0].toInt())
        var g = Integer.toHexString(colorArray[1].toInt())
        var b = Integer.toHexString(colorArray[2].toInt())
        r = if (r.length == 1) "0$r" else r
        g = if (g.length == 1) "0$g" else g
        b = if (b.length == 1) "0$b" else b
        val finalColor = "#$r$g$b"
        Log.d("deep", "parseColor: ${Integer.toHexString(colorArray[0].toInt())}")
        Log.d("deep", "parseColor: ${Integer.toHexString(colorArray[1].toInt())}")
        Log.d("deep", "parseColor: ${Integer.toHexString(colorArray[2].toInt())}")
        Log.d("deep", "parseColor: $finalColor")
        return finalColor
    }

    // [r, g, b]
    private fun toColorValues(color: String): IntArray {
        // #FFFFFF
        val colorValues = IntArray(3)
        // Color.parseColor returns a packed ARGB int. The mask keeps one byte and ushr shifts it
        // down, since the infix calls and and ushr evaluate left to right. For example, "#FF8000"
        // gives [255, 128, 0].
        colorValues[0] =
            Color.parseColor(color) and 0x00FF0000 ushr 16 // r
        colorValues[1] =
            Color.parseColor(color) and 0x0000FF00 ushr 8 // g
        colorValues[2] =
            Color.parseColor(color) and 0x000000FF // b
        Log.d("deep", "toColorValues: " + Arrays.toString(colorValues))
        return colorValues
    }

    //计算设定图层的掩码被涂时所显示的颜色的层级（一、二、三、四级画笔）
    private fun calcFirstLayerIndex(maskElement: Short): Int {
        // This returns the low three bits minus 1, which reverses the layer code set by
        // calcMaskFillValue. Codes 1..4 map back to 0..3, and 0 gives -1.
        val temp = maskElement.toInt()
        return (temp and 0x07) - 1
    }

    //计算设定图层被涂时的掩码值（低3位为图层，其上为画笔层级）
    private fun calcMaskFillValue(layerIndex:Int, brushIndex: Int): Short{
        // Layers 0..3 set codes 1..4 in the low bits, and brushIndex is shifted above bit 2. For
        // example, layer 3 with brush 2 gives 0x04 or 0x10 = 20. Any other layerIndex returns 0,
        // the unpainted value.
        var temp = 0x00
        when(layerIndex){
            0 -> {
                temp = temp or 0x01
                temp = temp or (brushIndex shl 3)
            }
            1 -> {
                temp = temp or 0x02
                temp = temp or (brushIndex shl 3)
            }
            2 -> {
                temp = temp or 0x03
                temp = temp or (brushIndex shl 3)
            }
            3 -> {
                temp = temp or 0x04
                temp = temp or (brushIndex shl 3)
            }
        }
        return temp.toShort()
    }

    //计算设定颜色索引是否有被涂（0为未被涂）
    private fun judgeIsFill(maskElement: Short): Boolean {
        // Only the bits above the layer code count here, so an element with a layer code but brush
        // level 0 reads as not filled.
        val temp = maskElement.toInt()
        return (temp shr 3) > 0
    }

    /**
     * The back key is consumed on both press and release, so it never dismisses the dialog, while
     * every other key passes through.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    /**
     * The start and end of a seek bar drag are ignored.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

}
