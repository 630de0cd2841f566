package com.evmevia.photolab.model

/**
 * A saved picture: nameImage is the file's full path, getPathImage() its file name.
 */
class ImageShow(val nameImage: String, private val pathImage: String) {

    fun getPathImage(): String {
        return pathImage
    }
}
