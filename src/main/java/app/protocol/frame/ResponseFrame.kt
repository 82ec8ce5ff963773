/*
 * Response frame holding an integer status followed by a length-prefixed body.
 */
package app.protocol.frame

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class ResponseFrame(

  var status: Int = 0,

  var body: ByteArray? = null,

) : Frame(FrameType.RESPONSE) {

  @Throws(IOException::class)
  override fun readPayload(inputStream: InputStream) {
    status = codec.readInt(inputStream)
    val data = codec.readBytes(inputStream)
    // Only a non-empty body read from the stream replaces the current value of body.
    if (data != null) {
      body = data;
    }
  }

  @Throws(IOException::class)
  override fun writePayload(outputStream: OutputStream) {
    codec.writeInt(outputStream, status)
    // Produces the same length-prefix layout as Codec.writeBytes, so a null body goes out as
    // length zero.
    val length = body?.size ?: 0
    codec.writeInt(outputStream, length)
    if (body != null) {
      outputStream.write(body!!, 0, length);
    }
  }
}
