/*
 * Lets the user pick how the encryption key is derived: PBKDF2 with an iteration count, or else a
 * hashing algorithm. Starting values come from the fragment arguments and are kept in the config
 * fields. The preference screen is built on uiScope from those fields. When the fragment closes,
 * the fields go back to returnFromPrefFragmentListener in a Bundle. Any shared preference change
 * rebuilds the screen, so flipping the switch swaps the iterations field for the hashing algorithm
 * entry, and canSave keeps the command button enabled only while the PBKDF2 settings are valid.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment :
    ServiceSettingsFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener,
    FragmentCloseListener {
    /**
     * These are nullable because they are created inside addEntries on uiScope and replaced each
     * time the screen is rebuilt.
     */
    var usePBKDF2Pref: CustomSwitchPreference? = null
    var iterationsPref: CustomTextInputPreference? = null
    var hashingAlgorithmPref: CustomPreference? = null
    var keyDerivationDescriptionPref: CustomTextblockPreference? = null

    /**
     * Both defaults (PBKDF2 on, 600000 iterations) match the fallbacks used in onCreate when an
     * argument is missing.
     */
    var configUsePBKDF2: Boolean = true

    /**
     * Every assignment re-evaluates canSave and updates the command button, including the
     * assignment from the arguments in onCreate and each successful parse in assignFieldContents.
     */
    var configPBKDF2Iterations: Int = 600000
        set(value) {
            field = value
            setSaveButtonState()
        }

    /**
     * Holds the translated display text, not a key; it is shown as the summary and returned as-is
     * in the result Bundle.
     */
    var configHashingAlgorithm: String = resourceTranslation(R.string.sha256)

    /**
     * With PBKDF2 off, saving is always allowed. With it on, the iterations text must parse to an
     * Int above zero. For example, "600000" passes, while "0", "" and "abc" fail, and
     * "99999999999" overflows Int, so toInt throws and the result is false.
     */
    val canSave: Boolean
        get() {
            if (configUsePBKDF2) {
                // If iterationsPref is null, the elvis returns false. Otherwise the let yields a
                // non-null value, so control falls through to the false below unless the check
                // inside already returned true.
                iterationsPref?.let {
                    try {
                        if (it.editText.isNotEmpty() && it.editText.toInt() > 0) {
                            return true
                        }
                    } catch (_: NumberFormatException) {
                    }
                } ?: return false
                return false
            }
            return true
        }

    /**
     * Callers must ensure the command button exists; this only chooses between enabling and
     * disabling it.
     */
    fun setSaveButtonState() {
        if (canSave) {
            enableCommandButton()
        } else {
            disableCommandButton()
        }
    }

    /**
     * Assign the input fields' contents to the configuration's properties.
     */
    fun assignFieldContents() {
        // Text that does not parse leaves the previous count in place. Any parsable Int, including
        // zero or a negative value, is stored, and canSave then reflects it.
        if (configUsePBKDF2) {
            try {
                iterationsPref?.let {
                    configPBKDF2Iterations = it.editText.toInt()
                }
            } catch (_: NumberFormatException) {
            }
        }
    }

    /**
     * The current field values are sent without first re-reading the text field, so the result
     * holds whatever onSharedPreferenceChanged last assigned.
     */
    override fun onFragmentClose(): Boolean {
        activity?.let {
            (it as SettingsActivity).setFragmentCloseListener(null)
        }
        val resultBundle = Bundle().apply {
            putBoolean(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_USE_PBKDF2, configUsePBKDF2)
            putInt(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_PBKDF2_ITERATIONS, configPBKDF2Iterations)
            putString(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_HASHING_ALGORITHM, configHashingAlgorithm)
        }
        // If no listener is set, the Bundle is dropped, but the fragment still reports the close
        // as handled.
        returnFromPrefFragmentListener?.onReturnFromPreferenceFragment(resultBundle)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must be set before the hierarchy is built, because addEntries and populateSettings
        // do nothing while serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration

        // Without arguments, the field defaults stay in effect.
        arguments?.let {
            configUsePBKDF2 = it.getBoolean(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_USE_PBKDF2, true)
            configPBKDF2Iterations = it.getInt(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_PBKDF2_ITERATIONS, 600000)
            configHashingAlgorithm = it.getString(ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.PARAMETER_HASHING_ALGORITHM, resourceTranslation(R.string.sha256))
        }

        // Set the root preference screen
        preferenceScreen = createPreferenceHierarchy()

        // Don't draw divider after last item
        setAllowDividerAfterLastItem(false)
    }

    /**
     * Returns the ceated preference screen or sets up the prefereence hierarchy.
     *
     * @return The created root preference screen.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        // The screen is created only once and then reused. If there is no activity yet, root stays
        // null and null is returned.
        root ?: run {
            activity?.let {
                preferenceManager.createPreferenceScreen(it).also { screen ->
                    root = screen
                    // The call order matters: the entries are queued first, then populateSettings
                    // writes the config values into them.
                    root?.let {
                        addEntries(screen)
                        populateSettings()
                    }
                }
            }
        }
        return root
    }

    public override fun addEntries(screen: PreferenceScreen) {
        // The preferences are built on uiScope. Each change to the screen is handed to a further
        // uiScope launch, and the launches are queued in display order: header, switch, iterations or
        // algorithm, description.
        uiScope.launch {
            // If there is no activity or no configuration, the launch returns without touching the
            // screen.
            activity?.let { activity ->
                serviceConfiguration?.let {
                    // Clearing first keeps a rebuild from onSharedPreferenceChanged from
                    // duplicating entries.
                    screen.removeAll()
                    val keyDerivationCategory = CustomPreferenceCategory(activity)
                    keyDerivationCategory.setTitle(R.string.encryption_key_derivation)

                    uiScope.launch {
                        addEntriesDerivationHeader(screen, keyDerivationCategory)
                    }

                    usePBKDF2Pref = CustomSwitchPreference(activity)
                    usePBKDF2Pref?.let {
                        // The key goes through customizeKey so that onSharedPreferenceChanged can
                        // recognise the switch by comparing against the same transformed key.
                        it.key = customizeKey("PREF_KEY_USE_PBKDF2")
                    }
                    usePBKDF2Pref?.let {
                        it.setTitle(R.string.use_pbkdf2)
                        it.isChecked = configUsePBKDF2
                    }
                    uiScope.launch {
                        addEntriesUsePbkdf2Listeners(this@ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment, screen)
                    }

                    // Only one of the two mode-specific entries is created per build, so the
                    // screen shows either the iterations field or the hashing algorithm entry,
                    // never both.
                    if (configUsePBKDF2) {
                        iterationsPref = CustomTextInputPreference(activity)
                        // The title column takes 70% of the visible width; for example, 1080 px
                        // becomes a 756 px column.
                        iterationsPref?.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.70f).roundToInt())
                        iterationsPref?.key = customizeKey("PREF_KEY_ITERATIONS")
                        iterationsPref?.setTitle(R.string.iterations)
                        iterationsPref?.setGravity(Gravity.END)
                        iterationsPref?.editText = configPBKDF2Iterations.toString()
                        iterationsPref?.setTextChangeListener(IterationsTextWatcher(this@ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment))
                        iterationsPref?.onClickClistener = IterationsClickListener(this@ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment)
                        iterationsPref?.onFocusChangeListener = IterationsFocusChangeListener(this@ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment)
                        // The Done action hides the keyboard and consumes the event. Other actions
                        // return false, so their default handling still runs.
                        iterationsPref?.onEditorActionListener = TextView.OnEditorActionListener { v, actionId, _ ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                hideSoftKeyboard(v!!)

                                true
                            } else {
                                false
                            }
                        }
                        iterationsPref?.isFocusableInTouchMode = true

                        uiScope.launch {
                            addEntriesIterationsTail(this@ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment, screen)
                        }
                    } else {
                        hashingAlgorithmPref = CustomPreference(activity)
                        hashingAlgorithmPref?.key = customizeKey("PREF_KEY_HASHING_ALGORITHM")
                        hashingAlgorithmPref?.setTitle(R.string.hasing_algorithm)
                        hashingAlgorithmPref?.summary = configHashingAlgorithm
                        hashingAlgorithmPref?.hasChildren = true
                        hashingAlgorithmPref?.onClickListener = HashingAlgorithmClickListener(this@ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment, activity, screen)
                        uiScope.launch {
                            addEntriesHashingTail(this@ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment, screen)
                        }
                    }

                    // The description entry is built in both modes, so it always ends the list.
                    keyDerivationDescriptionPref = CustomTextblockPreference(activity)
                    keyDerivationDescriptionPref?.let {
                        it.key = customizeKey("PREF_KEY_KEY_DERIVATION_DESC")
                    }
                    keyDerivationDescriptionPref?.setTitle(resourceTranslation(R.string.options_should_only_be_changed_for_compatibility_reasons))
                    uiScope.launch {
                        addEntriesDescriptionTail(this@ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment, screen)
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // While this fragment is shown, the activity routes close events to it; onFragmentClose
        // clears that routing again.
        activity?.let {
            (it as SettingsActivity).setFragmentCloseListener(this)
        }
        // Change events are received from view creation onward and stop in onPause.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.openssl_options), true, false)
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // When this fragment returns to the top of the back stack, the action bar is restored the
        // same way as in onResume.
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
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun populateSettings() {
        // The values are written on uiScope, the same scope that builds the entries, and null
        // entries are skipped, so only the mode currently shown gets updated.
        uiScope.launch {
            serviceConfiguration?.let {
                activity?.let {
                    usePBKDF2Pref?.let {
                        it.isChecked = configUsePBKDF2
                    }
                    iterationsPref?.let {
                        it.editText = configPBKDF2Iterations.toString()
                    }
                    hashingAlgorithmPref?.let {
                        it.summary = configHashingAlgorithm
                    }
                }
            }
        }
    }

    /**
     * Before anything else, the iterations text is copied into configPBKDF2Iterations, which also
     * refreshes the save button. A text that fails to parse is ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            assignFieldContents()
            if (key != null) {
                findPreference<Preference>(key)
                if (serviceConfiguration != null && activity != null) {
                    // Only the switch changes the mode. For example, turning it off stores false,
                    // and the rebuild below then shows the hashing algorithm entry instead of the
                    // iterations field.
                    if (key == customizeKey("PREF_KEY_USE_PBKDF2")) {
                        configUsePBKDF2 = PhotoSyncPrefs.getBoolPreference(key, false)
                    }
                    // Every change with a non-null key, not just the switch, triggers a full
                    // rebuild followed by a refresh of the values.
                    root?.let { addEntries(it) }
                    populateSettings()
                }
            }
        } catch (_: NumberFormatException) {
        }
    }

    companion object {
        private const val PREF_KEY_USE_PBKDF2 = "PREF_KEY_USE_PBKDF2"
        private const val PREF_KEY_ITERATIONS = "PREF_KEY_ITERATIONS"
        private const val PREF_KEY_HASHING_ALGORITHM = "PREF_KEY_HASHING_ALGORITHM"
        private const val PREF_KEY_KEY_DERIVATION_DESC = "PREF_KEY_KEY_DERIVATION_DESC"
        val TAG =
            "ServiceSettingsClientSideEncryptionOpenSSLKeyDerivationFragment"
    }
}
