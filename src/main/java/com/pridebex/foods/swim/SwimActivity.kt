package com.pridebex.foods.swim

import com.pridebex.foods.main.HolderActivity

/**
 * Hosts SwimFragment below a toolbar with an up button.
 */
class SwimActivity : HolderActivity() {

    override fun fragment() = SwimFragment()
}
