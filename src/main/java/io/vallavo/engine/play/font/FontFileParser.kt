/*
 * Extracts naming metadata from a TrueType or OpenType file by reading it directly through a
 * read-only RandomAccessFile. The parse entry point reads the four-byte version at the start to
 * set the type. It then walks the table directory to find the name table's offset and seeks
 * through its name records, filling one FontNames object. All reads advance one shared file
 * position, so these steps must run in that order, and the file is closed whether parsing succeeds
 * or throws.
 */
package io.vallavo.engine.play.font

import io.vallavo.core.utils.PPIOUtils
import java.io.File
import java.io.RandomAccessFile

/**
 * Reads the sfnt version and the name table of a TrueType / OpenType font file.
 */
internal class FontFileParser private constructor(fontFile: File) {
    private val file: RandomAccessFile = RandomAccessFile(fontFile, "r")
    /**
     * Filled in place while parsing and returned by parse.
     */
    val metadata: FontNames = FontNames()

    private fun toHex(arr: ByteArray): String {
        val sb = StringBuilder()
        for (bte in arr) {
            sb.append(String.format("%02X", bte))
        }
        return sb.toString()
    }

    private fun readBytes(length: Int): ByteArray {
        val bytes = ByteArray(length)
        file.read(bytes)
        return bytes
    }

    /**
     * Big-endian: bytes 0x01 0x2C give 256 + 44 = 300.
     */
    private fun readUInt16(): Int {
        return (file.read() shl 8) + file.read()
    }

    private fun readUInt32(): Int {
        return (file.read() shl 24) + (file.read() shl 16) + (file.read() shl 8) + file.read()
    }

    private fun skipBytes(length: Int) {
        file.skipBytes(length)
    }

    private val sfntVersion: String
        get() {
            // Reads bytes 0 to 3 and advances the position, so every access consumes four more
            // bytes; parse reads it once, before the table directory.
            val sfntVersion = toHex(readBytes(4))
            return if ("00010000" == sfntVersion) {
                "ttf"
            } else if ("4F54544F" == sfntVersion) {
                "otf"
            } else {
                throw PPInvalidFontException("Unknown sfnt version: $sfntVersion")
            }
        }

    /**
     * Expects the position right after the version, so numTables comes from offset 4 and the
     * 16-byte directory entries (tag, checkSum, offset, length) start at offset 12; returns the
     * name table's absolute offset.
     */
    private fun findNameTableOffset(): Int {
        val numOfTables = readUInt16()
        //skip searchRange, entrySelector, rangeShift
        skipBytes(6)
        if (numOfTables > 0) {
            for (i in 0 until numOfTables) {
                val tableTag = String(readBytes(4))
                if ("name" == tableTag) {
                    // skip checkSum
                    skipBytes(4)
                    return readUInt32()
                }
                // skip checkSum, offset, length
                skipBytes(12)
            }
        }
        throw PPInvalidFontException("Unable to find name table")
    }

    private fun parseNameTable(nameTableOffset: Int) {
        file.seek(nameTableOffset.toLong())
        skipBytes(2) //skip format
        val count = readUInt16()
        val stringOffset = readUInt16()
        if (count > 0) {
            for (i in 0 until count) {
                // The header is 6 bytes (format, count, stringOffset) and each record 12, so
                // record 2 sits at nameTableOffset + 30; the seek is needed because reading a
                // string moves the position elsewhere.
                file.seek((nameTableOffset + 6 + i * 12).toLong()) // offset for i-th nameRecord in name table
                val platformId = readUInt16()
                val platformEncodingId = readUInt16()
                val languageId =
                    readUInt16() // languageId. not used in this method, but we need to read it
                val nameId = readUInt16()
                val length = readUInt16()
                val offset = readUInt16()

                val isUnicode = platformId != 1
                // Only Macintosh with encoding 0 and Windows with encoding 0 or 1 pass; Macintosh
                // strings are then decoded as single-byte text, Windows ones as UTF-16.
                val isAllowedEncoding =
                    if (platformId == 1) platformEncodingId == 0 else platformId == 3 && (platformEncodingId == 0 || platformEncodingId == 1)

                if (isAllowedEncoding) {
                    // Only the first matching record per name ID is kept; later records for that
                    // ID are ignored once its field is set.
                    if (isWantedNameId(nameId) && getFieldForNameId(nameId) == null) {
                        // String data lies at nameTableOffset + stringOffset + offset, e.g. 4096 +
                        // 126 + 40 = 4262.
                        file.seek(
                            (nameTableOffset
                                    + stringOffset + offset).toLong()
                        )
                        val name = readString(length, isUnicode)
                        assignNameField(nameId, name)
                    }
                }
            }
        }
    }

    private fun readString(length: Int, isUnicode: Boolean): String {
        val bytes = readBytes(length)
        return if (isUnicode) String(bytes, charset("UTF-16")) else String(bytes, charset("UTF-8"))
    }

    /**
     * The name IDs 1, 2, 4, 6, 16 and 17 are listed here, in getFieldForNameId and in
     * isWantedNameId, so a new ID must be added to all three.
     */
    private fun assignNameField(nameId: Int, name: String) {
        when (nameId) {
            1 -> metadata.family = name
            2 -> metadata.subfamily = name
            4 -> metadata.fullName = name
            6 -> metadata.postscriptName = name
            16 -> metadata.typographicFamily = name
            17 -> metadata.typographicSubfamily = name
        }
    }

    private fun getFieldForNameId(nameId: Int): String? {
        return when (nameId) {
            1 -> metadata.family
            2 -> metadata.subfamily
            4 -> metadata.fullName
            6 -> metadata.postscriptName
            16 -> metadata.typographicFamily
            17 -> metadata.typographicSubfamily
            else -> null
        }
    }

    private fun isWantedNameId(nameId: Int): Boolean {
        return 6 == nameId || 1 == nameId || 2 == nameId || 4 == nameId || 16 == nameId || 17 == nameId
    }

    companion object {
        fun parse(fontFile: File): FontNames {
            val parser = FontFileParser(fontFile)
            try {
                // Must run first, since reading the version leaves the position at offset 4 where
                // findNameTableOffset starts.
                parser.metadata.sfntType = parser.sfntVersion
                parser.parseNameTable(parser.findNameTableOffset())
            } finally {
                PPIOUtils.closeQuietly(parser.file)
            }
            return parser.metadata
        }
    }
}
