package com.pridebex.foods

/**
 * Account levels, by the value stored under App.PREF_KEY_ACCOUNT_VALUE.
 */
enum class AccountType(val value: Int) {
    FREE(0),
    RIPPLE(1),
    SPIN(2),
    WOLF(3),
    ELITE(4)
}
