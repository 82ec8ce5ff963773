/*
 * Shared map holding RangeClamp instances, keyed by their min and max.
 */
package app.math.range

internal object ClampCache {
    val cache = mutableMapOf<String, RangeClamp>()
}
