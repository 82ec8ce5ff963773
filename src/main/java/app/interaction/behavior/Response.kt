/*
 * Base for drag-driven responses. Subclasses implement the three drag callbacks and use applyDelta
 * to keep a property offset within its limits.
 */
package app.interaction.behavior

import app.animation.FloatProperty
import app.animation.ValueLimits
import app.expression.ast.ResponseTracker
import app.input.touch.ValueTracker
import app.layer.Layer

abstract class Response(layer: Layer?, tracker: ResponseTracker?) :
    app.response.LayerResponse(layer, tracker) {
    // Stores the delta so that base value plus delta stays within the limits.
    fun applyDelta(property: FloatProperty, delta: Float, limits: ValueLimits) {
        // Removing the current offset recovers the value without it. For example, with liveValue
        // 120, rawValue 20, delta 50 and max 140: base is 100, value 150 is clamped to 140, and
        // rawValue becomes 40.
        val baseValue = property.liveValue.toFloat() - limits.rawValue
        var value = baseValue + delta
        limits.maxLimit?.let {
            if (value > it) value = it
        }
        limits.minLimit?.let {
            if (value < it) value = it
        }
        limits.rawValue = value - baseValue
    }

    abstract fun onDrag(tracker: ValueTracker)
    abstract fun onDragEnd(tracker: ValueTracker)
    abstract fun onDragStart(tracker: ValueTracker)
}
