package com.pridebex.foods.notifications

import com.pridebex.foods.main.HolderActivity

/**
 * Hosts NotificationsFragment below a toolbar with an up button.
 */
class NotificationsActivity : HolderActivity() {

    override fun fragment() = NotificationsFragment()
}
