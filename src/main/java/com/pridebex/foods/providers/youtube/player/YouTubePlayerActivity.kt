/*
 * Shows a full-screen WebView that loads the YouTube embed page for the video id passed in.
 */
package com.pridebex.foods.providers.youtube.player

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

/**
 * Plays the video of the "video_id" extra in its YouTube embed page.
 */
class YouTubePlayerActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // The embed player runs on script, so JavaScript must be on before the page loads.
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        webView.loadUrl("https://www.youtube.com/embed/" + intent.getStringExtra("video_id"))
    }
}
