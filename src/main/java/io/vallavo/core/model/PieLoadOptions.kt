/*
 * Plain flags; each is*Enabled method returns its field unchanged, so either form reads the same
 * value.
 */
package io.vallavo.core.model

/**
 * Which built-in player gestures a loaded pie gets: a two-finger double tap, a three-finger tap
 * and a shake.
 */
data class PieLoadOptions(
    val enableTwoFingerDoubleTap: Boolean,
    val enableThreeFingerTap: Boolean,
    val enableShake: Boolean,
) {
    fun isDoubleTapEnabled(): Boolean = enableTwoFingerDoubleTap

    fun isTapEnabled(): Boolean = enableThreeFingerTap

    fun isShakeEnabled(): Boolean = enableShake
}
