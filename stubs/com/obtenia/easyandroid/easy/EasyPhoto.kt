// Stand-in for EasyAndroid's EasyPhoto (com.obtenia.easyandroid.easy): takes a photo with the camera app into a given file.
package com.obtenia.easyandroid.easy

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

class EasyPhoto {
    private lateinit var imgPath: String
    private var callback: ((File) -> Unit)? = null
    private var error: ((Exception) -> Unit)? = null

    /** This stand-in has no crop step; the only caller turns cropping off. */
    fun setCrop(crop: Boolean): EasyPhoto {
        require(!crop) { "cropping is not supported" }
        return this
    }

    fun setImgPath(imgPath: String): EasyPhoto {
        this.imgPath = imgPath
        return this
    }

    fun setCallback(callback: (File) -> Unit): EasyPhoto {
        this.callback = callback
        return this
    }

    fun setError(error: (Exception) -> Unit): EasyPhoto {
        this.error = error
        return this
    }

    /**
     * Has the camera app write the photo to imgPath through the app's FileProvider
     * (packageName + ".fileprovider"), then reports the file, or an error when the capture is
     * cancelled, writes nothing or cannot start.
     */
    fun takePhoto(activity: Activity) {
        val file = File(imgPath)
        try {
            file.parentFile?.mkdirs()
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ResultFragment.attach(activity) { resultCode, _ ->
                if (resultCode == Activity.RESULT_OK && file.exists()) {
                    callback?.invoke(file)
                } else {
                    error?.invoke(Exception("no photo taken (result code $resultCode)"))
                }
            }.startActivityForResult(intent, ResultFragment.REQUEST_CODE)
        } catch (e: Exception) {
            error?.invoke(e)
        }
    }
}
