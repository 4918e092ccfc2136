/*
 * Builds a settings screen with three mutually exclusive rows that choose how RAW+JPG pairs are
 * handled over cellular: both files, RAW only or JPG only. The choice is stored as one string
 * under "pref_key_service_callular_rawjpg" in the settings service configuration, and
 * "rawjpg_both" is assumed when nothing is stored. onCreate loads that configuration first, then
 * builds the rows, and each row marks itself selected if it matches the stored value. A click
 * clears every row's mark, marks the clicked row, writes its value and saves the configuration at
 * once.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomSelectablePreference

/**
 * Service settings cellular raw/jpg fragment: lets the user choose whether RAW+JPG pairs
 * are transferred as both files, RAW only or JPG only over cellular.
 */
class ServiceSettingsCellularRawJpgFragment: ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before createPreferenceHierarchy, because addEntries adds no rows while
        // serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * When no activity is attached, no screen is created and the current root is returned
     * unchanged, which may be null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // Root
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            if (root != null) {
                addEntries(root!!)
            }

        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is also registered in onResume and unregistered in onPause, so it follows
        // the visible lifecycle.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    override fun populateSettings() {
    }

    /**
     * removeAll runs first so that rebuilding the screen never duplicates rows. The stored value
     * selects the row to mark: for example, "rawjpg_jpg_only" marks only the third row, and a
     * missing value falls back to "rawjpg_both", which marks the first.
     */
    override fun addEntries(screen: PreferenceScreen) {
        activity?.let {
            serviceConfiguration?.let { config ->
                screen.removeAll()

                val rawjpgBoth = CustomSelectablePreference(it)
                rawjpgBoth.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_RAW_JPG_BOTH)
                rawjpgBoth.setTitle(R.string.rawjpg_both)
                if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_callular_rawjpg", "rawjpg_both") == "rawjpg_both") {
                    rawjpgBoth.showSelection()
                }
                rawjpgBoth.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Clearing every row before marking this one keeps a single visible
                        // selection, whichever row was marked before.
                        removePreferenceSelection(screen)
                        rawjpgBoth.showSelection()
                        PhotoSyncPrefs.setPreference(config, "pref_key_service_callular_rawjpg", "rawjpg_both")
                        // The choice is persisted on each click instead of waiting for onPause.
                        config.save()
                    }
                })
                screen.addPreference(rawjpgBoth)

                val rawjpgRawOnly = CustomSelectablePreference(it)
                rawjpgRawOnly.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_RAW_JPG_RAW_ONLY)
                rawjpgRawOnly.setTitle(R.string.rawjpg_raw_only)
                if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_callular_rawjpg", "rawjpg_both") == "rawjpg_raw_only") {
                    rawjpgRawOnly.showSelection()
                }
                rawjpgRawOnly.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        removePreferenceSelection(screen)
                        rawjpgRawOnly.showSelection()
                        PhotoSyncPrefs.setPreference(config, "pref_key_service_callular_rawjpg", "rawjpg_raw_only")
                        config.save()
                    }
                })
                screen.addPreference(rawjpgRawOnly)

                val rawjpgJpgOnly = CustomSelectablePreference(it)
                rawjpgJpgOnly.key = customizeKey(PREF_KEY_SERVICE_CELLULAR_RAW_JPG_JPG_ONLY)
                rawjpgJpgOnly.setTitle(R.string.rawjpg_jpg_only)
                if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_callular_rawjpg", "rawjpg_both") == "rawjpg_jpg_only") {
                    rawjpgJpgOnly.showSelection()
                }
                rawjpgJpgOnly.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        removePreferenceSelection(screen)
                        rawjpgJpgOnly.showSelection()
                        PhotoSyncPrefs.setPreference(config, "pref_key_service_callular_rawjpg", "rawjpg_jpg_only")
                        config.save()
                    }
                })
                screen.addPreference(rawjpgJpgOnly)
            }
        }
    }

    /**
     * The body is empty because the click handlers write and save the choice themselves.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    override fun onResume() {
        super.onResume()
        // The screen title is the translated R.string.rawjpg, shown with the true and false action
        // bar flags as passed.
        setActionBar(resourceTranslation(R.string.rawjpg), true, false)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // This matches the registration in onResume, and PhotoSyncPrefs.save() then persists the
        // shared preference state when the screen leaves.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    companion object {

        /**
         * These keys identify the three rows, through customizeKey, and are separate from the
         * value strings stored in the configuration.
         */
        private const val PREF_KEY_SERVICE_CELLULAR_RAW_JPG_BOTH: String = "PREF_KEY_SERVICE_CELLULAR_RAW_JPG_BOTH"
        private const val PREF_KEY_SERVICE_CELLULAR_RAW_JPG_RAW_ONLY: String = "PREF_KEY_SERVICE_CELLULAR_RAW_JPG_RAW_ONLY"
        private const val PREF_KEY_SERVICE_CELLULAR_RAW_JPG_JPG_ONLY: String = "PREF_KEY_SERVICE_CELLULAR_RAW_JPG_JPG_ONLY"
    }
}
