/*
 * Shows each ImageShow as a center-cropped thumbnail that Glide loads from the file path in
 * nameImage, falling back to no_item when loading fails. A tap starts ScreenSlideImageActivity
 * with fromShowAllImage and the tapped index. The pager builds its pages from its own static list,
 * so the index only names the same picture when both lists share one order.
 */
package com.evmevia.photolab.adapter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evmevia.photolab.R
import com.evmevia.photolab.ScreenSlideImageActivity
import com.evmevia.photolab.model.ImageShow

import java.io.File

/**
 * One thumbnail per saved picture; a tap opens the pager on that picture.
 */
class ListImageShowAdapter(private val activity: Activity, private val list: List<ImageShow>) : RecyclerView.Adapter<ListImageShowAdapter.ViewHolder>() {

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * The item layout's root must itself be an ImageView, or this cast throws.
         */
        return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_image_show, parent, false) as ImageView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Glide.with(activity).load(Uri.fromFile(File(list[position].nameImage)))
                .centerCrop().error(R.drawable.no_item).into(holder.imageView)

        holder.imageView.setOnClickListener {
            val intent = Intent(activity, ScreenSlideImageActivity::class.java)
            intent.putExtra("fromShowAllImage", true)
            // The position is read at click time rather than captured from the bind position, so
            // it stays right after items move. It is NO_POSITION (-1) while the holder waits for a
            // relayout.
            intent.putExtra("positionAllImage", holder.adapterPosition)
            activity.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
