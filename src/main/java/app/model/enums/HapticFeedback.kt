/*
 * Lists haptic feedback kinds, covering notification, impact-strength and selection styles, plus a
 * NONE option.
 */
package app.model.enums

/** Haptic feedback type */
enum class HapticFeedback {
    NORMAL,
    SELECTION_CHANGED,
    NOTIFICATION_SUCCESS,
    NOTIFICATION_WARNING,
    NOTIFICATION_ERROR,
    IMPACT_HEAVY,
    IMPACT_MEDIUM,
    IMPACT_LIGHT,
    IMPACT_RIGID,
    IMPACT_SOFT,
    NONE,
}
