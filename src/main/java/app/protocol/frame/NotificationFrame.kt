/*
 * Carries an optional topic and byte payload as a notification. An empty topic or payload reads
 * back as null, because both use zero-length prefixes.
 */
package app.protocol.frame

import java.io.InputStream
import java.io.OutputStream

class NotificationFrame(

  var topic: String? = null,

  var payload: ByteArray? = null,

) : Frame(FrameType.NOTIFICATION) {

  override fun readPayload(inputStream: InputStream) {
    topic = codec.readString(inputStream)
    payload = codec.readBytes(inputStream)
  }

  override fun writePayload(outputStream: OutputStream) {
    codec.writeString(outputStream, topic)
    codec.writeBytes(outputStream, payload)
  }
}
