package io.vallavo.engine.render

import app.layer.Layer
import io.vallavo.engine.manager.PlayerContext

/**
 * Inner view that LayerView starts when its own layer is modified, so queued commands run.
 */
interface PlayableView<T : Layer> {
    fun bind(layer: T, env: PlayerContext)
    fun start()
    fun reset()
}
