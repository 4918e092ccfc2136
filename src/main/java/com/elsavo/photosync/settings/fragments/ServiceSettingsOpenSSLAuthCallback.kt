/*
 * Acts as a biometric prompt callback. After a successful authentication, it opens the OpenSSL
 * client-side encryption configuration screen through the settings activity that hosts the given
 * fragment. Error and failure events are handed to the base callback unchanged.
 */
package com.elsavo.photosync.settings.fragments

import androidx.biometric.BiometricPrompt

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.SettingsActivity

import org.apache.log4j.Logger

class ServiceSettingsOpenSSLAuthCallback(private val fragment: ServiceSettingsFragment) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        super.onAuthenticationError(errorCode, errString)
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        val attachedActivity = fragment.activity
        // The screen opens only while the fragment is attached to an activity and has a non-null
        // service configuration. In any other case, a successful authentication does nothing.
        if (attachedActivity != null && fragment.serviceConfiguration != null) {
            // A NullPointerException from the cast or the push is caught and logged, so it does
            // not leave the callback.
            try {
                (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
                    ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment::class.java.name,
                    null
                )
            } catch (e: NullPointerException) {
                // The logger is looked up only on this error path, under the service settings
                // fragment's tag.
                val logger = Logger.getLogger(
                    ServiceSettingsFragment.TAG
                )
                logger.error(
                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "Cannot open fragment ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment: "
                    )
                )
            }
        }
    }

    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
    }
}
