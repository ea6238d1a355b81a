/*
 * Defines a Selector whose content is a CardView with a background color and corner radius taken
 * from the Selector styleable attributes. onObtainAttrs stores the color resource id and the
 * radius, and onCreateView then inflates view_layer_selector and applies both to the card, so the
 * attributes must be read before the view is created. Selection changes are only logged. Two
 * private helpers build scale animations that grow the view by 10% or shrink it back.
 */
package com.garledor.weldania.customview

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.cardview.widget.CardView
import com.garledor.weldania.R

class LayerSelector : Selector {

    private lateinit var cardView: CardView
    private lateinit var anim: AnimatorSet
    private var backgroundResId: Int = 0
    private var radius: Float = 0f

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Inflates with a null parent, so no parent layout params are applied; binding here depends on
     * backgroundResId and radius already holding the attribute values.
     */
    override fun onCreateView(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.view_layer_selector, null)
        cardView = view.findViewById(R.id.cardView)
        onBindView(backgroundResId)
        return view
    }

    override fun onObtainAttrs(typedArray: TypedArray?) {
        super.onObtainAttrs(typedArray)
        // Indices into the Selector styleable
        typedArray?.let {
            backgroundResId = it.getResourceId(R.styleable.Selector_selectorBackground, 0)
            radius = it.getDimension(R.styleable.Selector_selectorRadius, 0f)
        }
    }

    override fun onSwitchSelected(isSelect: Boolean) {
        Log.d("deep", "onSwitchSelected: tag:$selectorTag, $isSelect")
    }

    /**
     * Takes a string that Color.parseColor accepts, such as "#FF0000" or "#80FF0000" with alpha;
     * any other string throws IllegalArgumentException. cardView is set in onCreateView, so that
     * must have run first.
     */
    fun setCardBackgroundColor(color: String) {
        cardView.setCardBackgroundColor(Color.parseColor(color))
    }

    private fun playUnSelectedAnimation() {
        anim = AnimatorSet()
        val scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1.1f, 1f)
        val scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1.1f, 1f)
        anim.duration = 500L
        anim.play(scaleXAnimator).with(scaleYAnimator)
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.start()
    }

    /**
     * Scales both axes together from 1 to 1.1 over 500 ms, so a 100 px wide view ends at 110 px;
     * each call replaces anim with a new set.
     */
    private fun playSelectedAnimation() {
        anim = AnimatorSet()
        val scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", 1f, 1.1f)
        val scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", 1f, 1.1f)
        anim.duration = 500L
        anim.play(scaleXAnimator).with(scaleYAnimator)
        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.start()
    }

    private fun onBindView(backgroundResId: Int) {
        cardView.setCardBackgroundColor(resources.getColor(backgroundResId))
        cardView.radius = radius
    }
}
