/*
 * Runs a cipher over a byte array in fixed-size chunks, finishing each chunk with its own doFinal
 * call and joining the outputs in order.
 */
package app.ui

import java.io.ByteArrayOutputStream
import javax.crypto.Cipher

internal object CipherHelper {
  fun doFinalInBlocks(cipher: Cipher, bytes: ByteArray): ByteArray {
    val inputLength = bytes.size
    var inputOffset = 0
    var inputLen = cipher.blockSize
    // When the cipher reports a block size of 0, the input is split into 128-byte chunks instead.
    if (inputLen == 0) {
      inputLen = 128
    }
    val outputStream = ByteArrayOutputStream()
    while (inputOffset < inputLength) {
      // Shortens the last chunk to what is left, so 300 bytes in 128-byte chunks go as 128, 128,
      // then 44. Empty input makes no cipher call and returns an empty array.
      if (inputOffset + inputLen >= inputLength) {
        inputLen = inputLength - inputOffset
      }
      val outputBuffer = cipher.doFinal(bytes, inputOffset, inputLen)
      outputStream.write(outputBuffer)
      inputOffset += inputLen
    }
    return outputStream.toByteArray()
  }
}
