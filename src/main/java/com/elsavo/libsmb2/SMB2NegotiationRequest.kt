/*
 * Builds a complete SMB2 NEGOTIATE request ready to send: the 64-byte header from SMB2Header, a
 * 36-byte negotiate body, four dialect codes, and a 4-byte length prefix in front. The body is
 * assembled in one buffer first, so that its size is known before the prefix is written.
 */
package com.elsavo.libsmb2

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import okio.buffer
import okio.sink
import okio.source

class SMB2NegotiationRequest {

    companion object {
        @Throws(IOException::class)
        fun getRequest(uuid:UUID?): ByteArray {
            val NegotiationReqStream = ByteArrayOutputStream()
            val NegotiationReqSink = NegotiationReqStream.sink().buffer()

            val header = SMB2Header.negotiateHeader
            NegotiationReqSink.write(header)

            // The 36 fixed bytes are structure size, dialect count, security mode and reserved (2
            // each), capabilities (4), client GUID (16) and start time (8); the dialect list
            // follows and must match DialectCount.
            val StructureSize: Short = 36
            NegotiationReqSink.writeShortLe(StructureSize.toInt())
            val DialectCount: Short = 4
            NegotiationReqSink.writeShortLe(DialectCount.toInt())
            val SecurityMode: Short = SMB2_NEGOTIATE_SIGNING_ENABLED.toShort()
            NegotiationReqSink.writeShortLe(SecurityMode.toInt())
            val Reserved: Short = 0
            NegotiationReqSink.writeShortLe(Reserved.toInt())
            val Capabilities: Int = 0
            NegotiationReqSink.writeIntLe(Capabilities)

            // A null uuid is replaced by a random one; either way the most significant half is
            // written first, each half little-endian.
            if(uuid != null) {
                NegotiationReqSink.writeLongLe(uuid.getMostSignificantBits())
                NegotiationReqSink.writeLongLe(uuid.getLeastSignificantBits())
            }
            else {
                val hexUUID: UUID = UUID.randomUUID()
                NegotiationReqSink.writeLongLe(hexUUID.getMostSignificantBits())
                NegotiationReqSink.writeLongLe(hexUUID.getLeastSignificantBits())
            }

            val ClientStartTime: Long = 0
            NegotiationReqSink.writeLongLe(ClientStartTime)

            /* Dialect */

            // SMB2 .002
            // 00 02 02 02
            NegotiationReqSink.writeShortLe(0x0202)

            // SMB2.1     0x0210
            // 00 02 10 02
            NegotiationReqSink.writeShortLe(0x0210)

            // SMB3.0     0x0300
            // 00 03 00 03
            NegotiationReqSink.writeShortLe(0x0300)

            // SMB3.0.2   0x0302
            // 00 03 02 03
            NegotiationReqSink.writeShortLe(0x0302)

            NegotiationReqSink.flush()

            val ActualNegotiationReqStream = ByteArrayOutputStream()
            val ActualNegotiationReqSink = ActualNegotiationReqStream.sink().buffer()

            // Writing the total length, to indicate for how many bytes to read later on.
            ActualNegotiationReqSink.writeInt(NegotiationReqStream.toByteArray().size)

            // Finally adding the previously created SMB2NegotiationRequest to the body
            ActualNegotiationReqSink.write(NegotiationReqStream.toByteArray())

            ActualNegotiationReqSink.flush()

            return ActualNegotiationReqStream.toByteArray()
        }
    }
}
