/*
 * Handles taps on the client-side encryption setting: it first checks for premium access, then
 * reads the config's encryption status to pick where to go. Status 1 or 2 requires authentication
 * first, either through a BiometricPrompt with a status-specific callback or through
 * PasscodeActivity with the stored passcode, whose result returns through the fragment's
 * enterPasscodeContract. Any other status opens the introduction fragment inside SettingsActivity.
 * Without premium and without encryption already in use, the premium upgrade screen is shown
 * instead.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View

import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.clientSideEncryptionPasscode
import com.elsavo.extensions.clientSideEncryptionStatus
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.useBiometrics
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.activities.PasscodeActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.usesClientSideEncryption
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity

import org.apache.log4j.Logger

/**
 * onClick callback when the add setting button of client-side encryption has been clicked.
 */
internal class ClientSideEncryptionAddClickListener(private val config: ServiceConfiguration, private val fragment: ServiceSettingsFragment, private val attachedActivity: FragmentActivity?) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Either premium flag is enough, and a config that already uses client-side encryption
        // stays reachable even without premium.
        if (PhotoSyncPrefs.billingHelper().hasPremium || PhotoSyncPrefs.billingHelper().hasPremiumCross || config.usesClientSideEncryption()) {
            // The status is read once and compared only with 1 and 2; any other value, for example
            // 0, falls through to the introduction fragment.
            val clientSideEncryptionStatus = config.clientSideEncryptionStatus()
            if (clientSideEncryptionStatus != 1) {
                if (clientSideEncryptionStatus != 2) {
                    // A NullPointerException from the cast or the push is logged and the tap does
                    // nothing further.
                    try {
                        (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsClientSideEncryptionIntroductionFragment::class.java.name, null)
                    } catch (e: NullPointerException) {
                        // The message is prefixed with the app's log info and names the fragment
                        // that failed to open.
                        Logger.getLogger(ServiceSettingsFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ServiceSettingsClientSideEncryptionIntroductionFragment: "))
                    }
                } else {
                    // This branch matches the status 1 branch below except for the callback, which
                    // is ServiceSettingsOpenSSLAuthCallback here. Changes to one branch should
                    // be made to the other as well.
                    if (config.useBiometrics()) {
                        // Do biometric login
                        val executor = ContextCompat.getMainExecutor(PhotoSyncApp.getAppContext())
                        // The prompt is tied to the fragment and delivers its result on the main
                        // thread to ServiceSettingsOpenSSLAuthCallback, which is given the
                        // fragment.
                        val biometricPrompt = BiometricPrompt(fragment, executor, ServiceSettingsOpenSSLAuthCallback(fragment))
                        // The androidx builder throws on build() when no negative button text is
                        // set and device credentials are not allowed, so the cancel text is
                        // required here.
                        val promptInfo = BiometricPrompt.PromptInfo.Builder()
                            .setTitle(R.string.biometric_login_for_photosync.resourceTranslation())
                            .setSubtitle(R.string.please_authenticate_to_access_encryption_settings.resourceTranslation())
                            .setNegativeButtonText(R.string.cancel.resourceTranslation())
                            .build()
                        // authenticate returns at once; success, failure or cancel only reach the
                        // callback later.
                        biometricPrompt.authenticate(promptInfo)
                    } else {
                        // this is used to verify if the correct passcode has been entered and lead to the custom security settings
                        val clientSideEncryptionPasscodeIntent = Bundle()
                        clientSideEncryptionPasscodeIntent.putBoolean("simpletoolbar", true)
                        clientSideEncryptionPasscodeIntent.putLong("config", config.id)
                        clientSideEncryptionPasscodeIntent.putString("passcode", config.clientSideEncryptionPasscode())
                        clientSideEncryptionPasscodeIntent.putInt("mode", 5)
                        // The passcode result returns through fragment.enterPasscodeContract; when
                        // attachedActivity is null, nothing is started.
                        attachedActivity?.startTabletAwareActivity(PasscodeActivity::class.java, fragment.enterPasscodeContract, clientSideEncryptionPasscodeIntent)
                    }
                }
            } else {
                // Same as the status 2 branch above, except that the callback here is
                // ServiceSettingsRcloneAuthCallback.
                if (config.useBiometrics()) {
                    // Do biometric login
                    val executor = ContextCompat.getMainExecutor(PhotoSyncApp.getAppContext())
                    // Identical prompt setup, but ServiceSettingsRcloneAuthCallback receives the
                    // outcome for status 1.
                    val biometricPrompt = BiometricPrompt(fragment, executor, ServiceSettingsRcloneAuthCallback(fragment))
                    val promptInfo = BiometricPrompt.PromptInfo.Builder()
                        .setTitle(R.string.biometric_login_for_photosync.resourceTranslation())
                        .setSubtitle(R.string.please_authenticate_to_access_encryption_settings.resourceTranslation())
                        .setNegativeButtonText(R.string.cancel.resourceTranslation())
                        .build()
                    // The outcome is delivered asynchronously to the callback above.
                    biometricPrompt.authenticate(promptInfo)
                } else {
                    // this is used to verify if the correct passcode has been entered and lead to the custom security settings
                    val clientSideEncryptionPasscodeIntent = Bundle()
                    clientSideEncryptionPasscodeIntent.putBoolean("simpletoolbar", true)
                    clientSideEncryptionPasscodeIntent.putLong("config", config.id)
                    clientSideEncryptionPasscodeIntent.putString("passcode", config.clientSideEncryptionPasscode())
                    clientSideEncryptionPasscodeIntent.putInt("mode", 5)
                    // Same launch as in the status 2 branch, with the same extras and result
                    // contract.
                    attachedActivity?.startTabletAwareActivity(PasscodeActivity::class.java, fragment.enterPasscodeContract, clientSideEncryptionPasscodeIntent)
                }
            }
        } else {
            // display premium upgrade screen

            val activity = fragment.getActivity()
            // getActivity() is null when the fragment is not attached, and in that case the tap
            // shows nothing.
            if (activity != null) {
                val params = HashMap<String, Boolean>()
                // The single flag is handed to FeatureLevelActivity as a launch parameter.
                params["request_upgrade_to_premium"] = true
                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity, FeatureLevelActivity::class.java, params)
            }
        }
    }
}
