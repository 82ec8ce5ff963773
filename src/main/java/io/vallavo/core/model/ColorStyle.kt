/*
 * Foreground and background colors with opacities; the shared default is black at opacity 100 over
 * white at opacity 0.
 */
package io.vallavo.core.model

import app.layout.Color2

class ColorStyle(
    val fgColor: Color2,
    val fgOpacity: Float,
    val bgColor: Color2,
    val bgOpacity: Float
) {
    companion object {
        private val DEFAULT = ColorStyle(Color2.black, 100f, Color2.white, 0f)

        val default: ColorStyle
            get() = DEFAULT
    }
}
