/*
 * Shape layer of type SHAPE that stores a view box starting at zero, a mutable list of shapes, and
 * stroke join and cap styles that both default to ROUND.
 */
package app.layer

import app.model.enums.LineCap
import app.model.enums.LineJoin
import app.shape.Shape

class ShapeLayer(sceneId: String, nsId: String, parent: ContainerLayer) :
    ShapeLayer2(
    sceneId,
    nsId,
    LayerType.SHAPE,
    parent,
    true,
) {
    var viewBoxX: Float = 0f
    var viewBoxY: Float = 0f
    var viewBoxWidth: Float = 0f
    var viewBoxHeight: Float = 0f

    val shapeItems: MutableList<Shape> = mutableListOf()
    var joinStyle: LineJoin = LineJoin.ROUND
    var capStyle: LineCap = LineCap.ROUND
}
