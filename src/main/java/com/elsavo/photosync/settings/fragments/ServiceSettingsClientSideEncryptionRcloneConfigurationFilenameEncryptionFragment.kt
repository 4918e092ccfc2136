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
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference

class ServiceSettingsClientSideEncryptionRcloneConfigurationFilenameEncryptionFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {

    // 0 = no, 1 = obfuscate, 2 = encrypt
    protected var filenNameEncryption = 2
    /**
     * Each row is kept in a field so its click handler can show its own selection after calling
     * removePreferenceSelection on the screen; every addEntries call replaces these references.
     */
    protected var fileNameEncryptionNoPref: CustomSelectablePreference? = null
    protected var fileNameEncryptionObfuscationPref: CustomSelectablePreference? = null
    protected var fileNameEncryptionYesPref: CustomSelectablePreference? = null
    /**
     * The title of this block always matches the current mode, both when the screen is built and
     * after each click.
     */
    protected var encryptionDescriptionPref: CustomTextblockPreference? = null

    /**
     * Clears the activity's close listener before reporting, then stores the mode under the parent
     * fragment's PARAMETER_FILENAME_ENCRYPTION key; if returnFromPrefFragmentListener is null the
     * choice is not passed on.
     */
    override fun onFragmentClose(): Boolean {
        activity?.let { (it as SettingsActivity).setFragmentCloseListener(null) }

        val data = Bundle()
        data.putInt(ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.PARAMETER_FILENAME_ENCRYPTION, filenNameEncryption)
        returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(data)

        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The configuration has to be set before the screen is built, because addEntries and
        // populateSettings do nothing while getServiceConfiguration() returns null.
        setServiceConfiguration(PhotoSyncApp.INSTANCE.getSettingsServiceConfiguration())

        arguments?.let {
            // A missing key falls back to 2, the same as the field's initial value, so both
            // missing arguments and a missing key start on encrypt.
            filenNameEncryption = it.getInt(ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.PARAMETER_FILENAME_ENCRYPTION, 2)
        }

        preferenceScreen = createPreferenceHierarchy()
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        // The screen is built only once and later calls return the same root; with no activity
        // attached, root stays null and null is returned.
        if (root == null) {
            activity?.let {
                root = preferenceManager.createPreferenceScreen(it)
                root?.let { screen ->
                    addEntries(screen)
                    // Must run after addEntries, because it finds the rows by their customized
                    // keys.
                    populateSettings()
                }
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity
        val config = getServiceConfiguration()

        if (activity != null && config != null) {
            // Clears the screen first so that a repeated call does not add the rows twice.
            screen.removeAll()
            arguments?.getInt("configStep", 0)

            fileNameEncryptionNoPref = CustomSelectablePreference(requireActivity(), 1).apply {
                key = customizeKey(PREF_KEY_FILENAME_ENCRYPTION_NO)
            }
            fileNameEncryptionNoPref?.title = resourceTranslation(R.string.no)
            fileNameEncryptionNoPref?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    filenNameEncryption = 0
                    // Example: with encrypt selected, tapping this row sets the mode to 0, shows
                    // only this row as selected, and changes the description to the text for
                    // unencrypted names.
                    removePreferenceSelection(screen, false)
                    fileNameEncryptionNoPref?.showSelection()
                    encryptionDescriptionPref?.title = resourceTranslation(R.string.dont_encrypt_the_file_names)
                }
            })
            if (filenNameEncryption == 0) {
                fileNameEncryptionNoPref?.showSelection()
            } else {
                fileNameEncryptionNoPref?.hideSelection()
            }
            fileNameEncryptionNoPref?.let { screen.addPreference(it) }

            fileNameEncryptionObfuscationPref = CustomSelectablePreference(requireActivity(), 1).apply {
                key = customizeKey(PREF_KEY_FILENAME_ENCRYPTION_OBFUSCATION)
            }
            fileNameEncryptionObfuscationPref?.title = resourceTranslation(R.string.obfuscate)
            fileNameEncryptionObfuscationPref?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    filenNameEncryption = 1
                    removePreferenceSelection(screen, false)
                    fileNameEncryptionObfuscationPref?.showSelection()
                    encryptionDescriptionPref?.title = resourceTranslation(R.string.very_simple_file_name_obfuscation)
                }
            })
            if (filenNameEncryption == 1) {
                fileNameEncryptionObfuscationPref?.showSelection()
            } else {
                fileNameEncryptionObfuscationPref?.hideSelection()
            }
            fileNameEncryptionObfuscationPref?.let { screen.addPreference(it) }

            fileNameEncryptionYesPref = CustomSelectablePreference(requireActivity(), 1).apply {
                key = customizeKey(PREF_KEY_FILENAME_ENCRYPTION_YES)
            }
            fileNameEncryptionYesPref?.title = resourceTranslation(R.string.yes)
            fileNameEncryptionYesPref?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    filenNameEncryption = 2
                    removePreferenceSelection(screen, false)
                    fileNameEncryptionYesPref?.showSelection()
                    encryptionDescriptionPref?.title = resourceTranslation(R.string.encrypt_file_names)
                }
            })
            if (filenNameEncryption == 2) {
                fileNameEncryptionYesPref?.showSelection()
            } else {
                fileNameEncryptionYesPref?.hideSelection()
            }
            fileNameEncryptionYesPref?.let { screen.addPreference(it) }

            encryptionDescriptionPref = CustomTextblockPreference(activity).apply {
                key = customizeKey(PREF_KEY_ENCRYPTION_DESCRIPTION)
            }
            // Any mode other than 0 or 1 shows the encrypt text. For example, a 5 passed in the
            // arguments shows this text, yet no row is selected, because each row is selected only
            // on an exact match.
            encryptionDescriptionPref?.title =
                if (filenNameEncryption == 0) {
                    resourceTranslation(R.string.dont_encrypt_the_file_names)
                } else if (filenNameEncryption == 1) {
                    resourceTranslation(R.string.very_simple_file_name_obfuscation)
                } else {
                    resourceTranslation(R.string.encrypt_file_names)
                }
            encryptionDescriptionPref?.let { screen.addPreference(it) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws if the fragment is hosted by another activity. Without this registration
        // the activity would not call onFragmentClose, and the chosen mode would not come back.
        activity?.let { (it as SettingsActivity).setFragmentCloseListener(this) }

        // onSharedPreferenceChanged is empty, so registering here and in onResume does not change
        // the mode or the rows.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.encrypt_file_names), true, false, true)
    }

    /**
     * Sets the action bar title again whenever this fragment becomes the top of the back stack, as
     * well as in onResume.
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
        // Paired with the registration in onResume, so the fragment receives no preference changes
        // while paused.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * Applies the same selection rule as addEntries, but finds the rows by key instead of through
     * the fields. A row that is not found is skipped.
     */
    override fun populateSettings() {
        if (getServiceConfiguration() == null || activity == null) return

        val noPref = findPreference(customizeKey(PREF_KEY_FILENAME_ENCRYPTION_NO)) as CustomSelectablePreference?
        if (filenNameEncryption == 0) {
            noPref?.showSelection()
        } else {
            noPref?.hideSelection()
        }

        val obfuscatePref = findPreference(customizeKey(PREF_KEY_FILENAME_ENCRYPTION_OBFUSCATION)) as CustomSelectablePreference?
        if (filenNameEncryption == 1) {
            obfuscatePref?.showSelection()
        } else {
            obfuscatePref?.hideSelection()
        }

        val yesPref = findPreference(customizeKey(PREF_KEY_FILENAME_ENCRYPTION_YES)) as CustomSelectablePreference?
        if (filenNameEncryption == 2) {
            yesPref?.showSelection()
        } else {
            yesPref?.hideSelection()
        }
    }

    companion object {
        val TAG: String = "ServiceSettingsClientSideEncryptionRcloneConfigurationFilenameEncryptionFragment"

        private const val PREF_KEY_FILENAME_ENCRYPTION_NO = "PREF_KEY_FILENAME_ENCRYPTION_NO"
        private const val PREF_KEY_FILENAME_ENCRYPTION_OBFUSCATION = "PREF_KEY_FILENAME_ENCRYPTION_OBFUSCATE"
        private const val PREF_KEY_FILENAME_ENCRYPTION_YES = "PREF_KEY_FILENAME_ENCRYPTION_YES"

        private const val PREF_KEY_ENCRYPTION_DESCRIPTION = "PREF_KEY_ENCRYPTION_DESCRIPTION"
    }
}
