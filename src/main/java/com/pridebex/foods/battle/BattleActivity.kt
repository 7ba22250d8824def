package com.pridebex.foods.battle

import com.pridebex.foods.main.HolderActivity

/**
 * Hosts BattleFragment below a toolbar with an up button.
 */
class BattleActivity : HolderActivity() {

    override fun fragment() = BattleFragment()
}
