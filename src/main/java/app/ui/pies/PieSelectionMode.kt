/*
 * Controls selecting and deleting pies, with a PieListView attached through setListView.
 */
package app.ui.pies

import app.data.local.LocalPie

interface PieSelectionMode {
    fun deleteSelected()

    fun startSelection()

    fun clearSelection()

    fun isSelecting(): Boolean

    fun setListView(listView: PieListView?)

    fun detach()

    fun toggleSelection(pie: LocalPie)
}
