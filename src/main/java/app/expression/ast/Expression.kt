/*
 * Base of every expression node: each node declares one DataType and answers four typed evaluate
 * calls, a binding lookup and a tree walk. Subclasses fall back on the protected coerce helpers
 * when asked for a type they cannot give. Those helpers always report an error to the optional
 * observer and return null, and they pick the error from the node's declared type. With no
 * observer the error is dropped, and the caller sees only the null.
 */
package app.expression.ast

import app.layout.Color2
import app.binding.VariableBinding

abstract class Expression constructor(
        val dataType: DataType,
        val observer: ErrorObserver?) {

    abstract fun evaluateString(): String?

    abstract fun evaluateLayer(): Scope?

    abstract fun evaluateColor(): Color2?

    abstract fun evaluateNumber(): Float?

    protected fun reportError(error: ExpressionError) {
        observer?.reportError(error)
    }

    /**
     * A layer or number node gets a specific cast error; string and color nodes fall to else and
     * get the unexpected error.
     */
    protected fun coerceToColor(): Color2? = when (dataType) {
        DataType.LAYER -> {
            reportError(ExpressionError.factory.castLayerToColorError())
            null
        }
        DataType.NUMBER -> {
            reportError(ExpressionError.factory.castNumberToColorError())
            null
        }
        else -> {
            reportError(ExpressionError.factory.unexpectedError())
            null
        }
    }

    /**
     * The branches cover all four types, so this when stays exhaustive without an else; a layer
     * node reaching it gets the unexpected error, since no cast is involved.
     */
    protected fun coerceToLayer(): Scope? = when (dataType) {
        DataType.COLOR -> {
            reportError(ExpressionError.factory.castColorToLayerError())
            null
        }
        DataType.NUMBER -> {
            reportError(ExpressionError.factory.castNumberToLayerError())
            null
        }
        DataType.STRING -> {
            reportError(ExpressionError.factory.castStringToLayerError())
            null
        }
        DataType.LAYER -> {
            reportError(ExpressionError.factory.unexpectedError())
            null
        }
    }

    /**
     * String and number nodes fall to else and report the unexpected error.
     */
    protected fun coerceToNumber(): Float? = when (dataType) {
        DataType.COLOR -> {
            reportError(ExpressionError.factory.castColorToNumberError())
            null
        }
        DataType.LAYER -> {
            reportError(ExpressionError.factory.castLayerToNumberError())
            null
        }
        else -> {
            reportError(ExpressionError.factory.unexpectedError())
            null
        }
    }

    /**
     * Only a layer node gets a specific cast error; string, number and color nodes all report the
     * unexpected error.
     */
    protected fun coerceToString(): String? = when (dataType) {
        DataType.LAYER -> {
            reportError(ExpressionError.factory.castLayerToStringError())
            null
        }
        else -> {
            reportError(ExpressionError.factory.unexpectedError())
            null
        }
    }

    /**
     * Gets the variable binding for this expression node.
     *
     * @return The variable binding for this expression node, or null if it has none.
     */
    abstract fun getVariableBinding(): VariableBinding<*>?

    /**
     * Visits this node and all of its descendants in the AST.
     *
     * @param fn The function applied to each node.
     */
    abstract fun forEachNode(fn: (Expression) -> Unit)
}
