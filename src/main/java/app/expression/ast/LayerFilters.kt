/*
 * Builds layer-type predicates by composition: exclude and only return closures that test whether
 * a type is in their vararg list, and intersect joins two predicates with AND. The named vals are
 * precomputed combinations that other code, such as a property table, can share.
 */
package app.expression.ast

import app.layer.LayerType

object LayerFilters {

    private val Any: (LayerType) -> Boolean = exclude()

    val NotAudio: (LayerType) -> Boolean = exclude(LayerType.AUDIO)

    val NotMedia: (LayerType) -> Boolean = exclude(
        LayerType.VIDEO,
        LayerType.LOTTIE,
        LayerType.AUDIO,
        LayerType.CAMERA
    )

    val NotMediaOrImageOrIosEffect: (LayerType) -> Boolean = intersect(
        NotMedia,
        exclude(LayerType.IMAGE, LayerType.IOS_EFFECT)
    )

    val NotMediaOrIosEffect: (LayerType) -> Boolean = intersect(
        NotMedia,
        exclude(LayerType.IOS_EFFECT)
    )

    val TextLayers: (LayerType) -> Boolean = only(LayerType.TEXT, LayerType.TEXT_INPUT)

    fun intersect(
        first: (LayerType) -> Boolean,
        second: (LayerType) -> Boolean,
    ): (LayerType) -> Boolean = { t -> first(t) && second(t) }

    /**
     * With no arguments the list is empty, so the predicate accepts every layer type.
     */
    fun exclude(vararg types: LayerType): (LayerType) -> Boolean = { t ->
        t !in types
    }

    fun only(vararg types: LayerType): (LayerType) -> Boolean = { t ->
        t in types
    }
}
