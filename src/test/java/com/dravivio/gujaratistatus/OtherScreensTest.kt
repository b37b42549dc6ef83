/*
 * Robolectric tests for the smaller screens: the privacy policy page, the exit screen with its
 * grid of other apps and its buttons, and the video player. The exit grid shows the list of other
 * apps that the main menu fetches, so that test starts the menu and waits for three entries before
 * opening the exit screen. Started screens are read from the shadow activity's next started
 * intent.
 */
package com.dravivio.gujaratistatus

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.dravivio.gujaratistatus.activity.ExitActivity
import com.dravivio.gujaratistatus.activity.MainHomeActivity
import com.dravivio.gujaratistatus.activity.PrivacyPolicyActivity
import com.dravivio.gujaratistatus.activity.VideoViewActivity
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

class OtherScreensTest : AppTest() {

    @Test
    fun privacyPolicyLoadsPageWithBanner() {
        val screen = start(PrivacyPolicyActivity::class.java)
        idle()
        val web = screen.findViewById<WebView>(R.id.webview1)
        // The shadow keeps the last URL passed to the WebView, and that URL is all that is
        // checked.
        assertEquals("http://policy.example/privacy/gujarativs/index.php", shadowOf(web).lastLoadedUrl)
        val ads = screen.findViewById<ViewGroup>(R.id.layoutAdv)
        // As on the main menu, the banner slot ends up holding the AdMob view alone.
        assertEquals(1, ads.childCount)
        assertTrue(ads.getChildAt(0) is AdView)
    }

    @Test
    fun exitGridTapOpensStoreLink() {
        // The exit grid shows what the menu fetched, so the menu is started first and its fetch
        // awaited.
        start(MainHomeActivity::class.java)
        waitUntil { AppConfig.categories().size == 3 }
        val screen = start(ExitActivity::class.java)
        val grid = screen.findViewById<RecyclerView>(R.id.listAdv)
        idle()
        assertEquals(3, grid.adapter!!.itemCount)
        // Position 1 is the second fetched app. Tapping it opens that app's Play Store page as a
        // plain VIEW intent.
        val cell = grid.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Sample Shayari", cell.findViewById<TextView>(R.id.txtName).text.toString())
        tap(grid, 1)
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.two", intent.dataString)
    }

    @Test
    fun exitButtons() {
        val rate = start(ExitActivity::class.java)
        rate.findViewById<View>(R.id.lblRate).performClick()
        // Rate opens this app's store page, and Exit then finishes the screen.
        assertEquals("market://details?id=com.dravivio.gujaratistatus", shadowOf(rate).nextStartedActivity.dataString)
        rate.findViewById<View>(R.id.lblExit).performClick()
        assertTrue(rate.isFinishing)
        // Cancel and the back button behave alike: each returns to the main menu and finishes the
        // exit screen. A fresh screen is started for each button because the screen before it is
        // already finishing.
        for (button in listOf(R.id.lblCancel, R.id.btnBack)) {
            val screen = start(ExitActivity::class.java)
            screen.findViewById<View>(button).performClick()
            assertEquals(MainHomeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun videoViewPlaysUrlTitledByName() {
        // The player reads the file path from the url extra and its title from the name extra.
        val intent = Intent(app, VideoViewActivity::class.java).putExtra("url", "/sdcard/GujaratiStatus/a.mp4").putExtra("name", "a.mp4")
        val screen = Robolectric.buildActivity(VideoViewActivity::class.java, intent).setup().get()
        assertEquals("a.mp4", screen.findViewById<TextView>(R.id.title).text.toString())
        val video = shadowOf(screen.findViewById<VideoView>(R.id.videoView))
        assertEquals("/sdcard/GujaratiStatus/a.mp4", video.videoPath)
        // The prepared callback is fired by hand with no MediaPlayer, and playback must then be
        // started.
        video.onPreparedListener.onPrepared(null)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
    }
}
