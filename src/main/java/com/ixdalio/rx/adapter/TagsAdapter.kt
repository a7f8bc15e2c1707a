/*
 * Supplies tag cells, creating or reusing a TextView per position and colouring it by whether its
 * tag is in select_tags. A tap toggles the tag in that list and recolours the cell at once. The
 * picks live in the list, not in the views, so they survive cell recycling.
 */
package com.ixdalio.rx.adapter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * Tag cells that toggle selection on tap. select_tags holds the picked tags in pick order, each
 * followed by ",".
 */
class TagsAdapter(private val context: Context, private val tags: List<String>) : BaseAdapter() {

    val select_tags: MutableList<String> = mutableListOf()

    override fun getCount(): Int = tags.size

    override fun getItem(position: Int): Any = tags[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A reused view is kept only if it is a TextView; otherwise a new padded, full-width cell
        // is built.
        val cell = convertView as? TextView ?: TextView(context).apply {
            gravity = Gravity.CENTER
            textSize = 14f
            val pad = (8 * context.resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val tag = tags[position]
        cell.text = tag
        // Selection is read from select_tags on every bind, since a recycled cell may still carry
        // another tag's colours.
        show(cell, select_tags.contains("$tag,"))
        // A new listener on every bind, so the captured tag matches the cell's current position.
        cell.setOnClickListener {
            val item = "$tag,"
            // Entries carry a trailing comma, e.g. tag A is stored as "A,". remove returns false
            // when the entry is absent, and the tag is then added. Equal tag strings share one
            // entry.
            if (select_tags.remove(item)) show(cell, false) else {
                select_tags.add(item)
                show(cell, true)
            }
        }
        return cell
    }

    private fun show(cell: TextView, selected: Boolean) {
        cell.isSelected = selected
        cell.setBackgroundColor(if (selected) Color.parseColor("#2196F3") else Color.parseColor("#EEEEEE"))
        cell.setTextColor(if (selected) Color.WHITE else Color.DKGRAY)
    }
}
