/*
 * Describes a move to another scene; withStartCallback returns a new copy with the callback
 * replaced and resultIndex null again.
 */
package io.vallavo.core.model

class SceneTransition(
    val nextSceneId: String,
    val title: String?,
    val isAutoAdvance: Boolean,
    val startCallback: ((Int?, Long, Long) -> Unit)? = null,
) {
    var resultIndex: Int? = null

    fun withStartCallback(startCallback: (Int?, Long, Long) -> Unit): SceneTransition {
        return SceneTransition(nextSceneId, title, isAutoAdvance, startCallback)
    }
}
