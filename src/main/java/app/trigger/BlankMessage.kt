/*
 * A message with no payload and no timeout; it matches no layer.
 */
package app.trigger

class BlankMessage() : Message2(false) {
    override fun matchesLayer(layerId: String): Boolean {
        return false
    }
}
