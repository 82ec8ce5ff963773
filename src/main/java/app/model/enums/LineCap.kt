package app.model.enums

/** Line cap style for path drawing */
enum class LineCap { BUTT, ROUND, SQUARE }
