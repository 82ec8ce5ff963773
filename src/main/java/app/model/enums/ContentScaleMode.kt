package app.model.enums

/**
 * How an image fills its frame. FILL = center-crop (cover), FIT = fully visible (contain),
 * STRETCH = distort to exact frame.
 */
enum class ContentScaleMode {
    /**
     * Only STRETCH may change the image's aspect ratio.
     */
    FILL,
    FIT,
    STRETCH,
}
