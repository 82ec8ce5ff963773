/*
 * Closed root of the commands that PPCameraState.applyCommand handles exhaustively.
 */
package io.vallavo.engine.camera.state

sealed class CameraCommand
