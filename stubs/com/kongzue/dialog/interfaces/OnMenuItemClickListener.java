// Stand-in for Kongzue DialogV3 (com.kongzue.dialog): the listener of a BottomMenu item.
package com.kongzue.dialog.interfaces;

public interface OnMenuItemClickListener {
    void onClick(String text, int index);
}
