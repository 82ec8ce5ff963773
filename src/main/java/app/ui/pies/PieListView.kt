/*
 * Callbacks that drive the pie list screen: an empty or filled list, selection mode, the selected
 * count and per-pie updates.
 */
package app.ui.pies

import app.data.local.LocalPie

interface PieListView {
    fun showEmptyList()

    fun onSelectedCountChanged(selectedCount: Int)

    fun onSelectionModeChanged(isSelectionMode: Boolean)

    fun showPieList()

    fun onSelectEnabledChanged(enabled: Boolean)

    fun onPieChanged(
        pie: LocalPie,
        index: Int,
        isSelected: Boolean,
    )

    fun showPies(pies: List<LocalPie>, selectedPies: Set<LocalPie>)

    fun onSelectionCleared()
}
