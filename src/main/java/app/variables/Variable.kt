/*
 * Base for typed variables: it stores identity and flags, and owns the change notifier that
 * setters fire. It wraps that notifier in an observable that is built lazily on first request.
 * Subclasses supply the value, reset and copying.
 */
package app.variables

import app.expression.ast.DataType
import app.binding.ChangeNotifier
import app.binding.ChangeObservable
import app.binding.VariableBinding

abstract class Variable<T : Any>(
    val namespace: String,
    val name: String,
    val type: DataType,
    val persistent: Boolean,
    val alias: String?,
    val description: String?,
    val scopeId: String?
) : VariableBinding<T> {
    var labelX: Float = 0f
    var labelY: Float = 0f
    var showLabel: Boolean = false

    open val listeners = ChangeNotifier()
    /**
     * Created on first observable() call. Key is "var-" plus namespace, "/" and name, so namespace
     * "ns" with name "x" gives "var-ns/x".
     */
    private val state: ChangeObservable by lazy {
        ChangeObservable("var-" + (namespace + "/" + name), listeners)
    }
    override fun observable(): ChangeObservable = state

    /**
     * Both must be non-null. copyForScene in the typed subclasses sets both, while the constructor
     * defaults leave them null.
     */
    val isScoped: Boolean get() = description != null && scopeId != null
    val isEditable: Boolean get() = true

    abstract fun reset()
    abstract fun copyValueFrom(other: Variable<*>)
    abstract fun copyForScene(sceneId: String, namespace: String, name: String): Variable<T>
}
