package com.elsavo.libsmb2

import com.elsavo.photosync.PhotoSyncApp
import java.io.ByteArrayOutputStream
import java.net.Socket
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.internal.Util
import okio.Okio
import org.apache.log4j.Logger

/**
 * Contains SMB1/2 protocol negotiation functionality
 */
class SMBProtocolNegotiation(private val host: String, private val port: Int, private val uuid: UUID?) {

    /**
     * Runs a second SMB2-only negotiate round on an already open socket and reports the dialect or
     * an error. The socket is closed on every path, including when the listener is null.
     */
    private fun negotiateSMB2(socket: Socket, listener: SMBNegotiationListener?) {
        try {
            val bufSource = Okio.buffer(Okio.source(socket))
            val bufSink = Okio.buffer(Okio.sink(socket))

            val requestData = SMB2NegotiationRequest.getRequest(uuid)

            // The 2-second limit is set on the sink, so it bounds the request write.
            bufSink.timeout().timeout(2, TimeUnit.SECONDS)
            bufSink.write(requestData)
            bufSink.flush()

            val out = ByteArrayOutputStream()
            val headerSink = Okio.buffer(Okio.sink(out))

            // Skips the 4-byte transport length prefix that comes before every SMB message.
            bufSource.skip(4)
            // Peeks so the signature stays in the buffer and becomes the first bytes of the
            // 64-byte header.
            val isSMB2 = bufSource.peek().readByteString(4).hex() == "fe534d42"
            if (isSMB2.not()) {
                listener?.onSMBNegotiationError(java.lang.Error("Unknown protocol"))
                return
            }
            headerSink.write(bufSource, 64L)
            headerSink.flush()
            val headerData = out.toByteArray()
            val header = SMB2Header(headerData)
            if (header.isValid.not()) {
                listener?.onSMBNegotiationError(java.lang.Error("Invalid SMB2 header"))
                return
            }

            if (header.command != SMB2_NEGOTIATE) {
                listener?.onSMBNegotiationError(java.lang.Error("Mismatching command"))
                return
            }

            val negotiationResponse = SMB2NegotiationResponse(bufSource)
            if (negotiationResponse.isValid) {
                // 0x02FF is the SMB2 wildcard dialect revision
                if (negotiationResponse.dialectRevision != 0x02FF) {
                    listener?.onSMBNegotiationSuccess(negotiationResponse.dialect)
                } else {
                    listener?.onSMBNegotiationError(java.lang.Error("Invalid dialect revision"))
                }
            } else {
                listener?.onSMBNegotiationError(java.lang.Error("Invalid negotiation response"))
            }
        } catch (ex: Exception) {
            listener?.onSMBNegotiationError(java.lang.Error(ex.localizedMessage))
        } finally {
            Util.closeQuietly(socket)
        }
    }

    /**
     * Sends an SMB1 negotiate and classifies the reply by its signature. An SMB2 dialect is
     * reported directly. The 0x02FF wildcard triggers a follow-up SMB2 round. An SMB1 reply
     * reports "smb1". Once created, the socket is closed on every path.
     */
    fun negotiate(listener: SMBNegotiationListener?) {
        var socket: Socket
        try {
            socket = Socket(host, port)
        } catch (ex: Exception) {
            listener?.onSMBNegotiationError(java.lang.Error("Socket creation: " + ex.localizedMessage))
            return
        }

        // Progress marker appended to exception messages. The SMB1 and SMB2 branches reuse values
        // 15 to 19, so a marker alone does not tell which branch failed.
        var line = 1
        try {
            val requestSMB = SMBMessage(SMB_COM_NEGOTIATE)

            line = 2
            val bufSource = Okio.buffer(Okio.source(socket))
            line = 3
            val bufSink = Okio.buffer(Okio.sink(socket))

            line = 4
            bufSink.timeout().timeout(2, TimeUnit.SECONDS)
            line = 5
            bufSink.write(requestSMB.request)
            line = 6
            bufSink.flush()

            line = 7
            val header = ByteArrayOutputStream()
            line = 8
            val headerSink = Okio.buffer(Okio.sink(header))
            line = 9
            val headerMetadata = ByteArrayOutputStream()
            line = 10
            val headerMetadataSink = Okio.buffer(Okio.sink(headerMetadata))
            line = 11
            val datainfo = ByteArrayOutputStream()
            line = 12
            val datainfoSink = Okio.buffer(Okio.sink(datainfo))

            /**
             * Reading the response
             */

            line = 13
            bufSource.skip(4)
            line = 14
            // Peeked, not consumed, because the signature is part of the header copied below.
            val signature = bufSource.peek().readByteString(4)
            val isSMB2 = signature.hex() == "fe534d42"

            if (isSMB2) {
                line = 15
                Logger.getLogger("SMBProtocolNegotiation").debug(PhotoSyncApp.logInfo + "SMB2 response")

                // The SMB2 header is 64 bytes, and the negotiate response body follows it
                // directly.
                headerSink.write(bufSource, 64L)
                line = 16
                headerSink.flush()

                line = 17
                val headerData = header.toByteArray()
                val headerSMB2 = SMB2Header(headerData)
                line = 18
                if (!headerSMB2.isValid) {
                    listener?.onSMBNegotiationError(java.lang.Error("Invalid SMB2 header"))
                    return
                }

                if (headerSMB2.command != SMB2_NEGOTIATE) {
                    listener?.onSMBNegotiationError(java.lang.Error("Mismatching command"))
                    return
                }

                val negotiationResponse = SMB2NegotiationResponse(bufSource)
                line = 19
                if (negotiationResponse.isValid) {
                    // 0x02FF is the SMB2 wildcard dialect revision, so a plain SMB2 negotiation follows
                    if (negotiationResponse.dialectRevision != 0x02FF) {
                        listener?.onSMBNegotiationSuccess(negotiationResponse.dialect)
                        return
                    } else {
                        // Without a listener the result could not be reported, so the follow-up
                        // round is skipped.
                        if (listener != null) {
                            // negotiateSMB2 closes the socket itself. The finally block below
                            // closes it again, which closeQuietly tolerates.
                            negotiateSMB2(socket, listener)
                        }
                        return
                    }
                } else {
                    listener?.onSMBNegotiationError(java.lang.Error("Invalid negotiation response"))
                    return
                }
            }

            val isSMB1 = signature.hex() == "ff534d42"
            if (isSMB1) {
                line = 15
                Logger.getLogger("SMBProtocolNegotiation").debug(PhotoSyncApp.logInfo + "SMB1 response")

                // The SMB1 header is 32 bytes.
                headerSink.write(bufSource, 32L)
                line = 16
                headerSink.flush()
                line = 17
                val headerData = header.toByteArray()
                val headerSMB = SMBHeader(headerData)

                line = 18
                if (!headerSMB.isValid) {
                    // Probably an invalid SMB
                    listener?.onSMBNegotiationError(java.lang.Error("Invalid SMB header"))
                    return
                }

                // This exact status is rejected before the top bits are examined.
                if (headerSMB.status == 0x00010002) {
                    listener?.onSMBNegotiationError(java.lang.Error("Client error"))
                    return
                }

                // Keeps only bits 31-30 of the status. The mask also removes sign extension from
                // shr, e.g. 0xC0000000 gives 3 and 0 gives 0.
                val status = headerSMB.status shr 30 and 3

                line = 19
                if (status != NT_STATUS_SUCCESS) {
                    if (status == NT_STATUS_BAD_NETWORK_NAME) {
                        listener?.onSMBNegotiationError(java.lang.Error("Bad Network Name"))
                    } else if (status == NT_STATUS_ACCESS_DENIED) {
                        listener?.onSMBNegotiationError(java.lang.Error("Access Denied"))
                    } else if (status == NT_STATUS_LOGON_FAILURE) {
                        listener?.onSMBNegotiationError(java.lang.Error("Logon Failure"))
                    } else if (status == NT_STATUS_LOGON_TYPE_NOT_GRANTED) {
                        listener?.onSMBNegotiationError(java.lang.Error("Logon Type Not Granted"))
                    } else if (status == NT_STATUS_INVALID_PARAMETER) {
                        listener?.onSMBNegotiationError(java.lang.Error("Invalid Parameter"))
                    } else {
                        // Prints the 2-bit value from above, not the full status.
                        listener?.onSMBNegotiationError(java.lang.Error(String.format("NT_STATUS %08X", status)))
                    }
                    return
                }

                if (headerSMB.command != SMB_COM_NEGOTIATE) {
                    listener?.onSMBNegotiationError(java.lang.Error("Mismatching command"))
                    return
                }

                // Peeked so the count byte is copied along with the words: wordCount*2+1 bytes,
                // e.g. 17 words give 35 bytes.
                val wordCount = bufSource.peek().readByte().toInt()
                line = 20
                headerMetadataSink.write(bufSource, (wordCount * 2 + 1).toLong())
                line = 21
                headerMetadataSink.flush()

                line = 22
                // 16-bit little-endian byte count. The +2 copies the count field together with the
                // data.
                val byteCount = bufSource.peek().readShortLe().toInt()
                line = 23
                datainfoSink.write(bufSource, (byteCount + 2).toLong())
                line = 24
                datainfoSink.flush()

                line = 26
                // 17 parameter words is the NT LAN Manager response layout; any other count uses
                // the basic parser.
                val negotiationResponse: SMBNegotiationResponse = if (wordCount == 0x11) {
                    SMBNegotiationResponseNTLANManager(headerMetadata.toByteArray(), datainfo.toByteArray())
                } else {
                    SMBNegotiationResponse(headerMetadata.toByteArray(), datainfo.toByteArray())
                }

                line = 27
                if (negotiationResponse.isError) {
                    listener?.onSMBNegotiationError(java.lang.Error("Invalid size"))
                    return
                }

                listener?.onSMBNegotiationSuccess("smb1")
                return
            }

            // Reached when neither the SMB2 nor the SMB1 signature matched.
            line = 15
            listener?.onSMBNegotiationError(java.lang.Error("Unknown protocol"))

        } catch (ex: Exception) {
            listener?.onSMBNegotiationError(java.lang.Error(ex.localizedMessage + " in line " + line))
        } finally {
            Util.closeQuietly(socket)
        }

    }
}
