/*
 * Bound, mutable property reference to the dialog's previewBitmap; get returns the field and set
 * replaces it on the receiver dialog.
 */
package com.garledor.weldania

import android.graphics.Bitmap
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class OnDestroyPreviewBitmap(dialog: IdeaViewDialog) : MutablePropertyReference0Impl(
    dialog, IdeaViewDialog::class.java, "previewBitmap", "getPreviewBitmap()Landroid/graphics/Bitmap;", 0
) {
    override fun get(): Any? {
        return (receiver as IdeaViewDialog).previewBitmap
    }

    /**
     * Casting to non-null Bitmap means null throws here.
     */
    override fun set(value: Any?) {
        (receiver as IdeaViewDialog).previewBitmap = value as Bitmap
    }
}
