package app.settings

import org.json.JSONException

/**
 * Wraps a JsonMap so that a ValueSource can override its top-level values on read. get and
 * getString return the override whenever the source has the key, even when its value is null; has
 * is true if either side has the key. Nested objects, lists, keySet, type and every write go to
 * the wrapped map only, so keySet leaves out keys that exist only in the overrider.
 */
class OverlayJsonMap(
    private val org: JsonMap,
    private val overrider: ValueSource,
) : JsonMap {
    override fun has(key: String): Boolean = org.has(key) || overrider.hasValue(key)
    override fun get(key: String): Any? = if (overrider.hasValue(key)) overrider.getValue(key) else org.get(key)
    override fun getString(key: String): String? = if (overrider.hasValue(key)) overrider.getValue(key) else org.getString(key)
    override fun getObject(key: String): JsonMap? = org.getObject(key)
    override fun getList(key: String): List<JsonMap>? = org.getList(key)
    @Throws(JSONException::class)
    override fun putString(key: String, value: String) = org.putString(key, value)
    @Throws(JSONException::class)
    override fun putNumber(key: String, value: Number) = org.putNumber(key, value)
    @Throws(JSONException::class)
    override fun putBoolean(key: String, value: Boolean) = org.putBoolean(key, value)
    @Throws(JSONException::class)
    override fun putList(key: String, value: List<JsonMap>) = org.putList(key, value)
    override fun remove(key: String) = org.remove(key)
    override fun keySet(): Set<String> = org.keySet()
    override fun getType(): String = org.getType()
}
