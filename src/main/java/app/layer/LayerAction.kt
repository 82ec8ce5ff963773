/*
 * Sealed base of the camera actions CameraLayer queues and pollAction returns.
 */
package app.layer

sealed class LayerAction
