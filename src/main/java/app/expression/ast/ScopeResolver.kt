/*
 * Finds a layer's scope from a scene id and a layer id, or gives null.
 */
package app.expression.ast

interface ScopeResolver {
    fun resolveLayer(sceneId: String, layerId: String): Scope?
}
