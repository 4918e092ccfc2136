/*
 * Shows a settings screen for editing the camera filename prefix as a single text-input
 * preference. The screen is built in onCreate, and the field starts with the prefix read from
 * PhotoSyncPrefs. A focus listener caches the typed text and places the cursor. When the host
 * SettingsActivity signals a close, a non-empty field value is written to the settings service
 * configuration, which is then saved. The shared-preference listener is registered in
 * onViewCreated and onResume and removed in onPause, which also saves PhotoSyncPrefs.
 */
package com.elsavo.photosync.services.camera

import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen

class CameraSettingsFilenamePrefixFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {
    var filenamePrefix: CustomTextInputPreference? = null
    /**
     * Read once when the fragment is constructed, then replaced with the field's text each time
     * the input loses focus.
     */
    private var filenamePrefixText: String = PhotoSyncPrefs.getCameraFilenamePrefix()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here so the screen exists before onViewCreated reads it to register the listener.
        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var pref: PreferenceScreen?
        pref = getPreferenceScreen()
        if (pref != null) {
            val prefs = pref.sharedPreferences
            prefs?.registerOnSharedPreferenceChangeListener(this)
        }
        val activity = activity
        if (activity != null) {
            (activity as SettingsActivity).setFragmentCloseListener(this)
        }
    }

    override fun onFragmentClose(): Boolean {
        if (filenamePrefix != null) {
            // An empty field writes nothing, so clearing it keeps the stored prefix. For example,
            // "" saves nothing, while "IMG_" is stored under "pref_key_camera_name_prefix".
            if (filenamePrefix!!.editText.length > 0) {
                PhotoSyncPrefs.setPreference(PhotoSyncApp.getSettingsServiceConfiguration(), "pref_key_camera_name_prefix", filenamePrefix!!.editText)
                PhotoSyncApp.getSettingsServiceConfiguration()?.save()
            }
        }
        return true
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity
        if (activity != null) {
            val preferenceManager = preferenceManager
            // The screen is stored in the inherited root property, then copied to a local so the
            // null check holds for the code below.
            root = preferenceManager.createPreferenceScreen(activity)
            val root = this.root
            if (root != null) {
                root.removeAll()

                val categoryFilename = CustomPreferenceCategory(activity)
                categoryFilename.setTitle(R.string.local_filename_prefix)
                root.addPreference(categoryFilename as Preference)

                filenamePrefix = CustomTextInputPreference(activity)
                filenamePrefix!!.key = PREF_KEY_EDIT_PREFIX
                filenamePrefix!!.setTitle(R.string.prefix)
                // The field shows the cached prefix, so a rebuild keeps text that was typed before
                // focus was lost.
                filenamePrefix!!.editText = filenamePrefixText
                // The title column takes a third of the visible width, so 1080 px gives 360 px.
                filenamePrefix!!.titleColumnWidth = PhotoSyncApp.visibleScreenWidthPx() / 3

                filenamePrefix!!.setOnClickClistener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Tapping the row moves focus into the input and opens the keyboard.
                        filenamePrefix?.textInputEditText?.requestFocus()
                        filenamePrefix?.textInputEditText?.let { showSoftKeyboard(it) }
                    }
                })
                filenamePrefix!!.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            // Remember the typed prefix when the field loses focus
                            filenamePrefixText = (v as TextInputEditText?)?.text.toString()
                        } else {
                            // This moves the cursor to the end of the cached text. If the cache is
                            // longer than the current field text, setSelection throws, and the
                            // exception is ignored so the cursor stays where it was.
                            try {
                                (v as TextInputEditText?)?.setSelection(filenamePrefixText.length)
                            } catch (e: IndexOutOfBoundsException) {
                            }
                        }
                    }
                })
                filenamePrefix!!.setOnEditorActionListener(object: TextView.OnEditorActionListener {
                    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                        // Done hides the keyboard and consumes the action. Any other action
                        // returns false and falls through to default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            hideSoftKeyboard(v!!)
                            return true
                        }
                        return false
                    }
                })

                filenamePrefix!!.setFocusableInTouchMode(true)

                root.addPreference(filenamePrefix as Preference)
            }
            return this.root
        }
        // Returns null when the fragment is not attached to an activity.
        return null
    }

    override fun onResume() {
        super.onResume()
        setActionBar(R.string.prefix.resourceTranslation(), true, false)
        updateSettings()

        val pref = preferenceScreen
        if (pref != null) {
            pref.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onPause() {
        super.onPause()
        val pref = preferenceScreen
        if (pref != null) {
            pref.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }
        // Leaving the screen persists PhotoSyncPrefs whether or not the field changed.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        updateSettings()
    }

    /**
     * The body is empty, so both the change callback and onResume call into a method that does
     * nothing.
     */
    protected fun updateSettings() {
    }

    companion object {
        const val PREF_KEY_EDIT_PREFIX = "pref_key_edit_prefix"
    }
}
