/*
 * Parses a negotiate response from separate parameter and data arrays into counted word and byte
 * blocks.
 */
package com.elsavo.libsmb2

import okio.buffer
import okio.source

open class SMBNegotiationResponse(private val parameters: ByteArray, private val data: ByteArray) {

    var wordCount: Byte = 0
    var words: ByteArray = byteArrayOf()
    var byteCount: Byte = 0
    var bytes: ByteArray = byteArrayOf()

    /**
     * The first byte of each array is its count; word count is doubled into bytes, while byte
     * count is masked unsigned, so 0xFF reads 255 bytes.
     */
    init {
        var buff = parameters.inputStream().source().buffer()
        wordCount = buff.readByte()
        words = buff.readByteArray(wordCount * 2L)
        buff = data.inputStream().source().buffer()
        byteCount = buff.readByte()
        bytes = buff.readByteArray((byteCount.toInt() and 0xFF).toLong())
    }

    /**
     * True when word count plus byte count sum to zero, for example both zero.
     */
    fun isError(): Boolean {
        return wordCount+byteCount == 0
    }

    fun isCoreProtocolDialect(): Boolean {
        return wordCount.toInt() == 1
    }

    fun isLANMAnagerDialect(): Boolean {
        return wordCount.toInt() == 13
    }

    fun isNTLANMAnagerDialect(): Boolean {
        return wordCount.toInt() == 17
    }

}
