/*
 * Cancel-button handler that does nothing of its own and returns false on every click.
 */
package com.garledor.weldania

import android.view.View

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener
import com.kongzue.dialog.util.BaseDialog

internal object CancelButtonListener : OnDialogButtonClickListener {
    override fun onClick(baseDialog: BaseDialog, v: View): Boolean {
        return false
    }
}
