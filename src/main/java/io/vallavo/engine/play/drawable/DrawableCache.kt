/*
 * Tracks loaded drawables by resource id, each with a priority, to decide what to keep and what to
 * shrink. updatePriorities sets HIGH, MIDDLE or LOW. evictionOrder lists every non-HIGH drawable,
 * LOW first and largest first. select sums estimated bytes for a set of ids and picks the largest
 * persistent one. baseBytes is a running total that add and remove adjust by each drawable's own
 * baseBytes.
 */
package io.vallavo.engine.play.drawable

class DrawableCache {

    class Selection {
        var candidate: ResourceDrawable? = null

        var size = 0L

        fun recordId(id: String) {}
    }

    private enum class Priority {
        HIGH, MIDDLE, LOW
    }

    private class Entry(
        val drawable: ResourceDrawable
    ) : Comparable<Entry> {

        var priority = Priority.LOW

        /**
         * Ascending sort puts LOW before MIDDLE before HIGH, and within one priority puts larger
         * estimatedBytes first. For this LOW (ordinal 2) against other MIDDLE (ordinal 1) it
         * returns 1 - 2 = -1, so the LOW entry sorts first.
         */
        override fun compareTo(other: Entry): Int =

            if (priority.ordinal != other.priority.ordinal) {
                other.priority.ordinal - priority.ordinal
            } else {
                (other.drawable.estimatedBytes - drawable.estimatedBytes).toInt()
            }
    }

    private val entries = LinkedHashMap<String, Entry>()

    private var totalSize = 0L

    fun add(drawable: ResourceDrawable) {
        entries[drawable.resourceId] = Entry(drawable)
        totalSize += drawable.baseBytes
    }

    fun select(ids: Collection<String>): Selection {
        val result = Selection()

        for (id in ids) {
            val entry = entries[id] ?: continue
            val drawable = entry.drawable
            // Every listed id found in the cache counts toward size, persistent or not; unknown
            // ids are skipped entirely.
            result.size += drawable.estimatedBytes

            if (!drawable.isPersistent) {
                continue
            }

            result.candidate.let {
                // Keeps the current candidate on ties, so the first persistent drawable with the
                // largest estimate wins.
                if (it != null && drawable.estimatedBytes <= it.estimatedBytes) {
                    return@let
                }

                result.recordId(id)
                result.candidate = drawable
            }
        }
        return result
    }

    fun keysExcept(newIds: Collection<String>): Collection<String> {
        val ids = ArrayList<String>()
        for (key in entries.keys) {
            if (key in newIds) {
                continue
            }
            ids.add(key)
        }
        return ids
    }

    operator fun get(id: String) = entries[id]?.drawable

    val highPriorityDrawables: Collection<ResourceDrawable>
        get() {
            val result = ArrayList<ResourceDrawable>()
            for (entry in entries.values) {
                if (entry.priority == Priority.HIGH) {
                    result.add(entry.drawable)
                }
            }
            return result
        }

    val baseBytes: Long
        get() = totalSize

    val evictionOrder: MutableList<ResourceDrawable>
        get() {
            val result = ArrayList<ResourceDrawable>()
            for (entry in entries.values.filter { it.priority != Priority.HIGH }.sorted()) {
                result.add(entry.drawable)
            }
            return result
        }

    fun expireAll() {
        for (entry in entries.values) {
            entry.drawable.expire()
        }
    }

    fun remove(id: String): ResourceDrawable? {
        val entry = entries.remove(id)

        if (entry != null) {
            totalSize -= entry.drawable.baseBytes
        }
        return entry?.drawable
    }

    fun updatePriorities(highIds: Collection<String>, lowIds: Collection<String>) {
        for (entry in entries.values) {
            val key = entry.drawable.resourceId
            if (key in highIds) {
                entry.priority = Priority.HIGH
            } else {
                // An id in both lists gets HIGH; lowIds alone maps to MIDDLE, and ids in neither
                // list drop to LOW.
                entry.priority = if (key in lowIds) {
                    Priority.MIDDLE
                } else {
                    Priority.LOW
                }
            }
        }
    }
}
