package com.dravivio.gujaratistatus.adapter

import com.dravivio.gujaratistatus.activity.SearchActivity
import com.dravivio.gujaratistatus.utilsfile.VideoItem

/** Search results, in the same cells as [QuoteAdapter]; a tap goes to SearchActivity.onItemClick. */
class VideoListAdapter(private val activity: SearchActivity, list: ArrayList<VideoItem>) : QuoteAdapter(activity, list, null) {

    override fun onTap(position: Int) = activity.onItemClick(position)
}
