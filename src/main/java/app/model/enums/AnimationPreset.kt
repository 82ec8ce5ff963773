package app.model.enums

import app.easing.EasingFactory
import app.layout.Timing

/** Animation preset */
enum class AnimationPreset(
    private val durationMillis: Long,
) {
    /**
     * All presets share the same easing; only duration differs, and HARD's is zero.
     */
    HARD(0),
    NORMAL(150),
    SOFT(250),
    ;

    /** Create Timing instance with predefined easing */
    fun createAnimation(): Timing = Timing(0, durationMillis, EasingFactory.instance.forName("EASE_OUT.CUBIC"))
}
