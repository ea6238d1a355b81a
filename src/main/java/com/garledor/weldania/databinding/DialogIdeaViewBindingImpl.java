/*
 * Binds the dialog_idea_view layout: it finds the views once, keeps them in the fields of
 * DialogIdeaViewBinding, and copies five strings from TranslateBean into text views. The
 * constructor maps the hierarchy into a 37-slot array and passes the slots positionally to the
 * superclass. setTranslateBean and invalidateAll set bits in mDirtyFlags and request a rebind.
 * executeBindings later reads and clears those bits under the instance lock and applies the texts,
 * so the flag word is the only state setters and the binding pass share.
 */
package com.garledor.weldania.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.garledor.weldania.R;

public class DialogIdeaViewBindingImpl extends DialogIdeaViewBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Gives each view found by its android:id a slot from 6 to 36; slots 0 to 5 are the root
        // and the five text views, which are read through their binding tags instead.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.actionBar, 6);
        sViewsWithIds.put(R.id.imageButtonBack, 7);
        sViewsWithIds.put(R.id.imageButtonMore, 8);
        sViewsWithIds.put(R.id.linearLayout_bottom, 9);
        sViewsWithIds.put(R.id.constraintLayoutValueChange, 10);
        sViewsWithIds.put(R.id.textViewToolTitle, 11);
        sViewsWithIds.put(R.id.seekBar, 12);
        sViewsWithIds.put(R.id.viewLine, 13);
        sViewsWithIds.put(R.id.imageButtonColor, 14);
        sViewsWithIds.put(R.id.imageButtonMeasure, 15);
        sViewsWithIds.put(R.id.imageButtonMatch, 16);
        sViewsWithIds.put(R.id.linearLayoutImagTool, 17);
        sViewsWithIds.put(R.id.toolSelectorMagic, 18);
        sViewsWithIds.put(R.id.toolSelectorPen, 19);
        sViewsWithIds.put(R.id.toolSelectorClear, 20);
        sViewsWithIds.put(R.id.linearLayoutLayerPosition, 21);
        sViewsWithIds.put(R.id.switchLayerPosition, 22);
        sViewsWithIds.put(R.id.tabLayout, 23);
        sViewsWithIds.put(R.id.layerSelectorOne, 24);
        sViewsWithIds.put(R.id.layerSelectorSecond, 25);
        sViewsWithIds.put(R.id.layerSelectorThird, 26);
        sViewsWithIds.put(R.id.layerSelectorForth, 27);
        sViewsWithIds.put(R.id.nestedScrollView, 28);
        sViewsWithIds.put(R.id.horizontalScrollView, 29);
        sViewsWithIds.put(R.id.constraintLayoutImgContent, 30);
        sViewsWithIds.put(R.id.imageViewContent, 31);
        sViewsWithIds.put(R.id.imageButtonLayerPoint1, 32);
        sViewsWithIds.put(R.id.imageButtonLayerPoint2, 33);
        sViewsWithIds.put(R.id.imageButtonLayerPoint3, 34);
        sViewsWithIds.put(R.id.imageButtonLayerPoint4, 35);
        sViewsWithIds.put(R.id.imageButtonSelectImage, 36);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public DialogIdeaViewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 37 is one more than the highest slot, 36, so every index read in the constructor below
        // fits in the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 37, sIncludes, sViewsWithIds));
    }
    private DialogIdeaViewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the superclass parameter order, not slot order, e.g. actionBar is slot
        // 6 but constraintLayoutImgContent is slot 30; swapping two entries would bind the wrong
        // view or throw ClassCastException. The 0 means no observable fields are tracked.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[30]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[10]
            , (com.garledor.weldania.customview.HScrollView) bindings[29]
            , (android.widget.ImageButton) bindings[7]
            , (android.widget.ImageButton) bindings[14]
            , (android.widget.ImageButton) bindings[32]
            , (android.widget.ImageButton) bindings[33]
            , (android.widget.ImageButton) bindings[34]
            , (android.widget.ImageButton) bindings[35]
            , (android.widget.ImageButton) bindings[16]
            , (android.widget.ImageButton) bindings[15]
            , (android.widget.ImageButton) bindings[8]
            , (android.widget.ImageButton) bindings[36]
            , (android.widget.ImageView) bindings[31]
            , (com.garledor.weldania.customview.LayerSelector) bindings[27]
            , (com.garledor.weldania.customview.LayerSelector) bindings[24]
            , (com.garledor.weldania.customview.LayerSelector) bindings[25]
            , (com.garledor.weldania.customview.LayerSelector) bindings[26]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.LinearLayout) bindings[21]
            , (com.garledor.weldania.customview.VNestedScrollView) bindings[28]
            , (android.widget.SeekBar) bindings[12]
            , (android.widget.Switch) bindings[22]
            , (com.google.android.material.tabs.TabLayout) bindings[23]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[11]
            , (com.garledor.weldania.customview.ToolSelector) bindings[20]
            , (com.garledor.weldania.customview.ToolSelector) bindings[18]
            , (com.garledor.weldania.customview.ToolSelector) bindings[19]
            , (android.view.View) bindings[13]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the binding tags on the root and the five text views once they have been found;
        // setRootTag then stores this binding on the root view.
        this.mboundView0.setTag(null);
        this.textViewColorFrom.setTag(null);
        this.textViewCurrentColor.setTag(null);
        this.textViewLayerPosition.setTag(null);
        this.textViewTitile.setTag(null);
        this.textViewTool.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment instead of OR is enough here, since executeBindings treats both bits
                // alike through the 0x3 mask; in the constructor this also replaces the all-ones
                // start value with 0x2.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero flag, including the all-ones value before the constructor's
            // invalidateAll, means a binding pass is still owed.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 is the BR id of translateBean
        if (1 == variableId) {
            setTranslateBean((com.weldania.plugins.cm.data.TranslateBean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTranslateBean(@Nullable com.weldania.plugins.cm.data.TranslateBean TranslateBean) {
        this.mTranslateBean = TranslateBean;
        // The bit is set under the same lock the binding pass uses, so a set racing with
        // executeBindings lands either before its snapshot or in the next pass.
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Listeners for BR id 1 are notified before the rebind is scheduled; each pass reads
        // mTranslateBean fresh, so several quick sets end with the latest bean shown.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so no field change ever triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reading and clearing the flags in one locked step means a setter running during this
        // pass sets a fresh bit and gets its own pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String translateBeanCurrentColor = null;
        java.lang.String translateBeanTitle = null;
        java.lang.String translateBeanTool = null;
        java.lang.String translateBeanFrom = null;
        com.weldania.plugins.cm.data.TranslateBean translateBean = mTranslateBean;
        java.lang.String translateBeanShowCursor = null;

        // 0x3 covers both flags: after setTranslateBean alone it is 0x1, after invalidateAll alone
        // 0x2, and when a bean is set before the first pass both, giving 0x3; any of these
        // refreshes all five texts.
        if ((dirtyFlags & 0x3L) != 0) {



                // A null bean leaves all five strings null, so the views are set from null and
                // their old texts are not kept.
                if (translateBean != null) {
                    // read translateBean.currentColor
                    translateBeanCurrentColor = translateBean.getCurrentColor();
                    // read translateBean.title
                    translateBeanTitle = translateBean.getTitle();
                    // read translateBean.tool
                    translateBeanTool = translateBean.getTool();
                    // read translateBean.from
                    translateBeanFrom = translateBean.getFrom();
                    // read translateBean.showCursor
                    translateBeanShowCursor = translateBean.getShowCursor();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // showCursor supplies the text of textViewLayerPosition, and from goes to
            // textViewColorFrom; the other three strings go to the view named after them.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textViewColorFrom, translateBeanFrom);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textViewCurrentColor, translateBeanCurrentColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textViewLayerPosition, translateBeanShowCursor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textViewTitile, translateBeanTitle);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textViewTool, translateBeanTool);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): translateBean
        flag 1 (0x2L): null
    flag mapping end*/
}
