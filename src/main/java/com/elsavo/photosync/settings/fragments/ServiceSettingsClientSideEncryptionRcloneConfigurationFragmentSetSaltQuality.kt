/*
 * Maps the salt's password strength onto the quality indicator of the salt generation preference.
 */
package com.elsavo.photosync.settings.fragments

import com.elsavo.extensions.PasswordStrength
import com.elsavo.extensions.passwordStrength

fun ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.setSaltQuality(value: String) {
    // An empty salt is not rated and shows no quality.
    if (value.isEmpty()) {
        rCloneGenerateSaltPref?.setQualityNone()
    } else {
        when (value.passwordStrength()) {
            PasswordStrength.VERY_WEAK -> rCloneGenerateSaltPref?.setQualityVeryWeak()
            PasswordStrength.WEAK -> rCloneGenerateSaltPref?.setQualityWeak()
            PasswordStrength.REASONABLE -> rCloneGenerateSaltPref?.setQualityFair()
            // After the strong case, any remaining strength falls through to very strong.
            PasswordStrength.STRONG -> rCloneGenerateSaltPref?.setQualityStrong()
            else -> rCloneGenerateSaltPref?.setQualityVeryStrong()
        }
    }
}
