/*
 * Base for layer responses that run as a whole at a given time; name collection does nothing
 * unless a subclass overrides it.
 */
package app.interaction.effect

import app.expression.ast.ResponseTracker
import app.layer.Layer
import app.response.LayerResponse

abstract class SimpleResponse(layer: Layer?, tracker: ResponseTracker? = null) :
    LayerResponse(layer, tracker) {

    abstract fun execute(time: Long)
    open fun collectNames(out: MutableSet<String>) = Unit
}
