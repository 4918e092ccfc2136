/*
 * Names the three filename handling modes that filenameEncryptionMode returns.
 */
package com.elsavo.photosync.encryption

enum class EncryptionFilenameMode {
    EncryptionFilenameNone,
    EncryptionFilenameObfuscate,
    EncryptionFilenameEncrypt
}
