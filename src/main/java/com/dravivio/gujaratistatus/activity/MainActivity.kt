/*
 * Acts as a full-screen launch screen. It initialises crash reporting and the ad SDKs, sets an API
 * key from native code and a user token, then shows one StartApp interstitial before opening
 * MainHomeActivity. The token comes from saved preferences when the stored date equals today's.
 * Otherwise it comes from a single read of the users node in Firebase, after which both token and
 * date are saved. Each of the three token paths then checks four permissions and either shows the
 * ad or requests them first, and the permission result also leads to the ad.
 */
package com.dravivio.gujaratistatus.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.dravivio.gujaratistatus.R
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.dravivio.gujaratistatus.utilsfile.AppPreferences
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.StartAppSDK
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener
import io.fabric.sdk.android.Fabric
import java.text.SimpleDateFormat
import java.util.Date

class MainActivity : AppCompatActivity() {

    /**
     * Matched in onRequestPermissionsResult to tell this request apart from any other result
     * delivered to the activity.
     */
    private val permissionRequestCode = 111
    private var permissions: Array<String>? = null
    var context: Context? = null
    var prefs:AppPreferences? = null

    private var usersRef: DatabaseReference? = null
    private var firebaseDb: FirebaseDatabase? = null
    var currentDate: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        context = this
        Fabric.with(context, Crashlytics())
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
        StartAppAd.disableSplash();
        setContentView(R.layout.activity_main)
        // The companion object's initializer has loaded the native library before any instance
        // exists, so stringFromJNI can be called here.
        AppConfig.setApiKey(stringFromJNI())
        MobileAds.initialize(context, AppConfig.appId())
        prefs = AppPreferences.getInstance(context!!)
        prefs?.load()
        firebaseDb = FirebaseDatabase.getInstance()
        usersRef = firebaseDb?.getReference("users")

        permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                ,Manifest.permission.ACCESS_NETWORK_STATE
                , Manifest.permission.GET_TASKS)

        // The format keeps only day, month and year. Two launches on the same day therefore give
        // equal strings, which the comparison below relies on.
        @SuppressLint("SimpleDateFormat")
        val formatter = SimpleDateFormat("dd/MM/yyyy")
        val date = Date()
        currentDate = formatter.format(date)

        // the token is fetched from Firebase again only when the saved date is not today
        val oldDate =prefs?.getString(AppPreferences.dateKey(),"01/01/2000")

        if (oldDate?.equals(currentDate)!!){
            // Same-day path: the saved token is reused with no Firebase read. If none was ever
            // saved, the given default string is passed on instead.
            val token =prefs?.getString(AppPreferences.tokenKey(),"tokan")
            AppConfig.setUserToken(token!!)
            if (hasPermissions()) {
                showAdThenOpen()
            } else {
                ActivityCompat.requestPermissions(this, permissions!!, permissionRequestCode);
            }
        }else{
            fetchUserToken()
        }

    }
    /**
     * Implemented in the native-lib library loaded in the companion object below; the returned
     * string is handed to AppConfig unchanged.
     */
    private external fun stringFromJNI():String
    companion object{
        init {
            System.loadLibrary("native-lib")
        }
    }

    /**
     * addListenerForSingleValueEvent detaches after its first result, so each call ends in exactly
     * one of onDataChange or onCancelled.
     */
    private fun fetchUserToken(){

        usersRef?.addListenerForSingleValueEvent(object  : ValueEventListener {
            // The snapshot value is turned into text with toString and then cut. Text shorter than
            // 8 characters would make subSequence throw here, because the end index would fall
            // below the start index of 7.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // the token is the snapshot text without its first 7 characters and its last one
                AppConfig.setUserToken(dataSnapshot.getValue().toString().subSequence(7,dataSnapshot.getValue().toString().length -1).toString())
                prefs?.putString(AppPreferences.tokenKey(), dataSnapshot.getValue().toString().subSequence(7,dataSnapshot.getValue().toString().length -1).toString())
                // Saving today's date makes later launches on the same day take the cached branch
                // in onCreate.
                prefs?.putString(AppPreferences.dateKey(), currentDate!!)
                if (hasPermissions()) {
                    showAdThenOpen()
                } else {
                    ActivityCompat.requestPermissions(this@MainActivity, permissions!!, permissionRequestCode);
                }

            }

            // Without the day's token the stored one is used, and the date is left for a retry at
            // the next launch.
            override fun onCancelled(error: DatabaseError) {
                AppConfig.setUserToken(prefs?.getString(AppPreferences.tokenKey(),"tokan")!!)
                if (hasPermissions()) {
                    showAdThenOpen()
                } else {
                    ActivityCompat.requestPermissions(this@MainActivity, permissions!!, permissionRequestCode);
                }
            }
        })

    }

    private fun hasPermissions(): Boolean {
        // Returns false at the first permission that is not granted, and true only when all four
        // are granted.
        for (permission in permissions!!) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // grantResults is not read, so the ad flow continues whatever the user answered to the
        // permission dialog.
        if (requestCode == permissionRequestCode) {
            showAdThenOpen()
        }
    }

    /**
     * Left empty, so the back key does nothing while this screen waits for the token and the ad.
     */
    override fun onBackPressed() {

    }

    private fun showAdThenOpen(){
        // Handler() binds to the looper of the thread it is created on and runs the ad display
        // 1500 ms later.
        Handler().postDelayed({
            StartAppAd(context).showAd(object :AdDisplayListener{
                // Both the hidden and the not-displayed callbacks open MainHomeActivity and finish
                // this screen, so navigation happens whether or not an ad appears. The click and
                // display callbacks do nothing and leave navigation to these two.
                override fun adHidden(ad: Ad?) {
                    val intent = Intent(this@MainActivity, MainHomeActivity::class.java)
                    startActivity(intent)
                    finish()
                }

                override fun adNotDisplayed(ad: Ad?) {
                    val intent = Intent(this@MainActivity, MainHomeActivity::class.java)
                    startActivity(intent)
                    finish()
                }

                override fun adClicked(ad: Ad?) {
                }

                override fun adDisplayed(ad: Ad?) {
                }

            })
        }, 1500)
    }
}
