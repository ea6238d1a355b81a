/*
 * Copies the scroll view's current width and height into the dialog's contentWidth and
 * contentHeight, then logs both. If this runs before the view is laid out, both are 0.
 */
package com.garledor.weldania

import android.util.Log
import com.garledor.weldania.customview.VNestedScrollView

internal class InitViewNestedScrollRunnable(private val nestedScrollView: VNestedScrollView, private val dialog: IdeaViewDialog) :
    Runnable {


    override fun run() {
        dialog.contentWidth = nestedScrollView.width
        dialog.contentHeight = nestedScrollView.height
        Log.d("deep", "show: nestedScrollView width:${nestedScrollView.width}")
        Log.d("deep", "show: nestedScrollView height:${nestedScrollView.height}")
    }

}
