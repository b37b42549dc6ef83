/*
 * Runs the main menu screen. It sets up banner, interstitial and native ads, shows a one-time
 * disclaimer and a periodic rating prompt, and refreshes the shared category list over the
 * network. Every menu button and the back key set nextScreen and then call navigateAfterAd, which
 * shows the first interstitial that is ready from Facebook, AdMob or StartApp. The Facebook and
 * AdMob listeners read nextScreen when their ad closes, but the StartApp path uses the screen
 * number passed in, so nextScreen must be assigned before navigateAfterAd runs. Loaded categories
 * and native ads are stored in lists returned by AppConfig.
 */
package com.dravivio.gujaratistatus.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.toolbox.Volley
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.dravivio.gujaratistatus.utilsfile.AppPreferences
import com.dravivio.gujaratistatus.utilsfile.MyApplication
import com.dravivio.gujaratistatus.utilsfile.VideoListRequest
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class MainHomeActivity : AppCompatActivity() {

    var context: Context? = null
        private set
    // screen to open once an ad is closed: 1 home, 2 wallpaper, 3 text, 4 exit
    var nextScreen: Int = 0
        private set
    var prefs: AppPreferences? = null
        private set

    var adLayout: LinearLayout? = null
        private set
    /**
     * Built once in initInterstitialAd, and the same request object is reused whenever onResume
     * reloads the AdMob interstitial.
     */
    private var adInterstitial: com.google.android.gms.ads.InterstitialAd? = null
    private var adRequest: AdRequest? = null
    private var facebookInterstitial:InterstitialAd? = null
    private var nativeAdLoader: AdLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_home)
        context = this
        prefs = AppPreferences.getInstance(context!!)
        prefs?.load()
        // Interstitials start loading here so one may be ready by the first button tap, and native
        // ads are requested in a batch.
        initFacebookInterstitial()
        initInterstitialAd()
        initNativeAds()
        adLayout = findViewById(R.id.layoutAdv)
        // A banner is tried only when a network is reported. The Facebook banner goes in first,
        // and on any load error the container is cleared and an AdMob smart banner takes its
        // place, so only one banner is ever in the layout.
        if (AppConfig.isNetworkAvailable(this)) {
            adLayout?.removeAllViews()
            val facebookBanner = AdView(this, AppConfig.facebookBannerId, AdSize.BANNER_HEIGHT_50)
            adLayout?.addView(facebookBanner)
            facebookBanner.setAdListener(object : AdListener{
                override fun onError(ad: Ad, adError: AdError) {
                    adLayout?.removeAllViews()
                    val mAdView = com.google.android.gms.ads.AdView(this@MainHomeActivity)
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
            facebookBanner.loadAd()
        }
        // Categories are fetched only when the shared list has at most one entry. Each successful
        // response replaces what that list holds.
        if(AppConfig.categories().size <= 1)
            fetchCategories()

        // The disclaimer appears while the stored count is 0. Only tapping Ok stores 1, so if the
        // dialog is cancelled another way it shows again on the next launch.
        if (AppPreferences.disclaimerCount() == 0) {
            AlertDialog.Builder(this).setTitle("Disclaimer").setMessage("All videos/images are for entertainment purpose only. All videos/images are downloaded from internet and from social media, if you have any issue with any video/image then please contact us with video/image details. We will remove that video/image from this. Enjoy Watching Video/image. We will add more videos/images daily.").setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, which -> prefs?.put(AppPreferences.disclaimerKey(), 1) }).show()
        }
        // rateCount acts as a launch counter. Values 0 to 4 are stored back incremented, and on a
        // launch that reads 5 the dialog is shown and 0 is stored. For example 4 becomes 5 on one
        // launch, and the next launch shows the dialog and resets to 0, so the prompt comes every
        // sixth launch while rating is enabled.
        val rateEnabled = AppPreferences.rateEnabled()!!
        if (rateEnabled) {
            val rateCount = AppPreferences.rateCount()
            val count = if (rateCount == 5) {
                AlertDialog.Builder(this).setTitle("Rate this app").setMessage("If you are enjoying Gujarati Video Status, Please take a moment to rate it.Thanks !").setPositiveButton("RATE NOW", DialogInterface.OnClickListener { dialog, which ->
                    val goMarket = Intent(Intent.ACTION_VIEW)
                    goMarket.data = Uri.parse("market://details?id=" + packageName)
                    try {
                        startActivity(goMarket)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(applicationContext, "No app store is installed.", Toast.LENGTH_SHORT).show()
                    }
                    // The flag is written whether or not a store app was found to open the
                    // listing.
                    prefs?.put(AppPreferences.rateKey(), true)
                }).setNegativeButton("LATER", NoOpClickListener).show()
                0
            } else
                rateCount + 1
            prefs?.put(AppPreferences.rateCountKey(), count)
        }

    }

    /**
     * Reloads any interstitial that isn't ready, so a fresh ad can be available after one has been
     * shown and dismissed. Any exception, including one from the non-null assertions, is caught
     * and ignored.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (!facebookInterstitial!!.isAdLoaded) {
                facebookInterstitial?.loadAd()
            }
            if (!adInterstitial!!.isLoaded() && !adInterstitial!!.isLoading())
                adInterstitial?.loadAd(adRequest)
        } catch (e: Exception) {

        }

    }

    /**
     * Each menu handler records its target in nextScreen before starting the ad flow, because the
     * Facebook and AdMob close listeners read that field rather than an argument.
     */
    fun openCamera(v: View) {
        nextScreen = 1
        navigateAfterAd(nextScreen)
    }

    fun openWallpaper(v: View) {
        nextScreen = 2
        navigateAfterAd(nextScreen)
    }

    fun openTextStatus(v: View) {
        nextScreen = 3
        navigateAfterAd(nextScreen)

    }

    /**
     * Opens the store listing directly without an ad, and shows a toast when no app handles market
     * links.
     */
    fun rateUs(v: View) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context?.getPackageName())))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(applicationContext, "No app store is installed.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shares a plain-text message with the app name and its store page through the system chooser.
     */
    fun shareApp(v: View) {
        val sendIntent = Intent("android.intent.action.SEND")
        sendIntent.type = "text/plain"
        val app_name = context?.getResources()?.getString(R.string.app_name)
        sendIntent.putExtra("android.intent.extra.SUBJECT", app_name)
        sendIntent.putExtra("android.intent.extra.TEXT", "\nDownload " + context?.getResources()?.getString(R.string.app_name) + " App for Lattest Video Status\n\n" + "https://play.google.com/store/apps/details?id=com.dravivio.gujaratistatus \n\n")
        startActivity(Intent.createChooser(sendIntent, "choose one"))
    }

    fun moreApp(v: View) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio")))
    }

    /**
     * Doesn't call the superclass. Back sends the user to ExitActivity through the same ad flow
     * instead of finishing this screen.
     */
    override fun onBackPressed() {
        nextScreen = 4
        navigateAfterAd(nextScreen)

    }

    /**
     * Tries the networks in a fixed order: a loaded Facebook interstitial, then a loaded AdMob
     * one, then a StartApp ad. For the first two, navigation waits for their dismiss or close
     * listener. The StartApp branch navigates by itself, both when its ad is hidden and when it is
     * never displayed.
     */
    private fun navigateAfterAd(screen : Int) {
        if (facebookInterstitial?.isAdLoaded!!)
            facebookInterstitial?.show()
        else if (adInterstitial?.isLoaded()!!)
            adInterstitial?.show()
        else { // fall back to a StartApp ad
            val startAppAd = StartAppAd(context)
            startAppAd.showAd(object : AdDisplayListener {
                // Runs after the user closes the StartApp ad, and routes on the captured screen
                // argument, not on the field.
                override fun adHidden(ad: com.startapp.android.publish.adsCommon.Ad?) {
                    when(screen){
                        1 -> startActivity(Intent(this@MainHomeActivity, HomeActivity::class.java))
                        2 -> startActivity(Intent(this@MainHomeActivity, WallpaperActivity::class.java))
                        3 -> startActivity(Intent(this@MainHomeActivity, TextActivity::class.java))
                        4 -> startActivity(Intent(context, ExitActivity::class.java))
                    }
                }

                override fun adDisplayed(ad: com.startapp.android.publish.adsCommon.Ad?) {
                }

                override fun adClicked(ad: com.startapp.android.publish.adsCommon.Ad?) {
                }

                // Uses the same routing when StartApp has nothing to show, so a missing ad doesn't
                // leave the user stuck on this screen.
                override fun adNotDisplayed(ad: com.startapp.android.publish.adsCommon.Ad?) {
                    when(screen){
                        1 -> startActivity(Intent(this@MainHomeActivity, HomeActivity::class.java))
                        2 -> startActivity(Intent(this@MainHomeActivity, WallpaperActivity::class.java))
                        3 -> startActivity(Intent(this@MainHomeActivity, TextActivity::class.java))
                        4 -> startActivity(Intent(context, ExitActivity::class.java))
                    }
                }

            })


        }
    }

    /**
     * Posts the app id and token as parameters to the categories path. Volley's cache is turned
     * off for this request, and a new request queue is created on each call. Nothing is sent while
     * offline.
     */
    private fun fetchCategories(){
        if(AppConfig.isNetworkAvailable(context!!)){
            val url = AppConfig.baseUrl + AppConfig.categoriesPath()
            val params = HashMap<String, String>()
            params.put("application_id", AppConfig.appId())
            params.put("secure_token_key", AppConfig.secureToken)

            val request = CategoriesRequest(url, params, Request.Method.POST, url, params, CategoriesResponseListener, IgnoreErrorListener)
            request.setShouldCache(false)
            Volley.newRequestQueue(context!!).add(request)
        }
    }

    /**
     * Replaces the shared category list with one map for each element of the response's data
     * array, keyed name, store_link and icon. A data array of three objects leaves three maps. A
     * JSONException partway through leaves the list cleared, holding only the items added before
     * the bad element.
     */
    private object CategoriesResponseListener : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject?) {
                try {
                    val data = response!!.getJSONArray("data")
                    AppConfig.categories().clear()
                    val count = data.length()
                    for(index in 0 until count){
                        val item = data.getJSONObject(index)
                        val category = HashMap<String, String>()
                        val name = item.getString("name")
                        category.put("name", name)
                        val store_link = item.getString("store_link")
                        category.put("store_link", store_link)
                        val icon = item.getString("icon")
                        category.put("icon", icon)

                        AppConfig.categories().add(category)
                    }
                } catch (e: JSONException) { }
            }
    }

    /**
     * Network and server errors are dropped, so the category list keeps its previous contents.
     */
    private object IgnoreErrorListener : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                }
            }

    /**
     * Passes the method, URL, parameter map and listeners on to VideoListRequest. fetchCategories
     * supplies the same URL and map both for the stored properties and for the superclass
     * arguments.
     */
    class CategoriesRequest (private val url: String, private val params: HashMap<String, String>, method: Int,  requestUrl:String, map:Map<String, String>, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener ): VideoListRequest(method, requestUrl, map, listener, errorListener)


    /**
     * Serves the LATER button. The dialog closes, and the counter reset already written in
     * onCreate stays stored.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }

    }

    /**
     * Created with the application instance and loaded at once. Its dismiss callback routes on
     * nextScreen, so showing it from navigateAfterAd delays navigation until the user closes it.
     * Load errors are ignored, and navigateAfterAd then falls through to AdMob.
     */
    private fun initFacebookInterstitial(){
        facebookInterstitial = InterstitialAd(MyApplication.getInstance(), AppConfig.facebookInterstitialId)
        facebookInterstitial?.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: Ad) {
            }

            override fun onInterstitialDismissed(ad: Ad) {
                when(nextScreen){
                    1 -> startActivity(Intent(this@MainHomeActivity, HomeActivity::class.java))
                    2 -> startActivity(Intent(this@MainHomeActivity, WallpaperActivity::class.java))
                    3 -> startActivity(Intent(this@MainHomeActivity, TextActivity::class.java))
                    4 -> startActivity(Intent(context, ExitActivity::class.java))
                }
            }

            override fun onError(ad: Ad, adError: AdError) {
            }

            override fun onAdLoaded(ad: Ad) {
            }

            override fun onAdClicked(ad: Ad) {
            }

            override fun onLoggingImpression(ad: Ad) {
            }

        })
        facebookInterstitial?.loadAd()
    }

    /**
     * Follows the same pattern for the AdMob interstitial: closing the ad routes on nextScreen,
     * and the built request is kept in adRequest for later reloads.
     */
    private fun initInterstitialAd() {
        adInterstitial = com.google.android.gms.ads.InterstitialAd(MyApplication.getInstance())
        adInterstitial?.setAdUnitId(AppConfig.interstitialAdUnitId)
        adRequest = AdRequest.Builder().build()
        adInterstitial?.setAdListener(object : com.google.android.gms.ads.AdListener() {
            override fun onAdClosed() {
                when(nextScreen){
                    1 -> startActivity(Intent(this@MainHomeActivity, HomeActivity::class.java))
                    2 -> startActivity(Intent(this@MainHomeActivity, WallpaperActivity::class.java))
                    3 -> startActivity(Intent(this@MainHomeActivity, TextActivity::class.java))
                    4 -> startActivity(Intent(context, ExitActivity::class.java))
                }
            }

            override fun onAdLoaded() {
            }

        })

        adInterstitial?.loadAd(adRequest)
    }

    /**
     * Appends each loaded native ad to the shared list. Nothing here removes entries, so each
     * creation of this activity adds to what is already there.
     */
    private object NativeAdLoadedListener : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener{
        override fun onUnifiedNativeAdLoaded(nativeAd: UnifiedNativeAd?) {
            AppConfig.nativeAds().add(nativeAd!!)
        }

    }

    /**
     * Failed native loads are ignored, and the shared list simply receives fewer ads.
     */
    class AdLoadFailedListener : com.google.android.gms.ads.AdListener(){
        override fun onAdFailedToLoad(errorCode: Int) {
        }
    }

    private fun initNativeAds(){
        nativeAdLoader = AdLoader.Builder(MyApplication.getInstance(), AppConfig.nativeAdId())
                .forUnifiedNativeAd(NativeAdLoadedListener)
                .withAdListener(AdLoadFailedListener())
                .build()
            // Requests up to ten native ads in one batch, each delivered separately to
            // NativeAdLoadedListener.
            nativeAdLoader?.loadAds(AdRequest.Builder().build(), 10)
    }
}
