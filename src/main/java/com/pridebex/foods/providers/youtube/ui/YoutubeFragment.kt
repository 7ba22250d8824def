package com.pridebex.foods.providers.youtube.ui

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.pridebex.foods.R

/**
 * No content source is connected to this screen, so it shows the fragment_empty text.
 */
class YoutubeFragment : Fragment(R.layout.fragment_empty) {
    var playlist = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playlist = arguments?.getString("playlist") ?: ""
    }
}
