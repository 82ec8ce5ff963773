package io.vallavo.engine.camera.state

/**
 * Names no face. The surface is stopped on whatever face is active, and nothing happens if it is
 * not active.
 */
class StopSurfaceCommand(val surfaceId: String) : CameraCommand()
