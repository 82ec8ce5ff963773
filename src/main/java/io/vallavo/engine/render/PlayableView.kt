package io.vallavo.engine.render

import app.layer.Layer

/**
 * Inner view that LayerView resets when its own layer is modified.
 */
interface PlayableView<T : Layer> {
    fun start()
    fun reset()
}
