/*
 * Holds the item list for a RecyclerView, and subclasses supply the item views and their binding.
 * reloadItems either replaces the whole list with one notifyDataSetChanged or, when the list has
 * only grown, walks it and sends a change or insert notification for each position. findPosition
 * searches the current items.
 */
package app.widget.common.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseListAdapter<T> : RecyclerView.Adapter<BaseListAdapter.ItemViewHolder>() {

    private var items = mutableListOf<T>()

    protected abstract fun createItemView(parent: ViewGroup): View
    protected abstract fun bindItem(item: T, itemView: View)

    fun reloadItems(newItems: List<T>, force: Boolean = false) {
        // List grew and its last item is unchanged: update item by item
        if (!force && !items.isEmpty() && newItems.size > items.size && items.last() == newItems.last()) {
            // Going from [A, B] to [X, A, B] changes positions 0 and 1 and inserts at 2, while [A,
            // B] to [A, B, C] fails the last-item test and resets everything.
            diffItems(newItems)
        } else {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }
    }

    /**
     * Diffs list by adding items and changes one by one
     */
    private fun diffItems(newItems: List<T>) {
        for (index in 0..newItems.size - 1) {
            // Added item
            if (index >= items.size) {
                // The new list is longer, so positions past the old end are appended in order and
                // nothing is removed.
                items.add(newItems[index])
                notifyItemInserted(index)
            } else if (items[index] != newItems[index]) {
                items[index] = newItems[index]
                notifyItemChanged(index)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(createItemView(parent))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindItem(items[position], holder.itemView)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Returns a matching position satisfying the predicate otherwise NULL
     */
    fun findPosition(predicate: (T) -> Boolean) : Int? {
        val iterator = items.iterator()
        var index = 0

        while (iterator.hasNext()) {
            val currentIndex = index++
            if (predicate(iterator.next())) return currentIndex
        }

        // Reached only when no item matched; otherwise the first matching index is returned.
        return null
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
