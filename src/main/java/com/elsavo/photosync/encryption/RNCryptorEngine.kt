/*
 * Takes an operation name, settings, a key and an IV; addData and finishWithError both return
 * null.
 */
package com.elsavo.photosync.encryption

@OptIn(ExperimentalUnsignedTypes::class)
class RNCryptorEngine(operation: String, settings: RNCryptorSettings, key: UByteArray, iv: UByteArray) {
    fun addData(data: UByteArray): UByteArray? {
        return null
    }

    fun finishWithError(): UByteArray? {
        return null
    }
}
