/*
 * Joins bytes as two-digit lowercase hex, so byte 10 becomes "0a".
 */
package com.elsavo.photosync.services.s3

object Hex {
    fun hex(data: ByteArray): String {
        return data.joinToString(separator = "") {
             String.format("%02x", it)
        }
    }
}
