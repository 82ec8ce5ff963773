package app.model.enums

/** Rotation direction around the X or Y axis */
enum class RotationDirection {
    /**
     * Each value combines an axis and a sense; toAxis and toRotationSense split them apart.
     */
    X_CW,
    X_CCW,
    Y_CW,
    Y_CCW,
    ;

    /** Rotation axis derived from this direction */
    fun toAxis(): Axis3D = if (this == X_CW || this == X_CCW) Axis3D.X else Axis3D.Y

    /** Rotation sense derived from this direction */
    fun toRotationSense(): RotationSense =
        if (this == X_CW || this == Y_CW) RotationSense.CW else RotationSense.CCW
}
