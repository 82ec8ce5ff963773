package app.layer

class AudioElement(
    namespace: String, nsId: String, parent: ContainerLayer,
    resourceId: String,
    repeatable: Boolean, repeatValue: Boolean,
) : MediaElement(
    namespace, nsId, LayerType.AUDIO, parent,
    resourceId,
    repeatable, repeatValue,
) {
    /**
     * Audio has nothing to draw, so this layer reports itself as not renderable.
     */
    override val isRenderable: Boolean get() = false
}
