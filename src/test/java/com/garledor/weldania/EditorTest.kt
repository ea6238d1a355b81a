package com.garledor.weldania

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    private lateinit var activity: IdeaViewActivity
    private val translate get() = JSObject().put("title", "Idea").put("tool", "Tool").put("reset", "Reset").put("magic", "Magic")
        .put("pen", "Pen").put("eraser", "Eraser").put("saveImage", "Save image").put("saveMatch", "Save match").put("share", "Share")
        .put("ok", "OK").put("cancel", "Cancel").put("resetConfirm", "Reset?").put("saveSuccess", "Saved")
    private val editor get() = activity.supportFragmentManager.fragments.filterIsInstance<IdeaViewDialog>().single()
    private val shown get() = (editor.mBinding.imageViewContent.drawable as BitmapDrawable).bitmap

    @Before
    fun start() {
        IdeaViewSaveData.releaseData()
        activity = Js.start()
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        assertTrue(what())
    }

    /** 40×30: left half white, right half blue. */
    private fun image(): Bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        for (x in 20 until 40) for (y in 0 until 30) setPixel(x, y, Color.BLUE)
    }

    private fun png(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    private fun open(schema: Int, extra: JSObject.() -> Unit = {}) = Js.call(activity, "showIdeaView", JSObject().put("schema", schema)
        .put("translate", translate).put("colors", JSArray(listOf("255,0,0", "0,255,0", "0,0,255", "255,255,0"))).apply(extra))

    @Test
    fun probe() {
        open(1)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(4, pick.requestCode)
        val uri = Uri.parse("content://gallery/1")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png(image())))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        println("content " + editor.contentWidth + "x" + editor.contentHeight + " nsv " + editor.mBinding.nestedScrollView.width)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { editor.mBinding.imageViewContent.drawable != null }
        println("shown " + shown.width + "x" + shown.height)
    }
}
