/*
 * Maps points between a layer's local space and its ancestors' spaces by applying each layer's
 * scroll, origin, optional 3D flip, percentage scale, rotation and position. applyTransform moves
 * a point into the parent's space, and mapToRoot repeats that through parentLayer. mapToLocal
 * recurses to the root first and then undoes each layer on the way back down with
 * applyInverseTransform. Every method changes the given Point2 in place.
 */
package io.vallavo.core.utils

import app.model.enums.Axis3D
import app.layer.ContainerLayer
import app.layer.Layer
import app.layout.Point2
import kotlin.math.abs

object LayerTransformer {
    /**
     * Shared zero pivot for rotatePoint, which only reads it.
     */
    private val ORIGIN = Point2(0f, 0f)

    /**
     * For example, with x 10, scaleX 200, originX 0.5, width 40 and no rotation, point x 30
     * becomes 10 after the origin step, 20 after scaling and 30 after the position is added.
     */
    private fun applyTransform(layer: Layer, point: Point2) {
        if (layer is ContainerLayer) {
            point.x = point.x - layer.scrollXProperty.value
            point.y = point.y - layer.scrollYProperty.value
        }
        point.x = point.x - layer.originX * layer.widthProperty.value
        point.y = point.y - layer.originY * layer.heightProperty.value
        val rotation3d = layer.rotation3dProperty.value
        // Rotations of one degree or less in either direction skip the perspective step.
        if (abs(rotation3d) > 1) {
            applyFlip(point, layer, rotation3d)
        }
        point.x = point.x * (layer.scaleXProperty.value / 100f)
        point.y = point.y * (layer.scaleYProperty.value / 100f)
        GeometryUtils.rotatePoint(point, layer.rotationProperty.value, ORIGIN, point)
        point.x = point.x + layer.xProperty.value
        point.y = point.y + layer.yProperty.value
    }

    /**
     * Runs after the origin has been added back, so its pivot is measured from the layer's corner
     * rather than from the origin. Axes other than X and Y leave the point unchanged.
     */
    private fun applyFlipInverse(point: Point2, layer: Layer, amount: Float) {
        val width = layer.widthProperty.value
        val height = layer.heightProperty.value
        val pivotFractionX = layer.pivotX
        val pivotFractionY = layer.pivotY
        val perspectiveAmount = -amount

        val pivotX = width * pivotFractionX
        val pivotY = height * pivotFractionY
        val pivot = Point2(pivotX, pivotY)

        if (layer.r3Axis == Axis3D.Y) {
            GeometryUtils.skewPoint(
                point = point,
                startAngle = perspectiveAmount,
                pivot = pivot,
                distance = layer.depth,
                out = point
            )
        } else if (layer.r3Axis == Axis3D.X) {
            GeometryUtils.unskewPoint(
                point = point,
                startAngle = perspectiveAmount,
                pivot = pivot,
                distance = layer.depth,
                out = point
            )
        }
    }

    /**
     * The pivot is taken relative to the origin because applyTransform has already subtracted the
     * origin offset; for example, width 100, pivotX 0.5 and originX 0 give pivot x 50.
     */
    private fun applyFlip(point: Point2, layer: Layer, amount: Float) {
        val width = layer.widthProperty.value
        val height = layer.heightProperty.value
        val pivotX = layer.pivotX
        val originX = layer.originX
        val pivotY = layer.pivotY
        val originY = layer.originY

        val dx = width * (pivotX - originX)
        val dy = height * (pivotY - originY)
        val pivot = Point2(dx, dy)

        if (layer.r3Axis == Axis3D.Y) {
            // Apply flip to the Y axis
            GeometryUtils.perspectivePoint(point, amount, pivot, layer.depth, point)
        } else if (layer.r3Axis == Axis3D.X) {
            // Apply flip to the X axis
            GeometryUtils.inversePerspectivePoint(point, amount, pivot, layer.depth, point)
        }
    }

    /**
     * Recursing before applying this layer's inverse undoes the root's transform first, which
     * reverses mapToRoot's order. Scroll is always undone here.
     */
    fun mapToLocal(layer: Layer, point: Point2) {
        val parent = layer.parentLayer
        if (parent == null) {
            applyInverseTransform(layer, point, true)
        } else {
            mapToLocal(parent, point)
            applyInverseTransform(layer, point, true)
        }
    }

    /**
     * Layers are applied innermost first, and the root layer's own transform is included.
     */
    fun mapToRoot(layer: Layer, point: Point2) {
        var current: Layer? = layer
        while (current != null) {
            applyTransform(current, point)
            current = current.parentLayer
        }
    }

    /**
     * Undoes applyTransform's steps in reverse: position, rotation, scale, origin, flip, and then
     * scroll only when isScroll is true. A scale of 0 makes the division give infinite or NaN
     * coordinates.
     */
    fun applyInverseTransform(layer: Layer, point: Point2, isScroll: Boolean) {
        point.x = point.x - layer.xProperty.value
        point.y = point.y - layer.yProperty.value

        GeometryUtils.rotatePoint(point, -layer.rotationProperty.value, ORIGIN, point)

        point.x = point.x / (layer.scaleXProperty.value / 100f)
        point.y = point.y / (layer.scaleYProperty.value / 100f)

        point.x = point.x + layer.originX * layer.widthProperty.value
        point.y = point.y + layer.originY * layer.heightProperty.value

        val rotation3d = layer.rotation3dProperty.value
        if (abs(rotation3d) > 1) {
            // applyFlipInverse negates the angle, so the skew functions receive -rotation3d, which
            // undoes applyFlip's perspective.
            applyFlipInverse(point, layer, rotation3d)
        }

        if (isScroll && layer is ContainerLayer) {
            point.x = point.x + layer.scrollXProperty.value
            point.y = point.y + layer.scrollYProperty.value
        }
    }
}
