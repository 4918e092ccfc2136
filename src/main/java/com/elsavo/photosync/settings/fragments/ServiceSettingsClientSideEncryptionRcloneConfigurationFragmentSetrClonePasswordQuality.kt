/*
 * Rates the rclone password and shows the result on the password generation preference's quality
 * indicator.
 */
package com.elsavo.photosync.settings.fragments

import com.elsavo.extensions.PasswordStrength
import com.elsavo.extensions.passwordStrength

fun ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.setrClonePasswordQuality(value: String) {
    // An empty password is not rated and shows no quality.
    if (value.isEmpty()) {
        rCloneGeneratePasswordPref?.setQualityNone()
    } else {
        when (value.passwordStrength()) {
            PasswordStrength.VERY_WEAK -> rCloneGeneratePasswordPref?.setQualityVeryWeak()
            PasswordStrength.WEAK -> rCloneGeneratePasswordPref?.setQualityWeak()
            PasswordStrength.REASONABLE -> rCloneGeneratePasswordPref?.setQualityFair()
            // After the strong case, any remaining strength shows as very strong; if the
            // preference is null, nothing changes.
            PasswordStrength.STRONG -> rCloneGeneratePasswordPref?.setQualityStrong()
            else -> rCloneGeneratePasswordPref?.setQualityVeryStrong()
        }
    }
}
