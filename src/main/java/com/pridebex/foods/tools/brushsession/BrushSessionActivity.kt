package com.pridebex.foods.tools.brushsession

import com.pridebex.foods.main.HolderActivity

/**
 * Hosts BrushSessionFragment below a toolbar with an up button.
 */
class BrushSessionActivity : HolderActivity() {

    override fun fragment() = BrushSessionFragment()
}
