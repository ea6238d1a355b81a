/*
 * Hosts a Capacitor bridge screen with the WeldaNia plugin and drives an image-editing
 * IdeaViewDialog through broadcasts that the activity receives itself. An ACTION_SHOW_IDEA_VIEW
 * broadcast stores the schema, layer colors, layer positions and translation bean, and loads the
 * Base64 source and mask images from the "WeldaNia" preferences into srcBitmap and srcMaskBitmap;
 * then the dialog is shown in that schema's mode. A later ACTION_DIALOG_CREATED scales both
 * sources into preview bitmaps and hands them to the dialog, so the show broadcast with images
 * must come first. Gallery picks and camera captures replace the source image off the receiver
 * path. Dialog state is parked in the IdeaViewSaveData holder through saveDialogData, restored on
 * each show and cleared in onDestroy.
 */
package com.garledor.weldania

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.WindowManager
import com.weldania.plugins.cm.WeldaNia
import com.weldania.plugins.cm.data.TranslateBean
import com.getcapacitor.BridgeActivity
import com.getcapacitor.Plugin
import com.jeremy.fastsharedpreferences.FastSharedPreferences
import com.kongzue.dialog.util.DialogSettings
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.functions.BiConsumer
import java.io.File
import org.opencv.android.OpenCVLoader
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * Receives camera-permission results and the dialog's photo callbacks (onSuccess and onError)
 * besides being the bridge host.
 */
class IdeaViewActivity : BridgeActivity(),EasyPermissions.PermissionCallbacks,IdeaViewDialog.OnTakePhotoCallback {
    /**
     * Replaced only when an incoming bean has a non-null reset, and handed to the dialog before
     * every show.
     */
    private lateinit var translateBean: TranslateBean
    /**
     * Stays -1 until a broadcast carries a schema; later broadcasts without one re-show the last
     * mode, and -1 matches no branch of showIdeaView so nothing is shown.
     */
    private var schemaCode: Int = -1
    /**
     * Holds exactly four strings when set, since shorter or longer arrays are never stored.
     */
    private lateinit var layerPositionPoint: Array<String>
    /**
     * Full-size source image; previewBitmap is derived from it through the dialog's scaleImg.
     */
    private lateinit var srcBitmap: Bitmap
    /**
     * Full-size mask loaded from preferences; previewMaskBitmap is its scaled form.
     */
    private lateinit var srcMaskBitmap: Bitmap
    private lateinit var previewMaskBitmap: Bitmap
    private lateinit var previewBitmap: Bitmap

    /**
     * The keep-screen-on flag is set before super.onCreate, and the dialog and receiver are built
     * before registerReceiver, which reads the lateinit broadCastReceiver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // Initializes the Bridge
        super.onCreate(savedInstanceState)
        // Registers WeldaNia with the Capacitor bridge. The anonymous ArrayList subclass fills
        // itself in its init block.
        init(savedInstanceState, object : ArrayList<Class<out Plugin?>?>() {
            init {
                add(WeldaNia::class.java)
            }
        })
        // Must be initialized before any broadcast arrives, because onReceive reads the "WeldaNia"
        // preferences.
        FastSharedPreferences.init(this)
        DialogSettings.style = DialogSettings.STYLE.STYLE_IOS
        DialogSettings.DEBUGMODE = true
        // One dialog instance is built here and reused for every schema and image load.
        ideaViewDialog = IdeaViewDialog.Builder(this).build()
        broadCastReceiver = PlaybackStatus()
        registerReceiver()
        // initDebug returns false when the packaged native library cannot be loaded; both outcomes
        // are only logged here.
        if (!OpenCVLoader.initDebug()) {
            Log.d("deep", "Internal OpenCV library not found. Using OpenCV Manager for initialization")
        } else {
            Log.d("deep", "OpenCV library found inside package. Using it!")
        }
    }

    /**
     * Clears the shared saved dialog state, so a later activity instance starts without the
     * previous session's bitmaps and mats.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadCastReceiver)
        releaseDialogData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, a cancelled pick or a missing Intent is ignored.
        if (resultCode == Activity.RESULT_OK && null != data && requestCode == REQUEST_CODE_SELECT_IMAGE) {
            //读取返回的图片
            val uri = data.data
            if (uri != null) {
                // Decoding and scaling happen inside the Single body, so a failing openInputStream
                // or decode reaches onError instead of throwing to the caller.
                Single.create<Bitmap> { emitter: SingleEmitter<Bitmap> ->
                    try {
                        srcBitmap = this.contentResolver.openInputStream(
                            uri
                        ).use { BitmapFactory.decodeStream(it) }
                        previewBitmap = ideaViewDialog.scaleImg(srcBitmap)
                        emitter.onSuccess(
                            previewBitmap
                        )
                    } catch (e: Exception) {
                        emitter.onError(e)
                    }
                }
                    .async()
                    .bindLifeCycle(this)
                    .subscribe(BiConsumer { bitmap: Bitmap?, error: Throwable? ->
                        if (bitmap != null) {
                            ideaViewDialog.initImage(bitmap)
                        }
                        if (error != null) {
                            Log.e("deep", "onActivityResult: REQUEST_CODE_SELECT_IMAGE $error", error)
                        }
                    })
            }
        }
    }

    /**
     * Width comes first, then height, as doubles because OpenCV's Size stores doubles.
     */
    fun getSrcBitmapSize():Size?{//原始图片大小
        if (::srcBitmap.isInitialized && !srcBitmap.isRecycled){  //避免srcBitmap未初始化或已回收时崩溃
            return Size(srcBitmap.width.toDouble(),srcBitmap.height.toDouble())
        }
        return null
    }

    /**
     * Returns a mutable ARGB_8888 copy, so callers can draw on it without touching srcBitmap.
     */
    fun getSrcBitmap():Bitmap?{//原始图片副本
        if (::srcBitmap.isInitialized && !srcBitmap.isRecycled){  //避免srcBitmap未初始化或已回收时copy引起崩溃
            return srcBitmap.copy(Bitmap.Config.ARGB_8888,true)
        }
        return null
    }


    /**
     * The preview copy is mutable and ARGB_8888, like the source copy.
     */
    fun getPreviewBitmap():Bitmap?{  //避免previewBitmap未初始化或已回收时copy引起崩溃
        if (::previewBitmap.isInitialized && !previewBitmap.isRecycled){
            return previewBitmap.copy(Bitmap.Config.ARGB_8888,true)
        }
        return null
    }

    fun getPreviewBitmapSize():Size?{//预览图片大小
        if (::previewBitmap.isInitialized && !previewBitmap.isRecycled){
            return Size(previewBitmap.width.toDouble(),previewBitmap.height.toDouble())
        }
        return null
    }

    /**
     * Only references are stored, so the holder shares these bitmaps, mats and lists with the
     * caller; a null isShowLayerPosition keeps the previously saved value.
     */
    fun saveDialogData(//存储Dialog的数据
        previewBitmap: Bitmap?,
        previewHSVMat: Mat?,
        previewRGBMat: Mat?,
        renderMaskMat: Mat?,
        previewMaskMat: Mat?,
        previewHSVMatList: List<Mat>?,
        previewHSVValues: MutableList<ByteArray>?,
        cleanPreviewHSVValues: MutableList<ByteArray>?,
        toolType: IdeaViewDialog.ToolType,
        layers: MutableList<Layer>,
        pointIndex: Int,
        clickPoint: Point,
        lastDrawPoint: Point,
        isShowLayerPosition: Boolean?
    ){
        IdeaViewSaveData.previewBitmap = previewBitmap
        IdeaViewSaveData.previewHSVMat = previewHSVMat
        IdeaViewSaveData.previewRGBMat = previewRGBMat
        IdeaViewSaveData.renderMaskMat = renderMaskMat
        IdeaViewSaveData.previewMaskMat = previewMaskMat
        IdeaViewSaveData.previewHSVMatList = previewHSVMatList
        IdeaViewSaveData.previewHSVValues = previewHSVValues
        IdeaViewSaveData.cleanPreviewHSVValues = cleanPreviewHSVValues
        IdeaViewSaveData.toolType = toolType
        IdeaViewSaveData.layers = layers
        IdeaViewSaveData.pointIndex = pointIndex
        IdeaViewSaveData.clickPoint = clickPoint
        IdeaViewSaveData.lastDrawPoint = lastDrawPoint
        if (isShowLayerPosition != null) {
            IdeaViewSaveData.isShowLayerPosition = isShowLayerPosition
        }
    }

    fun releaseDialogData(){//释放数据
        IdeaViewSaveData.releaseData()
    }

    private lateinit var ideaViewDialog: IdeaViewDialog
    private lateinit var broadCastReceiver: BroadcastReceiver

    /**
     * Does nothing when no preview has been loaded yet or it has been recycled.
     */
    fun resetImage(){//重置图片
        if (::previewBitmap.isInitialized && !previewBitmap.isRecycled){
            ideaViewDialog.initImage(previewBitmap)
        }
    }


    /**
     * These four action strings must match what onReceive switches on; from Android 13 an export
     * flag is passed, and RECEIVER_NOT_EXPORTED delivers only broadcasts from this app.
     */
    private fun registerReceiver() {
        val filter = IntentFilter()
        filter.addAction("ACTION_SHOW_IDEA_VIEW")
        filter.addAction("ACTION_IS_CONNECTED")
        filter.addAction("ACTION_IDEA_RGB")
        filter.addAction("ACTION_DIALOG_CREATED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadCastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(broadCastReceiver, filter)
        }
    }

    /**
     * Each schema from 0 to 3 passes the translation bean, restores the saved preview and state
     * through setSaveData, then calls showDialog with the schema. Schema 2 needs camera permission
     * and registers this activity as the photo callback, and schema 3 also applies the stored
     * layer positions. Any other value shows nothing.
     */
    private fun showIdeaView(schema: Int) {
        when (schema) {
            0 -> {
                Log.d("deep", "showIdeaView: $schema")
                if (::translateBean.isInitialized) {
                    ideaViewDialog.setTranslateBean(translateBean)
                }
                Log.d("deep", "showIdeaView: setImage")
                val previewBitmap = IdeaViewSaveData.previewBitmap
                if (previewBitmap != null && !previewBitmap.isRecycled){
                    ideaViewDialog.setImage(previewBitmap)
                }
                ideaViewDialog.setSaveData()
                ideaViewDialog.showDialog(0)
            }
            1 -> {
                Log.d("deep", "showIdeaView: $schema")
                if (::translateBean.isInitialized) {
                    ideaViewDialog.setTranslateBean(translateBean)
                }
                Log.d("deep", "showIdeaView: setImage")
                val previewBitmap = IdeaViewSaveData.previewBitmap
                if (previewBitmap != null && !previewBitmap.isRecycled){
                    ideaViewDialog.setImage(previewBitmap)
                }
                ideaViewDialog.setSaveData()
                ideaViewDialog.showDialog(1)
            }
            2 -> {  //拍照
                Log.d("deep", "showIdeaView: $schema")
                if (checkCameraPermissions()) {
                    if (::translateBean.isInitialized) {
                        ideaViewDialog.setTranslateBean(translateBean)
                    }
                    Log.d("deep", "showIdeaView: setImage")
                    val previewBitmap = IdeaViewSaveData.previewBitmap
                    if (previewBitmap != null && !previewBitmap.isRecycled){
                        ideaViewDialog.setImage(previewBitmap)
                    }
                    ideaViewDialog.setSaveData()
                    ideaViewDialog.showDialog(2, this@IdeaViewActivity)
                } else {
                    // Without permission, the dialog is shown only from the grant callback; a
                    // denial leaves it hidden.
                    com.obtenia.easyandroid.easy.EasyPermissions.create(Manifest.permission.CAMERA).callback {
                        if (it) {
                            // Inside apply, this is the dialog, so the activity's fields need the
                            // qualified this@IdeaViewActivity.
                            ideaViewDialog.apply {
                                if (this@IdeaViewActivity::translateBean.isInitialized) {
                                    setTranslateBean(this@IdeaViewActivity.translateBean)
                                }
                                Log.d("deep", "showIdeaView: setImage")
                                val previewBitmap = IdeaViewSaveData.previewBitmap
                                if (previewBitmap != null && !previewBitmap.isRecycled){
                                    setImage(previewBitmap)
                                }
                                setSaveData()
                                showDialog(2, this@IdeaViewActivity)

                            }

                        }
                    }.request(this)
                }

            }
            3 -> {
                Log.d("deep", "showIdeaView: $schema")
                if (::translateBean.isInitialized) {
                    ideaViewDialog.setTranslateBean(translateBean)
                }
                if (::layerPositionPoint.isInitialized) {
                    ideaViewDialog.setLayersVisibility(layerPositionPoint)
                }
                Log.d("deep", "showIdeaView: setImage")
                val previewBitmap = IdeaViewSaveData.previewBitmap
                if (previewBitmap != null && !previewBitmap.isRecycled){
                    ideaViewDialog.setImage(previewBitmap)
                }
                ideaViewDialog.setSaveData()
                ideaViewDialog.showDialog(3)
            }
        }
    }

    /**
     * Only reports whether CAMERA is already granted; the schema 2 branch requests it when this
     * returns false.
     */
    @AfterPermissionGranted(REQUEST_CODE_CAMERA_PERMISSION)
    private fun checkCameraPermissions(): Boolean {
        val perms = arrayOf(Manifest.permission.CAMERA)
        return EasyPermissions.hasPermissions(this@IdeaViewActivity, *perms)
    }

    /**
     * Expects a data-URL-style string and decodes the segment after the first comma, so the input
     * must contain a comma. decodeByteArray returns null when the bytes are not a decodable image.
     */
    private fun base64ToBitmap(base64Str: String): Bitmap? {
        Log.d("deep", "base64ToBitmap: $base64Str")
        val strings = base64Str.split(",")
        val bytes = Base64.decode(strings[1], Base64.DEFAULT)
        return if (bytes != null) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } else null
    }

    //权限申请后回调
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Forwarding to EasyPermissions dispatches the result to onPermissionsGranted or
        // onPermissionsDenied for this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }


    /**
     * Inner, so each action can write the activity's bitmaps and fields and reach its dialog.
     */
    inner class PlaybackStatus : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action = intent.action
            Log.d("deep", "onReceive: $action")
            if (action == null) {
                return
            }
            when (action) {
                "ACTION_SHOW_IDEA_VIEW" -> {
                    val translateBean =
                        intent.getSerializableExtra("translate") as TranslateBean
                    val schema = intent.getIntExtra("schema", -1)
                    val setColor = intent.getStringExtra("setColor")
                    val colors = intent.getStringArrayExtra("colors")
                    val imageData = intent.getStringExtra("imageData")
                    val maskData = intent.getStringExtra("maskData")
                    val points = intent.getStringArrayExtra("points")
                    // Any other array size keeps the earlier positions, which is why a missing
                    // points extra does not clear them.
                    if (points != null && points.size == 4) {
                        layerPositionPoint = points
                    }

                    Log.d("deep", "onReceive: point " + points.contentToString())
                    Log.d("deep", "onReceive: schema$schema")
                    // A missing schema extra (-1) keeps the previous schemaCode and skips the
                    // color update as well.
                    if (schema != -1) {
                        schemaCode = schema
                        // Four colors map in order onto layers 0 to 3. IdeaViewSaveData.layers
                        // must hold at least four entries, or the index throws.
                        if (colors != null && colors.size == 4) {
                            Log.d("deep", "onReceive: colors ${colors.contentToString()}")
                            var i = 0
                            for (color in colors) {
                                IdeaViewSaveData.layers[i].color = ideaViewDialog.parseColor(color)
                                i++
                            }
                        }
                    }
                    // A bean with a null reset leaves the earlier bean in place.
                    if (translateBean != null && translateBean.reset != null) {
                        this@IdeaViewActivity.translateBean = translateBean
                    }
                    // The extra acts as a flag. Only the exact value "imageData" loads the Base64
                    // image stored under that key in the "WeldaNia" preferences.
                    if (imageData != null && imageData == "imageData") {
                        val base64Str = FastSharedPreferences.get("WeldaNia").getString("imageData", null)
                        Log.d("deep", "onReceive: imageData " + base64Str?.length)
                        base64Str?.let {
                            val bmp = base64ToBitmap(it)
                            if (bmp != null) {
                                srcBitmap = bmp
                            }
                        }
                    }
                    // Same flag rule as the image: only the exact value "maskData" reloads
                    // srcMaskBitmap.
                    if (maskData != null && maskData == "maskData") {
                        val base64Str = FastSharedPreferences.get("WeldaNia").getString("maskData", null)
                        Log.d("deep", "onReceive: maskData " + base64Str?.length)
                        base64Str?.let {
                            val bmp = base64ToBitmap(it)
                            if (bmp != null) {
                                srcMaskBitmap = bmp
                            }

                        }
                    }
                    // Shows the dialog with the stored schemaCode even if this broadcast carried
                    // none; setColor is applied after the show, with a null message.
                    showIdeaView(schemaCode)
                    setColor?.let { ideaViewDialog.changeLayerColor(it, null) }
                }

                "ACTION_IDEA_RGB" -> {
                    // Both extras may be null, and are passed to changeLayerColor as they are.
                    val color = intent.getStringExtra("color")
                    val message = intent.getStringExtra("message")
                    ideaViewDialog.changeLayerColor(color, message)
                }

                "ACTION_DIALOG_CREATED" -> {
                    // Sent once the dialog exists; the previews are built here, so srcBitmap and
                    // srcMaskBitmap must already have been set by a show broadcast.
                    Log.d("deep", "onReceive: srcBitmap.isInitialized:${::srcBitmap.isInitialized}")
                    Log.d("deep", "onReceive: srcBitmap.isRecycled:${srcBitmap.isRecycled}")
                    Log.d("deep", "onReceive: srcMaskBitmap.isInitialized:${::srcMaskBitmap.isInitialized}")
                    Log.d("deep", "onReceive: srcMaskBitmap.isRecycled:${srcMaskBitmap.isRecycled}")

                    // The no-argument Handler uses the current thread's looper; the 500 ms delay
                    // comes before scaling and image setup.
                    Handler().postDelayed({
                        previewBitmap = ideaViewDialog.scaleImg(srcBitmap)
                        previewMaskBitmap = ideaViewDialog.scaleImg(srcMaskBitmap)
                            try {
                                if (::layerPositionPoint.isInitialized) {
                                    // Passes the four stored positions when present; otherwise
                                    // null lets the dialog run without them.
                                    ideaViewDialog.initImage(previewBitmap, previewMaskBitmap, layerPositionPoint)
                                } else {
                                    ideaViewDialog.initImage(previewBitmap, previewMaskBitmap, null)
                                }
                            } catch (e: Exception) {
                                Log.e("deep", "onReceive: Constant.Idea.ACTION_DIALOG_CREATED", e)
                                ideaViewDialog.dismissDialog()
                            }

                    }, 500)
                }

                "ACTION_IS_CONNECTED" -> {
                    // A missing extra counts as disconnected, because the default is false.
                    val connectState = intent.getBooleanExtra("connectState", false)
                    ideaViewDialog.setConnectState(connectState)
                }
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String?>) {
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String?>) {
    }

    /**
     * The dialog's captured photo file is decoded and scaled inside a Single, replacing srcBitmap
     * and previewBitmap; the dialog then gets the preview without a mask, as with a gallery pick.
     */
    override fun onSuccess(file: File) {
        Log.d("deep", "takePhoto onSuccess: " + file.length())
        Log.d("deep", "takePhoto onSuccess: " + file.absolutePath)
        Single.create<Bitmap> { emitter: SingleEmitter<Bitmap> ->
            try {
                srcBitmap = BitmapFactory.decodeFile(file.absolutePath)
                previewBitmap = ideaViewDialog.scaleImg(srcBitmap)
                emitter.onSuccess(previewBitmap)
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
            .async()
            .bindLifeCycle(this)
            .subscribe(BiConsumer { bitmap: Bitmap?, error: Throwable? ->
                if (bitmap != null) {
                    ideaViewDialog.initImage(bitmap)
                }
                if (error != null) {
                    Log.e("deep", "takePhotoCallback  $error", error)
                }
            })
    }

    /**
     * Capture failures are only logged; the dialog keeps its current image.
     */
    override fun onError(e: Exception) {
        Log.e("deep", "takePhoto onError: $e")
    }

    /**
     * REQUEST_CODE_SELECT_IMAGE must match the code the image picker was started with, or
     * onActivityResult ignores the result.
     */
    companion object {
        const val REQUEST_CODE_SELECT_IMAGE = 0x04
        private const val REQUEST_CODE_CAMERA_PERMISSION = 0x03
    }
}
