package app.expr.functions

import app.expression.ast.DataType
import app.expression.ast.ErrorObserver

/**
 * Subclasses get STRING as returnType; invoke returns a String or null.
 */
public abstract class StringFunction(
    name: String,
    argTypes: List<DataType>
) : FormulaFunction(name, argTypes, DataType.STRING) {
    public abstract fun invoke(args: List<Any?>, observer: ErrorObserver?): String?
}
