/*
 * Parses the body of an SMB2 NEGOTIATE response from a source already positioned just after the
 * 64-byte header. The constructor reads the 64 fixed bytes, then the security blob if there is
 * one. A wrong structure size or a read failure sets error instead of throwing, so callers check
 * isValid before using the fields. dialect turns the chosen DialectRevision into a short family
 * name.
 */
package com.elsavo.libsmb2

import okio.BufferedSource
import okio.ByteString

class SMB2NegotiationResponse(source:BufferedSource) {
    var StructureSize: Short = 0
    var SecurityMode: Short = 0
    var DialectRevision: Short = 0
    var NegotiateContextCount_Reserved: Short = 0
    var ServerGuid: ByteString = ByteString.EMPTY
    var Capabilities: Int = 0
    var MaxTransactSize: Int = 0
    var MaxReadSize: Int = 0
    var MaxWriteSize: Int = 0
    var SystemTime: Long = 0
    var ServerStartTime: Long = 0
    var SecurityBufferOffset: Short = 0
    var SecurityBufferLength: Short = 0
    var NegotiateContextOffset_Reserved2: Int = 0

    var SecurityBlob:ByteArray = ByteArray(0)
    var NegotiateContextList:ByteArray = ByteArray(0)

    private var error:Boolean = false

    /**
     * 0x0202 and 0x0210 map to smb2; 0x0300, 0x0302 and 0x0311 map to smb3; 0x02FF maps to
     * unknown; any other value maps to undefined.
     */
    val dialect:String
        get() {
             when {
                DialectRevision.toInt() == 0x0202 || DialectRevision.toInt() == 0x0210
                -> return "smb2"
                 DialectRevision.toInt() == 0x0300 || DialectRevision.toInt() == 0x0302
                 -> return "smb3"
                 DialectRevision.toInt() == 0x02FF
                 -> return "unknown"
                 DialectRevision.toInt() == 0x0311
                 -> return "smb3"
            }
            return "undefined"
        }

    val isValid:Boolean
        get() {
            return !error
        }

    init {
        try {
            // a negotiate response starts with StructureSize 65
            val headerprotocol: Short = source.peek().readShortLe()
                if (headerprotocol.toInt() == 65) {

                    StructureSize = source.readShortLe()

                    // SecurityMode contains Enabled or not
                    SecurityMode = source.readShortLe()

                    // DialectRevision contains the "supported dialect"
                    DialectRevision = source.readShortLe()

                    NegotiateContextCount_Reserved = source.readShortLe()

                    // ServerGUID (16 bytes)
                    ServerGuid = source.readByteString(16)

                    // Capabilities (4 bytes)
                    Capabilities = source.readIntLe()

                    // MaxTransactSize (4 bytes)
                    MaxTransactSize = source.readIntLe()

                    MaxReadSize = source.readIntLe()
                    MaxWriteSize = source.readIntLe()

                    SystemTime = source.readLongLe()
                    ServerStartTime = source.readLongLe()

                    SecurityBufferOffset = source.readShortLe()
                    SecurityBufferLength = source.readShortLe()

                    NegotiateContextOffset_Reserved2 = source.readIntLe()

                    if (SecurityBufferLength > 0) {
                        val offset = SecurityBufferOffset
                        // SecurityBufferOffset counts from the start of the SMB2 header, and 64
                        // header plus 64 fixed bytes have been consumed by this point; an offset
                        // of 128 skips nothing, while 136 skips 8.
                        val skip = offset - 128
                        if (skip > 0) source.skip(skip.toLong())
                        SecurityBlob = source.readByteArray(SecurityBufferLength.toLong())
                        val end = offset + SecurityBufferLength

                        // skip padding for SMB 3.1.1
                        if (DialectRevision.toInt() == 0x0311) {
                            // Pads the end of the blob to a multiple of 8: an offset of 128 with a
                            // length of 74 ends at 202, so 6 bytes are skipped.
                            val padding = (8 - end % 8) % 8
                            if (padding > 0) source.skip(padding.toLong())
                        }
                    }
                } else {
                    error = true
                }
        }
        catch(e: Exception) {
            // Any exception, such as running out of bytes, leaves the fields read so far in place
            // and marks the response invalid.
            error = true
        }
    }
}
