/*
 * Lists the two screen orientations, portrait and landscape, with no logic.
 */
package app.model.enums

/** Screen orientation */
enum class ScreenOrientation {
    PORTRAIT,
    LANDSCAPE,
}
