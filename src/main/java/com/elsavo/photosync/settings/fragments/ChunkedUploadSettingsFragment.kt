/*
 * Edits two per-service settings: whether large files upload in chunks, and the minimum size for
 * that. Both are written back only when the screen closes. onCreate reads the stored size into a
 * cached string, builds the switch and text input, and registers the fragment as the close
 * listener of SettingsActivity. While the user edits, the cached string is refreshed whenever the
 * field loses focus, and onFragmentClose reads the field once more before validating. A size below
 * 30 or a non-number shows an error on the field and returns false; otherwise the switch state and
 * size go into the service configuration, which is then saved.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import kotlinx.coroutines.launch

class ChunkedUploadSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {
    
    var chunkedUploadSwitch: CustomSwitchPreference? = null
    var chunkedUploadMinSize: CustomTextInputPreference? = null
    /**
     * Last known size text, kept as a string; it seeds the text field and is what onFragmentClose
     * parses, so it must be refreshed from the field before validation.
     */
    private var chunkedUploadSizeText = "30"
    
    companion object {
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        
        serviceConfiguration?.let {
            // The stored size is read only when a service configuration exists; otherwise the
            // field starts at "30".
            chunkedUploadSizeText = PhotoSyncPrefs.getStringPreference(it, "pref_key_service_chunked_upload_size", "30")
        }
        
        preferenceScreen = this.createPreferenceHierarchy()
        // The host is cast to SettingsActivity, so this fragment can only be hosted there;
        // registering makes onFragmentClose run when the screen is closed.
        activity?.let {
            (it as SettingsActivity).setFragmentCloseListener(this)
        }
    }
    
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            // The new screen is kept in root as well as returned; with no activity attached, root
            // keeps its earlier value and that is returned.
            root = preferenceManager.createPreferenceScreen(it)
            root?.let { rootScreen ->
                addEntries(rootScreen)
            }
        }
        
        return root
    }
    
    protected fun setSizeError(message: String) {
        // Runs through uiScope; the error, focus and keyboard together point the user at the
        // rejected field.
        uiScope.launch {
                chunkedUploadMinSize?.textInputEditText?.apply {
                    error = message
                    requestFocus()
                    showSoftKeyboard(this)
                }
            
        }
    }
    
    override fun onFragmentClose(): Boolean {
        chunkedUploadMinSize?.let {
            // Reads the field directly, since it may still have focus and the focus listener would
            // not yet have copied its text.
            chunkedUploadSizeText = it.editText
        }
        
        try {
            // Worked cases: "30" parses and passes; "29" fails the bound; "", "abc" or "3.5" throw
            // NumberFormatException and are rejected the same way, each path returning false.
            val minSize = Integer.parseInt(chunkedUploadSizeText)
            if (minSize <= 29) {
                setSizeError(resourceTranslation(R.string.error_illegal_chunk_size))
                return false
            }
        } catch (okay: NumberFormatException) {
            setSizeError(resourceTranslation(R.string.error_illegal_chunk_size))
            return false
        }

        // The listener stays while the size is rejected, so the next close checks and saves again.
        activity?.let {
            (it as SettingsActivity).setFragmentCloseListener(null)
        }

        // Nothing is written when there is no service configuration, yet true is still returned.
        serviceConfiguration?.let {
            chunkedUploadSwitch?.let { switch ->
                PhotoSyncPrefs.setPreference(it, "pref_key_service_chunked_upload", switch.isChecked)
            }
            
            if (chunkedUploadSizeText.isNotEmpty()) {
                PhotoSyncPrefs.setPreference(it, "pref_key_service_chunked_upload_size", chunkedUploadSizeText)
            }

            it.save()
        }
        
        return true
    }
    
    override fun populateSettings() {
        // Nothing to do here
    }
    
    override fun addEntries(screen: PreferenceScreen) {
        activity?.let { context ->
            serviceConfiguration?.let { config ->
                screen.removeAll()
                
                chunkedUploadSwitch = CustomSwitchPreference(context).apply {
                    // The preference key goes through customizeKey, while the stored values are
                    // read and written through PhotoSyncPrefs with the plain key.
                    key = customizeKey("pref_key_service_chunked_upload")
                }
                chunkedUploadSwitch?.default = false
                chunkedUploadSwitch?.setTitle(R.string.chunked_upload_for_large_files)
                chunkedUploadSwitch?.isChecked = PhotoSyncPrefs.getBooleanPreference(config, "pref_key_service_chunked_upload", false)
                chunkedUploadSwitch?.let {
                    screen.addPreference(it)
                }
                
                chunkedUploadMinSize = CustomTextInputPreference(context).apply {
                    key = customizeKey("pref_key_service_chunked_upload_size")
                }
                chunkedUploadMinSize?.setTitle(R.string.chunked_upload_for_large_files_size)
                chunkedUploadMinSize?.gravity = Gravity.END
                chunkedUploadMinSize?.editText = chunkedUploadSizeText
                // The title gets two thirds of the visible width, so 1080 px gives 720 px and
                // leaves the rest for the entry.
                chunkedUploadMinSize?.titleColumnWidth = PhotoSyncApp.visibleScreenWidthPx() * 2 / 3
                chunkedUploadMinSize?.onClickClistener = object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        chunkedUploadMinSize?.textInputEditText?.let {
                            it.requestFocus()
                        }
                        chunkedUploadMinSize?.textInputEditText?.let {
                            showSoftKeyboard(it)
                        }
                    }
                }
                chunkedUploadMinSize?.onFocusChangeListener = object : android.view.View.OnFocusChangeListener {
                    override fun onFocusChange(v: android.view.View?, hasFocus: Boolean) {
                        // Losing focus copies the field into the cache. Gaining focus puts the
                        // cursor after the cached length; if that length is past the field's text,
                        // the exception is ignored and the cursor stays put.
                        if (!hasFocus) {
                            val editText = v as TextInputEditText?
                            chunkedUploadSizeText = editText?.text.toString()
                        } else {
                            try {
                                (v as TextInputEditText?)?.setSelection(chunkedUploadSizeText.length)
                            } catch (e: IndexOutOfBoundsException) { }
                        }
                    }
                }
                chunkedUploadMinSize?.onEditorActionListener = object : TextView.OnEditorActionListener {
                    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                        // Done only hides the keyboard and consumes the action; other actions
                        // return false and get default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            hideSoftKeyboard(v!!)
                            return true
                        }
                        return false
                    }
                }
                chunkedUploadMinSize?.isFocusableInTouchMode = true
                chunkedUploadMinSize?.let {
                    screen.addPreference(it)
                }
            }
        }
    }
    
    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        
        populateSettings()
    }
    
    override fun onResume() {
        super.onResume()
        
        setActionBar(resourceTranslation(R.string.chunked_upload_for_large_files), true, false)
        // Registration is repeated here because onPause unregisters it, so the listener is active
        // whenever the screen is visible.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }
    
    override fun onPause() {
        super.onPause()
        
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // PhotoSyncPrefs.save() runs on every pause, whether or not onFragmentClose has accepted
        // the size.
        PhotoSyncPrefs.save()
    }
    
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // No dynamic state updates needed for this screen.
    }
}
