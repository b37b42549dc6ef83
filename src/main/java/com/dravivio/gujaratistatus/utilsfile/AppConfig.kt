package com.dravivio.gujaratistatus.utilsfile

import android.content.Context
import android.net.ConnectivityManager
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * The app's settings and the state its screens share.
 */
object AppConfig {

    // The web API: a setting that points at this machine, where the stub server (stubs/server) listens
    var baseUrl = "http://localhost:8321/"
    val videoListPath = "api/videos"
    val textUrl = "api/texts"
    fun getWallpaperEndpoint() = "api/wallpapers"
    fun categoriesPath() = "api/apps"
    fun reportPath() = "api/report"
    fun logPath() = "api/log"

    var categoryName = "gujarati"
    fun reportCategoryKey() = categoryName

    // The day's token read on launch, sent with every request
    var secureToken = ""
        private set
    private var apiKey: String? = null

    fun setUserToken(token: String) {
        secureToken = token
    }

    fun setApiKey(key: String?) {
        apiKey = key
    }

    fun appId() = "ca-app-pub-3940256099942544~3347511713"
    fun nativeAdId() = "ca-app-pub-3940256099942544/2247696110"
    val adMobBannerId = "ca-app-pub-3940256099942544/6300978111"
    val interstitialAdUnitId = "ca-app-pub-3940256099942544/1033173712"
    val facebookBannerId = "YOUR_FACEBOOK_BANNER_ID"
    val facebookInterstitialId = "YOUR_FACEBOOK_INTERSTITIAL_ID"

    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    // Taps on list items, shared by every list screen: at 2 the tap goes through an interstitial
    var adCounter = 1

    // The folder DetailActivity downloads into and DownloadFragment lists, under external storage
    fun folderName() = "GujaratiStatus"

    private val latestVideos = ArrayList<VideoItem>()
    fun getVideoList() = latestVideos
    val popularVideoList = ArrayList<VideoItem>()
    val textList = ArrayList<TextItem>()
    private val wallpapers = ArrayList<WallpaperItem>()
    fun getWallpaperList() = wallpapers
    // The "more apps" list: name, store_link and icon of each
    private val moreApps = ArrayList<HashMap<String, String>>()
    fun categories() = moreApps
    private val unifiedNativeAds = ArrayList<UnifiedNativeAd>()
    fun nativeAds() = unifiedNativeAds

    // Positions the screens save when they open an item
    private var lastPosition = 0
    fun getLastPosition() = lastPosition
    fun setLastPosition(position: Int) {
        lastPosition = position
    }
    var currentPosition = 0
    var selectedPosition = 0
}
