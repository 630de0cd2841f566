// Stand-in for the Android Image Cropper library (not served here): picks an image and saves its
// centred crop as a JPEG in the cache folder.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val source = data?.data
        if (resultCode != RESULT_OK || source == null) {
            setResult(RESULT_CANCELED)
        } else {
            try {
                setResult(RESULT_OK, Intent().setData(Uri.fromFile(crop(source))))
            } catch (e: Exception) {
                setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.EXTRA_ERROR, e))
            }
        }
        finish()
    }

    private fun crop(source: Uri): File {
        val image = contentResolver.openInputStream(source)!!.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Cannot decode $source")
        // Without an asked ratio the whole image is kept.
        val ratioX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, image.width).toLong()
        val ratioY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, image.height).toLong()
        var width = image.width
        var height = image.height
        // The crop is cut from the centre automatically, unlike the library, where the user moves
        // and sizes the crop window.
        if (width * ratioY > height * ratioX) width = (height * ratioX / ratioY).toInt() else height = (width * ratioY / ratioX).toInt()
        var cropped = Bitmap.createBitmap(image, (image.width - width) / 2, (image.height - height) / 2, width, height)

        val scale = maxOf(intent.getIntExtra(CropImage.EXTRA_MIN_WIDTH, 0).toDouble() / width,
                intent.getIntExtra(CropImage.EXTRA_MIN_HEIGHT, 0).toDouble() / height)
        // A crop smaller than the minimum is scaled up here, while the library stops the crop
        // window from going below that size.
        if (scale > 1) {
            cropped = Bitmap.createScaledBitmap(cropped, (width * scale).roundToInt(), (height * scale).roundToInt(), true)
        }

        val file = File.createTempFile("cropped", ".jpg", cacheDir)
        file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }
}
