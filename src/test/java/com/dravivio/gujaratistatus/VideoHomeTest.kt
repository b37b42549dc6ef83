/*
 * Robolectric tests of the video home screen: a three-page pager of latest, popular and downloaded
 * videos, kept in step with a bottom bar and a title. Latest and popular videos load page by page
 * from the server into AppConfig's lists, which outlive each screen. So a reopened screen
 * reattaches the kept list and goes on paging from it. A page request that fails, made to fail
 * here by setting an expired user token, must be asked for again on the next scroll to the end.
 * The downloads page lists the mp4 files in the app's folder on external storage.
 */
package com.dravivio.gujaratistatus

import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dravivio.gujaratistatus.activity.HomeActivity
import com.dravivio.gujaratistatus.activity.SearchActivity
import com.dravivio.gujaratistatus.activity.VideoViewActivity
import com.dravivio.gujaratistatus.download.DownloadFragment
import com.dravivio.gujaratistatus.download.LatestFragment
import com.dravivio.gujaratistatus.download.PopularFragment
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class VideoHomeTest : AppTest() {

    /**
     * Finds the attached fragment of the given class in the activity's fragment manager. first
     * throws if none is attached.
     */
    private fun <T : Fragment> HomeActivity.page(type: Class<T>) = supportFragmentManager.fragments.filterIsInstance(type).first()
    /**
     * Visibility of a page's connection panel. The panel is shown when the page is offline, and on
     * the downloads page when there is no folder.
     */
    private fun Fragment.panel() = view!!.findViewById<View>(R.id.layoutConnection).visibility
    /**
     * Selects the popular tab, then returns the popular fragment.
     */
    private fun HomeActivity.popular() = also { findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.nav_popular }
        .page(PopularFragment::class.java)
    /**
     * Eleven items is the first page: six videos, one ad row, then four more videos.
     */
    private fun latestLoaded(): HomeActivity = start(HomeActivity::class.java).also { waitUntil { AppConfig.getVideoList().size == 11 } }

    @Test
    fun pagerTitleAndBottomBarFollowEachOther() {
        val home = start(HomeActivity::class.java)
        val pager = home.findViewById<ViewPager>(R.id.view_pager)
        val bar = home.findViewById<BottomNavigationView>(R.id.bottom_navigation_view)
        val title = home.findViewById<TextView>(R.id.title)
        // Bar and pager follow each other both ways. Selecting the popular item moves the pager to
        // 1, and moving the pager to 2 selects the downloads item. The title follows the page in
        // each case.
        assertEquals(3, pager.adapter!!.count)
        assertEquals("Latest Status", title.text)
        bar.selectedItemId = R.id.nav_popular
        assertEquals(1, pager.currentItem)
        assertEquals("Popular Status", title.text)
        pager.currentItem = 2
        assertEquals(R.id.nav_downloads, bar.selectedItemId)
        assertEquals("My Downloads", title.text)
        // openSearch is called directly, with the pager as its view argument.
        home.openSearch(pager)
        assertEquals(SearchActivity::class.java.name, opened(home)!!.component!!.className)
        // The menu button finishes the home screen.
        home.findViewById<View>(R.id.btnMenu).performClick()
        assertTrue(home.isFinishing)
    }

    @Test
    fun latestPagesVideosWithAnAdRowAfterEverySixAndAsksForTheNextPageOnceAtTheEnd() {
        val latest = latestLoaded().page(LatestFragment::class.java)
        val list = AppConfig.getVideoList()
        // Ids run down from 14, so the newest video comes first. An ad row sits at index 6, after
        // six videos.
        assertEquals(listOf("14", "13", "12", "11", "10", "9"), list.take(6).map { it.videoId })
        assertEquals(2, list[6].viewType)
        assertEquals(11, latest.recyclerView!!.adapter!!.itemCount)
        // Once the first page is in, loading reads true. The waits below rely on it reading true
        // again after each page request ends, whether or not it failed.
        latest.recyclerView!!.scrollBy(0, 10)
        assertTrue(latest.loading)
        // a page that fails is asked for again on the next scroll to the end
        AppConfig.setUserToken("expired")
        // With the token rejected, the scroll to the end asks for page 2 and fails, adding nothing
        // to the list.
        latest.recyclerView!!.scrollBy(0, 100_000)
        waitUntil { latest.loading }
        AppConfig.setUserToken(TOKEN)
        // Scrolling back a little and down again reaches the end anew, so page 2 is asked for once
        // more.
        latest.recyclerView!!.scrollBy(0, -10)
        latest.recyclerView!!.scrollBy(0, 100_000)
        waitUntil { latest.loading }
        // page 2 holds the last four videos; the ad count runs on across pages
        assertEquals(16, list.size)
        assertEquals(listOf(6, 13), list.indices.filter { list[it].viewType == 2 })
        // pageNumber reads 3 after one first page, one failed request and one good second page.
        assertEquals(3, LatestFragment.pageNumber)
        assertEquals(16, latest.recyclerView!!.adapter!!.itemCount)
    }

    @Test
    fun latestTapOpensDetailAndEverySecondTapGoesThroughTheAdStep() {
        val home = latestLoaded()
        val grid = home.page(LatestFragment::class.java).recyclerView!!
        // Tap 1 opens video 13 at once, with its name and link as extras.
        tap(grid, 1)
        val detail = shadowOf(home).nextStartedActivity
        assertEquals("13", detail.getStringExtra("videoId"))
        assertEquals("Garba Night", detail.getStringExtra("VideoName"))
        assertTrue(detail.getStringExtra("VideoLink")!!.endsWith("/files/sample.mp4"))
        // Taps alternate as on the text list: this one starts nothing directly and reaches video
        // 14 only through opened(home). The next tap opens video 12 at once again.
        tap(grid, 0)
        assertNull(shadowOf(home).nextStartedActivity)
        assertEquals("14", opened(home)!!.getStringExtra("videoId"))
        tap(grid, 2)
        assertEquals("12", shadowOf(home).nextStartedActivity.getStringExtra("videoId"))
    }

    @Test
    fun latestOfflineShowsRetryAndTheKeptListIsReattached() {
        offline()
        // When offline, the latest page shows its connection panel as soon as it is attached.
        val latest = start(HomeActivity::class.java).page(LatestFragment::class.java)
        assertEquals(View.VISIBLE, latest.panel())
        online()
        // Retry hides the panel at once and then loads the first eleven items.
        latest.view!!.findViewById<View>(R.id.txtRetry).performClick()
        assertEquals(View.GONE, latest.panel())
        waitUntil { AppConfig.getVideoList().size == 11 }
        // A new home screen shows the eleven kept items without waiting for a load.
        val again = start(HomeActivity::class.java).page(LatestFragment::class.java)
        assertEquals(11, again.recyclerView!!.adapter!!.itemCount)
        // paging goes on from the kept pages
        again.recyclerView!!.scrollBy(0, 100_000)
        waitUntil { again.loading }
        assertEquals(16, AppConfig.getVideoList().size)
    }

    @Test
    fun popularShowsMostDownloadedApartFromLatest() {
        // Popular fills its own list, with video rows ordered by downloads from high to low. The
        // latest list is left at its eleven items, newest first.
        val home = latestLoaded()
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation_view).selectedItemId = R.id.nav_popular
        waitUntil { AppConfig.popularVideoList.size == 11 }
        val downloads = AppConfig.popularVideoList.filter { it.viewType == 1 }.map { it.downloads.toInt() }
        assertEquals(downloads.sortedDescending(), downloads)
        assertEquals("14", AppConfig.getVideoList()[0].videoId)
        assertEquals(11, AppConfig.getVideoList().size)
        // The first popular row opens the detail for the first video in the popular list.
        tap(home.page(PopularFragment::class.java).listPopular!!, 0)
        assertEquals(AppConfig.popularVideoList[0].videoId, shadowOf(home).nextStartedActivity.getStringExtra("videoId"))
    }

    @Test
    fun popularOpenedAgainGoesOnFromTheKeptPagesAndAsksAgainForAFailedOne() {
        // The first screen loads popular page 1, and the second screen reattaches that page.
        start(HomeActivity::class.java).popular()
        waitUntil { AppConfig.popularVideoList.size == 11 }
        val popular = start(HomeActivity::class.java).popular()
        val grid = popular.listPopular!!
        // As on the latest page, the failed request must leave canLoadMore true again. The next
        // scroll to the end then brings the list to sixteen.
        AppConfig.setUserToken("expired")
        grid.scrollBy(0, 100_000)
        waitUntil { popular.canLoadMore }
        AppConfig.setUserToken(TOKEN)
        grid.scrollBy(0, -10)
        grid.scrollBy(0, 100_000)
        waitUntil { popular.canLoadMore }
        assertEquals(16, AppConfig.popularVideoList.size)
        // After the final scroll, position 15, the last of sixteen, is laid out and canLoadMore
        // turns true again.
        grid.scrollBy(0, 100_000)
        assertNotNull(grid.findViewHolderForAdapterPosition(15))
        waitUntil { popular.canLoadMore }
    }

    @Test
    fun myDownloadsListsTheDownloadFolderAndPlaysAFile() {
        // Seven mp4 files are written into the app's download folder on external storage.
        val folder = File(Environment.getExternalStorageDirectory(), AppConfig.folderName())
        folder.mkdirs()
        (1..7).forEach { File(folder, "$it.mp4").writeText("video") }
        val home = start(HomeActivity::class.java)
        home.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        idle()
        val downloads = home.page(DownloadFragment::class.java)
        val grid = downloads.view!!.findViewById<RecyclerView>(R.id.listDownload)
        assertEquals(View.GONE, downloads.panel())
        // Traced: seven files make eight items, with an ad row of view type 2 at index 6, after
        // six files.
        assertEquals(8, grid.adapter!!.itemCount)
        assertEquals(2, grid.adapter!!.getItemViewType(6))
        // Tapping a file plays it: the player gets the full path as url and the bare file name as
        // name.
        tap(grid, 0)
        val play = shadowOf(home).nextStartedActivity
        assertEquals(VideoViewActivity::class.java.name, play.component!!.className)
        val file = File(play.getStringExtra("url")!!)
        assertEquals(folder, file.parentFile)
        assertEquals(file.name, play.getStringExtra("name"))
    }

    @Test
    fun myDownloadsWithoutAFolderShowsTheEmptyPanel() {
        val home = start(HomeActivity::class.java)
        home.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        idle()
        // With no download folder, the downloads page shows its panel.
        assertEquals(View.VISIBLE, home.page(DownloadFragment::class.java).panel())
    }
}
