/*
 * Combines several value sources in the order they were added: getValue returns the first non-null
 * value, so earlier sources take precedence. hasValue is true if any source has the key.
 */
package app.settings

class CompositeValueSource : ValueSource {
    private val sources = ArrayList<ValueSource>()

    fun addSource(overrider: ValueSource) {
        sources.add(overrider)
    }

    override fun getValue(key: String): String? {
        for (source in sources) {
            val value = source.getValue(key)
            if (value != null) {
                return value
            }
        }
        return null
    }

    override fun hasValue(key: String): Boolean {
        return sources.any { it.hasValue(key) }
    }
}
