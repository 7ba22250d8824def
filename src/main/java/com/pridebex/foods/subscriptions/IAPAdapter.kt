/*
 * Shows subscription products in a RecyclerView. Each row is inflated into a ViewHolder, then
 * filled with the title, description and price of the SkuDetails at that position in items.
 */
package com.pridebex.foods.subscriptions

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import com.pridebex.foods.R

class IAPAdapter(val items:ArrayList<SkuDetails>, val context: Context): RecyclerView.Adapter<ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false for attachToRoot lets the RecyclerView add the row itself, while parent
        // still supplies the layout params.
        val v = LayoutInflater.from(context).inflate(R.layout.row_inapp_product,parent,false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvItemName?.text = items[position].title
        holder.tvItemDescription?.text = items[position].description
        holder.tvItemPrice.text = items[position].price
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
