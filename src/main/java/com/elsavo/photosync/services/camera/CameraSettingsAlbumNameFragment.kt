/*
 * Shows a settings screen with a single text input for the camera album name. onCreate builds a
 * preference screen holding one CustomTextInputPreference, filled from
 * PhotoSyncPrefs.cameraAlbumname. The focus handlers keep the typed text in albumnameText and put
 * the cursor after it when the field gets focus again. The name is written to the settings service
 * configuration only when the hosting SettingsActivity calls onFragmentClose, so onViewCreated
 * must first register this fragment as that activity's close listener. The shared-preference
 * listener is registered in onViewCreated and onResume and removed in onPause.
 */
package com.elsavo.photosync.services.camera

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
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

class CameraSettingsAlbumNameFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener,
    FragmentCloseListener {

    companion object {

        // Preference keys
        const val PREF_KEY_EDIT_ALBUMNAME = "pref_key_edit_albumname"
    }

    /**
     * Set by createPreferenceHierarchy and left null if no activity was attached at that point, in
     * which case onFragmentClose stores nothing.
     */
    var albumnamePref: CustomTextInputPreference? = null

    /**
     * Read once when the fragment instance is created, then replaced only when the text field
     * loses focus.
     */
    private var albumnameText : String = PhotoSyncPrefs.cameraAlbumname

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val sharedPref = preferenceScreen?.sharedPreferences
        if (sharedPref != null) {
            sharedPref.registerOnSharedPreferenceChangeListener(this)
        }

        // The host activity must be a SettingsActivity, otherwise the cast throws; registering
        // here lets that activity call onFragmentClose.
        activity?.let {
            (it as SettingsActivity).setFragmentCloseListener(this)
        }
    }

    override fun onFragmentClose(): Boolean {
        albumnamePref?.let {
            // Only a non-empty album name is stored
            if (it.editText.isNotEmpty()) {
                // Stored under PREF_KEY_CAMERA_ALBUMNAME, which is not the preference's own key
                // PREF_KEY_EDIT_ALBUMNAME, and the configuration is saved only after a non-empty
                // value was set.
                PhotoSyncPrefs.setPreference(PhotoSyncApp.settingsServiceConfiguration, "PREF_KEY_CAMERA_ALBUMNAME", it.editText)
                PhotoSyncApp.settingsServiceConfiguration?.save()
            }
        }
        // Returns true whether or not a name was stored.
        return true
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {

        activity?.let {
            val context = it
            // Each call creates a new screen and assigns it to the inherited root field.
            root = preferenceManager.createPreferenceScreen(context)
            root?.let { prefScreen ->

                prefScreen.removeAll()

                albumnamePref = CustomTextInputPreference(context)
                albumnamePref?.key = PREF_KEY_EDIT_ALBUMNAME
                albumnamePref?.setTitle(R.string.album_name)
                albumnamePref?.editText = albumnameText
                // The title column gets a third of the visible width, for example 1080 px gives
                // 360 px.
                albumnamePref?.setTitleColumnWidth(PhotoSyncApp.visibleScreenWidthPx() / 3)
                // Tapping anywhere on the row focuses the text field and opens the soft keyboard.
                albumnamePref?.setOnClickClistener(View.OnClickListener {
                    albumnamePref?.getTextInputEditText()?.requestFocus()
                    albumnamePref?.getTextInputEditText()?.let { textInputEditText ->
                        showSoftKeyboard(textInputEditText)
                    }
                })
                albumnamePref?.setOnFocusChangeListener { view, hasFocus ->
                    if (!hasFocus) {
                        // Keeping the text on focus loss lets the next focus gain place the cursor
                        // after it.
                        albumnameText = (view as TextInputEditText?)?.text.toString()
                    } else {
                        // If the field now holds fewer characters than the kept text, for example
                        // "Hol" (3) against a kept "Holiday" (7), setSelection(7) throws and the
                        // cursor stays where it was.
                        try {
                            (view as TextInputEditText?)?.setSelection(albumnameText.length)
                        } catch (ioobe: IndexOutOfBoundsException) {
                            // Ignore
                        }
                    }
                }
                albumnamePref?.setOnEditorActionListener { textView, i, keyEvent ->
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        // The Done action hides the keyboard and returns true to consume the
                        // event; any other action returns false.
                        hideSoftKeyboard(textView!!)
                        return@setOnEditorActionListener true
                    } else {
                        return@setOnEditorActionListener false
                    }
                }
                albumnamePref?.isFocusableInTouchMode = true
                albumnamePref?.let { prefScreen.addPreference(it) }
            }
            // Returns null when no activity is attached, leaving preferenceScreen without entries.
            return root
        }
        return null
    }

    override fun onResume() {
        super.onResume()

        // The action bar title is set again every time the screen resumes.
        setActionBar(resourceTranslation(R.string.photosync_camera_album_name), true, false)
        updateSettings()
        val sharedPref = preferenceScreen?.sharedPreferences
        if (sharedPref != null) {
            sharedPref.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onPause() {
        super.onPause()

        val sharedPref = preferenceScreen?.sharedPreferences
        if (sharedPref != null) {
            sharedPref.unregisterOnSharedPreferenceChangeListener(this)
        }

        // Preferences are saved on every pause, separately from the configuration saved in
        // onFragmentClose.
        PhotoSyncPrefs.save()
    }

    /**
     * Every change calls updateSettings, which has an empty body.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        updateSettings()

    }

    protected fun updateSettings() {
    }

}
