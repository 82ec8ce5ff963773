package app.model.enums

/** Target scope for message response */
enum class MessageTarget {
    /**
     * ANDROID_BROADCAST is a platform-specific scope listed beside the generic ones.
     */
    ANDROID_BROADCAST,
    STUDIO,
    SCENE,
    CURRENT,
    OUTSIDE,
    COMPONENT,
}
