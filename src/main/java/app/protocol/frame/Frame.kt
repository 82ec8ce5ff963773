/*
 * Wraps each message on a byte stream as the ASCII marker PFS, a 4-byte big-endian type code, a
 * payload specific to the subclass, and the marker PFE. Subclasses supply readPayload and
 * writePayload. writeTo drives the write side, while Codec.readFrame checks the start marker,
 * builds a subclass from the type code, fills it through readPayload and then checks the end
 * marker. Every frame shares one Codec, whose length-prefixed fields write null and empty values
 * alike as length zero.
 */
package app.protocol.frame

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

abstract class Frame(private val type: FrameType) {

  companion object {
    /**
     * Codec keeps no state, so this single instance serves every frame.
     */
    val codec = Codec()
  }

  fun writeTo(outputStream: OutputStream) {
    outputStream.write("PFS".toByteArray())
    codec.writeInt(outputStream, type.code)
    writePayload(outputStream)
    outputStream.write("PFE".toByteArray())
    // Flushing pushes the whole frame out of any buffering stream as soon as it is written.
    outputStream.flush()
  }

  protected abstract fun readPayload(inputStream: InputStream)

  protected abstract fun writePayload(outputStream: OutputStream)

  class Codec {

    // Returns null for a length of zero or a negative length, so an empty array written by
    // writeBytes reads back as null.
    fun readBytes(inputStream: InputStream): ByteArray? {
      val length: Int = readInt(inputStream)
      var data: ByteArray ?
      if (length > 0) {
        data = readExactly(inputStream, length)
      } else {
        data = null;
      }
      return data;
    }

    // Copies in chunks of at most 8192 bytes, so a large declared length does not allocate its
    // full buffer before the data arrives. Because read may return fewer bytes than asked, the
    // loop runs until remaining reaches zero. It throws EOFException if the stream ends first.
    private fun readExactly(inputStream: InputStream, length: Int): ByteArray {
      val chunkSize = minOf(length, 8192)
      val output = ByteArrayOutputStream(chunkSize)
      val buffer = ByteArray(chunkSize)
      var remaining = length
      while (remaining > 0) {
        val len = inputStream.read(buffer, 0, minOf(remaining, buffer.size))
        if (len < 0) {
          throw EOFException()
        }
        output.write(buffer, 0, len)
        remaining -= len
      }
      return output.toByteArray()
    }

    fun readFrame(inputStream: InputStream): Frame {
      val m = readFixedString(inputStream, 3);
      if ("PFS" != m) {
        throw IOException("Invalid frame start marker : $m");
      }

      val frameTypeCode: Int = readInt(inputStream);
      var frame: Frame
      // Maps the type code to a new, empty subclass instance. A FrameType entry with no branch
      // here is rejected as unknown.
      if (frameTypeCode == FrameType.PING.code) {
        frame = PingFrame()
      } else if (frameTypeCode == FrameType.PONG.code) {
        frame = PongFrame()
      } else if (frameTypeCode == FrameType.REQUEST.code) {
        frame = RequestFrame()
      } else if (frameTypeCode == FrameType.RESPONSE.code) {
        frame = ResponseFrame()
      } else if (frameTypeCode == FrameType.ERROR_RESPONSE.code) {
        frame = ErrorResponseFrame()
      } else if (frameTypeCode == FrameType.NOTIFICATION.code) {
        frame = NotificationFrame()
      } else {
        throw IOException("Unknown frame type: $frameTypeCode")
      }
      // Leaves payload parsing to the subclass. The end-marker check that follows fails if that
      // parsing consumed too few or too many bytes.
      frame.readPayload(inputStream)

      val me = readFixedString(inputStream, 3);
      if ("PFE" != me) {
        throw IOException("Invalid frame end marker : $me");
      }
      return frame
    }

    fun readInt(inputStream: InputStream): Int {
      val ch1 = inputStream.read();
      val ch2 = inputStream.read();
      val ch3 = inputStream.read();
      val ch4 = inputStream.read();
      // Each valid byte is 0..255, so the OR is negative only when at least one read returned -1.
      if ((ch1 or ch2 or ch3 or ch4) < 0) {
        throw EOFException();
      }
      // Big-endian: the bytes 00 00 01 02 give 258.
      return (ch1 shl 24) + (ch2 shl 16) + (ch3 shl 8) + ch4;
    }

    fun readString(inputStream: InputStream): String? {
      val length: Int = readInt(inputStream)
      return if (length > 0) {
        String(readExactly(inputStream, length), Charsets.UTF_8)
      } else {
        null
      }
    }

    // Turns each byte into one char, so it only suits single-byte ASCII markers. A length of zero
    // or less returns an empty string without reading.
    fun readFixedString(inputStream: InputStream, length: Int): String {
      val stringBuilder = StringBuilder();
      if (length > 0) {
        var i = 0;
        while (true) {
          i++
          val c = inputStream.read()
          if (c == -1) {
            throw EOFException()
          }
          stringBuilder.append(c.toChar())

          if (i >= length) {
            break;
          }
        }
      }
      return stringBuilder.toString()
    }

    // Writes the high byte first to match readInt, so 0x15 goes out as 00 00 00 15.
    fun writeInt(out: OutputStream, value: Int) {
      out.write((value shr 24) and 0xFF)
      out.write((value shr 16) and 0xFF)
      out.write((value shr 8) and 0xFF)
      out.write(value and 0xFF)
    }

    fun writeBytes(outputStream: OutputStream, data: ByteArray?) {
      if (data == null) {
        writeInt(outputStream, 0)
      } else {
        writeInt(outputStream, data.size)
        outputStream.write(data)
      }
    }

    fun writeString(outputStream: OutputStream, str: String?) {
      if (str == null) {
        writeInt(outputStream, 0)
      } else {
        // The prefix counts UTF-8 bytes, not characters, so readString reads back exactly this
        // many bytes.
        val bytes = str.toByteArray(Charsets.UTF_8)
        writeInt(outputStream, bytes.size)
        outputStream.write(bytes)
      }
    }
  }
}
