/*
 * Enumerates the kinds of sensor a reading can come from.
 */
package app.input.touch

public enum class SensorType {
    COMPASS,
    TILT_X,
    TILT_Y,
    TILT_Z,
    SOUND,
    PROXIMITY,
    LIGHT
}
