// Stand-in for Kongzue DialogV3 (com.kongzue.dialog): the wait dialog, an Android ProgressDialog.
package com.kongzue.dialog.v3;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.util.BaseDialog;

public class WaitDialog extends BaseDialog {
    /** The wait dialog on screen; one at a time, as in the library. */
    private static WaitDialog current;

    public static WaitDialog show(AppCompatActivity activity, String message) {
        WaitDialog waitDialog = new WaitDialog();
        runOnMain(() -> {
            if (current != null) {
                current.doDismiss();
            }
            current = waitDialog;
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(message);
            waitDialog.show(progressDialog);
        });
        return waitDialog;
    }

    public static void dismiss() {
        runOnMain(() -> {
            if (current != null) {
                current.doDismiss();
                current = null;
            }
        });
    }

    /** Closes the wait dialog on screen after millisecond ms. */
    public static void dismiss(int millisecond) {
        new Handler(Looper.getMainLooper()).postDelayed(WaitDialog::dismiss, millisecond);
    }
}
