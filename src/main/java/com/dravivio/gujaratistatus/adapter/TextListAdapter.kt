/*
 * Lists text statuses in rows, with ad rows mixed in according to each item's type. A tapped text
 * row reports its position to the hosting screen.
 */
package com.dravivio.gujaratistatus.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.activity.TextActivity
import com.dravivio.gujaratistatus.utilsfile.TextItem

/** Text statuses, one per row; a tap goes to TextActivity.onItemClick. */
class TextListAdapter(private val context: Context, private val list: ArrayList<TextItem>) :
    RecyclerView.Adapter<CellHolder>() {

    override fun getItemCount(): Int = list.size

    override fun getItemViewType(position: Int): Int = list[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder =
        inflateCell(parent, viewType, R.layout.item_text)

    override fun onBindViewHolder(holder: CellHolder, position: Int) {
        val item = list[position]
        if (item.type == AD_ROW) return
        holder.itemView.findViewById<TextView>(R.id.txtMessage).text = item.textMessage
        // The context must be the TextActivity that hosts the list, or the cast throws on the
        // first tap. The position is read when the tap happens.
        holder.itemView.setOnClickListener { (context as TextActivity).onItemClick(holder.bindingAdapterPosition) }
    }
}
