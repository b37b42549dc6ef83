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
import androidx.fragment.app.d_2
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.c_2
import com.b.a.a.l
import com.b.a.p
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
import com.google.android.gms.ads.i
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Lists the most-downloaded videos in a two-column grid, loading one page per request into the
 * shared AppConfig.videoList.
 */
class PopularFragment : d_2() {


    override fun a(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_popular, container, false)

        context = n() as Context?
        AppConfig.currentPosition = 0
        setupFacebookAd()
        setupAdMob()
        connectionLayout = rootView.findViewById<View>(R.id.layoutConnection) as RelativeLayout?
        listPopular = rootView.findViewById<View>(R.id.listPopular) as RecyclerView?
        retryText = rootView.findViewById<View>(R.id.txtRetry) as TextView?
        val gridLayoutManager = GridLayoutManager(l(), 2, GridLayoutManager.VERTICAL, false)
        gridLayoutManager.a(SpanSizeLookup())
        listPopular?.setLayoutManager(gridLayoutManager)
        listPopular?.setItemAnimator(c_2())

        listPopular?.a(object : RecyclerView.n() {
            override fun a(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolling can trigger loading.
                if (dy > 0) {
                    firstVisibleItem = gridLayoutManager.w()
                    totalItemCount = gridLayoutManager.G()
                    visibleItemCount = gridLayoutManager.n()

                    if (canLoadMore) {
                        // Example: first visible 10, visible 4, total 14 gives 14 >= 14, so the
                        // next page is requested.
                        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                            // Cleared before the request so further scroll events cannot start a
                            // duplicate load. It is set back to true only after a response parses,
                            // so after an error or a malformed response scrolling requests no more
                            // pages.
                            canLoadMore = false
                            getNextPage()
                        }
                    }
                }
            }
        })

        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage(q().getString(R.string.loading_data))
        // Not cancelable, so the dialog stays until a success, parse failure or error callback
        // dismisses it.
        progressDialog?.setCancelable(false)

        retryText?.setOnClickListener { getFirstPage() }

        return rootView
    }


    override fun B() {
        super.B()

        // A list already holding items is reused on resume, and the grid scrolls back to the last
        // opened item. Otherwise the first page is fetched.
        if (AppConfig.videoList.size > 1) {
            listPopular?.setAdapter(QuoteAdapter(context!!, AppConfig.videoList, this))
            listPopular?.layoutManager?.e(AppConfig.currentPosition)
        } else {
            getFirstPage()
        }
    }

    /**
     * Gives every seventh position (index 6, 13, 20, ...) the full width of both columns. This
     * matches the list layout of six videos followed by one type-2 item, so the two stay aligned
     * only while that batch size is 6.
     */
    private class SpanSizeLookup : GridLayoutManager.c_2() {

        override fun a(position: Int): Int {
            var spanSize = 1
            val newPos = position + 1
            if (newPos % 7 == 0) {
                spanSize = 2
            }
            return spanSize
        }

    }

    fun onItemClicked(position: Int) {
        // Stored before any ad is shown because the ad callbacks open the detail screen using this
        // index.
        selectedPosition = position

        // An ad is attempted on every second click. Facebook is tried first, then AdMob, then
        // StartApp. In those branches the detail screen opens from the ad's dismiss or
        // not-displayed callback rather than here.
        if (AppConfig.adCounter == 2) {
            AppConfig.adCounter = 1

            if (interstitialAd!!.isAdLoaded()) {
                interstitialAd?.show()
            } else if (admobInterstitial!!.a()) {
                admobInterstitial?.c()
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
            params.put("page_no", page.toString())

            val videoListRequest = VideoListRequest(1, url, params,
                    p.b_2<JSONObject> { response ->
                        try {
                            // getString throws JSONException if a key is absent. Items added
                            // before that stay in the list, and page is not advanced.
                            val data = response.getJSONArray("data")
                            val count = data.length()
                            for (i in 0 until count) {
                                val jsonObject = data.getJSONObject(i)
                                val item = VideoItem()
                                item.videoId = jsonObject.getString("video_id")
                                item.displayName = jsonObject.getString("video_disp_name")
                                item.thumbnail = jsonObject.getString("video_thumbnail")
                                item.videoName = jsonObject.getString("video_name")
                                item.userView = jsonObject.getString("user_view")
                                item.userDownload = jsonObject.getString("user_download")
                                item.viewType = 1

                                AppConfig.videoList.add(item)
                                itemsInBatch++

                                if (itemsInBatch == 6) {
                                    val emptyItem = VideoItem()
                                    emptyItem.viewType = 2

                                    AppConfig.videoList.add(emptyItem)
                                    itemsInBatch = 0
                                }
                            }

                            // The first page installs a new adapter over the shared list.
                            adapter = QuoteAdapter(context!!, AppConfig.videoList, this@PopularFragment)
                            listPopular?.setAdapter(adapter)
                            // Advanced only on success, so the next request asks for the following
                            // page.
                            page++

                            canLoadMore = true
                            progressDialog?.dismiss()
                        } catch (e: JSONException) {
                            progressDialog?.dismiss()
                        }
                    }, p.a_2 { error -> progressDialog?.dismiss() })

            videoListRequest.a(false)
            l.a(context!!).a(videoListRequest)
        } else {
            // Without a network the retry layout is shown. Its retry text always restarts from
            // getFirstPage.
            connectionLayout?.visibility = View.VISIBLE
        }
    }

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

            val videoListRequest = VideoListRequest(1, url, params,
                    p.b_2<JSONObject> { response ->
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
                                item.userView = jsonObject.getString("user_view")
                                item.userDownload = jsonObject.getString("user_download")
                                item.viewType = 1

                                AppConfig.videoList.add(item)
                                itemsInBatch++

                                if (itemsInBatch == 6) {
                                    val emptyItem = VideoItem()
                                    emptyItem.viewType = 2

                                    AppConfig.videoList.add(emptyItem)
                                    itemsInBatch = 0
                                }
                            }

                            // Unlike the first page, the existing adapter is kept here and no new
                            // one is set.
                            adapter?.c()
                            page++
                            canLoadMore = true
                            progressDialog?.dismiss()
                        } catch (e: JSONException) {
                            progressDialog?.dismiss()
                        }

                    }, p.a_2 { error -> progressDialog?.dismiss() })

            videoListRequest.a(false)
            l.a(context!!).a(videoListRequest)
        } else {
            connectionLayout?.visibility = View.VISIBLE
        }
    }


    private fun setupAdMob() {
        admobInterstitial = i(MyApplication.instance)
        admobInterstitial?.a(AppConfig.admobInterstitialId)

        adRequest = com.google.android.gms.ads.d_2.a_2().a()

        admobInterstitial?.a(object : com.google.android.gms.ads.b_2() {
            override fun b() {
                openDetail()
            }

            override fun a() {

            }
        })

        admobInterstitial?.a(adRequest)
    }

    private fun setupFacebookAd() {
        interstitialAd = InterstitialAd(MyApplication.instance, AppConfig.facebookInterstitialId)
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

    private fun openDetail() {
        // Saved so that returning to this fragment scrolls back to the opened item.
        AppConfig.currentPosition = selectedPosition

        val intent = Intent(context, DetailActivity::class.java)
        intent.putExtra("VideoLink", AppConfig.videoList[selectedPosition].videoName)
        intent.putExtra("VideoName", AppConfig.videoList[selectedPosition].displayName)
        intent.putExtra("view", AppConfig.videoList[selectedPosition].userView)
        intent.putExtra("download", AppConfig.videoList[selectedPosition].userDownload)
        intent.putExtra("videoId", AppConfig.videoList[selectedPosition].videoId)
        context?.startActivity(intent)
    }

    var context: Context? = null
        private set
    var listPopular: RecyclerView? = null
        private set
    private var connectionLayout: RelativeLayout? = null
    private var retryText: TextView? = null
    var page = 1
    private var totalItemCount: Int = 0
    private var visibleItemCount: Int = 0
    private var firstVisibleItem: Int = 0
    var canLoadMore = true
    var adapter: QuoteAdapter? = null
    private var adRequest: com.google.android.gms.ads.d_2? = null
    private var admobInterstitial: i? = null
    private var interstitialAd: InterstitialAd? = null
    private var selectedPosition: Int = 0
    var progressDialog: ProgressDialog? = null
        private set

    // Counts items added since the last type-2 item; one such item follows every sixth video
    var itemsInBatch = 0
}
