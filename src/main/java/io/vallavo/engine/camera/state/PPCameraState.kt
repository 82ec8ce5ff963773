/*
 * An immutable model of which camera face is running and which surfaces are active on it, plus the
 * surfaces left stopped on each face. Each command or effect returns a new copy. applyCommand and
 * applyCommands fold commands into a new state. effectsTo compares two states and builds an
 * ordered list of stop and activate effects that moves the camera from one to the other. Only one
 * face is active at a time: starting a surface on the other face moves every active surface into
 * the previous face's stopped set.
 */
package io.vallavo.engine.camera.state

import io.vallavo.engine.event.PPCameraManager.CameraFacing

data class PPCameraState(
    val activeFace: CameraFacing?,
    val activeSurfaceIds: Set<String>,
    val frontStoppedSurfaceIds: Set<String>,
    val backStoppedSurfaceIds: Set<String>
) {
    companion object {
        /**
         * The starting state, with no active face, no active surfaces and nothing stopped.
         */
        val empty: PPCameraState = PPCameraState(null, setOf(), setOf(), setOf())
    }

    private fun activateSurface(surfaceId: String): PPCameraState {
        // Re-activating a surface that is already active returns the same instance. Otherwise the
        // surface is also removed from both stopped sets, so a surface is never both active and
        // stopped.
        return when (surfaceId) {
            in activeSurfaceIds -> this
            else -> copy(
                activeSurfaceIds = activeSurfaceIds + surfaceId,
                frontStoppedSurfaceIds = frontStoppedSurfaceIds - surfaceId,
                backStoppedSurfaceIds = backStoppedSurfaceIds - surfaceId
            )
        }
    }

    /**
     * An activate effect calls startSurface once per id. The first id on a different face switches
     * the face, and later ids join it. A stop effect stops every currently active surface.
     */
    private fun applyEffect(effect: CameraEffect): PPCameraState {
        return when (effect) {
            is ActivateSurfacesEffect -> effect.surfaceIds.fold(
                this,
                { state, surfaceId -> state.startSurface(effect.face, surfaceId) })
            is StopSurfacesEffect -> activeSurfaceIds.fold(
                this,
                { state, surfaceId -> state.stopSurface(surfaceId) })
        }
    }

    /**
     * The target face is listed last, so effectsTo ends its loop on that face. For example,
     * newFace BACK gives [FRONT, BACK]. With neither face known, FRONT is checked first.
     */
    private fun facesToCheck(currentFace: CameraFacing?, newFace: CameraFacing?): List<CameraFacing> {
        return when {
            newFace != null -> listOf(newFace.opposite(), newFace)
            currentFace != null -> listOf(currentFace, currentFace.opposite())
            else -> listOf(CameraFacing.FRONT, CameraFacing.BACK)
        }
    }

    private fun stoppedSurfaces(face: CameraFacing): Set<String> {
        return when (face) {
            CameraFacing.FRONT -> frontStoppedSurfaceIds
            CameraFacing.BACK -> backStoppedSurfaceIds
        }
    }

    /**
     * A null activeFace never equals face, so the first start from the empty state goes through
     * switchToFace.
     */
    private fun startSurface(face: CameraFacing, surfaceId: String): PPCameraState {
        return when (face) {
            activeFace -> activateSurface(surfaceId)
            else -> switchToFace(face, surfaceId)
        }
    }

    // Surfaces active on the previous face become stopped on that face.
    private fun switchToFace(face: CameraFacing, surfaceId: String): PPCameraState {
        val frontActive = when (activeFace) {
            CameraFacing.FRONT -> activeSurfaceIds
            else -> setOf()
        }
        val backActive = when (activeFace) {
            CameraFacing.BACK -> activeSurfaceIds
            else -> setOf()
        }
        return copy(
            activeFace = face,
            activeSurfaceIds = setOf(surfaceId),
            frontStoppedSurfaceIds = (frontStoppedSurfaceIds union frontActive) - surfaceId,
            backStoppedSurfaceIds = (backStoppedSurfaceIds union backActive) - surfaceId
        )
    }

    /**
     * Stopping a surface that is not active changes nothing. Otherwise the surface moves from the
     * active set into the current face's stopped set.
     */
    private fun stopSurface(surfaceId: String): PPCameraState {
        return when (surfaceId) {
            !in activeSurfaceIds -> this
            else -> {
                val remainingSurfaceIds = activeSurfaceIds - surfaceId
                val frontStopped = when (activeFace) {
                    CameraFacing.FRONT -> frontStoppedSurfaceIds + surfaceId
                    else -> frontStoppedSurfaceIds
                }
                val backStopped = when (activeFace) {
                    CameraFacing.BACK -> backStoppedSurfaceIds + surfaceId
                    else -> backStoppedSurfaceIds
                }
                // Stopping the last surface clears the face. For example, FRONT with {a} becomes a
                // null face with frontStopped {a}.
                copy(
                    activeFace = when {
                        remainingSurfaceIds.isNotEmpty() -> activeFace
                        else -> null
                    },
                    activeSurfaceIds = remainingSurfaceIds - surfaceId,
                    frontStoppedSurfaceIds = frontStopped,
                    backStoppedSurfaceIds = backStopped
                )
            }
        }
    }

    fun applyCommand(command: CameraCommand): PPCameraState {
        return when (command) {
            is ActivateSurfaceCommand -> startSurface(command.face, command.surfaceId)
            is StopSurfaceCommand -> stopSurface(command.surfaceId)
        }
    }

    /**
     * Commands are applied in list order, and an empty list returns this.
     */
    fun applyCommands(commands: List<CameraCommand>): PPCameraState {
        return commands.fold(this, { state, command -> state.applyCommand(command) })
    }

    // Effects that bring the camera from this state to newState; surfaces newly stopped
    // on a face are activated on that face first so that they are stopped there afterwards.
    fun effectsTo(newState: PPCameraState): List<CameraEffect> {
        // Data-class equality compares all four fields, so identical states need no effects.
        if (this == newState) {
            return listOf()
        }

        val effects = mutableListOf<CameraEffect>()

        var currentState = this

        // Example: from empty to BACK with {b} and frontStopped {a}, FRONT yields
        // Activate(FRONT,{a}) and BACK adds nothing. The steps after the loop then add Stop(FRONT)
        // and Activate(BACK,{b}).
        for (face in facesToCheck(activeFace, newState.activeFace)) {
            val newlyStoppedSurfaceIds = newState.stoppedSurfaces(face) - stoppedSurfaces(face)
            if (newlyStoppedSurfaceIds.isEmpty()) {
                continue
            }

            // Only one face can run at a time, so any other running face is stopped before this
            // face's surfaces are activated.
            if (currentState.activeFace != null && currentState.activeFace != face) {
                val stopEffect = StopSurfacesEffect(currentState.activeFace!!)
                currentState = currentState.applyEffect(stopEffect)
                effects.add(stopEffect)
            }

            // If those surfaces are already running on this face, activating them again would add
            // a redundant effect.
            if (currentState.activeFace == face && currentState.activeSurfaceIds.containsAll(newlyStoppedSurfaceIds)) {
                continue
            }
            val activateEffect = ActivateSurfacesEffect(face, newlyStoppedSurfaceIds)
            currentState = currentState.applyEffect(activateEffect)
            effects.add(activateEffect)
        }

        // These final effects are not applied to currentState, because it is not read again.
        if (currentState.activeFace != null && currentState.activeFace != newState.activeFace) {
            effects.add(StopSurfacesEffect(currentState.activeFace!!))
        }

        if (newState.activeFace != null) {
            effects.add(ActivateSurfacesEffect(newState.activeFace, newState.activeSurfaceIds))
        }

        return effects
    }
}
