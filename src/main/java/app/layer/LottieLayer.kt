/*
 * Makes a media layer of type LOTTIE, passing resource and autoplay settings unchanged to
 * MediaElement.
 */
package app.layer

class LottieLayer(
    namespace: String,
    nsId: String,
    parent: ContainerLayer,
    resourceId: String,
    autoPlay: Boolean,
    autoPlayRepeat: Boolean,
) : MediaElement(
    namespace,
    nsId,
    LayerType.LOTTIE,
    parent,
    resourceId,
    autoPlay,
    autoPlayRepeat
)
