package app.layer.constraint

import app.layer.ContainerLayer
import app.layer.Layer
import kotlin.jvm.internal.Ref

internal object LayoutHelper {

    /**
     * Resolves the horizontal side against the new width, then makes the resolved x and width the
     * defaults.
     */
    private fun applyFirstSide(
        first: Ref.ObjectRef<ConstraintSide?>,
        availableSize: Float,
        layer: Layer,
    ) {
        val constraint = first.element ?: return
        constraint.resolve(availableSize)
        layer.applyHorizontalConstraints(constraint)
        layer.getXProperty().setDefaultValue(layer.getXProperty().getLiveValue())
        layer.getWidthProperty().setDefaultValue(layer.getWidthProperty().getLiveValue())
    }

    /**
     * Same as applyFirstSide, but for the vertical side, y and height.
     */
    private fun applySecondSide(
        first: Ref.ObjectRef<ConstraintSide?>,
        availableSize: Float,
        layer: Layer,
    ) {
        val constraint = first.element ?: return
        constraint.resolve(availableSize)
        layer.applyVerticalConstraints(constraint)
        layer.getYProperty().setDefaultValue(layer.getYProperty().getLiveValue())
        layer.getHeightProperty().setDefaultValue(layer.getHeightProperty().getLiveValue())
    }

    private fun applyConstraints(
        layer: Layer,
        oldWidth: Float,
        oldHeight: Float,
        newWidth: Float,
        newHeight: Float,
    ) {
        val currentWidth = layer.getWidthProperty().getLiveValue().toFloat()
        val currentHeight = layer.getHeightProperty().getLiveValue().toFloat()

        // An aspect ratio is kept only for highlighted layers that are neither resizable nor
        // scalable and have a non-zero size.
        val useWidthRatio: Float?
        val useHeightRatio: Float?
        if (layer.getHighlighted() && !layer.getResizable() && !layer.getScalable() &&
            currentWidth != 0f && currentHeight != 0f
        ) {
            if (layer.getRotatable() && layer.getSelectable()) {
                // Width follows height here; the other branch makes height follow width.
                useWidthRatio = currentWidth / currentHeight
                useHeightRatio = null
            } else {
                useHeightRatio = currentHeight / currentWidth
                useWidthRatio = null
            }
        } else {
            useHeightRatio = null
            useWidthRatio = null
        }

        val first = Ref.ObjectRef<ConstraintSide?>()
        val second = Ref.ObjectRef<ConstraintSide?>()

        // A side is built only when one of its two flags is off; a side left null is never
        // touched.
        if (!layer.getMovable() || !layer.getResizable()) {
            first.element = ConstraintSide(
                fixedStart = layer.getMovable(),
                fixedEnd = layer.getResizable() || useWidthRatio != null,
                fixedSize = layer.getVisible(),
                startSize = layer.getLeftX(),
                endSize = currentWidth,
                totalSize = oldWidth,
            )
        }

        if (!layer.getRotatable() || !layer.getScalable()) {
            second.element = ConstraintSide(
                fixedStart = layer.getRotatable(),
                fixedEnd = layer.getScalable() || useHeightRatio != null,
                fixedSize = layer.getSelectable(),
                startSize = layer.getTopY(),
                endSize = currentHeight,
                totalSize = oldHeight,
            )
        }

        // The axis driven by the ratio is resolved second, from the other axis's result. With
        // widthRatio 2 and a resolved height of 50, the width extent is set to 100.
        if (useWidthRatio != null) {
            applySecondSide(second, newHeight, layer)
            first.element?.setEndSize(layer.getHeightProperty().getLiveValue().toFloat() * useWidthRatio)
            applyFirstSide(first, newWidth, layer)
        } else {
            applyFirstSide(first, newWidth, layer)
            useHeightRatio?.let { ratio ->
                second.element?.setEndSize(layer.getWidthProperty().getLiveValue().toFloat() * ratio)
            }
            applySecondSide(second, newHeight, layer)
        }
    }

    private fun applyRecursive(
        layer: Layer,
        oldWidth: Float,
        oldHeight: Float,
        newWidth: Float,
        newHeight: Float,
    ) {
        val beforeWidth = layer.getWidthProperty().getLiveValue().toFloat()
        val beforeHeight = layer.getHeightProperty().getLiveValue().toFloat()
        applyConstraints(layer, oldWidth, oldHeight, newWidth, newHeight)

        if (layer is ContainerLayer) {
            val afterWidth = layer.getWidthProperty().getLiveValue().toFloat()
            val afterHeight = layer.getHeightProperty().getLiveValue().toFloat()
            // Children are laid out again only when this container's size actually changed. The
            // pre-change size is passed as their old size.
            if (afterWidth != beforeWidth || afterHeight != beforeHeight) {
                layer.getChildren2().forEach { child ->
                    applyRecursive(
                        layer = child,
                        oldWidth = beforeWidth,
                        oldHeight = beforeHeight,
                        newWidth = layer.getWidthProperty().getLiveValue().toFloat(),
                        newHeight = layer.getHeightProperty().getLiveValue().toFloat(),
                    )
                }
            }
        }
    }

    fun layoutChildren(
        layer: ContainerLayer,
        oldWidth: Float,
        oldHeight: Float,
        newWidth: Float,
        newHeight: Float,
    ) {
        // Nothing to lay out when the size is unchanged.
        if (oldWidth == newWidth && oldHeight == newHeight) return

        layer.getChildren2().forEach { child ->
            applyRecursive(
                layer = child,
                oldWidth = oldWidth,
                oldHeight = oldHeight,
                newWidth = newWidth,
                newHeight = newHeight,
            )
        }
    }
}
