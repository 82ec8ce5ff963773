/*
 * Enumerates the four sources a value can be drawn from.
 */
package ui.animation.condition

enum class ValueSource {
    CONSTANT,
    PROPERTY,
    VARIABLE,
    FORMULA
}
