/*
 * Looks up string values by key, with a separate presence check.
 */
package app.settings

interface ValueSource {
    fun getValue(key: String): String?
    fun hasValue(key: String): Boolean
}
