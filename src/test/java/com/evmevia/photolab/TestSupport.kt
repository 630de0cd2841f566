package com.evmevia.photolab

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View

import androidx.core.content.FileProvider

import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

// Shared by the tests: the app folder, pictures written into it, started screens and waiting on
// other threads.

fun appFolder() = File(Environment.getExternalStorageDirectory(), "PhotoLab")

fun writePicture(file: File, width: Int = 400, height: Int = 300): File {
    file.parentFile!!.mkdirs()
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(0xFF3366CC.toInt())
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}

// Saved one after another, as the save screen does: the last one is the newest.
fun savePictures(count: Int) = (1..count).map { i ->
    writePicture(File(appFolder(), "2026010100000$i.jpg")).apply { setLastModified(1_700_000_000_000L + i * 1000) }
}

fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

// The newest screen started, passing over permission requests (they name no class).
fun nextScreen(): Intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .first { it.component != null }

// Taps a share button and returns the stream it offered through the chooser. FileProvider keeps
// the folders it has resolved for the whole process, and each test has its own storage, so they
// are dropped first.
fun share(button: View): Uri? {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    button.performClick()
    val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM)
}
