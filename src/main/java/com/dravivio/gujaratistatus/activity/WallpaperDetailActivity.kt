/*
 * Shows the shared wallpaper list full screen in a ViewPager, starting at the page passed as the
 * "pos" extra, and lets the user save the current wallpaper to storage or set it as the device
 * wallpaper. Page changes update currentPosition and hide the action menu on ad pages. Both
 * buttons show a progress dialog, fetch the current image as a Bitmap through Glide, store it in
 * the bitmap field, and then call saveImage or setWallpaper, each of which dismisses the dialog
 * and shows a toast. A Facebook banner sits at the bottom, with AdMob as its fallback.
 */
package com.dravivio.gujaratistatus.activity

import android.app.ProgressDialog
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.adapter.ImagePagerAdapter
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.ads.AdRequest
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class WallpaperDetailActivity : AppCompatActivity(), View.OnClickListener, ViewPager.OnPageChangeListener {

    private var menu: FloatingActionMenu? = null
    private var pager: ViewPager? = null
    private var pagerAdapter: ImagePagerAdapter? = null
    private var headerLayout: RelativeLayout? = null
    private var backLayout: RelativeLayout? = null
    private var adLayout: LinearLayout? = null
    private var downloadButton: FloatingActionButton? = null
    private var setButton: FloatingActionButton? = null
    /**
     * Page index taken from the "pos" extra; defaults to 0 when the extra is missing.
     */
    private var startPosition = 0
    private var context: Context? = null
    /**
     * Index of the page the buttons act on; onPageSelected keeps it current.
     */
    private var currentPosition = 0
    /**
     * Holds the last image Glide delivered; saveImage and setWallpaper both read it rather than
     * taking it as an argument.
     */
    private var bitmap: Bitmap? = null
    private var progressDialog: ProgressDialog? = null
    fun getAdLayout(): LinearLayout? {
        return adLayout
    }

    /**
     * Replaces the bitmap that a later saveImage or setWallpaper call will use.
     */
    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen is requested before setContentView so the pager fills the screen without the
        // status bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_wallpaper_detail)
        context = this@WallpaperDetailActivity
        startPosition = intent.getIntExtra("pos", 0)
        currentPosition = startPosition
        pager = findViewById(R.id.pager)
        downloadButton =
            findViewById(R.id.lblDownload)
        setButton = findViewById(R.id.lblSet)
        backLayout = findViewById(R.id.layoutBack)
        adLayout = findViewById(R.id.layoutAdv)
        headerLayout = findViewById(R.id.layoutHeader)
        menu = findViewById(R.id.menu_red)
        progressDialog = ProgressDialog(context)
        progressDialog?.setMessage("Please Wait..")
        progressDialog?.setCancelable(false)
        pagerAdapter =
            ImagePagerAdapter(context!!, AppConfig.getWallpaperList())
        pager?.adapter = pagerAdapter
        // currentItem is set before the page listener is added, so onPageSelected does not run for
        // the first page and currentPosition is seeded from the extra instead.
        pager?.currentItem = startPosition
        downloadButton?.setOnClickListener(this)
        setButton?.setOnClickListener(this)
        backLayout?.setOnClickListener(this)
        pager?.addOnPageChangeListener(this)
        if (AppConfig.isNetworkAvailable(this)) {
            adLayout?.removeAllViews()
            val adView = AdView(
                this,
                AppConfig.facebookBannerId, AdSize.BANNER_HEIGHT_50
            )
            adLayout?.addView(adView)
            adView.setAdListener(object : AdListener {
                // If the Facebook banner fails, it is replaced by an AdMob smart banner in the
                // same layout.
                override fun onError(ad: Ad, adError: AdError) {
                    adLayout?.removeAllViews()
                    val adView =
                        com.google.android.gms.ads.AdView(this@WallpaperDetailActivity)
                    adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER)
                    adView.setAdUnitId(AppConfig.adMobBannerId)
                    adLayout?.addView(adView)
                    val adRequest = AdRequest.Builder().build()
                    adView.loadAd(adRequest)
                }

                override fun onAdLoaded(ad: Ad) {}
                override fun onAdClicked(ad: Ad) {}
                override fun onLoggingImpression(ad: Ad) {}
            })
            adView.loadAd()
        }
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        currentPosition = position
        // Ad pages hide the download / set menu.
        if (AppConfig.getWallpaperList()[currentPosition].getType() == 2) {
            menu?.visibility = View.GONE
        } else {
            menu?.visibility = View.VISIBLE
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.lblDownload -> {
                progressDialog?.show()
                // Glide loads the bitmap asynchronously; the dialog stays up until onResourceReady
                // or onLoadFailed runs.
                Glide.with(context!!).asBitmap()
                    .load(AppConfig.getWallpaperList()[currentPosition].getImage())
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            bitmap = resource
                            // saveImage dismisses the dialog that was shown above.
                            saveImage()
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            progressDialog?.dismiss()
                            Toast.makeText(context, "Image could not be loaded.", Toast.LENGTH_SHORT).show()
                        }
                    })
            }
            R.id.lblSet -> {
                progressDialog?.show()
                Glide.with(context!!).asBitmap()
                    .load(AppConfig.getWallpaperList()[currentPosition].getImage())
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            bitmap = resource
                            // setWallpaper dismisses the dialog and reports the result.
                            setWallpaper()
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            progressDialog?.dismiss()
                            Toast.makeText(context, "Image could not be loaded.", Toast.LENGTH_SHORT).show()
                        }
                    })
            }
            R.id.layoutBack -> {
                onBackPressed()
            }
        }
    }

    override fun onBackPressed() {
        // Calls finish directly instead of the default back handling; the back layout's click
        // takes the same path.
        finish()
    }

    /**
     * On an IOException the dialog is still dismissed, and a failure toast is shown.
     */
    fun setWallpaper() {
        val wallpaperManager = WallpaperManager.getInstance(applicationContext)
        try {
            // The bitmap comes from the latest Glide load in onClick, or from setBitmap.
            wallpaperManager.setBitmap(bitmap)
            progressDialog?.dismiss()
            Toast.makeText(context, "Wallpaper Set.", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            progressDialog?.dismiss()
            Toast.makeText(context, "Wallpaper could not be set.", Toast.LENGTH_SHORT).show()
        }
    }

    fun saveImage() {
        val bytes = ByteArrayOutputStream()
        if (null != bitmap) {
            // JPEG at quality 100 is written to memory first; if bitmap is null, nothing is
            // compressed and the file written below is empty.
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        }
        // The folder sits at the root of external storage; mkdir's result is not checked, so a
        // missing folder only shows up as the exception caught below.
        val folder = File(Environment.getExternalStorageDirectory().toString() + "/GujaratiWallpaper/")
        if (!folder.isDirectory) {
            folder.mkdir()
        }
        val path = folder.absolutePath
        // Example name: "GujaratiWallpaper" followed by the current milliseconds and ".jpg".
        val filename =
            "GujaratiWallpaper" + System.currentTimeMillis() + ".jpg"
        // the File to save; the timestamp in the name keeps earlier files from being overwritten.
        val file = File(path, filename)
        // On a write error the user is told and the success toast below is not shown.
        try {
            file.createNewFile()
            val output = FileOutputStream(file)
            try {
                output.write(bytes.toByteArray())
            } finally {
                // The stream is closed in finally, so it is released even when write throws.
                output.close()
            }
        } catch (e: Exception) {
            Toast.makeText(applicationContext, "Image could not be saved.", Toast.LENGTH_LONG).show()
            progressDialog?.dismiss()
            return
        }
        Toast.makeText(
            applicationContext, "Image saved successfully",
            Toast.LENGTH_LONG
        ).show()
        // The isShowing check makes this dismissal harmless when the dialog has already closed.
        if (progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }
}
