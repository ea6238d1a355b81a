/*
 * Rx Action whose run closes the WaitDialog through its static dismiss call.
 */
package com.garledor.weldania

import com.kongzue.dialog.v3.WaitDialog

import io.reactivex.functions.Action

internal object DismissWaitAction : Action {
    @Throws(Exception::class)
    override fun run() {
        WaitDialog.dismiss()
    }
}
