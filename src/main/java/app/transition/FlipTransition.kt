/*
 * Flips from the old scene to the new one around a 3D axis in two halves. In the first half, the
 * old root rotates to ±90 while sliding half its size along the swipe axis. In the second half,
 * the new root starts at the opposite angle and offset and returns to 0. The two roots use
 * mirrored pivots, so each turns about the opposite edge. reset puts the old root's rotation and
 * position back to 0.
 */
package app.transition

import app.animation.TimedAnimation
import app.expression.ast.NumberExpr
import app.easing.EasingFactory
import app.model.enums.Axis
import app.model.enums.Axis3D
import app.model.enums.SwipeDirection
import io.vallavo.core.model.Scene

class FlipTransition(
    private val direction: SwipeDirection,
    oldScene: Scene,
    newScene: Scene,
) : SceneTransition(oldScene, newScene, 500L) {

    override fun reset(time: Long) {
        val root = oldScene.rootLayer ?: return
        root.rotation3dProperty.setImmediate(0f)
        root.xProperty.setImmediate(0f)
        root.yProperty.setImmediate(0f)
    }

    override fun start(time: Long) {
        val oldRoot = oldScene.rootLayer ?: return
        val newRoot = newScene.rootLayer ?: return

        // These defaults are the UP values, and the branches override them: UP gives rotation 90
        // and direction2 -1, DOWN gives -90 and +1, LEFT gives -90 and -1, and RIGHT gives 90 and
        // +1.
        var rotation = 90f
        var direction2 = -1f
        val axis: Axis
        val pivotX: Float
        val axis3d: Axis3D
        val pivotY: Float
        // Vertical swipes move along Y and rotate about the 3D X axis, pivoting on the bottom (1)
        // or top (0) edge at horizontal center. Horizontal swipes move along X and rotate about
        // the 3D Y axis, pivoting on the right or left edge.
        when (direction) {
            SwipeDirection.UP -> {
                axis = Axis.Y
                axis3d = Axis3D.X
                pivotX = 0.5f
                pivotY = 1f
            }

            SwipeDirection.DOWN -> {
                axis = Axis.Y
                axis3d = Axis3D.X
                rotation = -90f
                pivotX = 0.5f
                pivotY = 0f
                direction2 = 1f
            }

            SwipeDirection.LEFT -> {
                axis = Axis.X
                axis3d = Axis3D.Y
                rotation = -90f
                pivotX = 1f
                pivotY = 0.5f
            }

            SwipeDirection.RIGHT -> {
                axis = Axis.X
                axis3d = Axis3D.Y
                direction2 = 1f
                pivotX = 0f
                pivotY = 0.5f
            }
        }

        // The distance is half the old root's size along the movement axis. For example, height
        // 800 on UP gives 400, so the old root slides to y -400 and the new root starts at y 400.
        val distance = 0.5f * oldRoot.getSizeProperty(axis.toDimension()).currentValue.toFloat()

        oldRoot.r3Axis = axis3d
        oldRoot.pivotX = pivotX
        oldRoot.pivotY = pivotY
        // Depth is twice the size along the same axis, for example 1600 for height 800, and it is
        // read at start time.
        oldRoot.depth = 2f * oldRoot.getSizeProperty(axis.toDimension()).currentValue.toFloat()

        newRoot.r3Axis = axis3d
        // The new root's pivot mirrors the old one's. For UP, the old root pivots at (0.5, 1) and
        // the new root at (0.5, 0).
        newRoot.pivotX = 1f - pivotX
        newRoot.pivotY = 1f - pivotY
        newRoot.depth = 2f * newRoot.getSizeProperty(axis.toDimension()).currentValue.toFloat()

        newRoot.getPositionProperty(axis).setImmediate(-direction2 * distance)
        newRoot.rotation3dProperty.setImmediate(-rotation)

        // The old root's two animations run for duration / 2 (250) from time.
        animateProperty(
            oldRoot.rotation3dProperty,
            TimedAnimation(NumberExpr(rotation), duration / 2, easeInSine),
            time,
        )
        animateProperty(
            oldRoot.getPositionProperty(axis),
            TimedAnimation(NumberExpr(direction2 * distance), duration / 2, easeInSine),
            time,
        )

        // The new root's animations are scheduled from time + 250, when the old root's animations
        // reach their end.
        animateProperty(
            newRoot.rotation3dProperty,
            TimedAnimation(NumberExpr(0f), duration / 2, easeOutSine),
            time + duration / 2,
        )
        animateProperty(
            newRoot.getPositionProperty(axis),
            TimedAnimation(NumberExpr(0f), duration / 2, easeOutSine),
            time + duration / 2,
        )
    }

    companion object {
        private val easeOutSine = EasingFactory.instance.forName("EASE_OUT.SINE")
        private val easeInSine = EasingFactory.instance.forName("EASE_IN.SINE")
    }
}
