/*
 * Drives the launch screen. It must take the day's token from storage when that token was saved
 * today, and otherwise fetch it from Firebase. It then opens the main menu and finishes, asking
 * for missing permissions first. Most tests grant all four permissions up front to skip that step;
 * the last test checks the request itself.
 */
package com.dravivio.gujaratistatus

import android.Manifest
import android.content.pm.PackageManager
import com.dravivio.gujaratistatus.activity.MainActivity
import com.dravivio.gujaratistatus.activity.MainHomeActivity
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import com.dravivio.gujaratistatus.utilsfile.AppPreferences
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

class LaunchTest : AppTest() {

    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.GET_TASKS)
    /**
     * This uses the same day/month/year form the launch screen stores, so a stored date equal to
     * this value counts as today.
     */
    private val today = SimpleDateFormat("dd/MM/yyyy").format(Date())
    private val prefs get() = AppPreferences.getInstance(app)

    /**
     * Finishing signals that the launch step is over, and the next started screen must then be the
     * main menu.
     */
    private fun assertOpensMainMenu(main: MainActivity) {
        waitUntil { main.isFinishing }
        assertEquals(MainHomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun launchFetchesTheDayTokenThenOpensTheMainMenu() {
        // Clearing the token shows that the value present after launch was obtained during this
        // launch.
        AppConfig.setUserToken("")
        shadowOf(app).grantPermissions(*permissions)
        val main = start(MainActivity::class.java)
        // Back is ignored during launch, so the screen does not finish.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        assertOpensMainMenu(main)
        // the node {"token": ...} trimmed to the token, kept with today's date
        assertEquals(TOKEN, AppConfig.secureToken)
        // A fetch stores both the token and today's date for later launches.
        assertEquals(TOKEN, prefs.getString(AppPreferences.tokenKey(), ""))
        assertEquals(today, prefs.getString(AppPreferences.dateKey(), ""))
    }

    @Test
    fun tokenStoredTodayIsUsedWithoutFetching() {
        // A token dated today must be taken from storage, without fetching from the database.
        prefs.putString(AppPreferences.dateKey(), today)
        prefs.putString(AppPreferences.tokenKey(), "kept")
        shadowOf(app).grantPermissions(*permissions)
        assertOpensMainMenu(start(MainActivity::class.java))
        assertEquals("kept", AppConfig.secureToken)
    }

    @Test
    fun failedTokenReadGoesOnWithTheStoredToken() {
        prefs.putString(AppPreferences.tokenKey(), "kept")
        shadowOf(app).grantPermissions(*permissions)
        // the node can't be read: nothing listens on port 1
        val instance = FirebaseDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val database = FirebaseDatabase::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
        instance.set(null, database.newInstance("http://localhost:1"))
        try {
            assertOpensMainMenu(start(MainActivity::class.java))
        } finally {
            instance.set(null, null)
        }
        assertEquals("kept", AppConfig.secureToken)
        // No date was stored, so the default passed in comes back; a failed read saves nothing.
        assertEquals("01/01/2000", prefs.getString(AppPreferences.dateKey(), "01/01/2000"))
    }

    @Test
    fun missingPermissionsAreAskedAndAnyAnswerMovesOn() {
        // Today's date lets the launch use the stored token once the permission answer arrives.
        prefs.putString(AppPreferences.dateKey(), today)
        val main = start(MainActivity::class.java)
        val request = shadowOf(main).lastRequestedPermission
        // The request uses code 111 and asks for all four permissions in this order.
        assertEquals(111, request.requestCode)
        assertEquals(permissions.toList(), request.requestedPermissions.toList())
        // Idling before the answer shows that the screen waits rather than moving on.
        idle()
        assertFalse(main.isFinishing)
        // Denying every permission still leads on to the main menu.
        main.onRequestPermissionsResult(111, request.requestedPermissions, IntArray(4) { PackageManager.PERMISSION_DENIED })
        assertOpensMainMenu(main)
    }
}
