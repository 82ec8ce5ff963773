/*
 * Turns camera requests into LayerAction objects queued in order, for a consumer to remove one at
 * a time with pollAction. The layer is either following, with cameraPosition null, or holds a
 * side, with pending true from setCameraPosition until setPositionFollowing runs. Each accepted
 * request queues one action and calls notifyChanged.
 */
package app.layer

import app.model.enums.LayerSide
import app.model.enums.LayerTarget

class CameraLayer(
    sceneId: String,
    nsId: String,
    parent: ContainerLayer,
    private val autoRotate: Boolean,
    private val initialCameraPosition: LayerSide,
) : Layer(
    sceneId,
    nsId,
    LayerType.CAMERA,
    parent,
    false,
    false,
    false,
    false
) {
    private var pending = false
    private val actions = mutableListOf<LayerAction>()
    val isChanging get() = pending

    // null while following
    var cameraPosition: LayerSide? = null
        private set

    fun clearActions() {
        actions.clear()
    }

    fun pollAction(): LayerAction? {
        // Takes from the front, so actions come out in the order they were added.
        return if (actions.isNotEmpty()) actions.removeAt(0)
        else null
    }

    fun setCameraPosition(position: LayerTarget) {
        val newPosition = when (position) {
            LayerTarget.FRONT -> LayerSide.FRONT
            LayerTarget.BACK -> LayerSide.BACK
            // CURRENT and TOGGLE resolve from the held side, or from the initial side while
            // following.
            LayerTarget.CURRENT -> cameraPosition ?: initialCameraPosition
            LayerTarget.TOGGLE -> (cameraPosition ?: initialCameraPosition).opposite()
        }
        // Only a repeat of the pending side is dropped; any other request queues a new action.
        if (pending && cameraPosition == newPosition) return

        pending = true
        cameraPosition = newPosition
        actions.add(SetPositionAction(newPosition))
        notifyChanged()
    }

    fun setPositionFollowing(following: Boolean) {
        val isFollowingPreviously = cameraPosition == null
        if (!pending && following == isFollowingPreviously) return

        // Turning following off keeps cameraPosition but clears pending, so a later identical side
        // request still queues.
        pending = false
        if (following) {
            cameraPosition = null
        }
        actions.add(SetFlagAction(following))
        notifyChanged()
    }

    override fun applyBorderPosition(time: Long) {
        super.applyBorderPosition(time)
        // Each applyBorderPosition either re-requests the initial side or returns to following.
        if (autoRotate) {
            setCameraPosition(initialCameraPosition.toLayerTarget())
        } else {
            setPositionFollowing(true)
        }
    }
}
