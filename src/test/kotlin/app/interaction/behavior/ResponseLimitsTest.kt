/*
 * Exercises Response.applyDelta through an anonymous Response with empty callbacks, then
 * DragBehavior's limit-to-parent option on a 50 by 50 rect inside a 300 by 300 container.
 * applyDelta leaves in ValueLimits.rawValue the part of a delta that keeps the property between
 * minLimit and maxLimit.
 */
package app.interaction.behavior

import app.animation.FloatProperty
import app.animation.PropertyKey
import app.animation.ValueLimits
import app.input.touch.ValueTracker
import app.layer.ChangeTarget
import app.layer.ContainerLayer
import app.layer.RectLayer
import app.model.enums.MeasureUnit
import app.model.enums.PanDirection
import org.junit.Assert.assertEquals
import org.junit.Test

class ResponseLimitsTest {
    private val response = object : Response(null, null) {
        override fun collectProperties(out: MutableSet<ChangeTarget>) {}
        override fun onDrag(tracker: ValueTracker) {}
        override fun onDragEnd(tracker: ValueTracker) {}
        override fun onDragStart(tracker: ValueTracker) {}
    }

    @Test
    fun deltaIsCutSoTheValueStaysBetweenMinAndMax() {
        val width = FloatProperty("layer", "width", PropertyKey.W, 100f, MeasureUnit.PIXEL, listener = null)

        val grow = ValueLimits().apply { minLimit = 50f; maxLimit = 150f }
        // From 100, a delta of +80 would reach 180; the cap of 150 cuts it to 50.
        response.applyDelta(width, 80f, grow)
        assertEquals(50f, grow.rawValue, 0f)

        val shrink = ValueLimits().apply { minLimit = 50f; maxLimit = 150f }
        // From 100, a delta of -70 would reach 30; the floor of 50 cuts it to -50.
        response.applyDelta(width, -70f, shrink)
        assertEquals(-50f, shrink.rawValue, 0f)
    }

    @Test
    fun dragLimitedToTheParentKeepsTheLayerInside() {
        val root = ContainerLayer("s", "root", null)
        root.widthProperty.setDefault(300f)
        root.heightProperty.setDefault(300f)
        val box = RectLayer("s", "box", root)
        box.xProperty.setDefault(100f)
        box.yProperty.setDefault(100f)
        box.widthProperty.setDefault(50f)
        box.heightProperty.setDefault(50f)

        val drag = DragBehavior(box, PanDirection.FREE, null)
        drag.setLimitToParent(true)
        val tracker = ValueTracker()
        drag.onDragStart(tracker)
        // Drags far past both edges, so the final position shows only the clamp.
        tracker.putValue("dragX", 1000f)
        tracker.putValue("dragY", -1000f)
        drag.onDrag(tracker)
        // liveValue is read only after advance moves each property on by one time step.
        box.xProperty.advance(1L)
        box.yProperty.advance(1L)

        // The 50-wide box may go from 0 to 250 inside the 300-wide parent.
        assertEquals(250f, box.xProperty.liveValue, 0f)
        // y is driven toward -1000 and held at the parent's top edge, 0.
        assertEquals(0f, box.yProperty.liveValue, 0f)
    }
}
