/*
 * Supplies exactly one row, a horizontal RecyclerView that is handed the shared TopWaversAdapter
 * on each bind. Changes to the top wavers list go through that adapter, not this one. This
 * adapter's own count never changes.
 */
package com.pridebex.foods.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pridebex.foods.R

/**
 * The single header item of the home feed: a horizontal list showing the top wavers adapter.
 */
class BaseGridConcatAdapter(private val context: Context, private val topWaversAdapter: TopWaversAdapter) :
    RecyclerView.Adapter<BaseGridConcatAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_top_wavers_header, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.rvTopWavers.adapter = topWaversAdapter
    }

    /**
     * Fixed at one, so the header row is always present, even when the top wavers list is empty.
     */
    override fun getItemCount(): Int = 1

    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var rvTopWavers: RecyclerView = itemView.findViewById(R.id.rvTopWavers)

        init {
            // The layout manager is set once per inflated row, in the holder, rather than on every
            // bind.
            rvTopWavers.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
    }
}
