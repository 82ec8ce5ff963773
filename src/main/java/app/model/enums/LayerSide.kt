package app.model.enums

/** Layer side (BACK/FRONT) */
enum class LayerSide {
    BACK,
    FRONT,

    ;

    /** Convert to corresponding LayerTarget */
    fun toLayerTarget(): LayerTarget =
        when (this) {
            // Maps by name; TOGGLE and CURRENT are never produced from a side.
            BACK -> LayerTarget.BACK
            FRONT -> LayerTarget.FRONT
        }

    /** Opposite side (back <-> front) */
    fun opposite(): LayerSide =
        when (this) {
            BACK -> FRONT
            FRONT -> BACK
        }
}
