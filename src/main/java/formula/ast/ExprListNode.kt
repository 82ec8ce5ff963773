/*
 * Groups nodes as children; its position is the first node's position, or 0 when empty.
 */
package formula.ast

class ExprListNode( nodes: Array<Node> )
    : Node( NodeType.EXPR_LIST,
        when( nodes.isEmpty()) {
            true -> 0
            else -> nodes[0].position
        },
        null, arrayOf<Node?>(*nodes))
