package app.model.enums

/** Value adjustment mode */
enum class AdjustMode {
    /**
     * Unlike Direction, this type also has an absolute SET mode.
     */
    SET,
    INCREASE,
    DECREASE,
}
