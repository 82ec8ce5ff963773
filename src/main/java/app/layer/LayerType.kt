/*
 * Lists the layer kinds; each layer subclass passes one to Layer.
 */
package app.layer

enum class LayerType {
    IMAGE, RECT, OVAL, CONTAINER, TEXT, TEXT_INPUT, VIDEO, LOTTIE, AUDIO, SHAPE, CAMERA, IOS_EFFECT,
    COMPONENT
}
