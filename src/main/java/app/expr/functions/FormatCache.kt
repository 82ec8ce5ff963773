/*
 * Shared memo of compiled number formats, where a null value records a rejected format.
 */
package app.expr.functions

public object FormatCache {
    public val cache: MutableMap<String, NumberFormat?> = mutableMapOf()
}
