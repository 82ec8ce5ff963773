/*
 * Leaf token for a numeric literal held as a Float, printed through the shared number formatter.
 */
package formula.ast

import app.expression.ast.ValueConverter

/**
 * 숫자 Value
 **/
class NumberNode(val number:Float, position: Int, fullText: String) : TokenNode(NodeType.NUMBER, position, fullText) {
    override fun toString(): String =  ValueConverter.formatNumber(number) ?: ""
}
