/*
 * Builds a layer's outline by passing every argument to RenderUtils.addRoundRectPath. LayerView
 * gives it to the decoration renderer.
 */
package io.vallavo.engine.render

import android.graphics.Path
import app.layer.Layer

class ViewPathShaper(private val layer: Layer) : PathShaper {
    override fun shape(path: Path, scale: Float, offset: Float, forShadow: Boolean) {
        RenderUtils.addRoundRectPath(layer, path, scale, offset, forShadow)
    }
}
