package com.dravivio.gujaratistatus

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start, not a test: runs the app under Robolectric as a user would, from the manifest's
 * launcher activity to the main menu, printing each screen it reaches. The stub server must be
 * running (README). Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var screen = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var answered = false
        val deadline = System.currentTimeMillis() + 30_000
        while (screen.javaClass.simpleName != "MainHomeActivity" && System.currentTimeMillis() < deadline) {
            // A permission request is answered as a user tapping Allow would
            val request = shadowOf(screen).lastRequestedPermission
            if (request != null && !answered) {
                answered = true
                println("permissions asked: " + request.requestedPermissions.joinToString() + " -> Allow")
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The permission dialog is started as an intent without a component: the answer above stands for it
            val next = shadowOf(screen).nextStartedActivity
            if (next?.component != null) {
                screen = open(next)
                answered = false
            }
            Thread.sleep(20)
        }
    }

    private fun open(intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(type, intent).setup().get()
        println("screen: " + type.simpleName)
        return screen
    }
}
