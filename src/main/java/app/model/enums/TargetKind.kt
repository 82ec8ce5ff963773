package app.model.enums

/**
 * Kind of target.
 */
enum class TargetKind {
    /** A scene. */
    SCENE,

    /** A layer. */
    LAYER,

    /** A variable. */
    VARIABLE,
}
