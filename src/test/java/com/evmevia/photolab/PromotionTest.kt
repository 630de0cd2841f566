/*
 * Runs the main screen under Robolectric against a local HTTP server that serves a temporary
 * folder, and checks how the promotion section reacts to the listing it downloads. startWith
 * writes the given files and the listing into that folder, starts the server, sets up the activity
 * and passes it to the test's check. The server is stopped even when the check fails. The first
 * test expects a filtered list, downloaded videos and store links opened on taps. The second
 * expects an HTML page to leave the section hidden.
 */
package com.evmevia.photolab

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import android.widget.VideoView

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import java.io.File
import java.nio.file.Files

import promo.PromoServer

@RunWith(RobolectricTestRunner::class)
class PromotionTest {

    /**
     * Builds one listing entry whose video file and store address both carry the id, so entry("3",
     * "Gamma") points at clip3.mp4 and an address ending app3, which the assertions below match.
     */
    private fun entry(id: String, name: String) = """{"id":"$id","AppStoreId":"s$id","appname":"$name",
        "appvideourl":"https://www.promo-apps.example/v/clip$id.mp4","appiconurl":"https://www.promo-apps.example/v/icon$id.png",
        "appstoreurl":"https://store.example/app$id","description":"About $name"}"""

    // Starts the app while the promotion stand-in serves this listing and the other files given.
    private fun startWith(listing: String, files: Map<String, String> = emptyMap(), check: (MainActivity) -> Unit) {
        // A fresh temporary folder per run keeps one test's files away from another test's server.
        val root = Files.createTempDirectory("promo").toFile()
        (files + ("crosspromotion/CrossPromo.php" to listing)).forEach { (path, text) ->
            File(root, path).apply { parentFile!!.mkdirs() }.writeText(text)
        }
        val server = PromoServer(root).start()
        try {
            check(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        } finally {
            // Stopping in finally frees the port and clears the redirect target even when an
            // assertion inside check throws.
            server.stop()
        }
    }

    @Test
    fun theListFillsDownloadsEachVideoAndShowsOneApp() {
        // Videos are served for all three entries, including 7.
        startWith("""{"crosspromodata":[${entry("1", "Alpha")},${entry("7", "Hidden")},${entry("3", "Gamma")}]}""",
                listOf("1", "3", "7").associate { "v/clip$it.mp4" to "clip $it" }) { activity ->
            idleUntil { activity.findViewById<View>(R.id.nstScroll).visibility == View.VISIBLE }

            val list = activity.findViewById<RecyclerView>(R.id.rvAppList)
            // Entry 7 is left out of the list, and its clip must not be downloaded either.
            assertEquals(2, list.adapter!!.itemCount)
            // Position 1 opens app3, so the list keeps the listing's order once entry 7 is
            // dropped.
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            assertEquals("https://store.example/app3", shadowOf(activity).nextStartedActivity.dataString)
            val videos = File(Environment.getExternalStorageDirectory(), "PhotoLabPromo/.Video")
            assertEquals(listOf("clip1.mp4", "clip3.mp4"), videos.list()!!.sorted())
            // The text "clip 3" shows that the served file's bytes were copied as they were.
            assertEquals("clip 3", File(videos, "clip3.mp4").readText())

            val name = activity.findViewById<TextView>(R.id.txtSuggAppName).text.toString()
            // The featured app may be either listed entry, so the test accepts both and derives
            // the id from the shown name.
            assertTrue(name, name == "Alpha" || name == "Gamma")
            val id = if (name == "Alpha") "1" else "3"
            assertEquals("About $name", activity.findViewById<TextView>(R.id.txtSuggAppDesc).text.toString())
            // The video view must play the downloaded local file, not the remote address.
            assertEquals(File(videos, "clip$id.mp4").path, shadowOf(activity.findViewById<VideoView>(R.id.videoView)).videoPath)
            activity.findViewById<View>(R.id.txtSuggAppLink).performClick()
            val store = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals("https://store.example/app$id", store.dataString)
        }
    }

    @Test
    fun anErrorPageInsteadOfTheListLeavesThePromotionHidden() {
        startWith("<html><body>Service unavailable</body></html>") { activity ->
            idleUntil { ShadowLog.getLogsForTag("Error").isNotEmpty() }
            // idleUntil has waited for a log under the Error tag, and the list must still be
            // empty.
            assertEquals(0, activity.findViewById<RecyclerView>(R.id.rvAppList).adapter!!.itemCount)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.nstScroll).visibility)
        }
    }
}
