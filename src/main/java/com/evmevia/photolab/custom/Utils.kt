package com.evmevia.photolab.custom

import android.content.Context
import android.os.Environment

import com.evmevia.photolab.R
import com.evmevia.photolab.model.AppClass

import java.io.File
import java.io.FileOutputStream
import java.net.URL

object Utils {

    /**
     * Downloads each app's video into app_video_folder_name/.Video, named by the last segment of
     * its address, where MainActivity plays it. Files already there are not fetched again. Runs
     * off the main thread.
     */
    fun saveAllVideoFile(context: Context, list: ArrayList<AppClass>) {
        val dir = File(Environment.getExternalStorageDirectory().toString() + File.separator
                + context.resources.getString(R.string.app_video_folder_name) + File.separator + ".Video")
        dir.mkdirs()

        for (app in list) {
            val file = File(dir, app.app_video!!.split("/").last())
            if (file.exists()) {
                continue
            }
            // Written under a temporary name and renamed when complete, so a broken download
            // is never played and is fetched again next time.
            val temp = File(dir, file.name + ".part")
            URL(app.app_video).openStream().use { input ->
                FileOutputStream(temp).use { input.copyTo(it) }
            }
            temp.renameTo(file)
        }
    }
}
