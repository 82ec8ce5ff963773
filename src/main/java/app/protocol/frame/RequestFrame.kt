/*
 * Request frame carrying an integer id, an optional method name and an optional body, in that
 * order on the wire.
 */
package app.protocol.frame

import java.io.InputStream
import java.io.OutputStream

class RequestFrame(

  private var requestId: Int = 0,

  private var method: String? = null,

  private var body: ByteArray? = null,

) : Frame(FrameType.REQUEST) {

  /**
   * An empty method or body is read back as null.
   */
  override fun readPayload(inputStream: InputStream) {
    requestId = codec.readInt(inputStream)
    method = codec.readString(inputStream)
    body = codec.readBytes(inputStream)
  }

  override fun writePayload(outputStream: OutputStream) {
    codec.writeInt(outputStream, requestId)
    codec.writeString(outputStream, method)
    codec.writeBytes(outputStream, body)
  }
}
