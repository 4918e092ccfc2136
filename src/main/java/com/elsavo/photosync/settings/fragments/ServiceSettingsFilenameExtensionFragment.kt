/*
 * Builds a settings screen where the user picks how file extensions are cased: original, lowercase
 * or uppercase. onCreate takes the service configuration from PhotoSyncApp and builds the screen,
 * and addEntries then adds three selectable rows. Each row reads the same stored key to decide
 * whether it shows as selected. A click on a row writes that row's value under the key and saves
 * the configuration at once. The fragment registers as a shared-preference listener while visible
 * and saves PhotoSyncPrefs on pause, but its listener callback is empty.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.View
import android.view.View.OnClickListener
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomSelectablePreference

class ServiceSettingsFilenameExtensionFragment: ServiceSettingsFragment(), OnSharedPreferenceChangeListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = PhotoSyncApp
        // Must be set before the hierarchy is built, because addEntries adds nothing while
        // serviceConfiguration is null.
        this.serviceConfiguration = app.settingsServiceConfiguration
        this.preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Left empty: the stored choice is written directly by the row click handlers in addEntries,
     * not through this callback.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {}

    /**
     * With no attached activity, root is not reassigned, so whatever root already held is
     * returned.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let {
                addEntries(it)
            }
        }
        return root
    }
    override fun addEntries(screen: PreferenceScreen) {
        // Without an activity or a configuration the screen is left as it was; otherwise removeAll
        // clears it first, so calling this again rebuilds the three rows instead of appending
        // duplicates.
        activity?.let {  context ->

            serviceConfiguration?.let { config ->

                screen.removeAll()

                val videopreviewfirst = CustomSelectablePreference(context)
                videopreviewfirst.key =
                    customizeKey(ServiceSettingsFilenameExtensionFragment.PREF_KEY_SERVICE_FILENAME_ORIGINAL)
                videopreviewfirst.setTitle(R.string.original_name)
                // All three rows read "pref_key_file_extension" with default "original", so a
                // fresh configuration marks only the first row. A stored value matching none of
                // the three strings leaves every row unmarked.
                val videopreviewfirstValue = PhotoSyncPrefs.getStringPreference(
                    config,
                    "pref_key_file_extension",
                    "original"
                )
                if (videopreviewfirstValue.equals("original")) {
                    videopreviewfirst.showSelection()
                } else {
                    videopreviewfirst.hideSelection()
                }
                videopreviewfirst.setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View) {
                        // removePreferenceSelection runs before showSelection, so the mark set on
                        // this row comes after the call on the whole screen.
                        removePreferenceSelection(screen)
                        videopreviewfirst.showSelection()
                        PhotoSyncPrefs.setPreference(
                            config,
                            "pref_key_file_extension",
                            "original"
                        )
                        // Saving here persists the choice on each click, separately from the
                        // PhotoSyncPrefs.save done in onPause.
                        config.save()
                    }
                })
                screen.addPreference(videopreviewfirst)

                val videopreviewlast = CustomSelectablePreference(context)
                // Row keys come from the companion constants passed through customizeKey; the
                // stored choice uses the literal key instead.
                videopreviewlast.key =
                    customizeKey(ServiceSettingsFilenameExtensionFragment.PREF_KEY_SERVICE_FILENAME_LOWERCASE)
                videopreviewlast.setTitle(R.string.lowercase)
                val videopreviewlastValue = PhotoSyncPrefs.getStringPreference(
                    config,
                    "pref_key_file_extension",
                    "original"
                )
                // Case-sensitive match, so a stored "Lowercase" would not mark this row.
                if (videopreviewlastValue.equals("lowercase")) {
                    videopreviewlast.showSelection()
                } else {
                    videopreviewlast.hideSelection()
                }
                videopreviewlast.setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View) {
                        removePreferenceSelection(screen)
                        videopreviewlast.showSelection()
                        PhotoSyncPrefs.setPreference(
                            config,
                            "pref_key_file_extension",
                            "lowercase"
                        )
                        config.save()
                    }
                })
                screen.addPreference(videopreviewlast)

                val videopreviewundefined = CustomSelectablePreference(context)
                videopreviewundefined.key =
                    customizeKey(ServiceSettingsFilenameExtensionFragment.PREF_KEY_SERVICE_FILENAME_UPPERCASE)
                videopreviewundefined.setTitle(R.string.uppercase)
                val videopreviewundefinedValue = PhotoSyncPrefs.getStringPreference(
                    config,
                    "pref_key_file_extension",
                    "original"
                )
                // Same test as the other rows, against "uppercase".
                if (videopreviewundefinedValue.equals("uppercase")) {
                    videopreviewundefined.showSelection()
                } else {
                    videopreviewundefined.hideSelection()
                }
                videopreviewundefined.setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View) {
                        removePreferenceSelection(screen)
                        videopreviewundefined.showSelection()
                        PhotoSyncPrefs.setPreference(
                            config,
                            "pref_key_file_extension",
                            "uppercase"
                        )
                        config.save()
                    }
                })
                screen.addPreference(videopreviewundefined)

            }
        }
    }

    override fun populateSettings() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registration is repeated in onResume and undone in onPause.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        populateSettings()
    }

    override fun onResume() {
        super.onResume()

        // The title comes from R.string.file_extension; the two flags are passed to setActionBar
        // as they stand.
        this.setActionBar(R.string.file_extension.resourceTranslation(), true, false)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Runs on every pause, after the listener is removed.
        PhotoSyncPrefs.save()
    }

    /**
     * These names only label the three rows via customizeKey; none of them is the key the choice
     * is stored under.
     */
    companion object {
        private const val PREF_KEY_SERVICE_FILENAME_ORIGINAL = "PREF_KEY_SERVICE_FILENAME_ORIGINAL"
        private const val PREF_KEY_SERVICE_FILENAME_LOWERCASE = "PREF_KEY_SERVICE_FILENAME_LOWERCASE"
        private const val PREF_KEY_SERVICE_FILENAME_UPPERCASE = "PREF_KEY_SERVICE_FILENAME_UPPERCASE"
    }
}
