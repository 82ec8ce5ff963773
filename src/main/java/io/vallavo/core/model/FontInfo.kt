/*
 * Font descriptor whose fullName joins family and style, so Roboto and Bold give Roboto-Bold, and
 * no family gives an empty name.
 */
package io.vallavo.core.model

class FontInfo(
    path: String?,
    private val family: String?,
    private val style: String?,
    format: String?,
    version: String?,
    val size: Float
) {
    val fullName: String
        get() = when {
            family == null -> ""
            style == null -> family
            else -> "$family-$style"
        }
}
