/*
 * Base for LAYER-returning formula functions; subclasses implement invoke over a list of argument
 * values, yielding a Scope or null.
 */
package app.expr.functions

import app.expression.ast.DataType
import app.expression.ast.ErrorObserver
import app.expression.ast.Scope

public abstract class LayerFunction(
    name: String,
    argTypes: List<DataType>
) : FormulaFunction(name, argTypes, DataType.LAYER) {
    public abstract fun invoke(args: List<Any?>, observer: ErrorObserver?): Scope?
}
