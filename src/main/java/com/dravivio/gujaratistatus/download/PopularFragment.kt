/*
 * Shows videos in a two-column grid and asks the server for the most-downloaded entries one page
 * at a time with Volley POST requests, storing them in the shared AppConfig.popularVideoList.
 * onCreateView builds the grid, the scroll trigger and both interstitial ads. onResume either
 * rebinds a list that was already loaded or fetches page one, and getNextPage appends later pages
 * when the last row scrolls into view. A tap goes through onItemClicked, which may show an ad
 * first. openDetail then runs directly or from that ad's close callback and reads the
 * selectedPosition stored just before.
 */
package com.dravivio.gujaratistatus.download

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DefaultItemAnimator
import com.android.volley.toolbox.Volley
import com.android.volley.Request
import com.android.volley.Response
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.activity.DetailActivity
import com.dravivio.gujaratistatus.adapter.QuoteAdapter
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.dravivio.gujaratistatus.utilsfile.MyApplication
import com.dravivio.gujaratistatus.utilsfile.VideoItem
import com.dravivio.gujaratistatus.utilsfile.VideoListRequest
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Lists the most-downloaded videos in a two-column grid, loading one page per request into the
 * AppConfig.popularVideoList, kept apart from the latest videos.
 */
class PopularFragment : Fragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_popular, container, false)

        // Resetting to 0 here means a newly created view starts at the top. openDetail later
        // records the tapped position, and onResume scrolls back to it.
        AppConfig.currentPosition = 0
        // Both ads start loading now so one may be ready by the time onItemClicked checks it. Each
        // ad's dismiss listener calls openDetail.
        setupFacebookAd()
        setupAdMob()
        connectionLayout = rootView.findViewById(R.id.layoutConnection)
        listPopular = rootView.findViewById(R.id.listPopular)
        retryText = rootView.findViewById(R.id.txtRetry)
        val gridLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        // With this lookup, every seventh position fills both columns, which is where the loaders
        // insert their type-2 items.
        gridLayoutManager.setSpanSizeLookup(SpanSizeLookup())
        listPopular?.setLayoutManager(gridLayoutManager)
        listPopular?.setItemAnimator(DefaultItemAnimator())

        listPopular?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked. Example: with 20 items, the first visible at
                // position 14 and 6 children on screen, 14 + 6 >= 20, so the next page is
                // requested.
                if (dy > 0) {
                    visibleItemCount = gridLayoutManager.childCount
                    totalItemCount = gridLayoutManager.itemCount
                    firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition()

                    if (canLoadMore) {
                        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                            // Cleared before the request so further scroll events cannot start a
                            // duplicate load. It is set back to true when the response arrives, so
                            // after an error or a malformed response scrolling asks for the page again.
                            canLoadMore = false
                            getNextPage()
                        }
                    }
                }
            }
        })

        // The dialog cannot be cancelled, and every response or error path of both loaders
        // dismisses it.
        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage(resources.getString(R.string.loading_data))
        progressDialog?.setCancelable(false)

        // Retry only calls getFirstPage. That call sends the current companion page number, which
        // is 1 only before any page has been parsed.
        retryText?.setOnClickListener { getFirstPage() }

        return rootView
    }


    override fun onResume() {
        super.onResume()

        // A list with more than one entry counts as already loaded. A new adapter is bound over
        // the same shared list and the grid scrolls to the saved position instead of fetching
        // again.
        if (AppConfig.popularVideoList.size > 1) {
            listPopular?.setAdapter(QuoteAdapter(context!!, AppConfig.popularVideoList, this).also { adapter = it })
            listPopular?.layoutManager?.scrollToPosition(AppConfig.currentPosition)
        } else {
            getFirstPage()
        }
    }

    /**
     * newPos is one-based, so positions 6, 13, 20 and so on get span 2. When the list starts
     * empty, these are exactly the indexes where the loaders put their type-2 items: six videos at
     * 0 to 5, a filler at 6, videos at 7 to 12, and a filler at 13.
     */
    private class SpanSizeLookup : GridLayoutManager.SpanSizeLookup() {

        override fun getSpanSize(position: Int): Int {
            var spanSize = 1
            val newPos = position + 1
            if (newPos % 7 == 0) {
                spanSize = 2
            }
            return spanSize
        }

    }

    /**
     * The counter alternates on each tap. From 1, a tap raises it to 2 and opens directly. The
     * next tap sees 2, resets it to 1 and tries an ad: Facebook first, then AdMob, then StartApp.
     * For the first two, the detail screen opens from the ad's dismiss callback, not from this
     * method.
     */
    fun onItemClicked(position: Int) {
        // Saved because openDetail takes no argument and may run later from an ad callback.
        selectedPosition = position

        if (AppConfig.adCounter == 2) {
            AppConfig.adCounter = 1

            if (interstitialAd!!.isAdLoaded()) {
                interstitialAd?.show()
            } else if (admobInterstitial!!.isLoaded()) {
                admobInterstitial?.show()
            } else {
                val startAppAd = StartAppAd(context)
                startAppAd.showAd(object : AdDisplayListener {
                    override fun adHidden(ad: Ad) {
                        openDetail()
                    }

                    override fun adDisplayed(ad: Ad) {

                    }

                    override fun adClicked(ad: Ad) {

                    }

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

    /**
     * Without a network, only the connection layout is shown, and its retry text calls this method
     * again.
     */
    private fun getFirstPage() {
        if (AppConfig.isNetworkAvailable(context!!)) {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()

            val url = AppConfig.baseUrl + AppConfig.videoListPath
            val params = HashMap<String, String>()
            params.put("category_name", AppConfig.categoryName)
            params.put("most_download", "1")
            params.put("secure_token_key", AppConfig.secureToken)
            params.put("pagination", "yes")
            // page_no comes from the companion counter, which only advances after a response
            // parses fully.
            params.put("page_no", page.toString())

            val videoListRequest = VideoListRequest(Request.Method.POST, url, params,
                    Response.Listener<JSONObject> { response ->
                        try {
                            val data = response.getJSONArray("data")
                            val count = data.length()
                            for (i in 0 until count) {
                                val jsonObject = data.getJSONObject(i)
                                val item = VideoItem()
                                // getString throws JSONException when a key is missing. The catch
                                // then abandons the rest of the page, but items already added stay
                                // in the shared list.
                                item.videoId = jsonObject.getString("video_id")
                                item.displayName = jsonObject.getString("video_disp_name")
                                item.thumbnail = jsonObject.getString("video_thumbnail")
                                item.videoName = jsonObject.getString("video_name")
                                item.views = jsonObject.getString("user_view")
                                item.downloads = jsonObject.getString("user_download")
                                item.viewType = 1

                                AppConfig.popularVideoList.add(item)
                                itemsInBatch++

                                if (itemsInBatch == 6) {
                                    val emptyItem = VideoItem()
                                    emptyItem.viewType = 2

                                    AppConfig.popularVideoList.add(emptyItem)
                                    itemsInBatch = 0
                                }
                            }

                            // A fresh adapter is created here. getNextPage only notifies the
                            // existing one, so it depends on this adapter, or the one set in
                            // onResume, being present.
                            adapter = QuoteAdapter(context!!, AppConfig.popularVideoList, this@PopularFragment)
                            listPopular?.setAdapter(adapter)
                            // The page is advanced only after the whole array parsed. A failed or
                            // malformed response leaves the same page number for the next request.
                            page++

                            canLoadMore = true
                            progressDialog?.dismiss()
                        } catch (e: JSONException) {
                            progressDialog?.dismiss()
                        }
                    }, Response.ErrorListener { error -> progressDialog?.dismiss() })

            // Turning caching off means each request goes to the network instead of reusing a
            // stored response.
            videoListRequest.setShouldCache(false)
            // Each call creates its own request queue.
            Volley.newRequestQueue(context!!).add(videoListRequest)
        } else {
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Sends the same request as getFirstPage. It differs in appending through notifyDataSetChanged
     * and in restoring canLoadMore on every outcome, so scrolling can ask for the page again.
     */
    private fun getNextPage() {
        if (AppConfig.isNetworkAvailable(context!!)) {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()

            val url = AppConfig.baseUrl + AppConfig.videoListPath
            val params = HashMap<String, String>()
            params.put("category_name", AppConfig.categoryName)
            params.put("most_download", "1")
            params.put("secure_token_key", AppConfig.secureToken)
            params.put("pagination", "yes")
            params.put("page_no", page.toString())

            val videoListRequest = VideoListRequest(Request.Method.POST, url, params,
                    Response.Listener<JSONObject> { response ->
                        try {
                            val data = response.getJSONArray("data")
                            val count = data.length()
                            for (i in 0 until count) {
                                val jsonObject = data.getJSONObject(i)
                                val item = VideoItem()
                                item.videoId = jsonObject.getString("video_id")
                                item.displayName = jsonObject.getString("video_disp_name")
                                item.thumbnail = jsonObject.getString("video_thumbnail")
                                item.videoName = jsonObject.getString("video_name")
                                item.views = jsonObject.getString("user_view")
                                item.downloads = jsonObject.getString("user_download")
                                item.viewType = 1

                                AppConfig.popularVideoList.add(item)
                                itemsInBatch++

                                if (itemsInBatch == 6) {
                                    val emptyItem = VideoItem()
                                    emptyItem.viewType = 2

                                    AppConfig.popularVideoList.add(emptyItem)
                                    itemsInBatch = 0
                                }
                            }

                            // The appended items went into the same list the adapter holds, so a
                            // full refresh is enough to show them.
                            adapter?.notifyDataSetChanged()
                            page++
                            canLoadMore = true
                            progressDialog?.dismiss()
                        } catch (e: JSONException) {
                            progressDialog?.dismiss()
                            canLoadMore = true
                        }

                    }, Response.ErrorListener { error -> progressDialog?.dismiss(); canLoadMore = true })

            videoListRequest.setShouldCache(false)
            Volley.newRequestQueue(context!!).add(videoListRequest)
        } else {
            connectionLayout?.visibility = View.VISIBLE
        }
    }


    private fun setupAdMob() {
        // Built on the application object from MyApplication.getInstance() rather than the
        // fragment's context.
        admobInterstitial = com.google.android.gms.ads.InterstitialAd(MyApplication.getInstance())
        admobInterstitial?.setAdUnitId(AppConfig.interstitialAdUnitId)

        adRequest = com.google.android.gms.ads.AdRequest.Builder().build()

        admobInterstitial?.setAdListener(object : com.google.android.gms.ads.AdListener() {
            override fun onAdClosed() {
                openDetail()
            }

            override fun onAdLoaded() {

            }
        })

        // isLoaded in onItemClicked stays false until this load finishes. An unready ad falls
        // through to the next network.
        admobInterstitial?.loadAd(adRequest)
    }

    private fun setupFacebookAd() {
        // The first choice in onItemClicked. Its dismiss callback is the one that opens the detail
        // screen after the ad.
        interstitialAd = InterstitialAd(MyApplication.getInstance(), AppConfig.facebookInterstitialId)
        interstitialAd?.setAdListener(object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: com.facebook.ads.Ad) {

            }

            override fun onInterstitialDismissed(ad: com.facebook.ads.Ad) {
                openDetail()
            }

            override fun onError(ad: com.facebook.ads.Ad, adError: AdError) {

            }

            override fun onAdLoaded(ad: com.facebook.ads.Ad) {

            }

            override fun onAdClicked(ad: com.facebook.ads.Ad) {

            }

            override fun onLoggingImpression(ad: com.facebook.ads.Ad) {

            }
        })
        interstitialAd?.loadAd()
    }

    /**
     * selectedPosition indexes the shared list directly, so it must still be valid when an ad
     * closes. Storing it in currentPosition lets onResume scroll back to the tapped item.
     */
    private fun openDetail() {
        AppConfig.currentPosition = selectedPosition

        val intent = Intent(context, DetailActivity::class.java)
        // The video's videoName goes out under the key VideoLink, and its displayName goes out as
        // VideoName.
        intent.putExtra("VideoLink", AppConfig.popularVideoList[selectedPosition].videoName)
        intent.putExtra("VideoName", AppConfig.popularVideoList[selectedPosition].displayName)
        intent.putExtra("view", AppConfig.popularVideoList[selectedPosition].views)
        intent.putExtra("download", AppConfig.popularVideoList[selectedPosition].downloads)
        intent.putExtra("videoId", AppConfig.popularVideoList[selectedPosition].videoId)
        context?.startActivity(intent)
    }

    var listPopular: RecyclerView? = null
        private set
    private var connectionLayout: RelativeLayout? = null
    private var retryText: TextView? = null
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var firstVisibleItem: Int = 0
    /**
     * The gate read by the scroll listener. It is cleared before a next-page request and set again
     * when that request ends.
     */
    var canLoadMore = true
    /**
     * Replaced by getFirstPage and onResume, and only notified by getNextPage.
     */
    var adapter: QuoteAdapter? = null
    private var adRequest: com.google.android.gms.ads.AdRequest? = null
    private var admobInterstitial: com.google.android.gms.ads.InterstitialAd? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Written by onItemClicked and read later by openDetail.
     */
    private var selectedPosition: Int = 0
    var progressDialog: ProgressDialog? = null
        private set

    // The paging state goes with the shared list in AppConfig, which outlives this fragment
    companion object {
        /**
         * Shared by both loaders and the page number the next request sends. It starts at 1 and is
         * increased only after a successful parse.
         */
        var page = 1

        // Counts items added since the last type-2 item; one such item follows every sixth video
        var itemsInBatch = 0
    }
}
