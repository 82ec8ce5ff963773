package app.model.enums

/**
 * Outcome type: a change, an end, or no result.
 */
enum class OutcomeType {
    CHANGE,
    END,

    /**
     * NO_RESULT is separate from END, meaning nothing was produced at all.
     */
    NO_RESULT,
}
