/*
 * Declares typed, non-null references to the views of the dialog_idea_view layout, the bound
 * TranslateBean, and the static entry points that create a binding. inflate builds the layout
 * through ViewDataBinding.inflateInternal, and bind attaches to a view that is already inflated.
 * Both go through the data binding mapper, which checks the root tag and constructs
 * DialogIdeaViewBindingImpl. That subclass pulls the views out of the hierarchy, passes them to
 * the constructor here, and implements setTranslateBean. Callers then reach views through the
 * fields and the bean through getTranslateBean.
 */
package com.garledor.weldania.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.weldania.plugins.cm.data.TranslateBean;
import com.google.android.material.tabs.TabLayout;
import com.garledor.weldania.R;
import com.garledor.weldania.customview.HScrollView;
import com.garledor.weldania.customview.LayerSelector;
import com.garledor.weldania.customview.ToolSelector;
import com.garledor.weldania.customview.VNestedScrollView;

public abstract class DialogIdeaViewBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout actionBar;

  @NonNull
  public final ConstraintLayout constraintLayoutImgContent;

  @NonNull
  public final ConstraintLayout constraintLayoutValueChange;

  @NonNull
  public final HScrollView horizontalScrollView;

  @NonNull
  public final ImageButton imageButtonBack;

  @NonNull
  public final ImageButton imageButtonColor;

  @NonNull
  public final ImageButton imageButtonLayerPoint1;

  @NonNull
  public final ImageButton imageButtonLayerPoint2;

  @NonNull
  public final ImageButton imageButtonLayerPoint3;

  @NonNull
  public final ImageButton imageButtonLayerPoint4;

  @NonNull
  public final ImageButton imageButtonMatch;

  @NonNull
  public final ImageButton imageButtonMeasure;

  @NonNull
  public final ImageButton imageButtonMore;

  @NonNull
  public final ImageButton imageButtonSelectImage;

  @NonNull
  public final ImageView imageViewContent;

  @NonNull
  public final LayerSelector layerSelectorForth;

  @NonNull
  public final LayerSelector layerSelectorOne;

  @NonNull
  public final LayerSelector layerSelectorSecond;

  @NonNull
  public final LayerSelector layerSelectorThird;

  @NonNull
  public final LinearLayout linearLayoutBottom;

  @NonNull
  public final LinearLayout linearLayoutImagTool;

  @NonNull
  public final LinearLayout linearLayoutLayerPosition;

  @NonNull
  public final VNestedScrollView nestedScrollView;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final Switch switchLayerPosition;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * textViewColorFrom, textViewCurrentColor, textViewLayerPosition, textViewTitile and
   * textViewTool are the five views whose text the subclass fills from TranslateBean; the other
   * view fields are only held for callers.
   */
  @NonNull
  public final TextView textViewColorFrom;

  @NonNull
  public final TextView textViewCurrentColor;

  @NonNull
  public final TextView textViewLayerPosition;

  @NonNull
  public final TextView textViewTitile;

  @NonNull
  public final TextView textViewTool;

  @NonNull
  public final TextView textViewToolTitle;

  @NonNull
  public final ToolSelector toolSelectorClear;

  @NonNull
  public final ToolSelector toolSelectorMagic;

  @NonNull
  public final ToolSelector toolSelectorPen;

  @NonNull
  public final View viewLine;

  /**
   * Written by setTranslateBean in the subclass; BR id 1 is the id that setVariable and
   * notifyPropertyChanged use for it.
   */
  @Bindable
  protected TranslateBean mTranslateBean;

  /**
   * Every view is assigned exactly once and the parameters must arrive in this order, since the
   * subclass passes them positionally from its bindings array; _localFieldCount is the number of
   * observable fields the base class tracks, which the subclass gives as 0.
   */
  protected DialogIdeaViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout actionBar, ConstraintLayout constraintLayoutImgContent,
      ConstraintLayout constraintLayoutValueChange, HScrollView horizontalScrollView,
      ImageButton imageButtonBack, ImageButton imageButtonColor,
      ImageButton imageButtonLayerPoint1, ImageButton imageButtonLayerPoint2,
      ImageButton imageButtonLayerPoint3, ImageButton imageButtonLayerPoint4,
      ImageButton imageButtonMatch, ImageButton imageButtonMeasure, ImageButton imageButtonMore,
      ImageButton imageButtonSelectImage, ImageView imageViewContent,
      LayerSelector layerSelectorForth, LayerSelector layerSelectorOne,
      LayerSelector layerSelectorSecond, LayerSelector layerSelectorThird,
      LinearLayout linearLayoutBottom, LinearLayout linearLayoutImagTool,
      LinearLayout linearLayoutLayerPosition, VNestedScrollView nestedScrollView, SeekBar seekBar,
      Switch switchLayerPosition, TabLayout tabLayout, TextView textViewColorFrom,
      TextView textViewCurrentColor, TextView textViewLayerPosition, TextView textViewTitile,
      TextView textViewTool, TextView textViewToolTitle, ToolSelector toolSelectorClear,
      ToolSelector toolSelectorMagic, ToolSelector toolSelectorPen, View viewLine) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionBar = actionBar;
    this.constraintLayoutImgContent = constraintLayoutImgContent;
    this.constraintLayoutValueChange = constraintLayoutValueChange;
    this.horizontalScrollView = horizontalScrollView;
    this.imageButtonBack = imageButtonBack;
    this.imageButtonColor = imageButtonColor;
    this.imageButtonLayerPoint1 = imageButtonLayerPoint1;
    this.imageButtonLayerPoint2 = imageButtonLayerPoint2;
    this.imageButtonLayerPoint3 = imageButtonLayerPoint3;
    this.imageButtonLayerPoint4 = imageButtonLayerPoint4;
    this.imageButtonMatch = imageButtonMatch;
    this.imageButtonMeasure = imageButtonMeasure;
    this.imageButtonMore = imageButtonMore;
    this.imageButtonSelectImage = imageButtonSelectImage;
    this.imageViewContent = imageViewContent;
    this.layerSelectorForth = layerSelectorForth;
    this.layerSelectorOne = layerSelectorOne;
    this.layerSelectorSecond = layerSelectorSecond;
    this.layerSelectorThird = layerSelectorThird;
    this.linearLayoutBottom = linearLayoutBottom;
    this.linearLayoutImagTool = linearLayoutImagTool;
    this.linearLayoutLayerPosition = linearLayoutLayerPosition;
    this.nestedScrollView = nestedScrollView;
    this.seekBar = seekBar;
    this.switchLayerPosition = switchLayerPosition;
    this.tabLayout = tabLayout;
    this.textViewColorFrom = textViewColorFrom;
    this.textViewCurrentColor = textViewCurrentColor;
    this.textViewLayerPosition = textViewLayerPosition;
    this.textViewTitile = textViewTitile;
    this.textViewTool = textViewTool;
    this.textViewToolTitle = textViewToolTitle;
    this.toolSelectorClear = toolSelectorClear;
    this.toolSelectorMagic = toolSelectorMagic;
    this.toolSelectorPen = toolSelectorPen;
    this.viewLine = viewLine;
  }

  /**
   * Implementations store the bean and request a rebind; passing null clears the five bound texts
   * on the next binding pass.
   */
  public abstract void setTranslateBean(@Nullable TranslateBean translateBean);

  @Nullable
  public TranslateBean getTranslateBean() {
    return mTranslateBean;
  }

  /**
   * Uses the default binding component; with attachToRoot true the inflated layout is added to
   * root, otherwise root only supplies layout parameters.
   */
  @NonNull
  public static DialogIdeaViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogIdeaViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and hands the root to the registered mapper, so the root
    // must carry the expected layout tag or the mapper throws.
    return ViewDataBinding.<DialogIdeaViewBinding>inflateInternal(inflater, R.layout.dialog_idea_view, root, attachToRoot, component);
  }

  @NonNull
  public static DialogIdeaViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogIdeaViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Without a parent the inflated root gets no layout parameters from one and is not attached
    // anywhere.
    return ViewDataBinding.<DialogIdeaViewBinding>inflateInternal(inflater, R.layout.dialog_idea_view, null, false, component);
  }

  /**
   * Binds a view that was already inflated from this layout, using the default component.
   */
  public static DialogIdeaViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogIdeaViewBinding bind(@NonNull View view, @Nullable Object component) {
    // The mapper resolves the binding by layout id; the cast holds because it returns
    // DialogIdeaViewBindingImpl for this layout, and a root with a different tag fails there with
    // IllegalArgumentException.
    return (DialogIdeaViewBinding)bind(component, view, R.layout.dialog_idea_view);
  }
}
