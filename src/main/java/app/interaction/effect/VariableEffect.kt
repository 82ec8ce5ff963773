/*
 * Resets a variable after a delay. One VariableTickEvent is built from the variable and its name,
 * and every createAction call returns that same event.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.trigger.Message2
import app.variables.Variable

class VariableEffect(
    variable: Variable<*>,
    delay: Expression,
    tracker: ResponseTracker?,
) : DelayedResponse(layer = null, tracker = tracker, delay = delay) {

    private val event = VariableTickEvent(
        variable = variable,
        name = variable.name,
    )

    override fun createAction(time: Long): Message2 {
        return event
    }
}
