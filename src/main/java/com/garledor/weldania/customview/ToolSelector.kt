/*
 * Defines a Selector that shows one of three icons, normal, selected or disabled, whose resource
 * ids onObtainAttrs reads from the Selector styleable. onCreateView inflates view_tool_selector
 * and shows the normal or the disabled icon. After that, onSwitchSelected and setEnabled keep the
 * icon in step with the enabled and selected state. Disabled takes priority over selected, so a
 * disabled tool shows the disabled icon whatever its selection.
 */
package com.garledor.weldania.customview

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.garledor.weldania.R

class ToolSelector : Selector {

    private lateinit var imageView: ImageView
    private var srcResId = 0
    private var selectSrcResId = 0
    private var unableSrcResId = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Reads the icon ids, so onObtainAttrs must have run first; at creation only the normal or the
     * disabled icon is chosen, never the selected one.
     */
    override fun onCreateView(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.view_tool_selector, null)
        imageView = view.findViewById(R.id.imageView)
        Log.d("deep", "ToolSelector onCreateView: isEnabled:$isEnabled")
        if (isEnabled) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, srcResId)!!)
        } else {
            setUnableStyle()
        }
        return view
    }

    override fun onObtainAttrs(typedArray: TypedArray?) {
        super.onObtainAttrs(typedArray)
        // Indices into the Selector styleable
        typedArray?.let {
            srcResId = it.getResourceId(R.styleable.Selector_selectorIcon, 0)
            selectSrcResId = it.getResourceId(R.styleable.Selector_selectorSelectedIcon, 0)
            unableSrcResId = it.getResourceId(R.styleable.Selector_selectorDisabledIcon, 0)
        }
    }

    /**
     * Example: isSelect true while disabled shows unableSrcResId, isSelect true while enabled
     * shows selectSrcResId, and false while enabled shows srcResId.
     */
    override fun onSwitchSelected(isSelect: Boolean) {
        Log.d("deep", "ToolSelector onSwitchSelected: isSelect:$isSelect isEnabled:$isEnabled")
        if (!isEnabled) {
            setUnableStyle()
        } else {
            if (isSelect) {
                setSelectedStyle()
            } else {
                setUnSelectedStyle()
            }
        }
    }

    /**
     * super.setEnabled runs first so that isEnabled already holds the new value when
     * onSwitchSelected checks it. Re-enabling restores the selected or normal icon from the
     * current isSelected. imageView must already be set by onCreateView.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        Log.d("deep", "ToolSelector setEnabled: enabled:$enabled isSelected:$isSelected")
        if (enabled) {
            onSwitchSelected(isSelected)
        } else {
            setUnableStyle()
        }
    }

    private fun setUnSelectedStyle() {
        imageView.setImageDrawable(ContextCompat.getDrawable(context, srcResId)!!)

    }

    private fun setSelectedStyle() {
        imageView.setImageDrawable(ContextCompat.getDrawable(context, selectSrcResId)!!)
    }

    private fun setUnableStyle() {
        Log.d("deep", "setUnableStyle: ")
        imageView.setImageDrawable(ContextCompat.getDrawable(context, unableSrcResId)!!)
    }
}
