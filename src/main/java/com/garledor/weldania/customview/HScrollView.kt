package com.garledor.weldania.customview

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/**
 * The editor's horizontal scroller; the dialog's touch listener on it turns touches into image
 * coordinates by adding scrollX/scrollY.
 */
class HScrollView : HorizontalScrollView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
