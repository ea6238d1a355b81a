/*
 * Mutable property reference bound to one IdeaViewDialog's previewBitmap. get reads it, and set
 * writes it after a cast to Bitmap, so a null or non-Bitmap value throws.
 */
package com.garledor.weldania

import android.graphics.Bitmap

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class PreviewBitmapRefSetSaveData(receiver: IdeaViewDialog) :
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
