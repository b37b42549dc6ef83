package com.dravivio.gujaratistatus.utilsfile

import com.dravivio.gujaratistatus.R

/** The video home's tabs: the bottom bar's item and the title of each. */
enum class MainTab(val menuId: Int, val titleRes: Int) {
    LOGS(R.id.nav_latest, R.string.tab_latest),
    PROGRESS(R.id.nav_popular, R.string.tab_popular),
    PROFILE(R.id.nav_downloads, R.string.tab_downloads)
}

object MainTabs {
    fun fromMenuId(menuId: Int) = MainTab.values().firstOrNull { it.menuId == menuId }
}
