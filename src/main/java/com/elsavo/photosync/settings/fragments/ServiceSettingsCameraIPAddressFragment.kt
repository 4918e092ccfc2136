/*
 * Shows a single text field for a camera's IP address, working on
 * PhotoSyncApp.settingsServiceConfiguration. onCreate reads the stored address into ipAddress
 * before addEntries builds the screen, so the field starts with that value. The focus listener
 * copies the text back into ipAddress whenever the field loses focus. The Save button reads the
 * field once more, writes it under the plain key, saves the configuration and leaves the page.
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
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import com.google.android.material.textfield.TextInputEditText
import kotlin.math.roundToInt

/**
 * Edits the IP address of a camera that is reached over the network
 * (PREF_KEY_SERVICE_CAMERA_IP of the settings configuration). Save stores it and closes the page.
 */
class ServiceSettingsCameraIPAddressFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    private var ipAddressPref: CustomTextInputPreference? = null
    /**
     * Working copy of the address. The focus listener and Save write it, and the focus listener
     * uses its length to place the cursor.
     */
    private var ipAddress = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        serviceConfiguration?.let {
            ipAddress = PhotoSyncPrefs.getStringPreference(it, "PREF_KEY_SERVICE_CAMERA_IP", "192.168.1.1")
        }
        // The screen is built only while an activity is attached. Without one, root stays as it
        // was and preferenceScreen is set to that value.
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let { screen -> addEntries(screen) }
        }
        preferenceScreen = root
    }

    override fun addEntries(screen: PreferenceScreen) {
        val context = activity ?: return
        // Without a configuration, nothing is built, not even the category. removeAll clears the
        // rows of an earlier call so that a rebuild does not duplicate them.
        if (serviceConfiguration == null) return
        screen.removeAll()

        val category = CustomPreferenceCategory(context)
        category.setTitle(R.string.camera_ip)
        screen.addPreference(category)

        val pref = CustomTextInputPreference(context)
        // The row key is scoped to the configuration (for id 3 it is
        // "3_PREF_KEY_SERVICE_CAMERA_IP"). Save writes through PhotoSyncPrefs with the unscoped
        // key instead.
        pref.key = customizeKey("PREF_KEY_SERVICE_CAMERA_IP")
        pref.setTitle(R.string.ip_address)
        // The title takes 30 percent of the visible width, rounded. For example, 1080 px gives a
        // 324 px column.
        pref.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx().toFloat() * 0.3f).roundToInt()
        pref.hint = resourceTranslation(R.string.eg_ip_address)
        pref.editText = ipAddress
        pref.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                ipAddress = (v as TextInputEditText?)?.text.toString()
            } else {
                // setSelection throws if ipAddress is longer than the text now in the field. That
                // case is ignored, and the cursor stays where it is.
                try {
                    (v as TextInputEditText?)?.setSelection(ipAddress.length)
                } catch (_: IndexOutOfBoundsException) {
                }
            }
        })
        // Done hides the keyboard and consumes the action. Any other action returns false, so the
        // default handling still runs.
        pref.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideSoftKeyboard(v!!)
                true
            } else {
                false
            }
        }
        pref.isFocusableInTouchMode = true
        ipAddressPref = pref
        screen.addPreference(pref)
    }

    override fun addCustomButton() {
        addCommandButtonWithTitle(resources.getString(R.string.save), View.OnClickListener {
            // Reads the field again because Save can be tapped while the field still has focus,
            // before the focus listener has copied the text.
            ipAddressPref?.let { ipAddress = it.editText }
            serviceConfiguration?.let {
                PhotoSyncPrefs.setPreference(it, "PREF_KEY_SERVICE_CAMERA_IP", ipAddress)
                it.save()
            }
            // The cast expects the hosting activity to be a SettingsActivity.
            activity?.let { (it as SettingsActivity).popOrClose() }
        })
        showCommandButton()
        enableCommandButton()
    }

    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.camera_ip), true, false)
    }

    /**
     * Restores this page's action bar when it becomes the top of the back stack again, because
     * onResume does not run in that case.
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
        // Registered here and unregistered in onPause, so the listener is active only while the
        // page is resumed.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Flushes PhotoSyncPrefs whenever the page leaves the foreground, including when it closes
        // after Save.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }
}
