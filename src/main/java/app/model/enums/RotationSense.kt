package app.model.enums

/** Rotation sense */
enum class RotationSense { CW, CCW, BOTH }
