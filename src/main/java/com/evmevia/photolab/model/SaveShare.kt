package com.evmevia.photolab.model

import android.content.Context

object SaveShare {

    // The picture position stored in the "senddata" preferences, 0 when none is stored.
    fun getPositionImageSelected(context: Context): Int? {
        return context.getSharedPreferences("senddata", Context.MODE_PRIVATE).getInt("positionImageSelected", 0)
    }
}
