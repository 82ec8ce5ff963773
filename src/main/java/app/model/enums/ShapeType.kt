package app.model.enums

/** Predefined 2D shapes + custom path */
enum class ShapeType { RECT, ELLIPSE, LINE, PATH, POLYGON, POLYLINE }
