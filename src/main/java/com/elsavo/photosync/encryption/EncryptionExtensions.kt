/*
 * Reads a service configuration's client-side encryption settings from PhotoSyncPrefs through
 * extension functions on ServiceConfiguration. The integer under pref_key_client_side_encryption
 * selects the scheme: 1 means rclone crypt, 2 means OpenSSL, and any other value means none. Most
 * rclone and OpenSSL accessors check this value first and fall back to null, false, an empty
 * string or EncryptionFilenameNone. Stored passwords and the salt are kept encrypted and are
 * decrypted with the configuration's cryptoPassword on each read.
 */
package com.elsavo.photosync.encryption

import com.elsavo.extensions.decryptWithPassword
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.PhotoSyncPrefs

/**
 * Builds a readable summary that shows the password in plain text, and the salt too if salting is
 * on. Unlike the accessors below, it reads the rclone preferences without checking that rclone
 * encryption is selected.
 */
fun ServiceConfiguration.clientSideEncryptionrCloneAsTxt(): String {
    val header =
        "Rclone Crypt Configuration for $configurationIdentifier\n" +
                "==================================\n\n" +
                "Password: ${
                    PhotoSyncPrefs.getStringPreference(
                        this,
                        "PREF_KEY_RCLONE_PASSWORD",
                        ""
                    ).decryptWithPassword(cryptoPassword)
                }\n" +
                (if (PhotoSyncPrefs.getBooleanPreference(
                        this,
                        "PREF_KEY_RCLONE_USE_SALT",
                        false
                    )
                )
                    "Salt: ${
                        PhotoSyncPrefs.getStringPreference(
                            this,
                            "PREF_KEY_RCLONE_SALT",
                            ""
                        ).decryptWithPassword(cryptoPassword)
                    }\n"
                else
                    "")
    // An unset preference defaults to 2, so an unset value and any value other than 0 or 1 both
    // show as Encrypt.
    val encryptFilenames = when (
        PhotoSyncPrefs.getIntPreference(
            this,
            "PREF_KEY_RCLONE_ENCRYPT_FILENAMES",
            2
        )
    ) {
        0 -> "No"
        1 -> "Yes (Obfuscate)"
        else -> "Yes (Encrypt)"
    }
    val encryptDirectoryNames = PhotoSyncPrefs.getBooleanPreference(
        this,
        "PREF_KEY_RCLONE_ENCRYPT_FOLDERNAMES",
        true
    )
    return header +
            "Encrypt Filenames: $encryptFilenames\n" +
            "Encrypt Directory Names: ${if (encryptDirectoryNames) "Yes" else "No"}\n"
}

/**
 * Uses the same 0/1/other mapping as the text summary, but a configuration not using rclone always
 * gets EncryptionFilenameNone.
 */
fun ServiceConfiguration.filenameEncryptionMode(): EncryptionFilenameMode {
    return if (usesRcloneEncryption()) {
        when (
            PhotoSyncPrefs.getIntPreference(
                this,
                "PREF_KEY_RCLONE_ENCRYPT_FILENAMES",
                2
            )
        ) {
            0 -> EncryptionFilenameMode.EncryptionFilenameNone
            1 -> EncryptionFilenameMode.EncryptionFilenameObfuscate
            else -> EncryptionFilenameMode.EncryptionFilenameEncrypt
        }
    } else {
        EncryptionFilenameMode.EncryptionFilenameNone
    }
}

fun ServiceConfiguration.encryptDirectoryNames(): Boolean = if (usesRcloneEncryption()) {
    PhotoSyncPrefs.getBooleanPreference(
        this,
        "PREF_KEY_RCLONE_ENCRYPT_FOLDERNAMES", true
    )
} else {
    false
}

fun ServiceConfiguration.usesClientSideEncryption(): Boolean {
    val clientSideEncryption = PhotoSyncPrefs.getIntPreference(
        this,
        "pref_key_client_side_encryption", 0
    )
    // The default 0 and any unknown value both count as no client-side encryption.
    return clientSideEncryption == 1 || clientSideEncryption == 2
}

fun ServiceConfiguration.usesRcloneEncryption(): Boolean {
    val clientSideEncryption = PhotoSyncPrefs.getIntPreference(
        this,
        "pref_key_client_side_encryption", 0
    )
    return clientSideEncryption == 1
}

fun ServiceConfiguration.usesOpensslEncryption(): Boolean {
    val clientSideEncryption = PhotoSyncPrefs.getIntPreference(
        this,
        "pref_key_client_side_encryption", 0
    )
    return clientSideEncryption == 2
}

/**
 * PBKDF2 is off unless it is set, and the iteration count below defaults to 600000 and is read
 * even when PBKDF2 is off.
 */
fun ServiceConfiguration.openSSLEncryptionUsesPBKDF2(): Boolean = PhotoSyncPrefs.getBooleanPreference(
    this,
    "PREF_KEY_OPENSSL_KEY_DERIVATION_USE_PBKDF2", false
)

fun ServiceConfiguration.openSSLEncryptionPBKDF2Iterations(): Int = PhotoSyncPrefs.getIntPreference(
    this,
    "PREF_KEY_OPENSSL_PBKDF2_ITERATIONS", 600000
)

/**
 * The default algorithm name comes from a translated string resource.
 */
fun ServiceConfiguration.openSSLEncryptionHashingAlgorithm(): String = PhotoSyncPrefs.getStringPreference(
    this,
    "PREF_KEY_OPENSSL_HASHING_ALGORITHM", R.string.sha256.resourceTranslation()
)

/**
 * The two mode checks exclude each other, so at most one password applies, and with neither the
 * result is null.
 */
fun ServiceConfiguration.encryptionPassword(): String? = when {
    usesRcloneEncryption() -> rclonePassword()
    usesOpensslEncryption() -> opensslPassword()
    else -> null
}

fun ServiceConfiguration.rclonePassword(): String? = if (usesRcloneEncryption()) {
    PhotoSyncPrefs.getStringPreference(
        this,
        "PREF_KEY_RCLONE_PASSWORD", ""
    ).decryptWithPassword(cryptoPassword)
} else {
    null
}

fun ServiceConfiguration.opensslPassword(): String? = if (usesOpensslEncryption()) {
    PhotoSyncPrefs.getStringPreference(
        this,
        "PREF_KEY_OPENSSL_PASSWORD", ""
    ).decryptWithPassword(cryptoPassword)
} else {
    null
}

/**
 * Defaults to enc when unset, and is an empty string when OpenSSL is not selected.
 */
fun ServiceConfiguration.opensslFilenameExtension(): String = if (usesOpensslEncryption()) {
    PhotoSyncPrefs.getStringPreference(
        this,
        "PREF_KEY_OPENSSL_FILE_NAME_EXTENSION",
        "enc"
    )
} else {
    ""
}

/**
 * A stored salt is ignored and the result is null unless rclone is selected and the use-salt flag
 * is true.
 */
fun ServiceConfiguration.rcloneSalt(): String? = if (usesRcloneEncryption() &&
    PhotoSyncPrefs.getBooleanPreference(
        this,
        "PREF_KEY_RCLONE_USE_SALT", false
    )
) {
    PhotoSyncPrefs.getStringPreference(
        this,
        "PREF_KEY_RCLONE_SALT", ""
    ).decryptWithPassword(cryptoPassword)
} else {
    null
}
