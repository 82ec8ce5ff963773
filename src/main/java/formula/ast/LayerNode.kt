/*
 * Leaf for a layer reference, printed with the name wrapped in backticks.
 */
package formula.ast

class LayerNode(val layerName: String, position:Int, fullText:String) : TokenNode(NodeType.LAYER, position, fullText) {
    override fun toString(): String = "`$layerName`"
}
