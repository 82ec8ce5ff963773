/*
 * Wraps a TreeMap from key to value list and numbers the rows by walking the map in key order.
 * size, getNode and rankOf recount from the first key on each call, so their cost grows with the
 * number of keys. Row numbers shift whenever a row is added or removed before them.
 */
package app.cache

import java.util.TreeMap

/**
 * A sorted multimap laid out as rows: each key row, in key order, is followed by its value rows
 * in the order they were added. Row indexes are what getNode, rankOf and removeAt use.
 */
class RankedMultiset<K : Comparable<K>, V> {
    /**
     * Key rows carry a null value, so reading item on one throws a NullPointerException.
     */
    class Node<K, V>(val key: K, val value: V?) {
        val isKeyOnly: Boolean get() = value == null
        val item: V get() = value!!
    }

    private val map = TreeMap<K, MutableList<V>>()

    /**
     * Each key adds one row plus one per value, so a key emptied by removeAll still counts one.
     */
    val size: Int get() = map.values.sumOf { it.size + 1 }

    fun clear() = map.clear()

    fun getNode(index: Int): Node<K, V> {
        var row = index
        for ((key, values) in map) {
            if (row == 0) return Node(key, null)
            // Example: a with [x, y] and b with [z] give rows a0 x1 y2 b3 z4; index 4 passes a,
            // leaving row 1, and returns z.
            if (row <= values.size) return Node(key, values[row - 1])
            row -= values.size + 1
        }
        throw IndexOutOfBoundsException("Row $index of $size")
    }

    /** Row index of the key, or -1 when it is absent. */
    fun rankOf(key: K): Int {
        var row = 0
        for ((k, values) in map) {
            if (k == key) return row
            row += values.size + 1
        }
        return -1
    }

    /** Adds the key if it is absent; returns its row index. */
    fun addKey(key: K): Int {
        map.getOrPut(key) { ArrayList() }
        return rankOf(key)
    }

    /** Adds the value after the key's other values; returns the new row's index. */
    fun addValue(key: K, value: V): Int {
        // A key added here also gets its key row, so its first value lands at rankOf(key) + 1.
        val values = map.getOrPut(key) { ArrayList() }
        values.add(value)
        return rankOf(key) + values.size
    }

    /** The key's values (empty when the key is absent). */
    fun valuesOf(key: K): MutableList<V> = map[key] ?: ArrayList()

    /** Removes a value row, or a key row together with its values. */
    fun removeAt(index: Int) {
        val node = getNode(index)
        if (node.isKeyOnly) {
            map.remove(node.key)
        } else {
            // Index within the key's list: removing row 2 in the example above gives 2 - 0 - 1 =
            // 1, which removes y.
            map[node.key]!!.removeAt(index - rankOf(node.key) - 1)
        }
    }

    /** Removes the key's value rows, keeping the key; returns how many were removed. */
    fun removeAll(key: K): Int {
        val values = map[key] ?: return 0
        val count = values.size
        values.clear()
        return count
    }
}
