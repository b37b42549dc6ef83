/*
 * Robolectric tests of the main menu screen: its banner, the disclaimer and rate dialogs, the
 * fetched list of other apps, and where each menu button leads. Dialogs are read as the latest one
 * Robolectric has seen. The disclaimer flag and the rate count live in the app's preference store,
 * so tests seed them before starting the screen. Started screens are checked through the intents
 * that taps or dialog buttons fire.
 */
package com.dravivio.gujaratistatus

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dravivio.gujaratistatus.activity.ExitActivity
import com.dravivio.gujaratistatus.activity.HomeActivity
import com.dravivio.gujaratistatus.activity.MainHomeActivity
import com.dravivio.gujaratistatus.activity.TextActivity
import com.dravivio.gujaratistatus.activity.WallpaperActivity
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.dravivio.gujaratistatus.utilsfile.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class MainMenuTest : AppTest() {

    /**
     * Looked up on each use, so every read goes through getInstance with the current application.
     */
    private val prefs get() = AppPreferences.getInstance(app)
    /**
     * Null when no dialog has been shown yet. Getting the same object back after a restart shows
     * that no new dialog was opened.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun message(dialog: AlertDialog?) = dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Taps the menu button that shows [label]. */
    private fun tap(activity: Activity, label: String) {
        // Depth-first search from the window's root view for the first TextView whose text equals
        // the label. A label that is not on screen makes the !! below throw.
        fun find(view: View): View? = if (view is TextView && view.text == label) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(activity.window.decorView)!!.performClick()
    }

    @Test
    fun menuShowsBannerAndDisclaimerUntilOk() {
        val home = start(MainHomeActivity::class.java)
        idle()
        // the Facebook banner reports no fill, and the AdMob banner takes its place
        val banner = home.findViewById<LinearLayout>(R.id.layoutAdv)
        assertEquals(1, banner.childCount)
        assertTrue(banner.getChildAt(0) is com.google.android.gms.ads.AdView)
        val disclaimer = dialog()
        assertTrue(message(disclaimer).startsWith("All videos/images"))
        disclaimer!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After OK the disclaimer stays away: starting the menu again leaves the old dialog as the
        // latest one.
        start(MainHomeActivity::class.java)
        assertSame(disclaimer, dialog())
    }

    @Test
    fun ratePromptEverySixthLaunchUntilRated() {
        // A disclaimer flag of 1 keeps the disclaimer from showing, so only the rate prompt can
        // appear here.
        prefs.put(AppPreferences.disclaimerKey(), 1)
        // Traced with the count seeded at 4: the first start shows no dialog, the second shows the
        // rate prompt, and the count read back after load is 0 again.
        prefs.put(AppPreferences.rateCountKey(), 4)
        start(MainHomeActivity::class.java)
        assertEquals(null, dialog())
        val home = start(MainHomeActivity::class.java)
        val rate = dialog()
        assertTrue(message(rate).startsWith("If you are enjoying"))
        prefs.load()
        assertEquals(0, AppPreferences.rateCount())
        // The positive button opens the store page for this package through a market URI.
        rate!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("market://details?id=com.dravivio.gujaratistatus", opened(home)!!.dataString)
        // Once rated, the prompt stays off. Even with the count at 5, a new launch opens no
        // dialog, keeps the count at 5 and reports rating as disabled.
        prefs.put(AppPreferences.rateCountKey(), 5)
        start(MainHomeActivity::class.java)
        prefs.load()
        assertEquals(false, AppPreferences.rateEnabled())
        assertEquals(5, AppPreferences.rateCount())
        assertSame(rate, dialog())
    }

    @Test
    fun moreAppsFetchedOnlyWhileTheListHoldsAtMostOne() {
        start(MainHomeActivity::class.java)
        // The list is filled in the background, so the test waits for its three entries.
        waitUntil { AppConfig.categories().size == 3 }
        assertEquals("Sample Quotes", AppConfig.categories()[0]["name"])
        assertTrue(AppConfig.categories()[0]["icon"]!!.endsWith("/files/orange.png"))
        // A second start, with three entries already held, must not fetch again. The sleep and
        // idle give any further fetch time to land before the size is checked.
        start(MainHomeActivity::class.java)
        Thread.sleep(500)
        idle()
        assertEquals(3, AppConfig.categories().size)
    }

    @Test
    fun menuButtonsOpenTheirScreensAfterTheAdStep() {
        // The disclaimer is marked as seen, so no dialog covers the buttons being tapped.
        prefs.put(AppPreferences.disclaimerKey(), 1)
        val home = start(MainHomeActivity::class.java)
        val screens = mapOf("Video Status" to HomeActivity::class.java, "Text Status" to TextActivity::class.java,
            "Wallpapers" to WallpaperActivity::class.java)
        for ((label, screen) in screens) {
            // Each tap is judged by the screen that opened(home) reports as started.
            tap(home, label)
            assertEquals(screen.name, opened(home)!!.component!!.className)
        }
        // Back from the menu leads to the exit screen.
        home.onBackPressed()
        assertEquals(ExitActivity::class.java.name, opened(home)!!.component!!.className)
        tap(home, "Rate Us")
        assertEquals("market://details?id=com.dravivio.gujaratistatus", opened(home)!!.dataString)
        tap(home, "Share App")
        // Share goes through a chooser: the real share intent sits inside it as EXTRA_INTENT, and
        // its text carries the store link.
        val share = opened(home)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=com.dravivio.gujaratistatus"))
        tap(home, "More Apps")
        // Only the action is pinned for More Apps, not its target.
        assertEquals(Intent.ACTION_VIEW, opened(home)!!.action)
    }
}
