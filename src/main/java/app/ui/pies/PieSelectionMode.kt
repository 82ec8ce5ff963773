package app.ui.pies

import app.data.local.LocalPie

/**
 * Multi-select controls for the pie list. setListView takes null to detach the view.
 */
interface PieSelectionMode {
    fun cancelSelection()

    fun selectAll()

    fun clearSelection()

    fun isSelecting(): Boolean

    fun setListView(listView: PieListView?)

    fun startSelection()

    fun toggleSelection(pie: LocalPie)
}
