/*
 * Polls source.value and compares it by equals with the value read at the last detect or reset.
 */
package app.binding

/**
 * Reports a change of [source]'s value since the last [detect]. With [initial] set, the first
 * [detect] after creation or [reset] reports a change too.
 */
class ValueBinding(private val source: VariableBinding<*>, private val initial: Boolean = false) : EventDetector {
    private var lastValue: Any? = source.value
    private var pending = initial

    override fun detect(): Boolean {
        val value = source.value
        // Example: with initial true and the value staying 5, the first detect returns true and
        // the second false.
        val changed = pending || value != lastValue
        pending = false
        lastValue = value
        return changed
    }

    override fun reset() {
        lastValue = source.value
        pending = initial
    }
}
