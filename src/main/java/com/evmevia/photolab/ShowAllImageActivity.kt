/*
 * Lists every entry in the app folder on external storage, newest first, in a RecyclerView through
 * ListImageShowAdapter, and shows an empty-state view when there are none. onResume calls getUI,
 * so the list is rebuilt each time the screen comes to the front, which picks up images saved by
 * Activity_Downlaod. onCreate relaxes the main-thread StrictMode policy, sets up the toolbar and
 * loads ads. The toolbar icon, the home item and the back key all leave by starting MainActivity
 * with CLEAR_TOP and finishing.
 */
package com.evmevia.photolab

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.evmevia.photolab.adapter.ListImageShowAdapter
import com.evmevia.photolab.model.ImageShow

import java.io.File

class ShowAllImageActivity : AppCompatActivity() {
    private var lv_imageShow: RecyclerView? = null
    private var loadfileSD: List<ImageShow>? = null
    private var adapter: ListImageShowAdapter? = null
    internal var toolbar: Toolbar? = null

    lateinit var ad: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_all_image)

        // permitAll turns off the thread-policy checks, so the disk reads in loadfileSD, which run
        // on the main thread, are not reported.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy);

        setToolbar()


        // Any ad failure is only logged; the list still loads in onResume.
        try {
            MobileAds.initialize(this, resources.getString(R.string.app_id))
            val ad = InterstitialAd(this)
            ad.adUnitId=resources.getString(R.string.ad_fullscreen)

            val adRequest = AdRequest.Builder().build()
            ad.loadAd(adRequest)
            ad.adListener = object : AdListener() {
                override fun onAdLoaded() {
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
     * A new adapter is built on every call, replacing the old one rather than updating it.
     */
    private fun getUI() {
        lv_imageShow = findViewById<View>(R.id.lv_imageShow) as RecyclerView

        // a missing folder is shown as an empty list
        loadfileSD = loadfileSD() ?: ArrayList()

        val imgEmptList = findViewById<AppCompatTextView>(R.id.imgEmptList)
        // Exactly one of the empty-state text and the list is visible after this branch.
        if (loadfileSD!!.size == 0) {
            imgEmptList.visibility = View.VISIBLE
            lv_imageShow!!.visibility = View.GONE
        } else {
            imgEmptList.visibility = View.GONE
            lv_imageShow!!.visibility = View.VISIBLE
        }
        adapter = ListImageShowAdapter(this, loadfileSD!!)
        lv_imageShow!!.adapter = adapter
    }

    /**
     * Returns null only when listFiles returns null, which happens when the path is not a readable
     * directory. Otherwise every entry becomes an ImageShow with its path and name, with no filter
     * by extension, so subfolders are listed too.
     */
    fun loadfileSD(): List<ImageShow>? {
        val a_imageshow = ArrayList<ImageShow>()
        val str_temp_path = Environment.getExternalStorageDirectory().toString() + "/" + resources.getString(R.string.app_folder_name)
        val f = File(str_temp_path)
        val allFiles = f.listFiles() ?: return null

        var i = 0
        if (allFiles.size > 0) {


            if (allFiles.size > 1) {

                // newest first
                allFiles.sortWith(Comparator { file1, file2 -> file2.lastModified().compareTo(file1.lastModified()) })
            }


            // The do-while reads allFiles[0] before checking the bound, so it relies on the size >
            // 0 test above.
            do {
                // i always equals the list's current size here, so add(i, …) appends.
                a_imageshow.add(i, ImageShow(allFiles[i].path, allFiles[i].name))
                i++
            } while (i < allFiles.size)
        }
        return a_imageshow
    }

    fun setToolbar() {
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        if (toolbar != null) {
            toolbar!!.title = ""
            setSupportActionBar(toolbar)
            toolbar!!.findViewById<TextView>(R.id.tvHeader).text = "My Creations"
            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            // This matches the back key and the home item, so every way out leads to MainActivity.
            toolbar!!.setNavigationOnClickListener {
                val ii = Intent(this@ShowAllImageActivity, MainActivity::class.java)
                ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(ii)
                finish()
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {

                val ii = Intent(this@ShowAllImageActivity, MainActivity::class.java)
                ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(ii);
                finish()

                // The home item is handled here and never reaches the superclass.
                return false
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back does not return to the previous activity: MainActivity is started with CLEAR_TOP, which
     * removes everything above it when it is already in the task.
     */
    override fun onBackPressed() {
        val ii = Intent(this@ShowAllImageActivity, MainActivity::class.java)
        ii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(ii);
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here instead of in onCreate lets files added while this screen was hidden
        // appear when it returns.
        getUI()
    }
}
