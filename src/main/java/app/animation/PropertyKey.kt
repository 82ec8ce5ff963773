/*
 * Lists the keys that identify properties; ColorProperty requires one, FloatProperty accepts null.
 * Entries are grouped for fill, corner radius, border, shadow, blur, scale and text.
 */
package app.animation

enum class PropertyKey {
    X,
    Y,
    W,
    H,
    R,
    R3,
    O,
    ORDER,

    FILL_COLOR,
    FILL_OPACITY,
    FILL_SOLID_RATE,
    FILL_IMAGE_RATE,

    RADIUS,
    RADIUS_TOP_LEFT,
    RADIUS_TOP_RIGHT,
    RADIUS_BOTTOM_LEFT,
    RADIUS_BOTTOM_RIGHT,

    BORDER_COLOR,
    BORDER_OPACITY,
    BORDER_WIDTH,

    SHADOW_COLOR,
    SHADOW_OPACITY,
    SHADOW_OFFSET_X,
    SHADOW_OFFSET_Y,
    SHADOW_BLUR,
    SHADOW_SPREAD,

    BACKGROUND_BLUR,

    SX,
    SY,
    SCALE_X,
    SCALE_Y,

    TEXT,
    CURRENT_TIME,
    HIGHLIGHT,
}
