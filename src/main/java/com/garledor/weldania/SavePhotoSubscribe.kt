/*
 * On subscription, builds a bitmap through the dialog's createSrcBitmap with the given size and
 * schema flag and emits it as the Single's success value.
 */
package com.garledor.weldania

import android.graphics.Bitmap
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import org.opencv.core.Size

internal class SavePhotoSubscribe(private val size: Size, private val dialog: IdeaViewDialog, private val isStableSchema: Boolean) :
    SingleOnSubscribe<Bitmap> {

    override fun subscribe(emitter: SingleEmitter<Bitmap>) {
        try {
           val bitmap= dialog.createSrcBitmap(size, isStableSchema)
            if (bitmap != null) {
                emitter.onSuccess(bitmap)
            }else{
                // A null result is turned into an error, so the Single ends instead of never
                // emitting.
                emitter.onError(Exception("createSrcBitmap result is null"))
            }
        } catch (e: Exception) {
            // Exceptions from createSrcBitmap reach the subscriber as errors instead of being
            // thrown.
            emitter.onError(e)
        }
    }
}
