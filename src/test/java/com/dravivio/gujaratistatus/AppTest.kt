package com.dravivio.gujaratistatus

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.dravivio.gujaratistatus.download.LatestFragment
import com.dravivio.gujaratistatus.download.PopularFragment
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.io.File
import java.time.Duration

/** What the tests share: the stub server, a fresh app state, and waiting for the server's answers. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshState() {
        server
        AppConfig.setUserToken(TOKEN)
        AppConfig.adCounter = 1
        AppConfig.getVideoList().clear()
        AppConfig.popularVideoList.clear()
        LatestFragment.pageNumber = 1
        LatestFragment.loadedCount = 0
        PopularFragment.page = 1
        PopularFragment.itemsInBatch = 0
        AppConfig.textList.clear()
        AppConfig.getWallpaperList().clear()
        AppConfig.categories().clear()
    }

    /** Runs the main looper (its clock too) until [done] holds, while Volley's threads reach the server. */
    fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /** The screen [from] opened last, or null; ad steps run first. */
    fun opened(from: Activity) = idle().let { shadowOf(from).nextStartedActivity }

    /** Taps row [pos] of [list] as a user would, scrolled into view first. */
    fun tap(list: RecyclerView, pos: Int) {
        list.scrollToPosition(pos)
        idle()
        list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
    }

    private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var network: NetworkInfo? = null

    fun offline() {
        network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
    }

    fun online() = shadowOf(connectivity).setActiveNetworkInfo(network)

    companion object {
        const val TOKEN = "sampletoken123"
        val server: StubServer by lazy { StubServer.start(8321, File("stubs/server/data")) }
    }
}
