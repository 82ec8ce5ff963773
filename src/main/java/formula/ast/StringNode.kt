/*
 * Leaf for a string literal, printed with its value wrapped in double quotes.
 */
package formula.ast

class StringNode( val value:String, position: Int, fullText: String) : TokenNode(NodeType.STRING, position, fullText) {
    override fun toString(): String = "\"$value\""
}
