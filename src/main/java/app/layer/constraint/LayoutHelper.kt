/*
 * Re-lays out a container's subtree after the container's width and height changed. For each child
 * it builds fresh ConstraintSides from the child's flags and current frame, with the old parent
 * size as the total. It resolves them against the new size, writes the result to the child and
 * stores it as the default of x, y, width and height. A child container whose size changed gets
 * the same treatment for its own children. The flag and ratio rules match ConstraintGroup's init
 * and apply.
 */
package app.layer.constraint

import app.layer.ContainerLayer
import app.layer.Layer
import kotlin.jvm.internal.Ref

internal object LayoutHelper {

    private fun applyFirstSide(
        first: Ref.ObjectRef<ConstraintSide?>,
        availableSize: Float,
        layer: Layer,
    ) {
        // Does nothing when no side was built for this axis.
        val constraint = first.element ?: return
        constraint.resolve(availableSize)
        layer.applyHorizontalConstraints(constraint)
        // The resolved frame becomes the properties' default values.
        layer.xProperty.setDefault(layer.xProperty.liveValue)
        layer.widthProperty.setDefault(layer.widthProperty.liveValue)
    }

    private fun applySecondSide(
        first: Ref.ObjectRef<ConstraintSide?>,
        availableSize: Float,
        layer: Layer,
    ) {
        val constraint = first.element ?: return
        constraint.resolve(availableSize)
        layer.applyVerticalConstraints(constraint)
        layer.yProperty.setDefault(layer.yProperty.liveValue)
        layer.heightProperty.setDefault(layer.heightProperty.liveValue)
    }

    private fun applyConstraints(
        layer: Layer,
        oldWidth: Float,
        oldHeight: Float,
        newWidth: Float,
        newHeight: Float,
    ) {
        val currentWidth = layer.widthProperty.liveValue
        val currentHeight = layer.heightProperty.liveValue

        // Only a highlighted layer that is neither resizable nor scalable and has nonzero size
        // keeps a ratio; width follows height when it is rotatable and selectable.
        val useWidthRatio: Float?
        val useHeightRatio: Float?
        if (layer.highlighted && !layer.resizable && !layer.scalable &&
            currentWidth != 0f && currentHeight != 0f
        ) {
            if (layer.rotatable && layer.selectable) {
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

        // Each Ref holds one axis's side, or null when that axis needs no constraint.
        val first = Ref.ObjectRef<ConstraintSide?>()
        val second = Ref.ObjectRef<ConstraintSide?>()

        if (!layer.movable || !layer.resizable) {
            // The total is the old parent width, so resolve scales from the old parent size to
            // newWidth.
            first.element = ConstraintSide(
                fixedStart = layer.movable,
                fixedEnd = layer.resizable || useWidthRatio != null,
                fixedSize = layer.visible,
                startSize = layer.leftX,
                endSize = currentWidth,
                totalSize = oldWidth,
            )
        }

        if (!layer.rotatable || !layer.scalable) {
            second.element = ConstraintSide(
                fixedStart = layer.rotatable,
                fixedEnd = layer.scalable || useHeightRatio != null,
                fixedSize = layer.selectable,
                startSize = layer.topY,
                endSize = currentHeight,
                totalSize = oldHeight,
            )
        }

        // The axis with the ratio goes last, e.g. widthRatio 1.5 and a new height of 40 set the
        // width to 60 before it is resolved.
        if (useWidthRatio != null) {
            applySecondSide(second, newHeight, layer)
            first.element?.setEndSize(layer.heightProperty.liveValue * useWidthRatio)
            applyFirstSide(first, newWidth, layer)
        } else {
            applyFirstSide(first, newWidth, layer)
            useHeightRatio?.let { ratio ->
                second.element?.setEndSize(layer.widthProperty.liveValue * ratio)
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
        // This layer's sizes before layout become the old parent size for its children.
        val beforeWidth = layer.widthProperty.liveValue
        val beforeHeight = layer.heightProperty.liveValue
        applyConstraints(layer, oldWidth, oldHeight, newWidth, newHeight)

        if (layer is ContainerLayer) {
            val afterWidth = layer.widthProperty.liveValue
            val afterHeight = layer.heightProperty.liveValue
            // Children are revisited only when this container's size actually changed.
            if (afterWidth != beforeWidth || afterHeight != beforeHeight) {
                layer.children2.forEach { child ->
                    applyRecursive(
                        layer = child,
                        oldWidth = beforeWidth,
                        oldHeight = beforeHeight,
                        newWidth = layer.widthProperty.liveValue,
                        newHeight = layer.heightProperty.liveValue,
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
        // Returns at once when the size is unchanged.
        if (oldWidth == newWidth && oldHeight == newHeight) return

        // Every direct child gets the same old and new container size; deeper levels use their own
        // parent's sizes before and after layout.
        layer.children2.forEach { child ->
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
