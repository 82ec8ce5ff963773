/*
 * Describes a key-value view of a JSON object. Reads return nullable values, nested objects and
 * lists come back as JsonMap, and the put methods may throw JSONException.
 */
package app.settings

import org.json.JSONException

interface JsonMap {
    fun has(key: String): Boolean
    operator fun get(key: String): Any?
    fun getString(key: String): String?
    fun getObject(key: String): JsonMap?
    fun getList(key: String): List<JsonMap>?
    @Throws(JSONException::class)
    fun putString(key: String, value: String)
    @Throws(JSONException::class)
    fun putNumber(key: String, value: Number)
    @Throws(JSONException::class)
    fun putBoolean(key: String, value: Boolean)
    @Throws(JSONException::class)
    fun putList(key: String, value: List<JsonMap>)
    fun remove(key: String)
    fun keySet(): Set<String>
    fun getType(): String
}
