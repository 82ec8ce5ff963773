/*
 * Function-call node whose children are built from the name and opening token, the arguments, and
 * the closing token when one exists; start, end and text therefore cover the whole call.
 */
package formula.ast

import io.vallavo.core.utils.append

class FunctionNode(val functionName: IdentifierNode, openToken: OperatorNode, args: app.expression.FunctionArguments, private val closeToken: OperatorNode?)
    : ExpressionNode(NodeType.FUNCTION, functionName.position, null, args.interleaveWith(listOf(functionName, openToken), closeToken?.let{ listOf(it) } ?: listOf() ).toTypedArray()) {


        val arguments = args.values.toTypedArray()

        init {
            val commas = args.commas.toTypedArray()
            // A missing closing token is recorded as NOT_CLOSED at the end of the last child.
            if( closeToken == null ) {
                errors.append( app.expression.ExpressionError.create(end, "NOT_CLOSED", ")") )
            }
        }

        // Prints the name and comma-separated arguments, so max with 1 and 2 gives "max(1,2)",
        // with ")" added even when none was parsed.
        override fun toString(): String = "" + functionName + "(" +
                arguments.mapIndexed { index, expressionNode ->
                    var ret = ""
                    if( index != 0 ) {
                        ret += ","
                    }
                    ret += expressionNode.toString()
                    ret
                }.joinToString(separator = "") +
                ")"
    }
