/*
 * Makes a layer of type IMAGE that keeps its resource id unchanged.
 */
package app.layer

class ImageLayer(
    namespace: String,
    nsId: String,
    parent: ContainerLayer,
    resourceId: String
) : Layer(
    namespace,
    nsId,
    LayerType.IMAGE,
    parent,
    true,
    false,
    true,
    true
) {
    val resourceId = resourceId
}
