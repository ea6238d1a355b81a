/*
 * A full-screen dialog for editing an image held as OpenCV matrices (RGB, HSV and masks) plus a
 * list of layers. Its layout and menu depend on schemaCode. initView attaches the click, seek-bar
 * and touch listeners and shows or hides panels for the schema. It then posts InitViewRunnable and
 * runs the other init steps. saveData copies the current edit state and passes it to the hosting
 * IdeaViewActivity. mBinding, mContext and translateBean are lateinit and must be assigned before
 * either method runs.
 */
package com.garledor.weldania

import android.content.DialogInterface
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.weldania.plugins.cm.data.TranslateBean
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.customview.VNestedScrollView
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import org.opencv.core.Mat
import org.opencv.core.Point

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    DialogInterface.OnKeyListener {

    /**
     * Stored only so that saveData can pass it to the activity with the rest of the edit state.
     */
    private var pointIndex: Int = 0

    /**
     * The tools that can be chosen; toolType stays null until one is set, and saveData passes it
     * on unchanged, null included.
     */
    enum class ToolType {
        TYPE_PEN, TYPE_MAGIC, TYPE_CLEAR
    }

    // 当前工具
    private var toolType: ToolType? = null

    private var layers: List<Layer> = listOf()

    private var clickPoint: Point? = null
    private var lastDrawPoint: Point? = null

    /**
     * initView sets this to true only for schema 0, the only schema that shows the layer-position
     * panel.
     */
    private var isShowLayerPosition: Boolean = false

    /**
     * These matrices and lists may still be unset when saveData runs; it checks isInitialized on
     * each one and passes null for any that are not set.
     */
    lateinit var previewRGBMat: Mat
    lateinit var renderMaskMat: Mat
    lateinit var previewHSVMat: Mat
    lateinit var previewMaskMat: Mat
    lateinit var previewHSVMatList: List<Mat>
    lateinit var previewHSVValues: List<ByteArray>
    lateinit var cleanPreviewHSVValues: List<ByteArray>
    lateinit var previewBitmap: Bitmap
    /**
     * 复制当前编辑状态并交给 IdeaViewActivity 保存
     */
    private fun saveData() {
        // A recycled bitmap counts as absent. The copy is a new mutable ARGB_8888 bitmap, so the
        // saved image stays valid even if previewBitmap is recycled later.
        var bitmap: Bitmap? = if (!::previewBitmap.isInitialized || previewBitmap.isRecycled) null else {
            Log.d("deep", "saveData: previewBitmap")
            previewBitmap.copy(Bitmap.Config.ARGB_8888, true)
        }
        // Mat.clone copies the pixel data, so later edits to the preview matrices do not change
        // the saved state.
        var hsvMat: Mat? = if (!::previewHSVMat.isInitialized) null else previewHSVMat.clone()
        var rgbMat: Mat? = if (!::previewRGBMat.isInitialized) null else previewRGBMat.clone()
        var renderMaskMat: Mat? = if (!::renderMaskMat.isInitialized) null else renderMaskMat.clone()
        var previewMaskMat: Mat? = if (!::previewMaskMat.isInitialized) null else previewMaskMat.clone()
        var hsvMatList: ArrayList<Mat>? = null
        if (::previewHSVMatList.isInitialized) {
            hsvMatList = ArrayList()
            // Each Mat is cloned separately; a new list holding the same Mats would still share
            // their pixel data.
            for ((index, value) in previewHSVMatList.withIndex()) {
                Log.d("deep", "saveData: previewHSVMatList[$index]:" + value.toString())
                hsvMatList.add(value.clone())
            }
        }
        var hsvValues: ArrayList<ByteArray>? = null
        if (::previewHSVValues.isInitialized) {
            hsvValues = ArrayList()
            // Only the list is new here: the ByteArrays are added by reference, so changing one in
            // place also changes the saved copy.
            for (item: ByteArray in previewHSVValues) {
                hsvValues.add(item)
            }
        }
        var cleanHSVValues: ArrayList<ByteArray>? = null
        if (::cleanPreviewHSVValues.isInitialized) {
            cleanHSVValues = ArrayList()
            for (item: ByteArray in cleanPreviewHSVValues) {
                cleanHSVValues.add(item)
            }
        }
        // This is a shallow copy; the saved list holds the same Layer objects as layers.
        val copyLayers = ArrayList<Layer>()
        for (item: Layer in layers) {
            copyLayers.add(item)
        }
        // The cast throws ClassCastException if the dialog is hosted by any other activity.
        val context = mContext as IdeaViewActivity
        // Only schema 0 shows the layer-position switch, so only then is its state passed; the
        // other schemas pass null.
        if (schemaCode == 0) {
            context.saveDialogData(bitmap,hsvMat,rgbMat,renderMaskMat,previewMaskMat,hsvMatList,hsvValues,cleanHSVValues,toolType,copyLayers,pointIndex,clickPoint,lastDrawPoint,mBinding.switchLayerPosition.isChecked)
        } else {
            context.saveDialogData(bitmap,hsvMat,rgbMat,renderMaskMat,previewMaskMat,hsvMatList,hsvValues,cleanHSVValues,toolType,copyLayers,pointIndex,clickPoint,lastDrawPoint,null)
        }
    }

    lateinit var mBinding : DialogIdeaViewBinding

    /**
     * Defaults to 0. It decides which panels initView shows and which entries the more menu gets.
     */
    private var schemaCode : Int = 0

    lateinit var mContext: AppCompatActivity

    lateinit var translateBean : TranslateBean

    private fun initView(){
        Log.d("deep", "initView: ")
        mBinding.apply {
            imageButtonBack.setOnClickListener(this@IdeaViewDialog)
            imageButtonMore.setOnClickListener(this@IdeaViewDialog)
            imageButtonColor.setOnClickListener(this@IdeaViewDialog)
            imageButtonMatch.setOnClickListener(this@IdeaViewDialog)
            imageButtonMeasure.setOnClickListener(this@IdeaViewDialog)
            imageButtonSelectImage.setOnClickListener(this@IdeaViewDialog)
            // The seek bar runs from 0 to 20.
            seekBar.max = 20
            seekBar.setOnSeekBarChangeListener(this@IdeaViewDialog)
            // All three views send touches to onTouchEvent, and its result decides whether each
            // view consumes the event.
            horizontalScrollView.setOnTouchListener { v, event ->
                onTouchEvent(v, event)
            }
            nestedScrollView.setOnTouchListener { v, event ->
                onTouchEvent(v, event)
            }
            imageViewContent.setOnTouchListener { v, event ->
                onTouchEvent(v, event)
            }
            // Schemas 1 and 2 set up the same layout. Schema 3 shows the image tools but disables
            // the three tool selectors. Any other value leaves the visibilities and
            // isShowLayerPosition as they were.
            when(schemaCode){
                0 -> {
                    linearLayoutImagTool.visibility = View.GONE
                    linearLayoutLayerPosition.visibility = View.VISIBLE
                    constraintLayoutValueChange.visibility = View.GONE
                    viewLine.visibility = View.GONE
                    toolSelectorMagic.isEnabled = true
                    toolSelectorPen.isEnabled = true
                    toolSelectorClear.isEnabled = true
                    isShowLayerPosition = true
                }
                1 -> {
                    linearLayoutImagTool.visibility = View.VISIBLE
                    linearLayoutLayerPosition.visibility = View.GONE
                    constraintLayoutValueChange.visibility = View.VISIBLE
                    viewLine.visibility = View.VISIBLE
                    toolSelectorMagic.isEnabled = true
                    toolSelectorPen.isEnabled = true
                    toolSelectorClear.isEnabled = true
                    isShowLayerPosition = false
                }
                2 -> {
                    linearLayoutImagTool.visibility = View.VISIBLE
                    linearLayoutLayerPosition.visibility = View.GONE
                    constraintLayoutValueChange.visibility = View.VISIBLE
                    viewLine.visibility = View.VISIBLE
                    toolSelectorMagic.isEnabled = true
                    toolSelectorPen.isEnabled = true
                    toolSelectorClear.isEnabled = true
                    isShowLayerPosition = false
                }
                3 -> {
                    linearLayoutImagTool.visibility = View.VISIBLE
                    linearLayoutLayerPosition.visibility = View.GONE
                    constraintLayoutValueChange.visibility = View.GONE
                    viewLine.visibility = View.GONE
                    toolSelectorMagic.isEnabled = false
                    toolSelectorPen.isEnabled = false
                    toolSelectorClear.isEnabled = false
                    isShowLayerPosition = false
                }
            }
            // Posting defers nestedScrollView.init until the view's message queue runs it, after
            // the current setup code has finished.
            this.nestedScrollView.post(InitViewRunnable(nestedScrollView, this@IdeaViewDialog))
        }
        initMoreTitles()
        initLayerSelector()
        initToolSelector()
        initImageView()
        initLayerColor()
    }

    private lateinit var moreMenuTitles : List<String>

    private fun initMoreTitles(){
        val translateBean = translateBean
        // Schemas 0 and 3 get only save-image and share; every other schema also gets save-match
        // and reset. All titles come from translateBean, so it must be set first.
        moreMenuTitles = when(schemaCode){
            0,3 -> {
                mutableListOf(
                    translateBean.saveImage,
                    translateBean.share
                )
            }
            else -> {
                mutableListOf(
                    translateBean.saveImage,
                    translateBean.saveMatch,
                    translateBean.share,
                    translateBean.reset,
                )
            }
        }
    }

}

/**
 * Holds the scroll view and the dialog and calls init(dialog) when run, which lets initView post
 * the call.
 */
class InitViewRunnable(val nestedScrollView: VNestedScrollView,val dialog: IdeaViewDialog) : Runnable{
    override fun run() {
        nestedScrollView.init(dialog)
    }
}
