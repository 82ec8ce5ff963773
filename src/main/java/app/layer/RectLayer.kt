/*
 * A RECT shape layer that passes true to ShapeLayer2, which forwards it as hasRadius.
 */
package app.layer

class RectLayer(
    namespace: String,
    nsId: String,
    parent: ContainerLayer,
) : ShapeLayer2(namespace, nsId, LayerType.RECT, parent, true)
