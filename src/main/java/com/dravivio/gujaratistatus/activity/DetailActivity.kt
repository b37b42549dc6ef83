/*
 * Plays one video whose name, link, counts and id come in as intent extras, and offers a menu, an
 * abuse report popup and a download button around it. onCreate reads the extras, routes every
 * clickable view to the single onClick dispatcher, loads a Facebook banner that falls back to
 * AdMob, logs a "view" action and registers a download-complete receiver. A download tap sets open
 * to 1, checks permissions and enqueues a DownloadManager request under a timestamped fileName.
 * The receiver later rebuilds that same path from fileName and hands the file to WhatsApp. Report
 * and log requests are POSTed with Volley only while the network is available.
 */
package com.dravivio.gujaratistatus.activity

import android.Manifest
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.android.volley.toolbox.Volley
import com.android.volley.Request
import com.android.volley.VolleyError
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.dravivio.gujaratistatus.utilsfile.VideoListRequest
import com.devbrackets.android.exomedia.listener.OnPreparedListener
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.android.gms.ads.AdRequest

import java.io.File

import org.json.JSONObject

class DetailActivity : AppCompatActivity(), View.OnClickListener{

    /**
     * Sent with every log and report request; both read it with !!, so a missing extra throws
     * inside those methods.
     */
    private var videoId: String ?= null
    private var downloads: String ?= null
    private var viewCount: String ?= null
    private var downloadManager: DownloadManager ?= null
    /**
     * Stays true unless onPause actually paused playback, so onResume restarts the video only when
     * onPause had stopped it.
     */
    private var wasPlaying = true
    /**
     * Set to 1 by the download tap and not reset anywhere in this class; the completion receiver
     * shares the file when it is 1 and only shows a toast otherwise.
     */
    var open = 0
    /**
     * Written by startDownload and read by the receiver to rebuild the file path; it holds only
     * the most recent download's name.
     */
    var fileName: String ?= null
    private var downloadPermissions: Array<String> ?= null
    /**
     * Stays empty until a radio button is checked, and is submitted as it stands if none was
     * checked.
     */
    private var reportCat = ""
    /**
     * Replaced on each Report tap; the Volley callbacks and Cancel dismiss whichever popup is
     * current.
     */
    var reportPopup: PopupWindow ?= null
    var progressDialog: ProgressDialog ?= null
    private var btnPrivacy: LinearLayout ?= null
    private var btnRateus: LinearLayout ?= null
    private var btnReport: LinearLayout ?= null
    private var btnBack: RelativeLayout ?= null
    private var btnMenu: RelativeLayout ?= null
    private var layoutMenu: RelativeLayout ?= null
    private var layoutUpper: RelativeLayout ?= null
    private var videoView: VideoView ?= null
    private var txtName: TextView ?= null
    private var txtView: TextView ?= null
    private var txtDownloads: TextView ?= null
    private var layoutAdv: RelativeLayout ?= null
    private var imgDownload: ImageView ?= null
    var context: Context ?= null
    private var videoName: String ?= null
    private var videoLink: String ?= null
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private var downloadReceiver: BroadcastReceiver ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        context = this
        videoName = intent.getStringExtra("VideoName")
        videoLink = intent.getStringExtra("VideoLink")
        downloads = intent.getStringExtra("download")
        viewCount = intent.getStringExtra("view")
        videoId = intent.getStringExtra("videoId")
        // Not cancelable, so it stays up until a Volley callback in submitReport dismisses it.
        progressDialog = ProgressDialog(context)
        progressDialog!!.setMessage("Please Wait.")
        progressDialog!!.setCancelable(false)
        // hasPermissions requires all three of these to be granted before a download starts.
        downloadPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE)
        // Must come after context = this, because logAction dereferences context!!; each onCreate
        // sends one "view" log.
        logAction("view")

        txtName = findViewById(R.id.txtName)
        txtView = findViewById(R.id.txtView)
        txtDownloads = findViewById(R.id.txtDownloads)
        videoView = findViewById(R.id.VideoView)
        layoutMenu = findViewById(R.id.layoutMenu)
        layoutUpper = findViewById(R.id.layoutUpper)
        btnBack = findViewById(R.id.btnBack)
        btnMenu = findViewById(R.id.btnMenu)
        layoutAdv = findViewById(R.id.layoutAdv)
        btnPrivacy = findViewById(R.id.btnPrivacy)
        btnRateus = findViewById(R.id.btnRateus)
        btnReport = findViewById(R.id.btnReport)
        imgDownload = findViewById(R.id.imgDownload)
        downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // Any exception from parsing or setting the URI is swallowed, leaving the player empty
        // while the rest of the screen still works.
        try {
            val video = Uri.parse(videoLink)
            videoView?.setVideoURI(video)
        } catch (e: Exception) {
        }
        // Playback begins automatically as soon as the player has prepared the source.
        videoView?.setOnPreparedListener(OnPreparedListener { videoView?.start() })

        txtName?.text = videoName

        txtView?.text = viewCount

        txtDownloads?.text = downloads

        btnBack?.setOnClickListener(this)
        btnMenu?.setOnClickListener(this)
        imgDownload?.setOnClickListener(this)
        layoutUpper?.setOnClickListener(this)
        btnPrivacy?.setOnClickListener(this)
        btnRateus?.setOnClickListener(this)
        btnReport?.setOnClickListener(this)

        // Without a network no banner is requested and layoutAdv keeps whatever the layout put in
        // it.
        if (AppConfig.isNetworkAvailable(context!!)) {
            // Cleared first so the container holds only the banner added next.
            layoutAdv?.removeAllViews()
            val adView = AdView(this, AppConfig.facebookBannerId, AdSize.BANNER_HEIGHT_50)
            layoutAdv?.addView(adView)
            adView.setAdListener(object : AdListener {
                override fun onError(ad: Ad, adError: AdError) {
                    // Falls back to an AdMob banner when the Facebook banner fails
                    layoutAdv?.removeAllViews()
                    val mAdView = com.google.android.gms.ads.AdView(this@DetailActivity)
                    mAdView.adSize = com.google.android.gms.ads.AdSize.SMART_BANNER
                    mAdView.adUnitId = AppConfig.adMobBannerId
                    layoutAdv?.addView(mAdView)
                    mAdView.loadAd(AdRequest.Builder().build())
                }

                // Successful loads, clicks and impressions need no handling; only errors trigger
                // the fallback.
                override fun onAdLoaded(ad: Ad) {

                }

                override fun onAdClicked(ad: Ad) {

                }

                override fun onLoggingImpression(ad: Ad) {

                }
            })
            adView.loadAd()
        }

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerDownloadReceiver()
    }

    override fun onResume() {
        super.onResume()
        if (!wasPlaying) {
            videoView?.start()
            wasPlaying = true
        }
    }

    override fun onPause() {
        // Records the pause only when playback was running, so a video the user had stopped is not
        // restarted by onResume.
        if (videoView?.isPlaying!!) {
            videoView?.pause()
            wasPlaying = false
        }
        super.onPause()
    }

    /**
     * Back simply closes the screen; the btnBack click routes here too.
     */
    public override fun onBackPressed() {
        finish()
    }

    /**
     * Single dispatcher for the seven views that onCreate registers with this listener.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            // Works as a toggle: showing the menu pauses the video and hiding it resumes playback.
            R.id.btnMenu -> if (layoutMenu != null && layoutMenu!!.visibility == View.VISIBLE) {
                layoutMenu?.visibility = View.GONE
                videoView?.start()
            } else {
                layoutMenu?.visibility = View.VISIBLE
                videoView?.pause()
            }

            // Tapping the upper area always closes the menu and resumes playback, whatever the
            // menu's state was.
            R.id.layoutUpper -> {
                layoutMenu?.visibility = View.GONE
                videoView?.start()
            }
            R.id.btnRateus -> {
                val intent = Intent(Intent.ACTION_VIEW)
                // A market: link opens the store listing for this app's own package; without a
                // store app the catch shows a toast.
                intent.data = Uri.parse("market://details?id=$packageName")
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(applicationContext, "No app store is installed.", Toast.LENGTH_SHORT).show()
                }
            }
            R.id.btnPrivacy -> startActivity(Intent(applicationContext, PrivacyPolicyActivity::class.java))
            // Builds a fresh full-screen, focusable popup on every tap and wires its radio group
            // and buttons.
            R.id.btnReport -> {
                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val layout = inflater.inflate(R.layout.resultpop, null)
                val imageAnimation = AnimationUtils.loadAnimation(this, R.anim.popupanim)
                layout.animation = imageAnimation
                reportPopup = PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
                reportPopup!!.isTouchable = true
                reportPopup!!.isFocusable = true
                reportPopup!!.showAtLocation(layout, Gravity.CENTER, 0, 0)
                reportPopup!!.animationStyle = R.anim.popupanim
                val btnSubmit = layout.findViewById<TextView>(R.id.btnSubmit)
                val btnCancel = layout.findViewById<TextView>(R.id.btnCancel)
                val txtDesc = layout.findViewById<EditText>(R.id.txtDesc)
                val rGroup = layout.findViewById<RadioGroup>(R.id.rGroup)
                // Maps the checked id to a category string; any other id, including -1 when the
                // check is cleared, gives "Other".
                rGroup.setOnCheckedChangeListener { _, i ->
                    when (i) {
                        R.id.rButton1 -> reportCat = "Copyright"
                        R.id.rButton2 -> reportCat = "Sexual"
                        else -> reportCat = "Other"
                    }
                }
                btnSubmit.setOnClickListener {
                    // An empty description blocks submission, but whitespace-only text passes
                    // because it is not trimmed.
                    if (txtDesc.text.toString().isNotEmpty()) {
                        submitReport(reportCat, txtDesc.text.toString())
                    } else {
                        Toast.makeText(applicationContext, resources.getString(R.string.enter_desc), Toast.LENGTH_SHORT).show()
                    }
                }
                btnCancel.setOnClickListener { reportPopup?.dismiss() }
            }
            R.id.btnBack -> onBackPressed()

            R.id.imgDownload -> {
                // Set before the permission check, so the receiver shares the file even when the
                // download starts later from onRequestPermissionsResult.
                open = 1
                try {
                    if (hasPermissions()) {
                        Toast.makeText(applicationContext, resources.getString(R.string.download_start), Toast.LENGTH_LONG).show()
                        startDownload(videoLink!!)
                    } else {
                        // Request code 111 is the one matched in onRequestPermissionsResult, which
                        // starts the download once everything is granted.
                        ActivityCompat.requestPermissions(this, downloadPermissions!!, 111)
                    }
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, "Download failed.", Toast.LENGTH_LONG).show()
                }

                // Logged on every tap, whether the download starts, permissions are requested, or
                // it fails.
                logAction("download")

            }
        }
    }

    /**
     * Creates the app folder if needed, picks a unique file name and hands the URL to
     * DownloadManager, which downloads in the background.
     */
    private fun startDownload(url: String) {
        val externalStorageDirectory = Environment.getExternalStorageDirectory()
        val dir = File(externalStorageDirectory.path + "/" + AppConfig.folderName())
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // The name comes from the current millisecond count, for example 1234567890123 gives
        // "1234567890123.mp4".
        fileName = System.currentTimeMillis().toString() + ".mp4"
        // Strips spaces; a name made of digits and ".mp4" contains none, so it stays unchanged.
        fileName = fileName!!.replace(" ".toRegex(), "")
        val uri = Uri.parse(url)
        val request = DownloadManager.Request(uri)
        // Allows both mobile data and Wi-Fi, but the next line forbids roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        request.setAllowedOverRoaming(false)
        request.setTitle(videoName)
        request.setDescription(videoName)
        // Same folder that dir points to above, so the completion receiver can rebuild the path
        // from fileName. (A public-directory destination takes only the standard folders on API 29+.)
        request.setDestinationUri(Uri.fromFile(File(dir, fileName)))
        request.allowScanningByMediaScanner()
        // The notification shows while downloading and stays after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // The returned download id is not kept, and the receiver does not filter by id, so it
        // reacts to every completion broadcast it receives.
        downloadManager?.enqueue(request)
    }

    /**
     * Does nothing while offline: no request, no message, and the popup stays open.
     */
    private fun submitReport(reason: String, desc: String) {
        if (AppConfig.isNetworkAvailable(context!!)) {
            val url = AppConfig.baseUrl + AppConfig.reportPath()
            progressDialog?.show()
            val paramMap = HashMap<String, String>()
            paramMap["video_id"] = videoId!!
            paramMap["video_report"] = reason
            paramMap["report_description"] = desc
            paramMap["video_report_cat"] = AppConfig.reportCategoryKey()
            paramMap["secure_token_key"] = AppConfig.secureToken

            // Success and failure both close the dialog and the popup, so the user sees the same
            // result either way.
            val request = object : VideoListRequest(Request.Method.POST, url, paramMap,
                    com.android.volley.Response.Listener<JSONObject> { progressDialog?.dismiss(); reportPopup?.dismiss() },
                    com.android.volley.Response.ErrorListener { progressDialog?.dismiss(); reportPopup?.dismiss() }) {}
            // Disables caching so every report POST reaches the server.
            request.setShouldCache(false)
            // A new request queue is created for each call instead of sharing one.
            Volley.newRequestQueue(context).add(request)
        }
    }

    /**
     * Fire-and-forget POST of one action for this video; the no-op listeners discard both the
     * response and any error.
     */
    private fun logAction(actionType: String) {
        if (AppConfig.isNetworkAvailable(context!!)) {
            val url = AppConfig.baseUrl + AppConfig.logPath()
            val paramMap = HashMap<String, String>()
            paramMap["action_status"] = actionType
            paramMap["video_id"] = videoId!!
            paramMap["secure_token_key"] = AppConfig.secureToken

            // The URL and parameter map go to VideoListRequest unchanged together with the no-op
            // listeners.
            val request = ActionRequest(url, paramMap, Request.Method.POST, url, paramMap, NoOpSuccessListener, NoOpErrorListener)
            request.setShouldCache(false)
            Volley.newRequestQueue(context).add(request)
        }
    }

    /**
     * Forwards method, url, body and listeners unchanged to VideoListRequest.
     */
    private class ActionRequest(
            private val actionUrl: String,
            private val actionMap: HashMap<String, String>,
            method: Int,
            url: String,
            body: Map<String, String>,
            successListener: com.android.volley.Response.Listener<JSONObject>,
            errorListener: com.android.volley.Response.ErrorListener
    ) : VideoListRequest(method, url, body, successListener, errorListener)

    /**
     * A single shared instance serves every log request, since it holds no state.
     */
    private object NoOpSuccessListener : com.android.volley.Response.Listener<JSONObject> {
        override fun onResponse(response: JSONObject?) {}
    }

    private object NoOpErrorListener : com.android.volley.Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {}
    }

    // Shares the finished download to WhatsApp when it was started from the download button
    private fun registerDownloadReceiver() {
        // Listens for DownloadManager's completion broadcast, which is sent for each finished
        // download.
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only downloads started from this screen's button lead to the share; otherwise a
                // completion toast is shown.
                if (open == 1) {
                    val externalStorageDirectory = Environment.getExternalStorageDirectory()
                    // Rebuilds the same folder and fileName used by startDownload; if the file is
                    // not there, nothing happens.
                    val path = externalStorageDirectory.path + "/" + AppConfig.folderName() + "/" + fileName
                    val file = File(path)
                    if (file.exists()) {
                        val mediaUri: Uri?
                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                            mediaUri = FileProvider.getUriForFile(
                                    this@DetailActivity.context!!,
                                    getString(R.string.file_provider_authority),
                                    file
                            )
                        } else {
                            mediaUri = Uri.parse(file.toURI().toString())
                        }
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        // Limits the share to WhatsApp; if it is not installed,
                        // ActivityNotFoundException is caught below.
                        shareIntent.setPackage("com.whatsapp")
                        shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri)
                        shareIntent.type = "video/mp4"
                        // Grants read access so WhatsApp can open the content URI.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        try {
                            startActivity(shareIntent)
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(applicationContext, "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    Toast.makeText(applicationContext, "Download Completed.", Toast.LENGTH_LONG).show()
                }
            }
        }
        registerReceiver(downloadReceiver, filter)
    }

    override fun onDestroy() {
        // Pairs with the registration made in onCreate.
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    /**
     * Returns true only when every permission in downloadPermissions is granted; one missing
     * permission makes it false.
     */
    private fun hasPermissions(): Boolean {
        var ret = true
        for (permission in downloadPermissions!!) {
            val res = ContextCompat.checkSelfPermission(context!!, permission)
            if (res != PackageManager.PERMISSION_GRANTED) {
                ret = false
            }
        }
        return ret
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Re-checks all permissions rather than reading grantResults; while any is missing the
            // user is told, and the next tap asks again.
            111 -> if (hasPermissions()) {
                Toast.makeText(applicationContext, "Download Started.", Toast.LENGTH_LONG).show()
                // Starts the same download as the click path, with open already set to 1 by that
                // tap.
                startDownload(videoLink!!)
            } else {
                Toast.makeText(applicationContext, "Storage permission is needed to download.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
