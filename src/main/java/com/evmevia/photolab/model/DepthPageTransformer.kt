package com.evmevia.photolab.model

import android.view.View

import androidx.viewpager.widget.ViewPager

/**
 * The page leaving to the left slides away as usual; the page coming from the right fades in and
 * grows from behind it.
 */
class DepthPageTransformer : ViewPager.PageTransformer {

    private val MIN_SCALE = 0.75f

    override fun transformPage(view: View, position: Float) {
        when {
            // off screen
            position < -1 || position > 1 -> view.alpha = 0f
            // leaving to the left: the default slide
            position <= 0 -> {
                view.alpha = 1f
                view.translationX = 0f
                view.scaleX = 1f
                view.scaleY = 1f
            }
            // coming from the right: held in place against the slide, fading in and growing
            else -> {
                view.alpha = 1 - position
                view.translationX = view.width * -position
                val scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position)
                view.scaleX = scale
                view.scaleY = scale
            }
        }
    }
}
