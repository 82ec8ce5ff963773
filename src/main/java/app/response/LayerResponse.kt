package app.response

import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.Layer
import app.scene.player.EngineHandle
import app.scene.player.MessageScheduler
import io.vallavo.core.utils.ValueHolder

/**
 * Base for responses that drive one layer. The layer may be null, and scheduler stays null until
 * setContext is called.
 */
abstract class LayerResponse(
    layer: Layer?,
    protected val updater: ResponseTracker?,
) {

    private val layerHolder = layer?.let(::ValueHolder)
    private var contextHolder: ValueHolder<EngineHandle>? = null

    val layer: Layer?
        get() = layerHolder?.value

    val scheduler: MessageScheduler?
        get() = contextHolder?.value?.taskScheduler

    /**
     * Each call replaces the previous context.
     */
    open fun setContext(context: EngineHandle) {
        contextHolder = ValueHolder(context)
    }

    abstract fun collectProperties(out: MutableSet<ChangeTarget>)

}
