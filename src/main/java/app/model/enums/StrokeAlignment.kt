package app.model.enums

/** Stroke alignment relative to the shape boundary */
enum class StrokeAlignment { INSIDE, CENTER, OUTSIDE }
