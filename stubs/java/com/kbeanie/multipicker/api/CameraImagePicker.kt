// Stand-in for the Android multipicker library (not served here): hands on the photo already saved at the given path.
package com.kbeanie.multipicker.api

import android.app.Activity
import android.content.Intent
import java.io.File

class CameraImagePicker(activity: Activity) : ImagePicker(activity) {
    private var path: String? = null

    fun setDebugglable(debuggable: Boolean) {}

    fun setCacheLocation(location: Int) {}

    fun shouldGenerateMetadata(generate: Boolean) {}

    fun reinitialize(path: String) {
        this.path = path
    }

    override fun submit(data: Intent?) {
        val path = path
        if (path != null && File(path).exists()) chosen(path) else fail("No photo at $path")
    }
}
