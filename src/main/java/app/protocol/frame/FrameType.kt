/*
 * Lists the frame kinds, each with the integer code written after a frame's start marker.
 */
package app.protocol.frame

enum class FrameType(val code: Int) {
  PING(0x01),
  PONG(0x02),
  NOTIFICATION(0xb),
  REQUEST(0x15),
  RESPONSE(0x1f),
  ERROR_RESPONSE(0x20)
}
