/*
 * Base for mouse triggers bound to a layer, keeping the layer in a ValueHolder and exposing it
 * read-only through the layer property.
 */
package app.trigger.mouse

import app.expression.ast.TriggerObserver
import app.layer.Layer
import app.model.enums.TriggerType
import app.trigger2.Trigger
import io.vallavo.core.utils.ValueHolder

abstract class LayeredMouseTrigger(
    type: TriggerType,
    ctx: TriggerObserver,
    layer: Layer,
) : Trigger(type, ctx) {

    private val layerHolder = ValueHolder(layer)

    val layer: Layer get() = layerHolder.value
}
