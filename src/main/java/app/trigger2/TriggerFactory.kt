/*
 * Builds a default layer trigger, a TapBehavior for the layer with no observer and the given
 * responses.
 */
package app.trigger2

import app.gesture.TapBehavior
import app.interaction.effect.ResponseList
import app.layer.Layer

object TriggerFactory {
    fun create(layer: Layer, responses: ResponseList): LayerTrigger = TapBehavior(null, layer, responses)
}
