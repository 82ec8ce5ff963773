/*
 * Slides the new scene in. start places the new root one full height or width away on the side
 * opposite the swipe, then animates that coordinate back to 0 over 320. The old scene is not
 * animated.
 */
package app.transition

import app.animation.TimedAnimation
import app.expression.ast.NumberExpr
import app.easing.EasingFactory
import app.model.enums.SwipeDirection
import io.vallavo.core.model.Scene

class SlideTransition(
    private val direction: SwipeDirection,
    oldScene: Scene,
    newScene: Scene,
) : SceneTransition(oldScene, newScene, 320L) {

    /**
     * Nothing is restored here, since only the new root moves and its animation ends at 0.
     */
    override fun reset(time: Long) {}

    override fun start(time: Long) {
        val root = newScene.rootLayer ?: return

        // For example, with height 800, UP starts y at 800 and DOWN starts it at -800, and both
        // end at 0. With width 480, LEFT starts x at 480 and RIGHT starts it at -480.
        val property = when (direction) {
            SwipeDirection.UP -> {
                root.yProperty.setImmediate(root.heightProperty.currentValue.toFloat())
                root.yProperty
            }

            SwipeDirection.DOWN -> {
                root.yProperty.setImmediate(-root.heightProperty.currentValue.toFloat())
                root.yProperty
            }

            SwipeDirection.RIGHT -> {
                root.xProperty.setImmediate(-root.widthProperty.currentValue.toFloat())
                root.xProperty
            }

            SwipeDirection.LEFT -> {
                root.xProperty.setImmediate(root.widthProperty.currentValue.toFloat())
                root.xProperty
            }
        }

        animateProperty(property, TimedAnimation(NumberExpr(0f), duration, easeInOut), time)
    }

    companion object {
        private val easeInOut = EasingFactory.instance.forName("EASE_IN_OUT.QUAD")
    }
}
