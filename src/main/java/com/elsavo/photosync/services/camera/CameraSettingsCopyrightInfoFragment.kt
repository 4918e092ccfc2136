package com.elsavo.photosync.services.camera

import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomTextInputPreference

class CameraSettingsCopyrightInfoFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {

    companion object {
        const val PREF_KEY_EDIT_COPYRIGHT = "PREF_KEY_EDIT_COPYRIGHT"
    }

    var copyrightPref: CustomTextInputPreference? = null

    /**
     * Read once, when the fragment is constructed. It seeds the field and is updated each time the
     * field loses focus.
     */
    private var copyrightText: String = PhotoSyncPrefs.getCameraCopyright()

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        // The host activity must be a SettingsActivity, because the cast throws a
        // ClassCastException otherwise. Registering makes the activity call onFragmentClose.
        activity?.let {
            (it as SettingsActivity).setFragmentCloseListener(this@CameraSettingsCopyrightInfoFragment)
        }
    }

    override fun onFragmentClose(): Boolean {
        copyrightPref?.let {
            PhotoSyncPrefs.setPreference(PhotoSyncApp.getSettingsServiceConfiguration(), "PREF_KEY_CAMERA_COPYRIGHT", it.editText)
            PhotoSyncApp.getSettingsServiceConfiguration()?.save()
        }

        return true
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        // Without an attached activity, no screen is built and null is returned.
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.removeAll()

            copyrightPref = CustomTextInputPreference(it).apply {
                key = PREF_KEY_EDIT_COPYRIGHT
            }
            copyrightPref?.setTitle(R.string.copyright_info)
            copyrightPref?.editText = copyrightText
            // The title column takes half the visible width, for example 540 px on a screen 1080
            // px wide.
            copyrightPref?.titleColumnWidth = PhotoSyncApp.visibleScreenWidthPx() / 2
            // Clicking anywhere on the row moves focus into the text field and opens the keyboard.
            copyrightPref?.setOnClickClistener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    copyrightPref?.textInputEditText?.requestFocus()
                    copyrightPref?.textInputEditText?.let {
                        showSoftKeyboard(it)
                    }
                }
            })
            copyrightPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    // Keeps the entered text on focus loss, moves the cursor to the end on focus gain
                    if (!hasFocus) {
                        copyrightText = (view as TextInputEditText?)?.text.toString()
                    } else {
                        // The cursor goes to the length of the stored text. If the field holds
                        // less, for example an empty field against a stored "ACME" of length 4,
                        // setSelection throws and the cursor stays where it is.
                        try {
                            (view as TextInputEditText?)?.setSelection(copyrightText.length)
                        } catch (e: IndexOutOfBoundsException) {
                            // Ignore
                        }
                    }
                }
            })
            copyrightPref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Fails with a NullPointerException if the editor passes no view.
                        hideSoftKeyboard(v!!)
                        return true
                    }
                    return false
                }
            })
            copyrightPref?.isFocusableInTouchMode = true
            copyrightPref?.let {
                root?.addPreference(it)
            }

            return root
        }

        return null
    }

    override fun onResume() {
        super.onResume()

        setActionBar(R.string.copyright_info.resourceTranslation(), true, false)

        updateSettings()

        // Registration here and in onViewCreated is balanced by the unregistering in onPause.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // PhotoSyncPrefs is saved on each pause, separately from the configuration save in
        // onFragmentClose.
        PhotoSyncPrefs.save()
    }

    /**
     * Every shared-preference change, whatever its key, triggers updateSettings.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        updateSettings()
    }

    protected fun updateSettings() {

    }
}
