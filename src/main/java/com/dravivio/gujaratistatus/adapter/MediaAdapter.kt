/*
 * Lists downloaded files by name, with ad rows mixed in according to each item's viewType. The row
 * type picks the layout through inflateCell, and ad rows stay as inflated.
 */
package com.dravivio.gujaratistatus.adapter

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.download.DownloadFragment
import com.dravivio.gujaratistatus.utilsfile.MediaItem

/** Downloaded files by name; a tap goes to DownloadFragment.onItemClicked. */
class MediaAdapter(private val activity: Activity, private val items: ArrayList<MediaItem>, private val fragment: DownloadFragment) :
    RecyclerView.Adapter<CellHolder>() {

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder =
        inflateCell(parent, viewType, R.layout.item_media)

    override fun onBindViewHolder(holder: CellHolder, position: Int) {
        val item = items[position]
        if (item.viewType == AD_ROW) return
        (holder.itemView as TextView).text = item.name
        holder.itemView.setOnClickListener { fragment.onItemClicked(holder.bindingAdapterPosition) }
    }
}
