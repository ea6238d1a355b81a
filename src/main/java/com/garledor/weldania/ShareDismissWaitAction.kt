/*
 * Rx Action that closes the WaitDialog through its static dismiss call when run.
 */
package com.garledor.weldania

import com.kongzue.dialog.v3.WaitDialog

import io.reactivex.functions.Action

internal object ShareDismissWaitAction : Action {
    @Throws(Exception::class)
    override fun run() {
        WaitDialog.dismiss()
    }
}
