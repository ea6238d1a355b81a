package com.garledor.weldania

import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** What the app's JavaScript does: calls WeldaNia's methods by name through the bridge and listens for its events. */
class JsCall(activity: IdeaViewActivity, method: String, options: JSObject) :
    PluginCall(activity.bridge.webView.let { shadowOf(it).getJavascriptInterface("androidBridge") as com.getcapacitor.MessageHandler },
        "WeldaNia", "cb-" + method, method, options) {
    val results = mutableListOf<JSObject>()
    val errors = mutableListOf<String>()

    override fun success(data: JSObject) { results.add(data) }
    override fun resolve(data: JSObject) { results.add(data) }
    override fun error(msg: String, code: String?, ex: Exception?) { errors.add(msg) }
}

object Js {
    fun start(): IdeaViewActivity = Robolectric.buildActivity(IdeaViewActivity::class.java).setup().get()

    /** Plugin methods run on the bridge's "CapacitorPlugins" thread; then the main looper runs what they posted. */
    fun idle() {
        repeat(2) {
            ShadowLooper.getAllLoopers().filter { it.thread.name == "CapacitorPlugins" }.forEach { shadowOf(it).idle() }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Waits (bounded) for work on background threads, running the main looper meanwhile. */
    fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        assertTrue(what())
    }

    fun call(activity: IdeaViewActivity, method: String, options: JSObject = JSObject()): JsCall {
        val call = JsCall(activity, method, options)
        activity.bridge.callPluginMethod("WeldaNia", method, call)
        idle()
        return call
    }

    /** Capacitor.Plugins.WeldaNia.addListener(event, cb): every event fired later lands in results. */
    fun listen(activity: IdeaViewActivity, event: String): MutableList<JSObject> =
        call(activity, "addListener", JSObject().put("eventName", event)).results
}
