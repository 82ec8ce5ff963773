/*
 * Holds a font's type and name strings; the resolved values prefer typographic family and
 * subfamily (IDs 16, 17) when non-empty, else IDs 1 and 2, and isValid needs type, PostScript name
 * and both resolved values.
 */
package io.vallavo.engine.play.font

internal class FontNames {

    var family: String? = null
    var fullName: String? = null
    var postscriptName: String? = null
    var subfamily: String? = null
    var sfntType: String? = null
    var typographicFamily: String? = null
    var typographicSubfamily: String? = null

    val resolvedTypographicFamily: String?
        get() = if (typographicFamily.isNullOrEmpty()) family else typographicFamily

    val resolvedTypographicSubfamily: String?
        get() =
            if (typographicSubfamily.isNullOrEmpty()) subfamily else typographicSubfamily

    val isValid: Boolean
        get() = sfntType != null && postscriptName != null && resolvedTypographicFamily != null && resolvedTypographicSubfamily != null
}
