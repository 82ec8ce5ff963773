/*
 * Reads typed values out of a JsonMap, converting between the number, string and boolean forms a
 * field may hold, and turns missing or unreadable values into defaults or AnimationException. The
 * float readers build on getFloat, which rounds to two decimals. getNumber and getMillis add
 * minute:second strings and seconds-to-milliseconds on top of it. The expression, color and enum
 * readers all start from the string readers, so non-string values reach those parsers through
 * toString. The extension forms forward to the object functions, so callers can write
 * json.getFloat(name, default).
 */
package app.action.parser

import app.expression.ExpressionParser
import app.expression.ast.ErrorObserver
import app.expression.ast.Expression
import app.expression.ast.ScopeResolver
import app.layout.Bounds
import app.layout.Color2
import app.settings.JsonMap
import app.variables.VariableEnvironment
import io.vallavo.core.utils.ColorParser
import ui.animation.AnimationException
import kotlin.math.round

object JsonValues {
    // Colon-separated value in base 60, e.g. "1:30" -> 90
    private fun parseTime(value: String): Float {
        // Each new part multiplies the running total by 60 before adding, so "2:05.5" gives 2*60 +
        // 5.5 = 125.5; a non-numeric part throws NumberFormatException.
        var result = 0f
        value.split(":").forEachIndexed { index, part ->
            if (index > 0) result *= 60f
            result += part.trim().toFloat()
        }
        return result
    }

    fun parseNumber(value: String): Float {
        return try {
            when {
                // Plain decimals such as "-3", "12." or "12.5" are accepted; a leading "+" or a
                // bare ".5" is not.
                value.matches(Regex("^-?\\d+(\\.\\d*)?$")) -> value.toFloat()
                // Only one colon and no sign are allowed here, so "1:30" becomes 90 while "1:2:3"
                // or "-1:30" are rejected.
                value.matches(Regex("^\\d+:\\d+(\\.\\d*)?$")) -> parseTime(value)
                else -> throw AnimationException("Invalid format: $value")
            }
        } catch (e: Exception) {
            // Every failure, including the AnimationException thrown just above, is rethrown as
            // the cause of a new AnimationException.
            throw AnimationException(e)
        }
    }

    // ── Integer ──

    fun getInt(json: JsonMap, name: String, defaultValue: Int?): Int? {
        // A missing or null field yields defaultValue. Floats and doubles go through
        // kotlin.math.round, which rounds ties to even, so 2.5 becomes 2 and 3.5 becomes 4. A
        // non-numeric string throws NumberFormatException from toInt, and a Long or any other type
        // throws AnimationException.
        val value = json[name] ?: return defaultValue
        return when (value) {
            is Int -> value
            is Float -> round(value).toInt()
            is Double -> round(value).toInt()
            is String -> if (value.isNotEmpty()) value.toInt() else defaultValue
            else -> throw AnimationException("Failed to rea int value for $name")
        }
    }

    // ── Float ──

    fun getFloat(json: JsonMap, name: String, defaultValue: Float?): Float? {
        // Unlike getInt, this checks has(name) first. A value of an unhandled type, or a string
        // that does not parse, falls through to defaultValue instead of throwing.
        if (json.has(name)) {
            json[name].let { value ->
                val floatValue: Float? = when (value) {
                    is Float -> value
                    is Double -> value.toFloat()
                    is Int -> value.toFloat()
                    is Long -> value.toFloat()
                    is String -> parseFloatOrDefault(value, null)
                    else -> null
                }
                // The result is round(x * 100) / 100, so 1.236 becomes 1.24; ties go to even as in
                // getInt, so 0.125 gives 0.12.
                if (floatValue != null) {
                    // Rounded to two decimal places
                    return round(floatValue * 100f) / 100f
                }
            }
        }
        return defaultValue
    }

    /**
     * Null or blank input returns defaultValue, while text that fails toFloat returns
     * defaultDefaultValue, so callers can tell absence from malformed input by passing different
     * values; getFloat passes neither, so both cases become null.
     */
    fun parseFloatOrDefault(value: String?, defaultValue: Float? = null, defaultDefaultValue: Float? = null): Float? {
        return if (value != null && value.trim().isNotEmpty()) {
            try {
                return value.toFloat()
            } catch (_: Exception) {
                return defaultDefaultValue
            }
        } else {
            defaultValue
        }
    }

    fun getRequiredFloat(json: JsonMap, name: String): Float {
        // Throws when the field is missing, null, of an unhandled type or an unparsable string,
        // since getFloat maps all of these to the null default.
        return getFloat(json, name, null) ?: throw AnimationException(
            "Json object doesn't have the field: " + name
        )
    }

    fun getFloatOr(json: JsonMap, name: String, defaultValue: Float): Float {
        return getFloat(json, name, defaultValue) ?: defaultValue
    }

    fun getNumber(json: JsonMap, name: String): Float {
        // A string value goes through parseNumber, keeping full precision and accepting "m:s"
        // forms, while numeric values go through getFloat and are rounded to two decimals.
        val value: Any = json[name] ?: throw AnimationException(
            "Json object doesn't have the field: " + name
        )
        return if (value is String) parseNumber(value) else getRequiredFloat(json, name)
    }

    fun getMillis(json: JsonMap, name: String, defaultValue: Int): Int {
        val value = getFloat(json, name, null)
        // Seconds become whole milliseconds after getFloat's two-decimal rounding, so 0.1234 reads
        // as 0.12 and becomes 120; a missing or unreadable field gives defaultValue.
        return value?.let { round(it * 1000).toInt() } ?: defaultValue
    }

    // ── Boolean ──

    fun getBoolean(json: JsonMap, name: String, defaultValue: Boolean?): Boolean? {
        // Strings other than "1" and "0" use toBoolean, which is true only for "true" in any
        // letter case, so "yes" reads as false. Any nonzero number is true, and other types throw.
        val value = json[name] ?: return defaultValue
        return when (value) {
            is Boolean -> value
            is String -> when (value) {
                "1" -> true
                "0" -> false
                else -> value.toBoolean()
            }
            is Number -> value.toDouble() != 0.0
            else -> throw AnimationException("Failed to read boolean value for $name")
        }
    }

    /**
     * Swallows every exception from getBoolean and returns defaultValue instead, so a field of an
     * unexpected type reads as the default.
     */
    fun getBooleanOrNull(json: JsonMap, name: String, defaultValue: Boolean?): Boolean? =
        try {
            getBoolean(json, name, defaultValue)
        } catch (_: Exception) {
            defaultValue
        }

    fun getBooleanOr(json: JsonMap, name: String, defaultValue: Boolean): Boolean =
        getBooleanOrNull(json, name, defaultValue) ?: defaultValue

    // ── String ──

    fun getString(json: JsonMap, name: String, defaultValue: String?): String? {
        // A value that is not a String comes back as its toString form; a null value yields
        // defaultValue.
        if (json.has(name)) {
            return json[name]?.let {
                if (it is String) it else it.toString()
            } ?: defaultValue
        }
        return defaultValue
    }

    fun getRequiredString(json: JsonMap, name: String): String =
        getString(json, name, null) ?: throw AnimationException(
            "Json object doesn't have the field: " + name
        )

    fun getStringOr(json: JsonMap, name: String, defaultValue: String): String =
        getString(json, name, defaultValue) ?: defaultValue

    // ── Object ──

    fun getObject(json: JsonMap, name: String): JsonMap =
        json.getObject(name) ?: throw AnimationException("$name not found")

    /**
     * A null from getList reads as an empty list, so loops over the result simply run zero times.
     */
    fun getObjectList(json: JsonMap, name: String): List<JsonMap> =
        json.getList(name) ?: emptyList()

    // ── Expression ──

    fun getExpression(
        json: JsonMap,
        name: String,
        varTable: VariableEnvironment,
        layerRefReader: ScopeResolver,
        observer: ErrorObserver
    ): Expression? {
        // Blank text yields null rather than reaching the parser, so requireExpression treats a
        // blank field the same as a missing one.
        return getString(json, name, null)?.let {
            if (it.trim().isNotEmpty()) {
                ExpressionParser.parse(it, varTable, layerRefReader, observer)
            } else {
                null
            }
        }
    }

    fun requireExpression(
        json: JsonMap,
        name: String,
        varTable: VariableEnvironment,
        layerRefReader: ScopeResolver,
        observer: ErrorObserver
    ): Expression {
        return getExpression(json, name, varTable, layerRefReader, observer)
            ?: throw AnimationException("Can't read property $name")
    }

    // ── Color ──

    fun getColor(json: JsonMap, name: String): Color2? {
        val value = getString(json, name, null)
        return value?.let {
            try {
                // Any Throwable from ColorParser is swallowed, so an unparsable color and a
                // missing field both yield null.
                ColorParser.parseColor(it, null)
            } catch (_: Throwable) {
                null
            }
        }
    }

    // ── Range ──

    fun getRange(json: JsonMap, minName: String, maxName: String): Bounds =
        Bounds(getFloat(json, minName, null), getFloat(json, maxName, null))

    // ── Extension forms: json.getX(name, ...) ──

    @JvmName("getBooleanExt") fun JsonMap.getBoolean(name: String, defaultValue: Boolean?) = getBoolean(this, name, defaultValue)
    /**
     * Each extension carries a JvmName because on the JVM its receiver becomes the first
     * parameter, which would give it the same signature as the object function it forwards to.
     */
    @JvmName("getBooleanOrExt") fun JsonMap.getBooleanOr(name: String, defaultValue: Boolean) = getBooleanOr(this, name, defaultValue)
    @JvmName("getBooleanOrNullExt") fun JsonMap.getBooleanOrNull(name: String, defaultValue: Boolean?) = getBooleanOrNull(this, name, defaultValue)
    @JvmName("getFloatExt") fun JsonMap.getFloat(name: String, defaultValue: Float?) = getFloat(this, name, defaultValue)
    @JvmName("getFloatOrExt") fun JsonMap.getFloatOr(name: String, defaultValue: Float) = getFloatOr(this, name, defaultValue)
    @JvmName("getRequiredFloatExt") fun JsonMap.getRequiredFloat(name: String) = getRequiredFloat(this, name)
    @JvmName("getStringExt") fun JsonMap.getString(name: String, defaultValue: String?) = getString(this, name, defaultValue)
    @JvmName("getStringOrExt") fun JsonMap.getStringOr(name: String, defaultValue: String) = getStringOr(this, name, defaultValue)
    @JvmName("getRequiredStringExt") fun JsonMap.getRequiredString(name: String) = getRequiredString(this, name)
    @JvmName("getObjectListExt") fun JsonMap.getObjectList(name: String) = getObjectList(this, name)

    /**
     * enumValueOf matches names exactly and throws IllegalArgumentException for an unknown name,
     * while a missing field throws AnimationException from getRequiredString.
     */
    inline fun <reified T : Enum<T>> JsonMap.getEnum(name: String): T = enumValueOf(getRequiredString(this, name))

    /**
     * Unknown or missing names fall back to defaultValue instead of throwing; matching is
     * case-sensitive on the constant name.
     */
    inline fun <reified T : Enum<T>> JsonMap.getEnumOrDefault(name: String, defaultValue: T): T =
        getString(this, name, null)?.let { value -> enumValues<T>().firstOrNull { it.name == value } } ?: defaultValue

    /**
     * This overload differs from the one above only in the nullability of its default, so it needs
     * its own JvmName.
     */
    @JvmName("getEnumOrNullDefault")
    inline fun <reified T : Enum<T>> JsonMap.getEnumOrDefault(name: String, defaultValue: T?): T? =
        getString(this, name, null)?.let { value -> enumValues<T>().firstOrNull { it.name == value } } ?: defaultValue

    // ── Target ──

    fun getTarget(
        json: JsonMap,
        scopeId: String,
        layersHolder: LayerRegistry,
        varTable: VariableEnvironment
    ): NumberSource {
        // A missing or null field means PROPERTY, a layer property found by layerId and
        // propertyName. VARIABLE looks up the number variable named by varName in the scope. Any
        // other value throws. Both branches wrap the source with its unit and change observable.
        val targetType = getString(json, "targetType", "PROPERTY")
        return when (targetType) {
            "PROPERTY" -> {
                val property = layersHolder.getProperty(json, "layerId", "propertyName", scopeId)
                val unit = property.unit
                val changeObservable = property.changeObservable
                NumberSource(property, unit, changeObservable)
            }
            "VARIABLE" -> {
                val variable = varTable.getNumberVariable(scopeId, getRequiredString(json, "varName"))
                NumberSource(variable, variable.unit, variable.observable())
            }
            else -> throw AnimationException("Unexpected targetType: $targetType")
        }
    }
}
