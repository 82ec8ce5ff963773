/*
 * Keeps at most maxSize values by string key. When full, it evicts the least recently read or
 * written key before inserting. Each access stamps the key with an increasing counter, and
 * eviction scans those stamps for the smallest.
 */
package app.cache

/**
 * Minimal LRU cache (synchronized)
 */
class LruCache<T>(private val maxSize: Int) {
    private val map: MutableMap<String, T> = LinkedHashMap()

    /**
     * Each key refers to some value‘s access order.
     * The higher the number, the more recently accessed.
     */
    private val order = LinkedHashMap<String, Long>()
    private var counter = 0L

    @Synchronized
    fun get(key: String): T? {
        if (map.containsKey(key)) {
            order[key] = ++counter
            return map[key]
        }
        return null
    }

    @Synchronized
    fun put(key: String, value: T) {
        if (map.size >= maxSize) {
            evictOldest()
        }
        map[key] = value
        order[key] = ++counter
    }

    /**
     * Takes time linear in the number of keys. Example with maxSize 2: put a (1), put b (2), get a
     * (3), then put c removes b, which has the smallest stamp.
     */
    private fun evictOldest() {
        var oldestUsedKey: String? = null
        var oldestUsedTimestamp: Long? = null
        order.forEach { (key, timestamp) ->
            if (oldestUsedTimestamp == null || timestamp < oldestUsedTimestamp!!) {
                oldestUsedKey = key
                oldestUsedTimestamp = timestamp
            }
        }

        if (oldestUsedKey != null) {
            map.remove(oldestUsedKey)
            order.remove(oldestUsedKey)
        }
    }
}
