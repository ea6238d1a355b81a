package com.garledor.weldania

import android.view.View
import com.garledor.weldania.customview.SelectorGroup

/**
 * Click listener that selects layerSelectorOne in selectorGroup, whatever view was clicked.
 */
internal class InitLayerSelectorOneClick(private val selectorGroup: SelectorGroup, private val dialog: IdeaViewDialog, private val singleGroup: SelectorGroup) :
    View.OnClickListener {


    /**
     * The clicked view is not read, so a null view is accepted.
     */
    override fun onClick(view: View?) {
        selectorGroup.setSelected(true, dialog.mBinding.layerSelectorOne)
    }

}
