/*
 * Shows a grid of videos with name and thumbnail, mixing in ad rows according to each item's
 * viewType. Taps reach onTap, which a subclass can override; the base version dispatches on the
 * fragment's type.
 */
package com.dravivio.gujaratistatus.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.download.LatestFragment
import com.dravivio.gujaratistatus.download.PopularFragment
import com.dravivio.gujaratistatus.utilsfile.VideoItem

/** Video grid of the Latest and Popular tabs; a tap goes to the fragment's click handler. */
open class QuoteAdapter(private val context: Context, private val list: ArrayList<VideoItem>, private val fragment: Fragment?) :
    RecyclerView.Adapter<CellHolder>() {

    override fun getItemCount(): Int = list.size

    override fun getItemViewType(position: Int): Int = list[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder =
        inflateCell(parent, viewType, R.layout.item_video)

    override fun onBindViewHolder(holder: CellHolder, position: Int) {
        val item = list[position]
        // Ad rows keep the placeholder layout exactly as inflated and get no click listener.
        if (item.viewType == AD_ROW) return
        holder.itemView.findViewById<TextView>(R.id.txtName).text = item.displayName
        Glide.with(context).load(item.thumbnail).into(holder.itemView.findViewById<ImageView>(R.id.imgThumb))
        // bindingAdapterPosition is read when the tap happens, so the position reflects any
        // inserts or removals made after binding.
        holder.itemView.setOnClickListener { onTap(holder.bindingAdapterPosition) }
    }

    open fun onTap(position: Int) {
        // Any other fragment, or the null passed by a subclass that overrides onTap, makes a tap
        // do nothing here.
        when (fragment) {
            is LatestFragment -> fragment.onItemClick(position)
            is PopularFragment -> fragment.onItemClicked(position)
        }
    }
}
