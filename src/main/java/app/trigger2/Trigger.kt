/*
 * Root of the trigger hierarchy, holding the type, an optional observer and the engine context
 * given to setContext. Subclasses expose their responses through subscribe, report affected
 * targets through collect and clear their own state in reset.
 */
package app.trigger2

import app.expression.ast.TriggerObserver
import app.input.touch.ValueTracker
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.model.enums.TriggerType
import app.scene.player.EngineHandle

abstract class Trigger(
    val type: TriggerType,
    val ctx: TriggerObserver?,
) {
    /**
     * Null until setContext runs; an overriding setContext keeps it set only if it calls super.
     */
    private var context: EngineHandle? = null

    protected val currentContext get() = context

    open fun setContext(context: EngineHandle) {
        this.context = context
    }

    abstract fun subscribe(callback: (SimpleResponse) -> Unit)

    fun setActive(active: Boolean) {
    }

    protected val state = ValueTracker()

    abstract fun collect(out: MutableSet<ChangeTarget>)

    open fun collectKeys(out: MutableSet<String>) {}

    abstract fun reset()
}
