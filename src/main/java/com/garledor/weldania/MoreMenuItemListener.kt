/*
 * Routes a more-menu choice by its index to save, colour-match save, share or a reset confirmation
 * on the owning IdeaViewDialog; indexes outside 0 to 3 do nothing.
 */
package com.garledor.weldania

import com.kongzue.dialog.interfaces.OnMenuItemClickListener
import com.kongzue.dialog.v3.MessageDialog

internal class MoreMenuItemListener(val dialog: IdeaViewDialog) : OnMenuItemClickListener {
    override fun onClick(text: String, index: Int) {
        when (index) {
            0 -> dialog.savePhoto(false) //保存原图
            1 -> dialog.saveColorMatch() //保存配色
            2 -> dialog.share(false) //分享配色图
            // The reset runs only after OK; ResetOkListener gets this listener so it can reach the
            // dialog's context.
            3 -> //重置
                MessageDialog.show(
                    dialog.mContext,
                    "",
                    dialog.translateBean.resetConfirm,
                    dialog.translateBean.ok,
                    dialog.translateBean.cancel
                ).setCancelButton(CancelButtonListener).setOkButton(ResetOkListener(this))
        }
    }
}
