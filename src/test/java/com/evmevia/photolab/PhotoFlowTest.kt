/*
 * Runs Edit_PhotoActivity and Activity_Downlaod under Robolectric in the order MainActivity uses
 * them. The editor gets a cropped file's Uri, Done is tapped, and the save screen is built from
 * the intent Done started. Tests then press download, share or the menu items, and check the file
 * written to the app folder, the snackbar, and which screen opens next.
 */
package com.evmevia.photolab

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem

import java.io.File

// The editor and the save screen, as MainActivity starts them after a crop.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoFlowTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reaches the save screen through the editor, so Edit_PhotoActivity.bitmapTemp holds the
     * editor's bitmap when Activity_Downlaod starts.
     */
    private fun saveScreen(): Activity_Downlaod {
        val photo = writePicture(File(app.cacheDir, "cropped.jpg"))
        val editor = Robolectric.buildActivity(Edit_PhotoActivity::class.java, Intent(app, Edit_PhotoActivity::class.java)
                .putExtra("uri", Uri.fromFile(photo)).putExtra("realPath", false)).setup().get()
        assertNotNull(editor.findViewById<ImageView>(R.id.iv_edit).drawable)

        editor.findViewById<View>(R.id.tv_done).performClick()
        // The width matches the written picture, showing bitmapTemp holds the decoded file.
        assertEquals(400, Edit_PhotoActivity.bitmapTemp!!.width)
        return Robolectric.buildActivity(Activity_Downlaod::class.java, nextScreen()).setup().get()
    }

    @Test
    fun doneOpensTheSaveScreenAndDownloadWritesAJpegThenOpensTheGallery() {
        val screen = saveScreen()
        screen.findViewById<View>(R.id.lnl_download).performClick()
        // Idling lets the posted save finish and the snackbar appear.
        shadowOf(Looper.getMainLooper()).idle()
        val snackbar = screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Image Saved Successfully", snackbar.text.toString())

        val saved = appFolder().listFiles()!!.single()
        // The name must be fourteen digits plus .jpg; a failing name is printed as the assertion
        // message.
        assertTrue(saved.name, saved.name.matches(Regex("\\d{14}\\.jpg")))
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), saved.readBytes().take(2).map { it.toInt() and 0xFF })
        assertEquals(ShowAllImageActivity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun shareSavesThenOffersTheChooser() {
        val stream = share(saveScreen().findViewById(R.id.lnl_share))

        val saved = appFolder().listFiles()!!.single()
        // The newest start comes first: the chooser opens over the gallery.
        assertArrayEquals(saved.readBytes(), app.contentResolver.openInputStream(stream!!)!!.use { it.readBytes() })
        assertEquals(ShowAllImageActivity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun menuGoesBackToTheEditorOrDiscardsToTheStart() {
        val edit = saveScreen()
        // action_edit only finishes the save screen, uncovering the editor below it.
        edit.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        assertTrue(edit.isFinishing)

        // Built without the editor's intent or a stored bitmap.
        val discard = Robolectric.buildActivity(Activity_Downlaod::class.java).setup().get()
        discard.onOptionsItemSelected(RoboMenuItem(R.id.action_delete))
        assertTrue(discard.isFinishing)
        // Discarding starts MainActivity as well as finishing.
        assertEquals(MainActivity::class.java.name, nextScreen().component!!.className)
    }
}
