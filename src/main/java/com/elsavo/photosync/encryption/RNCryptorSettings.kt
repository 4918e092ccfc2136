/*
 * Mutable holder for block and IV sizes, HMAC parameters, and two key-derivation settings objects.
 */
package com.elsavo.photosync.encryption

class RNCryptorSettings {
    var blockSize: Long = 0
    var IVSize: Long = 0
    var HMACAlgorithm = 0
    var HMACLength: Long = 0
    var keySettings = RNCryptorKeyDerivationSettings()
    var HMACKeySettings = RNCryptorKeyDerivationSettings()

    companion object
}
