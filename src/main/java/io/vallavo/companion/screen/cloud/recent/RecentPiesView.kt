/*
 * Callbacks the presenter uses to update the screen: list or empty state, new items, adapter-style
 * change notifications, and selection mode, count and menu state.
 */
package io.vallavo.companion.screen.cloud.recent

interface RecentPiesView {
    fun showPieList()
    fun showEmptyState()
    fun showPies(items: List<SelectableRecentCloudPie>)

    fun onDataSetChanged()
    fun onItemRangeChanged(positionStart: Int, itemCount: Int)
    fun onItemChanged(position: Int)
    fun onItemRemoved(position: Int)

    fun onSelectedCountChanged(selectedCount: Int)
    fun onSelectEnabledChanged(enabled: Boolean)
    fun onSelectionModeChanged(selectMode: Boolean)
}
