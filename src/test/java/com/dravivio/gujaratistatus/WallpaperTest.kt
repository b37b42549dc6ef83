/*
 * Robolectric tests of the wallpaper grid and its detail pager. The detail pager saves an image as
 * a JPEG file or sets it as the device wallpaper. The detail screen is built from an intent
 * carrying a position in the shared wallpaper list, so each detail test first loads the grid. The
 * failure test edits that list's image URLs in place to make a load or a write fail. Saved files
 * go to a GujaratiWallpaper folder on external storage.
 */
package com.dravivio.gujaratistatus

import android.app.WallpaperManager
import android.content.Intent
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dravivio.gujaratistatus.activity.WallpaperActivity
import com.dravivio.gujaratistatus.activity.WallpaperDetailActivity
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class WallpaperTest : AppTest() {

    private fun grid(screen: WallpaperActivity) = screen.findViewById<RecyclerView>(R.id.listLatest)

    /**
     * Starts the grid screen and returns it once nine rows are bound: six wallpapers, one type-2
     * row, then two more wallpapers.
     */
    private fun loaded() = start(WallpaperActivity::class.java).also { s -> waitUntil { grid(s).adapter?.itemCount == 9 } }

    private fun detail(intent: Intent) = Robolectric.buildActivity(WallpaperDetailActivity::class.java, intent).setup().get()

    /**
     * Loads the grid, then builds the detail screen opened at the given position of the kept list.
     */
    private fun detailAt(pos: Int) = loaded().let { detail(Intent(it, WallpaperDetailActivity::class.java).putExtra("pos", pos)) }

    @Test
    fun tapOpensDetailAtThatPosition() {
        loaded()
        // opened again, the screen lists each wallpaper once
        val screen = loaded()
        assertEquals(listOf(1, 1, 1, 1, 1, 1, 2, 1, 1), AppConfig.getWallpaperList().map { it.type })
        val spans = (grid(screen).layoutManager as GridLayoutManager).spanSizeLookup
        // The type-2 row at index 6 spans two columns, where a wallpaper spans one.
        assertEquals(listOf(1, 2), listOf(spans.getSpanSize(5), spans.getSpanSize(6)))
        tap(grid(screen), 7)
        val intent = opened(screen)!!
        assertEquals(WallpaperDetailActivity::class.java.name, intent.component!!.className)
        // The tapped position travels as pos and becomes the pager's current page.
        assertEquals(7, intent.getIntExtra("pos", -1))
        assertEquals(7, detail(intent).findViewById<ViewPager>(R.id.pager).currentItem)
    }

    @Test
    fun adPagesHideMenuAndBackFinishes() {
        val detail = detailAt(7)
        val pager = detail.findViewById<ViewPager>(R.id.pager)
        val menu = detail.findViewById<View>(R.id.menu_red)
        // The menu hides on the type-2 page at 6 and shows again on the wallpaper at 5.
        pager.currentItem = 6
        assertEquals(View.GONE, menu.visibility)
        pager.currentItem = 5
        assertEquals(View.VISIBLE, menu.visibility)
        detail.findViewById<View>(R.id.layoutBack).performClick()
        assertTrue(detail.isFinishing)
    }

    @Test
    fun downloadSavesJpeg() {
        val folder = File(Environment.getExternalStorageDirectory(), "GujaratiWallpaper")
        val detail = detailAt(1)
        detail.findViewById<View>(R.id.lblDownload).performClick()
        // The download runs in the background; exactly one non-empty .jpg must appear.
        waitUntil { folder.listFiles()?.isNotEmpty() == true }
        val file = folder.listFiles()!!.single()
        assertTrue(file.name.endsWith(".jpg") && file.length() > 0)
    }

    @Test
    fun failedLoadOrWriteIsToldAndClosesTheDialog() {
        val detail = detailAt(1)
        // Pointing item 1 at a missing file makes Set fail to load. The dialog closes and a toast
        // reports the failure.
        AppConfig.getWallpaperList()[1].setImage(AppConfig.baseUrl + "files/missing.jpg")
        detail.findViewById<View>(R.id.lblSet).performClick()
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals("Image could not be loaded.", ShadowToast.getTextOfLatestToast())
        // a file where the folder should be: nothing can be written
        File(Environment.getExternalStorageDirectory(), "GujaratiWallpaper").writeText("")
        // Item 1 gets item 0's working image back, so only the write can fail.
        AppConfig.getWallpaperList()[1].setImage(AppConfig.getWallpaperList()[0].getImage())
        detail.findViewById<View>(R.id.lblDownload).performClick()
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertEquals("Image could not be saved.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setMakesItTheDeviceWallpaper() {
        // The shadow WallpaperManager keeps the bitmap that was set. A bitmap for the system flag
        // shows that Set went through.
        val manager = shadowOf(WallpaperManager.getInstance(app))
        detailAt(2).findViewById<View>(R.id.lblSet).performClick()
        waitUntil { manager.getBitmap(WallpaperManager.FLAG_SYSTEM) != null }
    }
}
