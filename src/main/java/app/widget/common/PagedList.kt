/*
 * Accumulates items from successive pages and keeps hasMore and total from the most recently
 * appended page. clear empties the items and sets hasMore back to true, but leaves total
 * unchanged.
 */
package app.widget.common

class PagedList<T>(list: List<T>? = null, hasMore: Boolean = true, total: Int = 0) {
    val items: List<T> get() = buffer
    var hasMore = hasMore
        private set
    var total = total
        private set
    private val buffer = ArrayList<T>()

    init {
        if (list != null) {
            this.buffer.addAll(list)
        }
    }

    fun appendFrom(list: PagedList<T>) {
        appendItems(list.items, list.hasMore, list.total)
    }

    fun appendItems(newItems: List<T>, hasMore: Boolean, total: Int) {
        buffer.addAll(newItems)
        this.hasMore = hasMore
        this.total = total
    }

    fun clear() {
        buffer.clear()
        hasMore = true
    }

    fun size() = buffer.size
    fun isEmpty() = buffer.isEmpty()
}
