/*
 * Robolectric tests of the text status list and its detail screen. A loaded list holds nine rows,
 * read back through AppConfig.textList: six texts, one type-2 row, then two more texts. Each tap
 * either starts the detail at once or goes first through an ad step counted by
 * AppConfig.adCounter.
 */
package com.dravivio.gujaratistatus

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dravivio.gujaratistatus.activity.TextActivity
import com.dravivio.gujaratistatus.activity.TextDetailsActivity
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class TextStatusTest : AppTest() {

    private fun TextActivity.list() = findViewById<RecyclerView>(R.id.listLatest)

    /**
     * Starts the list screen and returns it once nine rows are bound.
     */
    private fun loaded() = start(TextActivity::class.java).also { s -> waitUntil { s.list().adapter?.itemCount == 9 } }

    @Test
    fun tapOnTextOpensItsDetail() {
        loaded()
        // opened again, the screen lists each text once
        val screen = loaded()
        // After two loads the rows still read six texts, a type-2 row and two texts, with no
        // second copy appended.
        assertEquals(listOf(1, 1, 1, 1, 1, 1, 2, 1, 1), AppConfig.textList.map { it.type })
        // Row 7 is the first text after the type-2 row, and its detail shows that text.
        tap(screen.list(), 7)
        val intent = opened(screen)!!
        assertEquals(TextDetailsActivity::class.java.name, intent.component!!.className)
        val detail = Robolectric.buildActivity(TextDetailsActivity::class.java, intent).setup().get()
        assertEquals("Happy Navratri to all!", detail.findViewById<TextView>(R.id.txtMessage).text.toString())
        detail.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(detail.isFinishing)
    }

    @Test
    fun offlineShowsRetryThatLoadsOnceOnline() {
        // When offline, the screen shows the connection panel and loads nothing into the shared
        // list.
        offline()
        val screen = start(TextActivity::class.java)
        idle()
        val panel = screen.findViewById<View>(R.id.layoutConnection)
        assertEquals(View.VISIBLE, panel.visibility)
        assertTrue(AppConfig.textList.isEmpty())
        online()
        // Retry hides the panel at once and starts a load that fills the nine rows.
        screen.findViewById<View>(R.id.txtRetry).performClick()
        assertEquals(View.GONE, panel.visibility)
        waitUntil { screen.list().adapter?.itemCount == 9 }
    }

    @Test
    fun everySecondTapGoesThroughAdStep() {
        val screen = loaded()
        // Traced: the first tap leaves adCounter at 2 and starts the detail at once with pos 0.
        // The second leaves it at 1 and starts nothing directly; the intent for pos 1 is reached
        // only through opened(screen).
        screen.onItemClick(0)
        assertEquals(2, AppConfig.adCounter)
        assertEquals(0, shadowOf(screen).nextStartedActivity.getIntExtra("pos", -1))
        screen.onItemClick(1)
        assertEquals(1, AppConfig.adCounter)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertEquals(1, opened(screen)!!.getIntExtra("pos", -1))
    }
}
