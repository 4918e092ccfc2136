/*
 * Builds an SMB1-style request as bytes. getRequest joins the 32-byte header from populateHeader,
 * a zero word count, a little-endian byte count and the payload from getMessageData, then prefixes
 * the whole packet with its length. The tid, pid, uid and mid fields are read only while the
 * header is built, so they must be set before getRequest is called.
 */
package com.elsavo.libsmb2

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

import okio.buffer
import okio.sink

class SMBMessage(private val command: Int) {
    var responseMessageData : ByteArray? = null
    var responseMessageOffset = 0
    var responseParameters : ByteArray? = null
    var responseParametersOffset = 0
    /**
     * The tid, pid, uid and mid values are written with writeShortLe, so only their low 16 bits
     * reach the wire.
     */
    var tid = 0
    var uid = 0
    var pid = 0b1
    var mid = 0b1
    var error = ""

    /**
     * Payload is always the three negotiate dialects, whatever the command, each written as a 0x02
     * marker, the ASCII dialect string and a zero terminator.
     */
    fun getMessageData(): ByteArray {
        val stream = ByteArrayOutputStream()
        val msg = stream.sink().buffer()
        msg.writeByte(0x02)
        msg.writeString(SMB_NEGOTIATE_PROTOCOL_DIALECT_LM012,Charset.forName("ASCII"))
        msg.writeByte(0)
        msg.writeByte(0x02)
        msg.writeString(SMB_NEGOTIATE_PROTOCOL_DIALECT_SMB_2002,Charset.forName("ASCII"))
        msg.writeByte(0)
        msg.writeByte(0x02)
        msg.writeString(SMB_NEGOTIATE_PROTOCOL_DIALECT_SMB23_ANY,Charset.forName("ASCII"))
        msg.writeByte(0)
        msg.flush()
        return stream.toByteArray()
    }

    /**
     * Header layout totals 32 bytes: 1 + 3 + 1 + 4 + 1 + 2 + 2 + 8 + 2 + 2 + 2 + 2 + 2. Flags2
     * combines the unicode, 32-bit status, long-name and extended-security bits.
     */
    fun populateHeader(): ByteArray {
        val stream = ByteArrayOutputStream()
        val msg = stream.sink().buffer()
        msg.writeByte(0xFF) //protocol id
        msg.writeString("SMB", Charset.defaultCharset())
        msg.writeByte(command)
        msg.writeInt(0) //at offset 5
        msg.writeByte(0) //flags
        msg.writeShortLe(SMB_FLAGS2_UNICODE_STRINGS or SMB_FLAGS2_32BIT_STATUS or SMB_FLAGS2_IS_LONG_NAME or SMB_FLAGS2_KNOWS_LONG_NAMES or SMB_FLAGS2_EXTENDED_SECURITY) //flags
        msg.writeShortLe(0) //PID HIGH
        msg.writeLongLe(0)
        msg.writeShortLe(0)
        msg.writeShortLe(tid)
        msg.writeShortLe(pid) //PID LOW
        msg.writeShortLe(uid)
        msg.writeShortLe(mid)
        msg.flush()
        return stream.toByteArray()
    }

    fun getRequest(): ByteArray {
        val stream = ByteArrayOutputStream()
        val msg = stream.sink().buffer()
        msg.write(populateHeader())
        msg.writeByte(0x00) //Word Count
        //data
        val data = getMessageData()
        msg.writeShortLe(data.size) //Byte count
        msg.write(data)
        msg.flush()
        //write length of smb packet
        val msg2Stream = ByteArrayOutputStream()
        val msg2 = msg2Stream.sink().buffer()
        // Okio writeInt is big-endian; for a payload of n bytes the prefix holds 35 + n (32
        // header, 1 word count, 2 byte count).
        msg2.writeInt(stream.toByteArray().size) //this 3 bytes long value gives the length of the following SMB packet
        msg2.write(stream.toByteArray())
        msg2.flush()
        return msg2Stream.toByteArray()
    }


}
