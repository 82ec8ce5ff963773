package formula.ast

import io.vallavo.core.utils.append

/**
 * 닫는 괄호가 있는 경우, 있지 않은 경우를 모두 고려해야 함
 **/
class ParenthesisNode (openToken: OperatorNode, val content: ExpressionNode?, private val closeToken: OperatorNode?)
    : CompositeNode(NodeType.PARENTHESIS, arrayOf(openToken, content, closeToken)) {

        init {
            if( closeToken == null ) {
                // The error position is the end of the content, or the end of "(" when there is no
                // content.
                errors.append( app.expression.ExpressionError.create(end, "NOT_CLOSED", ")") )
            }
        }
    }
