package app.model.enums

/** Running state */
enum class RunState {
    /**
     * Only two states exist; there is no paused or idle value.
     */
    START,
    STOP,
}
