/*
 * Tells DiffUtil how a pie list changed. Rows are the same pie when their ids match. They count as
 * unchanged only when the pies are equal and the pie's selected state is the same in the old and
 * new sets, so a selection toggle alone rebinds a row.
 */
package app.ui.pies

import androidx.recyclerview.widget.DiffUtil
import app.data.local.LocalPie

internal class PieDiffCallback(
    private val oldItems: List<LocalPie>,
    private val newItems: List<LocalPie>,
    private val oldSelectedPies: Set<LocalPie>,
    private val newSelectedPies: Set<LocalPie>,
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return this.oldItems.size
    }

    override fun getNewListSize(): Int {
        return this.newItems.size
    }

    override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
        return this.oldItems[oldPos].id == this.newItems[newPos].id
    }

    override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
        val oldPie = this.oldItems[oldPos]
        val newPie = this.newItems[newPos]
        if (oldPie != newPie) {
            return false
        }
        val oldIsSelected = this.oldSelectedPies.contains(oldPie)
        val newIsSelected = this.newSelectedPies.contains(newPie)
        return oldIsSelected == newIsSelected
    }
}
