package com.evmevia.photolab

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.time.Duration

import promo.PromoServer

/**
 * The start: opens the manifest's launcher activity, with the promotion server stand-in serving
 * stubs/promo/data, and writes what the window shows to target/screens/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val server = PromoServer(File("stubs/promo/data")).start()
        try {
            val context = RuntimeEnvironment.getApplication()
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className)
                    .asSubclass(android.app.Activity::class.java), launch).setup().get()
            // The promotion list comes from another thread: let the main looper run until it shows.
            idleUntil { activity.findViewById<View>(R.id.nstScroll).visibility == View.VISIBLE }
            // Icons load on other threads too; then a few frames lay the window out.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

            val window = activity.window.decorView
            val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(picture))
            File("target/screens").mkdirs()
            File("target/screens/main.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            server.stop()
        }
    }
}
