/*
 * Keeps global variables and per-scene variables in separate maps keyed by name, and creates a
 * scene's map when its first variable is added.
 */
package app.variables

class VariableRegistry(val mainSceneId: String) {
    private val globalVariables = mutableMapOf<String, Variable<*>>()
    private val sceneVariables = mutableMapOf<String, MutableMap<String, Variable<*>>>()

    fun addGlobalVariable(variable: Variable<*>) {
        globalVariables[variable.name] = variable
    }

    fun addSceneVariable(sceneId: String, variable: Variable<*>) {
        sceneVariables.getOrPut(sceneId) { HashMap() }[variable.name] = variable
    }

    fun getGlobalVariables(): Collection<Variable<*>> = globalVariables.values

    fun getSceneVariable(sceneId: String, varName: String): Variable<*>? {
        // Returns null when either the scene or the name is unknown. Adding the same name again
        // replaces the earlier variable.
        return sceneVariables[sceneId]?.get(varName)
    }
}
