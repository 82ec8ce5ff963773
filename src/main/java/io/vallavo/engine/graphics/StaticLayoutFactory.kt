/*
 * Builds a StaticLayout over the whole string. From API 23 it uses StaticLayout.Builder, and below
 * that the deprecated constructor. The width is rounded to the nearest pixel with Math.round, so
 * 120.5f becomes 121. The older constructor takes the multiplier before the added spacing, which
 * is the reverse of the order in setLineSpacing.
 */
package io.vallavo.engine.graphics

import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import io.vallavo.core.utils.Log2

object StaticLayoutFactory {
    fun createStaticLayout(
        text: String,
        textPaint: TextPaint,
        width: Float,
        alignment: Layout.Alignment,
        lineSpacingAdd: Float,
        lineSpacingMultiplier: Float,
        includePad: Boolean
    ): StaticLayout? {
        return try {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> StaticLayout.Builder
                    .obtain(text, 0, text.length, textPaint, Math.round(width))
                    .setAlignment(alignment)
                    .setLineSpacing(lineSpacingAdd, lineSpacingMultiplier)
                    .setIncludePad(includePad)
                    .build()

                else -> @Suppress("DEPRECATION") StaticLayout(
                    text,
                    0,
                    text.length,
                    textPaint,
                    Math.round(width),
                    alignment,
                    lineSpacingMultiplier,
                    lineSpacingAdd,
                    includePad
                )
            }
        } catch (e: Exception) {
            // Any exception thrown while building is logged and returned as null, so callers must
            // handle a null layout.
            Log2.logError(e)
            null
        }
    }
}
