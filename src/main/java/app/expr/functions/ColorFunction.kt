/*
 * Base for COLOR-returning formula functions; subclasses implement invoke over a list of argument
 * values, yielding a Color2 or null.
 */
package app.expr.functions

import app.expression.ast.DataType
import app.expression.ast.ErrorObserver
import app.layout.Color2

public abstract class ColorFunction(
    name: String,
    argTypes: List<DataType>
) : FormulaFunction(name, argTypes, DataType.COLOR) {
    public abstract fun invoke(args: List<Any?>, observer: ErrorObserver?): Color2?
}
