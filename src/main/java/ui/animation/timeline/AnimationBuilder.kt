package ui.animation.timeline

import app.animation.Timeline
import app.easing.Easing

/**
 * Functional interface for creating animations.
 */
fun interface AnimationBuilder {
    /**
     * Timeline.onTick calls this on every tick, so each call must build a new animation.
     */
    fun createAnimation(durationMs: Long, easingFunc: Easing): Timeline
}
