/*
 * Supplies one fragment per tab of the video home. The tab list is replaced wholesale through
 * setTabs, which then notifies the pager so that it counts the pages again.
 */
package com.dravivio.gujaratistatus.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dravivio.gujaratistatus.download.DownloadFragment
import com.dravivio.gujaratistatus.download.LatestFragment
import com.dravivio.gujaratistatus.download.PopularFragment
import com.dravivio.gujaratistatus.utilsfile.MainTab

/** The video home's pages, one per tab, in the order of [tabs]. */
class MainPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    val tabs = ArrayList<MainTab>()

    fun setTabs(list: List<MainTab>) {
        tabs.clear()
        tabs.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Each call builds a new fragment, and with the resume-only-current behaviour only the page on
     * screen is resumed.
     */
    override fun getItem(position: Int): Fragment = when (tabs[position]) {
        MainTab.LOGS -> LatestFragment()
        MainTab.PROGRESS -> PopularFragment()
        MainTab.PROFILE -> DownloadFragment()
    }

    override fun getCount(): Int = tabs.size
}
