package app.model.enums

/** Target property for color response action */
enum class ColorTarget { FILL, BORDER, TEXT, SHADOW }
