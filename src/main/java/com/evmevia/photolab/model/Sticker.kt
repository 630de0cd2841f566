/*
 * Holds a sticker's id and size, copied from the constructor arguments.
 */
package com.evmevia.photolab.model

class Sticker(id: Int,size:Int){
    var stickerId:Int =0
    var size:Int =0
    init {
        this.stickerId = id
        this.size = size
    }

}
