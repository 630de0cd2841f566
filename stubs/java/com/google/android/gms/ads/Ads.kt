// Stand-in for Google Mobile Ads (not served here): no ad ever loads, nothing ever fills.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    fun initialize(context: Context, appId: String) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdClosed() {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {}

    fun show() {}
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}
