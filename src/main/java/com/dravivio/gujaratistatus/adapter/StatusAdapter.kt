/*
 * Fills a grid of app entries from string maps, showing a name and an icon per cell. A tap opens
 * the entry's link with a view intent.
 */
package com.dravivio.gujaratistatus.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dravivio.gujaratistatus.R

/** The "more apps" grid (keys name, icon, store_link); a tap opens the app's store link. */
class StatusAdapter(private val context: Context, private val list: ArrayList<HashMap<String, String>>) :
    RecyclerView.Adapter<CellHolder>() {

    override fun getItemCount(): Int = list.size

    /**
     * There is no getItemViewType override, so every row has type 0 and inflateCell always picks
     * item_status.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder =
        inflateCell(parent, viewType, R.layout.item_status)

    override fun onBindViewHolder(holder: CellHolder, position: Int) {
        val item = list[position]
        holder.itemView.findViewById<TextView>(R.id.txtName).text = item["name"]
        Glide.with(context).load(item["icon"]).into(holder.itemView.findViewById<ImageView>(R.id.imgIcon))
        holder.itemView.setOnClickListener {
            // The intent is built at tap time from the map bound to this cell.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item["store_link"] ?: "")))
        }
    }
}
