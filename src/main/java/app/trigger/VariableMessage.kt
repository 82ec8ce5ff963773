/*
 * The base for messages tied to a layer id and a variable name, each matched by exact equality, so
 * a null layerId matches no layer; subclasses supply onTick.
 */
package app.trigger

import app.variables.Variable

abstract class VariableMessage(
    private val layerId: String?,
    private val variableName: String?,
    hasTimeout: Boolean
) : Message2(hasTimeout) {
    abstract fun onTick(time: Long)

    override fun matchesLayer(layerId: String): Boolean {
        return layerId == this.layerId
    }

    override fun matchesVariable(variable: Variable<*>): Boolean {
        return this.variableName == variable.name
    }
}
