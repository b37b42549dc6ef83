/*
 * Shows a leave-the-app screen with three text actions, a back button, a 3-column grid of
 * categories and an optional banner ad. onCreate binds the views, fills the grid from
 * AppConfig.categories() through StatusAdapter, and routes all four clickable views to the single
 * onClick, which dispatches on the view id. A banner is tried only when AppConfig reports a
 * network. A Facebook banner is added first, and its onError handler swaps in an AdMob banner in
 * the same container.
 */
package com.dravivio.gujaratistatus.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.adapter.StatusAdapter
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.dravivio.gujaratistatus.utilsfile.AppPreferences
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class ExitActivity : AppCompatActivity(), View.OnClickListener{
    private var backButton: RelativeLayout? = null
    private var adLayout: RelativeLayout? = null
    private var rateLabel: TextView? = null
    private var exitLabel: TextView? = null
    private var cancelLabel: TextView? = null

    private var advList: RecyclerView? = null
    private var appPrefs: AppPreferences? = null
    /**
     * Set to this in onCreate. onClick reads it safely because clicks can only arrive after
     * onCreate has both assigned it and registered the listeners.
     */
    private var context: Context? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.lblRate -> {
                try {
                    // Opens the store page for this app's own package through a market: URI. On a
                    // device with no handler for that scheme, startActivity throws
                    // ActivityNotFoundException, which is caught below.
                    startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("market://details?id=" + context?.packageName)
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "No app store is installed.", Toast.LENGTH_SHORT).show()
                }
            }

            R.id.lblExit ->{
                // Finishes this activity and every activity beneath it in the task that shares its
                // affinity, so the app's screens close instead of returning to the home activity.
                finishAffinity()
            }
            R.id.lblCancel ->{
                // Cancel and the back button share this behaviour: a new MainHomeActivity is
                // started and this screen is finished. Because of that, going back from there does
                // not return here.
                var intent  = Intent(context, MainHomeActivity::class.java)
                startActivity(intent)
                finish()
            }
            R.id.btnBack -> {
                var intent  = Intent(context, MainHomeActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)

        context = this

        appPrefs = AppPreferences.getInstance(context!!)
        appPrefs?.load()

        backButton = findViewById(R.id.btnBack)
        adLayout = findViewById(R.id.layoutAdv)
        rateLabel = findViewById(R.id.lblRate)
        exitLabel = findViewById(R.id.lblExit)
        cancelLabel = findViewById(R.id.lblCancel)

        advList = findViewById(R.id.listAdv)
        // Three cells per row; each category returned by AppConfig.categories() becomes one cell
        // through StatusAdapter.
        var gridLayoutManager = GridLayoutManager(context,3)
        advList?.layoutManager = gridLayoutManager
        advList?.itemAnimator = DefaultItemAnimator()
        var statusList = AppConfig.categories()
        advList?.adapter = StatusAdapter(context!!,statusList)

        backButton?.setOnClickListener(this)
        rateLabel?.setOnClickListener(this)
        exitLabel?.setOnClickListener(this)
        cancelLabel?.setOnClickListener(this)

        // With no network the ad container keeps its inflated content and no ad request of either
        // kind is made.
        if(AppConfig.isNetworkAvailable(this)){


            // Cleared first so the container holds only the banner added on the next lines.
            adLayout?.removeAllViews()
            var adLayoutFb: com.facebook.ads.AdView = com.facebook.ads.AdView(this, AppConfig.facebookBannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50)
            adLayout?.addView(adLayoutFb)
            adLayoutFb.setAdListener(object : com.facebook.ads.AdListener {
                override fun onError(ad: com.facebook.ads.Ad, adError: com.facebook.ads.AdError) {
                    // The failed Facebook view is removed before the replacement goes in, keeping
                    // a single banner in the container.
                    adLayout?.removeAllViews()
                    // falls back to an AdMob banner when the Facebook banner fails
                    var adMobView: AdView = AdView(this@ExitActivity)
                    adMobView.setAdSize(AdSize.SMART_BANNER)
                    adMobView.setAdUnitId(AppConfig.adMobBannerId)
                    adLayout?.addView(adMobView)
                    var adRequest: AdRequest = AdRequest.Builder().build()
                    adMobView.loadAd(adRequest)
                }

                override fun onAdLoaded(ad: com.facebook.ads.Ad) {
                }

                override fun onAdClicked(ad: com.facebook.ads.Ad) {
                }

                override fun onLoggingImpression(ad: com.facebook.ads.Ad) {
                }
            })
            // Loading starts only after the listener is attached, so an early failure still
            // reaches onError above.
            adLayoutFb.loadAd()

        }


    }
}
