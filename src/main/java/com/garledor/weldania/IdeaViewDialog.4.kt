/*
 * Sets up the controls of a full-screen dialog: a single-choice layer selector with four position
 * buttons, a tool selector, a preview image and a layer-position switch. The init methods read
 * shared fields (layers, toolType, schemaCode, previewBitmap, isShowLayerPosition), so those must
 * hold their values before the methods run. Each selector init builds a SelectorGroup, joins its
 * Selector views under the group name "single", and marks a default. It then calls switchLayer or
 * switchTool with the selected tag so the screen matches that default. Later layer picks go
 * through the group's state listener to switchLayer and then to selectLayerPosition on the four
 * point buttons.
 */
package com.garledor.weldania

import android.content.DialogInterface
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import com.garledor.weldania.customview.FullScreenDialog
import com.garledor.weldania.customview.Selector
import com.garledor.weldania.customview.SelectorGroup
import com.garledor.weldania.databinding.DialogIdeaViewBinding

class IdeaViewDialog : FullScreenDialog(), View.OnClickListener,
    SeekBar.OnSeekBarChangeListener, DialogInterface.OnKeyListener {

    /**
     * initToolSelector maps each value to one tool selector view, and its when covers every value.
     */
    enum class ToolType{
        TYPE_PEN,
        TYPE_MAGIC,
        TYPE_CLEAR,
    }

    private lateinit var mBinding: DialogIdeaViewBinding

    /**
     * Only the first four entries map to selector views; the loop in initLayerSelector skips any
     * more.
     */
    private var layers:List<Layer> = emptyList()
    private var toolType:ToolType = ToolType.TYPE_PEN
    /**
     * When this is 3, the default layer is the lowest enabled index instead of 0.
     */
    private var schemaCode = 0
    /**
     * May be unset or recycled; initImageView checks both before using it.
     */
    private lateinit var previewBitmap: Bitmap
    /**
     * Starting state of the layer-position switch, applied by initLayerPosition.
     */
    private var isShowLayerPosition = false


    private fun initLayerSelector(){
        Log.d("deep", "initLayerSelector: ")
        val group = SelectorGroup()
        // Makes every tab child unclickable before the layer selectors get their own clickability.
        setTabLayoutUnClick()
        group.setChoiceMode(1)
        // On each selection, switches to the tagged layer and then marks the point button for the
        // index that getSelectLayerIndex now reports.
        group.setStateListener { _, tag, _ ->
            switchLayer(tag)
            val btnList = arrayListOf(
                mBinding.imageButtonLayerPoint1,
                mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4
            )
            val position = getSelectLayerIndex()
            selectLayerPosition(btnList, position)
            // 点击后 把position更新到button上
        }
        mBinding.layerSelectorOne.setGroup("single", group)
        mBinding.layerSelectorSecond.setGroup("single", group)
        mBinding.layerSelectorThird.setGroup("single", group)
        mBinding.layerSelectorForth.setGroup("single", group)
        // A null index means there is no earlier choice, so a default is picked below.
        var position = getSelectLayerIndex()
        var index = 0
        for (layer in layers) {
            // Post-increment gives the first layer index 0; an index of 4 or more matches no
            // branch.
            when (index++) {
                0 ->{
                    mBinding.layerSelectorOne.isClickable = layer.enable
                }
                1 -> {
                    mBinding.layerSelectorSecond.isClickable = layer.enable
                }
                2 -> {
                    mBinding.layerSelectorThird.isClickable = layer.enable
                }
                3 -> {
                    mBinding.layerSelectorForth.isClickable = layer.enable
                }
            }
        }
        if (position == null) {
            position = if (schemaCode == 3) {
                // scans from the last layer down, so the lowest enabled index wins
                var selected: Int? = null
                // Example: with enable flags [false, true, true], i=2 sets 2, i=1 sets 1 and i=0
                // is skipped, giving 1. If no layer is enabled the result stays null.
                for (i in layers.size-1 downTo 0) {
                    if (layers[i].enable) {
                        selected = i
                    }
                }
                selected
            } else {
                0
            }
        }
        // 刷新用户选择 由切换layer设置默认值
        if (position != null) {
            if (position == 0) {
                group.setSelected(true, mBinding.layerSelectorOne as Selector)
            } else if (position == 1) {
                group.setSelected(true, mBinding.layerSelectorSecond as Selector)
            } else if (position == 2) {
                group.setSelected(true, mBinding.layerSelectorThird as Selector)
            }else if (position == 3) {
                group.setSelected(true, mBinding.layerSelectorForth as Selector)
            }
        } else {
            // Reached only in schema 3 with no enabled layer; the tabs are hidden and nothing is
            // selected.
            mBinding.tabLayout.visibility = View.INVISIBLE
        }
        // 拿到默认的一个选项后 更新一下界面
        val selector = group.getPreSelector("single")
        selector?.selectorTag?.let {
            switchLayer(it)
        }
        mBinding.imageButtonLayerPoint1.setOnClickListener {
            // Point buttons do nothing until some layer selector is selected in the group.
            group.getPreSelector("single") ?: return@setOnClickListener
            selectLayerPosition(arrayListOf(
                mBinding.imageButtonLayerPoint1,
                mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4
            ), 0)
        }
        mBinding.imageButtonLayerPoint2.setOnClickListener {
            group.getPreSelector("single") ?: return@setOnClickListener
            selectLayerPosition(arrayListOf(
                mBinding.imageButtonLayerPoint1,
                mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4
            ), 1)
        }
        mBinding.imageButtonLayerPoint3.setOnClickListener {
            group.getPreSelector("single") ?: return@setOnClickListener
            selectLayerPosition(arrayListOf(
                mBinding.imageButtonLayerPoint1,
                mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4
            ), 2)
        }
        mBinding.imageButtonLayerPoint4.setOnClickListener {
            group.getPreSelector("single") ?: return@setOnClickListener
            selectLayerPosition(arrayListOf(
                mBinding.imageButtonLayerPoint1,
                mBinding.imageButtonLayerPoint2,
                mBinding.imageButtonLayerPoint3,
                mBinding.imageButtonLayerPoint4
            ), 3)
        }
    }

    private fun initToolSelector(){
        Log.d("deep", "initToolSelector: ")
        val group = SelectorGroup()
        group.setChoiceMode(1)
        group.setStateListener { _, tag, _ ->
            switchTool(tag)
        }
        mBinding.toolSelectorMagic.setGroup("single", group)
        mBinding.toolSelectorPen.setGroup("single", group)
        mBinding.toolSelectorClear.setGroup("single", group)
        // Because this when is exhaustive, one tool selector is always selected before
        // getPreSelector is read.
        when (toolType) {
            ToolType.TYPE_MAGIC -> {
                group.setSelected(true, mBinding.toolSelectorMagic as Selector)
            }
            ToolType.TYPE_PEN -> {
                group.setSelected(true, mBinding.toolSelectorPen as Selector)
            }
            ToolType.TYPE_CLEAR -> {
                group.setSelected(true, mBinding.toolSelectorClear as Selector)
            }
        }

        val selector: Selector = group.getPreSelector("single")
        // 这边一定有的
        val tag: String = selector.selectorTag
        switchTool(tag)
    }

    /**
     * With a missing or recycled bitmap, the image view and the select-image button are left as
     * they are.
     */
    private fun initImageView() {
        if (this::previewBitmap.isInitialized && !previewBitmap.isRecycled) {
            mBinding.imageViewContent.setImageBitmap(previewBitmap)
            mBinding.imageButtonSelectImage.visibility = View.GONE
        }
    }

    private fun initLayerColor(){
        refreshLayerColor()
    }

    private fun initLayerPosition() {
        // The listener is registered first so that later toggles reach switchLayerPosition.
        mBinding.switchLayerPosition.setOnCheckedChangeListener { _, isChecked ->
            switchLayerPosition(isChecked)
        }
        // also calls switchLayerPosition with the stored value before the assignment. If the
        // assignment changes the checked state, the listener fires too, with the same value.
        mBinding.switchLayerPosition.isChecked = isShowLayerPosition.also {
            switchLayerPosition(it)
        }
    }

    private fun setTabLayoutUnClick(){
        // Casts the tab layout's first child to LinearLayout, so the tab views must sit directly
        // in it.
        val vGroup = mBinding.tabLayout.getChildAt(0) as LinearLayout
        val count = vGroup.childCount
        for (i in 0 until count) {
            vGroup.getChildAt(i)?.isClickable = false
        }
    }


}
