package formula.ast

/**
 * 여러 개의 노드들을 묶고 있는 Leaf 가 아닌 Branch 노드
 **/
abstract class CompositeNode(nodeType: NodeType, children:Array<Node?>) : ExpressionNode(nodeType, children.firstChildLength(), null, children) {

    companion object {
        /**
         * Returns the position of the first non-null child, or 0 when all children are null.
         */
        private fun Array<Node?>.firstChildLength() : Int {
            for( it in this ) {
                if( it != null ) {
                    return it.position
                }
            }
            return 0
        }
    }
}
