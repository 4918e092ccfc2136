/*
 * Opens a TCP connection to the given host and port, sends an SMB1 negotiate request, and sorts
 * the reply by the signature found after a 4-byte prefix. An SMB2 reply with a concrete dialect is
 * reported directly. An SMB2 reply with the wildcard revision starts a second, SMB2-format
 * negotiation on the same socket through negotiateSMB2. An SMB1 reply is read as a fixed header,
 * then a parameter block, then a data block, each sized from counts peeked in the stream. Results
 * and failures go to the optional listener, and the socket is closed in finally blocks. The file
 * also declares SMB1 header offsets, command codes, SMB2 flags and commands, and NT status values.
 */
package com.elsavo.libsmb2

import com.elsavo.photosync.PhotoSyncApp
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.internal.closeQuietly
import okio.buffer
import okio.sink
import okio.source
import org.apache.log4j.Logger

/**
 * Contains SMB1/2 protocol negotiation functionality
 */
class SMBProtocolNegotiation(private val host: String, private val port: Int, private val uuid: UUID?) {

    /**
     * Second negotiation round on a socket that negotiate already opened and used. It sends the
     * SMB2-format request, checks the signature, parses and validates the 64-byte header, requires
     * the negotiate command, and hands the rest of the stream to SMB2NegotiationResponse. Every
     * early return and every exception still reaches the finally block, so the socket is always
     * closed here.
     */
    private fun negotiateSMB2(socket: Socket, listener: SMBNegotiationListener?) {
        try {
            val bufSource = socket.source().buffer()
            val bufSink = socket.sink().buffer()

            // The request is built from this instance's uuid, which may be null.
            val requestData = SMB2NegotiationRequest.getRequest(uuid)

            // The 2-second limit bounds the request write and each read of the reply.
            bufSink.timeout().timeout(2, TimeUnit.SECONDS)
            // These are Okio per-operation timeouts, so a slow reply spread over many reads is not
            // bounded as a whole.
            bufSource.timeout().timeout(2, TimeUnit.SECONDS)
            bufSink.write(requestData)
            bufSink.flush()

            val out = ByteArrayOutputStream()
            val headerSink = out.sink().buffer()

            // The first 4 bytes of the reply are the session prefix that precedes the SMB message
            // over TCP, so the signature starts right after them.
            bufSource.skip(4)
            // peek leaves the signature in the buffer, so it becomes the first 4 bytes of the
            // 64-byte header copied next.
            val isSMB2 = bufSource.peek().readByteString(4).hex() == "fe534d42"
            if (isSMB2.not()) {
                listener?.onSMBNegotiationError(java.lang.Error("Unknown protocol"))
                return
            }
            // Okio copies exactly 64 bytes or throws EOFException if the stream ends first, and
            // that exception is reported by the catch below.
            headerSink.write(bufSource, 64L)
            headerSink.flush()
            val headerData = out.toByteArray()
            val header = SMB2Header(headerData)
            if (header.isValid().not()) {
                listener?.onSMBNegotiationError(java.lang.Error("Invalid SMB2 header"))
                return
            }

            if (header.Command.toInt() != SMB2_NEGOTIATE) {
                listener?.onSMBNegotiationError(java.lang.Error("Mismatching command"))
                return
            }

            // The response is parsed from whatever follows the 64 header bytes in the same
            // buffered source.
            val negotiationResponse = SMB2NegotiationResponse(bufSource)
            if (negotiationResponse.isValid) {
                // 0x02FF is the SMB2 wildcard dialect revision
                if (negotiationResponse.DialectRevision.toInt() != 0x02FF) {
                    listener?.onSMBNegotiationSuccess(negotiationResponse.dialect)
                } else {
                    listener?.onSMBNegotiationError(java.lang.Error("Invalid dialect revision"))
                }
            } else {
                listener?.onSMBNegotiationError(java.lang.Error("Invalid negotiation response"))
            }
        } catch (ex: Exception) {
            // Timeouts, short reads and parse exceptions all end here with only the exception's
            // message.
            listener?.onSMBNegotiationError(java.lang.Error(ex.localizedMessage))
        } finally {
            // When negotiate called this method, its own finally closes the same socket again;
            // closeQuietly ignores errors from the repeated close.
            socket.closeQuietly()
        }
    }

    /**
     * First negotiation round, using an SMB1 negotiate request that either an SMB1 or an SMB2
     * server can answer. A socket that cannot be created is reported with a "Socket creation:"
     * prefix, and the method returns before the try because there is nothing to close.
     */
    fun negotiate(listener: SMBNegotiationListener?) {
        var socket: Socket
        try {
            // No explicit connect timeout is set here; the 2-second limits below only apply once
            // the socket exists.
            socket = Socket(host, port)
        } catch (ex: Exception) {
            listener?.onSMBNegotiationError(java.lang.Error("Socket creation: " + ex.localizedMessage))
            return
        }

        var line = 1
        try {
            val requestSMB = SMBMessage(SMB_COM_NEGOTIATE)

            line = 2
            val bufSource = socket.source().buffer()
            line = 3
            val bufSink = socket.sink().buffer()

            line = 4
            bufSink.timeout().timeout(2, TimeUnit.SECONDS)
            bufSource.timeout().timeout(2, TimeUnit.SECONDS)
            line = 5
            bufSink.write(requestSMB.getRequest())
            line = 6
            bufSink.flush()

            line = 7
            // Header, parameter block and data block are collected into separate buffers because
            // the SMB1 response classes take them as separate byte arrays.
            val header = ByteArrayOutputStream()
            line = 8
            val headerSink = header.sink().buffer()
            line = 9
            val headerMetadata = ByteArrayOutputStream()
            line = 10
            val headerMetadataSink = headerMetadata.sink().buffer()
            line = 11
            val datainfo = ByteArrayOutputStream()
            line = 12
            val datainfoSink = datainfo.sink().buffer()

            /**
             * Reading the response
             */

            line = 13
            // This skips the 4-byte session prefix, as in negotiateSMB2.
            bufSource.skip(4)
            line = 14
            // The signature is only peeked, so the header copies below still start with it.
            val signature = bufSource.peek().readByteString(4)
            val isSMB2 = signature.hex() == "fe534d42"

            if (isSMB2) {
                line = 15
                Logger.getLogger("SMBProtocolNegotiation").debug(PhotoSyncApp.logInfo + "SMB2 response")

                // An SMB2 header is 64 bytes; the negotiate body that follows stays in bufSource
                // for SMB2NegotiationResponse.
                headerSink.write(bufSource, 64L)
                line = 16
                headerSink.flush()

                line = 17
                val headerData = header.toByteArray()
                val headerSMB2 = SMB2Header(headerData)
                line = 18
                if (!headerSMB2.isValid()) {
                    listener?.onSMBNegotiationError(java.lang.Error("Invalid SMB2 header"))
                    return
                }

                if (headerSMB2.Command.toInt() != SMB2_NEGOTIATE) {
                    listener?.onSMBNegotiationError(java.lang.Error("Mismatching command"))
                    return
                }

                val negotiationResponse = SMB2NegotiationResponse(bufSource)
                line = 19
                if (negotiationResponse.isValid) {
                    // 0x02FF is the SMB2 wildcard dialect revision, so a plain SMB2 negotiation follows
                    if (negotiationResponse.DialectRevision.toInt() != 0x02FF) {
                        listener?.onSMBNegotiationSuccess(negotiationResponse.dialect)
                        return
                    } else {
                        if (listener != null) {
                            // The second round reuses this open socket instead of reconnecting,
                            // and it is skipped entirely when there is no listener to receive its
                            // result.
                            negotiateSMB2(socket, listener)
                        }
                        return
                    }
                } else {
                    listener?.onSMBNegotiationError(java.lang.Error("Invalid negotiation response"))
                    return
                }
            }

            // This is reached only when the signature was not the SMB2 value. If it is not the
            // SMB1 value either, control falls through to the "Unknown protocol" error.
            val isSMB1 = signature.hex() == "ff534d42"
            if (isSMB1) {
                line = 15
                Logger.getLogger("SMBProtocolNegotiation").debug(PhotoSyncApp.logInfo + "SMB1 response")

                // The SMB1 header is 32 bytes, matching SMB_HEADER_LENGTH, and includes the peeked
                // signature.
                headerSink.write(bufSource, 32L)
                line = 16
                headerSink.flush()
                line = 17
                val headerData = header.toByteArray()
                val headerSMB = SMBHeader(headerData)

                line = 18
                if (!headerSMB.isValid()) {
                    // Probably an invalid SMB
                    listener?.onSMBNegotiationError(java.lang.Error("Invalid SMB header"))
                    return
                }

                // This one status value is reported as a client error before any severity
                // decoding.
                if (headerSMB.Status == 0x00010002) {
                    listener?.onSMBNegotiationError(java.lang.Error("Client error"))
                    return
                }

                // The top two bits of the 32-bit status give the severity, and masking with 3
                // removes the sign bits that the arithmetic shift copies in. For example,
                // 0xC0000022 shifted right by 30 gives -1, and -1 and 3 gives 3 (NT_STATUS_ERROR).
                // Likewise, 0x80000005 gives 2 (NT_STATUS_WARNING).
                val status = headerSMB.Status shr 30 and 3

                line = 19
                // Any severity other than success fails, including informational and warning.
                // Known codes get readable text; any other code is printed as 8 hex digits, so
                // 0x80000005 becomes "NT_STATUS 80000005".
                if (status != NT_STATUS_SUCCESS) {
                    if (headerSMB.Status == NT_STATUS_BAD_NETWORK_NAME) {
                        listener?.onSMBNegotiationError(java.lang.Error("Bad Network Name"))
                    } else if (headerSMB.Status == NT_STATUS_ACCESS_DENIED) {
                        listener?.onSMBNegotiationError(java.lang.Error("Access Denied"))
                    } else if (headerSMB.Status == NT_STATUS_LOGON_FAILURE) {
                        listener?.onSMBNegotiationError(java.lang.Error("Logon Failure"))
                    } else if (headerSMB.Status == NT_STATUS_LOGON_TYPE_NOT_GRANTED) {
                        listener?.onSMBNegotiationError(java.lang.Error("Logon Type Not Granted"))
                    } else if (headerSMB.Status == NT_STATUS_INVALID_PARAMETER) {
                        listener?.onSMBNegotiationError(java.lang.Error("Invalid Parameter"))
                    } else {
                        // Prints the full status.
                        listener?.onSMBNegotiationError(java.lang.Error(String.format("NT_STATUS %08X", headerSMB.Status)))
                    }
                    return
                }

                // The command is checked only after the status, so a server error is reported even
                // when the reply's command differs.
                if (headerSMB.Command.toInt() != SMB_COM_NEGOTIATE) {
                    listener?.onSMBNegotiationError(java.lang.Error("Mismatching command"))
                    return
                }

                // The parameter block is one word-count byte followed by that many 2-byte words.
                // For example, a count of 0x11 (17) copies 1 + 34 = 35 bytes.
                val wordCount = bufSource.peek().readByte().toInt()
                line = 20
                headerMetadataSink.write(bufSource, (wordCount * 2 + 1).toLong())
                line = 21
                headerMetadataSink.flush()

                line = 22
                // The data block starts with a little-endian 2-byte byte count, so 2 extra bytes
                // are copied with it. For example, a count of 34 copies 36 bytes.
                val byteCount = bufSource.peek().readShortLe().toInt()
                line = 23
                datainfoSink.write(bufSource, (byteCount + 2).toLong())
                line = 24
                datainfoSink.flush()

                line = 26
                // A word count of 17 selects the NT LAN Manager response layout; every other count
                // goes to the generic SMBNegotiationResponse.
                val negotiationResponse: SMBNegotiationResponse = if (wordCount == 0x11) {
                    SMBNegotiationResponseNTLANManager(headerMetadata.toByteArray(), datainfo.toByteArray())
                } else {
                    SMBNegotiationResponse(headerMetadata.toByteArray(), datainfo.toByteArray())
                }

                line = 27
                // Any isError result is reported as a size problem, whatever the response class
                // found.
                if (negotiationResponse.isError()) {
                    listener?.onSMBNegotiationError(java.lang.Error("Invalid size"))
                    return
                }

                // SMB1 success always reports the fixed dialect string "smb1" rather than anything
                // read from the response.
                listener?.onSMBNegotiationSuccess("smb1")
                return
            }

            line = 15
            listener?.onSMBNegotiationError(java.lang.Error("Unknown protocol"))

        } catch (ex: Exception) {
            // Exception messages carry the last progress marker reached, which locates the step
            // that failed.
            listener?.onSMBNegotiationError(java.lang.Error(ex.localizedMessage + " in line " + line))
        } finally {
            socket.closeQuietly()
        }

    }
}

// SMBProtocol negotiation constants

val SMB_HEADER_LENGTH = 32
/**
 * These are byte offsets into the 32-byte SMB1 header, counted from its 4-byte signature at offset
 * 0.
 */
val SMB_HEADER_PROTOCOL_INT = 0

val SMB_HEADER_COMMAND_BYTE = 4
/**
 * The status follows the command byte and is read as a 32-bit value, so it fills bytes 5 to 8 and
 * the flags byte lands at 9.
 */
val SMB_HEADER_STATUS_INT = 5

val SMB_HEADER_FLAGS_BYTE = 9
val SMB_FLAGS_CASELESS_PATHNAMES = 0x08

val SMB_HEADER_FLAGS2_SHORT = 10
val SMB_FLAGS2_EXTENDED_SECURITY = 0x0800
val SMB_FLAGS2_32BIT_STATUS = 0x4000
val SMB_FLAGS2_UNICODE_STRINGS = 0x8000
val SMB_FLAGS2_READ_IF_EXECUTE = 0x2000
val SMB_FLAGS2_DFS_PATHNAME = 0x1000
val SMB_FLAGS2_IS_LONG_NAME = 0x40
val SMB_FLAGS2_SECURITY_SIGNATURE = 0x4
val SMB_FLAGS2_EAS = 0x2
val SMB_FLAGS2_KNOWS_LONG_NAMES = 0x1

val SMB_HEADER_PID_SHORT = 26
val SMB_HEADER_TID_SHORT = 24
val SMB_HEADER_UID_SHORT = 28
val SMB_HEADER_MID_SHORT = 30

val SMB_HEADER_EXTRA_12BYTE = 12

// SMBProtocol commands
var SMB_COM_CREATE_DIRECTORY =                   0x00
var SMB_COM_DELETE_DIRECTORY =                   0x01
var SMB_COM_OPEN =                               0x02
var SMB_COM_CREATE =                             0x03
var SMB_COM_CLOSE =                              0x04
var SMB_COM_FLUSH =                              0x05
var SMB_COM_DELETE =                             0x06
var SMB_COM_RENAME =                             0x07
var SMB_COM_QUERY_INFORMATION =                  0x08
var SMB_COM_SET_INFORMATION =                    0x09
var SMB_COM_READ =                               0x0A
var SMB_COM_WRITE =                              0x0B
var SMB_COM_LOCK_BYTE_RANGE =                    0x0C
var SMB_COM_UNLOCK_BYTE_RANGE =                  0x0D
var SMB_COM_CREATE_TEMPORARY =                   0x0E
var SMB_COM_CREATE_NEW =                         0x0F
var SMB_COM_CHECK_DIRECTORY =                    0x10
var SMB_COM_PROCESS_EXIT =                       0x11
var SMB_COM_SEEK =                               0x12
var SMB_COM_LOCK_AND_READ =                      0x13
var SMB_COM_WRITE_AND_UNLOCK =                   0x14
var SMB_COM_READ_RAW =                           0x1A
var SMB_COM_READ_MPX =                           0x1B
var SMB_COM_READ_MPX_SECONDARY =                 0x1C
var SMB_COM_WRITE_RAW =                          0x1D
var SMB_COM_WRITE_MPX =                          0x1E
var SMB_COM_WRITE_MPX_SECONDARY =                0x1F
var SMB_COM_WRITE_COMPLETE =                     0x20
var SMB_COM_QUERY_SERVER =                       0x21
var SMB_COM_SET_INFORMATION2 =                   0x22
var SMB_COM_TRANSACTION =                        0x25
var SMB_COM_TRANSACTION_SECONDARY =                     0x26
var SMB_COM_IOCTL =                              0x27
var SMB_COM_IOCTL_SECONDARY =                    0x28
var SMB_COM_COPY =                               0x29
var SMB_COM_MOVE =                               0x2A
var SMB_COM_ECHO =                               0x2B
var SMB_COM_WRITE_AND_CLOSE =                    0x2C
var SMB_COM_OPEN_ANDX =                          0x2D
var SMB_COM_READ_ANDX =                          0x2E
var SMB_COM_WRITE_ANDX =                         0x2F
var SMB_COM_NEW_FILE_SIZE =                      0x30
var SMB_COM_CLOSE_AND_TREE_DISC =                0x31
var SMB_COM_FIND_CLOSE =                          0x84
var SMB_COM_TREE_CONNECT =                       0x70
var SMB_COM_TREE_DISCONNECT =                    0x71
/**
 * This code is sent as the first-round request command and must come back in the SMB1 reply
 * header.
 */
var SMB_COM_NEGOTIATE =                          0x72
var SMB_COM_SESSION_SETUP_ANDX =                 0x73
var SMB_COM_LOGOFF_ANDX =                        0x74
var SMB_COM_TREE_CONNECT_ANDX =                  0x75
var SMB_COM_SECURITY_PACKAGE_ANDX =              0x7E
var SMB_COM_QUERY_INFORMATION_DISK =             0x80
var SMB_COM_SEARCH =                             0x81
var SMB_COM_FIND =                               0x82
var SMB_COM_FIND_UNIQUE =                        0x83
var SMB_COM_QUERY_INFORMATION2 =                 0x23
var SMB_COM_LOCKING_ANDX =                       0x24
var SMB_COM_TRANSACTION2 =                      0x32
var SMB_COM_TRANSACTION2_SECONDARY =             0x33
var SMB_COM_FIND_CLOSE2 =                        0x34
var SMB_COM_FIND_NOTIFY_CLOSE =                  0x35
var SMB_COM_NT_TRANSACT =                        0xA0
var SMB_COM_NT_TRANSACT_SECONDARY =              0xA1
var SMB_COM_NT_CREATE_ANDX =                     0xA2
var SMB_COM_NT_CANCEL =                          0xA4
var SMB_COM_NT_RENAME =                          0xA5
var SMB_COM_OPEN_PRINT_FILE =                    0xC0
var SMB_COM_WRITE_PRINT_FILE =                   0xC1
var SMB_COM_CLOSE_PRINT_FILE =                   0xC2
var SMB_COM_GET_PRINT_QUEUE =                    0xC3
var SMB_COM_READ_BULK =                          0xD8
var SMB_COM_WRITE_BULK =                         0xD9
var SMB_COM_WRITE_BULK_DATA =                    0xDA
var SMB_COM_NO_ANDX_COMMAND =                    0xFF
var SMB_COM_INVALID =                            0xFE

// Flags
var SMB2_FLAGS_SERVER_TO_REDIR =            0x00000001

var SMB2_FLAGS_ASYNC_COMMAND =              0x00000002

var SMB2_FLAGS_RELATED_OPERATIONS =         0x00000004

var SMB2_FLAGS_SIGNED =                     0x00000008

var SMB2_FLAGS_PRIORITY_MASK =              0x00000070

var SMB2_FLAGS_DFS_OPERATIONS =             0x10000000

var SMB2_FLAGS_REPLAY_OPERATION =           0x20000000

// SMB2 command types
var SMB2_NEGOTIATE =                        0x0000
var SMB2_SESSION_SETUP =                    0x0001
var SMB2_LOGOFF =                           0x0002
var SMB2_TREE_CONNECT =                     0x0003
var SMB2_TREE_DISCONNECT =                  0x0004
var SMB2_CREATE =                           0x0005
var SMB2_CLOSE =                            0x0006
var SMB2_FLUSH =                            0x0007
var SMB2_READ =                             0x0008
var SMB2_WRITE =                            0x0009
var SMB2_LOCK =                             0x000A
var SMB2_IOCTL =                            0x000B
var SMB2_CANCEL =                           0x000C
var SMB2_ECHO =                             0x000D
var SMB2_QUERY_DIRECTORY =                  0x000E
var SMB2_CHANGE_NOTIFY =                    0x000F
var SMB2_QUERY_INFO =                       0x0010
var SMB2_SET_INFO =                         0x0011
var SMB2_OPLOCK_BREAK =                     0x0012


// NT status severity values
val NT_STATUS_SUCCESS: Int =                 0 // Success
/**
 * These severity values are compared against the top two bits of a status, not against the full
 * status code.
 */
val NT_STATUS_INFORMATION: Int =             1 // Informational
val NT_STATUS_WARNING: Int =                 2 // Warning
val NT_STATUS_ERROR: Int =                   3 // Failure

//hex status codes
val NT_STATUS_ACCESS_DENIED: Int =           0xC0000022.toInt()
/**
 * Full 32-bit codes, compared whole against the header Status. toInt() wraps them to negative
 * Ints; for example, 0xC000000D becomes -1073741811.
 */
val NT_STATUS_INVALID_PARAMETER: Int =       0xC000000D.toInt()
val NT_STATUS_LOGON_FAILURE: Int            =0xC000006D.toInt()
val NT_STATUS_BAD_NETWORK_NAME: Int         =0xC00000CC.toInt()
val NT_STATUS_LOGON_TYPE_NOT_GRANTED: Int   =0xC000015B.toInt()
val NT_STATUS_BUFFER_OVERFLOW: Int          =0x80000005.toInt()

val SMB2_NEGOTIATE_SIGNING_ENABLED =          0x0001
val SMB2_NEGOTIATE_SIGNING_REQUIRED =         0x0002

// SMB negotiate dialects
val SMB_NEGOTIATE_PROTOCOL_DIALECT_LM012 = "NT LM 0.12"
val SMB_NEGOTIATE_PROTOCOL_DIALECT_SMB_2002 = "SMB 2.002"
val SMB_NEGOTIATE_PROTOCOL_DIALECT_SMB23_ANY = "SMB 2.???"
