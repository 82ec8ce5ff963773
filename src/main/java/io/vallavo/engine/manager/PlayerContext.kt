/*
 * Gathers the playback clock, the scale, the drawable, media and font providers, an optional
 * camera manager, and a dispatcher of text-input focus changes into one holder whose references
 * cannot be reassigned.
 */
package io.vallavo.engine.manager

import app.input.touch.Dispatcher
import app.input.touch.TextInputFocusChange
import app.scene.player.Timeline
import io.vallavo.engine.event.PPCameraManager
import io.vallavo.engine.play.drawable.ResourceHost
import io.vallavo.engine.play.font.PPFontProvider
import io.vallavo.engine.play.media.MediaProvider

class PlayerContext(
    val clock: Timeline,
    val scale: Float,
    val drawableProvider: ResourceHost,
    val mediaProvider: MediaProvider,
    val fontProvider: PPFontProvider,
    val cameraManager: PPCameraManager?,
    val piePlayerChannel: Dispatcher<TextInputFocusChange>,
)
