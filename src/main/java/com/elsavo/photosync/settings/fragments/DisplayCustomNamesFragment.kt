/*
 * Shows a settings screen with four text fields: the device name and custom names for photos,
 * videos and RAW files. onCreate builds the preference screen in code, and each field starts from
 * a private string read from PhotoSyncPrefs when the fragment is constructed. That string is
 * refreshed whenever its field loses focus. When the host activity calls onFragmentClose, any
 * field that is not empty is written back and PhotoSyncPrefs is saved. A change to the device-name
 * key re-announces the app and starts or stops the web server on a background thread.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomTextInputPreference

/**
 * Acts as the screen's shared-preference listener and as the close listener of a
 * CustomSettingsActivity host.
 */
class DisplayCustomNamesFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener {

    var deviceName: CustomTextInputPreference? = null
    /**
     * Cached text for the device-name field. It seeds the field in createPreferenceHierarchy, is
     * overwritten on focus loss, and is used to place the cursor on focus gain. The other three
     * text fields below follow the same pattern.
     */
    private var deviceNameText: String = PhotoSyncPrefs.getDeviceName()

    var photosName: CustomTextInputPreference? = null
    private var photosNameText: String = PhotoSyncPrefs.getCustomPhotosName()

    var videosName: CustomTextInputPreference? = null
    private var videosNameText: String = PhotoSyncPrefs.getCustomVideosName()

    var rawName: CustomTextInputPreference? = null
    private var rawNameText: String = PhotoSyncPrefs.getCustomRAWName()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // createPreferenceHierarchy returns null when the fragment has no activity, so in that
        // case no built screen is set.
        this.setPreferenceScreen(createPreferenceHierarchy())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration also happens in onResume and is undone in onPause, so the listener is
        // active only while the fragment is resumed.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        // The cast throws ClassCastException if the host is any other activity type, so this
        // fragment must only be shown inside CustomSettingsActivity.
        activity?.let {
            (it as CustomSettingsActivity).setFragmentCloseListener(this)
        }
    }

    /**
     * Copies each field's current text into PhotoSyncPrefs under its key, then saves once. A field
     * left empty is skipped, so its previously stored value stays. For example, clearing the
     * photos name and closing keeps the old photos name. Fields that were never created, because
     * the activity was missing, are skipped by the null checks.
     */
    override fun onFragmentClose(): Boolean {
        deviceName?.let { preference ->
            if (preference.editText.length > 0) {
                PhotoSyncPrefs.setStringPreference("pref_key_device_name", preference.editText)
            }
        }
        photosName?.let { preference ->
            if (preference.editText.length > 0) {
                PhotoSyncPrefs.setStringPreference("pref_key_custom_photos_name", preference.editText)
            }
        }
        videosName?.let { preference ->
            if (preference.editText.length > 0) {
                PhotoSyncPrefs.setStringPreference("pref_key_custom_videos_name", preference.editText)
            }
        }
        rawName?.let { preference ->
            if (preference.editText.length > 0) {
                PhotoSyncPrefs.setStringPreference("pref_key_custom_raw_name", preference.editText)
            }
        }
        // Runs even when all four fields were empty and nothing was set.
        PhotoSyncPrefs.save()
        return true
    }

    /**
     * Builds a fresh screen on the inherited root with one category and four text-input rows. It
     * returns null only when the fragment is not attached to an activity.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let { context ->
            root = preferenceManager.createPreferenceScreen(context)

            root?.let { root ->
                // Clear out any existing preferences in the PreferenceScreen
                root.removeAll()

                // A single heading groups all four name fields.
                val networkingCategory = CustomPreferenceCategory(context)
                networkingCategory.setTitle(R.string.custom_names)
                root.addPreference(networkingCategory)

                deviceName = CustomTextInputPreference(context).apply {
                    setKey("pref_key_device_name")
                }
                deviceName?.setTitle(R.string.device_name)
                // Shows the value cached from PhotoSyncPrefs, or the text captured at the last
                // focus loss.
                deviceName?.setEditText(deviceNameText)
                // Integer division gives the title column a third of the visible width. For
                // example, 1080 px becomes 360 px and 1081 px also becomes 360 px.
                deviceName?.setTitleColumnWidth(PhotoSyncApp.visibleScreenWidthPx() / 3)
                // Tapping anywhere on the row moves focus into the inner edit text and opens the
                // keyboard, so the user need not hit the small text box itself.
                deviceName?.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        deviceName?.textInputEditText?.requestFocus()
                        deviceName?.textInputEditText?.let { editText ->
                            showSoftKeyboard(editText)
                        }
                    }
                })
                // On focus loss the typed text is copied into deviceNameText, which is where
                // onFocusChange keeps it until the next edit. On focus gain the cursor goes to the
                // end of the cached text.
                deviceName?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            val editText: TextInputEditText? = v as TextInputEditText?
                            deviceNameText = editText?.text.toString()
                        } else {
                            // setSelection throws IndexOutOfBoundsException if the cached length
                            // exceeds the field's current length. The exception is swallowed, so
                            // the cursor simply stays where it was.
                            try {
                                val editText: TextInputEditText? = v as TextInputEditText?
                                editText?.setSelection(deviceNameText.length)
                            } catch (e: IndexOutOfBoundsException) {
                            }
                        }
                    }
                })
                // Only the Done action is consumed, after hiding the keyboard. Any other action
                // returns false so the default editor handling still runs. The textView!! assumes
                // the framework passes a non-null view.
                deviceName?.setOnEditorActionListener(TextView.OnEditorActionListener { textView: TextView?, i: Int, keyEvent: android.view.KeyEvent? ->
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(textView!!)
                        return@OnEditorActionListener true
                    }
                    false
                })
                // Lets a touch give the row focus, which the click and focus listeners above rely
                // on.
                deviceName?.setFocusableInTouchMode(true)
                deviceName?.let { root.addPreference(it) }

                // The photos, videos and RAW rows repeat the device-name wiring, each with its own
                // key and cached text field.
                photosName = CustomTextInputPreference(context).apply {
                    setKey("pref_key_custom_photos_name")
                }
                photosName?.setTitle(R.string.custom_photos_name)
                photosName?.setTitleColumnWidth(PhotoSyncApp.visibleScreenWidthPx() / 3)
                photosName?.setEditText(photosNameText)
                photosName?.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        photosName?.textInputEditText?.requestFocus()
                        photosName?.textInputEditText?.let { editText ->
                            showSoftKeyboard(editText)
                        }
                    }
                })
                photosName?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            val editText: TextInputEditText? = v as TextInputEditText?
                            photosNameText = editText?.text.toString()
                        } else {
                            try {
                                val editText: TextInputEditText? = v as TextInputEditText?
                                editText?.setSelection(photosNameText.length)
                            } catch (e: IndexOutOfBoundsException) {
                            }
                        }
                    }
                })
                photosName?.setOnEditorActionListener(TextView.OnEditorActionListener { textView: TextView?, i: Int, keyEvent: android.view.KeyEvent? ->
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(textView!!)
                        return@OnEditorActionListener true
                    }
                    false
                })
                photosName?.setFocusableInTouchMode(true)
                // The !! cannot fail here because photosName was assigned just above.
                root.addPreference(photosName!!)

                // Same setup as the photos row, keyed to the videos name.
                videosName = CustomTextInputPreference(context).apply {
                    setKey("pref_key_custom_videos_name")
                }
                videosName?.setTitle(R.string.custom_videos_name)
                videosName?.setTitleColumnWidth(PhotoSyncApp.visibleScreenWidthPx() / 3)
                videosName?.setEditText(videosNameText)
                videosName?.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        videosName?.textInputEditText?.requestFocus()
                        videosName?.textInputEditText?.let { editText ->
                            showSoftKeyboard(editText)
                        }
                    }
                })
                videosName?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            val editText: TextInputEditText? = v as TextInputEditText?
                            videosNameText = editText?.text.toString()
                        } else {
                            try {
                                val editText: TextInputEditText? = v as TextInputEditText?
                                editText?.setSelection(videosNameText.length)
                            } catch (e: IndexOutOfBoundsException) {
                            }
                        }
                    }
                })
                videosName?.setOnEditorActionListener(TextView.OnEditorActionListener { textView: TextView?, i: Int, keyEvent: android.view.KeyEvent? ->
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(textView!!)
                        return@OnEditorActionListener true
                    }
                    false
                })
                videosName?.setFocusableInTouchMode(true)
                root.addPreference(videosName!!)

                // Same setup again, keyed to the RAW name and backed by rawNameText.
                rawName = CustomTextInputPreference(context).apply {
                    setKey("pref_key_custom_raw_name")
                }
                rawName?.setTitle(R.string.custom_raw_name)
                rawName?.setTitleColumnWidth(PhotoSyncApp.visibleScreenWidthPx() / 3)
                rawName?.setEditText(rawNameText)
                rawName?.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        rawName?.textInputEditText?.requestFocus()
                        rawName?.textInputEditText?.let { editText ->
                            showSoftKeyboard(editText)
                        }
                    }
                })
                rawName?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(v: View?, hasFocus: Boolean) {
                        if (!hasFocus) {
                            val editText: TextInputEditText? = v as TextInputEditText?
                            rawNameText = editText?.text.toString()
                        } else {
                            try {
                                val editText: TextInputEditText? = v as TextInputEditText?
                                editText?.setSelection(rawNameText.length)
                            } catch (e: IndexOutOfBoundsException) {
                            }
                        }
                    }
                })
                rawName?.setOnEditorActionListener(TextView.OnEditorActionListener { textView: TextView?, i: Int, keyEvent: android.view.KeyEvent? ->
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(textView!!)
                        return@OnEditorActionListener true
                    }
                    false
                })
                rawName?.setFocusableInTouchMode(true)
                root.addPreference(rawName!!)
            }
            // Returns the populated screen, which onCreate installs.
            return root
        }
        return null
    }

    override fun onResume() {
        super.onResume()
        // Sets the action bar title to the translated custom-names string each time the screen
        // resumes.
        setActionBar(R.string.custom_names.resourceTranslation(), true, false)
        // Currently a no-op, because updateSettings has an empty body.
        updateSettings()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Unregisters so no change callbacks arrive while the fragment is paused. Saving here also
        // persists PhotoSyncPrefs on every pause, not only when the fragment closes.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * Empty hook, called on resume and after every preference change.
     */
    protected fun updateSettings() {
    }

    /**
     * Only the device-name key triggers network work. Every other key just reaches updateSettings.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if ("pref_key_device_name" == key) {
            // A new thread is started for each device-name change, so the announce and server
            // calls run off the main thread.
            Thread(
                Runnable {
                    // Register the server under the new name
                    PhotoSyncApp.unannouncePhotoSync()
                    // Unannouncing before announcing withdraws the old name before the service is
                    // registered under the new one.
                    PhotoSyncApp.announcePhotoSync()

                    // The server is started when web sharing is on. It is stopped only when
                    // sharing is off and keepWebserverActive is false. When sharing is off but
                    // keep-active is true, the server is left as it is.
                    if (PhotoSyncPrefs.isWebSharingEnabled()) {
                        PhotoSyncApp.startWebServer()
                    } else if (!PhotoSyncPrefs.keepWebserverActive()) {
                        PhotoSyncApp.stopWebServer()
                    }
                }).start()
        }
        // Called for every key, including the device name, after its thread has been started but
        // not necessarily finished.
        updateSettings()
    }
}
