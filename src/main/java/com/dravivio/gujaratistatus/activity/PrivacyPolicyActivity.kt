/*
 * Shows the privacy policy page in a WebView with a transparent background, with a banner ad below
 * it when a network is available. The banner starts as a Facebook ad and is swapped for an AdMob
 * smart banner if Facebook reports an error. The back button is wired to this activity's onClick,
 * which forwards to onBackPressed.
 */
package com.dravivio.gujaratistatus.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.android.gms.ads.AdRequest

class PrivacyPolicyActivity : AppCompatActivity(), View.OnClickListener {

    private var backButton: RelativeLayout? = null
    var adLayout: RelativeLayout? = null
        private set
    private lateinit var context: Context
    private var webView : WebView? = null
    private var progressBar : ProgressBar? = null

    /**
     * Only btnBack is handled, and clicks from any other view match no branch.
     */
    override fun onClick(view: View?) {
        when(view?.id){
            R.id.btnBack -> onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        context = this
        backButton = findViewById(R.id.btnBack)
        adLayout = findViewById(R.id.layoutAdv)
        webView = findViewById(R.id.webview1)
        progressBar = findViewById(R.id.progressSocial)
        webView?.setBackgroundColor(Color.TRANSPARENT)
        // Loading the page isn't gated on the network check below, so it is requested even when
        // offline.
        webView?.loadUrl("http://policy.example/privacy/gujarativs/index.php")

        // The ad container is made visible only on this path, so while offline it keeps the
        // visibility set in the layout.
        if (AppConfig.isNetworkAvailable(context)) {
            adLayout?.visibility = View.VISIBLE
            adLayout?.removeAllViews()
            val  adView= AdView(context, AppConfig.facebookBannerId, AdSize.BANNER_HEIGHT_50)
            adLayout?.addView(adView)
            adView.setAdListener(object : AdListener {
                // On any Facebook error the container is emptied before the AdMob banner is added,
                // so the two banners never show together.
                override fun onError(ad: Ad, adError: AdError) {
                    adLayout?.removeAllViews()
                    val mAdView = com.google.android.gms.ads.AdView(this@PrivacyPolicyActivity)
                    mAdView.adSize = com.google.android.gms.ads.AdSize.SMART_BANNER
                    mAdView.adUnitId = AppConfig.adMobBannerId
                    adLayout?.addView(mAdView)
                    val adRequest = AdRequest.Builder().build()
                    mAdView.loadAd(adRequest)
                }

                override fun onAdLoaded(ad: Ad) {
                }

                override fun onAdClicked(ad: Ad) {
                }

                override fun onLoggingImpression(ad: Ad) {
                }

            })
            adView.loadAd()
        }

        backButton?.setOnClickListener(this)
    }
}
