/*
 * Closed root of the effects emitted by effectsTo, each tied to one face.
 */
package io.vallavo.engine.camera.state

import io.vallavo.engine.event.PPCameraManager.CameraFacing

sealed class CameraEffect(val face: CameraFacing)
