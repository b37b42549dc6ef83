/*
 * Shows a two-column grid of wallpapers fetched from the server and opens the detail screen when
 * one is tapped, sometimes after an interstitial ad. loadWallpapers posts a request, refills the
 * shared AppConfig wallpaper list with image items and an ad placeholder after each six, and hands
 * that list to WallpaperAdapter. onItemClick records the index, then either opens the detail at
 * once or shows an interstitial whose close callback opens it. A Facebook banner is placed in the
 * ad layout, and an AdMob banner replaces it if the Facebook one fails.
 */
package com.dravivio.gujaratistatus.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.Volley
import com.android.volley.Request
import com.android.volley.Response
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.adapter.WallpaperAdapter
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.dravivio.gujaratistatus.utilsfile.MyApplication
import com.dravivio.gujaratistatus.utilsfile.VideoListRequest
import com.dravivio.gujaratistatus.utilsfile.WallpaperItem
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdRequest
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class WallpaperActivity : AppCompatActivity() {

    var recyclerView: RecyclerView? = null
    private var retryText: TextView? = null
    private var connectionLayout: RelativeLayout? = null
    var adLayout: LinearLayout? = null
    var progressDialog: ProgressDialog? = null
    /**
     * Wallpapers added since the last ad placeholder; each response starts it again at 0.
     */
    var itemCount = 0
    var context: Context? = null
    /**
     * Index of the last tapped item; it is kept in a field because openDetail often runs later
     * from an ad's close callback, which receives no index.
     */
    private var position = 0
    private var interstitialAd: InterstitialAd? = null
    private var interstitialGoogleAd: com.google.android.gms.ads.InterstitialAd? = null
    private var adRequest: AdRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallpaper)
        context = this@WallpaperActivity
        // Both interstitials are created and start loading here, before any tap, so one may be
        // ready when onItemClick checks it; neither is loaded again after it has been shown.
        setupFacebookInterstitial()
        setupGmsAds()
        connectionLayout = findViewById(R.id.layoutConnection)
        recyclerView = findViewById(R.id.listLatest)
        retryText = findViewById(R.id.txtRetry)
        adLayout = findViewById(R.id.layoutAdv)
        val gridLayoutManager =
            GridLayoutManager(context, 2, LinearLayoutManager.VERTICAL, false)
        // Full-width ad rows only line up because this lookup's period of 7 matches the
        // six-wallpapers-then-placeholder pattern built in loadWallpapers.
        gridLayoutManager.setSpanSizeLookup(SpanSizeLookup())
        recyclerView?.layoutManager = gridLayoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage("Loading Data")
        progressDialog?.setCancelable(false)
        retryText?.setOnClickListener { loadWallpapers() }
        // Banners are only requested when the network is up; offline the ad layout keeps whatever
        // the layout file put there.
        if (AppConfig.isNetworkAvailable(this)) {
            adLayout?.removeAllViews()
            val adView = AdView(
                this, AppConfig.facebookBannerId,
                AdSize.BANNER_HEIGHT_50
            )
            adLayout?.addView(adView)
            adView.setAdListener(object : AdListener {
                // A failed Facebook banner is swapped for an AdMob smart banner with the AdMob
                // unit id, so the slot shows one provider at a time.
                override fun onError(ad: com.facebook.ads.Ad, adError: AdError) {
                    adLayout?.removeAllViews()
                    val adView = com.google.android.gms.ads.AdView(this@WallpaperActivity)
                    adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER)
                    adView.setAdUnitId(AppConfig.adMobBannerId)
                    adLayout?.addView(adView)
                    val adRequest = AdRequest.Builder().build()
                    adView.loadAd(adRequest)
                }

                override fun onAdLoaded(ad: com.facebook.ads.Ad) {}
                override fun onAdClicked(ad: com.facebook.ads.Ad) {}
                override fun onLoggingImpression(ad: com.facebook.ads.Ad) {}
            })
            adView.loadAd()
        }
        loadWallpapers()
    }

    // Every seventh cell (the ad row) spans both columns.
    internal class SpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(i: Int): Int {
            // Example: indices 0–5 are wallpapers with span 1, index 6 gives (6 + 1) % 7 == 0 and
            // spans 2, then index 13 is the next full-width row.
            return if ((i + 1) % 7 == 0) 2 else 1
        }
    }

    /**
     * Only calls onBackPressed, which this class does not override, so the tap just leaves the
     * screen.
     */
    fun openSearch(v: View) {
        onBackPressed()
    }

    private fun loadWallpapers() {
        // Offline, nothing is requested and the connection layout is shown; its retry text calls
        // this method again.
        if (AppConfig.isNetworkAvailable(context!!)) {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()
            val url = AppConfig.baseUrl + AppConfig.getWallpaperEndpoint()
            val params: MutableMap<String?, String?> =
                HashMap<String?, String?>()
            // The request is a POST whose form fields are the category name and the secure token
            // from AppConfig.
            params["category_name"] = AppConfig.categoryName
            params["secure_token_key"] = AppConfig.secureToken
            val request = object : VideoListRequest(
                Request.Method.POST, url, params,
                Response.Listener<JSONObject> { response ->
                    try {
                        // Each element of "data" must have an "image" string; a missing key throws
                        // JSONException and ends the loop early.
                        val jsonArray = response.getJSONArray("data")
                        // Refilled, so opening the screen again lists each wallpaper once
                        AppConfig.getWallpaperList().clear()
                        itemCount = 0
                        for (i in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val item = WallpaperItem()
                            item.setImage(jsonObject.getString("image"))
                            // Type 1 marks a real wallpaper; type 2 marks an ad placeholder, which
                            // the detail screen checks to hide its menu.
                            item.setType(1)
                            AppConfig.getWallpaperList().add(item)
                            itemCount++
                            // After every six wallpapers an ad placeholder is inserted.
                            if (itemCount == 6) {
                                val adItem = WallpaperItem()
                                adItem.setType(2)
                                AppConfig.getWallpaperList().add(adItem)
                                itemCount = 0
                            }
                        }
                        // A new adapter is built on each successful response over the same shared
                        // list that WallpaperDetailActivity pages through.
                        recyclerView?.adapter = WallpaperAdapter(
                            context!!, AppConfig.getWallpaperList()
                        )
                        progressDialog?.dismiss()
                    } catch (e: JSONException) {
                        // On bad JSON only the dialog is closed; the adapter is not replaced, even
                        // though the shared list may already have been cleared.
                        progressDialog?.dismiss()
                    }
                },
                Response.ErrorListener { progressDialog?.dismiss() }) {
            }
            // Caching is off, so every call fetches the list from the server again.
            request.setShouldCache(false)

            // add the request object to the queue to be executed
            Volley.newRequestQueue(context!!).add(request)
        } else {
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    private fun setupGmsAds() {
        interstitialGoogleAd = com.google.android.gms.ads.InterstitialAd(MyApplication.getInstance())
        interstitialGoogleAd!!.setAdUnitId(AppConfig.interstitialAdUnitId)
        adRequest = AdRequest.Builder().build()
        interstitialGoogleAd!!.setAdListener(object : com.google.android.gms.ads.AdListener() {
            override fun onAdLoaded() {
            }

            // Closing the AdMob interstitial is what opens the detail, so a user who dismissed it
            // still reaches the wallpaper.
            override fun onAdClosed() {
                openDetail()
            }
        })
        interstitialGoogleAd!!.loadAd(adRequest)
    }

    private fun setupFacebookInterstitial() {
        interstitialAd = InterstitialAd(MyApplication.getInstance(), AppConfig.facebookInterstitialId)
        interstitialAd!!.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDismissed(ad: com.facebook.ads.Ad) {
                openDetail()
            }

            override fun onError(ad: com.facebook.ads.Ad, adError: AdError) {}
            override fun onAdLoaded(ad: com.facebook.ads.Ad) {}
            override fun onInterstitialDisplayed(ad: com.facebook.ads.Ad) {}
            override fun onAdClicked(ad: com.facebook.ads.Ad) {}
            override fun onLoggingImpression(ad: com.facebook.ads.Ad) {}
        })
        interstitialAd!!.loadAd()
    }

    fun onItemClick(pos: Int) {
        // Example: with adCounter at 1 a tap raises it to 2 and opens the detail directly; the
        // next tap finds 2, sets it back to 1 and shows an ad.
        position = pos
        // An interstitial is shown on every second click; otherwise the detail opens directly.
        if (AppConfig.adCounter == 2) {
            AppConfig.adCounter = 1
            // Ads are tried in order: Facebook if loaded, then AdMob if loaded, else a StartApp ad
            // shown on the spot.
            if (interstitialAd!!.isAdLoaded) {
                interstitialAd!!.show()
            } else if (interstitialGoogleAd!!.isLoaded()) {
                interstitialGoogleAd!!.show()
            } else {
                val startAppAd = StartAppAd(this)
                startAppAd.showAd(object : AdDisplayListener {
                    override fun adHidden(ad: Ad) {
                        // Whether the StartApp ad is hidden or never displayed, the detail still
                        // opens, so the tap is not lost.
                        openDetail()
                    }

                    override fun adDisplayed(ad: Ad) {}
                    override fun adClicked(ad: Ad) {}
                    override fun adNotDisplayed(ad: Ad) {
                        openDetail()
                    }
                })
            }
        } else {
            AppConfig.adCounter = AppConfig.adCounter + 1
            openDetail()
        }
    }

    private fun openDetail() {
        // The index is published both in AppConfig and as the "pos" extra; the detail screen reads
        // the extra to choose its first page.
        AppConfig.selectedPosition = position
        val detailIntent = Intent(this@WallpaperActivity, WallpaperDetailActivity::class.java)
        detailIntent.putExtra("pos", position)
        startActivity(detailIntent)
    }
}
