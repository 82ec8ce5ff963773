/*
 * Runs a response list on load, either once or on every fire depending on once. The eager flag is
 * only stored and exposed through isEager.
 */
package app.trigger.state

import app.expression.ast.TriggerObserver
import app.interaction.effect.ResponseList
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.model.enums.TriggerType
import app.scene.player.EngineHandle

class OnLoadTrigger(
    ctx: TriggerObserver?,
    private val responses: ResponseList,
    private val once: Boolean,
    private val eager: Boolean,
) : ValueTrigger(TriggerType.ON_LOAD, ctx) {

    /**
     * Set after the first execution; when once is true it blocks later fires until reset clears
     * it.
     */
    private var loaded = false

    override fun subscribe(callback: (SimpleResponse) -> Unit) {
        responses.forEachResponse(callback)
    }

    override fun collect(out: MutableSet<ChangeTarget>) {
        responses.collectDependencies(out)
    }

    override fun setContext(context: EngineHandle) {
        super.setContext(context)
        responses.applyContext(context)
    }

    override fun reset() {
        loaded = false
    }

    override fun fire(timestamp: Long) {
        // With once false the condition always holds, so every fire runs; with once true only the
        // first fire after construction or reset runs.
        if (!loaded || !once) {
            ctx?.extendOrFireAt(timestamp)
            responses.execute(timestamp)
            loaded = true
        }
    }

    val isEager: Boolean get() = eager

}
