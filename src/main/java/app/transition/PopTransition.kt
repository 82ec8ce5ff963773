/*
 * Grows the new scene in from its center. start moves the new root's origin to (0.5, 0.5) and sets
 * scale X, scale Y and opacity to 0. It then animates both scales to 100 over the full 320 and
 * opacity to 100 over a shorter span. The old scene is not touched. reset moves the origin back to
 * (0, 0).
 */
package app.transition

import app.animation.TimedAnimation
import app.expression.ast.NumberExpr
import app.easing.EasingFactory
import app.layout.Point2
import io.vallavo.core.model.Scene

class PopTransition(oldScene: Scene, newScene: Scene) :
    SceneTransition(oldScene, newScene, 320L) {

    override fun reset(time: Long) {
        newScene.rootLayer?.moveOriginTo(Point2(0f, 0f))
    }

    override fun start(time: Long) {
        val newRoot = newScene.rootLayer ?: return

        newRoot.moveOriginTo(Point2(0.5f, 0.5f))
        newRoot.scaleXProperty.setImmediate(0f)
        newRoot.scaleYProperty.setImmediate(0f)
        newRoot.opacityProperty.setImmediate(0f)

        animateProperty(newRoot.scaleXProperty, TimedAnimation(NumberExpr(100f), duration, moveEase), time)
        animateProperty(newRoot.scaleYProperty, TimedAnimation(NumberExpr(100f), duration, moveEase), time)
        // Multiplying before dividing keeps the integer result exact: 320 * 5 = 1600, and 1600 / 8
        // = 200, so the fade completes before the scale-up.
        animateProperty(
            newRoot.opacityProperty,
            TimedAnimation(NumberExpr(100f), duration * 5 / 8, fadeEase),
            time,
        )
    }

    companion object {
        private val moveEase = EasingFactory.instance.forName("EASE_IN_OUT.CUBIC")
        private val fadeEase = EasingFactory.instance.forName("EASE_IN_OUT.CUBIC")
    }
}
