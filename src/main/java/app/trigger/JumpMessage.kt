/*
 * A message that carries a scene transition; the caller decides whether it has a timeout.
 */
package app.trigger

import io.vallavo.core.model.SceneTransition

class JumpMessage(val jumpDef: SceneTransition, hasTimeout: Boolean) : Message2(hasTimeout) {
    override fun matchesLayer(layerId: String): Boolean {
        return false
    }
}
