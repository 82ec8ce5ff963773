/*
 * An audio media layer that keeps MediaElement's playback and command handling but never renders.
 */
package app.layer

class AudioElement(
    namespace: String, nsId: String, parent: ContainerLayer,
    resourceId: String,
    autoPlay: Boolean, autoPlayRepeat: Boolean,
) : MediaElement(
    namespace, nsId, LayerType.AUDIO, parent,
    resourceId,
    autoPlay, autoPlayRepeat,
) {
    override val isRenderable: Boolean get() = false
}
