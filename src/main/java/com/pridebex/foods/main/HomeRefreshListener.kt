package com.pridebex.foods.main

/**
 * A screen whose content can be reloaded on request.
 */
interface HomeRefreshListener {
    fun onReadyToRefresh()
}
