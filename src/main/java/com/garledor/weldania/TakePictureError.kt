/*
 * Function adapter that passes any Exception it receives to callback.onError.
 */
package com.garledor.weldania

internal class TakePictureError(private val callback: IdeaViewDialog.OnTakePhotoCallback) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        callback.onError(error)
    }
}
