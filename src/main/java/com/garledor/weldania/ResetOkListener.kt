/*
 * OK handler for the reset confirmation. It casts the menu dialog's mContext to IdeaViewActivity
 * and calls resetImage, so that context must be that activity.
 */
package com.garledor.weldania

import android.view.View

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener
import com.kongzue.dialog.util.BaseDialog

internal class ResetOkListener(private val menu: MoreMenuItemListener) : OnDialogButtonClickListener {
    override fun onClick(baseDialog: BaseDialog, v: View): Boolean {
        (menu.dialog.mContext as IdeaViewActivity).resetImage()
        return false
    }
}
