/*
 * Shows one image in a slide pager. create stores the page index in the arguments, and onCreate
 * reads it back. onCreateView then inflates the page layout and calls getUI. getUI copies the
 * activity's image list into the shared companion list, takes the entry at that index and has
 * Glide load its file, center-cropped, with a fallback drawable on error. The activity's list must
 * be set before any page view is created.
 */
package com.evmevia.photolab.model

import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.evmevia.photolab.R
import com.evmevia.photolab.ScreenSlideImageActivity

import java.io.File

// Instances of this class are fragments representing a single
// object in our collection.
class ScreenSlideImageFragment : Fragment() {
    private var rootView: View? = null
    private var item_imgSlide: ImageView? = null
    private var imageShowing: ImageShow? = null
    companion object {
        val ARG_PAGE: String = "page"
        /**
         * Shared by every instance; reading it before the first assignment in getUI throws.
         */
        lateinit var listImage: List<ImageShow>
        /**
         * Factory method for this fragment class.
         */
        fun create(pageNumber: Int): ScreenSlideImageFragment {
            val fragment = ScreenSlideImageFragment()
            val args = Bundle()
            args.putInt(ARG_PAGE, pageNumber)
            fragment.arguments = args
            return fragment
        }
    }
    private var mPageNumber: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = this.arguments
        // Arguments must come from create; without them the !! throws.
        mPageNumber = bundle!!.getInt(ARG_PAGE)

    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout resource that'll be returned
        rootView = inflater.inflate(R.layout.item_viewpager_slideimage, container, false)
        // Lifts all thread-policy checks for the calling thread, not just this fragment.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build());
        getUI()
        return rootView
    }

    private fun getUI() {
        item_imgSlide = rootView!!.findViewById(R.id.item_imgSlide)
        ScreenSlideImageFragment.listImage = ScreenSlideImageActivity.listImage!!
        // The page index must lie inside the list: with three images, page 3 throws.
        imageShowing = ScreenSlideImageFragment.listImage[mPageNumber]

        // nameImage is used as a file path; the fragment must be attached for activity!! to
        // succeed.
        Glide.with(activity!!).load(Uri.fromFile(File(imageShowing!!.nameImage)))
            .centerCrop().error(R.drawable.no_item).into(item_imgSlide!!)
    }

}
