/*
 * Lets the user choose MD5 or SHA256 as the key-derivation hashing algorithm for OpenSSL
 * client-side encryption, and reports the choice back when the screen closes. The starting choice
 * arrives in the fragment arguments and is kept in configHashingAlgorithm. Each entry's click
 * handler then overwrites that value. The entries are created in defaultScope, and each is
 * attached to the screen through uiScope. On close, the fragment stops being the activity's close
 * listener and sends the chosen value in a Bundle to the return listener.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import kotlinx.coroutines.launch

/**
* Displays the available hashing algorithms for the client-side OpenSSL encryption to the user
*/
class ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationHashingAlgorithmFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {

    /**
     * Holds the choice as its translated display string, such as the text of R.string.md5. That
     * same string is compared against when marking entries and is what gets returned; it defaults
     * to the SHA256 text.
     */
    protected var configHashingAlgorithm: String = resourceTranslation(R.string.sha256)

    protected var hashingSHA256Pref: CustomSelectablePreference? = null
    protected var hashingMD5Pref: CustomSelectablePreference? = null


    companion object {

        val TAG: String = "ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationHashingAlgorithmFragment"

        private const val PREF_KEY_SHA256 = "PREF_KEY_SHA256"
        private const val PREF_KEY_MD5 = "PREF_KEY_MD5"
    }


    /**
     * Clears itself as the activity's close listener first, then sends the current choice under
     * the configuration fragment's hashing-algorithm key.
     */
    override fun onFragmentClose(): Boolean {
        activity?.let {
            (it as SettingsActivity).setFragmentCloseListener(null)
        }

        val bundle = Bundle()
        bundle.putString(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_HASHING_ALGORITHM, configHashingAlgorithm)
        returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(bundle)

        return true
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        arguments?.let {
            // A missing key falls back to the SHA256 string, the same value as the field default.
            configHashingAlgorithm = it.getString(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_HASHING_ALGORITHM, resourceTranslation(R.string.sha256))
        }

        // createPreferenceHierarchy only builds when root is still null, so the screen is created
        // once and then reused.
        this.preferenceScreen = createPreferenceHierarchy()
        allowDividerAfterLastItem = false
    }

    /**
     * Add all available settings to the PreferenceFragment
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        // Root
        if (root == null) {
            // With no activity attached, root stays null and null is returned as the screen.
            activity?.let { activity ->
                root = preferenceManager.createPreferenceScreen(activity)
                root?.let {
                    addEntries(it)
                    populateSettings()
                }
            }
        }

        return root
    }

    override fun populateSettings() {
        // We don't need it
    }

    /**
     * Add views for the Settings
     *
     * @param screen the PreferenceScreen where to add Settings to
     */
    override fun addEntries(screen: PreferenceScreen) {
        // Building runs in defaultScope while every addPreference is handed to uiScope, so the
        // entries can appear after this method has returned.
        defaultScope.launch {
            activity?.let { activity ->
                serviceConfiguration?.let {
                    // Clearing first keeps a repeated call from adding the category and entries
                    // twice.
                    screen.removeAll()

                    // HASHING ALGORITHM
                    var pref: CustomPreferenceCategory = CustomPreferenceCategory(activity)
                    pref.setTitle(R.string.hasing_algorithm)
                    uiScope.launch {
                        screen.addPreference(pref)
                    }

                    hashingMD5Pref = CustomSelectablePreference(activity).also {
                        it.key = customizeKey(PREF_KEY_MD5)
                        it.title = resourceTranslation(R.string.md5)
                        // The mark follows configHashingAlgorithm. For example, an argument equal
                        // to the MD5 text marks MD5 and hides the SHA256 mark. A value matching
                        // neither string leaves both entries unmarked.
                        if (configHashingAlgorithm == resourceTranslation(R.string.md5)) {
                            it.showSelection()
                        } else {
                            it.hideSelection()
                        }

                        it.setOnClickListener {
                            removePreferenceSelection(screen)
                            hashingMD5Pref?.showSelection()
                            // A click changes only the in-memory choice; nothing is saved here,
                            // and onFragmentClose is what reports it.
                            configHashingAlgorithm = resourceTranslation(R.string.md5)
                        }
                    }
                    uiScope.launch {
                        hashingMD5Pref?.let {
                            screen.addPreference(it)
                        }
                    }

                    hashingSHA256Pref = CustomSelectablePreference(activity).also {
                        it.key = customizeKey(PREF_KEY_SHA256)
                        it.title = resourceTranslation(R.string.sha256)
                        if (configHashingAlgorithm == resourceTranslation(R.string.sha256)) {
                            it.showSelection()
                        } else {
                            it.hideSelection()
                        }

                        it.setOnClickListener {
                            removePreferenceSelection(screen)
                            hashingSHA256Pref?.showSelection()
                            // Same pattern as the MD5 entry, so whichever entry was clicked last
                            // is the value returned on close.
                            configHashingAlgorithm = resourceTranslation(R.string.sha256)
                        }
                    }
                    uiScope.launch {
                        hashingSHA256Pref?.let {
                            screen.addPreference(it)
                        }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast requires the host to be a SettingsActivity; being registered is what lets the
        // activity call onFragmentClose.
        activity?.let {
            (it as SettingsActivity).setFragmentCloseListener(this)
        }
        // Registered here and again in onResume, and removed in onPause; the handler does nothing.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.openssl_options), true, false, true)
    }

    /**
     * Reapplies the action bar when this fragment comes back to the top of the back stack,
     * matching what onResume does.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume so that no change callbacks arrive while paused.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // We don't need it
    }
}
