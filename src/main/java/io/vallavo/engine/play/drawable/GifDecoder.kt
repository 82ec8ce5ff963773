/*
 * Scans a GIF stream just far enough to count image frames and read the loop count, without
 * decoding pixels. Construction reads the header, then walks blocks until the trailer, so the
 * stream is consumed; an unknown block code or an end of stream before the trailer raises
 * IOException. readLoopCount returns -1 for zero or one frame, otherwise the NETSCAPE2.0 loop
 * value, or 1 when that extension is absent.
 */
package io.vallavo.engine.play.drawable

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.pow

class GifDecoder private constructor(stream: InputStream) {

    companion object {

        fun readLoopCount(inputStream: InputStream): Int {
            val decoder = GifDecoder(inputStream)
            return if (decoder.frameCount <= 1) {
                -1
            } else {
                decoder.loopCount
            }
        }
    }

    private val input = DataInputStream(stream)

    private var frameCount = 0

    private var loopCount = 1

    init {
        readHeader()
        readFrames()
    }

    private fun readString(bytes: ByteArray?, maxLength: Int): String? {
        if (bytes == null) {
            return null
        }

        var result = ""

        for (i in bytes.indices) {
            if (i >= maxLength) {
                break
            }
            result += bytes[i].toChar()
        }

        return result
    }

    /**
     * Widens a signed byte to 0..255, so a length byte 0xC8 reads as 200, not -56.
     */
    private fun readUnsignedByte() = input.readByte().toInt() and 0xFF

    private fun readBlock(): ByteArray? {
        val length = readUnsignedByte()

        // A zero length is the GIF block terminator and ends a sub-block sequence.
        if (length == 0) {
            return null
        }

        val block = ByteArray(length)

        if (input.read(block) < length) {
            throw IOException("Failed to read block.")
        }

        return block
    }

    private fun readFrames() {
        loop@ while (true) {
            // 0x21 introduces an extension, 0x2c an image descriptor and 0x3b the trailer; stray
            // zero bytes are ignored.
            when (val blockType = readUnsignedByte()) {
                0x3b ->
                    return

                0 ->
                    continue@loop

                0x21 -> { // Extension
                    val code = readUnsignedByte()

                    when (code) {
                        0xff -> {
                            val id = readString(readBlock(), 11)

                            if ("NETSCAPE2.0" == id) {
                                readNetscapeExtension()
                            } else {
                                skipBlocks()
                            }
                        }
                        else ->
                            skipBlocks()
                    }
                }

                0x2c -> { // Image
                    frameCount++

                    skipImageDescriptor()
                }

                else ->
                    throw IOException("Unknown code : $blockType")
            }
        }
    }

    private fun readHeader() {
        val bytes = ByteArray(6)

        if (input.read(bytes) < 6) {
            throw IOException("Failed to read GIF file id")
        }

        val id = readString(bytes, 3)

        if (id == null || !id.startsWith("GIF")) {
            throw IOException("Not a GIF file")
        }

        // Skips the logical screen width and height, 2 bytes each.
        input.skipBytes(4)

        val packed = readUnsignedByte()
        val hasColor = (packed and 0x80) != 0
        // The low three bits n give 2^(n+1) entries. Packed 0xF7 sets the table flag with n = 7,
        // so 256 entries and 768 bytes are skipped.
        val tableSize = 2 shl (packed and 0x07)

        input.skipBytes(2)

        if (hasColor) {
            skipColorTable(tableSize)
        }
    }

    private fun readNetscapeExtension() {
        do {
            val block = readBlock()

            // A sub-block starting with 1 carries the loop count as a little-endian 16-bit value.
            // Bytes 01 2C 01 give 0x012C = 300; a 0 is kept as is.
            if (block != null && block[0].toInt() == 1) {
                val i = block[1].toInt() and 0xFF
                val j = block[2].toInt() and 0xFF
                loopCount = i or (j shl 8)
            }
        }
        while (block != null)
    }

    private fun skipSubBlock(): Int {
        val size = readUnsignedByte()
        input.skipBytes(size)
        return size
    }

    private fun skipBlocks() {
        do {} while (skipSubBlock() != 0)
    }

    private fun skipColorTable(tableSize: Int) =
        input.skipBytes(3 * tableSize)

    private fun skipImageDescriptor() {
        input.skipBytes(8)

        val packed = readUnsignedByte()
        val hasColor = (packed and 0x80) != 0
        // Same 2^(n+1) rule as the global table, computed through pow.
        val tableSize = 2.0.pow((packed and 0x07) + 1).toInt()

        if (hasColor) {
            skipColorTable(tableSize)
        }

        // Discards the byte before the image data sub-blocks, the LZW minimum code size.
        readUnsignedByte()
        skipBlocks()
    }
}
