/*
 * Pairs a nullable byte buffer with a Long size, both mutable.
 */
package com.elsavo.libsmb2

class SMBDataChunk {
    var buf: ByteArray? = null
    var size: Long = 0
}
