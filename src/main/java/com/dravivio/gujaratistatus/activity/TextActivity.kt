/*
 * Lists text messages for the current category in a single column and opens a detail screen for a
 * tapped text, sometimes after an interstitial ad. onCreate sets up the views, starts loading both
 * interstitials, fetches the texts and loads a banner. loadTexts posts the category and token and
 * rebuilds the shared AppConfig.textList, with an ad entry after every six texts, then attaches a
 * TextListAdapter over that list. A tap goes through onItemClick, which uses AppConfig.adCounter
 * to choose between showing an ad and calling openDetail directly. openDetail passes only the
 * tapped index, so the detail screen depends on AppConfig.textList still holding the same entries.
 */
package com.dravivio.gujaratistatus.activity

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.Volley
import com.android.volley.Request
import com.android.volley.Response
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.adapter.TextListAdapter
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.dravivio.gujaratistatus.utilsfile.MyApplication
import com.dravivio.gujaratistatus.utilsfile.TextItem
import com.dravivio.gujaratistatus.utilsfile.VideoListRequest
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

import org.json.JSONException
import org.json.JSONObject

class TextActivity : AppCompatActivity() {
    var adLayout: RelativeLayout? = null
    var recyclerView: RecyclerView? = null
    private var retryText: TextView? = null
    private var connectionLayout: RelativeLayout? = null
    var progressDialog: ProgressDialog? = null
    /**
     * Set at the start of onCreate, before loadTexts and loadBannerAd read it, because a lateinit
     * property throws if it is read before being set.
     */
    lateinit var context: Context
    /**
     * Counts texts since the last ad entry and is reset to 0 after each one.
     */
    var itemCounter: Int = 0
    /**
     * Kept in a field because the ad dismiss callbacks call openDetail after onItemClick has
     * returned.
     */
    private var clickedPosition: Int = 0
    private var facebookInterstitial: InterstitialAd? = null
    private var googleInterstitial: com.google.android.gms.ads.InterstitialAd? = null
    private lateinit var adRequest: AdRequest

    /**
     * Uses the same alternation as other screens through the shared AppConfig.adCounter. When the
     * counter is 2, it resets to 1 and tries Facebook, then Google, then StartApp; otherwise it
     * increments the counter and opens the text at once.
     */
    fun onItemClick(position: Int) {
        clickedPosition = position
        if (AppConfig.adCounter == 2) {
            AppConfig.adCounter = 1
            if (facebookInterstitial!!.isAdLoaded()) {
                facebookInterstitial!!.show()
            } else {
                if (googleInterstitial!!.isLoaded()) {
                    googleInterstitial!!.show()
                } else {
                    // Every StartApp outcome that ends without the user staying in the ad (not
                    // displayed or hidden) still opens the tapped text.
                    val startAppAd = StartAppAd(this)
                    startAppAd.showAd(object : AdDisplayListener {
                        override fun adDisplayed(ad: Ad?) {
                        }

                        override fun adClicked(ad: Ad?) {
                        }

                        override fun adNotDisplayed(ad: Ad?) {
                            openDetail()
                        }

                        override fun adHidden(ad: Ad?) {
                            openDetail()
                        }
                    })
                }
            }
        } else {
            // From 1 this becomes 2, so the next tap on any screen that shares the counter takes
            // the ad branch.
            AppConfig.adCounter = AppConfig.adCounter + 1
            openDetail()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text)
        context = this
        initFacebookAd()
        initGoogleAd()
        adLayout = findViewById(R.id.layoutAdv)
        connectionLayout = findViewById(R.id.layoutConnection)
        recyclerView = findViewById(R.id.listLatest)
        retryText = findViewById(R.id.txtRetry)
        // A grid with one span acts as a plain vertical list, so ad entries need no special span
        // lookup here.
        val layoutManager = GridLayoutManager(context, 1)
        recyclerView?.setLayoutManager(layoutManager)
        recyclerView?.setItemAnimator(DefaultItemAnimator())
        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage(getString(R.string.loading_data))
        progressDialog?.setCancelable(false)
        // Retry only calls loadTexts again; each response replaces what is in
        // AppConfig.textList.
        retryText?.setOnClickListener {
            loadTexts()
        }
        loadTexts()
        loadBannerAd()
    }

    /**
     * Despite the name, this only goes back to the previous screen.
     */
    fun openSearch(v: View) {
        onBackPressed()
    }

    private fun loadTexts() {
        // Offline, no request is sent and the connection layout with its retry text is shown
        // instead.
        if (AppConfig.isNetworkAvailable(context)) {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()
            val url = AppConfig.baseUrl + AppConfig.textUrl
            val param = HashMap<String, String>()
            param.put("category_name", AppConfig.categoryName)
            param.put("secure_token_key", AppConfig.secureToken)
            // Posts the category and secure token to the text endpoint and gets back a JSON object
            // with a "data" array.
            val request = object : VideoListRequest(Request.Method.POST, url, param,
                Response.Listener<JSONObject> { response ->
                    try {
                        // The shared AppConfig.textList is refilled, so opening the screen again
                        // lists each text once, with the ad spacing restarting at the first item.
                        val dataArray = response.getJSONArray("data")
                        AppConfig.textList.clear()
                        itemCounter = 0
                        for (i in 0 until dataArray.length()) {
                            val dataObj = dataArray.getJSONObject(i)
                            val textItem = TextItem()
                            textItem.textMessage = dataObj.getString("text_message")
                            textItem.type = 1
                            AppConfig.textList.add(textItem)
                            itemCounter++
                            if (itemCounter == 6) {
                                val ads = TextItem()
                                ads.type = 2
                                AppConfig.textList.add(ads)
                                itemCounter = 0
                            }
                        }
                        // The adapter is given AppConfig.textList itself, so the list the adapter
                        // uses and the list TextDetailsActivity indexes by "pos" are the same one.
                        recyclerView?.setAdapter(TextListAdapter(context, AppConfig.textList))
                        progressDialog?.dismiss()
                    } catch (e: JSONException) {
                        // A parse failure only hides the dialog, and no message is shown to the
                        // user.
                        progressDialog?.dismiss()
                    }
                },
                Response.ErrorListener { progressDialog?.dismiss() }) {}
            // Caching is off, so a retry fetches from the server again.
            request.setShouldCache(false)
            Volley.newRequestQueue(context).add(request)
        } else {
            connectionLayout?.visibility = View.VISIBLE
        }
    }
    
    private fun initGoogleAd() {
        googleInterstitial = com.google.android.gms.ads.InterstitialAd(MyApplication.getInstance())
        googleInterstitial!!.setAdUnitId(AppConfig.interstitialAdUnitId)
        adRequest = AdRequest.Builder().build()
        googleInterstitial!!.setAdListener(object : com.google.android.gms.ads.AdListener() {
            override fun onAdClosed() {
                // Closing the Google ad opens the text that was tapped.
                openDetail()
            }

            override fun onAdLoaded() {
            }
        })
        googleInterstitial!!.loadAd(adRequest)
    }
    
    private fun initFacebookAd() {
        // Both interstitials are loaded once here with the application context, and onItemClick
        // only checks whether each one is ready.
        facebookInterstitial = InterstitialAd(MyApplication.getInstance(), AppConfig.facebookInterstitialId)
        facebookInterstitial!!.setAdListener(object : InterstitialAdListener{
            override fun onLoggingImpression(ad: com.facebook.ads.Ad) {
            }

            override fun onInterstitialDisplayed(ad: com.facebook.ads.Ad) {
            }

            override fun onInterstitialDismissed(ad: com.facebook.ads.Ad) {
                // Dismissing the Facebook ad leads to the tapped text.
                openDetail()
            }

            override fun onError(ad: com.facebook.ads.Ad, adError: AdError) {
            }

            override fun onAdClicked(ad: com.facebook.ads.Ad) {
            }

            override fun onAdLoaded(ad: com.facebook.ads.Ad) {
            }

        })
        facebookInterstitial!!.loadAd()
    }
    
    private fun openDetail() {
        AppConfig.selectedPosition = clickedPosition
        val detailIntent = Intent(this@TextActivity, TextDetailsActivity::class.java)
        // Sends an index, not the text, so an ad entry's index could also be sent if one were
        // tapped.
        detailIntent.putExtra("pos", clickedPosition)
        startActivity(detailIntent)
    }

    private fun loadBannerAd() {
        if (AppConfig.isNetworkAvailable(context)) {
            // Clears any banner already in the container before adding a new one.
            adLayout?.removeAllViews()
            val fAdView = com.facebook.ads.AdView(context, AppConfig.facebookBannerId,
                com.facebook.ads.AdSize.BANNER_HEIGHT_50
            )
            adLayout?.addView(fAdView)
            fAdView.setAdListener(object : AdListener {
                override fun onLoggingImpression(ad: com.facebook.ads.Ad) {}

                override fun onAdLoaded(ad: com.facebook.ads.Ad) {}

                override fun onAdClicked(ad: com.facebook.ads.Ad) {}

                // If the Facebook banner fails, it is removed and an AdMob smart banner is loaded
                // in its place in the same container.
                override fun onError(ad: com.facebook.ads.Ad, adError: AdError) {
                    adLayout?.removeAllViews()
                    val adView = AdView(this@TextActivity)
                    adView.setAdSize(AdSize.SMART_BANNER)
                    adView.setAdUnitId(AppConfig.adMobBannerId)
                    adLayout?.addView(adView)
                    val adRequest = AdRequest.Builder().build()
                    adView.loadAd(adRequest)
                }
            })
            fAdView.loadAd()
        }
    }
}
