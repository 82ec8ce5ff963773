/*
 * Resolves typefaces by PostScript name; loadFont reports whether one is available.
 */
package io.vallavo.engine.play.font

import android.graphics.Typeface
import androidx.annotation.Keep

@Keep
interface PPFontProvider {
    fun getFont(postscriptName: String?): Typeface?
    fun loadFont(postscriptName: String): Boolean
}
