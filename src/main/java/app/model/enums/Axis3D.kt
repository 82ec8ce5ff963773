package app.model.enums

/** 3D axis (X, Y, Z) for 3D rotation */
enum class Axis3D {
    /**
     * Z is never produced by RotationDirection, which maps only to X or Y.
     */
    X,
    Y,
    Z,
}
