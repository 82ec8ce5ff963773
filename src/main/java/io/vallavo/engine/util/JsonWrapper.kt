/*
 * Adapts an org.json JSONObject to JsonMap and reads and writes the wrapped object in place. Reads
 * go through unwrap, which turns nested objects into new wrappers, arrays into lists and whole
 * numbers of other types into Int. Writes put values directly on json. A nested wrapper from
 * getObject wraps the same JSONObject as the parent holds, so changes made through it show in the
 * parent.
 */
package io.vallavo.engine.util

import app.settings.JsonMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The org.json form of [JsonMap]. Reads give null for absent keys and JSON null; numbers come out
 * as Int when they fit, else Double; nested objects as JsonWrapper and arrays as lists.
 */
class JsonWrapper(val json: JSONObject) : JsonMap {
    override fun has(key: String): Boolean = json.has(key)

    override fun get(key: String): Any? = unwrap(json.opt(key))

    override fun getString(key: String): String? = get(key)?.toString()

    override fun getObject(key: String): JsonMap? = json.optJSONObject(key)?.let { JsonWrapper(it) }

    override fun getList(key: String): List<JsonMap>? {
        val array = json.optJSONArray(key) ?: return null
        // Array entries that are not objects are dropped, so the list can be shorter than the
        // array.
        return (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let { JsonWrapper(it) } }
    }

    override fun putString(key: String, value: String) {
        json.put(key, value)
    }

    override fun putNumber(key: String, value: Number) {
        json.put(key, value)
    }

    override fun putBoolean(key: String, value: Boolean) {
        json.put(key, value)
    }

    override fun putList(key: String, value: List<JsonMap>) {
        // Every element must be a JsonWrapper. Any other JsonMap fails the cast with
        // ClassCastException.
        json.put(key, JSONArray(value.map { (it as JsonWrapper).json }))
    }

    override fun remove(key: String) {
        json.remove(key)
    }

    override fun keySet(): Set<String> = json.keys().asSequence().toSet()

    override fun getType(): String = json.optString("type")

    private fun unwrap(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> JsonWrapper(value)
        is JSONArray -> (0 until value.length()).map { unwrap(value.opt(it)) }
        is Int, is Double -> value
        is Number -> {
            val d = value.toDouble()
            // Only Number types other than Int and Double reach this branch, so a Double such as
            // 3.0 stays a Double. Example: a Long 7 becomes Int 7, a Long 30000000000 becomes
            // Double 3.0E10 because it lies outside Int range, and a Float 7.5 becomes Double 7.5.
            if (d == Math.rint(d) && d >= Int.MIN_VALUE && d <= Int.MAX_VALUE) d.toInt() else d
        }
        else -> value
    }
}
