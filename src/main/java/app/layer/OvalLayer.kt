/*
 * An OVAL shape layer that passes false to ShapeLayer2, which forwards it as hasRadius.
 */
package app.layer

class OvalLayer(
    namespace: String,
    nsId: String,
    parent: ContainerLayer,
) : ShapeLayer2(namespace, nsId, LayerType.OVAL, parent, false)
