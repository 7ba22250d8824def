package com.pridebex.foods.providers.woocommerce.ui

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.pridebex.foods.R

/**
 * No content source is connected to this screen, so it shows the fragment_empty text.
 */
class WooCommerceFragment : Fragment(R.layout.fragment_empty) {
    var shopType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shopType = arguments?.getString("shopType") ?: ""
    }
}
