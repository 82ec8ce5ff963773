/*
 * Carries two integer codes and an optional text message as the body of an error frame.
 */
package app.protocol.frame

import java.io.InputStream
import java.io.OutputStream

class ErrorResponseFrame(

  var code: Int = 0,

  var subCode: Int = 0,

  var message: String? = null,

) : Frame(FrameType.ERROR_RESPONSE) {

  /**
   * Fields are read in the same order writePayload writes them, and an empty message comes back as
   * null.
   */
  override fun readPayload(inputStream: InputStream) {
    code = codec.readInt(inputStream)
    subCode = codec.readInt(inputStream)
    message = codec.readString(inputStream)
  }

  override fun writePayload(outputStream: OutputStream) {
    codec.writeInt(outputStream, code)
    codec.writeInt(outputStream, subCode)
    codec.writeString(outputStream, message)
  }
}
