package com.dravivio.gujaratistatus.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.activity.SearchActivity
import com.dravivio.gujaratistatus.utilsfile.VideoItem

/** Search results, in the same cells as [QuoteAdapter]. */
class VideoListAdapter(private val activity: SearchActivity, private val list: ArrayList<VideoItem>) :
    RecyclerView.Adapter<CellHolder>() {

    override fun getItemCount(): Int = list.size

    override fun getItemViewType(position: Int): Int = list[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder =
        inflateCell(parent, viewType, R.layout.item_video)

    override fun onBindViewHolder(holder: CellHolder, position: Int) {
        val item = list[position]
        if (item.viewType == AD_ROW) return
        bindVideo(activity, holder, item)
        holder.itemView.setOnClickListener { activity.onItemClick(holder.bindingAdapterPosition) }
    }
}
