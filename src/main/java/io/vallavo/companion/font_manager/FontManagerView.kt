/*
 * Declares the callbacks a presenter uses to drive the font screen: showing the group map and its
 * sorted list, reporting inserts, removals, moves and changes by list position, and toggling the
 * empty guide, selection mode, selection count and error display.
 */
package io.vallavo.companion.font_manager

import app.cache.RankedMultiset
import java.util.HashMap

interface FontManagerView {
    fun setSelectAllEnabled(enabled: Boolean)
    fun setSelectionMode(enabled: Boolean)
    fun showEmptyGuide()
    fun hideEmptyGuide()
    fun showError(e: Exception)
    fun onItemChanged(position: Int)
    fun showFontGroups(fontGroups: HashMap<String, FontItem>, sortedList: RankedMultiset<String, FontItem>)
    fun onItemRemoved(position: Int)
    fun onItemRangeRemoved(start: Int, count: Int)
    fun onItemInserted(position: Int)
    fun onItemRangeInserted(start: Int, count: Int)
    fun onItemRangeChanged(start: Int, count: Int)
    fun onDataSetChanged()
    fun onItemMoved(from: Int, to: Int)
    fun onSelectionCountChanged(count: Int)
}
