/*
 * Shows a two-column grid of videos matching a typed search and opens the detail screen for a
 * tapped video, sometimes after an interstitial ad. A query goes from the SearchView listener to
 * search(), which posts it with the category and token; the JSON reply fills videoList, with an ad
 * row after every six videos, and a new VideoListAdapter is set. A tap reaches onItemClick, which
 * uses the shared AppConfig.adCounter to pick between opening the detail screen at once and
 * showing an ad first. When an ad is shown, its close or no-show callback calls openDetail, which
 * reads the entry stored in clickedPosition.
 */
package com.dravivio.gujaratistatus.activity

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.Volley
import com.android.volley.Request
import com.android.volley.Response
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.adapter.VideoListAdapter
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.dravivio.gujaratistatus.utilsfile.MyApplication
import com.dravivio.gujaratistatus.utilsfile.VideoItem
import com.dravivio.gujaratistatus.utilsfile.VideoListRequest
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdRequest
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

import org.json.JSONException
import org.json.JSONObject

class SearchActivity : AppCompatActivity() {
    private var searchView: SearchView? = null
    var recyclerView: RecyclerView? = null
    private var connectionLayout: RelativeLayout? = null
    var noRecordLayout: RelativeLayout? = null
    private var videoLayout: RelativeLayout? = null
    private var retryText: TextView? = null
    var progressDialog: ProgressDialog? = null
    /**
     * Counts videos added since the last ad row, so it only runs from 0 to 6 while the response is
     * parsed.
     */
    var itemCounter: Int = 0
    /**
     * Holds video rows (viewType 1) and ad placeholders (viewType 2), so adapter positions and
     * clickedPosition index this mixed list.
     */
    var videoList = ArrayList<VideoItem>()
    /**
     * Stored before any ad is shown, because the ad callbacks call openDetail later and it needs
     * to know which row was tapped.
     */
    private var clickedPosition: Int = 0
    private var facebookInterstitial: InterstitialAd? = null
    /**
     * Both interstitials are created and start loading in onCreate, so onItemClick can check
     * whether either one is ready.
     */
    private var googleInterstitial: com.google.android.gms.ads.InterstitialAd? = null
    private lateinit var adRequest: AdRequest

    // every seventh item (the inserted ad item) spans both columns
    internal class SearchSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // For example, position 6 gives 7 % 7 == 0 and spans 2, while positions 0 to 5 span 1;
            // this matches search(), which appends an ad after each sixth video.
            return if ((position + 1) % 7 == 0) 2 else 1
        }
    }

    fun onItemClick(position: Int) {
        clickedPosition = position
        // AppConfig.adCounter is shared with other screens. Starting from 1, a tap raises it to 2
        // and opens the detail directly, and the next tap resets it to 1 and tries an ad, so the
        // two cases alternate.
        if (AppConfig.adCounter == 2) {
            AppConfig.adCounter = 1
            // Tries Facebook first, then Google, then StartApp. For the first two, the detail
            // opens from their dismiss listeners set up in initFacebookAd and initGoogleAd.
            if (facebookInterstitial!!.isAdLoaded()) {
                facebookInterstitial!!.show()
            } else {
                if (googleInterstitial!!.isLoaded()) {
                    googleInterstitial!!.show()
                } else {
                    // StartApp is not preloaded here. Both adNotDisplayed and adHidden open the
                    // detail, so the tap still leads somewhere when no ad appears.
                    val startAppAd = StartAppAd(this)
                    startAppAd.showAd(object : AdDisplayListener{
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
            AppConfig.adCounter = AppConfig.adCounter + 1
            openDetail()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        initFacebookAd()
        initGoogleAd()
        connectionLayout = findViewById(R.id.layoutConnection)
        noRecordLayout = findViewById(R.id.layoutNorecord)
        videoLayout = findViewById(R.id.searchVideo)
        recyclerView = findViewById(R.id.listLatest)
        retryText = findViewById(R.id.txtRetry)
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage(resources.getString(R.string.loading_data))
        progressDialog?.setCancelable(false)
        val lookup = SearchSpanSizeLookup()
        // The grid has two columns, so a span of 2 from the lookup makes an ad row fill the full
        // width.
        val layoutManager = GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
        layoutManager.setSpanSizeLookup(lookup)
        recyclerView?.setLayoutManager(layoutManager)
        recyclerView?.setItemAnimator(DefaultItemAnimator())
        searchView = findViewById(R.id.searchView)
        // Expands the search field as soon as the screen opens.
        searchView?.onActionViewExpanded()
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                search(s)
                // Returning false lets the SearchView also run its default submit handling.
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                // Searches as the user types once the text has 4 or more characters, so each
                // further keystroke sends another request.
                if (s.length > 3) {
                    search(s)
                }
                return false
            }
        })
    }

    fun backClick(v: View) {
        finish()
    }

    private fun search(searchQuery: String) {
        // Hides earlier results and the no-record message before the network check, so only the
        // connection message can be left showing when offline.
        noRecordLayout?.visibility = View.GONE
        videoLayout?.visibility = View.GONE
        if (AppConfig.isNetworkAvailable(this)) {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()
            val url = AppConfig.baseUrl + AppConfig.videoListPath
            val param = HashMap<String, String>()
            param.put("category_name", AppConfig.categoryName)
            param.put("search_name", searchQuery)
            param.put("secure_token_key", AppConfig.secureToken)
            // Posts the category, the query and the secure token as form parameters to the video
            // list endpoint.
            val request = object : VideoListRequest(Request.Method.POST, url, param,
                Response.Listener<JSONObject> { response ->
                    try {
                        // Clearing and notifying first empties any adapter already attached, so an
                        // empty reply removes the old results and then shows the no-record layout.
                        videoList.clear()
                        recyclerView?.adapter?.notifyDataSetChanged()
                        itemCounter = 0
                        val dataArray = response.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            val dataObj = dataArray.getJSONObject(i)
                            val videoItem = VideoItem()
                            videoItem.videoId = dataObj.getString("video_id")
                            videoItem.displayName = dataObj.getString("video_disp_name")
                            videoItem.thumbnail = dataObj.getString("video_thumbnail")
                            videoItem.videoName = dataObj.getString("video_name")
                            videoItem.views = dataObj.getString("user_view")
                            videoItem.downloads = dataObj.getString("user_download")
                            videoItem.viewType = 1
                            videoList.add(videoItem)
                            itemCounter++
                            if (itemCounter == 6) {
                                val ads = VideoItem()
                                ads.viewType = 2
                                videoList.add(ads)
                                itemCounter = 0
                            }
                        }
                        if (videoList.size > 0) {
                            // A new adapter is built on every successful search rather than
                            // updating the old one.
                            recyclerView?.setAdapter(VideoListAdapter(this@SearchActivity, videoList))
                        } else {
                            noRecordLayout?.setVisibility(View.VISIBLE)
                        }
                        progressDialog?.dismiss()
                    } catch (e: JSONException) {
                        progressDialog?.dismiss()
                        noRecordLayout?.setVisibility(View.VISIBLE)
                    }
                },
                Response.ErrorListener { progressDialog?.dismiss() }) {}
            // Turns off Volley's response cache for this request, so each search gets fresh
            // results from the server.
            request.setShouldCache(false)
            Volley.newRequestQueue(this).add(request)
        } else {
            // Offline, nothing is sent and only the connection layout is shown.
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    private fun initGoogleAd() {
        // Built with the application context from MyApplication rather than the activity.
        googleInterstitial = com.google.android.gms.ads.InterstitialAd(MyApplication.getInstance())
        googleInterstitial!!.setAdUnitId(AppConfig.interstitialAdUnitId)
        adRequest = AdRequest.Builder().build()
        googleInterstitial!!.setAdListener(object : com.google.android.gms.ads.AdListener() {
            // Closing the Google ad continues to the video the user tapped.
            override fun onAdClosed() {
                openDetail()
            }

            override fun onAdLoaded() {
            }
        })
        googleInterstitial!!.loadAd(adRequest)
    }
    
    private fun initFacebookAd() {
        facebookInterstitial = InterstitialAd(MyApplication.getInstance(), AppConfig.facebookInterstitialId)
        facebookInterstitial!!.setAdListener(object : InterstitialAdListener{
            override fun onLoggingImpression(ad: com.facebook.ads.Ad) {
            }

            override fun onInterstitialDisplayed(ad: com.facebook.ads.Ad) {
            }

            // Dismissing the Facebook ad continues to the tapped video, the same as the Google and
            // StartApp paths.
            override fun onInterstitialDismissed(ad: com.facebook.ads.Ad) {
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
        // Also stores the position in AppConfig.selectedPosition so other code can read the
        // selection.
        AppConfig.selectedPosition = clickedPosition
        val detailIntent = Intent(this@SearchActivity, DetailActivity::class.java)
        // Passes the video's fields as string extras under fixed keys, which the detail activity
        // reads back.
        detailIntent.putExtra("VideoLink", videoList[clickedPosition].videoName)
        detailIntent.putExtra("VideoName", videoList[clickedPosition].displayName)
        detailIntent.putExtra("view", videoList[clickedPosition].views)
        detailIntent.putExtra("download", videoList[clickedPosition].downloads)
        detailIntent.putExtra("videoId", videoList[clickedPosition].videoId)
        startActivity(detailIntent)
    }
}
