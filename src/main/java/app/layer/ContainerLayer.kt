/*
 * Holds an ordered list of child layers with scroll offsets on both axes and answers hit tests
 * from the top child down, shifting points by the live scroll values. Masks are assigned by
 * position, so assignMasks reruns after each reorder or list swap. Triggers, state resets and
 * deferred queues are passed down to the children, and resetState swaps in the list built by
 * addChild when its names differ.
 */
package app.layer

import app.animation.BindableProperty
import app.animation.FloatProperty
import app.animation.PropertyKey
import app.layout.Frame
import app.layout.Point2
import app.layout.Color2
import app.model.enums.Axis
import app.model.enums.MeasureUnit
import app.model.enums.Orientation
import app.scene.player.EngineHandle
import io.vallavo.core.utils.IntSelector

class ContainerLayer(
    namespace: String,
    nsId: String,
    parent: ContainerLayer?,
) : Layer(
    namespace,
    nsId,
    LayerType.CONTAINER,
    parent,
    true,
    true,
    true,
    true
) {

    /**
     * When false, children are hit-tested even for points outside this layer.
     */
    var isClipEnabled = false

    var orientation: Orientation? = null

    var isScrollEnabled = true

    /**
     * hitTestChildren walks this from the end, so later children count as on top.
     */
    val children2 = mutableListOf<Layer>()
    /**
     * Every addChild lands here too; moveChild reorders only children2, so resetState can bring
     * back the add order.
     */
    private val pendingChildren = mutableListOf<Layer>()

    val scrollXProperty: FloatProperty = FloatProperty(
        qualifiedName, "scrollX", PropertyKey.SX, 0f, MeasureUnit.PIXEL,
        listener = propertyListener
    )
    val scrollYProperty: FloatProperty = FloatProperty(
        qualifiedName, "scrollY", PropertyKey.SY, 0f, MeasureUnit.PIXEL,
        listener = propertyListener
    )

    /**
     * Follows orientation: X for horizontal, Y for vertical, null when unset or any other value.
     */
    val scrollOffsetProperty: FloatProperty?
        get() = when (orientation) {
            Orientation.HORIZONTAL -> scrollXProperty
            Orientation.VERTICAL -> scrollYProperty
            else -> null
        }

    init {
        registerProperty(scrollXProperty)
        registerProperty(scrollYProperty)
        // Containers start with a clear fill at opacity 100 unless set otherwise.
        fillColorProperty.setDefault(Color2.clear())
        fillOpacityProperty.setDefault(100f)
    }

    /**
     * Calculates the union bounds of all children.
     *
     * @return The bounding frame including all direct children, or null if there are none.
     */
    fun getChildrenBounds(): Frame? {
        var result: Frame? = null
        for (child in children2) {
            if (result == null) {
                result = child.getBounds(true)
            } else {
                result.union(child.getBounds(true))
            }
        }
        return result
    }

    fun addChild(childLayer: Layer) {
        children2.add(childLayer)
        pendingChildren.add(childLayer)
    }

    fun hitTestChildren(pointInParent: Point2, result: MutableList<Layer>) {
        if (!isRenderable) return

        val point = applyTransform(pointInParent, false)
        val insideSelf = containsLocalPoint(point)
        if (insideSelf || !isClipEnabled) {
            if (children2.isNotEmpty()) {
                val scrollX = scrollXProperty.liveValue
                val scrollY = scrollYProperty.liveValue
                // Children see the point shifted by the scroll, e.g. y 20 with scrollY 100 tests
                // them at y 120.
                val pointAsChild = Point2(point.x + scrollX, point.y + scrollY)
                var index = children2.size - 1
                while (index >= 0) {
                    val child = children2[index--]
                    val childCount = result.size
                    val mask = child.mask
                    // A child whose mask rejects the point is skipped entirely.
                    if (mask != null && !mask.containsPointInParent(pointAsChild)) continue

                    if (child is ContainerLayer) {
                        child.hitTestChildren(pointAsChild, result)
                    } else if (child.isVisibleTouchable(pointAsChild)) {
                        result.add(child)
                    }

                    // Stops at the first child that added a hit, unless that child has
                    // clipContent, in which case lower children are tested as well.
                    if (!child.clipContent && result.size > childCount) break
                }
            }
        }

        // The container comes after its children's hits, so result lists deeper layers first; with
        // clipping off it may add children but not itself.
        if (insideSelf) {
            result.add(this)
        }
    }

    /**
     * Visits depth first, each container before its own children.
     */
    fun forEachLayer(callback: (Layer) -> Unit) {
        callback(this)
        for (child in children2) {
            if (child is ContainerLayer) {
                child.forEachLayer(callback)
            } else {
                callback(child)
            }
        }
    }

    fun getScrollProperty(key: Axis): FloatProperty? {
        return when (key) {
            Axis.X -> scrollXProperty
            Axis.Y -> scrollYProperty
            else -> null
        }
    }

    override fun getPropertyByName(propertyName: String): BindableProperty<*>? {
        return if ("scrollOffset" == propertyName) scrollOffsetProperty
        else super.getPropertyByName(propertyName)
    }

    fun moveChild(fromIndex: Int, toIndex: Int) {
        if (toIndex == fromIndex) return

        // toIndex counts in the list after removal: moving 0 to 2 in [A, B, C] gives [B, C, A].
        val child = children2.removeAt(fromIndex)
        IntSelector.pick(fromIndex, toIndex)
        children2.add(toIndex, child)
        // Mask groups depend on order, so they are rebuilt after each move.
        assignMasks()
        notifyCreated()
    }

    fun assignMasks() {
        // Each ShapeLayer2 mask starts a group. Later non-mask children take it as their mask, and
        // children before the first mask get null.
        var currentMask: ShapeLayer2? = null
        // For [A, M1, B, M2, C], A gets null, B gets M1 and C gets M2; mask layers keep their own
        // mask field.
        var index = 0
        val lastIndex = children2.size - 1
        while (index <= lastIndex) {
            val child = children2[index++]
            if (child is ShapeLayer2 && child.isMask) {
                currentMask = child
            } else {
                child.mask = currentMask
            }
        }
    }

    override fun findTimeline(propertyName: String): FloatProperty? {
        return if ("scrollOffset" == propertyName) {
            scrollOffsetProperty
        } else {
            super.findTimeline(propertyName)
        }
    }

    override fun applyTriggers(context: EngineHandle) {
        super.applyTriggers(context)
        // Each child runs after this layer's own triggers; containers recurse.
        for (child in children2) {
            child.applyTriggers(context)
        }
    }

    override fun resetState() {
        super.resetState()
        for (child in children2) {
            child.resetState()
        }
        // Lists are compared by joined qualified names, so only a change of names or order
        // triggers the rebuild.
        val currNames = pendingChildren.joinToString { it.qualifiedName }
        val prevNames = children2.joinToString { it.qualifiedName }
        if (currNames != prevNames) {
            children2.clear()
            children2.addAll(pendingChildren)
            assignMasks()
            notifyCreated()
        }
    }

    override fun drainDeferredQueue(time: Long): Boolean {
        var dirty = false
        // The root layer, with no parent, skips its own queue.
        if (parentLayer != null) {
            dirty = super.drainDeferredQueue(time)
        }
        // A non-renderable container leaves its children's queues untouched; the result is true if
        // any drained queue reported true.
        if (!isRenderable) return dirty

        for (child in children2) {
            if (child.drainDeferredQueue(time)) dirty = true
        }
        return dirty
    }

    override fun applyBorderPosition(time: Long) {
        super.applyBorderPosition(time)
        // Scrolling is re-enabled on every applyBorderPosition.
        isScrollEnabled = true
    }

    fun setScrollTarget(target: String) {
        // no-op
    }
}
