/*
 * Creates a ScreenSlideImageFragment per position and reads the page count from the static
 * ScreenSlideImageActivity.listImage each time it is asked, giving zero pages while that list is
 * null.
 */
package com.evmevia.photolab.model

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.evmevia.photolab.ScreenSlideImageActivity

/**
 * One page per picture of ScreenSlideImageActivity.listImage.
 */
class FragmentSlideImageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return ScreenSlideImageFragment.create(position)
    }

    override fun getCount(): Int {
        return ScreenSlideImageActivity.listImage?.size ?: 0
    }
}
