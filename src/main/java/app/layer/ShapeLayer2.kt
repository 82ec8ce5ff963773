package app.layer

import app.animation.BindableProperty

abstract class ShapeLayer2(
    namespace: String,
    nsId: String,
    type: LayerType,
    parent: ContainerLayer,
    clipped: Boolean,
) : Layer(
    namespace = namespace,
    namespaceId = nsId,
    type = type,
    parent = parent,
    hasRadius = clipped,
    hasFill = true,
    hasBorder = true,
    hasShadow = true,
) {

    var isMask: Boolean = false

    /**
     * The base handling always runs first. The parent is notified only while isMask is set,
     * and only for width or height changes.
     */
    override fun onPropertyChanged(property: BindableProperty<*>) {
        super.onPropertyChanged(property)
        if (!isMask) return
        if (property != widthProperty && property != heightProperty) return
        parentLayer?.notifyChanged()
    }
}
