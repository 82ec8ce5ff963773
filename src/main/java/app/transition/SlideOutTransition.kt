/*
 * Slides the old scene off in the swipe direction while the new scene is not animated. start picks
 * the old root's x or y and animates it over 320 to one full width or height, with a negative
 * target for UP and LEFT. keepsOldScene returns true here, where the base class returns false.
 * reset puts x and y back to 0.
 */
package app.transition

import app.animation.FloatProperty
import app.animation.TimedAnimation
import app.expression.ast.NumberExpr
import app.easing.EasingFactory
import app.model.enums.SwipeDirection
import io.vallavo.core.model.Scene

class SlideOutTransition(
    private val direction: SwipeDirection,
    oldScene: Scene,
    newScene: Scene,
) : SceneTransition(oldScene, newScene, 320L) {

    override fun reset(time: Long) {
        val root = oldScene.rootLayer ?: return
        root.xProperty.setImmediate(0f)
        root.yProperty.setImmediate(0f)
    }

    override fun keepsOldScene(): Boolean = true

    override fun start(time: Long) {
        val root = oldScene.rootLayer ?: return

        val property: FloatProperty
        val destination: Float
        // The target is read once from the current size. For example, with width 480, LEFT
        // animates x to -480 and RIGHT animates it to 480. Size changes after start do not move
        // the target.
        when (direction) {
            SwipeDirection.UP -> {
                property = root.yProperty
                destination = -root.heightProperty.currentValue.toFloat()
            }

            SwipeDirection.DOWN -> {
                property = root.yProperty
                destination = root.heightProperty.currentValue.toFloat()
            }

            SwipeDirection.RIGHT -> {
                property = root.xProperty
                destination = root.widthProperty.currentValue.toFloat()
            }

            SwipeDirection.LEFT -> {
                property = root.xProperty
                destination = -root.widthProperty.currentValue.toFloat()
            }
        }

        animateProperty(property, TimedAnimation(NumberExpr(destination), duration, easeInOut), time)
    }

    companion object {
        private val easeInOut = EasingFactory.instance.forName("EASE_IN_OUT.QUAD")
    }
}
