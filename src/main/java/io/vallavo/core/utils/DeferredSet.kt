package io.vallavo.core.utils

/**
 * Insertion-ordered set whose [remove] only marks entries as removed.
 * Marked entries are skipped by [forEachActive] and dropped by [compact].
 */
class DeferredSet<T> {
    /**
     * Removed entries stay in this list until compact, so indices hold steady during
     * forEachActive.
     */
    private val entries = mutableListOf<Entry<T>>()

    /**
     * Items currently in the set, used to reject duplicates in [add].
     */
    private val uniqueItems = mutableSetOf<T>()

    /**
     * Number of entries marked removed but not yet dropped by [compact].
     */
    private var removedCount = 0

    private class Entry<T>(val value: T) {
        var removed = false
    }

    /**
     * Duplication is checked only on the [uniqueItems],
     * not on removed [entries].
     */
    fun add(item: T) {
        // A removed item can be added again. A new entry is appended, and the marked one stays
        // until compact.
        if (!uniqueItems.contains(item)) {
            entries.add(Entry(item))
            uniqueItems.add(item)
        }
    }

    fun compact() {
        if (removedCount > 0) {
            // Do not call this from inside forEachActive. That loop indexes up to a size taken
            // before it started.
            entries.removeAll { it.removed }
            removedCount = 0
        }
    }

    fun clear() {
        entries.clear()
        uniqueItems.clear()
        removedCount = 0
    }

    fun forEachActive(action: (T) -> Unit) {
        // The size is taken once, so entries added by the action are not visited.
        val entryCount = entries.size;
        if (entryCount <= 0) {
            return
        }
        var entryIndex = 0
        // removed is checked per entry, so entries removed by the action before being reached are
        // skipped.
        do {
            val nextIndex = entryIndex + 1
            val entry = entries[entryIndex]
            if (!entry.removed) {
                action(entry.value)
            }
            entryIndex = nextIndex
        } while (nextIndex < entryCount)
    }

    fun size() : Int {
        // Marked entries are not counted. For example, 5 entries with 2 marked give 3.
        return entries.size - removedCount
    }

    fun isEmpty(): Boolean {
        return size() == 0
    }

    fun isNotEmpty(): Boolean {
        return size() > 0
    }

    fun remove(item: T) {
        for (e in entries) {
            // Entries are matched by identity, not by equals.
            if (e.value === item && !e.removed) {
                e.removed = true
                uniqueItems.remove(item)
                ++removedCount
            }
        }
    }
}
