/*
 * Hosts a full-screen dialog in which an image is shown as a preview, edited with pen, magic and
 * clear tools and layer settings, and then passed back to the host activity. The preview is kept
 * as a bitmap, several OpenCV Mats and per-channel byte arrays. When the dialog closes, saveData
 * copies that state into the IdeaViewSaveData fields, and setSaveData copies it back before the
 * dialog is shown again. Buttons and the seek bar change the selected layer or send a numbered
 * request to the host activity.
 */
package com.garledor.weldania

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.customview.Selector
import com.garledor.weldania.customview.SelectorGroup
import com.garledor.weldania.customview.VNestedScrollView
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import com.jeremy.fastsharedpreferences.FastSharedPreferences
import com.kongzue.dialog.interfaces.OnMenuItemClickListener
import com.kongzue.dialog.util.DialogSettings
import com.kongzue.dialog.v3.BottomMenu
import com.kongzue.dialog.v3.TipDialog
import com.kongzue.dialog.v3.WaitDialog
import com.obtenia.easyandroid.easy.EasyPhoto
import com.weldania.plugins.cm.Util
import com.weldania.plugins.cm.data.ColorMatchData
import com.weldania.plugins.cm.data.TranslateBean
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Arrays
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * Handles its own clicks, seek bar changes and key events, so one instance serves as the listener
 * for its views and its dialog.
 */
class IdeaViewDialog :FullScreenDialog(), View.OnClickListener, SeekBar.OnSeekBarChangeListener,DialogInterface.OnKeyListener{
    /**
     * Given to showDialog and handed on to takePicture; it reports either the file that was
     * produced or the exception that stopped it.
     */
    interface OnTakePhotoCallback {
        fun onError(e: Exception)
        fun onSuccess(file: File)
    }
    /**
     * Set only in onCreateView, so it must not be read before the view has been inflated.
     */
    lateinit var mBinding: DialogIdeaViewBinding
    /**
     * Must be set through setTranslateBean before onCreateView runs; otherwise the binding
     * assignment there throws UninitializedPropertyAccessException.
     */
    @set:JvmName("assignTranslateBean") lateinit var translateBean: TranslateBean
    /**
     * These matrices and lists may still be unset when saveData runs; it checks isInitialized on
     * each one and passes null for any that are not set.
     * Each of these lateinit OpenCV matrices may still be unassigned when releaseMat runs, which
     * is why that method checks isInitialized before releasing each one.
     * Both initMat and initStableSchemaMat rebuild previewHSVMat, so it holds whatever the most
     * recent of the two produced.
     */
    //存储图片时的缓存
    lateinit var previewHSVMat: Mat
    lateinit var previewRGBMat: Mat
    /**
     * Layer map whose elements fillColorToPreviewMat reads as 16-bit values; createSrcBitmap works
     * on a copy, while draw and clear pass the field itself to saveDrawCirclePointToMask.
     * Each mask element holds a code from calcMaskFillValue, and 0 means unpainted or erased.
     */
    lateinit var renderMaskMat: Mat
    //最终存储mask 并显示在屏幕上的缓存
    /**
     * Passed as is, together with renderMaskMat, by draw and clear to saveDrawCirclePointToMask.
     */
    lateinit var previewMaskMat: Mat
    //hsv三个通道图 形式list
    /**
     * Single-channel Mats behind previewHSVValues, replaced by fillColorToPreviewMat and handed by
     * draw and clear to saveDrawCirclePointToMask.
     */
    lateinit var previewHSVMatList: MutableList<Mat>
    /**
     * One ByteArray per HSV channel in Core.split order; entries whose conversion returned null
     * are skipped, so positions can shift.
     * Byte arrays of the preview's H, S and V channels in that order; fillColorToPreviewMat
     * overwrites indices 0 to 2, so the list must already hold three entries.
     */
    lateinit var previewHSVValues:MutableList<ByteArray>
    //备份的hsv
    /**
     * These bytes are passed to applyColor and clearColor as the untouched channel data, while
     * previewHSVValues is the copy that is edited and written back.
     */
    lateinit var cleanPreviewHSVValues:MutableList<ByteArray>
    /**
     * May be unset or recycled; initImageView checks both before using it.
     */
    lateinit var previewBitmap: Bitmap
    /**
     * Used for the fragment manager, for startActivityForResult and as IdeaViewActivity in
     * dismissDialog, so it must be assigned before showDialog or dismissDialog is called.
     * Host activity used for the camera, toasts, WaitDialog and broadcasts; it must be assigned
     * before any of those calls.
     * Every export casts this to IdeaViewActivity, so it must be set to that activity before any
     * export runs; reading it before assignment throws for a lateinit property.
     * Must be an IdeaViewActivity when createSrcBitmap runs, because it is cast to that type to
     * fetch the source bitmap; draw and clear also bind their work to its lifecycle.
     */
    lateinit var mContext: AppCompatActivity
    //是否在使用图层下标
    /**
     * Entry i true marks layer i as used; saveColorMatch copies this into a four-slot fill list,
     * so only indexes 0 to 3 fit.
     * One flag per layer index; fillColor marks the selected layer's entry true, so the list must
     * already have an entry at that index.
     * Indexed by the selected layer index in draw, which sets that entry to true.
     */
    private var usedLayers:MutableList<Boolean> = mutableListOf<Boolean>(false, false, false, false)
    //图层数据
    /**
     * Only the first four entries map to selector views; the loop in initLayerSelector skips any
     * more.
     * The layer order matters: index 0 to 3 maps to the first through fourth selector cards in
     * refreshLayerColor, and setLayerColor assigns colors by the same index.
     */
    private var layers:MutableList<Layer> = mutableListOf<Layer>(Layer(),Layer(),Layer(),Layer())
    // touch-down position on the horizontal scroll view, used to tell a click from a move
    private var hX = 0f
    private var hY = 0f
    /**
     * Both content sizes start at 1000 until other code replaces them.
     * Target area for scaleImg; it must be set before scaling, since the branch choice compares
     * against these values.
     */
    var contentHeight = 1000
    var contentWidth = 1000
    /**
     * initToolSelector maps each value to one tool selector view, and its when covers every value.
     * Picks which touch handler onTouchEvent routes a gesture to.
     */
    enum class ToolType{
        TYPE_PEN,TYPE_MAGIC,TYPE_CLEAR
    }
    // 当前工具
    /**
     * Chooses which layer value the seek bar writes in onProgressChanged; the magic tool is active
     * from the start.
     */
    private var toolType = ToolType.TYPE_MAGIC
    /**
     * Both points start at (-1, -1) and are replaced from the saved state in setSaveData.
     * Last click position on the image; switchLayer resets it to (-1, -1) so a click from the
     * previous layer is not carried over.
     * The -1 coordinates mean nothing has been tapped yet; refreshPreview checks for a negative
     * value to skip the flood fill.
     */
    private var clickPoint = Point(-1.0,-1.0)
    /**
     * End of the previous stroke segment; draw and clear join it to the new touch point, then
     * overwrite it with that point once the segment is saved.
     */
    private var lastDrawPoint = Point(-1.0,-1.0)
    /**
     * Stays -1 until showDialog stores the code that picks its start-up path.
     * Selects the redraw in changeLayerColor: 0 and 3 use refreshStablePreview, 1 and 2 use
     * refreshPreview(true), any other value skips redrawing.
     * It decides which panels initView shows and which entries the more menu gets.
     * When this is 3, the default layer is the lowest enabled index instead of 0.
     * Chooses which listener showMoreMenu attaches to the bottom menu; 0 and 3 share one path,
     * every other value takes the other.
     */
    private var schemaCode = -1
    /**
     * initView sets this to true only for schema 0, the only schema that shows the layer-position
     * panel.
     * Starting state of the layer-position switch, applied by initLayerPosition.
     */
    private var isShowLayerPosition = true//是否显示图层位置
    /**
     * Filled only by the three-argument initImage path, from the mask bitmap passed in.
     * Three-channel mask read by the stable path of createSrcBitmap, where each channel byte of
     * 128 or more flags one layer.
     */
    private lateinit var previewStableMaskMat: Mat
    private lateinit var previewStableMaskBitmap: Bitmap
    /**
     * One FloatArray per comma-separated input string; left empty when initImage receives null
     * positions.
     * Each entry holds a horizontal bias at [0] and a vertical bias at [1]. Constraint bias runs
     * from 0 to 1. The entries are applied only when there are exactly four of them.
     */
    private lateinit var layerPositionPoints:MutableList<FloatArray>
    /**
     * Order matters: in schemas 0 and 3, index 0 saves the photo and index 1 shares it.
     */
    private lateinit var moreMenuTitles: List<String?>
    /**
     * Running fill counter, passed to calcMaskFillValue. It is incremented before use, so the
     * first fill is tagged with 1.
     */
    private var pointIndex = 0//tips对应的引导点位

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("deep", "IdeaViewDialog onCreateView: ")
        // Registers this dialog as the key listener. The dialog only exists once DialogFragment
        // has built it, which happens before onCreateView.
        dialog?.setOnKeyListener(this)
        mBinding =
            DataBindingUtil.inflate(inflater,R.layout.dialog_idea_view,container, false)
        // Lets LiveData bound in the layout follow this fragment's lifecycle.
        mBinding.lifecycleOwner = this
        mBinding.translateBean = translateBean
        return mBinding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.d("deep", "IdeaViewDialog onActivityCreated: ")
        super.onActivityCreated(savedInstanceState)

        // Runs after super, so the view from onCreateView and the dialog are both present when
        // initView sets them up.
        initView()
    }

    override fun onAttach(context: Context) {
        Log.d("deep", "IdeaViewDialog onAttach: ")
        super.onAttach(context)
    }

    override fun onStart() {
        Log.d("deep", "IdeaViewDialog onStart: ")
        super.onStart()

    }

    override fun onPause() {
        Log.d("deep", "IdeaViewDialog onPause: ")
        super.onPause()
    }

    override fun onResume() {
        Log.d("deep", "IdeaViewDialog onResume: ")
        super.onResume()
    }

    override fun onDestroy() {
        Log.d("deep", "IdeaViewDialog onDestroy: ")
        super.onDestroy()
        // Native Mats and the image view bitmap are freed after super.onDestroy. The main preview
        // bitmap is recycled only if it exists and is still live, so a second call does not
        // recycle it again.
        releaseMat()
        releaseImageViewBitmap()
        if (this::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
            previewBitmap.recycle()
        }
    }
    /**
     * Reverses saveData. Each Mat present in the holder is cloned again, so the dialog's Mats
     * never share pixel data with the saved ones. The lists are rebuilt as new lists that hold the
     * same Mats and arrays. A field that is null in the holder leaves its lateinit property unset,
     * and the isInitialized checks elsewhere then treat it as missing.
     */
    fun setSaveData() {
        if (IdeaViewSaveData.previewBitmap!=null) {
            Log.d("deep", "setMatData: previewBitmap")
            previewBitmap = Bitmap.createBitmap(IdeaViewSaveData.previewBitmap!!)
            Log.d("deep", "setSaveData: this.previewBitmap.isInitialized:${this::previewBitmap.isInitialized}")
        }
        if (IdeaViewSaveData.previewHSVMat!=null) {
            Log.d("deep", "setMatData: previewHSVMat")
            previewHSVMat = IdeaViewSaveData.previewHSVMat!!.clone()
        }
        if (IdeaViewSaveData.previewRGBMat!=null) {
            Log.d("deep", "setMatData: previewRGBMat")
            previewRGBMat = IdeaViewSaveData.previewRGBMat!!.clone()
        }
        if (IdeaViewSaveData.renderMaskMat!=null) {
            Log.d("deep", "setMatData: renderMaskMat")
            renderMaskMat = IdeaViewSaveData.renderMaskMat!!.clone()
        }
        if (IdeaViewSaveData.previewMaskMat!=null) {
            Log.d("deep", "setMatData: previewMaskMat")
            previewMaskMat = IdeaViewSaveData.previewMaskMat!!.clone()
        }
        val savedHSVMatList = IdeaViewSaveData.previewHSVMatList
        if (savedHSVMatList!=null && savedHSVMatList.size == 3) {
            Log.d("deep", "setMatData: previewHSVMatList")
            previewHSVMatList = mutableListOf<Mat>()
            for ((i,mat) in savedHSVMatList.withIndex()) {
                Log.d("deep", "setMatData: previewHSVMatList[$i]:$mat")
                previewHSVMatList.add(mat)
            }
        }
        val savedHSVValues = IdeaViewSaveData.previewHSVValues
        if (savedHSVValues!=null && savedHSVValues.size == 3) {
            Log.d("deep", "setMatData: previewHSVValues")
            previewHSVValues = mutableListOf<ByteArray>()
            for ((i,array) in savedHSVValues.withIndex()) {
                Log.d("deep", "setSaveData: previewHSVValue[$i]:${array.size}")
                previewHSVValues.add(array)
            }
            Log.d("deep", "setSaveData: previewHSVValues:${previewHSVValues.size}")
        }
        val savedCleanHSVValues = IdeaViewSaveData.cleanPreviewHSVValues
        if (savedCleanHSVValues!=null && savedCleanHSVValues.size == 3) {
            Log.d("deep", "setMatData: cleanPreviewHSVValues")
            cleanPreviewHSVValues = mutableListOf<ByteArray>()
            for (array in savedCleanHSVValues) {
                cleanPreviewHSVValues.add(array)
            }
        }
        toolType = IdeaViewSaveData.toolType
        Log.d("deep", "setMatData: toolType:$toolType")
        // Clears and refills the existing list, so any code holding a reference to layers sees the
        // restored entries.
        layers.clear()
        for (layer in IdeaViewSaveData.layers) {
            layers.add(layer)
        }
        // Both points and the fill counter come back as saveData handed them to saveDialogData.
        clickPoint = IdeaViewSaveData.clickPoint
        lastDrawPoint = IdeaViewSaveData.lastDrawPoint
        pointIndex = IdeaViewSaveData.pointIndex
        isShowLayerPosition = IdeaViewSaveData.isShowLayerPosition
    }
    /**
     * One seek bar serves all three tools. Its progress is stored as a float in the selected
     * layer's field for the current tool. If no layer is selected, nothing changes.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when(toolType) {
            ToolType.TYPE_MAGIC -> {
                getSelectLayer()?.let {
                    val progressF = progress.toFloat()
                    // For the magic tool, refreshPreview runs only when the progress differs from
                    // the stored color difference, so a repeated value does not redraw the
                    // preview.
                    if (it.colorDiffValue!=progressF) {
                        it.colorDiffValue = progressF
                        refreshPreview()
                    }
                    Log.d("deep", "onProgressChanged: it.colorDiffValue:$progressF")
                }
            }
            ToolType.TYPE_PEN -> {
                getSelectLayer()?.let {
                    val progressF = progress.toFloat()
                    it.drawWidthValue = progressF
                    Log.d("deep", "onProgressChanged: it.colorDiffValue:$progressF")
                }
            }
            ToolType.TYPE_CLEAR -> {
                getSelectLayer()?.let {
                    val progressF = progress.toFloat()
                    it.clearWidthValue = progressF
                    Log.d("deep", "onProgressChanged: it.colorDiffValue:$progressF")
                }
            }
        }
    }

    /**
     * Back, color and match close the dialog; measure and more keep it open. Color and match pass
     * true to dismissDialog, so releaseDialogData is skipped, while back passes false and releases
     * it.
     */
    override fun onClick(v: View?) {
        v?.apply {
            when(v.id) {
                R.id.imageButtonBack -> {
                    dismissDialog(false)
                }
                R.id.imageButtonMeasure -> {
                    sendRequest(5)
                }
                R.id.imageButtonColor -> {
                    sendRequest(8)
                    dismissDialog(true)
                }
                R.id.imageButtonMatch -> {
                    val intent = Intent()
                    // Only the color of the first layer is sent, whichever layer is selected.
                    intent.putExtra("color",toColorValues(layers[0].color))
                    sendRequest(7,intent)
                    dismissDialog(true)
                }
                R.id.imageButtonMore -> {
                    showMoreMenu()
                }
                R.id.imageButtonSelectImage -> {
                    selectImage()
                }
            }
        }
    }

    /**
     * Shows the dialog under the activity's class name as its tag, then follows the path chosen by
     * schemaCode. For 0 and 3 it calls checkViewCreated. For 1 it opens the image picker only if
     * there is no live preview bitmap. For 2 it takes a picture under the same condition, and only
     * if a callback was given. Any other code just shows the dialog.
     */
    fun showDialog(schemaCode: Int = -1,callback: OnTakePhotoCallback? = null) {
        Log.d("deep", "showDialog: ")
        this.schemaCode = schemaCode
        show(mContext.supportFragmentManager,mContext.javaClass.name)
        when(schemaCode) {
            0 -> {
                checkViewCreated()
            }
            1 -> {
                if (!this::previewBitmap.isInitialized || previewBitmap.isRecycled) {
                    Log.d("deep", "showDialog: this::previewBitmap.isInitialized:${this::previewBitmap.isInitialized}")
                    Log.d("deep", "showDialog: previewBitmap.isRecycled:${if(this::previewBitmap.isInitialized) previewBitmap.isRecycled else "this::previewBitmap.isInitialized: false"}")
                    selectImage()
                }
            }
            2 -> {
                if ((!this::previewBitmap.isInitialized || previewBitmap.isRecycled) && callback!=null) {
                    takePicture(callback)
                }
            }
            3 -> {
                checkViewCreated()
            }
        }
    }
    /**
     * saveData always runs first, so the state is stored even when the activity then releases its
     * dialog data.
     */
    fun dismissDialog(isSaveData: Boolean = false) {
        saveData()
        if (!isSaveData) {
            (mContext as IdeaViewActivity).releaseDialogData()
        }
        dismiss()
    }
    fun setTranslateBean(translateBean: TranslateBean) {
        this.translateBean = translateBean
    }

    /**
     * Asks for any image MIME type through ACTION_GET_CONTENT. The result goes to the host
     * activity's onActivityResult, not to this dialog, because the activity starts the request.
     */
    fun selectImage() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        mContext.startActivityForResult(intent, IdeaViewActivity.REQUEST_CODE_SELECT_IMAGE)
    }

    /*
     * A full-screen dialog that shows a photo, takes a new one by camera, and turns the image into
     * OpenCV matrices for colour-layer editing. Image data enters through initImage. The one-argument
     * form splits an HSV copy into per-channel byte arrays and keeps a backup copy. The three-argument
     * form instead loads a fixed mask and layer positions for the stable mode. Later, changeLayerColor
     * recolours the selected layer and redraws along the path chosen by schemaCode. Most methods read
     * lateinit fields such as mBinding, mContext or the Mats, so calling them before those are
     * assigned throws UninitializedPropertyAccessException.
     */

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

    /*
     * A full-screen dialog for editing an image held as OpenCV matrices (RGB, HSV and masks) plus a
     * list of layers. Its layout and menu depend on schemaCode. initView attaches the click, seek-bar
     * and touch listeners and shows or hides panels for the schema. It then posts InitViewRunnable and
     * runs the other init steps. saveData copies the current edit state and passes it to the hosting
     * IdeaViewActivity. mBinding, mContext and translateBean are lateinit and must be assigned before
     * either method runs.
     */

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


    private fun initMoreTitles(){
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

    /*
     * Sets up the controls of a full-screen dialog: a single-choice layer selector with four position
     * buttons, a tool selector, a preview image and a layer-position switch. The init methods read
     * shared fields (layers, toolType, schemaCode, previewBitmap, isShowLayerPosition), so those must
     * hold their values before the methods run. Each selector init builds a SelectorGroup, joins its
     * Selector views under the group name "single", and marks a default. It then calls switchLayer or
     * switchTool with the selected tag so the screen matches that default. Later layer picks go
     * through the group's state listener to switchLayer and then to selectLayerPosition on the four
     * point buttons.
     */

    private fun initLayerSelector(){
        Log.d("deep", "initLayerSelector: ")
        val group = SelectorGroup()
        // Makes every tab child unclickable before the layer selectors get their own clickability.
        setTabLayoutUnClick()
        group.setChoiceMode(SelectorGroup.MODE_SINGLE_CHOICE)
        // On each selection, switches to the tagged layer and then marks the point button for the
        // index that getSelectLayerIndex now reports.
        group.setStateListener { _, tag, _ ->
            switchLayer(tag)
            val btnList = arrayListOf(
                mBinding.imageButtonLayerPoint1,
                mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4
            )
            val position = getSelectLayerIndex()
            selectLayerPosition(btnList, position)
            // 点击后 把position更新到button上
        }
        mBinding.layerSelectorOne.setGroup("single", group)
        mBinding.layerSelectorSecond.setGroup("single", group)
        mBinding.layerSelectorThird.setGroup("single", group)
        mBinding.layerSelectorForth.setGroup("single", group)
        // A null index means there is no earlier choice, so a default is picked below.
        var position = getSelectLayerIndex()
        var index = 0
        for (layer in layers) {
            // Post-increment gives the first layer index 0; an index of 4 or more matches no
            // branch.
            when (index++) {
                0 ->{
                    mBinding.layerSelectorOne.isClickable = layer.enable
                }
                1 -> {
                    mBinding.layerSelectorSecond.isClickable = layer.enable
                }
                2 -> {
                    mBinding.layerSelectorThird.isClickable = layer.enable
                }
                3 -> {
                    mBinding.layerSelectorForth.isClickable = layer.enable
                }
            }
        }
        if (position == null) {
            position = if (schemaCode == 3) {
                // scans from the last layer down, so the lowest enabled index wins
                var selected: Int? = null
                // Example: with enable flags [false, true, true], i=2 sets 2, i=1 sets 1 and i=0
                // is skipped, giving 1. If no layer is enabled the result stays null.
                for (i in layers.size-1 downTo 0) {
                    if (layers[i].enable) {
                        selected = i
                    }
                }
                selected
            } else {
                0
            }
        }
        // 刷新用户选择 由切换layer设置默认值
        if (position != null) {
            if (position == 0) {
                group.setSelected(true, mBinding.layerSelectorOne)
            } else if (position == 1) {
                group.setSelected(true, mBinding.layerSelectorSecond)
            } else if (position == 2) {
                group.setSelected(true, mBinding.layerSelectorThird)
            }else if (position == 3) {
                group.setSelected(true, mBinding.layerSelectorForth)
            }
        } else {
            // Reached only in schema 3 with no enabled layer; the tabs are hidden and nothing is
            // selected.
            mBinding.tabLayout.visibility = View.INVISIBLE
        }
        // 拿到默认的一个选项后 更新一下界面
        val selector = group.getPreSelector("single")
        selector?.selectorTag?.let {
            switchLayer(it)
        }
        mBinding.imageButtonLayerPoint1.setOnClickListener {
            // Point buttons do nothing until some layer selector is selected in the group.
            group.getPreSelector("single") ?: return@setOnClickListener
            selectLayerPosition(arrayListOf(
                mBinding.imageButtonLayerPoint1,
                mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4
            ), 0)
        }
        mBinding.imageButtonLayerPoint2.setOnClickListener {
            group.getPreSelector("single") ?: return@setOnClickListener
            selectLayerPosition(arrayListOf(
                mBinding.imageButtonLayerPoint1,
                mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4
            ), 1)
        }
        mBinding.imageButtonLayerPoint3.setOnClickListener {
            group.getPreSelector("single") ?: return@setOnClickListener
            selectLayerPosition(arrayListOf(
                mBinding.imageButtonLayerPoint1,
                mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4
            ), 2)
        }
        mBinding.imageButtonLayerPoint4.setOnClickListener {
            group.getPreSelector("single") ?: return@setOnClickListener
            selectLayerPosition(arrayListOf(
                mBinding.imageButtonLayerPoint1,
                mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4
            ), 3)
        }
    }

    private fun initToolSelector(){
        Log.d("deep", "initToolSelector: ")
        val group = SelectorGroup()
        group.setChoiceMode(SelectorGroup.MODE_SINGLE_CHOICE)
        group.setStateListener { _, tag, _ ->
            switchTool(tag)
        }
        mBinding.toolSelectorMagic.setGroup("single", group)
        mBinding.toolSelectorPen.setGroup("single", group)
        mBinding.toolSelectorClear.setGroup("single", group)
        // Because this when is exhaustive, one tool selector is always selected before
        // getPreSelector is read.
        when (toolType) {
            ToolType.TYPE_MAGIC -> {
                group.setSelected(true, mBinding.toolSelectorMagic)
            }
            ToolType.TYPE_PEN -> {
                group.setSelected(true, mBinding.toolSelectorPen)
            }
            ToolType.TYPE_CLEAR -> {
                group.setSelected(true, mBinding.toolSelectorClear)
            }
        }

        val selector: Selector = group.getPreSelector("single")
        // 这边一定有的
        val tag: String = selector.selectorTag
        switchTool(tag)
    }

    /**
     * With a missing or recycled bitmap, the image view and the select-image button are left as
     * they are.
     */
    private fun initImageView() {
        if (this::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
            mBinding.imageViewContent.setImageBitmap(previewBitmap)
            mBinding.imageButtonSelectImage.visibility = View.GONE
        }
    }

    private fun initLayerColor(){
        refreshLayerColor()
    }

    private fun initLayerPosition() {
        // The listener is registered first so that later toggles reach switchLayerPosition.
        mBinding.switchLayerPosition.setOnCheckedChangeListener { _, isChecked ->
            switchLayerPosition(isChecked)
        }
        // also calls switchLayerPosition with the stored value before the assignment. If the
        // assignment changes the checked state, the listener fires too, with the same value.
        mBinding.switchLayerPosition.isChecked = isShowLayerPosition.also {
            switchLayerPosition(it)
        }
    }

    private fun setTabLayoutUnClick(){
        // Casts the tab layout's first child to LinearLayout, so the tab views must sit directly
        // in it.
        val vGroup = mBinding.tabLayout.getChildAt(0) as LinearLayout
        val count = vGroup.childCount
        for (i in 0 until count) {
            vGroup.getChildAt(i)?.isClickable = false
        }
    }

    /*
     * Full-screen dialog for editing an image in layers, with one shared seek bar and a set of tools;
     * it also listens for clicks, seek bar changes and key presses. Tag strings from resources pick a
     * layer or a tool. Each choice then calls updateProgress, which copies the matching value of the
     * selected layer into the seek bar, so one slider serves pen width, eraser width or color
     * difference. switchLayerPosition shows four handle buttons and places them by constraint bias
     * from layerPositionPoints. translateBean supplies the labels and must be set before switchTool
     * runs.
     */

    private fun switchLayerPosition(isShow: Boolean) {
        Log.d("deep", "switchLayerPosition: ")
        if (isShow) {
            mBinding.imageButtonLayerPoint1.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint2.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint3.visibility = View.VISIBLE
            mBinding.imageButtonLayerPoint4.visibility = View.VISIBLE

            val constraintSet = ConstraintSet()
            val parentLayout = mBinding.constraintLayoutImgContent

            // Cloning copies the layout's current constraints so only the biases change; applying
            // an empty set would remove every existing constraint.
            constraintSet.clone(parentLayout)

            // With any other count the buttons are shown at their current layout positions.
            // Example: (0.25, 0.75) puts point 1 a quarter of the way across its constraint span
            // and three quarters of the way down.
            if (layerPositionPoints.size == 4) {
                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint1.id,
                    layerPositionPoints[0][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint1.id,
                    layerPositionPoints[0][1]
                )

                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint2.id,
                    layerPositionPoints[1][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint2.id,
                    layerPositionPoints[1][1]
                )

                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint3.id,
                    layerPositionPoints[2][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint3.id,
                    layerPositionPoints[2][1]
                )

                constraintSet.setHorizontalBias(
                    mBinding.imageButtonLayerPoint4.id,
                    layerPositionPoints[3][0]
                )
                constraintSet.setVerticalBias(
                    mBinding.imageButtonLayerPoint4.id,
                    layerPositionPoints[3][1]
                )
            }


            constraintSet.applyTo(parentLayout)

        } else {
            // GONE also frees the buttons' space in the layout, unlike INVISIBLE.
            mBinding.imageButtonLayerPoint1.visibility = View.GONE
            mBinding.imageButtonLayerPoint2.visibility = View.GONE
            mBinding.imageButtonLayerPoint3.visibility = View.GONE
            mBinding.imageButtonLayerPoint4.visibility = View.GONE
        }
    }

    /**
     * Keeps the layer and the tab in step by index. A tag that matches none of the strings leaves
     * both unchanged but still resets clickPoint and refreshes the seek bar.
     */
    private fun switchLayer(tag: String?) {
        if (tag == getString(R.string.tag_layer_one)) {
            selectLayer(0)
            mBinding.tabLayout.getTabAt(0)?.select()
        } else if (tag == getString(R.string.tag_layer_second)) {
            selectLayer(1)
            mBinding.tabLayout.getTabAt(1)?.select()
        } else if (tag == getString(R.string.tag_layer_third)) {
            selectLayer(2)
            mBinding.tabLayout.getTabAt(2)?.select()
        } else if (tag == getString(R.string.tag_layer_forth)) {
            selectLayer(3)
            mBinding.tabLayout.getTabAt(3)?.select()
        }
        clickPoint = Point(-1.0, -1.0)
        updateProgress()
    }

    /**
     * Pen and eraser turn off scrolling of nestedScrollView so drags on it are not taken by
     * scrolling; magic turns scrolling back on. An unknown tag keeps the previous tool.
     */
    private fun switchTool(tag: String?) {
        Log.d("deep", "switchTool: $tag")
        Log.d("deep", "switchTool: translateBean ${translateBean.eraser}")
        Log.d("deep", "switchTool: textViewToolTitle.text ${mBinding.textViewToolTitle.text}")
        if (tag == getString(R.string.tag_tool_pen)) {
            toolType = ToolType.TYPE_PEN
            mBinding.textViewToolTitle.text = translateBean.pen
            mBinding.nestedScrollView.setScrollingEnabled(false)
        } else if (tag == getString(R.string.tag_tool_magic)) {
            toolType = ToolType.TYPE_MAGIC
            mBinding.textViewToolTitle.text = translateBean.magic
            mBinding.nestedScrollView.setScrollingEnabled(true)
        } else if (tag == getString(R.string.tag_tool_clear)) {
            toolType = ToolType.TYPE_CLEAR
            mBinding.textViewToolTitle.text = translateBean.eraser
            mBinding.nestedScrollView.setScrollingEnabled(false)
        }
        Log.d("deep", "switchTool: textViewToolTitle.text ${mBinding.textViewToolTitle.text}")
        updateProgress()
    }

    /**
     * Highlights one button and clears the rest. A null index highlights the first button, and an
     * index of 2 highlights the third. An index outside the list leaves every button unselected.
     */
    private fun selectLayerPosition(buttons: List<ImageButton>, selectIndex: Int?) {
        buttons.forEachIndexed { index, imageButton ->
            if (selectIndex == null) {
                if (index == 0) {
                    imageButton.setImageResource(R.drawable.ic_layer_position_select)
                } else {
                    imageButton.setImageResource(R.drawable.ic_layer_position)
                }
            } else {
                if (index == selectIndex) {
                    imageButton.setImageResource(R.drawable.ic_layer_position_select)
                } else {
                    imageButton.setImageResource(R.drawable.ic_layer_position)
                }
            }
        }
    }

    /**
     * The stored values are truncated by toInt, so 12.8 becomes progress 12. If getSelectLayer
     * returns null, the seek bar keeps its previous progress. Setting progress in code still calls
     * onProgressChanged, with fromUser false.
     */
    private fun updateProgress() {
        when (toolType) {
            ToolType.TYPE_PEN -> {
                Log.d("deep", "updateProgress: drawWidthValue:" + getSelectLayer()?.drawWidthValue?.toInt())
                getSelectLayer()?.drawWidthValue?.toInt()?.let {
                    mBinding.seekBar.progress = it
                }
                Log.d("deep", "updateProgress: progress:" + mBinding.seekBar.progress)
            }

            ToolType.TYPE_CLEAR -> {
                Log.d("deep", "updateProgress: clearWidthValue:" + getSelectLayer()?.clearWidthValue?.toInt())
                getSelectLayer()?.clearWidthValue?.toInt()?.let {
                    mBinding.seekBar.progress = it
                }
                Log.d("deep", "updateProgress: progress:" + mBinding.seekBar.progress)
            }

            ToolType.TYPE_MAGIC -> {
                Log.d("deep", "updateProgress: colorDiffValue:" + getSelectLayer()?.colorDiffValue?.toInt())
                getSelectLayer()?.colorDiffValue?.toInt()?.let {
                    mBinding.seekBar.progress = it
                }
                Log.d("deep", "updateProgress: progress:" + mBinding.seekBar.progress)
            }
        }
    }


    private fun showMoreMenu() {
        // Without labels there is no cancel text, so no menu is shown at all.
        if (!this::translateBean.isInitialized) {
            return
        }
        // This is a library-wide default, so it also applies to later dialogs from the same
        // library.
        DialogSettings.defaultCancelButtonText = translateBean.cancel;
        when (schemaCode) {
            0, 3 -> {
                BottomMenu.show(
                    mContext, moreMenuTitles.toTypedArray(),
                    object : OnMenuItemClickListener {
                        override fun onClick(text: String?, index: Int) {
                            if (index == 0) {
                                // The true argument is passed unchanged to savePhoto and share.
                                this@IdeaViewDialog.savePhoto(true)
                            } else if (index == 1) {
                                this@IdeaViewDialog.share(true)
                            }
                        }
                    })
            }

            else -> {
                BottomMenu.show(
                    mContext, moreMenuTitles.toTypedArray(),
                    MoreMenuItemListener(this)
                )
            }
        }
    }

    /**
     * Inner class, so it also holds the outer dialog implicitly besides mDialog; not used for menu
     * clicks: schemas other than 0 and 3 use MoreMenuItemListener.
     */
    inner class MoreMenuClickListener(private val mDialog: IdeaViewDialog) : OnMenuItemClickListener {
        override fun onClick(text: String?, index: Int) {
        }
    }

    /*
     * Exports the edited image from a full-screen dialog in three ways: saving a rendered bitmap to
     * the gallery, sharing it through a chooser, or storing a color-match record in
     * FastSharedPreferences. Each export is an RxJava Single whose work runs in a subscribe object or
     * lambda. A WaitDialog is shown on subscribe and a terminate handler runs afterward. The result is
     * then handled in a subscription made through async().bindLifeCycle(this). The exports read
     * srcBitmap and srcBitmapSize from the host IdeaViewActivity, and the stored mask merges two
     * OpenCV mask Mats into one color image keyed by layer index.
     */

    /**
     * Returns without doing anything when the activity has no source size yet. SavePhotoSubscribe
     * produces the bitmap, map writes it, and a true or false result picks the success or error
     * tip; a thrown error is only logged.
     */
    internal fun savePhoto(isStableSchema:Boolean){
        val activity = this.mContext as IdeaViewActivity
        val srcBitmapSize = activity.getSrcBitmapSize() ?: return

        val res = Single.create(SavePhotoSubscribe(srcBitmapSize,this, isStableSchema))
            .map {
                   return@map savePhotoToPhone(it)
            }
            .doOnSubscribe { WaitDialog.show(mContext,"") }
            .doAfterTerminate(DismissWaitAction)

        // In a Single's two-argument subscribe exactly one of isSaved (value) and error is
        // non-null.
        res.async().bindLifeCycle(this).subscribe { isSaved, error ->
            if (isSaved != null) {
                if (isSaved) {
                    TipDialog.show(mContext, translateBean.saveSuccess,TipDialog.TYPE.SUCCESS)
                } else {
                    TipDialog.show(mContext, "",TipDialog.TYPE.ERROR)
                }
            }
            if (error != null) {
                Log.e("deep", "showMoreMenu: savePhoto:", error)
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
            val fos = FileOutputStream(bitmapFile)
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
        val srcBitmapSize = activity.getSrcBitmapSize() ?: return

        val res = Single.create(ResizePreviewBitmapOnSubscribe(srcBitmapSize, this, isStableSchema))
            .map {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "image/*"
                shareIntent.putExtra(Intent.EXTRA_STREAM, getBitmapUri(it))
                return@map shareIntent
            }
            .doOnSubscribe { WaitDialog.show(mContext,"") }
            .doAfterTerminate(ShareDismissWaitAction)

        res.async().bindLifeCycle(this).subscribe { shareIntent, error ->
            if (shareIntent != null) {
                this.mContext.startActivity(Intent.createChooser(shareIntent,""))
            }
            if (error != null) {
                Log.e("deep", "showMoreMenu: share:", error)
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

                usedLayers.forEachIndexed { index, used ->
                    if(used){
                        // A used layer's pair changes from the unfilled marker -2,-2 to -1,-1;
                        // unused layers keep -2,-2.
                        isFill[index] = intArrayOf(-1,-1)
                    }
                }

                val srcBitmap = (mContext as IdeaViewActivity).getSrcBitmap() ?: throw Exception("getSrcBitmap result is null")
                val imageData = bitmapToBase64(srcBitmap) ?: throw Exception("srcBitmap to base64 fail")

                // The mask is built at the source bitmap's own size, so it lines up pixel for
                // pixel with imageData before both are downsized.
                val stableMaskBit = createStableSchemaMask(previewMaskMat,renderMaskMat,
                    (mContext as IdeaViewActivity).getSrcBitmapSize() ?: throw Exception("getSrcBitmapSize result is null"))
                val maskImageData = bitmapToBase64(stableMaskBit) ?: throw Exception("maskBitmap to base64 is null")

                val colorMatchData = ColorMatchData(imageData,maskImageData,layerColor,isFill)

                FastSharedPreferences.get("WeldaNia")
                    ?.edit()
                    ?.putSerializable("color_match_data",colorMatchData)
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
            .doAfterTerminate(SaveColorMatchDismiss)
        res.async().bindLifeCycle(this).subscribe { isSaved, error ->
            if(isSaved != null){
                sendRequest(11)
                dismissDialog(true)
            }
            if (error != null) {
                Log.e("deep", "saveColorMatch: ",error)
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
            val fos = FileOutputStream(bitmapFile)
            src.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
            return FileProvider.getUriForFile(this.mContext,this.mContext.packageName +".fileprovider",bitmapFile)
        } else {
            val bitmapFile = File(Environment.getExternalStorageDirectory().toString() + "/DCIM" + fileName)
            val fos = FileOutputStream(bitmapFile)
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
        val rgbMat = Mat.zeros(srcSize, CvType.CV_8UC3)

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
        // judgeIsFill rejects stay black (no layer).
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

        // This pass runs second, so where both masks are filled its color wins: saveColorMatch
        // passes renderMaskMat (the labels shown) here, as previewMaskMat predates the last fill.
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

    /*
     * Handles touch input and layer state for a full-screen dialog that shows an image inside nested
     * and horizontal scroll views. Touch events are routed by mode: magic mode turns a short tap into
     * a fillColor call, pen mode feeds moves to draw, and clear mode feeds moves to clear. The pen and
     * clear handlers call resetPoint on finger down and up. Both tap detection and the converted
     * coordinates rely on the shared hX/hY touch-down fields and on the scroll offsets of the scroll
     * views. The layers list drives the four selector cards, gives the selected layer, and supplies
     * color arrays. OpenCV matrices and the image bitmap are freed explicitly by the release methods.
     * Acts as its own click, seek bar and key listener, as well as the owner of the touch handlers
     * below, so all of these callbacks share the same binding, matrices and layer list.
     */

    /**
     * Magic mode only acts on the horizontal scroll view, where a down followed by an up within 20
     * pixels on both axes counts as a tap. Every other view and action is only logged. The handler
     * always returns false, so it never reports the event as handled.
     */
    private fun onMagicTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: nestedScrollView ACTION_DOWN x:${event.x},y:${event.y}")

                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: horizontalScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                        // The down position is stored in view-local coordinates so the up event
                        // can be compared with it without needing scroll offsets.
                        hX = event.x
                        hY = event.y
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onMagicTouchEvent: imageViewContent ACTION_DOWN x:${event.x},y:${event.y}")
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: nestedScrollView ACTION_MOVE x:${event.x},y:${event.y}")

                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: horizontalScrollView ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onMagicTouchEvent: imageViewContent ACTION_MOVE x:${event.x},y:${event.y}")
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: nestedScrollView ACTION_UP x:${event.x},y:${event.y}")

                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onMagicTouchEvent: horizontalScrollView ACTION_UP x:${event.x},y:${event.y}")
                        // Example: a down at (100, 50) and an up at (112, 58) differ by 12 and 8,
                        // both under 20, so this counts as a tap. An up at (130, 50) differs by 30
                        // in x and is treated as a drag.
                        if (Math.abs(hX - event.x) < 20 && Math.abs(hY - event.y) < 20) {
                            Log.d(
                                "deep",
                                "onMagicTouchEvent: horizontalScrollView click x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}"
                            )
                            // The touch point is turned into content coordinates by adding the
                            // horizontal scroll view's scroll offsets. With x = 112 and scrollX =
                            // 300, fillColor receives 412.
                            fillColor(
                                (event.x + mBinding.horizontalScrollView.scrollX).toDouble(),
                                (event.y + mBinding.horizontalScrollView.scrollY).toDouble()
                            )
                        } else {
                            Log.d(
                                "deep",
                                "onMagicTouchEvent: horizontalScrollView move x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}"
                            )
                        }
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onMagicTouchEvent: imageViewContent ACTION_UP x:${event.x},y:${event.y}")
                    }
                }
            }
        }
        return false
    }
    /**
     * Pen mode returns true only for the horizontal scroll view, and returns false for the nested
     * scroll view and the image. Each down and up on either scroll view calls resetPoint, so
     * successive strokes start fresh rather than continuing from the previous stroke's last point.
     */
    private fun onPenTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onPenTouchEvent: nestedScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                        resetPoint()
                        return false
                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onPenTouchEvent: horizontalScrollView ACTION_DOWN x:${event.x},y:${event.y}")
                        hX = event.x
                        hY = event.y
                        resetPoint()
                        // Returning true here, unlike in the magic handler, marks the down event
                        // as handled for the horizontal scroll view.
                        return true
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onPenTouchEvent: imageViewContent ACTION_DOWN x:${event.x},y:${event.y}")
                        return false
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onPenTouchEvent: nestedScrollView ACTION_MOVE x:${event.x},y:${event.y}")
                        return false
                    }
                    R.id.horizontalScrollView -> {
                        // The x value adds the scroll offsets of both scroll views, while y is
                        // passed through unchanged with no scroll offset added. For example, x =
                        // 50 with scrollX values of 200 and 0 is drawn at 250.
                        draw(
                            (event.x + mBinding.horizontalScrollView.scrollX + mBinding.nestedScrollView.scrollX).toDouble(),
                            event.y.toDouble()
                        )
                        return true
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onPenTouchEvent: imageViewContent ACTION_MOVE x:${event.x},y:${event.y}")
                        return false
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onPenTouchEvent: nestedScrollView ACTION_UP x:${event.x},y:${event.y}")
                        resetPoint()
                        return false
                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onPenTouchEvent: horizontalScrollView ACTION_UP x:${event.x},y:${event.y}")
                        // The tap versus drag check only chooses which message is logged; in pen
                        // mode neither branch calls anything else.
                        if (Math.abs(hX - event.x) < 20 && Math.abs(hY - event.y) < 20) {
                            Log.d(
                                "deep",
                                "onPenTouchEvent: horizontalScrollView click x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}"
                            )
                        } else {
                            Log.d(
                                "deep",
                                "onPenTouchEvent: horizontalScrollView move x:${event.x + mBinding.horizontalScrollView.scrollX},y:${event.y + mBinding.horizontalScrollView.scrollY}"
                            )
                        }
                        // Resetting on up as well as on down means a later move after a new down
                        // never continues the line from this stroke's end point.
                        resetPoint()
                        return true
                    }
                    R.id.imageViewContent -> {
                        Log.d("deep", "onPenTouchEvent: imageViewContent ACTION_UP x:${event.x},y:${event.y}")
                        return false
                    }
                }
            }
        }
        return false
    }
    /**
     * Clear mode mirrors pen mode, with clear in place of draw. Only the nested and horizontal
     * scroll views are matched, so events from the image or any other view fall through and return
     * false.
     */
    private fun onClearTouchEvent(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_DOWN")
                        return false
                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_DOWN")
                        resetPoint()
                        return true
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_MOVE")
                        return false
                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_MOVE")
                        // The coordinates are built the same way as in pen mode: both horizontal
                        // scroll offsets are added to x, and y is left as the raw event value.
                        clear(
                            (event.x + mBinding.horizontalScrollView.scrollX + mBinding.nestedScrollView.scrollX).toDouble(),
                            event.y.toDouble()
                        )
                        return true
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                when (view.id) {
                    R.id.nestedScrollView -> {
                        Log.d("deep", "onClearTouchEvent: nestedScrollView ACTION_UP")
                        return false
                    }
                    R.id.horizontalScrollView -> {
                        Log.d("deep", "onClearTouchEvent: horizontalScrollView ACTION_UP")
                        resetPoint()
                        return true
                    }
                }
            }
        }
        return false
    }
    /**
     * All layers are deselected first, so at most one layer is selected afterwards. An index
     * outside the list throws only after the earlier selections have already been cleared.
     */
    private fun selectLayer(index: Int) {
        layers.map {
            it.selected = false
        }
        layers[index].selected = true
    }
    /**
     * Colors are assigned to layers by position, starting at index 0. Passing two colors changes
     * only layers 0 and 1, and passing more colors than there are layers throws. The cards are
     * refreshed afterwards so they match the new values.
     */
    private fun setLayerColor(vararg colors: String) {
        colors.forEachIndexed { index, color ->
            layers[index].color = color
        }
        refreshLayerColor()
    }
    /**
     * Only the first four layers have a card. A disabled layer's card is painted "#000000"
     * whatever its stored color is.
     */
    private fun refreshLayerColor() {
        layers.forEachIndexed { index, layer ->
            Log.d("deep", "refreshLayerColor: ${layer.enable}")
            when (index) {
                0 -> if (layer.enable) {
                    mBinding.layerSelectorOne.setCardBackgroundColor(layer.color)
                } else {
                    mBinding.layerSelectorOne.setCardBackgroundColor("#000000")
                }
                1 -> if (layer.enable) {
                    mBinding.layerSelectorSecond.setCardBackgroundColor(layer.color)
                } else {
                    mBinding.layerSelectorSecond.setCardBackgroundColor("#000000")
                }
                2 -> if (layer.enable) {
                    mBinding.layerSelectorThird.setCardBackgroundColor(layer.color)
                } else {
                    mBinding.layerSelectorThird.setCardBackgroundColor("#000000")
                }
                3 -> if (layer.enable) {
                    mBinding.layerSelectorForth.setCardBackgroundColor(layer.color)
                } else {
                    mBinding.layerSelectorForth.setCardBackgroundColor("#000000")
                }
            }
        }
    }
    /**
     * Returns the first selected layer, or null when none is selected. Because selectLayer clears
     * every other selection, the first selected layer is also the only one.
     */
    private fun getSelectLayer(): Layer? {
        layers.forEach {
            if (it.selected) {
                return it
            }
        }
        return null
    }
    /**
     * Returns the position of the selected layer, using the same first-match rule as
     * getSelectLayer, or null when no layer is selected.
     */
    private fun getSelectLayerIndex(): Int? {
        layers.forEachIndexed { index, it ->
            if (it.selected) {
                return index
            }
        }
        return null
    }
    /**
     * Each layer's color string is parsed with Color.parseColor, which throws
     * IllegalArgumentException for a string it cannot parse. The resulting ints keep the layer
     * order.
     */
    private fun getLayersColor() = layers.map {
        Color.parseColor(it.color)
    }.toIntArray()
    /**
     * Parses colors like getLayersColor, but passes each parsed int through colorToRGB and returns
     * a List instead of an IntArray.
     */
    private fun getLayersColorArray() = layers.map {
        colorToRGB(Color.parseColor(it.color))
    }

    /**
     * Does nothing when the image view has no drawable. Otherwise the drawable must be a
     * BitmapDrawable, or the cast throws ClassCastException.
     */
    private fun releaseImageViewBitmap() {
        // about imageView release
        val drawable = mBinding.imageViewContent.drawable
        if (drawable != null) {
            val bitmap = (drawable as BitmapDrawable).bitmap
            // The isRecycled check lets this method run more than once without recycling the same
            // bitmap twice.
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
            }
        }

    }
    /**
     * Each isInitialized guard skips matrices that were never assigned, so calling this method
     * early does not throw UninitializedPropertyAccessException.
     */
    private fun releaseMat() {
        if (::previewHSVMat.isInitialized) previewHSVMat.release()
        if (::previewRGBMat.isInitialized) previewRGBMat.release()
        if (::renderMaskMat.isInitialized) renderMaskMat.release()
        if (::previewMaskMat.isInitialized) previewMaskMat.release()
        // The matrices in the list are released one by one, since releasing the list's other
        // fields does not touch them.
        if (::previewHSVMatList.isInitialized)
            previewHSVMatList
                .forEach {
                    it.release()
                }
    }

    /*
     * Shows a picture full screen and lets the user recolour parts of it. A tap flood-fills the region
     * around the tapped pixel and records that region in a shared label mask (renderMaskMat), tagged
     * with the selected layer and a running fill count. fillColor records a new fill; refreshPreview
     * redraws from the mask or re-runs the latest fill; refreshStablePreview paints from a separate
     * three-channel mask. Each builds a new bitmap off the main thread, and the subscriber then
     * installs it in the image view.
     */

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

                // Checked before incrementing, so the counter never passes the cap.
                if(pointIndex == MAX_POINT_COUNT)throw Exception("point count out of max count ")
                usedLayers.map { false }
                usedLayers[selectLayerIndex] = true

                pointIndex++

                clickPoint.x = x
                clickPoint.y = y
                val diff = selectLayer.colorDiffValue

                // The fill and recolouring run on clones, so previewHSVMat and previewRGBMat
                // always keep the untouched picture.
                val tempPreviewHSVMat = previewHSVMat.clone()
                val tempPreviewRGBMat = previewRGBMat.clone()
                val checkPicMat = OpenCVHelper.createMask(tempPreviewHSVMat)
                val colorList = OpenCVHelper.colorToHsv(getLayersColor())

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
                val floodFillPointArray = OpenCVHelper.matToByteArray(checkPicMat)
                val maskArray = OpenCVHelper.matToShortArray(renderMaskMat)
                val previewMaskArray = OpenCVHelper.matToShortArray(previewMaskMat)
                // If any conversion returns null, renderMaskMat is left unchanged, but the preview
                // is still rebuilt below.
                if (floodFillPointArray != null && maskArray != null && previewMaskArray!=null) {
                    for (i in floodFillPointArray.indices) {
                        val byte = floodFillPointArray[i]
                        // Only pixels set to the fill value 50 by the flood fill are relabelled;
                        // every other mask entry keeps its previous label.
                        if (byte.compareTo(50.toByte()) == 0) {
                            maskArray[i] = calcMaskFillValue(selectLayerIndex, pointIndex)
                            previewMaskArray[i] = calcMaskFillValue(selectLayerIndex, pointIndex)
                        }
                    }
                    // Writes the whole array back row-major from (0,0), so the array must hold
                    // exactly the mat's element count.
                    renderMaskMat.put(0, 0, maskArray)
                }

                // Colours the HSV clone from the labels now in renderMaskMat, using the layer
                // colours converted to HSV.
                fillColorToPreviewMat(renderMaskMat, tempPreviewHSVMat, colorList)

                // The bitmap matches the preview size; Utils.matToBitmap needs equal dimensions.
                val bitmap = Bitmap.createBitmap(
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
                Utils.matToBitmap(tempPreviewHSVMat, bitmap)
                checkPicMat.release()
                tempPreviewHSVMat.release()

                emitter.onSuccess(bitmap)
            }catch (e:Exception){
                emitter.onError(e)
                e.printStackTrace()
            }
        }
            .async(scheduler = Schedulers.single())
            .bindLifeCycle(mContext)
            .subscribe(BiConsumer { bitmap, error ->
                if(bitmap != null){
                    Log.d(TAG, "fillColor: end")
                    previewBitmap = bitmap
                    mBinding.imageViewContent.setImageBitmap(previewBitmap)
                }
                if(error != null){
                    Log.e(TAG, "fillColor: ${error.message}",error)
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
                    val colorList = OpenCVHelper.colorToHsv(getLayersColor())
                    val tempPreviewHSVMat = previewHSVMat.clone()
                    fillColorToPreviewMat(renderMaskMat, tempPreviewHSVMat, colorList)
                    Imgproc.cvtColor(
                        tempPreviewHSVMat, tempPreviewHSVMat,
                        Imgproc.COLOR_HSV2RGB
                    )
                    val bitmap = Bitmap.createBitmap(
                        tempPreviewHSVMat.width(),
                        tempPreviewHSVMat.height(),
                        Bitmap.Config.ARGB_8888
                    )
                    Utils.matToBitmap(tempPreviewHSVMat, bitmap)
                    tempPreviewHSVMat.release()
                    emitter.onSuccess(bitmap)
                    return@create
                }
                // Same preconditions as fillColor. The tolerance is re-read here, so a changed
                // diff produces a different region.
                val selectLayer = getSelectLayer()
                val selectLayerIndex = getSelectLayerIndex()
                if(selectLayer==null)throw Exception("select layer is null ")
                if(selectLayerIndex==null)throw Exception("selectLayerIndex  is null ")
                val diff = selectLayer.colorDiffValue
                val tempPreviewHSVMat = previewHSVMat.clone()
                val tempPreviewRGBMat = previewRGBMat.clone()
                val checkPicMat = OpenCVHelper.createMask(tempPreviewHSVMat)
                val colorList = OpenCVHelper.colorToHsv(getLayersColor())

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
                val floodFillPointArray = OpenCVHelper.matToByteArray(checkPicMat)

                val previewMaskArray = OpenCVHelper.matToShortArray(previewMaskMat)
                val maskArray = OpenCVHelper.matToShortArray(renderMaskMat)
                if (floodFillPointArray != null && maskArray != null && previewMaskArray!=null) {
                    for (i in floodFillPointArray.indices) {
                        val byte = floodFillPointArray[i]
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
                    renderMaskMat.put(0, 0, maskArray)
                }
                fillColorToPreviewMat(renderMaskMat, tempPreviewHSVMat, colorList)
                val bitmap = Bitmap.createBitmap(
                    tempPreviewHSVMat.width(),
                    tempPreviewHSVMat.height(),
                    Bitmap.Config.ARGB_8888
                )
                Imgproc.cvtColor(
                    tempPreviewHSVMat, tempPreviewHSVMat,
                    Imgproc.COLOR_HSV2RGB
                )
                Utils.matToBitmap(tempPreviewHSVMat, bitmap)
                checkPicMat.release()
                tempPreviewHSVMat.release()
                emitter.onSuccess(bitmap)

            }catch (e:Exception){
                emitter.onError(e)
            }
        }
        .async(scheduler = Schedulers.single())
        .bindLifeCycle(mContext)
        .subscribe(BiConsumer { bitmap, error ->
            if(bitmap != null){
                previewBitmap = bitmap
                mBinding.imageViewContent.setImageBitmap(previewBitmap)
            }
            if(error != null){
                Log.e(TAG, "refreshPreview: ${error.message}",error)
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
                val colorList = OpenCVHelper.colorToHsv(getLayersColor())
                val tempPreviewHSVMat = previewHSVMat.clone()
                val checkPicMatList:MutableList<Mat> = mutableListOf()
                val previewMatList:MutableList<Mat> = mutableListOf()

                val previewByteList:MutableList<ByteArray> = mutableListOf()
                val maskByteArray:MutableList<ByteArray> = mutableListOf()

                val bitmap = Bitmap.createBitmap(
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
                Utils.matToBitmap(tempPreviewHSVMat, bitmap)
                tempPreviewHSVMat.release()
                emitter.onSuccess(bitmap)
            }catch (e:Exception){
                emitter.onError(e)
            }

        }
        .async()
        .bindLifeCycle(mContext)
        .subscribe(BiConsumer { bitmap, error ->
            Log.d(TAG, "refreshStablePreview: end")
            // As in fillColor, the new bitmap replaces previewBitmap and is shown in the image
            // view.
            if(bitmap != null){
                previewBitmap = bitmap
                mBinding.imageViewContent.setImageBitmap(previewBitmap)
            }
            if(error != null){
                Log.e(TAG, "refreshStablePreview: ${error.message}",error)
            }
        })
    }

    /*
     * Builds a colour-adjusted preview of a source image and updates it stroke by stroke as the user
     * paints or erases. createSrcBitmap turns the source bitmap into HSV, recolours each pixel by
     * reading a layer mask, turns it back into RGB and returns a new bitmap. On its non-stable path it
     * calls fillColorToPreviewMat without storing its full-size channels; the preview's calls store
     * the resulting H, S and V channels in
     * previewHSVMatList and previewHSVValues. draw and clear later pass those channels, previewHSVMat
     * and both masks to saveDrawCirclePointToMask, then publish the RGB result to previewBitmap and
     * the image view, so the channel fields and lastDrawPoint must be set before the first stroke.
     */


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
            for (index in hValue.indices) {
                if (customHvValue[index] <= 0xFF.toByte() && customSvValue[index] > 0xFF.toByte() && customVvValue[index] > 0xFF.toByte()) {
                    //遍历hsv值，绝对绘画第几层
                    OpenCVHelper.applyColor(
                        hValue, sValue, vValue, hsvColorValue[0], index
                    )
                } else if (customHvValue[index] > 0xFF.toByte() && customSvValue[index] <= 0xFF.toByte() && customVvValue[index] > 0xFF.toByte()) {
                    OpenCVHelper.applyColor(
                        hValue, sValue, vValue, hsvColorValue[1], index
                    )
                } else if (customHvValue[index] > 0xFF.toByte() && customSvValue[index] > 0xFF.toByte() && customVvValue[index] <= 0xFF.toByte()) {
                    OpenCVHelper.applyColor(
                        hValue, sValue, vValue, hsvColorValue[2], index
                    )
                } else if (customHvValue[index] <= 0xFF.toByte() && customSvValue[index] <= 0xFF.toByte() && customVvValue[index] <= 0xFF.toByte()) {
                    OpenCVHelper.applyColor(
                        hValue, sValue, vValue, hsvColorValue[3], index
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
            val srcMat = Mat()
            Utils.bitmapToMat(srcBitmapTemp, srcMat)
            channelsChange(srcMat, ColorType.COLOR_HSV)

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

            // Recolours srcMat in place; false leaves previewHSVMatList and previewHSVValues to
            // the preview, whose size these full-size channels do not have.
            fillColorToPreviewMat(renderMat, srcMat, hsvColorValue, false)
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
        renderMaskMat: Mat, previewMat: Mat, hsvList: List<IntArray>, isPreview: Boolean = true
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
                when (calcFirstLayerIndex(value)) {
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
            if (isPreview) {
                this.previewHSVMatList = previewHSVMatList
                this.previewHSVValues[0] = srcHsvValue
                this.previewHSVValues[1] = srcSValue
                this.previewHSVValues[2] = srcVValue
            }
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
                val width = layer.drawWidthValue.toInt()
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
        }).async(scheduler = Schedulers.single()).bindLifeCycle(mContext).subscribe { bitmap, error ->
            bitmap?.let {
                // On success the new bitmap becomes previewBitmap and is shown in
                // imageViewContent; on error only a log entry is written.
                previewBitmap = it
                mBinding.imageViewContent.setImageBitmap(previewBitmap)
                Log.d("deep", "draw: end ${previewBitmap.rowBytes}")
            }
            error?.let {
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

                val width = layer.clearWidthValue.toInt()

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
        }).async(scheduler = Schedulers.single()).bindLifeCycle(mContext).subscribe { bitmap, error ->
            bitmap?.let {
                // As in draw, a successful result replaces previewBitmap and the displayed image,
                // and an error is only logged.
                previewBitmap = it
                mBinding.imageViewContent.setImageBitmap(previewBitmap)
                Log.d("deep", "clear: end ${previewBitmap.rowBytes}")
            }
            error?.let {
                Log.e("deep", "clear: ${it.message}", it)
            }
        }
    }

    /*
     * A full-screen dialog that paints onto an image preview through OpenCV masks. For each stroke,
     * saveDrawCirclePointToMask stamps circles along a point list and writes a per-pixel code into two
     * mask Mats, one for the render page and one for the preview page. It then recolors or restores
     * the preview's HSV channel bytes and merges those channels back into the preview Mat. The mask
     * code packs the layer into the low three bits and a brush level above them, and the small helpers
     * encode and decode that code. The Builder supplies the host activity and the TranslateBean, and
     * results go back to the host through sendRequest.
     */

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


    /**
     * The point (-1, -1) lies outside any image, so it stands for having no previous draw point.
     */
    private fun resetPoint() {
        lastDrawPoint = Point(-1.0, -1.0)
    }


    private fun saveDrawCirclePointToMask(
        previewMaskMat: Mat,//“当前”预览页的Mat
        renderMaskMat: Mat,//当前渲染页的Mat
        previewMat: Mat,//“当前”预览页的图像缓冲Mat（当前图像的切片）
        pointList: List<IntArray>,//圆上的点集
        hsvList: List<IntArray>,//一级、二级、三级、四级画笔的hsv值集
        previewHSVMatList: List<Mat>,//“当前”预览页的HSV图像的HSV通道分离Mat
        previewHSVValues: MutableList<ByteArray>,//“当前”预览页的HSV图像的HSV通道三个byteArray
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
        return (maskElement.toInt() and 0x07) - 1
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
        return (maskElement.toInt() shr 3) > 0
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

/**
 * Holds the scroll view and the dialog and calls init(dialog) when run, which lets initView post
 * the call.
 */
class InitViewRunnable(val nestedScrollView: VNestedScrollView,val dialog: IdeaViewDialog) : Runnable{
    override fun run() {
        nestedScrollView.init(dialog)
    }
}
