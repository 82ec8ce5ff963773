/*
 * Leaf for unparsed input that records an UNEXPECTED_CHARACTER error at its whitespace-skipped
 * start, carrying the full text.
 */
package formula.ast

import io.vallavo.core.utils.ArrayAppender

class ErrorNode(position:Int, fullText: String) : Node(NodeType.NOT_PARSED, position, fullText, null) {

    init {
        ArrayAppender.append(errors, app.expression.ExpressionError.create(start, "UNEXPECTED_CHARACTER", fullText))
    }
}
