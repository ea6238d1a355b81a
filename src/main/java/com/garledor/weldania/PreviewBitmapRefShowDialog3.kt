/*
 * Mutable property reference tied to one IdeaViewDialog's previewBitmap. Reads go straight to the
 * property, and writes cast to Bitmap first, so a null or non-Bitmap value fails.
 */
package com.garledor.weldania

import android.graphics.Bitmap

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class PreviewBitmapRefShowDialog3(receiver: IdeaViewDialog) :
    MutablePropertyReference0Impl(
        receiver,
        IdeaViewDialog::class.java,
        "previewBitmap",
        "getPreviewBitmap()Landroid/graphics/Bitmap;",
        0
    ) {
    override fun get() = (receiver as IdeaViewDialog).previewBitmap

    override fun set(value: Any?) {
        (receiver as IdeaViewDialog).previewBitmap = value as Bitmap
    }
}
