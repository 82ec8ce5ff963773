/*
 * Combines ValueBindings into one EventDetector; with an empty list detect is always false, and
 * reset reaches every binding.
 */
package app.binding

/** Reports an event when any of its bindings does; every binding is asked each time. */
class BindingList(private val bindings: List<ValueBinding>) : EventDetector {
    override fun detect(): Boolean = bindings.map { it.detect() }.any { it }

    override fun reset() {
        bindings.forEach { it.reset() }
    }
}
