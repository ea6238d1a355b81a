package com.garledor.weldania.customview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView
import com.garledor.weldania.IdeaViewDialog
import com.garledor.weldania.InitViewNestedScrollRunnable

/**
 * The editor's vertical scroller. With scrolling disabled (pen and eraser) it neither intercepts
 * nor handles touches, so a stroke reaches the horizontal scroller inside it.
 */
class VNestedScrollView : NestedScrollView {

    private var canScroll = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setScrollingEnabled(enabled: Boolean) {
        canScroll = enabled
    }

    /**
     * Hands this view's size to the dialog once it is laid out (InitViewNestedScrollRunnable).
     */
    fun init(dialog: IdeaViewDialog) {
        post(InitViewNestedScrollRunnable(this, dialog))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return canScroll && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return canScroll && super.onTouchEvent(ev)
    }
}
