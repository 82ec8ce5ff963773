/*
 * Leaf token holding an optional color; it prints as hex, or as empty text without a color.
 */
package formula.ast

import app.layout.Color2

class ColorNode(val color: Color2?, position:Int, fullText:String) : TokenNode( NodeType.COLOR, position, fullText) {
    init {
        color?.toHex()
    }

    override fun toString(): String = color?.toHex() ?: ""
}
