package com.elsavo.photosync.settings.fragments

import com.elsavo.extensions.PasswordStrength
import com.elsavo.extensions.passwordStrength
import com.elsavo.photosync.PhotoSyncApp

/**
 * Crypto helpers of the rclone encryption settings. The password quality is one of the
 * PhotoSyncApp.PASSWORD_QUALITY_* levels (weak 0 ... excellent 4), rated from the password's
 * entropy like the OpenSSL settings rate theirs.
 */
class PSCrypto private constructor() {

    fun calculatePasswordQuality(password: String): Long {
        return when (password.passwordStrength()) {
            PasswordStrength.VERY_WEAK -> PhotoSyncApp.PASSWORD_QUALITY_WEAK
            PasswordStrength.WEAK -> PhotoSyncApp.PASSWORD_QUALITY_FAIR
            PasswordStrength.REASONABLE -> PhotoSyncApp.PASSWORD_QUALITY_GOOD
            PasswordStrength.STRONG -> PhotoSyncApp.PASSWORD_QUALITY_VERYGOOD
            PasswordStrength.VERY_STRONG -> PhotoSyncApp.PASSWORD_QUALITY_EXCELLENT
        }
    }

    companion object {
        @JvmField
        val SINGLETON = PSCrypto()
    }
}
