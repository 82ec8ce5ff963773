/*
 * A named tick message whose onTick resets the wrapped variable and ignores the tick time.
 */
package app.interaction.effect

import app.trigger.VariableMessage
import app.variables.Variable

class VariableTickEvent(
    private val variable: Variable<*>,
    name: String,
) : VariableMessage(null, name, false) {

    override fun onTick(time: Long) {
        variable.reset()
    }
}
