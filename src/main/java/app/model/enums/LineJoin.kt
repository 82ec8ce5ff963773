package app.model.enums

/** Line join style for path drawing */
enum class LineJoin { MITER, ROUND, BEVEL }
