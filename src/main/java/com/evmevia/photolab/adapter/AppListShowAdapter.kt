/*
 * Binds AppClass entries to item_app_list rows. Each row gets app_logo loaded into the icon by
 * Glide and app_name as its text, and on tap an ACTION_VIEW intent for app_url. The list is held
 * by reference, so changes to it show only after the caller notifies the adapter.
 */
package com.evmevia.photolab.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evmevia.photolab.R
import com.evmevia.photolab.model.AppClass

/**
 * The promoted apps: icon and name; a tap opens the app's link.
 */
class AppListShowAdapter(private val context: Context, private val list: ArrayList<AppClass>) : RecyclerView.Adapter<AppListShowAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iv_appLogo: ImageView = view.findViewById(R.id.iv_appLogo)
        val tv_appName: TextView = view.findViewById(R.id.tv_appName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_app_list, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = list[position]
        // Glide cancels the earlier load on a recycled ImageView, so a reused row does not end up
        // with another app's logo.
        Glide.with(context).load(app.app_logo).into(holder.iv_appLogo)
        holder.tv_appName.text = app.app_name

        holder.itemView.setOnClickListener {
            // If no installed app handles the link, startActivity throws
            // ActivityNotFoundException. A context that is not an Activity also needs
            // FLAG_ACTIVITY_NEW_TASK here.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.app_url)))
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
