package app.model.enums

/** Session state */
enum class SessionState {
    /**
     * Same two values as RunState and ServiceState, but a distinct type.
     */
    START,
    STOP,
}
