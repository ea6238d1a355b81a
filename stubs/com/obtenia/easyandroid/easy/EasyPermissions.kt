// Stand-in for EasyAndroid's EasyPermissions (com.obtenia.easyandroid.easy): asks Android for runtime permissions.
package com.obtenia.easyandroid.easy

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class EasyPermissions private constructor(private val permissions: Array<out String>) {
    private var callback: ((Boolean) -> Unit)? = null

    /** Gets whether every permission was granted. */
    fun callback(callback: (Boolean) -> Unit): EasyPermissions {
        this.callback = callback
        return this
    }

    /**
     * Calls back at once when all are granted already, else after the user answers Android's request
     * (asked on the main thread: plugin methods call this from Capacitor's own thread).
     */
    fun request(activity: Activity) {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            callback?.invoke(true)
            return
        }
        activity.runOnUiThread {
            ResultFragment.attach(activity) { _, grantResults ->
                callback?.invoke(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            }.requestPermissions(permissions, ResultFragment.REQUEST_CODE)
        }
    }

    companion object {
        @JvmStatic
        fun create(vararg permissions: String) = EasyPermissions(permissions)
    }
}
