// Stand-in for the Android multipicker library (not served here): copies the picked image into the cache folder.
package com.kbeanie.multipicker.api

import android.app.Activity
import android.content.Intent
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import java.io.File

open class ImagePicker(protected val activity: Activity) {
    private var callback: ImagePickerCallback? = null

    fun setImagePickerCallback(callback: ImagePickerCallback) {
        this.callback = callback
    }

    /**
     * Reads only the result's single data Uri, whereas the library also takes images from the clip
     * data of a multiple selection.
     */
    open fun submit(data: Intent?) {
        val uri = data?.data ?: return fail("No image was picked")
        val file = try {
            File.createTempFile("picked", ".jpg", activity.cacheDir).also { target ->
                activity.contentResolver.openInputStream(uri)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
            }
        } catch (e: Exception) {
            return fail(e.toString())
        }
        chosen(file.path)
    }

    protected fun chosen(path: String) {
        callback?.onImagesChosen(mutableListOf(ChosenImage(path)))
    }

    protected fun fail(message: String) {
        callback?.onError(message)
    }
}
