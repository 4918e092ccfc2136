/*
 * Runs the hashing-algorithm choice of the OpenSSL key-derivation settings as a round trip through
 * SettingsActivity. The click puts fragment.configHashingAlgorithm into a Bundle under the
 * configuration fragment's PARAMETER_HASHING_ALGORITHM key and pushes the algorithm page with a
 * return listener. When that page returns, the listener writes the chosen value back into the
 * fragment and rebuilds its screen.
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

/**
 * Opens the hashing algorithm page with the current choice and applies the algorithm it returns.
 */
class HashingAlgorithmClickListener(
    private val fragment: ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment,
    private val attachedActivity: FragmentActivity?,
    private val screen: PreferenceScreen
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A null attachedActivity makes the cast throw NullPointerException; it is logged under
        // the key-derivation fragment's TAG and no page opens.
        try {
            val params = Bundle()
            params.putString(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_HASHING_ALGORITHM, fragment.configHashingAlgorithm)
            (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
                ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationHashingAlgorithmFragment::class.java.name,
                params,
                object : ReturnFromPreferenceFragmentListener {
                    override fun onReturnFromPreferenceFragment(params: Bundle?) {
                        // A null result leaves the current algorithm and the screen unchanged.
                        if (params != null) {
                            // If the returned bundle lacks the key, the translated sha256 string
                            // is used.
                            fragment.configHashingAlgorithm = params.getString(
                                ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_HASHING_ALGORITHM,
                                R.string.sha256.resourceTranslation()
                            )
                            // The rows are rebuilt first, so that populateSettings fills the new
                            // rows with the returned algorithm.
                            fragment.addEntries(screen)
                            fragment.populateSettings()
                        }
                    }
                }
            )
        } catch (e: NullPointerException) {
            Logger.getLogger(ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationHashingAlgorithmFragment: "))
        }
    }
}
