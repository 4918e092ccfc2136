/*
 * Holds mutable key-derivation parameters that start at zero or false, plus constants for two hash
 * digest codes.
 */
package com.elsavo.photosync.encryption

class RNCryptorKeyDerivationSettings {
    var keySize: Long = 0
    var saltSize: Long = 0
    var pbkdfAlgorithm = 0
    var prf = 0
    var rounds = 0
    var hasV2Password = false
    var usePBKDF2 = false
    var hashDigest = 0

    companion object {
        const val kRNCryptorHashDigestMD5 = 0
        const val kRNCryptorHashDigestSHA256 = 2
    }
}
