/*
 * Stores the raw bytes in data and fills the fields only when exactly 32 bytes are given;
 * otherwise the fields keep their defaults and isValid reports false.
 */
package com.elsavo.libsmb2

import java.io.ByteArrayInputStream
import okio.buffer
import okio.sink
import okio.source

/**
 * Parses an SMB1 header of exactly 32 bytes. Its fields are read little-endian
 * through readIntLe and readShortLe.
 */
class SMBHeader(headerdata:ByteArray) : SMBHeaderBase() {
    var SecurityFeatures:ByteArray = ByteArray(8)
    var Command: Byte = 0
    var Status:Int = 0
    var Flags: Byte = 0
    var Flags2: Short = 0
    var PIDHigh: Short = 0
    var Reserved: Short = 0
    var TID: Short = 0
    var PIDLow: Short = 0
    var UID: Short = 0
    var MID: Short = 0

    override fun isValid(): Boolean {
        if (data.size != 32) return false
        return (protocol.hex() == "ff534d42") // ff "SMB"
    }

    init {
        data = headerdata

        if(data.size == 32) {
            val SMBHeaderSource = ByteArrayInputStream(data).source().buffer()

            // Protocol ID
            protocol = SMBHeaderSource.readByteString(4)

            // After the 4 protocol bytes come Command (1), Status (4), Flags (1), Flags2 and
            // PIDHigh (2 each), SecurityFeatures (8), then Reserved, TID, PIDLow, UID and MID (2
            // each), for a total of 32.
            Command = SMBHeaderSource.readByte()

            Status = SMBHeaderSource.readIntLe()

            Flags = SMBHeaderSource.readByte()

            Flags2 = SMBHeaderSource.readShortLe()

            PIDHigh = SMBHeaderSource.readShortLe()

            SecurityFeatures = SMBHeaderSource.readByteArray(8)

            Reserved = SMBHeaderSource.readShortLe()

            TID = SMBHeaderSource.readShortLe()

            PIDLow = SMBHeaderSource.readShortLe()
            UID = SMBHeaderSource.readShortLe()
            MID = SMBHeaderSource.readShortLe()
        }
    }
}
