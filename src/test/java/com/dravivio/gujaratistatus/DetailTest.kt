/*
 * Drives the video detail screen against the stub server. The tests check the view counter, the
 * menu that pauses playback, the report popup, and the download flow with its permission request
 * and its share on completion. Each test opens the screen with extras built from the server's own
 * record, and reads counters back from the server to see that requests arrived.
 */
package com.dravivio.gujaratistatus

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.VideoView
import com.dravivio.gujaratistatus.activity.DetailActivity
import com.dravivio.gujaratistatus.activity.PrivacyPolicyActivity
import com.dravivio.gujaratistatus.utilsfile.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import java.io.File

class DetailTest : AppTest() {

    /**
     * Reads one counter from the server's record for a video id as an int; it throws if the video
     * or the field is absent.
     */
    private fun count(id: String, field: String) = server.video(id)!![field]!!.toInt()

    /**
     * Passes the record's file name as the link, its display name, and its view and download
     * counts as strings, then runs the activity through its full start lifecycle.
     */
    private fun detail(id: String): DetailActivity {
        val video = server.video(id)!!
        val intent = Intent(app, DetailActivity::class.java).putExtra("videoId", id)
            .putExtra("VideoLink", video["video_name"]).putExtra("VideoName", video["video_disp_name"])
            .putExtra("view", video["user_view"]).putExtra("download", video["user_download"])
        return Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
    }

    @Test
    fun detailPlaysTheVideoLogsTheViewAndItsMenuPausesIt() {
        // The count is read before opening, because opening sends the view log; the wait then
        // expects exactly one more.
        val views = count("3", "user_view")
        val detail = detail("3")
        waitUntil { count("3", "user_view") == views + 1 }
        assertEquals("Navratri Garba", detail.findViewById<TextView>(R.id.txtName).text)
        // The screen shows the count passed in the extra, so it keeps the value from before the
        // log.
        assertEquals(views.toString(), detail.findViewById<TextView>(R.id.txtView).text)
        val player = shadowOf(detail.findViewById<VideoView>(R.id.VideoView))
        // Only the end of the URI is checked, so the test does not depend on the host and port in
        // front of it.
        assertTrue(player.videoURIString.endsWith("/files/sample.mp4"))
        val menu = detail.findViewById<View>(R.id.layoutMenu)
        // Opening the menu must pause the player, and tapping the upper layer must close the menu
        // and resume playback.
        detail.findViewById<View>(R.id.btnMenu).performClick()
        assertEquals(View.VISIBLE, menu.visibility)
        assertEquals(ShadowVideoView.PAUSE, player.currentVideoState)
        detail.findViewById<View>(R.id.layoutUpper).performClick()
        assertEquals(View.GONE, menu.visibility)
        assertEquals(ShadowVideoView.START, player.currentVideoState)
        // Rate-us must open the market link for this package. Each nextStartedActivity call
        // consumes one started intent.
        detail.findViewById<View>(R.id.btnRateus).performClick()
        assertEquals("market://details?id=com.dravivio.gujaratistatus", shadowOf(detail).nextStartedActivity.dataString)
        detail.findViewById<View>(R.id.btnPrivacy).performClick()
        assertEquals(PrivacyPolicyActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }

    @Test
    fun reportNeedsADescriptionThenReachesTheServer() {
        val detail = detail("5")
        // The report button shows a popup, and a submit with no description must only toast.
        detail.findViewById<View>(R.id.btnReport).performClick()
        val popup = shadowOf(app).latestPopupWindow
        val submit = popup.contentView.findViewById<View>(R.id.btnSubmit)
        submit.performClick()
        assertEquals(app.getString(R.string.enter_desc), ShadowToast.getTextOfLatestToast())
        // Reports are counted just before the valid submit, so the later check expects exactly one
        // more.
        val reports = server.reports().size
        popup.contentView.findViewById<RadioGroup>(R.id.rGroup).check(R.id.rButton1)
        popup.contentView.findViewById<EditText>(R.id.txtDesc).setText("not mine")
        submit.performClick()
        // The main looper runs until the popup has closed; only then is the server's report list
        // checked.
        waitUntil { !popup.isShowing }
        assertEquals(reports + 1, server.reports().size)
        assertEquals(mapOf("video_id" to "5", "video_report" to "Copyright", "report_description" to "not mine",
            "video_report_cat" to AppConfig.categoryName), server.reports().last())
    }

    @Test
    fun downloadGoesIntoTheDownloadFolderAndIsSharedWhenComplete() {
        val detail = detail("7")
        // A completion broadcast arriving before any download was started must still toast
        // completion.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        idle()
        assertEquals("Download Completed.", ShadowToast.getTextOfLatestToast())
        // without permissions they are asked first; the tap is logged all the same
        val downloads = count("7", "user_download")
        detail.findViewById<View>(R.id.imgDownload).performClick()
        // Request code 111 marks the screen's permission request.
        assertEquals(111, shadowOf(detail).lastRequestedPermission.requestCode)
        // a refusal is told once, not asked again
        val asked = shadowOf(detail).lastRequestedPermission
        // Denying all three permissions must toast the refusal and leave the same request object
        // as the last one, which shows no new request was made.
        detail.onRequestPermissionsResult(111, asked.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertSame(asked, shadowOf(detail).lastRequestedPermission)
        assertEquals("Storage permission is needed to download.", ShadowToast.getTextOfLatestToast())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE)
        // After the grant, a result with empty arrays is enough for the download to go on, so the
        // screen proceeds from the granted state rather than from the result arrays.
        detail.onRequestPermissionsResult(111, arrayOf(), intArrayOf())
        waitUntil { count("7", "user_download") == downloads + 1 }
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Exactly one request is enqueued, and its destination is the app folder under external
        // storage with the file name the screen chose.
        assertEquals(1, manager.requestCount)
        val folder = File(Environment.getExternalStorageDirectory(), AppConfig.folderName())
        val file = File(folder, detail.fileName!!)
        assertEquals(Uri.fromFile(file), shadowOf(manager.getRequest(0)).destination)
        // the download manager's part: the file lands, then the completion is broadcast
        file.writeText("video")
        // Earlier started intents are cleared, so the next intent read is the share.
        shadowOf(detail).clearNextStartedActivities()
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        idle()
        val share = shadowOf(detail).nextStartedActivity
        // The share targets the WhatsApp package and carries the file as a stream URI.
        assertEquals("com.whatsapp", share.`package`)
        assertNotNull(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
