/*
 * Shows wallpapers as image cells, with ad rows mixed in according to type. Each image loads
 * through Glide, and taps go to the hosting screen.
 */
package com.dravivio.gujaratistatus.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.activity.WallpaperActivity
import com.dravivio.gujaratistatus.utilsfile.WallpaperItem

/** Wallpaper grid; a tap goes to WallpaperActivity.onItemClick. */
class WallpaperAdapter(private val context: Context, private val list: ArrayList<WallpaperItem>) :
    RecyclerView.Adapter<CellHolder>() {

    override fun getItemCount(): Int = list.size

    override fun getItemViewType(position: Int): Int = list[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder =
        inflateCell(parent, viewType, R.layout.item_wallpaper)

    override fun onBindViewHolder(holder: CellHolder, position: Int) {
        val item = list[position]
        if (item.type == AD_ROW) return
        // The item_wallpaper root is the ImageView itself, so no view lookup is needed.
        Glide.with(context).load(item.image).into(holder.itemView as ImageView)
        // The context must be a WallpaperActivity or the cast fails on tap; the position passed is
        // the current adapter position.
        holder.itemView.setOnClickListener { (context as WallpaperActivity).onItemClick(holder.bindingAdapterPosition) }
    }
}
