/*
 * These Robolectric tests start IdeaViewActivity through Js.start, open the editor with
 * showIdeaView and then work its binding's views, reading the result from the pixels of the
 * preview bitmap or from the events sent back to JS. IdeaViewSaveData is shared state, so it is
 * released before and after each test, and a reopened editor relies on it to restore itself.
 * Background work is awaited with waitFor, and idle runs the main looper so that dismissals and
 * closes take effect. The last four tests call IdeaViewDialog methods directly, without showing
 * the dialog.
 */
package com.garledor.weldania

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.kongzue.dialog.v3.WaitDialog
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import kotlin.math.abs

/** The editor's jobs: showIdeaView through the bridge, then the editor's views clicked and touched as a person does. */
@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private lateinit var activity: IdeaViewActivity
    /**
     * single() throws when no IdeaViewDialog fragment is present, so b can only be read while the
     * editor is open.
     */
    private val editor get() = activity.supportFragmentManager.fragments.filterIsInstance<IdeaViewDialog>().single()
    /**
     * True once every IdeaViewDialog fragment has been removed, which takes an idle after a close.
     */
    private val closed get() = activity.supportFragmentManager.fragments.none { it is IdeaViewDialog }
    private val b get() = editor.mBinding
    /**
     * The cast fails while imageViewContent has no drawable, so tests wait for a drawable before
     * reading pixels.
     */
    private val shown get() = (b.imageViewContent.drawable as BitmapDrawable).bitmap

    companion object {
        /** One storage root for every test: FileProvider keeps the roots it first saw. */
        val storage: File = File("target/editor-storage").absoluteFile
        /**
         * 15 below white in every channel: inside a magic tolerance of 20 but outside the default
         * one.
         */
        val GREY = Color.rgb(240, 240, 240)
        /**
         * The same colours, in the same order, as the four "colors" strings that open sends.
         */
        val LAYERS = listOf(Color.GREEN, Color.MAGENTA, Color.YELLOW, Color.CYAN)
        /**
         * Horizontal and vertical biases for the four layer buttons; none starts with -1, so every
         * layer has a position.
         */
        val POINTS = listOf("0.1,0.2", "0.3,0.4", "0.5,0.6", "0.7,0.8")
    }

    /**
     * The storage directories are set before the activity starts so that the app sees the shared
     * root.
     */
    @Before
    fun start() {
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        File(storage, "DCIM").mkdirs() // there on a device
        IdeaViewSaveData.releaseData()
        activity = Js.start()
    }

    @After
    fun stop() {
        // The dismissal only takes effect once idle has run the main looper.
        WaitDialog.dismiss()
        idle()
        IdeaViewSaveData.releaseData()
    }

    /**
     * Runs only the main-looper tasks due within 100 ms of shadow time; background work still
     * needs waitFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun waitFor(what: () -> Boolean) = Js.waitFor(what)

    /**
     * Sets every pixel from the callback, column by column.
     */
    private fun bitmap(w: Int, h: Int, color: (Int, Int) -> Int) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { for (x in 0 until w) for (y in 0 until h) setPixel(x, y, color(x, y)) }

    /** 40×30 in three flat bands: white, light grey, blue (8× as the preview: 0–79, 80–159, 160–319). */
    private fun image() = bitmap(40, 30) { x, _ -> if (x < 10) Color.WHITE else if (x < 20) GREY else Color.BLUE }

    /** Top half: a quarter per layer (red, green, blue, all three channels); bottom half: no layer. */
    private fun mask() = bitmap(40, 30) { x, y -> if (y >= 15) Color.BLACK else listOf(Color.RED, Color.GREEN, Color.BLUE, Color.WHITE)[x / 10] }

    /**
     * Lossless, so decoded pixels match the source exactly; the quality argument has no effect on
     * PNG.
     */
    private fun png(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    /**
     * The same data-URL form that Util.stringBase64ToBitmap cuts at the first comma.
     */
    private fun dataUrl(bitmap: Bitmap) = "data:image/png;base64," + Base64.encodeToString(png(bitmap), Base64.NO_WRAP)
    /**
     * Gives null when the bytes do not decode to an image.
     */
    private fun decode(base64: String) = Base64.decode(base64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    /**
     * Row-major with a stride of the width, for comparing whole images exactly.
     */
    private fun pixels(bitmap: Bitmap) = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    private fun px(x: Int, y: Int) = shown.getPixel(x, y)

    /** Within JPEG's error and HSV's rounding (magenta comes back as 255,0,254). */
    private fun near(expected: Int, actual: Int) = listOf(16, 8, 0).all { abs((expected shr it and 255) - (actual shr it and 255)) < 12 }
    /**
     * The failure message prints both colours as eight hex digits, alpha included; near itself
     * checks only R, G and B, each within 11.
     */
    private fun assertNear(expected: Int, actual: Int) = assertTrue("%08x ~ %08x".format(expected, actual), near(expected, actual))

    /**
     * Sends a full translate set and four layer colours, so layer 1 is 0,255,0 (#00ff00); extra
     * lets a test add imageData, maskData or points.
     */
    private fun open(schema: Int, extra: JSObject.() -> Unit = {}) = Js.call(activity, "showIdeaView", JSObject().put("schema", schema)
        .put("translate", JSObject().put("title", "Idea").put("tool", "Tool").put("reset", "Reset").put("magic", "Magic").put("pen", "Pen")
            .put("eraser", "Eraser").put("saveImage", "Save image").put("saveMatch", "Save match").put("share", "Share")
            .put("ok", "OK").put("cancel", "Cancel").put("resetConfirm", "Reset?").put("saveSuccess", "Saved"))
        .put("colors", JSArray(listOf("0,255,0", "255,0,255", "255,255,0", "0,255,255"))).apply(extra))

    /** Answers the gallery pick (request 4) with a content Uri holding those bytes. */
    private fun pick(bytes: ByteArray, result: Int = Activity.RESULT_OK) {
        idle() // laid out: the view size is known
        val started = shadowOf(activity).nextStartedActivityForResult
        // Request 4 is the gallery pick; any other request fails here.
        assertEquals(4, started.requestCode)
        // The byte count in the path gives each pick in a test its own Uri and stream.
        val uri = Uri.parse("content://gallery/" + bytes.size)
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // The data Uri is attached even to a cancelled result; the test then expects no image.
        shadowOf(activity).receiveResult(started.intent, result, Intent().setData(uri))
    }

    private fun openWithImage() {
        open(1)
        pick(png(image()))
        waitFor { b.imageViewContent.drawable != null }
    }

    /**
     * The white image shows the mask's colours; at (40,60) the 8× preview is image pixel (5,7),
     * which is in the red quarter, so it turns layer 1's green.
     */
    private fun openStable(schema: Int, points: List<String>) {
        open(schema) { put("imageData", dataUrl(bitmap(40, 30) { _, _ -> Color.WHITE })).put("maskData", dataUrl(mask())).put("points", JSArray(points)) }
        waitFor { b.imageViewContent.drawable != null && px(40, 60) == Color.GREEN }
    }

    /**
     * With no scroll, touch coordinates equal preview pixel coordinates; the event is recycled
     * after dispatch.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        MotionEvent.obtain(0, 0, action, x, y, 0).let { b.horizontalScrollView.dispatchTouchEvent(it); it.recycle() }

    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    /**
     * The first move sits on the start point; the wait comes before the up, so the check sees the
     * paint made while the stroke is in progress.
     */
    private fun stroke(x0: Float, x1: Float, y: Float, done: () -> Boolean) {
        touch(MotionEvent.ACTION_DOWN, x0, y)
        touch(MotionEvent.ACTION_MOVE, x0, y)
        touch(MotionEvent.ACTION_MOVE, x1, y)
        waitFor(done)
        touch(MotionEvent.ACTION_UP, x1, y)
    }

    /** Clicks an entry of the more menu (the BottomMenu stand-in is an AlertDialog list); returns the entries. */
    private fun menu(item: String): List<CharSequence> {
        b.imageButtonMore.performClick()
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        menu.clickOnItem(menu.items.indexOf(item))
        // The entries are returned so that a test can check which ones its schema offers.
        return menu.items.toList()
    }

    /**
     * Draws started activities off the queue until one has the action; every entry drawn before it
     * is consumed.
     */
    private fun started(action: String) = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == action }

    @Test
    fun schemaOnePicksAnImageFromTheGalleryAndShowsItScaledToTheView() {
        open(1)
        assertEquals(listOf("Idea", "Tool", "Magic"), listOf(b.textViewTitile, b.textViewTool, b.textViewToolTitle).map { it.text.toString() })
        assertEquals(View.VISIBLE, b.imageButtonSelectImage.visibility)
        pick(png(image()))
        waitFor { b.imageViewContent.drawable != null }
        // 40×30 at 8× gives 320×240, one ratio for both sides.
        assertEquals(listOf(editor.contentWidth, editor.contentWidth * 3 / 4), listOf(shown.width, shown.height)) // 320×240
        assertTrue(shown.height >= editor.contentHeight) // one ratio that covers the view
        // Image column 9 covers preview columns 72 to 79, so 79 is the last white column and 80
        // the first grey one.
        assertEquals(listOf(Color.WHITE, GREY, Color.BLUE), listOf(px(79, 239), px(80, 0), px(160, 0)))
        assertEquals(View.GONE, b.imageButtonSelectImage.visibility)
    }

    @Test
    fun schemaOneStaysEmptyUntilAnImageIsPicked() {
        open(1)
        // A cancelled pick, then bytes that are not an image: in both cases no drawable is set,
        // and a third pick still works.
        pick(ByteArray(0), Activity.RESULT_CANCELED)
        b.imageButtonSelectImage.performClick()
        pick("not an image".toByteArray())
        // The log line under tag "deep" shows that the bad result has been handled before the
        // drawable is checked.
        waitFor { ShadowLog.getLogsForTag("deep").any { it.msg.startsWith("onActivityResult: REQUEST_CODE_SELECT_IMAGE") } }
        assertNull(b.imageViewContent.drawable)
        b.imageButtonSelectImage.performClick()
        pick(png(image()))
        waitFor { b.imageViewContent.drawable != null }
    }

    @Test
    fun schemaTwoTakesAPhotoWithTheCamera() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        open(2)
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(activity.packageName + ".fileprovider", output.authority)
        // The photo is written where the FileProvider Uri points, the Pictures directory under the
        // uri's last segment, before the result arrives.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!).writeBytes(png(image()))
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        waitFor { b.imageViewContent.drawable != null }
        assertEquals(listOf(320, 240, Color.WHITE, Color.BLUE), listOf(shown.width, shown.height, px(0, 0), px(319, 239)))
    }

    @Test
    fun schemaZeroPaintsTheMaskChannelsInTheLayerColours() {
        // Layer i's quarter is checked at preview (i·80+40, 60); the fifth check, at (40,180),
        // lies in the black half of the mask and stays white; the white quarter takes layer 4's
        // cyan.
        openStable(0, POINTS)
        assertTrue(shadowOf(activity.application).broadcastIntents.any { it.action == "ACTION_DIALOG_CREATED" })
        (LAYERS + Color.WHITE).forEachIndexed { i, color -> assertNear(color, px(i % 4 * 80 + 40, if (i < 4) 60 else 180)) }
        // Schema 0 hides the image tools and shows the layer-position row.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(b.linearLayoutImagTool, b.linearLayoutLayerPosition).map { it.visibility })
    }

    @Test
    fun schemaThreeDisablesTheToolsAndTheLayersWithAPosition() {
        // Layers whose point starts with -1 are enabled; the others are disabled.
        openStable(3, listOf("0.2,0.4", "-1,0.5", "-1,0.3", "0.5,0.5"))
        assertEquals(listOf(false, false, false), listOf(b.toolSelectorMagic, b.toolSelectorPen, b.toolSelectorClear).map { it.isEnabled })
        assertEquals(listOf(false, true, true, false), listOf(b.layerSelectorOne, b.layerSelectorSecond, b.layerSelectorThird, b.layerSelectorForth).map { it.isClickable })
        // Layer 1 is disabled, so the first enabled layer, 2 (tab 1), is selected.
        assertEquals(1, b.tabLayout.selectedTabPosition) // the first enabled layer
        // Clicking a disabled layer or a disabled tool changes neither the tab nor the tool title.
        b.layerSelectorOne.performClick()
        b.toolSelectorPen.performClick()
        assertEquals(1, b.tabLayout.selectedTabPosition)
        assertEquals("Magic", b.textViewToolTitle.text.toString())
    }

    @Test
    fun magicTapFillsTheFlatRegionAndTheSeekBarRedoesItWithTheNewTolerance() {
        openWithImage()
        // The tap lands in the white band, so preview columns 0 to 79 fill green and grey and blue
        // are left as they were.
        tap(40f, 120f)
        waitFor { px(40, 120) == Color.GREEN }
        assertEquals(listOf(Color.GREEN, Color.GREEN, GREY, Color.BLUE), listOf(px(0, 0), px(79, 239), px(80, 120), px(200, 120)))
        // Changing the progress reruns the fill; grey now falls within the tolerance and becomes
        // green at grey's brightness, 0,240,0.
        b.seekBar.progress = 20 // grey is 15 from white
        waitFor { px(80, 120) == Color.rgb(0, 240, 0) }
        assertEquals(listOf(Color.GREEN, Color.rgb(0, 240, 0), Color.BLUE), listOf(px(40, 120), px(159, 0), px(160, 0)))
    }

    @Test
    fun penStrokePaintsAndEraserStrokeRestores() {
        openWithImage()
        val first = pixels(shown)
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        // With the magic tool the vertical scroller still takes touches; with the pen it refuses
        // them, so the stroke reaches the horizontal scroller.
        assertTrue(b.nestedScrollView.onTouchEvent(down))
        b.toolSelectorPen.performClick()
        assertEquals("Pen", b.textViewToolTitle.text.toString())
        assertFalse(b.nestedScrollView.onTouchEvent(down)) // no scrolling while drawing
        // Green at (56,98), just short of the end and above the line, while (30,130) stays white,
        // shows a narrow stroke along y=100.
        stroke(20f, 60f, 100f) { px(56, 98) == Color.GREEN }
        assertEquals(listOf(Color.GREEN, Color.WHITE, Color.BLUE), listOf(px(30, 98), px(30, 130), px(200, 100)))
        b.toolSelectorClear.performClick()
        // Erasing the same path brings back exactly the first preview's pixels.
        stroke(20f, 60f, 100f) { pixels(shown).contentEquals(first) }
    }

    @Test
    fun layerSelectorsChooseTheLayerThatIsPainted() {
        openWithImage()
        assertEquals(0, b.tabLayout.selectedTabPosition)
        b.layerSelectorThird.performClick()
        // Layer selectors map to tabs by index from 0, so the third layer is tab 2 and paints
        // yellow.
        assertEquals(2, b.tabLayout.selectedTabPosition)
        tap(40f, 120f)
        waitFor { px(40, 120) == Color.YELLOW }
    }

    @Test
    fun layerPositionSwitchShowsFourButtonsPlacedByPoints() {
        openStable(0, POINTS)
        val buttons = listOf(b.imageButtonLayerPoint1, b.imageButtonLayerPoint2, b.imageButtonLayerPoint3, b.imageButtonLayerPoint4)
        assertTrue(b.switchLayerPosition.isChecked)
        assertEquals(List(4) { View.VISIBLE }, buttons.map { it.visibility })
        val biases = buttons.map { (it.layoutParams as ConstraintLayout.LayoutParams).let { p -> "${p.horizontalBias},${p.verticalBias}" } }
        // Each button's horizontal bias is the point's first number and its vertical bias the
        // second.
        assertEquals(POINTS, biases)
        b.switchLayerPosition.performClick()
        assertEquals(List(4) { View.GONE }, buttons.map { it.visibility })
    }

    @Test
    fun buttonsSendTheirEventsAndClose() {
        val measure = Js.listen(activity, "isConnected")
        val library = Js.listen(activity, "RGBWithLibrary")
        val match = Js.listen(activity, "RGBWithMatch")
        open(1)
        // Measure sends isConnected and leaves the editor open.
        b.imageButtonMeasure.performClick()
        idle()
        assertEquals(1, measure.size)
        assertFalse(closed)
        b.imageButtonMatch.performClick()
        // Match sends the selected layer's colour as an RGB array and closes.
        assertEquals("[0,255,0]", match.single().getJSONArray("color").toString()) // layer 1
        idle()
        assertTrue(closed)

        open(1)
        b.imageButtonColor.performClick()
        assertEquals(1, library.size)
        idle()
        assertTrue(closed)
        // Closing through the colour library keeps the layer data.
        assertEquals("#00ff00", IdeaViewSaveData.layers[0].color) // kept

        open(1)
        b.imageButtonBack.performClick()
        idle()
        assertTrue(closed)
        // Back closes and releases the data, so layer 1 returns to #ff4444.
        assertEquals("#ff4444", IdeaViewSaveData.layers[0].color) // released
    }

    @Test
    fun saveImageWritesTheFullSizeRecolouredJpeg() {
        openWithImage()
        tap(40f, 120f)
        waitFor { px(40, 120) == Color.GREEN }
        val jpeg = ByteArrayOutputStream()
        // The MediaStore insert is expected to create id 1, whose output stream collects the JPEG.
        shadowOf(activity.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), jpeg)
        assertEquals(listOf("Save image", "Save match", "Share", "Reset"), menu("Save image"))
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Saved" }
        val saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
        // The save is at the source size, 40×30, not the 320×240 preview; columns 4, 15 and 30
        // fall in the three bands.
        assertEquals(listOf(40, 30), listOf(saved.width, saved.height))
        listOf(Color.GREEN to 4, GREY to 15, Color.BLUE to 30).forEach { (color, x) -> assertNear(color, saved.getPixel(x, 15)) }
    }

    @Test
    fun saveColourMatchSendsTheImageTheMaskAndFourLayers() {
        val saved = Js.listen(activity, "saveToMyIdea")
        openWithImage()
        tap(40f, 120f)
        waitFor { px(40, 120) == Color.GREEN }
        menu("Save match")
        waitFor { saved.isNotEmpty() }
        val event = saved.single()
        val layers = event.getJSONArray("layers")
        // Each entry is two numbers then the layer's RGB; the first two are -1,-1 for the filled
        // layer 1 and -2,-2 for the layers left unused.
        assertEquals(listOf("[-1,-1,0,255,0]", "[-2,-2,255,0,255]", "[-2,-2,255,255,0]", "[-2,-2,0,255,255]"), (0..3).map { layers.getJSONArray(it).toString() })
        assertArrayEquals(pixels(image()), pixels(decode(event.getString("imageData")!!)))
        val mask = decode(event.getString("maskData")!!)
        // At row 15, the red mask channel marks layer 1 in the filled white band; the grey and
        // blue bands have no layer and stay black.
        assertEquals(listOf(Color.RED, Color.BLACK, Color.BLACK), listOf(4, 15, 30).map { mask.getPixel(it, 15) })
        idle()
        assertTrue(closed)
    }

    @Test
    fun shareOffersTheImageThroughTheFileProvider() {
        openWithImage()
        menu("Share")
        var chooser: Intent? = null
        // Keeps the chooser once found, since started consumes the queue.
        waitFor { chooser = chooser ?: started(Intent.ACTION_CHOOSER); chooser != null }
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The Uri comes from the app's FileProvider under the dcim path, and its last segment
        // names the file in the storage DCIM directory.
        assertEquals("content://" + activity.packageName + ".fileprovider/dcim/", uri.toString().substringBeforeLast('/') + "/")
        val jpeg = BitmapFactory.decodeFile(File(storage, "DCIM/" + uri.lastPathSegment).path)
        assertEquals(listOf(40, 30), listOf(jpeg.width, jpeg.height))
    }

    @Test
    fun resetAfterConfirmingShowsTheFirstPreviewAgain() {
        openWithImage()
        val first = pixels(shown)
        tap(40f, 120f)
        waitFor { px(40, 120) == Color.GREEN }
        menu("Reset")
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Reset?", shadowOf(confirm).message)
        // The positive button both restores the first preview and dismisses the confirm dialog.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { pixels(shown).contentEquals(first) }
        assertFalse(confirm.isShowing)
    }

    @Test
    fun stableSchemasOfferSaveImageAndShareOnly() {
        openStable(0, POINTS)
        val jpeg = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), jpeg)
        assertEquals(listOf("Save image", "Share"), menu("Save image"))
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Saved" }
        val saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())
        (LAYERS + Color.WHITE).forEachIndexed { i, color -> assertNear(color, saved.getPixel(if (i < 4) i * 10 + 5 else 5, if (i < 4) 5 else 25)) }
    }

    @Test
    fun connectStateWaitsForTheMeasureOrClosesKeepingTheData() {
        val measure = Js.listen(activity, "RGBWithMeasure")
        open(1)
        // A connected meter sends RGBWithMeasure and shows a ProgressDialog while waiting.
        Js.call(activity, "connectState", JSObject().put("isConnected", true))
        assertEquals(1, measure.size)
        assertTrue(ShadowDialog.getLatestDialog().let { it is ProgressDialog && it.isShowing })
        // A lost connection closes the editor without releasing, so layer 1 keeps #00ff00.
        Js.call(activity, "connectState", JSObject().put("isConnected", false))
        idle()
        assertTrue(closed)
        assertEquals("#00ff00", IdeaViewSaveData.layers[0].color)
    }

    @Test
    fun ideaRGBRecoloursTheSelectedLayerOrShowsTheMessage() {
        openWithImage()
        tap(40f, 120f)
        waitFor { px(40, 120) == Color.GREEN }
        // Only the pixels of the selected layer change colour; grey and blue stay as they were.
        Js.call(activity, "ideaRGB", JSObject().put("color", "255,0,0"))
        waitFor { px(40, 120) == Color.RED }
        assertEquals(listOf(GREY, Color.BLUE), listOf(px(80, 120), px(200, 120)))
        Js.call(activity, "ideaRGB", JSObject().put("message", "Measure again"))
        waitFor { ShadowToast.getTextOfLatestToast() == "Measure again" }
    }

    @Test
    fun reopeningRestoresTheEditorAndTheBackKeyIsSwallowed() {
        openWithImage()
        tap(40f, 120f)
        waitFor { px(40, 120) == Color.GREEN }
        b.toolSelectorPen.performClick()
        // dispatchKeyEvent returns true for both key actions and the dialog stays open.
        assertTrue(listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).all { editor.dialog!!.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) })
        idle()
        assertTrue(editor.dialog!!.isShowing)
        Js.call(activity, "connectState", JSObject().put("isConnected", false))
        idle()
        assertTrue(closed)

        open(1)
        // A reopened schema-1 editor does not start a new pick: the image, the mask and the pen
        // tool come back from the kept data.
        assertNull(shadowOf(activity).nextStartedActivityForResult) // no new pick
        assertEquals(listOf(Color.GREEN, GREY), listOf(px(40, 120), px(80, 120)))
        assertEquals("Pen", b.textViewToolTitle.text.toString())
        b.toolSelectorMagic.performClick()
        tap(120f, 120f)
        // A tap on the grey band with the default tolerance fills only the grey, at its
        // brightness.
        waitFor { px(120, 120) == Color.rgb(0, 240, 0) }
        assertEquals(Color.GREEN, px(40, 120)) // the earlier fill is still in the restored mask
    }

    @Test
    fun maskCodesKeepEachPixelsLastLayerAcrossFills() {
        val saved = Js.listen(activity, "saveToMyIdea")
        openWithImage()
        tap(40f, 120f) // layer 1, fill 1
        waitFor { px(40, 120) == Color.GREEN }
        b.layerSelectorForth.performClick()
        tap(240f, 120f) // layer 4, fill 2
        waitFor { near(Color.CYAN, px(240, 120)) }
        b.layerSelectorSecond.performClick()
        tap(40f, 120f) // layer 2 over layer 1, fill 3
        waitFor { near(Color.MAGENTA, px(40, 120)) }
        menu("Save match")
        waitFor { saved.isNotEmpty() }
        val mask = decode(saved.single().getString("maskData")!!)
        // The mask keeps the last layer per pixel: at x=4 layer 2's green replaces layer 1's red,
        // and x=30 holds layer 4's white.
        assertEquals(listOf(Color.GREEN, Color.BLACK, Color.WHITE), listOf(4, 15, 30).map { mask.getPixel(it, 15) })
        val layers = saved.single().getJSONArray("layers")
        // Layer 1 still reports -1 although fill 3 took all its pixels; only the never-filled
        // layer 3 is -2.
        assertEquals(listOf(-1, -1, -2, -1), (0..3).map { layers.getJSONArray(it).getInt(0) })
    }

    @Test
    fun scaleImgCoversTheViewWithOneRatio() {
        val dialog = IdeaViewDialog().apply { contentWidth = 100; contentHeight = 100 }
        fun scaled(w: Int, h: Int) = dialog.scaleImg(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)).let { listOf(it.width, it.height) }
        // The ratio is the view side over the image's shorter side: 50×40 gives 100/40 = 2.5, so
        // 125×100.
        assertEquals(listOf(125, 100), scaled(50, 40)) // smaller, wider: fit the height
        assertEquals(listOf(100, 125), scaled(40, 50)) // smaller, taller: fit the width
        // Shrinking follows the same rule: 400×200 at 100/200 = 0.5 gives 200×100.
        assertEquals(listOf(200, 100), scaled(400, 200)) // larger
        assertEquals(listOf(100, 200), scaled(200, 400))
        // 200×50 is scaled by 100/50 = 2 to 400×100, so the shorter side matches the view.
        assertEquals(listOf(400, 100), scaled(200, 50)) // wider only
        assertEquals(listOf(100, 400), scaled(50, 200)) // taller only
        // A side already equal to the view leaves the bitmap unscaled, even though its other side
        // is shorter than the view.
        assertEquals(listOf(100, 40), scaled(100, 40)) // a side equal to the view: as it is
    }

    @Test
    fun parseColorTurnsRgbIntoHex() {
        val dialog = IdeaViewDialog()
        // Each decimal becomes two lowercase hex digits: 255, 8 and 16 give ff, 08 and 10.
        assertEquals("#ff0810", dialog.parseColor("255,8,16"))
        assertEquals("#000000", dialog.parseColor("0,0,0"))
        // Fewer than three parts throw IndexOutOfBoundsException, and a part that is not a number
        // throws NumberFormatException.
        assertThrows(IndexOutOfBoundsException::class.java) { dialog.parseColor("255,0") }
        assertThrows(NumberFormatException::class.java) { dialog.parseColor("red,0,0") }
    }

    @Test
    fun setLayersVisibilityEnablesTheLayersWithoutAPosition() {
        val dialog = IdeaViewDialog()
        // A layer is enabled only when its first number parses to -1, even with no second number
        // or a second one out of range.
        dialog.setLayersVisibility(arrayOf("-1,0.5", "0.2,0.4", "-1.0,3", "-1"))
        assertEquals(listOf(true, false, false, true), IdeaViewSaveData.layers.map { it.enable })
        assertThrows(NumberFormatException::class.java) { dialog.setLayersVisibility(arrayOf("0.5,1", "x,1", "-1", "-1")) }
        // Layer 1 is set before "x" throws; layers 3 and 4 keep the values from the previous call.
        assertEquals(listOf(false, false, false, true), IdeaViewSaveData.layers.map { it.enable }) // stopped at the bad one
    }
}
