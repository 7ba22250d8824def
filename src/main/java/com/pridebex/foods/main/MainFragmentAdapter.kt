/*
 * Gives MainActivity's pager its pages by position and builds a new fragment whenever the pager
 * asks for one. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the
 * resumed state.
 */
package com.pridebex.foods.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.pridebex.foods.notifications.NotificationsFragment
import com.pridebex.foods.profile.CreatePostFragment
import com.pridebex.foods.swim.SwimFragment
import com.pridebex.foods.tools.MenuFragment

/**
 * The five pages of MainActivity's pager, in the order of the tab icons it sets.
 */
class MainFragmentAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = 5

    override fun getItem(position: Int): Fragment {
        // getCount limits positions to 0 through 4, so the else branch serves only position 4, the
        // menu page.
        return when (position) {
            0 -> HomeFragment()
            1 -> SwimFragment()
            2 -> CreatePostFragment()
            3 -> NotificationsFragment()
            else -> MenuFragment()
        }
    }
}
