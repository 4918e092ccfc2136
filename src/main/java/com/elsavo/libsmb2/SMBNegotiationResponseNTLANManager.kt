/*
 * Decodes the 17-word negotiate response into typed fields. The superclass init runs first on the
 * same arrays; this init then parses both arrays again from their start and overwrites wordCount
 * and byteCount.
 */
package com.elsavo.libsmb2

import java.nio.charset.Charset

import okio.buffer
import okio.source

class SMBNegotiationResponseNTLANManager(private val parameters: ByteArray, private val data: ByteArray) : SMBNegotiationResponse(parameters,data) {
    var dialectIndex: Short = 0
    var securityMode = 0.toByte()
    var maxMpxCount: Short = 0
    var maxNumberVcs: Short = 0
    var maxBufferSize = 0
    var maxRawSize = 0
    var sessionKey = 0
    var capabilities = 0
    var systemTime: ByteArray = byteArrayOf(0,0,0,0,0,0,0,0)
    var serverTimeZone : Short = 0
    var challengeLength = 0.toByte()
    var challenge: ByteArray = byteArrayOf()
    var domainName: String = ""

    init {
        // Reads 1 + 2 + 1 + 2 + 2 + 4 + 4 + 4 + 4 + 8 + 2 + 1 = 35 bytes, matching one count byte
        // plus 17 little-endian words.
        var buff = parameters.inputStream().source().buffer()
        wordCount = buff.readByte()
        dialectIndex = buff.readShortLe()
        securityMode = buff.readByte()
        maxMpxCount = buff.readShortLe()
        maxNumberVcs = buff.readShortLe()
        maxBufferSize = buff.readIntLe()
        maxRawSize = buff.readIntLe()
        sessionKey = buff.readIntLe()
        capabilities = buff.readIntLe()
        systemTime = buff.readByteArray(8L)
        serverTimeZone = buff.readShortLe()
        challengeLength = buff.readByte()
        // The data block starts with a 2-byte little-endian count that is read as an unsigned
        // value. Next comes the challenge, and the rest is read as a UTF-8 domain name: with count
        // 24 and challenge length 8, 16 bytes are decoded.
        buff = data.inputStream().source().buffer()
        val count = buff.readShortLe().toInt() and 0xFFFF
        // toByte keeps only the low 8 bits, so a count of 300 is stored as 44.
        byteCount = count.toByte()
        challenge = buff.readByteArray(challengeLength.toLong())
        domainName = buff.readString((count-challengeLength).toLong(), Charset.forName("UTF8"))
    }

}
