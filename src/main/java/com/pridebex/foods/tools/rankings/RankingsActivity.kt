package com.pridebex.foods.tools.rankings

import com.pridebex.foods.main.HolderActivity

/**
 * Hosts RankingsFragment below a toolbar with an up button.
 */
class RankingsActivity : HolderActivity() {

    override fun fragment() = RankingsFragment()
}
