/*
 * Lists horizontal alignment options for content: left, center and right.
 */
package app.model.enums

enum class HorizontalAlign { LEFT, CENTER, RIGHT }
