/*
 * Leaf holding a bare name; it prints just that name, not the raw text.
 */
package formula.ast

class IdentifierNode(val identifier: String, position:Int, fullText: String)
    : Node(NodeType.IDENTIFIER, position, fullText, null) {

    override fun toString(): String = identifier
    
}
