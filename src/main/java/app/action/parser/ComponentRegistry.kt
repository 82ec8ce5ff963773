/*
 * Stores component definitions by id and records which component instances each scene places, so
 * that a scene's interaction and variable entries can be replayed once per instance with that
 * instance's namespace. addComponent and addSceneComponent fill the two maps, and the forEach
 * methods read them. A placement whose component was never added is skipped without an error.
 */
package app.action.parser

import app.action.parser.JsonValues.getRequiredString
import app.settings.JsonMap
import ui.animation.AnimationException

class ComponentRegistry {


    /**
     * Keyed by each definition's "id" field; adding a second definition with the same id replaces
     * the first.
     */
    private val componentJson = mutableMapOf<String, JsonMap>()

    // sceneId -> component instances placed in that scene
    private val sceneComponents = mutableMapOf<String, MutableList<ComponentRef>>()

    // One instance of a component as referenced from a scene.
    private class ComponentRef(val componentId : String, val context : LayerInstance)

    fun addComponent(json : JsonMap) {

        val componentId = json.getRequiredString("id")
        componentJson[componentId] = json
    }

    /**
     * Unlike the iteration methods, a lookup of an unknown id throws AnimationException.
     */
    fun getComponent(componentId : String): JsonMap {
        return componentJson[componentId] ?: run {
            throw AnimationException("Component not found with id=$componentId")
        }
    }

    /**
     * Calls back once per interaction of each placed instance, in placement order, together with
     * that instance's namespace. A scene with no placements, or an instance whose component is
     * unknown or yields no list, produces no calls.
     */
    fun forEachInteraction(sceneId: String, callback: (JsonMap, String) -> Unit) {
        sceneComponents[sceneId]?.forEach {
            val interactions = componentJson[it.componentId]?.getList("interactions") ?: return@forEach

            interactions.forEach { binding ->
                callback(binding, it.context.namespace)
            }
        }
    }

    /**
     * Also passes the instance's override for each variable name, or null when the instance has no
     * overrides. return@forEach below exits only the inner lambda, so an entry without "name" is
     * skipped while the rest still run.
     */
    fun forEachVariable(sceneId: String, callback: (JsonMap, String, String?) -> Unit) {
        sceneComponents[sceneId]?.forEach {
            val variables = componentJson[it.componentId]?.getList("variables") ?: return@forEach

            variables.forEach { variable ->
                val varName = variable.getString("name") ?: return@forEach

                callback(variable, it.context.namespace, it.context.overrides?.getVariableValue(varName))
            }
        }
    }

    // Scene x Component = Instance
    fun addSceneComponent(sceneId : String, componentId: String, context: LayerInstance) {
        // Placing the same component twice in one scene adds two separate instances, each replayed
        // with its own namespace.
        val instances = sceneComponents.getOrPut(sceneId) { arrayListOf() }
        instances.add(ComponentRef(componentId, context))
    }
}
