/*
 * Shows a two-column grid of videos fetched page by page from a POST endpoint, appending each page
 * to the shared list held by AppConfig and inserting a full-width placeholder item after every six
 * videos. onResume either rebinds an already-filled shared list and scrolls back to the last
 * opened position, or fetches the first page; a scroll listener then fetches later pages, with the
 * loading flag keeping to one request at a time. Clicks arrive through onItemClick, which either
 * opens DetailActivity directly or first tries Facebook, AdMob and StartApp interstitials in turn.
 * When an ad is used, the detail screen is opened from that ad's close or failure callback.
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
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.Volley
import com.android.volley.Request
import com.android.volley.Response
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.adapter.QuoteAdapter
import com.dravivio.gujaratistatus.activity.DetailActivity
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.dravivio.gujaratistatus.utilsfile.MyApplication
import com.dravivio.gujaratistatus.utilsfile.VideoItem
import com.dravivio.gujaratistatus.utilsfile.VideoListRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

import org.json.JSONException
import org.json.JSONObject

class LatestFragment : Fragment()
{
    var recyclerView: RecyclerView? = null

    /**
     * Scratch values refreshed on each downward scroll and compared to decide whether the end of
     * the grid is visible.
     */
    private var visibleItemCount = 0
    private var totalItemCount = 0
    /**
     * True while another page may be requested; loadNextPage clears it at the start and its
     * response and error handlers set it back.
     */
    var loading = true
    private var pastVisibleItems = 0

    var adapter: QuoteAdapter? = null

    private var facebookInterstitial: com.facebook.ads.InterstitialAd? = null
    private var adMobInterstitial: InterstitialAd? = null
    private var adRequest: AdRequest? = null

    var progressDialog: ProgressDialog? = null

    private var connectionLayout: RelativeLayout? = null
    private var retryText: TextView? = null
    /**
     * Index into the shared list, kept here because the ad dismissal callbacks that end in
     * openDetailActivity receive no position.
     */
    private var selectedPosition = 0

    var fragmentContext: Context? = null

    // The paging state goes with the shared list in AppConfig, which outlives this fragment
    companion object
    {
        // Next page number to request; it is advanced only after a page parses, so a failed page
        // is asked for again.
        var pageNumber = 1

        // Videos added since the last placeholder, carried across pages so spacing continues over
        // page boundaries: a 10-video page leaves it at 4, and the second video of the next page
        // triggers a placeholder.
        var loadedCount = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val view = inflater.inflate(R.layout.fragment_latest, container, false)

        fragmentContext = activity as Context
        // A freshly created view starts at the top; openDetailActivity later stores the clicked
        // index, which onResume scrolls to.
        AppConfig.setLastPosition(0)

        initFacebookInterstitial()
        initAdMobInterstitial()

        connectionLayout = view.findViewById(R.id.layoutConnection)

        recyclerView = view.findViewById(R.id.listLatest)
        retryText = view.findViewById(R.id.txtRetry)

        val gridLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        gridLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup()
        {
            // every seventh cell (the placeholder added after six videos) spans both columns
            override fun getSpanSize(i: Int): Int
            {
                // Zero-based: i = 6 gives 7 % 7 == 0, span 2; i = 5 gives 6, span 1. This lines up
                // with placeholders at indices 6, 13, 20 because each is preceded by exactly six
                // videos.
                return if ((i + 1) % 7 == 0) 2 else 1
            }
        })

        recyclerView?.layoutManager = gridLayoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()

        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener()
        {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int)
            {
                // Only downward scrolls can trigger the next page; upward scrolls and layout
                // passes with dy == 0 are ignored.
                if (dy > 0)
                {
                    visibleItemCount = gridLayoutManager.childCount
                    totalItemCount = gridLayoutManager.itemCount
                    pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition()

                    if (loading)
                    {
                        // Example: 20 items, first visible at 14 and 6 children on screen gives 14
                        // + 6 = 20 >= 20, so the next page is requested.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount)
                        {
                            // Cleared before the request so further scroll events cannot send
                            // duplicate requests while this one is pending.
                            loading = false
                            loadNextPage()
                        }
                    }
                }

            }
        })

        // Not cancelable, so the user waits until the response, the error handler or a parse
        // failure dismisses it.
        progressDialog = ProgressDialog(fragmentContext)
        progressDialog?.setMessage(resources.getString(R.string.loading_data))
        progressDialog?.setCancelable(false)

        // Retry calls loadFirstPage, which uses the current pageNumber rather than resetting it to
        // 1.
        retryText?.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View)
            {
                loadFirstPage()
            }
        })
        return view
    }

    override fun onResume()
    {
        super.onResume()
        // More than one entry is taken as a list already filled by earlier loads, so it is rebound
        // instead of fetched again.
        if (AppConfig.getVideoList().size > 1)
        {
            recyclerView?.adapter = QuoteAdapter(fragmentContext!!, AppConfig.getVideoList(), this).also { adapter = it }
            recyclerView?.layoutManager?.scrollToPosition(AppConfig.getLastPosition())
        }
        else
        {
            loadFirstPage()
        }
    }

    private fun loadFirstPage()
    {
        // Without a network the connection layout is shown instead, and its retry text calls this
        // method again.
        if (AppConfig.isNetworkAvailable(fragmentContext!!))
        {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()

            val webUrl = AppConfig.baseUrl + AppConfig.videoListPath

            val params = HashMap<String, String>()
            params["category_name"] = AppConfig.categoryName
            params["secure_token_key"] = AppConfig.secureToken
            params["pagination"] = "yes"
            params["page_no"] = pageNumber.toString()

            val pageRequest = object : VideoListRequest(
                    Request.Method.POST,
                    webUrl,
                    params,
                    Response.Listener<JSONObject>
                    { response ->
                        try
                        {
                            // A missing key here or in any entry throws JSONException. Entries
                            // added before the failing one stay in the shared list, and pageNumber
                            // is not advanced.
                            val data = response.getJSONArray("data")

                            for (i in 0 until data.length())
                            {
                                val videoJson = data.getJSONObject(i)

                                val videoItem = VideoItem()
                                videoItem.setVideoId(videoJson.getString("video_id"))
                                videoItem.setDisplayName(videoJson.getString("video_disp_name"))
                                videoItem.setThumbnail(videoJson.getString("video_thumbnail"))
                                videoItem.setVideoName(videoJson.getString("video_name"))
                                videoItem.setViews(videoJson.getString("user_view"))
                                videoItem.setDownloads(videoJson.getString("user_download"))
                                // Type 1 marks a real video, in contrast to the type 2
                                // placeholders added below, which carry no other fields.
                                videoItem.setViewType(1)

                                AppConfig.getVideoList().add(videoItem)
                                loadedCount++

                                // after every six videos a placeholder item of type 2 is inserted
                                if (loadedCount == 6)
                                {
                                    val adItem = VideoItem()
                                    adItem.setViewType(2)
                                    AppConfig.getVideoList().add(adItem)
                                    loadedCount = 0
                                }
                            }

                            // The first page builds a new adapter over the shared list;
                            // loadNextPage relies on this adapter or the one from onResume and
                            // only notifies it.
                            adapter = QuoteAdapter(fragmentContext!!, AppConfig.getVideoList(), this)
                            recyclerView?.adapter = adapter

                            pageNumber++
                            loading = true

                            progressDialog?.dismiss()

                        }
                        catch (e: JSONException)
                        {
                            progressDialog?.dismiss()
                        }
                    },

                    Response.ErrorListener {
                        progressDialog?.dismiss()
                    })
            {
            }
            // With caching off, Volley sends every page request to the network instead of
            // answering from its cache.
            pageRequest.setShouldCache(false)

            // A new request queue is created for each call.
            Volley.newRequestQueue(fragmentContext!!).add(pageRequest)
        }
        else
        {
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Sends the same request as loadFirstPage, but it updates the existing adapter and sets
     * loading back to true on every outcome so scrolling can continue.
     */
    private fun loadNextPage()
    {
        if (AppConfig.isNetworkAvailable(fragmentContext!!))
        {
            connectionLayout?.visibility = View.GONE
            progressDialog?.show()

            val webUrl = AppConfig.baseUrl + AppConfig.videoListPath

            val params = HashMap<String, String>()
            params["category_name"] = AppConfig.categoryName
            params["secure_token_key"] = AppConfig.secureToken
            params["pagination"] = "yes"
            params["page_no"] = pageNumber.toString()

            val pageRequest = object : VideoListRequest(
                    Request.Method.POST,
                    webUrl,
                    params,
                    Response.Listener<JSONObject>
                    { response ->
                        try
                        {
                            val data = response.getJSONArray("data")

                            for (i in 0 until data.length())
                            {
                                val videoJson = data.getJSONObject(i)

                                val videoItem = VideoItem()
                                videoItem.setVideoId(videoJson.getString("video_id"))
                                videoItem.setDisplayName(videoJson.getString("video_disp_name"))
                                videoItem.setThumbnail(videoJson.getString("video_thumbnail"))
                                videoItem.setVideoName(videoJson.getString("video_name"))
                                videoItem.setViews(videoJson.getString("user_view"))
                                videoItem.setDownloads(videoJson.getString("user_download"))
                                videoItem.setViewType(1)

                                AppConfig.getVideoList().add(videoItem)
                                loadedCount++

                                if (loadedCount == 6)
                                {
                                    val adItem = VideoItem()
                                    adItem.setViewType(2)
                                    AppConfig.getVideoList().add(adItem)
                                    loadedCount = 0
                                }
                            }

                            // If no adapter has been set yet, the new items sit in the shared list
                            // without being shown until an adapter is bound.
                            adapter?.notifyDataSetChanged()

                            pageNumber++
                            loading = true

                            progressDialog?.dismiss()

                        }
                        catch (e: JSONException)
                        {
                            progressDialog?.dismiss()
                            // Restoring the flag lets the next scroll to the end retry the same
                            // page number.
                            loading = true
                        }
                    },

                    Response.ErrorListener {
                        progressDialog?.dismiss()
                        // The same page is asked for again on the next scroll to the end
                        loading = true
                    })
            {
            }
            pageRequest.setShouldCache(false)

            Volley.newRequestQueue(fragmentContext!!).add(pageRequest)

        }
        else
        {
            connectionLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * position indexes AppConfig's shared list, which is the same list the adapter displays.
     */
    fun onItemClick(position: Int)
    {
        selectedPosition = position

        // an interstitial is shown once the click counter reaches 2, otherwise the click is only counted
        if (AppConfig.adCounter == 2)
        {
            // Setting the counter to 1 means the next click raises it to 2 and opens directly, and
            // the click after that shows an ad again, so ads alternate with direct opens.
            AppConfig.adCounter = 1

            // Providers are tried in order Facebook, AdMob, StartApp. The detail screen is opened
            // from each ad's dismissal callback rather than here.
            if (facebookInterstitial!!.isAdLoaded)
            {
                facebookInterstitial!!.show()
            }
            else if (adMobInterstitial!!.isLoaded())
            {
                adMobInterstitial!!.show()
            }
            else
            {
                // The StartApp fallback opens the detail screen whether its ad is hidden after
                // showing or fails to show, so the click is never lost.
                val startAppAd = StartAppAd(fragmentContext)
                startAppAd.showAd(object : AdDisplayListener
                {
                    override fun adHidden(ad: Ad)
                    {
                        openDetailActivity()
                    }

                    override fun adDisplayed(ad: Ad)
                    {

                    }

                    override fun adClicked(ad: Ad)
                    {

                    }

                    override fun adNotDisplayed(ad: Ad)
                    {
                        openDetailActivity()
                    }
                })
            }
        }
        else
        {
            AppConfig.adCounter = AppConfig.adCounter + 1
            openDetailActivity()
        }
    }

    private fun initAdMobInterstitial()
    {
        // Created with the application instance rather than the fragment's context, and loaded
        // once per view creation.
        adMobInterstitial = InterstitialAd(MyApplication.getInstance())
        adMobInterstitial!!.setAdUnitId(AppConfig.interstitialAdUnitId)
        adRequest = AdRequest.Builder().build()

        adMobInterstitial!!.setAdListener(object : AdListener()
        {
            override fun onAdClosed()
            {
                // Closing the AdMob ad continues to the detail screen for selectedPosition.
                openDetailActivity()
            }

            override fun onAdLoaded()
            {

            }
        })

        adMobInterstitial!!.loadAd(adRequest)
    }

    private fun initFacebookInterstitial()
    {
        // Created and loaded at view creation so an ad may be ready by the time a click reaches
        // the ad branch.
        facebookInterstitial = com.facebook.ads.InterstitialAd(MyApplication.getInstance(), AppConfig.facebookInterstitialId)

        facebookInterstitial!!.setAdListener(object : com.facebook.ads.InterstitialAdListener
        {
            override fun onError(ad: com.facebook.ads.Ad, adError: com.facebook.ads.AdError)
            {

            }

            override fun onAdLoaded(ad: com.facebook.ads.Ad)
            {

            }

            override fun onAdClicked(ad: com.facebook.ads.Ad)
            {

            }

            override fun onInterstitialDisplayed(ad: com.facebook.ads.Ad)
            {

            }

            override fun onInterstitialDismissed(ad: com.facebook.ads.Ad)
            {
                // Dismissal continues to the detail screen; load errors are ignored here because
                // onItemClick checks isAdLoaded and falls through to the next provider.
                openDetailActivity()
            }

            override fun onLoggingImpression(ad: com.facebook.ads.Ad)
            {

            }
        })

        facebookInterstitial!!.loadAd()
    }

    private fun openDetailActivity()
    {
        // Saved so that onResume scrolls the grid back to this item when the fragment resumes.
        AppConfig.setLastPosition(selectedPosition)

        val intent = Intent(fragmentContext, DetailActivity::class.java)
        // The "VideoLink" extra carries the video_name value parsed from the response, not the
        // display name.
        intent.putExtra("VideoLink", AppConfig.getVideoList()[selectedPosition].getVideoName())
        intent.putExtra("VideoName", AppConfig.getVideoList()[selectedPosition].getDisplayName())
        intent.putExtra("view", AppConfig.getVideoList()[selectedPosition].getViews())
        intent.putExtra("download", AppConfig.getVideoList()[selectedPosition].getDownloads())
        intent.putExtra("videoId", AppConfig.getVideoList()[selectedPosition].getVideoId())

        fragmentContext?.startActivity(intent)
    }
}
