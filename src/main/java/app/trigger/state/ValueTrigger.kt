/*
 * Base for triggers driven by explicit fire calls with a timestamp; each subclass decides what a
 * fire checks before running anything.
 */
package app.trigger.state

import app.expression.ast.TriggerObserver
import app.model.enums.TriggerType
import app.trigger2.Trigger

abstract class ValueTrigger(
    type: TriggerType,
    ctx: TriggerObserver?,
) : Trigger(type, ctx) {

    abstract fun fire(timestamp: Long)

}
