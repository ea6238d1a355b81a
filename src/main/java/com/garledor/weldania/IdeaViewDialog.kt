/*
 * Hosts a full-screen dialog in which an image is shown as a preview, edited with pen, magic and
 * clear tools and layer settings, and then passed back to the host activity. The preview is kept
 * as a bitmap, several OpenCV Mats and per-channel byte arrays. When the dialog closes, saveData
 * copies that state into the IdeaViewSaveData fields, and setSaveData copies it back before the
 * dialog is shown again. Buttons and the seek bar change the selected layer or send a numbered
 * request to the host activity.
 */
package com.garledor.weldania

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.weldania.plugins.cm.data.TranslateBean
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.databinding.DialogIdeaViewBinding
import java.io.File
import org.opencv.core.Mat
import org.opencv.core.Point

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
    private lateinit var mBinding: DialogIdeaViewBinding
    /**
     * Must be set through setTranslateBean before onCreateView runs; otherwise the binding
     * assignment there throws UninitializedPropertyAccessException.
     */
    private lateinit var translateBean:TranslateBean
    private lateinit var previewRGBMat:Mat

    private lateinit var previewHSVMat:Mat
    private lateinit var renderMaskMat:Mat
    private lateinit var previewMaskMat:Mat
    /**
     * saveData and setSaveData handle this list and the two byte-array lists below only when each
     * holds exactly three entries.
     */
    private lateinit var previewHSVMatList:MutableList<Mat>
    private lateinit var previewHSVValues:MutableList<ByteArray>
    private lateinit var cleanPreviewHSVValues:MutableList<ByteArray>
    private lateinit var previewBitmap:Bitmap
    /**
     * Used for the fragment manager, for startActivityForResult and as IdeaViewActivity in
     * dismissDialog, so it must be assigned before showDialog or dismissDialog is called.
     */
    private lateinit var mContext: AppCompatActivity
    //是否在使用图层下标
    private var usedLayers:MutableList<Boolean> = mutableListOf<Boolean>(false, false, false, false)
    //图层数据
    private var layers:MutableList<Layer> = mutableListOf<Layer>(Layer(),Layer(),Layer(),Layer())
    private var hX = 0f
    private var hY = 0f
    /**
     * Both content sizes start at 1000 until other code replaces them.
     */
    private var contentHeight = 1000
    private var contentWidth = 1000
    enum class ToolType{
        TYPE_PEN,TYPE_MAGIC,TYPE_CLEAR
    }
    /**
     * Chooses which layer value the seek bar writes in onProgressChanged; the magic tool is active
     * from the start.
     */
    private var toolType = ToolType.TYPE_MAGIC
    /**
     * Both points start at (-1, -1) and are replaced from the saved state in setSaveData.
     */
    private var clickPoint = Point(-1.0,-1.0)
    private var lastDrawPoint = Point(-1.0,-1.0)
    /**
     * Stays -1 until showDialog stores the code that picks its start-up path.
     */
    private var schemaCode = -1
    private var isShowLayerPosition = true//是否显示图层位置
    /**
     * Nullable, unlike the other bitmaps, so no isInitialized check is needed before reading it.
     */
    private var previewStableMaskBitmap:Bitmap? = null
    private lateinit var previewStableMaskMat:Mat
    private var layerPositionPoints:MutableList<FloatArray>? = null
    private var moreMenuTitles:List<String>? = null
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
     * Copies the live state into the IdeaViewSaveData fields, and dismissDialog calls it on every
     * close. Each Mat is cloned, so its pixel data survives releaseMat. The HSV Mat list and the
     * clean HSV list are stored as the same list objects. Empty Mats and lists that do not hold
     * three entries are skipped, so the fields keep their earlier values.
     */
    private fun saveData() {
        if (this::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
            Log.d("deep", "saveData: previewBitmap")
            IdeaViewSaveData.previewBitmap = Bitmap.createBitmap(previewBitmap)
        }
        if (::previewHSVMat.isInitialized && !previewHSVMat.empty()) {
            Log.d("deep", "saveData: previewHSVMat")
            IdeaViewSaveData.previewHSVMat = previewHSVMat.clone()
        }
        if (::previewRGBMat.isInitialized && !previewRGBMat.empty()) {
            Log.d("deep", "saveData: previewRGBMat")
            IdeaViewSaveData.previewRGBMat = previewRGBMat.clone()
        }
        if (::renderMaskMat.isInitialized && !renderMaskMat.empty()) {
            Log.d("deep", "saveData: renderMaskMat")
            IdeaViewSaveData.renderMaskMat = renderMaskMat.clone()
        }
        if (::previewMaskMat.isInitialized && !previewMaskMat.empty()) {
            Log.d("deep", "saveData: previewMaskMat")
            IdeaViewSaveData.previewMaskMat = previewMaskMat.clone()
        }
        if (::previewHSVMatList.isInitialized && previewHSVMatList.size == 3) {
            Log.d("deep", "saveData: previewHSVMatList")
            IdeaViewSaveData.previewHSVMatList = previewHSVMatList
        }
        if (::previewHSVValues.isInitialized && previewHSVValues.size == 3) {
            Log.d("deep", "saveData: previewHSVValues")
            // Only the outer list is new here; the byte arrays inside are the same arrays the
            // dialog keeps using.
            val savedHSVValues = mutableListOf<ByteArray>()
            for (array in previewHSVValues) {
                savedHSVValues.add(array)
            }
            IdeaViewSaveData.previewHSVValues = savedHSVValues
        }
        if (::cleanPreviewHSVValues.isInitialized && cleanPreviewHSVValues.size == 3) {
            Log.d("deep", "saveData: cleanPreviewHSVValues")
            IdeaViewSaveData.cleanPreviewHSVValues = cleanPreviewHSVValues
        }
        // The tool, layers and layer-position flag are always written, even when no image was
        // loaded.
        IdeaViewSaveData.toolType = toolType
        IdeaViewSaveData.layers = layers
        IdeaViewSaveData.isShowLayerPosition = isShowLayerPosition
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
        // Both points are read from the holder even though saveData never writes them, so they
        // hold whatever value other code put there.
        clickPoint = IdeaViewSaveData.clickPoint
        lastDrawPoint = IdeaViewSaveData.lastDrawPoint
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
                        refreshPreview()
                    }
                    it.colorDiffValue = progressF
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

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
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
                if (!this::previewBitmap.isInitialized || previewBitmap?.isRecycled == true) {
                    Log.d("deep", "showDialog: this::previewBitmap.isInitialized:${this::previewBitmap.isInitialized}")
                    Log.d("deep", "showDialog: previewBitmap.isRecycled:${if(this::previewBitmap.isInitialized) previewBitmap?.isRecycled else "this::previewBitmap.isInitialized: false"}")
                    selectImage()
                }
            }
            2 -> {
                if ((!this::previewBitmap.isInitialized || previewBitmap?.isRecycled == true) && callback!=null) {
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
        mContext.startActivityForResult(intent, 4)
    }
}
