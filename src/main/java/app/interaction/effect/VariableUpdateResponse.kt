/*
 * Writes an expression's value into a variable after a delay, using one reused tick message. On
 * each tick the expression is evaluated as the variable's kind (string, number or colour) and
 * assigned. A null result leaves the variable unchanged, and other variable kinds are ignored.
 */
package app.interaction.effect

import app.expression.ast.Expression
import app.expression.ast.ResponseTracker
import app.trigger.Message2
import app.trigger.VariableMessage
import app.variables.ColorVariable
import app.variables.NumberVariable
import app.variables.StringVariable
import app.variables.Variable

class VariableUpdateResponse(
    private val variable: Variable<*>,
    private val expression: Expression,
    fDelay: Expression,
    u: ResponseTracker?
) : DelayedResponse(null, fDelay, u) {

    /**
     * The message is tagged with the variable's name and created once, so every execution posts
     * this same object.
     */
    private val action = object : VariableMessage(null, variable.name, false) {
        override fun onTick(time: Long) {
            when (val current = this@VariableUpdateResponse.variable) {
                is StringVariable ->
                    this@VariableUpdateResponse.expression.evaluateString()
                        ?.let(current::setValue)
                is NumberVariable ->
                    this@VariableUpdateResponse.expression.evaluateNumber()
                        ?.let(current::setValue)
                is ColorVariable ->
                    this@VariableUpdateResponse.expression.evaluateColor()
                        ?.let(current::setValue)
            }
        }
    }

    override fun createAction(time: Long): Message2 = action
}
