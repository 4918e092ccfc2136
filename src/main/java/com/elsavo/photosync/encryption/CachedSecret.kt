/*
 * Holds a key, IV, salt and password as mutable fields, all empty until assigned.
 */
package com.elsavo.photosync.encryption

@OptIn(ExperimentalUnsignedTypes::class)
class CachedSecret {
    var key: UByteArray = UByteArray(0)
    var IV: UByteArray = UByteArray(0)
    var salt: UByteArray = UByteArray(0)
    var password: String = ""
}
