/*
 * Holds the name, description, price and buy views of one product row, looked up once per inflated
 * row so that binding a position does not repeat findViewById.
 */
package com.pridebex.foods.subscriptions

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pridebex.foods.R

class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val tvItemName = view.findViewById<TextView>(R.id.tvProductName)
    val tvItemDescription = view.findViewById<TextView>(R.id.tvProductDescription)
    val tvItemPrice = view.findViewById<TextView>(R.id.tvProductPrice)
    val btnBuy = view.findViewById<Button>(R.id.button4)
}
