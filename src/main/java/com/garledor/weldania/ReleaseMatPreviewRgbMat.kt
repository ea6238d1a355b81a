/*
 * Bound, mutable property reference to the dialog's previewRGBMat; get and set forward to that Mat
 * field on the receiver.
 */
package com.garledor.weldania

import kotlin.jvm.internal.MutablePropertyReference0Impl
import org.opencv.core.Mat

internal class ReleaseMatPreviewRgbMat(dialog: IdeaViewDialog) : MutablePropertyReference0Impl(
    dialog, IdeaViewDialog::class.java, "previewRGBMat", "getPreviewRGBMat()Lorg/opencv/core/Mat;", 0
) {
    override fun get(): Any? {
        return (receiver as IdeaViewDialog).previewRGBMat
    }

    /**
     * A null or non-Mat value throws at this cast.
     */
    override fun set(value: Any?) {
        (receiver as IdeaViewDialog).previewRGBMat = value as Mat
    }

}
