// Stand-in for Kongzue DialogV3 (com.kongzue.dialog): the base of its dialogs, shown with Android's own dialogs.
package com.kongzue.dialog.util;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public abstract class BaseDialog {
    protected Dialog dialog;

    /** Runs now on the main thread, else posts there: callers show and close dialogs from Rx worker threads too. */
    protected static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    protected void show(Dialog dialog) {
        this.dialog = dialog;
        dialog.show();
        if (DialogSettings.DEBUGMODE) {
            Log.d("DialogSettings", "show " + getClass().getSimpleName());
        }
    }

    protected void doDismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
