/*
 * Lists the files in an app folder on external storage as a two-column grid, adding an ad entry
 * after every six files, and opens a tapped file in a video screen. onCreateView sets up the grid
 * and starts loading two interstitials. onResume rebuilds the list each time the fragment returns.
 * A tap stores its index in position, and then either the video opens at once or an interstitial
 * is shown and its close callback opens the video. The items list and position are shared between
 * the list-building and video-opening paths.
 */
package com.dravivio.gujaratistatus.download

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.activity.VideoViewActivity
import com.dravivio.gujaratistatus.adapter.MediaAdapter
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.dravivio.gujaratistatus.utilsfile.MediaItem
import com.dravivio.gujaratistatus.utilsfile.MyApplication
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener

import java.io.File
import java.util.ArrayList

class DownloadFragment : Fragment() {

    private var recyclerView: RecyclerView? = null
    private var connectionLayout: RelativeLayout? = null
    /**
     * Set to the hosting activity in onCreateView, and used to launch the video screen and to
     * create the StartApp ad.
     */
    private var context: Context? = null
    private val items = ArrayList<MediaItem>()
    /**
     * Counts media entries added since the last ad entry, so ad entries land at a fixed spacing.
     */
    private var itemCounter = 0
    /**
     * Index into items of the last tapped cell. It must be set before any ad is shown, because ad
     * callbacks call openVideoActivity later and read it then.
     */
    private var position = 0
    private var interstitialAd: InterstitialAd? = null
    private var adMobInterstitial: com.google.android.gms.ads.InterstitialAd? = null
    private var adRequest: AdRequest? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_download, container, false)
        context = activity
        // Both interstitials load while the view is built, so one may be ready by the time the
        // user taps.
        loadFacebookInterstitial()
        initAdMobInterstitial()
        recyclerView = view.findViewById(R.id.listDownload)
        connectionLayout = view.findViewById(R.id.layoutConnection)
        val manager = GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false)
        val spanSizeLookup = AdSpanSizeLookup()
        manager.spanSizeLookup = spanSizeLookup
        recyclerView?.setLayoutManager(manager)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Clearing before reloading keeps files from being listed twice after each resume. The
        // notify keeps the current adapter in step with the emptied list until a new adapter
        // replaces it.
        items.clear()
        recyclerView?.adapter?.notifyDataSetChanged()
        loadLocalMedia()
    }

    private fun loadLocalMedia() {
        val externalStorageDirectory = Environment.getExternalStorageDirectory()
        val folderName = externalStorageDirectory.path + "/" + AppConfig.folderName()
        val file = File(folderName)
        // File.list() returns null when the folder is missing or unreadable. The !! below then
        // throws, and the catch shows the connection layout.
        val allMedias = file.list()
        try {
            if (allMedias!!.isEmpty()) {
                connectionLayout!!.visibility = View.VISIBLE
            } else {
                connectionLayout!!.visibility = View.GONE
                // Resetting here keeps the ad spacing counted from the top of each new listing.
                itemCounter = 0
                for (name in allMedias) {
                    val mediaItem = MediaItem()
                    mediaItem.setName(name)
                    mediaItem.setId("1")
                    mediaItem.setThumbnail("")
                    mediaItem.setUrl(file.path + "/" + name)
                    mediaItem.setStatus("1")
                    mediaItem.setViewType(1)
                    items.add(mediaItem)

                    // An ad entry follows every six media entries
                    itemCounter++
                    if (itemCounter == 6) {
                        // For example, 13 files give six media, an ad at index 6, six media, an ad
                        // at index 13, then one media entry, 15 entries in all.
                        val item = MediaItem()
                        item.setViewType(2)
                        items.add(item)
                        itemCounter = 0
                    }
                }
                // The adapter is handed this fragment, and onItemClicked is the public entry point
                // it can call.
                val adapter = MediaAdapter(activity!!, items, this)
                recyclerView!!.adapter = adapter
            }
        } catch (e: Exception) {
            // Any failure while listing shows the connection layout instead of the grid.
            connectionLayout!!.visibility = View.VISIBLE
        }
    }

    private fun initAdMobInterstitial() {
        adMobInterstitial = com.google.android.gms.ads.InterstitialAd(MyApplication.getInstance())
        adMobInterstitial?.adUnitId = AppConfig.interstitialAdUnitId
        adRequest = AdRequest.Builder().build()
        adMobInterstitial?.adListener = object : AdListener() {
            override fun onAdClosed() {
                openVideoActivity()
            }

            override fun onAdLoaded() {}
        }
        adMobInterstitial?.loadAd(adRequest)
    }

    private fun loadFacebookInterstitial() {
        interstitialAd = InterstitialAd(MyApplication.getInstance(), AppConfig.facebookInterstitialId)
        val interstitialAdListener: InterstitialAdListener = object : InterstitialAdListener {
            override fun onInterstitialDisplayed(ad: com.facebook.ads.Ad) {}
            override fun onInterstitialDismissed(ad: com.facebook.ads.Ad) {
                openVideoActivity()
            }

            override fun onError(
                ad: com.facebook.ads.Ad,
                adError: com.facebook.ads.AdError
            ) {
            }

            override fun onAdLoaded(ad: com.facebook.ads.Ad) {}
            override fun onAdClicked(ad: com.facebook.ads.Ad) {}
            override fun onLoggingImpression(ad: com.facebook.ads.Ad) {}
        }
        interstitialAd!!.setAdListener(interstitialAdListener)
        interstitialAd!!.loadAd()
    }

    /**
     * adCounter alternates between 1 and 2 and is held in AppConfig, not in the fragment. Starting
     * from 1, the first tap opens the video directly and sets it to 2. The second tap resets it to
     * 1 and shows an ad.
     */
    fun onItemClicked(position: Int) {
        this.position = position
        // Every second click shows an interstitial before the video opens
        if (AppConfig.adCounter == 2) {
            AppConfig.adCounter = 1
            // Facebook is tried first, then AdMob, and StartApp is the fallback when neither has a
            // loaded ad.
            when {
                interstitialAd!!.isAdLoaded -> {
                    interstitialAd!!.show()
                }
                adMobInterstitial!!.isLoaded -> {
                    adMobInterstitial!!.show()
                }
                else -> {
                    // Both adHidden and adNotDisplayed open the video, so the tap reaches the
                    // video screen whether or not this ad appears.
                    StartAppAd(context).showAd(object : AdDisplayListener {
                        override fun adHidden(ad: Ad) {
                            openVideoActivity()
                        }

                        override fun adDisplayed(ad: Ad) {}
                        override fun adClicked(ad: Ad) {}
                        override fun adNotDisplayed(ad: Ad) {
                            openVideoActivity()
                        }
                    })
                }
            }
        } else {
            AppConfig.adCounter = AppConfig.adCounter + 1
            openVideoActivity()
        }
    }

    private fun openVideoActivity() {
        // The tapped index is also stored in AppConfig before launch.
        AppConfig.currentPosition = position
        val intent = Intent(context, VideoViewActivity::class.java)
        intent.putExtra("url", items[position].getUrl())
        intent.putExtra("name", items[position].getName())
        context?.startActivity(intent)
    }

    // Every seventh cell (the ad entry) spans both columns
    class AdSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(i: Int): Int {
            // Each group of six media entries plus one ad entry is seven cells. So index 6 gives 7
            // % 7 == 0 and a span of 2, and index 13 gives 14, matching where loadLocalMedia
            // inserts ad entries.
            return if ((i + 1) % 7 == 0) 2 else 1
        }
    }
}
