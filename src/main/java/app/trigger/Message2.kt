package app.trigger

import app.variables.Variable

abstract class Message2(hasTimeout: Boolean) {
    var duration: Long = 0
        protected set

    open val durationMs: Long
        get() = this.duration

    // How late, in ms, a due delivery may still run; null means no limit
    val timeout: Int?

    init {
        // Timed messages tolerate 300 ms of lateness before Schedule skips them.
        this.timeout = if (hasTimeout) 300 else null
    }

    abstract fun matchesLayer(layerId: String): Boolean
    open fun matchesVariable(variable: Variable<*>): Boolean {
        return false
    }


}
