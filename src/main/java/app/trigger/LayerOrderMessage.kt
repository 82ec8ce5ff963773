/*
 * A message without a timeout that matches only the layer id it names.
 */
package app.trigger

import app.model.enums.LayerOrder

class LayerOrderMessage(val layerId: String, val order: LayerOrder) : Message2(false) {
    override fun matchesLayer(layerId: String): Boolean {
        return layerId == this.layerId
    }
}
