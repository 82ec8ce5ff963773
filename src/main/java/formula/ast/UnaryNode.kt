/*
 * Prefix operator applied to one operand, with the operator's position as its own.
 */
package formula.ast

class UnaryNode (val operator:OperatorNode, val value: ExpressionNode)
    : ExpressionNode(NodeType.UNARY, operator.position, null, arrayOf(operator, value))
{
    override fun toString(): String = "${operator.symbol}$value"
}
