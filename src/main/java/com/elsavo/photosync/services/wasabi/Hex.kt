/*
 * Encodes bytes as lowercase hex, two digits per byte; masking keeps negative bytes positive.
 */
package com.elsavo.photosync.services.wasabi

object Hex {
    fun hex(data: ByteArray): String {
        return data.joinToString(separator = "") { "%02x".format(it.toInt() and 255) }
    }
}
