/*
 * Maps known property names to the data type that an expression reading them produces, and pairs
 * each entry with a predicate on layer type. Lookups go through a name-keyed map built once from
 * the list, and an unknown name gives null from typeOf. The filters come from LayerFilters, either
 * as named sets or built inline with only, exclude and intersect.
 */
package app.expression.ast

import app.layer.LayerType

/**
 * Known layer properties and their data types.
 */
object PropertyRegistry {

    /**
     * Holds the layer-type predicate beside the name and type; typeOf reads only the name and
     * type.
     */
    private class PropertySpec(
        val name: String,
        val type: DataType,
        private val acceptsLayerType: (LayerType) -> Boolean,
    )

    /**
     * Most entries are numbers. The colors are fillColor, borderColor, shadowColor and textColor,
     * and text is the only STRING entry. The corner radii accept any non-media type except OVAL
     * and SHAPE, and scrollOffset accepts only CONTAINER. currentTime accepts only VIDEO, LOTTIE
     * and AUDIO, all of which NotMedia rejects. For an IMAGE layer, fillColor is rejected by
     * NotMediaOrImageOrIosEffect while borderColor passes NotMediaOrIosEffect.
     */
    private val SPECS = listOf(
        PropertySpec("x", DataType.NUMBER, LayerFilters.NotAudio),
        PropertySpec("y", DataType.NUMBER, LayerFilters.NotAudio),
        PropertySpec("width", DataType.NUMBER, LayerFilters.NotAudio),
        PropertySpec("height", DataType.NUMBER, LayerFilters.NotAudio),
        PropertySpec("rotation", DataType.NUMBER, LayerFilters.NotAudio),
        PropertySpec("rotation3d", DataType.NUMBER, LayerFilters.NotAudio),
        PropertySpec("scaleX", DataType.NUMBER, LayerFilters.NotAudio),
        PropertySpec("scaleY", DataType.NUMBER, LayerFilters.NotAudio),
        PropertySpec("opacity", DataType.NUMBER, LayerFilters.NotAudio),
        PropertySpec("scrollOffset", DataType.NUMBER, LayerFilters.only(LayerType.CONTAINER)),

        PropertySpec(
            "radius",
            DataType.NUMBER,
            LayerFilters.intersect(
                LayerFilters.NotMedia,
                LayerFilters.exclude(LayerType.OVAL, LayerType.SHAPE)
            )
        ),
        PropertySpec(
            "radiusTopLeft",
            DataType.NUMBER,
            LayerFilters.intersect(
                LayerFilters.NotMedia,
                LayerFilters.exclude(LayerType.OVAL, LayerType.SHAPE)
            )
        ),
        PropertySpec(
            "radiusTopRight",
            DataType.NUMBER,
            LayerFilters.intersect(
                LayerFilters.NotMedia,
                LayerFilters.exclude(LayerType.OVAL, LayerType.SHAPE)
            )
        ),
        PropertySpec(
            "radiusBottomRight",
            DataType.NUMBER,
            LayerFilters.intersect(
                LayerFilters.NotMedia,
                LayerFilters.exclude(LayerType.OVAL, LayerType.SHAPE)
            )
        ),
        PropertySpec(
            "radiusBottomLeft",
            DataType.NUMBER,
            LayerFilters.intersect(
                LayerFilters.NotMedia,
                LayerFilters.exclude(LayerType.OVAL, LayerType.SHAPE)
            )
        ),
        PropertySpec("fillColor", DataType.COLOR, LayerFilters.NotMediaOrImageOrIosEffect),
        PropertySpec("fillOpacity", DataType.NUMBER, LayerFilters.NotMediaOrImageOrIosEffect),
        PropertySpec("borderWidth", DataType.NUMBER, LayerFilters.NotMediaOrIosEffect),
        PropertySpec("borderColor", DataType.COLOR, LayerFilters.NotMediaOrIosEffect),
        PropertySpec("borderOpacity", DataType.NUMBER, LayerFilters.NotMediaOrIosEffect),
        PropertySpec("shadowOffsetX", DataType.NUMBER, LayerFilters.NotMediaOrIosEffect),
        PropertySpec("shadowOffsetY", DataType.NUMBER, LayerFilters.NotMediaOrIosEffect),
        PropertySpec("shadowBlur", DataType.NUMBER, LayerFilters.NotMediaOrIosEffect),
        PropertySpec("shadowColor", DataType.COLOR, LayerFilters.NotMediaOrIosEffect),
        PropertySpec("shadowOpacity", DataType.NUMBER, LayerFilters.NotMediaOrIosEffect),
        PropertySpec("text", DataType.STRING, LayerFilters.TextLayers),
        PropertySpec("textColor", DataType.COLOR, LayerFilters.TextLayers),
        PropertySpec("textOpacity", DataType.NUMBER, LayerFilters.TextLayers),

        PropertySpec(
            "currentTime",
            DataType.NUMBER,
            LayerFilters.only(LayerType.VIDEO, LayerType.LOTTIE, LayerType.AUDIO)
        ),
    )

    /**
     * associateBy keeps the last spec for a repeated name, so names must stay unique for every
     * list entry to be reachable.
     */
    private val SPECS_BY_NAME = SPECS.associateBy { it.name }

    /**
     * Example: "fillColor" gives COLOR, "scrollOffset" gives NUMBER, and a name not in the list,
     * such as "foo", gives null.
     */
    fun typeOf(propertyName: String): DataType? = SPECS_BY_NAME[propertyName]?.type
}
