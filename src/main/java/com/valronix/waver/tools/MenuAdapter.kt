/*
 * Fills list rows from WaverMenuItem objects, showing each item's title and image resource in the
 * row_tool layout. getView reuses recycled rows and caches their child views in a holder stored as
 * the row's tag, so findViewById runs only once per new row.
 */
package com.valronix.waver.tools

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.pridebex.foods.R
import com.pridebex.foods.tools.WaverMenuItem

class MenuAdapter constructor(
    items: ArrayList<WaverMenuItem>,
    ctx: Context,
) : ArrayAdapter<WaverMenuItem>(
    ctx,
    R.layout.row_tool,
    items,
) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val result: View
        val vh: ToolViewHolder
        if (convertView == null) {
            result = LayoutInflater.from(context).inflate(R.layout.row_tool, parent, false)
            vh = ToolViewHolder()
            vh.title = result.findViewById(R.id.tvToolName)
            vh.image = result.findViewById(R.id.ivToolIcon)
        } else {
            result = convertView
            // The cast relies on every recycled row having been built by this method, which sets
            // the tag before returning.
            vh = convertView.tag as ToolViewHolder
        }
        // The !! throws if the list holds null at this position.
        val item = getItem(position)!!
        vh.title.text = item.title
        vh.image.setImageResource(item.image)
        result.tag = vh
        return result
    }

    private class ToolViewHolder {
        lateinit var title: TextView
        lateinit var image: ImageView
    }
}
