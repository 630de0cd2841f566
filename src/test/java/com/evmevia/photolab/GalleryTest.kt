/*
 * Drives ShowAllImageActivity and ScreenSlideImageActivity under Robolectric against pictures the
 * test helpers write to the app folder. Each test builds the grid or pager fresh, clicks its
 * views, and checks the counter text, the files left on disk, the started intents and the
 * wallpaper shadow. Confirmation dialogs are answered through the latest AlertDialog, and the main
 * looper is idled so the confirmed work is done before asserting.
 */
package com.evmevia.photolab

import android.Manifest
import android.app.WallpaperManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import java.io.File

// "My Creations" and the pager over the saved pictures.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds and fully starts the pager. Tests coming from the grid pass the intent the grid
     * started, so its extras reach the activity.
     */
    private fun pager(intent: Intent = Intent(app, ScreenSlideImageActivity::class.java)) =
            Robolectric.buildActivity(ScreenSlideImageActivity::class.java, intent).setup().get()

    /**
     * The counter reads current/total, counting from one.
     */
    private fun counter(activity: ScreenSlideImageActivity) = activity.findViewById<TextView>(R.id.tv_number_image).text.toString()

    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs what the click posted, so the deletion or wallpaper work is finished before
        // the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun gridListsNewestFirstAndATapOpensThePagerOnThatPicture() {
        // The returned files are oldest first, so saved[2], the newest, is expected at grid
        // position 0.
        val saved = savePictures(3)
        val grid = Robolectric.buildActivity(ShowAllImageActivity::class.java).setup().get()
        val list = grid.findViewById<RecyclerView>(R.id.lv_imageShow)
        assertEquals(View.GONE, grid.findViewById<View>(R.id.imgEmptList).visibility)

        for (position in 0..2) {
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            // nextStartedActivity pops the intent the tap started, which carries fromShowAllImage
            // and positionAllImage.
            val slide = pager(shadowOf(app).nextStartedActivity)
            assertEquals("${position + 1}/3", counter(slide))
            val shown = ScreenSlideImageActivity.listImage!![slide.findViewById<ViewPager>(R.id.pager).currentItem]
            // Position 0 maps to saved[2], 1 to saved[1] and 2 to saved[0], so grid and pager
            // share a newest-first order.
            assertEquals(saved[2 - position].path, shown.nameImage)
        }
    }

    @Test
    fun aMissingFolderShowsTheEmptyTextBackGoesToTheStartAndThePagerCloses() {
        val grid = Robolectric.buildActivity(ShowAllImageActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, grid.findViewById<View>(R.id.imgEmptList).visibility)
        assertEquals(View.GONE, grid.findViewById<View>(R.id.lv_imageShow).visibility)

        // Back from the empty grid starts MainActivity and finishes the grid.
        grid.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(grid.isFinishing)
        // With no pictures, the pager finishes during setup.
        assertTrue(pager().isFinishing)
    }

    @Test
    fun pagerCountsThePagesItTurns() {
        savePictures(3)
        val slide = pager()
        assertEquals("1/3", counter(slide))
        // The counter already reads 3/3 right after currentItem is set, with no looper idle in
        // between.
        slide.findViewById<ViewPager>(R.id.pager).currentItem = 2
        assertEquals("3/3", counter(slide))
    }

    @Test
    fun deleteRemovesThePictureShowsTheNextOneAndClosesWhenNoneIsLeft() {
        val saved = savePictures(3)
        val slide = pager()
        val delete = slide.findViewById<View>(R.id.lnl_delete)
        delete.performClick()
        confirm()
        // The first page is the newest picture, so deleting it removes saved[2] and keeps the
        // others.
        assertTrue(!saved[2].exists() && saved[1].exists())
        assertEquals("1/2", counter(slide))
        // Sharing now names saved[1], so the pager moved on to the next picture after the delete.
        assertEquals(saved[1].name, share(slide.findViewById(R.id.lnl_share))!!.lastPathSegment)

        // the last page
        slide.findViewById<ViewPager>(R.id.pager).currentItem = 1
        // From the second of two pages, deleting removes saved[0] and the counter falls back to
        // 1/1.
        delete.performClick()
        confirm()
        assertTrue(!saved[0].exists())
        assertEquals("1/1", counter(slide))

        delete.performClick()
        confirm()
        // Deleting the only remaining picture finishes the pager.
        assertTrue(!saved[1].exists())
        assertTrue(slide.isFinishing)
    }

    @Test
    fun shareOffersTheChooserWithAStreamOtherAppsCanOpen() {
        val saved = savePictures(1)
        val stream = share(pager().findViewById(R.id.lnl_share))
        // The shared Uri must open through the app's ContentResolver and give back the file's
        // exact bytes.
        assertArrayEquals(saved[0].readBytes(), app.contentResolver.openInputStream(stream!!)!!.use { it.readBytes() })
    }

    @Test
    fun wallpaperAsksForThePermissionThenSetsThePictureAfterConfirming() {
        savePictures(1)
        // newest, so the first page: a file that is no picture
        File(appFolder(), "notes.txt").apply { writeText("notes") }.setLastModified(1_800_000_000_000L)
        val slide = pager()
        val prefs = app.getSharedPreferences("senddata", 0)
        slide.findViewById<View>(R.id.lnl_screen).performClick()
        // Without SET_WALLPAPER, the tap only asks with request code 125, and NO is stored under
        // PERMISSIONS_NEW.
        assertEquals(125, shadowOf(slide).lastRequestedPermission.requestCode)
        assertEquals("NO", prefs.getString("PERMISSIONS_NEW", null))

        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER)
        // The result is delivered by hand because Robolectric does not answer the request; the
        // grant changes the stored value to YES.
        slide.onRequestPermissionsResult(125, arrayOf(Manifest.permission.SET_WALLPAPER), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("YES", prefs.getString("PERMISSIONS_NEW", null))

        slide.findViewById<View>(R.id.lnl_screen).performClick()
        confirm()
        // On the text file, setting the wallpaper fails and a toast reports it.
        assertEquals("Setting WallPaper Failed!!", ShadowToast.getTextOfLatestToast())
        slide.findViewById<ViewPager>(R.id.pager).currentItem = 1
        slide.findViewById<View>(R.id.lnl_screen).performClick()
        confirm()
        // On page two, the real picture, confirming sets a system wallpaper bitmap.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM))
    }
}
