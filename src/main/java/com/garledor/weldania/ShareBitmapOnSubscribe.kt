/*
 * Single source that builds a bitmap with dialog.createSrcBitmap from the given size and schema
 * flag. It emits the bitmap on success, or an error when the result is null.
 */
package com.garledor.weldania

import android.graphics.Bitmap

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import org.opencv.core.Size

internal class ResizePreviewBitmapOnSubscribe(private val size: Size, private val dialog: IdeaViewDialog, private val isStableSchema: Boolean) : SingleOnSubscribe<Bitmap> {
    @Throws(Exception::class)
    override fun subscribe(emitter: SingleEmitter<Bitmap>) {
        val bitmap = dialog.createSrcBitmap(size, isStableSchema)
        if (bitmap != null) {
            emitter.onSuccess(bitmap)
        } else {
            emitter.onError(Exception("createSrcBitmap result is null"))
        }
    }
}
