/*
 * Launches IdeaViewActivity under Robolectric and checks that the Capacitor bridge holds a
 * WeldaNia instance and has loaded a localhost page. It then posts to the bridge's JavaScript
 * interface the raw JSON message that a showIdeaView call produces, with the editor's translate
 * strings. Js.idle runs the plugin thread and then the main looper. The test checks the opened
 * editor dialog and the gallery request it starts, then renders the dialog's window into a PNG
 * file.
 */
package com.garledor.weldania

import android.graphics.Bitmap
import android.graphics.Canvas
import com.getcapacitor.MessageHandler
import com.weldania.plugins.cm.WeldaNia
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The README's start command: IdeaViewActivity starts with WeldaNia on its Capacitor bridge, the page's JavaScript
 * opens the editor (showIdeaView), and the screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    @Test
    fun appStartsWithThePluginAndShowsTheEditor() {
        val activity = Js.start()
        assertTrue(activity.bridge.getPlugin("WeldaNia").instance is WeldaNia)
        assertTrue(shadowOf(activity.bridge.webView).lastLoadedUrl.startsWith("http://localhost"))

        // what native-bridge.js sends for Capacitor.Plugins.WeldaNia.showIdeaView({...})
        val js = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        // The title checked below, "Idea", is the translate.title value sent in this message.
        js.postMessage("""{"callbackId":"1","pluginId":"WeldaNia","methodName":"showIdeaView","options":
            {"schema":1,"translate":{"title":"Idea","tool":"Tool","from":"Colour from","currentColor":"Current colour",
            "showCursor":"Layer position","reset":"Reset","magic":"Magic","pen":"Pen","eraser":"Eraser"}}}""")
        // Before this idle the call is still queued on the plugin thread, so no dialog would exist
        // yet.
        Js.idle()

        // single() fails the test if no editor dialog was added, and also if more than one was.
        val editor = activity.supportFragmentManager.fragments.filterIsInstance<IdeaViewDialog>().single()
        assertEquals("Idea", editor.mBinding.textViewTitile.text.toString())
        assertEquals(4, shadowOf(activity).nextStartedActivityForResult.requestCode) // the gallery pick

        // The decor view is drawn into an ARGB_8888 bitmap of its own size. The path is relative
        // to the working directory, and PNG ignores the quality value of 100.
        val screen = editor.dialog!!.window!!.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to " + png.absolutePath + " (" + bitmap.width + "x" + bitmap.height + ")")
    }
}
