/*
 * Lists vertical alignment options for content: top, middle and bottom.
 */
package app.model.enums

enum class VerticalAlign { TOP, MIDDLE, BOTTOM }
