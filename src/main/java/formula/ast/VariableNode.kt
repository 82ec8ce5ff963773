/*
 * Wraps an identifier as a value leaf, reusing that identifier's position and text.
 */
package formula.ast

class VariableNode(val identifier:IdentifierNode) : ExpressionNode(NodeType.VARIABLE, identifier.position, identifier.text, null) {
        val name = identifier.identifier
        override fun toString(): String = identifier.identifier
}
