/*
 * Base for NUMBER-returning formula functions; subclasses implement invoke over argument values,
 * yielding a Float or null.
 */
package app.expr.functions

import app.expression.ast.DataType
import app.expression.ast.ErrorObserver

public abstract class NumberFunction(
    name: String,
    argTypes: List<DataType>
) : FormulaFunction(name, argTypes, DataType.NUMBER) {
    public abstract fun invoke(args: List<Any?>, observer: ErrorObserver?): Float?
}
