/*
 * Function adapter that hands each received File to the callback's onSuccess method.
 */
package com.garledor.weldania

import java.io.File

internal class TakePictureSuccess(private val callback: IdeaViewDialog.OnTakePhotoCallback) : (File) -> Unit {
    override fun invoke(file: File) {
        callback.onSuccess(file)
    }
}
