/*
 * A message with a timeout that keeps a text input element inside a ValueHolder, together with an
 * active flag. It matches a layer id only when that id equals the element's qualified name.
 */
package app.trigger

import app.layer.TextInputElement
import io.vallavo.core.utils.ValueHolder

class LayerMessage(layer: TextInputElement, val active: Boolean) : Message2(true) {
    private val layerRef: ValueHolder<TextInputElement>?

    val layer: TextInputElement?
        get() = this.layerRef?.value

    override fun matchesLayer(layerId: String): Boolean {
        val layer: TextInputElement? = this.layer
        return layerId == layer?.qualifiedName
    }

    init {
        this.layerRef = ValueHolder<TextInputElement>(layer)
    }
}
