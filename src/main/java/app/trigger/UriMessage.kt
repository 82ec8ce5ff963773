/*
 * A message that carries a URI expression and a flag; it has a timeout and matches no layer.
 */
package app.trigger

import app.expression.ast.Expression

class UriMessage(val uri: Expression, val flag: Boolean) : Message2(true) {
    override fun matchesLayer(layerId: String): Boolean {
        return false
    }
}
