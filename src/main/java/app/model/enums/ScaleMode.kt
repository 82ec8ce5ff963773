package app.model.enums

/** Select how scale values represent size change (dimensions) or factor (multiplier) */
enum class ScaleMode { SIZE, FACTOR }
