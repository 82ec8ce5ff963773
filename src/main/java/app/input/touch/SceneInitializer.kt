/*
 * Constructed with a scene; its init block only creates an empty ArrayList.
 */
package app.input.touch

import io.vallavo.core.model.Scene

class SceneInitializer(scene: Scene) {
    init{
        ArrayList<Any>()
    }

}
