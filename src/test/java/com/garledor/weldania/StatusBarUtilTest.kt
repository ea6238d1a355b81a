/*
 * Checks on a started activity what StatusBarUtil changes: the status bar text flags on the decor
 * view, the window flag and the transparent colour from setActivityAdapter, and how its helpers
 * grow a view's height, top padding and top margin by the status bar height.
 */
package com.garledor.weldania

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusBarUtilTest {
    @Test
    fun statusBarTextAndInsets() {
        val activity = Js.start()
        val decor = activity.window.decorView
        StatusBarUtil.setStatusBarText(activity, true)
        assertTrue(decor.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        StatusBarUtil.setStatusBarText(activity, false)
        // With false, the visibility is exactly LAYOUT_STABLE or LAYOUT_FULLSCREEN, so the light
        // bit is cleared and no other bit is kept.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, decor.systemUiVisibility)

        StatusBarUtil.setActivityAdapter(activity)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS != 0)
        // A colour of 0 is fully transparent.
        assertEquals(0, activity.window.statusBarColor)

        val bar = StatusBarUtil.getStatusBarHeight(activity.resources)
        assertTrue(bar > 0)
        val view = View(activity)
        // Each helper adds bar once. With a bar of 24, the height goes from 20 to 44, the top
        // padding from 2 to 26 and the top margin from 3 to 27.
        FrameLayout(activity).addView(view, FrameLayout.LayoutParams(10, 20).apply { topMargin = 3 })
        view.setPadding(1, 2, 3, 4)
        StatusBarUtil.addStatusBarHeight(activity.resources, view)
        StatusBarUtil.addStatusBarPadding(activity.resources, view)
        StatusBarUtil.addStatusBarMargin(activity.resources, view)
        assertEquals(20 + bar, view.layoutParams.height)
        assertEquals(listOf(1, 2 + bar, 3, 4), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
        assertEquals(3 + bar, (view.layoutParams as ViewGroup.MarginLayoutParams).topMargin)

        // setTopAdapter replaces the padding rather than adding to it: left, right and bottom
        // become 0, and the earlier 2 + bar becomes just bar.
        StatusBarUtil.setTopAdapter(activity.resources, view)
        assertEquals(listOf(0, bar, 0, 0), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
    }
}
