package com.garledor.weldania

import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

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
