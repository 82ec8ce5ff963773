/*
 * Reads a device profile from JSON: width and height are required, id and name may be null, and
 * density defaults to 1. Platform and orientation come from their enum fields when these name a
 * constant exactly; otherwise they are derived, and all values go to the DeviceProfile
 * constructor.
 */
package app.action.parser

import app.layout.DeviceProfile
import app.model.enums.Platform
import app.model.enums.ScreenOrientation
import app.settings.JsonMap

object DeviceParser {

    /**
     * An empty or misspelled platformType or orientation is treated like an absent one, so it
     * falls back silently instead of throwing.
     */
    fun parseDevice(json: JsonMap): DeviceProfile {
        val deviceId = JsonValues.getString(json, "id", null)
        val deviceWidth = JsonValues.getRequiredFloat(json, "width")
        val deviceHeight = JsonValues.getRequiredFloat(json, "height")
        val deviceName = JsonValues.getString(json, "name", null)
        val density = JsonValues.getFloat(json, "density", 1f)
        // Falls back to inferring the platform from the device id when the field is absent.
        val jsonPlatform = JsonValues.getString(json, "platformType", null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { Platform.valueOf(it) }.getOrNull() }
            ?: DeviceProfile.detectPlatform(deviceId)
        // Falls back to width >= height when the orientation is absent.
        val orientation: ScreenOrientation = JsonValues.getString(json, "orientation", null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { ScreenOrientation.valueOf(it) }.getOrNull() }
            ?: (if (deviceWidth >= deviceHeight) ScreenOrientation.LANDSCAPE else ScreenOrientation.PORTRAIT)
        // Because the orientation fallback uses >=, a square device such as 400 by 400 gets
        // LANDSCAPE.
        return DeviceProfile(
            deviceId,
            deviceName,
            density!!,
            deviceWidth,
            deviceHeight,
            jsonPlatform,
            orientation,
        )
    }
}
