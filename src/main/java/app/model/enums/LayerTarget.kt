/*
 * Names which layer side to target: back, front, toggle or current.
 */
package app.model.enums

/** Layer target */
enum class LayerTarget {
    BACK,
    FRONT,
    TOGGLE,
    CURRENT
}
