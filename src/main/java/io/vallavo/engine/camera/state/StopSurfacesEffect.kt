package io.vallavo.engine.camera.state

import io.vallavo.engine.event.PPCameraManager.CameraFacing

/**
 * When applied, this stops every active surface. The face it carries is not compared with the
 * active face.
 */
class StopSurfacesEffect(face: CameraFacing) : CameraEffect(face)
