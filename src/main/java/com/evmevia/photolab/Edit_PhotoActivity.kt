/*
 * Decodes the image named by the launching intent once in onCreate, shows it, and on Done stores
 * that same bitmap in the companion field before starting Activity_Downlaod. The "uri" extra is
 * read either as a path string or as a parcelable Uri, depending on "realPath".
 */
package com.evmevia.photolab

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import java.io.File

/**
 * Shows the cropped photo; Done hands it to Activity_Downlaod through bitmapTemp.
 */
class Edit_PhotoActivity : AppCompatActivity() {

    internal var toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_photo)

        setToolbar()

        // "uri" holds a file path when realPath is true, else the cropped image's Uri.
        val uri = if (intent.getBooleanExtra("realPath", false))
            // Both non-null assertions throw when the extra is absent, so a caller that sets
            // realPath must also put the path string.
            Uri.fromFile(File(intent.getStringExtra("uri")!!))
        else
            intent.getParcelableExtra<Uri>("uri")
        // Decoding runs on the main thread. decodeStream returns null for data that is not an
        // image, which leaves the ImageView empty and makes Done store null.
        val bitmap = contentResolver.openInputStream(uri!!)!!.use { BitmapFactory.decodeStream(it) }
        (findViewById<View>(R.id.iv_edit) as ImageView).setImageBitmap(bitmap)

        findViewById<View>(R.id.tv_done).setOnClickListener {
            // The field is static, so the bitmap stays referenced after this activity finishes
            // until the next Done overwrites it.
            bitmapTemp = bitmap
            startActivity(Intent(this, Activity_Downlaod::class.java))
        }
    }

    private fun setToolbar() {
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar?
        if (toolbar != null) {
            // The title is blanked because the header text is set on the tvHeader view inside the
            // toolbar.
            toolbar!!.title = ""
            setSupportActionBar(toolbar)
            toolbar!!.findViewById<TextView>(R.id.tvHeader).text = "Edit Photo"
            toolbar!!.setNavigationIcon(R.drawable.ic_back)
            toolbar!!.setNavigationOnClickListener { finish() }
        }
    }

    companion object {
        // The photo handed to Activity_Downlaod.
        var bitmapTemp: Bitmap? = null
    }
}
