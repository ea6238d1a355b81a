/*
 * RxJava Action that closes the shown WaitDialog when run.
 */
package com.garledor.weldania

import com.kongzue.dialog.v3.WaitDialog
import io.reactivex.functions.Action

internal object SaveColorMatchDismiss : Action {
    override fun run() {
        WaitDialog.dismiss()
    }

}
