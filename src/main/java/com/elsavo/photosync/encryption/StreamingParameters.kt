/*
 * Mutable holder for read window and size values, all defaulting to zero.
 */
package com.elsavo.photosync.encryption

class StreamingParameters(
        var readOffset: Long = 0,
        var readLength: Int = 0,
        var blockCorrection: Long = 0,
        var encryptedSize: Long = 0,
        var unencryptedSize: Long = 0
)
