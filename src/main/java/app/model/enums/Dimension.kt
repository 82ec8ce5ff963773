package app.model.enums

/** Dimension (width or height) */
enum class Dimension {
    /**
     * Axis.toDimension maps X to WIDTH and Y to HEIGHT.
     */
    WIDTH,
    HEIGHT,
}
