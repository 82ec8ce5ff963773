/*
 * Value trigger that also carries the ChangeObservable sources it watches, exposed publicly as
 * observingTargets.
 */
package app.trigger.state

import app.binding.ChangeObservable
import app.expression.ast.TriggerObserver
import app.model.enums.TriggerType

abstract class ObservingTrigger(
    type: TriggerType,
    ctx: TriggerObserver?,
    val observingTargets: List<ChangeObservable>,
) : ValueTrigger(type, ctx)
