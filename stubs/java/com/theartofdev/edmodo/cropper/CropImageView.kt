// Stand-in for the Android Image Cropper library (not served here): only the shape enum is used.
package com.theartofdev.edmodo.cropper

object CropImageView {
    enum class CropShape { RECTANGLE }
}
