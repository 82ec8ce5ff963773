package formula.ast

/**
 * CompositeNode 는 최소 하나 이상의 자식을 가진다는 것이 보장되어야 한다.
 **/
class BinaryNode (val operator: OperatorNode, val left: ExpressionNode?, val right: ExpressionNode?)
    : CompositeNode(NodeType.BINARY, arrayOf(left, operator, right))
{
    /**
     * Example: "[1+2]". A null operand prints as "null".
     */
    override fun toString(): String = "[$left${operator.symbol}$right]"
}
