// Part of the stand-in for EasyAndroid (com.obtenia.easyandroid.easy): a headless fragment that receives one activity or permission result.
@file:Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")

package com.obtenia.easyandroid.easy

import android.app.Activity
import android.app.Fragment
import android.content.Intent

/**
 * A platform fragment, because Android hands a fragment's results straight to it: Capacitor's
 * BridgeActivity does not pass onActivityResult/onRequestPermissionsResult on to androidx's
 * result registry, so an androidx fragment would never hear back.
 */
internal class ResultFragment : Fragment() {
    /** Gets the result code (RESULT_OK for permissions) and the permission grants (empty for activities). */
    lateinit var onResult: (resultCode: Int, grantResults: IntArray) -> Unit

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = finish(resultCode, IntArray(0))

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        finish(Activity.RESULT_OK, grantResults)

    private fun finish(resultCode: Int, grantResults: IntArray) {
        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        onResult(resultCode, grantResults)
    }

    companion object {
        const val REQUEST_CODE = 0x2A

        /** Adds a new headless fragment to the activity, ready to start a request. */
        fun attach(activity: Activity, onResult: (resultCode: Int, grantResults: IntArray) -> Unit): ResultFragment {
            val fragment = ResultFragment()
            fragment.onResult = onResult
            activity.fragmentManager.beginTransaction().add(fragment, null).commitAllowingStateLoss()
            activity.fragmentManager.executePendingTransactions()
            return fragment
        }
    }
}
