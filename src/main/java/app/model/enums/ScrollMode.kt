package app.model.enums

/** Scroll interaction mode (scrolling, enabled, disabled) */
enum class ScrollMode { SCROLL, ENABLE, DISABLE }
