/*
 * Cross-fades two scenes: start hides the new root, then animates the old root's opacity to 0 and
 * the new root's to 100 over the full 350 duration, both beginning at the given time. reset sets
 * the old root back to opacity 100. Both curves are looked up under the same name.
 */
package app.transition

import app.animation.TimedAnimation
import app.expression.ast.NumberExpr
import app.easing.EasingFactory
import io.vallavo.core.model.Scene

class FadeTransition(oldScene: Scene, newScene: Scene) :
    SceneTransition(oldScene, newScene, 350L) {

    override fun reset(time: Long) {
        val root = oldScene.rootLayer ?: return
        root.opacityProperty.setImmediate(100f)
    }

    override fun start(time: Long) {
        val oldRoot = oldScene.rootLayer ?: return
        val newRoot = newScene.rootLayer ?: return

        // The new root is put at 0 before its fade-in is scheduled, so it begins hidden whatever
        // opacity it had before.
        newRoot.opacityProperty.setImmediate(0f)

        animateProperty(oldRoot.opacityProperty, TimedAnimation(NumberExpr(0f), duration, easeOut), time)
        animateProperty(newRoot.opacityProperty, TimedAnimation(NumberExpr(100f), duration, easeIn), time)
    }

    companion object {
        private val easeIn = EasingFactory.instance.forName("EASE_IN_OUT.QUAD")
        private val easeOut = EasingFactory.instance.forName("EASE_IN_OUT.QUAD")
    }
}
