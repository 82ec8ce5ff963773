/*
 * Ping body of two integers, sequence and then timestamp, read and written in that order. With no
 * setters, both stay zero unless readPayload fills them.
 */
package app.protocol.frame

import java.io.InputStream
import java.io.OutputStream

class PingFrame : Frame(FrameType.PING) {

  private var sequence: Int = 0

  private var timestamp: Int = 0

  override fun readPayload(inputStream: InputStream) {
    sequence = codec.readInt(inputStream)
    timestamp = codec.readInt(inputStream)
  }

  override fun writePayload(outputStream: OutputStream) {
    codec.writeInt(outputStream, sequence)
    codec.writeInt(outputStream, timestamp)
  }
}
