// Stand-in for Kongzue DialogV3 (com.kongzue.dialog): a short tip, an Android AlertDialog that closes itself.
package com.kongzue.dialog.v3;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.util.BaseDialog;

public class TipDialog extends BaseDialog {
    public enum TYPE { SUCCESS, ERROR }

    /** How long a tip stays on screen, in ms. */
    private static final int TIP_TIME = 1500;

    public static TipDialog show(AppCompatActivity activity, String message, TYPE type) {
        TipDialog tipDialog = new TipDialog();
        runOnMain(() -> {
            // A blank title still shows the icon, so a tip without text shows just its icon.
            tipDialog.show(new AlertDialog.Builder(activity)
                    .setIcon(type == TYPE.SUCCESS ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
                    .setTitle(TextUtils.isEmpty(message) ? " " : message)
                    .create());
            new Handler(Looper.getMainLooper()).postDelayed(tipDialog::doDismiss, TIP_TIME);
        });
        return tipDialog;
    }
}
