package app.model.enums

/** Service state */
enum class ServiceState {
    /**
     * Same values as RunState and SessionState, kept as a separate type.
     */
    START,
    STOP,
}
