// Stand-in for Kongzue DialogV3 (com.kongzue.dialog): the message dialog, an Android AlertDialog with OK and cancel buttons.
package com.kongzue.dialog.v3;

import android.app.AlertDialog;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.util.DialogSettings;

public class MessageDialog extends BaseDialog {
    private OnDialogButtonClickListener okButtonListener;
    private OnDialogButtonClickListener cancelButtonListener;

    public static MessageDialog show(AppCompatActivity activity, String title, String message, String okButton, String cancelButton) {
        MessageDialog messageDialog = new MessageDialog();
        runOnMain(() -> {
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(okButton, null)
                    .setNegativeButton(cancelButton != null ? cancelButton : DialogSettings.defaultCancelButtonText, null)
                    .create();
            messageDialog.show(alertDialog);
            // Own click listeners on the shown buttons, so a listener returning true keeps the dialog open.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> messageDialog.click(messageDialog.okButtonListener, v));
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> messageDialog.click(messageDialog.cancelButtonListener, v));
        });
        return messageDialog;
    }

    public MessageDialog setOkButton(OnDialogButtonClickListener onOkButtonClickListener) {
        okButtonListener = onOkButtonClickListener;
        return this;
    }

    public MessageDialog setCancelButton(OnDialogButtonClickListener onCancelButtonClickListener) {
        cancelButtonListener = onCancelButtonClickListener;
        return this;
    }

    private void click(OnDialogButtonClickListener listener, View v) {
        if (listener == null || !listener.onClick(this, v)) {
            doDismiss();
        }
    }
}
