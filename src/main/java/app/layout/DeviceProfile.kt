/*
 * Describes a target screen by size, orientation and platform, and maps it to a known device
 * model.
 */
package app.layout

import app.model.enums.DeviceModel
import app.model.enums.Platform
import app.model.enums.ScreenOrientation

class DeviceProfile(val name: String?, deviceId: String?, dpr: Float, val width: Float, val height: Float, val platformType: Platform, val orientation: ScreenOrientation) {
    companion object {
        /**
         * Matches the id by case-sensitive prefix; a null or unmatched id falls back to DESKTOP.
         */
        fun detectPlatform(deviceId: String?): Platform {
            return when {
                deviceId == null -> Platform.DESKTOP
                deviceId.startsWith("IPHONE") -> Platform.IOS
                deviceId.startsWith("IPAD") -> Platform.IOS
                deviceId.startsWith("GALAXY") -> Platform.ANDROID
                deviceId.startsWith("GOOGLE") -> Platform.ANDROID
                deviceId.startsWith("NEXUS") -> Platform.ANDROID
                else -> Platform.DESKTOP
            }
        }
    }

    val isPortrait: Boolean
        get() = orientation == ScreenOrientation.PORTRAIT

    fun findDeviceType(): DeviceModel {
        // Returns the first DeviceModel in declaration order whose matches accepts this profile,
        // or NONE if no model does.
        return DeviceModel.values().find { it.matches(this) } ?: DeviceModel.NONE
    }
}
