package app.trigger.state

import app.expression.ast.TriggerObserver
import app.model.enums.TriggerType
import app.value.ObservingTarget

/**
 * Adds a public list of the targets this trigger observes.
 */
abstract class ObservingTrigger(
    type: TriggerType,
    ctx: TriggerObserver?,
    val observingTargets: List<ObservingTarget>,
) : ValueTrigger(type, ctx)
