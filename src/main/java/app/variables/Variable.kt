package app.variables

import app.expression.ast.DataType
import app.observer.ChangeNotifier
import app.observer.Observable
import app.observer.VariableBinding

abstract class Variable<T : Any>(
    val namespace: String,
    val name: String,
    val type: DataType,
    val persistent: Boolean,
    val alias: String?,
    val description: String?,
    val scopeId: String?
) : Observable<T> {
    var lowerBound: Float = 0f
    var upperBound: Float = 0f
    var changed: Boolean = false

    open val listeners = ChangeNotifier()
    /**
     * Created on first getBinding() call. Key is "var-" plus namespace, "/" and name, so namespace
     * "ns" with name "x" gives "var-ns/x".
     */
    private val state: VariableBinding by lazy {
        VariableBinding("var-" + (namespace + "/" + name), listeners)
    }
    override fun getBinding(): VariableBinding = state

    /**
     * True only when both are set, which copyForScene does (scopeId = source name, description =
     * scene id).
     */
    val isScoped: Boolean get() = description != null && scopeId != null
    val isEditable: Boolean get() = true

    abstract fun reset()
    abstract fun copyValueFrom(other: Variable<*>)
    abstract fun copyForScene(sceneId: String, namespace: String, name: String): Variable<T>
}
