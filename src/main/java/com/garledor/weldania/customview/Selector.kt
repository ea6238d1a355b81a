package com.garledor.weldania.customview

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.garledor.weldania.R

/**
 * A selectable view driven by a SelectorGroup. The subclass supplies its content in onCreateView
 * and reads its own attrs (by index in the Selector styleable) in onObtainAttrs; both run in the
 * constructor, attrs first. A click goes to the group, which decides the selection.
 */
abstract class Selector : FrameLayout {

    var selectorTag: String = ""
        private set

    var groupTag: String = ""
        private set

    private var group: SelectorGroup? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.Selector, defStyleAttr, 0)
        onObtainAttrs(typedArray)
        typedArray.recycle()
        addView(onCreateView())
        setOnClickListener {
            if (isClickable && isEnabled) {
                group?.onSelectorClick(this)
            }
        }
    }

    fun setGroup(groupTag: String, group: SelectorGroup) {
        this.groupTag = groupTag
        this.group = group
    }

    protected abstract fun onCreateView(): View

    protected open fun onObtainAttrs(typedArray: TypedArray?) {
        typedArray?.let {
            selectorTag = it.getString(R.styleable.Selector_selectorTag) ?: ""
            groupTag = it.getString(R.styleable.Selector_selectorGroupTag) ?: ""
        }
    }

    protected abstract fun onSwitchSelected(isSelect: Boolean)

    override fun setSelected(selected: Boolean) {
        val changed = selected != isSelected
        super.setSelected(selected)
        if (changed) {
            onSwitchSelected(selected)
        }
    }
}
