/*
 * A command that asks to start one surface on the given camera face.
 */
package io.vallavo.engine.camera.state

import io.vallavo.engine.event.PPCameraManager.CameraFacing

class ActivateSurfaceCommand(val face: CameraFacing, val surfaceId: String) : CameraCommand()
