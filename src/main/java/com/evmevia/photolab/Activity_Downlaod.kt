/*
 * Shows the edited image held in Edit_PhotoActivity.bitmapTemp, saves what its ImageView draws as
 * a timestamped JPEG in the app folder on external storage, and can share that file. downloadImage
 * writes the file, registers it with the media scanner, shows a snackbar, then opens
 * ShowAllImageActivity and finishes this screen, returning the File or null on failure. The share
 * button runs downloadImage first and passes the saved path to shareImageFunction, which wraps it
 * in a FileProvider URI. onCreate also requests a full-screen ad, shown the moment it loads, and a
 * banner ad.
 */
package com.evmevia.photolab

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

class Activity_Downlaod : AppCompatActivity() {

    internal var toolbar: Toolbar? = null
    var lnl_share: LinearLayout? = null
    var lnl_download: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)

        lnl_share = findViewById<View>(R.id.lnl_share) as LinearLayout
        lnl_download = findViewById<View>(R.id.lnl_download) as LinearLayout

        setToolbar()

        // When bitmapTemp is null the ImageView keeps whatever the layout gives it, and
        // downloadImage saves that instead.
        if (Edit_PhotoActivity.bitmapTemp != null) {
            val imageView = findViewById<View>(R.id.iv_download) as ImageView
            imageView.setImageBitmap(Edit_PhotoActivity.bitmapTemp)
        }

        lnl_download!!.setOnClickListener { downloadImage() }

        // Saving comes before sharing because the share needs the file path. Saving also starts
        // the gallery screen and finishes this one, so the chooser opens over it. downloadImage
        // returns null when saving fails, and nothing is shared then.
        lnl_share!!.setOnClickListener {
            val file = downloadImage() ?: return@setOnClickListener

            shareImageFunction(file.absolutePath)
        }


        // Ad setup sits in a try so any exception is only logged, and the screen still works
        // without ads.
        try {
            MobileAds.initialize(this, resources.getString(R.string.app_id))
            val ad = InterstitialAd(this)
            ad.adUnitId=resources.getString(R.string.ad_fullscreen)

            val adRequest = AdRequest.Builder().build()
            ad.loadAd(adRequest)
            ad.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // The interstitial covers the screen as soon as it loads, with no wait for a
                    // user action.
                    ad.show()
                }
                override fun onAdClosed() {
                }
            }
            val request = AdRequest.Builder().build()
            findViewById<AdView>(R.id.adView).loadAd(request)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The saved pixels come from the view's drawing cache, not from bitmapTemp, so the JPEG has
     * the ImageView's rendered size and scaling.
     */
    fun downloadImage(): File? {
        var imageFile: File? = null
        val iv = findViewById<View>(R.id.iv_download) as ImageView
        iv.isDrawingCacheEnabled = true
        // If the cache is null, the bm!! call below throws, and the second catch returns null.
        val bm = iv.drawingCache

        try {

            val dir = File(Environment.getExternalStorageDirectory().toString() + "/"
                    + resources.getString(R.string.app_folder_name))

            if (!dir.exists()) {
                dir.mkdirs()
            }
            // The name has one-second resolution, so two saves within the same second get the same
            // path, and the later write replaces the earlier file.
            imageFile = File(dir.absolutePath + "/" + SimpleDateFormat("yyyyMMddHHmmss").format(Date())  + ".jpg")
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Returns null, as imageFile is only assigned by the last statement of the try.
            return imageFile
        }

        try {

            // Quality 100 is the JPEG maximum. use closes the file when this throws too.
            FileOutputStream(imageFile).use { out ->
                bm!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
            }

            // The scan adds the new file to the media store so gallery apps list it; the
            // completion callback does nothing.
            MediaScannerConnection.scanFile(this, arrayOf(imageFile.toString()), null
            ) { path, uri -> }
            val main = findViewById<View>(R.id.llMainDownload) as LinearLayout

            val snackbar = Snackbar
                    .make(main, "Image Saved Successfully", Snackbar.LENGTH_SHORT)

            snackbar.view.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            snackbar.show()

            iv.isDrawingCacheEnabled = false

            val ii = Intent(this, ShowAllImageActivity::class.java)
            // With CLEAR_TOP, an existing ShowAllImageActivity in the task is brought forward and
            // the activities above it are removed.
            ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(ii)
            finish()
        } catch (ex: Exception) {

            try {

                ex.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // nothing was saved, so there is nothing to share
            return null
        }

        // Reached only after the JPEG was written, so a non-null result always names a complete
        // file.
        return imageFile
    }

    // to share image to diff. apps
    fun shareImageFunction(content: String) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/*"
        share.putExtra(Intent.EXTRA_SUBJECT, "My picture")
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the file's directory, so the manifest's provider paths must include the app
        // folder.
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.fileprovider", File(content)))
        // Without this grant the receiving app cannot open the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(share, "Share to..."))
    }

    /**
     * Returns true for every item, including unhandled ones, so no item falls through to the
     * superclass; a null item makes item!! throw.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when {
            item!!.itemId == R.id.action_edit
            -> onBackPressed()
            item.itemId == R.id.action_delete -> {
                val ii = Intent(this, MainActivity::class.java)
                startActivity(ii)
                finish()
            }
        }
        return true
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menudone, menu)
        return true
    }

    /**
     * The nullable cast lets a layout without a toolbar skip this setup instead of crashing.
     */
    private fun setToolbar() {
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar?
        if (toolbar != null) {
            // The title is cleared so that only the custom tvHeader text is shown.
            toolbar!!.title = ""
            setSupportActionBar(toolbar)
            toolbar!!.findViewById<TextView>(R.id.tvHeader).text = "Edited Pic"
            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            toolbar!!.setNavigationOnClickListener { finish() }
        }
    }
}
