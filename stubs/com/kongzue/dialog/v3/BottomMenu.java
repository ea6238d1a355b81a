// Stand-in for Kongzue DialogV3 (com.kongzue.dialog): the bottom menu, an Android AlertDialog list at the bottom of the screen.
package com.kongzue.dialog.v3;

import android.app.AlertDialog;
import android.view.Gravity;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.interfaces.OnMenuItemClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.util.DialogSettings;

public class BottomMenu extends BaseDialog {

    public static BottomMenu show(AppCompatActivity activity, String[] menuTexts, OnMenuItemClickListener onMenuItemClickListener) {
        BottomMenu bottomMenu = new BottomMenu();
        runOnMain(() -> {
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setItems(menuTexts, (d, which) -> onMenuItemClickListener.onClick(menuTexts[which], which))
                    .setNegativeButton(DialogSettings.defaultCancelButtonText, null)
                    .create();
            alertDialog.getWindow().setGravity(Gravity.BOTTOM);
            bottomMenu.show(alertDialog);
        });
        return bottomMenu;
    }
}
