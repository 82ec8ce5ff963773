package app.action.parser

import app.settings.JsonMap
import io.vallavo.core.model.FontInfo

/**
 * Parses fonts from JSON format.
 */
class FontParser {
    /**
     * Parses a fonts map from JSON.
     *
     * @param fontsJson The JSON object containing font definitions
     * @return A map of font keys to FontInfo objects
     */
    fun parse(fontsJson: JsonMap): MutableMap<String, FontInfo> {
        // Entries whose value is not an object are skipped, so the result can hold fewer keys than
        // the JSON.
        val fonts = mutableMapOf<String, FontInfo>()

        for (fontKey in fontsJson.keySet()) {
            val fontJson = fontsJson.getObject(fontKey) ?: continue

            // The string fields stay null when absent, while preferredLineHeight falls back to
            // 1.2.
            fonts[fontKey] = FontInfo(
                path = fontKey,
                family = JsonValues.getString(fontJson, "familyName", null),
                style = JsonValues.getString(fontJson, "subfamilyName", null),
                format = JsonValues.getString(fontJson, "cssWeight", null),
                version = JsonValues.getString(fontJson, "cssStyle", null),
                size = JsonValues.getFloatOr(fontJson, "preferredLineHeight", 1.2f)
            )
        }

        return fonts
    }
}
