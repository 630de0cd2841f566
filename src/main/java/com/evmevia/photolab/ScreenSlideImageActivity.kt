/*
 * Shows the pictures in the app's folder on external storage as a swipeable pager, with buttons to
 * delete, share or set the current picture as wallpaper. onCreate builds the folder path, fills
 * the companion listImage from it newest first, and picks the start index from SaveShare or from
 * the launching intent. It then wires the pager and calls getUI. The index and imageShowing are
 * kept in step by onPageSelected and by the delete handler, and every action works on the file at
 * path plus imageShowing's getPathImage. Deleting reloads the folder and resets the adapter, and
 * an empty folder finishes the activity.
 */
package com.evmevia.photolab

import android.Manifest
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.evmevia.photolab.easypermissions.AfterPermissionGranted
import com.evmevia.photolab.easypermissions.EasyPermissions
import com.evmevia.photolab.model.DepthPageTransformer
import com.evmevia.photolab.model.FragmentSlideImageAdapter
import com.evmevia.photolab.model.ImageShow
import com.evmevia.photolab.model.SaveShare

import java.io.File
import java.io.IOException

class ScreenSlideImageActivity : AppCompatActivity() {
    var lnl_delete: LinearLayout? = null

    private var mPager: ViewPager? = null
    private var mPagerAdapter: PagerAdapter? = null
    private val NUM_PAGES = 5
    /**
     * Kept equal to the value in the AfterPermissionGranted annotation on ReadAndWirteExternal, so
     * that the request and the method it leads back to share one code.
     */
    private val RC_WRITE = 125
    /**
     * True unless the activity was opened from the all-images screen; it is only assigned here.
     */
    private var isFromCamera = false
    /**
     * Index into listImage of the page on screen, so it must stay below listImage's size.
     */
    private var positionImageSelected: Int = 0
    private var lnl_wallpapger: LinearLayout? = null
    private var tv_number_image: TextView? = null
    private var tv_delete: TextView? = null
    private var tv_wallpager: TextView? = null
    private var lnl_share: LinearLayout? = null
    private var tv_share: TextView? = null
    var prefsendData: SharedPreferences? = null
    private var typeFont: Typeface? = null
    /**
     * The entry whose file the share, wallpaper and delete buttons act on; it changes with the
     * page.
     */
    private var imageShowing: ImageShow? = null
    /**
     * Empty until onCreate sets it, and loadfileSD lists whatever folder this holds, so it must be
     * set first.
     */
    var path = ""
    var imgsize = ""
    lateinit var ad: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slide)
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // This must run before loadfileSD, which lists the folder named here.
        path = Environment.getExternalStorageDirectory().toString() + "/" + resources.getString(R.string.app_folder_name)
        listImage = loadfileSD()
        // A null list means the folder is missing or can't be listed, and an empty one means it
        // has no files; either way there is nothing to show. The return stops the rest of setup
        // after finish.
        if (listImage.isNullOrEmpty()) {
            Toast.makeText(this@ScreenSlideImageActivity, "No picture", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        mPager = findViewById<View>(R.id.pager) as ViewPager
        lnl_delete = findViewById<View>(R.id.lnl_delete) as LinearLayout
        mPagerAdapter = FragmentSlideImageAdapter(supportFragmentManager)
        mPager!!.adapter = mPagerAdapter
        this.intent = intent
        isFromCamera = true
        // This is the default start index; an intent from the all-images screen overrides it
        // below.
        positionImageSelected = SaveShare.getPositionImageSelected(this)!!

        if (intent.getBooleanExtra("fromShowAllImage", false)) {
            isFromCamera = false
            positionImageSelected = intent.getIntExtra("positionAllImage", 0)
        }

        // The page listener isn't attached yet, so onPageSelected doesn't run for the start page;
        // getUI sets imageShowing and the counter for it instead.
        mPager!!.currentItem = positionImageSelected

        lnl_delete!!.setOnClickListener { deleteImage() }
        mPager!!.currentItem = positionImageSelected
        mPager!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Updates the index, the image acted on, and the one-based counter; position 2 of 7
            // images shows "3/7".
            override fun onPageSelected(position: Int) {
                this@ScreenSlideImageActivity.positionImageSelected = position
                imageShowing = listImage!![this@ScreenSlideImageActivity.positionImageSelected]
                tv_number_image!!.text = "" + (this@ScreenSlideImageActivity.positionImageSelected + 1) + "/" + listImage!!.size
            }
        })
        mPager!!.setPageTransformer(true, DepthPageTransformer())

        getUI()
        try {
            // Any exception during ad setup is caught and printed, so ads never stop the viewer
            // from opening.
            MobileAds.initialize(this@ScreenSlideImageActivity, resources.getString(R.string.app_id))
            val ad = InterstitialAd(this)
            ad.adUnitId = resources.getString(R.string.ad_fullscreen)
            ad.loadAd(AdRequest.Builder().build())
            ad.adListener = object : AdListener() {
                override fun onAdClosed() {

                }

                // The interstitial is shown as soon as it finishes loading.
                override fun onAdLoaded() {
                    ad.show()
                }
            }

            val adRequest = AdRequest.Builder().build()
            val adView = findViewById<View>(R.id.adView) as AdView
            adView.loadAd(adRequest)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Reads listImage at positionImageSelected, so it must be called after both are set in
     * onCreate.
     */
    private fun getUI() {
        prefsendData = applicationContext.getSharedPreferences("senddata", MODE_PRIVATE)
        lnl_delete = findViewById(R.id.lnl_delete)
        lnl_wallpapger = findViewById<LinearLayout>(R.id.lnl_screen)

        lnl_share = findViewById<LinearLayout>(R.id.lnl_share)
        tv_number_image = findViewById<TextView>(R.id.tv_number_image)
        tv_share = findViewById<TextView>(R.id.tv_share)
        tv_wallpager = findViewById<TextView>(R.id.tv_wallpager)
        tv_delete = findViewById<TextView>(R.id.tv_delete)
        typeFont = Typeface.createFromAsset(assets, "font1.ttf")
        imageShowing = listImage!![positionImageSelected]
        tv_number_image!!.setTypeface(typeFont)
        tv_share!!.setTypeface(typeFont)
        tv_wallpager!!.setTypeface(typeFont)
        tv_delete!!.setTypeface(typeFont)
        tv_number_image!!.text = "" + (positionImageSelected + 1) + "/" + listImage!!.size
        lnl_delete!!.setOnClickListener { deleteImage() }
        // The path is built at click time, so it uses the imageShowing current then and not the
        // one at setup.
        lnl_share!!.setOnClickListener { shareImageFunction(path + "/" + imageShowing!!.getPathImage(), this@ScreenSlideImageActivity) }
        lnl_wallpapger!!.setOnClickListener {

            // Only a stored "YES" goes straight to the dialog; a missing, empty or "NO" flag goes
            // through the permission step first. If the permission is already held, that step
            // stores "YES", so the next tap opens the dialog.
            if (prefsendData!!.getString("PERMISSIONS_NEW", "")!!.equals("NO", ignoreCase = true) || prefsendData!!.getString("PERMISSIONS_NEW", "")!!.equals("", ignoreCase = true)
                    || prefsendData!!.getString("PERMISSIONS_NEW", "")!!.length == 0) {
                ReadAndWirteExternal()
            } else {
                setWallPager()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    // Ask for the wallpaper permission and remember the outcome
    @AfterPermissionGranted(125)
    fun ReadAndWirteExternal() {
        // Runs on every wallpaper tap while the flag isn't "YES". It records "YES" when the
        // permission is held. Otherwise it starts the request and records "NO", so a later tap
        // checks again.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.SET_WALLPAPER)) {
            val editor = prefsendData!!.edit()
            editor.putString("PERMISSIONS_NEW", "YES")
            editor.apply()
        } else {
            EasyPermissions.requestPermissions(this, "This app needs Set Wallpaper Permission.",
                    RC_WRITE, Manifest.permission.SET_WALLPAPER)
            val editor = prefsendData!!.edit()
            editor.putString("PERMISSIONS_NEW", "NO")
            editor.apply()
        }
    }

    /**
     * Asks for confirmation, then decodes the full file and hands the bitmap to WallpaperManager.
     * An IOException from either step shows the failure toast instead of the success one.
     */
    private fun setWallPager() {
        AlertDialog.Builder(this@ScreenSlideImageActivity)
                .setTitle(resources.getString(R.string.app_name)).setMessage(resources.getString(R.string.setWallpager))
                .setPositiveButton(resources.getString(R.string.ok_delete)) { dialog, which ->
                    try {
                        // A file that doesn't decode, or is gone, fails here rather than in the
                        // wallpaper service.
                        WallpaperManager.getInstance(this@ScreenSlideImageActivity).setBitmap(BitmapFactory.decodeFile(path + "/" + imageShowing!!.getPathImage())
                                ?: throw IOException("Cannot decode " + imageShowing!!.getPathImage()))
                        Toast.makeText(this@ScreenSlideImageActivity, "Wallpaper Set Successfully!!", Toast.LENGTH_SHORT).show()
                    } catch (e: IOException) {
                        Toast.makeText(this@ScreenSlideImageActivity, "Setting WallPaper Failed!!", Toast.LENGTH_SHORT).show()
                    }
                }
                .setNegativeButton(resources
                        .getString(R.string.no_delete)) { dialog, which -> dialog.dismiss() }.create().show()

    }

    /**
     * Lists every entry in path without filtering by type and wraps each in an ImageShow. It
     * returns null when listFiles gives null, so callers see a missing folder as null and an empty
     * one as an empty list.
     */
    fun loadfileSD(): ArrayList<ImageShow>? {
        val listData = ArrayList<ImageShow>()

        val file = File(path)
        val listFile = file.listFiles()
        if (listFile != null) {
            // newest first, the order of ShowAllImageActivity's grid
            listFile.sortWith(Comparator { file1, file2 -> file2.lastModified().compareTo(file1.lastModified()) })
            for (i in listFile.indices) {
                listData.add(ImageShow(listFile[i].path, listFile[i].name))
            }
        } else {
            return null
        }
        return listData
    }


    /**
     * content is a file path. FileProvider turns it into a content URI under the authority
     * packageName plus ".fileprovider", and the read-grant flag lets the chosen app open that URI.
     */
    fun shareImageFunction(content: String, context: Context) {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/*"
        share.putExtra(Intent.EXTRA_SUBJECT, "My picture")
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "$packageName.fileprovider", File(content)))
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(share, "Share to..."))
    }

    /**
     * After confirmation, deletes the current file, reloads the list from disk, clamps the index
     * and resets the pager. Cancelling only closes the dialog.
     */
    private fun deleteImage() {

        AlertDialog.Builder(this@ScreenSlideImageActivity)
                .setTitle(resources.getString(R.string.app_name)).setMessage(resources.getString(R.string.note_delete))
                .setPositiveButton(resources.getString(R.string.ok_delete)) { di, i ->
                    try {
                        val filename = path + "/" + imageShowing!!.getPathImage()
                        val file = File(filename)
                        file.delete()
                        Toast.makeText(this@ScreenSlideImageActivity, "Delete completed", Toast.LENGTH_SHORT).show()
                        di.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // The list is reloaded from the folder rather than edited in memory, so it
                    // matches what is left on disk.
                    listImage = loadfileSD()
                    Log.d("checkPage", "size: " + listImage!!.size)
                    if (listImage!!.size == 0) {
                        Toast.makeText(this@ScreenSlideImageActivity, "No picture", Toast.LENGTH_SHORT).show()
                        finish()
                        return@setPositiveButton
                    }
                    // Keeps the same index, so the image that followed the deleted one now shows
                    // in its place; after the last one the new last shows. onPageSelected doesn't
                    // fire when the index stays, so the shown image is taken from the list here.
                    positionImageSelected = minOf(positionImageSelected, listImage!!.size - 1)
                    imageShowing = listImage!![positionImageSelected]
                    // With 5 images and the one at index 4 deleted, the list has 4 entries and the
                    // index clamps to 3, so the counter reads "4/4".
                    tv_number_image!!.text = "" + (positionImageSelected + 1) + "/" + listImage!!.size
                    // Setting a fresh adapter makes the pager rebuild its pages before currentItem
                    // restores the clamped index.
                    mPagerAdapter = FragmentSlideImageAdapter(supportFragmentManager)
                    mPager!!.adapter = mPagerAdapter
                    mPager!!.currentItem = positionImageSelected
                }
                .setNegativeButton(resources.getString(R.string.no_delete)) { dialog, which ->

                    dialog.dismiss()

                }.create().show()
    }

    companion object {
        /**
         * Held in the companion object, so it is shared by all instances and reachable from other
         * classes. It is null until onCreate loads it and is replaced on every delete.
         */
        var listImage: ArrayList<ImageShow>? = null
    }
}
