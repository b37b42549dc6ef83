/*
 * Plays a downloaded video file full screen under its title, with a back button that leaves the
 * screen. onCreate finds the views first, then takes the name extra for both titles and hands the
 * path extra to the VideoView.
 */
package com.dravivio.gujaratistatus.activity

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.dravivio.gujaratistatus.R

/** Plays a downloaded video: the "url" extra is the file's path, "name" its title. */
class VideoViewActivity : AppCompatActivity(), View.OnClickListener {

    private var backButton: RelativeLayout? = null
    private var titleView: TextView? = null
    private var videoView: VideoView? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_view)
        backButton = findViewById(R.id.btnBack)
        titleView = findViewById(R.id.title)
        videoView = findViewById(R.id.videoView)
        val name = intent.getStringExtra("name")
        // This sets the activity's window title, which is separate from the title view set on the
        // next line.
        title = name
        titleView?.text = name
        videoView?.setVideoPath(intent.getStringExtra("url"))
        // Playback starts once the file is prepared.
        videoView?.setOnPreparedListener { videoView?.start() }
        backButton?.setOnClickListener(this)
    }
}
