/*
 * Base class for scene transitions: subclasses call animateProperty from start, which records the
 * timeline and starts it on the property. update advances each recorded property to the given
 * time, and isFinished reports whether every recorded timeline is due.
 */
package app.transition

import app.animation.FloatProperty
import app.animation.Timeline
import io.vallavo.core.model.Scene

abstract class SceneTransition(
    val oldScene: Scene,
    val newScene: Scene,
    val duration: Long,
) {
    /**
     * This is a set, so a property animated twice is advanced once per update.
     */
    private val properties = mutableSetOf<FloatProperty>()
    private val animations = mutableListOf<Timeline>()

    abstract fun reset(time: Long)

    open fun keepsOldScene(): Boolean = false

    abstract fun start(time: Long)

    /**
     * With no animations recorded, for example when start returned early for a missing root, all()
     * is true and the transition counts as finished at once.
     */
    fun isFinished(time: Long): Boolean = animations.all { it.isDue(time) }

    fun update(time: Long) {
        for (property in properties) {
            property.advance(time)
        }
    }

    fun animateProperty(property: FloatProperty, animation: Timeline, time: Long) {
        animations.add(animation)
        properties.add(property)
        property.animate(animation, time)
    }
}
