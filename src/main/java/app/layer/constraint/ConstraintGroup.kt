package app.layer.constraint

import app.layer.ContainerLayer
import app.layer.Layer

/**
 * Constraint state for one layer against its parent. It is applied when the parent's size changes
 * and refreshed when the layer's own geometry changes.
 */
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
        // Returns null for a root layer, or when movable, resizable, rotatable and scalable are
        // all set.
        fun create(layer: Layer): ConstraintGroup? {
            val parent = layer.getParentLayer() ?: return null
            val fullyMovableResizable = layer.getMovable() && layer.getResizable()
            val fullyRotatableScalable = layer.getRotatable() && layer.getScalable()
            return if (fullyMovableResizable && fullyRotatableScalable) null else ConstraintGroup(layer, parent)
        }
    }

    init {
        val width = layer.getWidthProperty().getLiveValue().toFloat()
        val height = layer.getHeightProperty().getLiveValue().toFloat()

        // A ratio is kept only when highlighted, neither resizable nor scalable, and neither
        // dimension is zero; a zero size would make the ratio undefined.
        if (!layer.getHighlighted() || layer.getResizable() || layer.getScalable() || width == 0f || height == 0f) {
            heightRatio = null
            widthRatio = null
        } else if (layer.getRotatable() && layer.getSelectable()) {
            widthRatio = width / height
            heightRatio = null
        } else {
            heightRatio = height / width
            widthRatio = null
        }

        val needsWidthConstraint = !layer.getMovable() || !layer.getResizable()
        if (needsWidthConstraint) {
            // widthNames are parent properties that trigger apply; axisNames are this layer's own
            // properties that trigger refresh.
            widthNames.add("width")
            axisNames.add("x")
            axisNames.add("width")
            widthSide = ConstraintSide(
                fixedStart = layer.getMovable(),
                fixedEnd = layer.getResizable() || widthRatio != null,
                fixedSize = layer.getVisible(),
                startSize = layer.getLeftX(),
                endSize = width,
                totalSize = parent.getWidthProperty().getLiveValue().toFloat(),
            )
        } else {
            widthSide = null
        }

        val needsHeightConstraint = !layer.getRotatable() || !layer.getScalable()
        if (needsHeightConstraint) {
            widthNames.add("height")
            axisNames.add("y")
            axisNames.add("height")
            heightSide = ConstraintSide(
                fixedStart = layer.getRotatable(),
                fixedEnd = layer.getScalable() || heightRatio != null,
                fixedSize = layer.getSelectable(),
                startSize = layer.getTopY(),
                endSize = height,
                totalSize = parent.getHeightProperty().getLiveValue().toFloat(),
            )
        } else {
            heightSide = null
        }
    }

    fun getWidthNames(): Set<String> = widthNames

    fun getAxisNames(): Set<String> = axisNames

    private fun applyWidth() {
        val side = widthSide ?: return
        side.resolve(parent.getWidthProperty().getLiveValue().toFloat())
        layer.applyHorizontalConstraints(side)
    }

    private fun applyHeight() {
        val side = heightSide ?: return
        side.resolve(parent.getHeightProperty().getLiveValue().toFloat())
        layer.applyVerticalConstraints(side)
    }

    fun apply() {
        val heightRatioSnapshot = heightRatio
        val widthRatioSnapshot = widthRatio
        // The ratio-driven axis is resolved last, from the other axis's resolved size.
        if (widthRatioSnapshot != null) {
            applyHeight()
            widthSide?.setEndSize(layer.getHeightProperty().getLiveValue().toFloat() * widthRatioSnapshot)
            applyWidth()
        } else {
            applyWidth()
            heightRatioSnapshot?.let { ratio ->
                heightSide?.setEndSize(layer.getWidthProperty().getLiveValue().toFloat() * ratio)
            }
            applyHeight()
        }
    }

    /**
     * Recaptures the current geometry as the new baseline, so a later apply scales from it instead
     * of from stale values.
     */
    fun refresh() {
        val width = layer.getWidthProperty().getLiveValue().toFloat()
        val height = layer.getHeightProperty().getLiveValue().toFloat()
        val parentWidth = parent.getWidthProperty().getLiveValue().toFloat()
        val parentHeight = parent.getHeightProperty().getLiveValue().toFloat()

        widthSide?.setSizes(
            start = layer.getLeftX(),
            end = width,
            total = parentWidth,
        )
        heightSide?.setSizes(
            start = layer.getTopY(),
            end = height,
            total = parentHeight,
        )

        // A ratio stays null if it was null, and is not recomputed when the divisor is zero.
        if (widthRatio != null && height != 0f) {
            widthRatio = width / height
        }
        if (heightRatio != null && width != 0f) {
            heightRatio = height / width
        }
    }
}
