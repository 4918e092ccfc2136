/*
 * Parses a 64-byte SMB2 packet header into its fields and builds the fixed header used to open
 * negotiation. Parsing happens in the constructor: the raw bytes are stored in data, and they are
 * read in order into the fields only when the array is exactly 64 bytes long; otherwise the fields
 * keep their defaults. isValid then checks the length and the four protocol bytes, and the
 * companion's negotiateHeader is consumed by SMB2NegotiationRequest.
 */
package com.elsavo.libsmb2

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import okio.buffer
import okio.sink
import okio.source

class SMB2Header(headerdata:ByteArray) : SMBHeaderBase() {
    var StructureSize: Short = 0
    var CreditCharge: Short = 0
    var ChannelSequence_Reserved_Status:ByteArray = ByteArray(4)
    var Command: Short = 0
    var CreditRequest_Response: Short = 0
    var Flags: Int = 0
    var NextCommand: Int = 0
    var MessageId: Long = 0
    var Reserved: Int = 0
    var TreeId: Int = 0
    var AsyncId: Long = 0
    var SessionId: Long = 0
    var Signature:ByteArray = ByteArray(16)

    /**
     * True when the async-command bit is set in Flags; the parser uses it to decide how bytes 32
     * to 39 are laid out.
     */
    val isAsync:Boolean
        get() {
            return (Flags and SMB2_FLAGS_ASYNC_COMMAND) > 0
        }

    override fun isValid(): Boolean {
        if (data.size != 64) return false
        return (protocol.hex() == "fe534d42") // fe "SMB"
    }

    companion object {
        @get:Throws(IOException::class)
        val negotiateHeader: ByteArray
            get() {
                // Writes the 64 header bytes in order: 4 protocol, 2 structure size, 2 credit
                // charge, 4 status, 2 command, 2 credit request, 4 flags, 4 next command, 8
                // message ID, 4 reserved, 4 tree ID, 8 session ID and 16 signature. Command 0 is
                // the SMB2 NEGOTIATE code, and the message ID is 1.
                val SMB2HeaderStream = ByteArrayOutputStream()
                val SMB2HeaderSink = SMB2HeaderStream.sink().buffer()

                // Protocol ID
                // 0xFE 'S' 'M' 'B'
                SMB2HeaderSink.writeByte(0xFE)
                val charset = Charset.forName("ASCII")
                SMB2HeaderSink.writeString("SMB", charset)

                val StructureSize: Short = 64
                SMB2HeaderSink.writeShortLe(StructureSize.toInt())
                val CreditCharge: Short = 0
                SMB2HeaderSink.writeShortLe(CreditCharge.toInt())
                val Status: Int = 0
                SMB2HeaderSink.writeIntLe(Status)
                val Command: Short = 0
                SMB2HeaderSink.writeShortLe(Command.toInt())
                val CreditRequest_Response: Short = 0
                SMB2HeaderSink.writeShortLe(CreditRequest_Response.toInt())
                val Flags: Int = 0
                SMB2HeaderSink.writeIntLe(Flags)
                val NextCommand: Int = 0
                SMB2HeaderSink.writeIntLe(NextCommand)
                val MessageId: Long = 1
                SMB2HeaderSink.writeLongLe(MessageId)
                val Reserved: Int = 0
                SMB2HeaderSink.writeIntLe(Reserved)
                val TreeId: Int = 0
                SMB2HeaderSink.writeIntLe(TreeId)
                val SessionId: Long = 0
                SMB2HeaderSink.writeLongLe(SessionId)
                val Signature: Long = 0
                SMB2HeaderSink.writeLongLe(Signature)
                val Signature2: Long = 0
                SMB2HeaderSink.writeLongLe(Signature2)

                // The buffered sink holds small writes until flushed, so without this call
                // toByteArray could return a short or empty array.
                SMB2HeaderSink.flush()

                val header = SMB2HeaderStream.toByteArray()

                return header
            }
    }

    init {
        data = headerdata

        if(data.size == 64) {
            val SMB2HeaderSource = ByteArrayInputStream(data).source().buffer()

            // Protocol ID
            protocol = SMB2HeaderSource.readByteString(4)

            StructureSize = SMB2HeaderSource.readShortLe()

            CreditCharge = SMB2HeaderSource.readShortLe()

            ChannelSequence_Reserved_Status = SMB2HeaderSource.readByteArray(4)

            Command = SMB2HeaderSource.readShortLe()

            CreditRequest_Response = SMB2HeaderSource.readShortLe()

            Flags = SMB2HeaderSource.readIntLe()

            NextCommand = SMB2HeaderSource.readIntLe()

            MessageId = SMB2HeaderSource.readLongLe()

            // Bytes 32 to 39 hold an 8-byte AsyncId for async messages, or Reserved plus TreeId
            // for sync ones; either way eight bytes are consumed, so SessionId always starts at
            // offset 40.
            if(isAsync)
                AsyncId = SMB2HeaderSource.readLongLe()
            else {
                Reserved = SMB2HeaderSource.readIntLe()
                TreeId = SMB2HeaderSource.readIntLe()
            }

            SessionId = SMB2HeaderSource.readLongLe()

            Signature = SMB2HeaderSource.readByteArray(16)
        }
    }
}
