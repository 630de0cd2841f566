package com.evmevia.photolab.custom

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.io.FileOutputStream

object ImageUtils {

    private const val MAX_SIZE = 1024

    /**
     * Writes a JPEG copy of the image at path, scaled so neither side exceeds MAX_SIZE, beside it
     * and returns the copy's path. Smaller images keep their size.
     */
    fun compressImage(path: String): String {
        // Read the size only, then decode with the largest power-of-two sample that stays at or
        // above MAX_SIZE.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        val longest = Math.max(options.outWidth, options.outHeight)
        var sample = 1
        while (longest / (sample * 2) >= MAX_SIZE) {
            sample *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sample
        var bitmap = BitmapFactory.decodeFile(path, options)!!

        // The exact fit.
        val big = Math.max(bitmap.width, bitmap.height)
        if (big > MAX_SIZE) {
            val scale = MAX_SIZE.toFloat() / big
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (bitmap.width * scale).toInt()),
                    Math.max(1, (bitmap.height * scale).toInt()), true)
        }

        val source = File(path)
        val file = File(source.parentFile, source.nameWithoutExtension + "_compressed.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.path
    }
}
