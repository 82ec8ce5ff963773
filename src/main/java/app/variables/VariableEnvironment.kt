/*
 * Indexes a list of variables by namespace plus name, falls back to system variables by name
 * alone, and builds function-call expressions from a function registry. findVariable returns null
 * for an unknown name, while getVariable and getNumberVariable throw AnimationException. The reset
 * methods sweep only the registered variables, never the system ones.
 */
package app.variables

import app.expr.functions.FunctionRegistry
import app.expression.ast.ErrorObserver
import app.expression.ast.Expression
import app.expression.ast.FunctionExpression
import ui.animation.AnimationException

class VariableEnvironment(
    variables: List<Variable<*>>,
    private val functionRegistry: FunctionRegistry,
    val systemVariables: SystemVariables?
) {
    // Keyed by namespace and name joined together
    private val variablesByKey = HashMap<String, Variable<*>>()
    /**
     * Only scoped variables are added here, in registration order.
     */
    val bindableVariables = mutableListOf<Variable<*>>()

    init {
        for (variable in variables) {
            registerVariable(variable)
        }
    }

    private fun registerVariable(variable: Variable<*>) {
        // No separator is used, so namespace "ns" and name "x" give the key "nsx". A repeated key
        // replaces the earlier map entry.
        variablesByKey[variable.namespace + variable.name] = variable

        if (variable.isScoped) {
            bindableVariables.add(variable)
        }
    }

    fun forEachVariable(fn: (Variable<*>) -> Unit) {
        for (variable in variablesByKey.values) {
            fn(variable)
        }
    }

    fun callFunction(name: String, arguments: List<Expression>, errorObserver: ErrorObserver?): Expression {
        val argumentTypes = arguments.map(Expression::dataType)
        val function = functionRegistry.find(name, argumentTypes, false)
            ?: throw AnimationException("No such function: $name($argumentTypes)")
        return FunctionExpression(errorObserver, function, arguments)
    }

    fun getNumberVariable(namespace: String, name: String): NumberVariable {
        val variable = getVariable(namespace, name)
        // An unknown name already throws inside getVariable, so this message appears only for a
        // variable of another type.
        return variable as? NumberVariable ?: throw AnimationException("Number variable expected")
    }

    fun findVariable(namespace: String, name: String): Variable<*>? {
        // The fallback ignores namespace and yields null when systemVariables is null.
        return variablesByKey[namespace + name] ?: systemVariables?.getVariable(name)
    }

    fun getVariable(namespace: String, name: String): Variable<*> {
        return findVariable(namespace, name) ?: throw AnimationException("No such variable: $name")
    }

    fun resetNonPersistent() {
        forEachVariable {
            if (!it.persistent) {
                it.reset()
            }
        }
    }

    fun resetPersistent() {
        forEachVariable {
            if (it.persistent) {
                it.reset()
            }
        }
    }
}
