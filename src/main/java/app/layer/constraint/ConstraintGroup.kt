/*
 * Holds one layer's constraints relative to its parent: a ConstraintSide per axis that needs one,
 * plus an optional aspect ratio. init snapshots the layer's position and size and the parent's
 * size. refresh re-snapshots them, and apply resolves each side against the parent's current size
 * and writes the result back through the layer. widthNames lists parent property names and
 * axisNames the layer's own property names; ConstraintManager listens on these to decide when to
 * call refresh and apply.
 */
package app.layer.constraint

import app.layer.ContainerLayer
import app.layer.Layer

internal class ConstraintGroup(
    private val layer: Layer,
    private val parent: ContainerLayer,
) {
    private val widthSide: ConstraintSide?
    private val heightSide: ConstraintSide?
    private var widthRatio: Float?
    private var heightRatio: Float?
    private val widthNames: MutableSet<String> = LinkedHashSet()
    private val axisNames: MutableSet<String> = LinkedHashSet()

    companion object {
        // Returns null for a layer without a parent, or one with movable, resizable, rotatable and
        // scalable all set, because then neither side would be built.
        fun create(layer: Layer): ConstraintGroup? {
            val parent = layer.parentLayer ?: return null
            val fullyMovableResizable = layer.movable && layer.resizable
            val fullyRotatableScalable = layer.rotatable && layer.scalable
            return if (fullyMovableResizable && fullyRotatableScalable) null else ConstraintGroup(layer, parent)
        }
    }

    init {
        val width = layer.widthProperty.liveValue
        val height = layer.heightProperty.liveValue

        // A ratio is kept only for a highlighted layer that is neither resizable nor scalable and
        // has nonzero size. If it is rotatable and selectable, width follows height; otherwise
        // height follows width. E.g. 200 by 100 gives widthRatio 2 or heightRatio 0.5.
        if (!layer.highlighted || layer.resizable || layer.scalable || width == 0f || height == 0f) {
            heightRatio = null
            widthRatio = null
        } else if (layer.rotatable && layer.selectable) {
            widthRatio = width / height
            heightRatio = null
        } else {
            heightRatio = height / width
            widthRatio = null
        }

        val needsWidthConstraint = !layer.movable || !layer.resizable
        if (needsWidthConstraint) {
            widthNames.add("width")
            axisNames.add("x")
            axisNames.add("width")
            // leftX is the start, width the size, and the rest of the parent's width is the
            // trailing part; a ratio marks the size fixed, so resolve keeps it.
            widthSide = ConstraintSide(
                fixedStart = layer.movable,
                fixedEnd = layer.resizable || widthRatio != null,
                fixedSize = layer.visible,
                startSize = layer.leftX,
                endSize = width,
                totalSize = parent.widthProperty.liveValue,
            )
        } else {
            widthSide = null
        }

        val needsHeightConstraint = !layer.rotatable || !layer.scalable
        if (needsHeightConstraint) {
            // The parent's height is added to widthNames too, so it is watched as well.
            widthNames.add("height")
            axisNames.add("y")
            axisNames.add("height")
            heightSide = ConstraintSide(
                fixedStart = layer.rotatable,
                fixedEnd = layer.scalable || heightRatio != null,
                fixedSize = layer.selectable,
                startSize = layer.topY,
                endSize = height,
                totalSize = parent.heightProperty.liveValue,
            )
        } else {
            heightSide = null
        }
    }

    fun getWidthNames(): Set<String> = widthNames

    fun getAxisNames(): Set<String> = axisNames

    private fun applyWidth() {
        val side = widthSide ?: return
        side.resolve(parent.widthProperty.liveValue)
        layer.applyHorizontalConstraints(side)
    }

    private fun applyHeight() {
        val side = heightSide ?: return
        side.resolve(parent.heightProperty.liveValue)
        layer.applyVerticalConstraints(side)
    }

    fun apply() {
        // Local copies let Kotlin smart-cast the mutable ratio fields.
        val heightRatioSnapshot = heightRatio
        val widthRatioSnapshot = widthRatio
        // The axis with the ratio is resolved last, e.g. widthRatio 2 and a resolved height of 50
        // set the width to 100 before applyWidth.
        if (widthRatioSnapshot != null) {
            applyHeight()
            widthSide?.setEndSize(layer.heightProperty.liveValue * widthRatioSnapshot)
            applyWidth()
        } else {
            applyWidth()
            heightRatioSnapshot?.let { ratio ->
                heightSide?.setEndSize(layer.widthProperty.liveValue * ratio)
            }
            applyHeight()
        }
    }

    fun refresh() {
        // Re-baselines both sides on the current layout, so the next apply scales from these
        // values.
        val width = layer.widthProperty.liveValue
        val height = layer.heightProperty.liveValue
        val parentWidth = parent.widthProperty.liveValue
        val parentHeight = parent.heightProperty.liveValue

        widthSide?.setSizes(
            start = layer.leftX,
            end = width,
            total = parentWidth,
        )
        heightSide?.setSizes(
            start = layer.topY,
            end = height,
            total = parentHeight,
        )

        // Existing ratios follow the layer's new proportions; a zero divisor keeps the old ratio,
        // and a null ratio is never created here.
        if (widthRatio != null && height != 0f) {
            widthRatio = width / height
        }
        if (heightRatio != null && width != 0f) {
            heightRatio = height / width
        }
    }
}
