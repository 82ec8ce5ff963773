/*
 * Mouse trigger typed MOUSE_OVER; all response handling comes from MouseTrigger, and this class
 * only fixes the type.
 */
package app.trigger.mouse

import app.expression.ast.TriggerObserver
import app.interaction.effect.ResponseList
import app.layer.Layer
import app.model.enums.TriggerType

class MouseOverTrigger(
    ctx: TriggerObserver,
    layer: Layer,
    responses: ResponseList,
) : MouseTrigger(TriggerType.MOUSE_OVER, ctx, layer, responses)
