/*
 * Robolectric tests of the video search screen: live typing, submitted queries and the offline
 * panel. Results arrive asynchronously, so each check waits for the grid's adapter or a panel to
 * change, or idles after a pause.
 */
package com.dravivio.gujaratistatus

import android.view.View
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.dravivio.gujaratistatus.activity.DetailActivity
import com.dravivio.gujaratistatus.activity.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SearchTest : AppTest() {

    @Test
    fun typedQueryOfFourOrMoreFindsVideosAndATapOpensOne() {
        val search = start(SearchActivity::class.java)
        val query = search.findViewById<SearchView>(R.id.searchView)
        val grid = search.findViewById<RecyclerView>(R.id.listLatest)
        // Three letters are too few: after a pause and idle the grid still has no adapter.
        query.setQuery("gar", false)
        Thread.sleep(300)
        idle()
        assertNull(grid.adapter)
        // The mixed-case gArBa still finds both Garba titles. With five letters the results arrive
        // later and are waited for.
        query.setQuery("gArBa", false)
        waitUntil { grid.adapter != null }
        assertEquals(listOf("Garba Night", "Navratri Garba"), search.videoList.map { it.displayName })
        // Position 1 is the second result, and its video id reaches the detail screen as a string.
        tap(grid, 1)
        val detail = shadowOf(search).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("3", detail.getStringExtra("videoId"))
    }

    @Test
    fun submittedQueryShowsNoRecordOrOfflinePanel() {
        val search = start(SearchActivity::class.java)
        val query = search.findViewById<SearchView>(R.id.searchView)
        val noRecord = search.findViewById<View>(R.id.layoutNorecord)
        // A submitted query with no match shows the no-record panel.
        query.setQuery("zz", true)
        waitUntil { noRecord.visibility == View.VISIBLE }
        // When offline, a submitted query hides that panel and shows the connection panel at once,
        // with no wait.
        offline()
        query.setQuery("Garba", true)
        assertEquals(View.GONE, noRecord.visibility)
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.layoutConnection).visibility)
    }
}
