// Stand-in for the Android Image Cropper library (not served here): crops the centre of a picked image.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri

object CropImage {
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    internal const val EXTRA_ASPECT_X = "aspect_x"
    internal const val EXTRA_ASPECT_Y = "aspect_y"
    internal const val EXTRA_MIN_WIDTH = "min_width"
    internal const val EXTRA_MIN_HEIGHT = "min_height"
    internal const val EXTRA_ERROR = "error"

    fun activity() = ActivityBuilder()

    // The cropped image's Uri travels as the result intent's data.
    fun getActivityResult(data: Intent?) =
            ActivityResult(data?.data ?: Uri.EMPTY, data?.getSerializableExtra(EXTRA_ERROR) as Exception?)

    class ActivityBuilder {
        private val intent = Intent()

        fun setAspectRatio(x: Int, y: Int) = apply { intent.putExtra(EXTRA_ASPECT_X, x).putExtra(EXTRA_ASPECT_Y, y) }

        fun setMinCropResultSize(width: Int, height: Int) =
                apply { intent.putExtra(EXTRA_MIN_WIDTH, width).putExtra(EXTRA_MIN_HEIGHT, height) }

        // Only rectangles are cut.
        fun setCropShape(shape: CropImageView.CropShape) = this

        fun start(activity: Activity) = activity.startActivityForResult(
                intent.setClass(activity, CropImageActivity::class.java), CROP_IMAGE_ACTIVITY_REQUEST_CODE)
    }

    class ActivityResult(val uri: Uri, val error: Exception?)
}
