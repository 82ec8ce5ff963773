/*
 * An effect that starts this set of surfaces on the given camera face.
 */
package io.vallavo.engine.camera.state

import io.vallavo.engine.event.PPCameraManager.CameraFacing

class ActivateSurfacesEffect(face: CameraFacing, val surfaceIds: Set<String>) : CameraEffect(face)
