package com.dravivio.gujaratistatus.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dravivio.gujaratistatus.R

/** Type of a list row that holds the place of an ad; every other type is an item. */
const val AD_ROW = 2

/** A plain holder: adapters find the cell's views by id when they bind it. */
class CellHolder(view: View) : RecyclerView.ViewHolder(view)

/** The ad placeholder for an ad row, otherwise [layout]. */
fun inflateCell(parent: ViewGroup, viewType: Int, layout: Int): CellHolder {
    val id = if (viewType == AD_ROW) R.layout.item_ad else layout
    return CellHolder(LayoutInflater.from(parent.context).inflate(id, parent, false))
}
