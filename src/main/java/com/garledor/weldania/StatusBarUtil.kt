/*
 * Adjusts an Activity's status bar and moves views so their content is not hidden beneath it.
 * setActivityAdapter makes the bar translucent or transparent, with layout drawn under it. The add
 * helpers and setTopAdapter then push views down by the platform's status bar height. The behavior
 * depends on the running API level, with 19 and 20 handled separately from 21 and later.
 */
package com.garledor.weldania

import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.drawerlayout.widget.DrawerLayout

object StatusBarUtil {

    //activity 顶部文字颜色
    //dark -- > 黑色
    fun setStatusBarText(activity: Activity, dark: Boolean) {
        // Assigning systemUiVisibility replaces every flag set before, so the two modes exclude
        // each other. LIGHT_STATUS_BAR gives dark icons and only takes effect from API 23.
        val window = activity.window
        val decorView = window.decorView
        if (dark) {
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    fun getStatusBarHeight(resources: Resources): Int {
        // getIdentifier returns 0 when the dimen is absent, and getDimensionPixelSize then throws
        // Resources.NotFoundException.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return resources.getDimensionPixelSize(resourceId)
    }

    fun addStatusBarHeight(resources: Resources, view : View) {
        val layoutParams = view.layoutParams
        // Adds to the current value, so every call stacks another status bar height. The padding
        // and margin helpers behave the same way. A match-parent or wrap-content height stays.
        if (layoutParams.height >= 0)
            layoutParams.height+= getStatusBarHeight(resources)
        view.layoutParams = layoutParams
    }

    fun addStatusBarPadding(resources: Resources, view : View) {
        view.setPadding(
            view.paddingLeft,
            view.paddingTop+ getStatusBarHeight(resources),
            view.paddingRight,
            view.paddingBottom
        )
    }

    fun addStatusBarMargin(resources: Resources, view : View) {
        val layoutParams = view.layoutParams
        // Throws ClassCastException when the view's params are not MarginLayoutParams, for example
        // when its parent does not support margins.
        val margin = layoutParams as ViewGroup.MarginLayoutParams
        margin.setMargins(
            margin.leftMargin,
            margin.topMargin+ getStatusBarHeight(resources),
            margin.rightMargin,
            margin.bottomMargin
        )
        // Setting layoutParams back makes the view request a new layout, so the changed margin is
        // applied.
        view.layoutParams = margin
    }

    fun setTopAdapter(resources: Resources, headerView : View) {
        //当版本大于等于19时，导航栏可以沉浸效果，主要为兼容4.4
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //获取系统状态栏的高度并给headerView做适配
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            val height = resources.getDimensionPixelSize(resourceId)
            // Replaces all four padding values, so any existing left, right and bottom padding
            // becomes 0. Below API 19 neither branch runs and the padding is left as it was.
            headerView.setPadding(0, height, 0, 0)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //同理，5.0以上的适配方案与>=4.4适配方案一模一样
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            val height = resources.getDimensionPixelSize(resourceId)
            headerView.setPadding(0, height + 0, 0, 0)
        }
    }

    fun setNavigationViewTopAdapter(drawer : DrawerLayout ) {
        //当版本大于等于19时，导航栏可以沉浸效果，主要为兼容4.4
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //让 DrawerLayout 适配系统窗口
            drawer.fitsSystemWindows = true
            //清除Drawer嵌入的内部的剪切
            drawer.clipToPadding = false
        }
    }

    //使状态栏透明，布局内容延伸到状态栏下
    fun setActivityAdapter(activity: Activity) {
        //当版本大于等于19时，导航栏可以沉浸效果，主要为兼容4.4
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //Activity层布局全屏设置为FLAG_TRANSLUCENT_STATUS
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //Activity层布局全屏设置：setFlags  clearFlags
            // 因为状态栏透明了, 所以 decor 要包含内容布局
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            //去除
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // This color only takes effect because FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS was added and
            // FLAG_TRANSLUCENT_STATUS cleared just above.
            activity.window.statusBarColor = Color.parseColor("#00000000")
            val decorView = activity.window.decorView
            //白色的文字
            val option =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            // 布局内容和状态栏重叠
            decorView.systemUiVisibility = option
        }
    }

    fun setStatusBar(activity: Activity, dark: Boolean) {
        val window = activity.window
        val decorView = window.decorView
    }
}
