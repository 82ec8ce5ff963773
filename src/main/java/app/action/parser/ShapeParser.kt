/*
 * Turns a shape JSON object into one of six Shape kinds chosen by its "type" field. parse resolves
 * the type, then delegates to one builder per kind. Numeric fields of rectangles, ellipses and
 * lines default to 0 when absent. Path "d" and polygon or polyline "points" are required, and each
 * is kept as a string next to its parsed form.
 */
package app.action.parser

import app.action.parser.JsonValues.getFloatOr as getOptionalFloatWithDefault
import app.action.parser.JsonValues.getString as getOptionalString
import app.action.parser.JsonValues.getRequiredString
import app.model.enums.ShapeType
import app.settings.JsonMap
import app.shape.Ellipse
import app.shape.Line
import app.shape.Path2
import app.shape.Polygon
import app.shape.Polyline
import app.shape.Rect2
import app.shape.Shape
import ui.animation.AnimationException

object ShapeParser {

    /**
     * An ellipse with no fields becomes a zero-radius ellipse at the origin rather than an error.
     */
    private fun parseEllipse(json : JsonMap): Ellipse {

        val cx = json.getOptionalFloatWithDefault("cx", 0f)
        val cy = json.getOptionalFloatWithDefault("cy", 0f)
        val rx = json.getOptionalFloatWithDefault("rx", 0f)
        val ry = json.getOptionalFloatWithDefault("ry", 0f)

        return Ellipse(cx, cy, rx, ry)
    }

    /**
     * The raw path string is kept together with the result of PathParser, so both stay available
     * on the Path2.
     */
    private fun parsePath(json : JsonMap): Path2 {

        val d = json.getRequiredString("d")


        val reader = PathParser(d)
        return Path2(d, reader.parse())
    }

    /**
     * Polygon and polyline share PointsParser, so an unpaired trailing coordinate is dropped in
     * both.
     */
    private fun parsePolygon(json : JsonMap): Polygon {

        val points = json.getRequiredString("points")

        return Polygon(points, PointsParser.parsePoints(points))
    }

    private fun parsePolyline(json : JsonMap): Polyline {

        val points = json.getRequiredString("points")

        return Polyline(points, PointsParser.parsePoints(points))
    }

    /**
     * Missing corner radii default to 0, which gives square corners unless "rx" or "ry" is set.
     */
    private fun parseRect(json: JsonMap): Rect2 {

        val x = json.getOptionalFloatWithDefault("x", 0f)
        val y = json.getOptionalFloatWithDefault("y", 0f)
        val width = json.getOptionalFloatWithDefault("width", 0f)
        val height = json.getOptionalFloatWithDefault("height", 0f)
        val rx = json.getOptionalFloatWithDefault("rx", 0f)
        val ry = json.getOptionalFloatWithDefault("ry", 0f)

        return Rect2(x, y, width, height, rx, ry)
    }

    private fun parseLine(json: JsonMap): Line {

        val x1 = json.getOptionalFloatWithDefault("x1", 0f)
        val y1 = json.getOptionalFloatWithDefault("y1", 0f)
        val x2 = json.getOptionalFloatWithDefault("x2", 0f)
        val y2 = json.getOptionalFloatWithDefault("y2", 0f)

        return Line(x1, y1, x2, y2)
    }

    fun parse(json : JsonMap) : Shape {

        // Unknown names are caught below and turned into the same missing-field error, so callers
        // see one message for all three cases.
        val typeName = json.getOptionalString("type", null)

        // a missing, empty or unknown type is reported as a missing field
        val type : ShapeType = typeName?.takeIf { it.isNotEmpty() }?.let { name ->
            try {
                ShapeType.valueOf(name)
            } catch (_ : java.lang.IllegalArgumentException) {
                null
            }
        } ?: throw AnimationException("Json object doesn't have the field: type")

        // The when has no else branch, so it compiles only while every ShapeType has a branch; a
        // new shape type must get a builder here.
        return when(type) {
            ShapeType.RECT     -> parseRect(json)
            ShapeType.ELLIPSE  -> parseEllipse(json)
            ShapeType.PATH     -> parsePath(json)
            ShapeType.LINE     -> parseLine(json)
            ShapeType.POLYGON  -> parsePolygon(json)
            ShapeType.POLYLINE -> parsePolyline(json)
        }
    }
}
