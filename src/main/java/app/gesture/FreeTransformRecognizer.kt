/*
 * Moves, resizes and rotates a layer together under one two-pointer gesture. The first two
 * distinct pointer ids are tracked. When the second one arrives, the start centroid, span and
 * angle become baselines, and ValueLimits deltas at zero are applied to the enabled layer
 * properties. Moves then rewrite those deltas relative to the baselines. When either tracked
 * pointer lifts, or the gesture is canceled, the deltas are removed, the origin goes back to the
 * construction-time pivot and the session ends. create assembles one from optional drag, pinch and
 * rotate recognizers.
 */
package app.gesture

import app.animation.PropertyKey
import app.animation.ValueLimits
import app.expression.ast.TriggerObserver
import app.input.touch.TouchTracker
import app.interaction.behavior.ScaleBehavior
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.layer.Layer
import app.layout.Bounds
import app.layout.Pivot
import app.layout.Point2
import app.layout.Size2
import app.model.enums.PointerGesture
import app.model.enums.TriggerType
import app.trigger2.LayerTrigger
import io.vallavo.core.utils.GeometryUtils

class FreeTransformRecognizer(
    ctx: TriggerObserver,
    layer: Layer
) : LayerTrigger(TriggerType.FREE_TRANSFORM, ctx, layer) {

    override val descriptor: PointerGesture
        get() = PointerGesture.MOVE_FREE

    var moveEnabled: Boolean = false
    var resizeEnabled: Boolean = false
    var rotateEnabled: Boolean = false
    var widthBounds: Bounds? = null
    var heightBounds: Bounds? = null

    /**
     * Each ValueLimits holds a delta from the gesture start. The same instance given to
     * applyChange must later go to removeChange.
     */
    private var baseSize: Size2? = null
    private var startDistance = 0.0f
    private var startAngle = 0.0f
    private val translateXDelta = ValueLimits()
    private val translateYDelta = ValueLimits()
    private val scaleX = ValueLimits()
    private val scaleY = ValueLimits()
    private val rotation = ValueLimits()

    /**
     * A value of -1 means no pointer is tracked in that slot.
     */
    private var firstPointerId = -1
    private var secondPointerId = -1

    private val pivot = Point2(0.0f, 0.0f)
    private val centroid = Point2(0.0f, 0.0f)

    init {
        // The origin is captured once, at construction, and every emitTransform restores it.
        pivot.x = layer.originX
        pivot.y = layer.originY
    }

    override fun handle(event: TouchTracker) {
        when (event.phase) {
            TouchTracker.Phase.DOWN -> {
                // Span tracking is switched on here because startDistance and currentDistance
                // both read event.span.
                event.enableSpanTracking()
                beginGesture(event)
            }

            TouchTracker.Phase.MOVE -> updateGesture(event)
            TouchTracker.Phase.UP -> releasePointer(event)
            TouchTracker.Phase.CANCEL -> endGesture()
            else -> {}
        }
    }

    /**
     * Fills the first slot with the first id, then the second slot with a different id, which
     * starts the transform once. With ids 3 and 5 down, first becomes 3 and second becomes 5. When
     * both slots are full, the loop stops.
     */
    private fun beginGesture(event: TouchTracker) {
        for (i in 0 until event.pointerCount) {
            val pointerId = event.getPointerId(i)
            if (firstPointerId == -1) {
                firstPointerId = pointerId
            } else if (secondPointerId == -1) {
                if (pointerId != firstPointerId) {
                    secondPointerId = pointerId
                    startTransform(event)
                }
            } else break
        }

    }

    private fun updateGesture(event: TouchTracker) {
        // With only one pointer tracked, moves change nothing.
        if (secondPointerId != -1) updateTransform(event)
    }

    /**
     * Losing either tracked pointer ends the transform and clears both slots. A pointer still down
     * is not picked up again until the next down.
     */
    private fun releasePointer(event: TouchTracker) {
        if (firstPointerId != -1 && secondPointerId != -1) {
            if (!event.hasPoint(firstPointerId) || !event.hasPoint(secondPointerId)) {
                emitTransform()
                firstPointerId = -1
                secondPointerId = -1
            }
        } else if (firstPointerId != -1 && !event.hasPoint(firstPointerId)) {
            firstPointerId = -1
        }
    }

    private fun endGesture() {
        // Without a second pointer no changes were applied, so there is nothing to remove.
        if (secondPointerId != -1) {
            emitTransform()
        }
        firstPointerId = -1
        secondPointerId = -1
    }

    private fun startTransform(event: TouchTracker) {
        // With no layer, the session is never activated.
        val l = layer ?: return

        if (firstPointerId != -1 && secondPointerId != -1) {
            val first = event.getPoint(firstPointerId)
            val second = event.getPoint(secondPointerId)

            val now = event.timestamp
            centroid.copyFrom(event.centroid!!)
            startDistance = event.span
            startAngle = GeometryUtils.angleBetweenPoints(first!!, second!!)

            if (resizeEnabled || rotateEnabled) {
                // The origin moves to the pivot resolved from the start centroid; emitTransform
                // moves it back to the saved pivot.
                l.moveOriginTo(Pivot(l, centroid).resolve(l))
            }
            if (moveEnabled) {
                // The delta is zeroed before being applied, so leftovers from an earlier gesture
                // do not shift the layer.
                translateXDelta.rawValue = 0.0f
                translateYDelta.rawValue = 0.0f
                l.xProperty.applyChange(translateXDelta, now)
                l.yProperty.applyChange(translateYDelta, now)
            }
            if (resizeEnabled) {
                baseSize = l.size
                // Limits are built only when both sides are positive, since each ratio divides by
                // a side. For width 200 and height 100, heightBounds is scaled by 2 for X and
                // widthBounds by 0.5 for Y. widthBounds and heightBounds must be set whenever
                // resize is on.
                if (baseSize!!.width > 0.0f && baseSize!!.height > 0.0f) {
                    scaleX.copyLimitsFrom(
                        widthBounds!!.intersect(
                            heightBounds!!.scale(baseSize!!.width / baseSize!!.height)
                        )
                    )
                    scaleY.copyLimitsFrom(
                        heightBounds!!.intersect(
                            widthBounds!!.scale(baseSize!!.height / baseSize!!.width)
                        )
                    )
                } else {
                    // When a side is zero, both scales get null limits.
                    scaleX.copyLimitsFrom(null)
                    scaleY.copyLimitsFrom(null)
                }

                // Width and height deltas start at zero, like the translation deltas.
                scaleX.rawValue = 0.0f
                scaleY.rawValue = 0.0f
                l.widthProperty.applyChange(scaleX, now)
                l.heightProperty.applyChange(scaleY, now)
            }
            if (rotateEnabled) {
                rotation.rawValue = 0.0f
                l.rotationProperty.applyChange(rotation, now)
            }
            // The session is activated only after every enabled change is applied.
            currentSession?.onActivated(this)
        }
    }

    private fun updateTransform(event: TouchTracker) {
        if (firstPointerId != -1 && secondPointerId != -1) {
            val c = event.centroid
            val currentDistance = event.span
            val currentAngle = GeometryUtils.angleBetweenPoints(
                event.getPoint(firstPointerId)!!, event.getPoint(
                    secondPointerId
                )!!
            )
            if (moveEnabled) {
                // The offset is relative to the start centroid: from (100,100) to (130,90) gives
                // (30,-10).
                translateXDelta.rawValue = c!!.x - centroid.x
                translateYDelta.rawValue = c.y - centroid.y
            }
            // Both sides grow by the same span ratio, which keeps the aspect. Base width 200 with
            // spans 100 to 150 gives 200*50/100 = 100 added width. The guards avoid dividing by a
            // zero start span, and in that case the deltas are left unchanged.
            if (resizeEnabled && currentDistance > 0.0f && startDistance > 0.0f) {
                scaleX.rawValue =
                    baseSize!!.width * (currentDistance - startDistance) / startDistance
                scaleY.rawValue =
                    baseSize!!.height * (currentDistance - startDistance) / startDistance
            }
            // The rotation delta is measured from the angle between the two pointers at start.
            if (rotateEnabled) rotation.rawValue =
                GeometryUtils.angleDelta(startAngle, currentAngle)
        }
    }

    /**
     * Undoes startTransform's changes using the same flags and instances, restores the origin,
     * then ends the session.
     */
    private fun emitTransform() {
        val l = layer ?: return

        if (moveEnabled) {
            l.xProperty.removeChange(translateXDelta)
            l.yProperty.removeChange(translateYDelta)
        }
        if (resizeEnabled) {
            l.widthProperty.removeChange(scaleX)
            l.heightProperty.removeChange(scaleY)
        }
        if (rotateEnabled) {
            l.rotationProperty.removeChange(rotation)
        }

        if (resizeEnabled || rotateEnabled) {
            l.moveOriginTo(pivot)
        }
        currentSession?.onEnded(this)
    }

    /**
     * Adds one target per property that the enabled flags let this recognizer change.
     */
    override fun collect(out: MutableSet<ChangeTarget>) {
        val l = layer ?: return

        if (moveEnabled) {
            out.add(ChangeTarget(l.qualifiedName, PropertyKey.X))
            out.add(ChangeTarget(l.qualifiedName, PropertyKey.Y))
        }
        if (resizeEnabled) {
            out.add(ChangeTarget(l.qualifiedName, PropertyKey.W))
            out.add(ChangeTarget(l.qualifiedName, PropertyKey.H))
        }
        if (rotateEnabled) out.add(ChangeTarget(l.qualifiedName, PropertyKey.R))
    }

    override fun subscribe(callback: Function1<SimpleResponse, Unit>) {
    }

    override fun reset() {
    }

    companion object {
        fun create(drag: DragRecognizer?, pinch: PinchTrigger?, rotate: RotateTrigger?): LayerTrigger {
            // Layer and context come from the first non-null of drag, pinch and rotate, in that
            // order; if all three are null, the !! below throws.
            var layer = if (drag == null) null else drag.layer
            if (layer == null) layer = if (pinch == null) null else pinch.layer
            if (layer == null) layer = if (rotate == null) null else rotate.layer

            var ctx = if (drag == null) null else drag.ctx
            if (ctx == null) ctx = if (pinch == null) null else pinch.ctx
            if (ctx == null) ctx = if (rotate == null) null else rotate.ctx

            val result = FreeTransformRecognizer(ctx!!, layer!!)

            // Each recognizer passed in enables its matching transform.
            if (drag != null) result.moveEnabled = true
            if (pinch != null) {
                result.resizeEnabled = true
                // The pinch's first response must be a ScaleBehavior. Its widthLimit and
                // heightLimit become widthBounds and heightBounds.
                val scaleResponse = pinch.listeners.responses[0] as ScaleBehavior
                result.widthBounds = scaleResponse.getWidthLimit()
                result.heightBounds = scaleResponse.getHeightLimit()
            }
            if (rotate != null) {
                result.rotateEnabled = true
            }
            return result
        }
    }
}
