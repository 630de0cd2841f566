// Stand-in for the Android multipicker library (not served here).
package com.kbeanie.multipicker.api.callbacks

import com.kbeanie.multipicker.api.entity.ChosenImage

interface ImagePickerCallback {
    fun onImagesChosen(images: MutableList<ChosenImage>?)

    fun onError(message: String?)
}
