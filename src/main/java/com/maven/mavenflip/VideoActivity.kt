package com.maven.mavenflip

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import com.maven.mavenflip.util.MavenFlipBaseActivity

/** Plays a page's video, the extra href, in a VideoView. */
class VideoActivity : MavenFlipBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setMediaController(MediaController(this))
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("href")))
        videoView.start()
    }
}
