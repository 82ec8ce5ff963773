/*
 * Turns a transition name into a new transition for the two scenes. The name is matched without
 * regard to case against 14 fixed names: FADE, POP, and SLIDE, SLIDEOUT and FLIP each with LEFT,
 * RIGHT, UP or DOWN. Any other name returns null.
 */
package app.transition

import app.model.enums.SwipeDirection
import io.vallavo.core.model.Scene

object TransitionFactory {

    /**
     * A null name never equals a literal, so it falls through to null, and "slide_left" matches
     * SLIDE_LEFT. Each call builds a new instance, because each transition keeps its own recorded
     * properties and timelines.
     */
    fun create(name: String?, oldScene: Scene, newScene: Scene): SceneTransition? = when {
        "FADE".equals(name, ignoreCase = true) -> FadeTransition(oldScene, newScene)
        "POP".equals(name, ignoreCase = true) -> PopTransition(oldScene, newScene)
        "SLIDE_LEFT".equals(name, ignoreCase = true) -> SlideTransition(SwipeDirection.LEFT, oldScene, newScene)
        "SLIDE_RIGHT".equals(name, ignoreCase = true) -> SlideTransition(SwipeDirection.RIGHT, oldScene, newScene)
        "SLIDE_UP".equals(name, ignoreCase = true) -> SlideTransition(SwipeDirection.UP, oldScene, newScene)
        "SLIDE_DOWN".equals(name, ignoreCase = true) -> SlideTransition(SwipeDirection.DOWN, oldScene, newScene)
        "SLIDEOUT_LEFT".equals(name, ignoreCase = true) -> SlideOutTransition(SwipeDirection.LEFT, oldScene, newScene)
        "SLIDEOUT_RIGHT".equals(name, ignoreCase = true) -> SlideOutTransition(SwipeDirection.RIGHT, oldScene, newScene)
        "SLIDEOUT_UP".equals(name, ignoreCase = true) -> SlideOutTransition(SwipeDirection.UP, oldScene, newScene)
        "SLIDEOUT_DOWN".equals(name, ignoreCase = true) -> SlideOutTransition(SwipeDirection.DOWN, oldScene, newScene)
        "FLIP_LEFT".equals(name, ignoreCase = true) -> FlipTransition(SwipeDirection.LEFT, oldScene, newScene)
        "FLIP_RIGHT".equals(name, ignoreCase = true) -> FlipTransition(SwipeDirection.RIGHT, oldScene, newScene)
        "FLIP_UP".equals(name, ignoreCase = true) -> FlipTransition(SwipeDirection.UP, oldScene, newScene)
        "FLIP_DOWN".equals(name, ignoreCase = true) -> FlipTransition(SwipeDirection.DOWN, oldScene, newScene)
        else -> null
    }
}
