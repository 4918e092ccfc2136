/*
 * Handles a click that opens the key-derivation settings screen, but only during initial
 * configuration; otherwise the click does nothing. It copies the field contents into the fragment,
 * packs the PBKDF2 flag, iteration count and hashing algorithm into a Bundle, and pushes the
 * key-derivation fragment through the SettingsActivity. When that fragment returns, its bundle is
 * written back into the same fragment fields and the screen is rebuilt from them.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener

import org.apache.log4j.Logger

class OpenSSLKeyDerivationClickListener(
    private val fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment,
    private val attachedActivity: FragmentActivity?,
    private val screen: PreferenceScreen
    ) : View.OnClickListener {
    override fun onClick(view: View?) {
        try {
            if (fragment.isInitialConfiguration) {
                // assignFieldContents runs before the Bundle is built, so any config values it
                // sets are the ones sent to the key-derivation fragment.
                fragment.assignFieldContents()
                if (view != null) { fragment.hideSoftKeyboard(view) }
                val params = Bundle()
                params.putBoolean(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_USE_PBKDF2, fragment.configKeyDerivationPBKDF2)
                params.putInt(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_PBKDF2_ITERATIONS, fragment.configPBKDF2Iterations)
                params.putString(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_HASHING_ALGORITHM, fragment.configHashingAlgorithm)
                (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
                    ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment::class.java.getName(),
                    params,
                    object : ReturnFromPreferenceFragmentListener { override fun onReturnFromPreferenceFragment(params: Bundle?) {
                        // A null result bundle leaves the fragment's values and the screen
                        // untouched.
                        if (params != null) {
                            // Missing keys fall back to PBKDF2 on, 600000 iterations and the
                            // translated sha256 string resource.
                            fragment.configKeyDerivationPBKDF2 = params.getBoolean(
                                ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_USE_PBKDF2, true)
                            fragment.configPBKDF2Iterations = params.getInt(
                                ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_PBKDF2_ITERATIONS,
                                600000
                            )
                            fragment.configHashingAlgorithm = params.getString(
                                ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_HASHING_ALGORITHM,
                                R.string.sha256.resourceTranslation()
                            )
                            // addEntries comes before populateSettings, so settings are filled
                            // into the entries just added to the screen.
                            fragment.addEntries(screen)
                            fragment.populateSettings()
                        }
                    } }
                )
                return
            }
        } catch (e: NullPointerException) {
            // A null attachedActivity makes the cast to SettingsActivity throw
            // NullPointerException, which lands here; it is logged under the fragment's tag and
            // the click is dropped.
            Logger.getLogger(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.TAG)
                .error(PhotoSyncApp.INSTANCE.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment: "))
            return
        }
    }
}
