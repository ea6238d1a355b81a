/*
 * Groups selector views by group tag and applies a choice mode when one of them is clicked.
 * onSelectorClick hands the click to the current ChoiceAction, then records the clicked selector
 * as its group's latest one in selectorMap. In single choice the previously recorded selector is
 * deselected first, and in multiple choice the clicked selector is toggled. setSelected changes
 * the selector, records it when selecting, and reports the change to the listener.
 */
package com.garledor.weldania.customview;

import java.util.HashMap;

/*
 * 选择组，同一种功能模块的选项选择器的放到一组
 * */
public class SelectorGroup {
    public static final int MODE_SINGLE_CHOICE=1;
    public static final int MODE_MULTIPLE_CHOICE=2;

    public interface StateListener{
        void onStateChange(String s,String key,boolean isSelected);
    }




    //映射组和上次选中的选择器
    private HashMap<String,Selector> selectorMap = new HashMap<>();
    private ChoiceAction choiceMode;
    private StateListener onStateChangeListener;

    public void setChoiceMode(ChoiceAction action) {
        this.choiceMode = action;
    }

    public void setChoiceMode(int mode) {
        // An unrecognised mode leaves the previous choiceMode in place; if that is null, clicks
        // only update the map.
        switch (mode){
            case MODE_SINGLE_CHOICE:
                choiceMode=new SingleAction();
                break;
            case MODE_MULTIPLE_CHOICE:
                choiceMode=new MultipleAction();
                break;
        }
    }

    public void setStateListener(StateListener listener) {
        onStateChangeListener = listener;
    }

    public Selector getPreSelector(String s){
        return selectorMap.get(s);
    }

    public void setSelected(boolean isSelected,Selector child){
        if (child==null) {
            return;
        }
        // Deselecting does not remove the entry, so the map keeps the last selected or clicked
        // selector of each group.
        if (isSelected) {
            selectorMap.put(child.getGroupTag(),child);
        }
        child.setSelected(isSelected);

        if (onStateChangeListener!=null) {
            onStateChangeListener.onStateChange(child.getGroupTag(),child.getSelectorTag(),isSelected);
        }
    }

    private void cancelPreSelector(Selector child){
        Selector pre = getPreSelector(child.getGroupTag());
        if (pre!=null) {
            // Calls the selector directly instead of going through setSelected, so the listener
            // hears nothing about this deselection. If pre is the clicked selector itself, it is
            // cleared here and selected again straight after.
            pre.setSelected(false);
        }
    }

    void onSelectorClick(Selector v) {

        if (choiceMode != null) {
            choiceMode.onChoose(v, this, onStateChangeListener);
        }

        // Runs after the action, so even a selector just toggled off in multiple mode becomes the
        // recorded one for its group.
        selectorMap.put(v.getGroupTag(),v);

    }

    public void clear(){
        if (selectorMap!=null) {
            selectorMap.clear();
        }
    }

    private class SingleAction implements ChoiceAction{

        @Override
        public void onChoose(Selector v, SelectorGroup group, StateListener listener) {
            cancelPreSelector(v);
            setSelected(true,v);
        }
    }

    private class MultipleAction implements ChoiceAction{

        @Override
        public void onChoose(Selector v, SelectorGroup group, StateListener listener) {
            boolean isSelected = v.isSelected();
            setSelected(!isSelected,v);
        }
    }

    public interface ChoiceAction{
        void onChoose(Selector v, SelectorGroup group,StateListener listener);
    }

}
