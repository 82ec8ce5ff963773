package app.model.enums

/** Target platform */
enum class Platform {
    /**
     * DESKTOP is a target alongside the two mobile platforms.
     */
    IOS,
    ANDROID,
    DESKTOP,
}
