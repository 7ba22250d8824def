package com.pridebex.foods.providers.fav.ui

import androidx.fragment.app.Fragment

import com.pridebex.foods.R

/**
 * The saved-items list. Nothing in the app saves items, so it shows its empty text.
 */
class FavFragment : Fragment(R.layout.fragment_fav)
