/*
 * Makes a media layer of type VIDEO, passing resource and autoplay settings unchanged to
 * MediaElement.
 */
package app.layer

class VideoLayer(
    namespace: String,
    nsId: String,
    parent: ContainerLayer,
    resourceId: String,
    autoPlay: Boolean,
    autoPlayRepeat: Boolean,
) : MediaElement(
    namespace,
    nsId,
    LayerType.VIDEO,
    parent,
    resourceId,
    autoPlay,
    autoPlayRepeat
)
