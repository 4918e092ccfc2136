/*
 * Builds a settings page for the current service configuration from a switch and, while that
 * switch is on, a prefix text field. onCreate reads the stored prefix and then builds the screen.
 * A change of the switch arrives through onSharedPreferenceChanged, which copies the value into
 * the configuration and rebuilds the entries. The prefix itself lives in the field and the prefix
 * property until the settings activity calls onFragmentClose. The change listener is registered
 * only between onResume and onPause.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import com.google.android.material.textfield.TextInputEditText
import kotlin.math.roundToInt

/**
 * Whether a file is first written under a temporary name (pref_key_transfer_to_tempfile, on by
 * default) and the prefix of that name (pref_key_tempfile_prefix, "." by default). The prefix is
 * stored when the page closes.
 */
class ServiceSettingsTransferToTemporaryFileFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {

    /**
     * Null whenever the switch is off, so the close and change handlers then keep the last prefix
     * value instead of reading a field that is gone.
     */
    private var prefixPref: CustomTextInputPreference? = null
    /**
     * In-memory prefix, "." until onCreate reads the stored value; it is refreshed on focus loss,
     * on close and before each rebuild.
     */
    private var prefix = "."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        serviceConfiguration?.let {
            // Read before addEntries so the new field starts with the stored prefix.
            prefix = PhotoSyncPrefs.getStringPreference(it, "pref_key_tempfile_prefix", ".")
        }
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let { screen -> addEntries(screen) }
        }
        // Stays null if there was no activity, since root is only built inside the let.
        preferenceScreen = root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registers for onFragmentClose; the cast throws if the host is not a
        // CustomSettingsActivity.
        activity?.let { (it as CustomSettingsActivity).setFragmentCloseListener(this) }
    }

    override fun addEntries(screen: PreferenceScreen) {
        val context = activity ?: return
        val config = serviceConfiguration ?: return
        // addEntries runs again after every switch change, so old entries are removed first to
        // avoid duplicates.
        screen.removeAll()

        // The switch state comes from the service configuration, not from the shared preference
        // behind the switch key.
        val enabled = PhotoSyncPrefs.getBooleanPreference(config, "pref_key_transfer_to_tempfile", true)
        val tempFileSwitch = CustomSwitchPreference(context)
        // This customized key is the one onSharedPreferenceChanged compares against.
        tempFileSwitch.key = customizeKey(PREF_KEY_TRANSFER_TO_TEMPFILE)
        tempFileSwitch.setTitle(R.string.transfer_to_temporary_file)
        tempFileSwitch.setChecked(enabled)
        screen.addPreference(tempFileSwitch)

        if (enabled) {
            val pref = CustomTextInputPreference(context)
            pref.key = customizeKey(PREF_KEY_TEMPFILE_PREFIX)
            pref.setTitle(R.string.prefix)
            // Title column is 30% of the visible width, e.g. 1080 px gives 324 px.
            pref.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx().toFloat() * 0.3f).roundToInt()
            // Shows the in-memory prefix, so text typed before a rebuild survives it.
            pref.editText = prefix
            pref.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
                if (!hasFocus) {
                    prefix = (v as TextInputEditText?)?.text.toString()
                } else {
                    // Puts the cursor after the prefix; if that index is out of range the
                    // exception is ignored and the cursor stays where it is.
                    try {
                        (v as TextInputEditText?)?.setSelection(prefix.length)
                    } catch (_: IndexOutOfBoundsException) {
                    }
                }
            })
            pref.setOnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done hides the keyboard and consumes the action; other actions return false
                    // and keep their default handling.
                    hideSoftKeyboard(v!!)
                    true
                } else {
                    false
                }
            }
            pref.isFocusableInTouchMode = true
            prefixPref = pref
            screen.addPreference(pref)
        } else {
            prefixPref = null
        }
    }

    /**
     * An empty prefix keeps the stored one.
     */
    override fun onFragmentClose(): Boolean {
        // Text still in the field wins over the last value saved on focus loss.
        prefixPref?.let { prefix = it.editText }
        serviceConfiguration?.let {
            if (prefix.isNotEmpty()) {
                PhotoSyncPrefs.setPreference(it, "pref_key_tempfile_prefix", prefix)
                // Writes the configuration only when the prefix was set in it.
                it.save()
            }
        }
        return true
    }

    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.transfer_to_temporary_file), true, false)
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Resets the action bar when the page becomes the top of the back stack again.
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
        // Saved on every pause, whether or not anything changed.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val config = serviceConfiguration ?: return
        if (key == customizeKey(PREF_KEY_TRANSFER_TO_TEMPFILE)) {
            // Keeps the typed prefix before the rebuild throws the field away.
            prefixPref?.let { prefix = it.editText }
            // Reads the new switch state from shared preferences under the customized key, default
            // true.
            PhotoSyncPrefs.setPreference(config, "pref_key_transfer_to_tempfile", PhotoSyncPrefs.getBoolPreference(key, true))
            config.save()
            // Rebuilding adds or removes the prefix field to match the switch.
            root?.let { addEntries(it) }
        }
    }

    companion object {
        private const val PREF_KEY_TRANSFER_TO_TEMPFILE = "PREF_KEY_TRANSFER_TO_TEMPFILE"
        private const val PREF_KEY_TEMPFILE_PREFIX = "PREF_KEY_TEMPFILE_PREFIX"
    }
}
