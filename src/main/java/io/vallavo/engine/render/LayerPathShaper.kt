/*
 * Builds a layer's outline into a caller's path by passing every argument to
 * RenderUtils.addCirclePath.
 */
package io.vallavo.engine.render

import android.graphics.Path
import app.layer.Layer

class LayerPathShaper(private val layer: Layer) : PathShaper {
    override fun shape(path: Path, scale: Float, offset: Float, forShadow: Boolean) {
        RenderUtils.addCirclePath(layer, path, scale, offset, forShadow)
    }
}
