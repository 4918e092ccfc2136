/*
 * Shows a settings screen with three entries that act as a single choice for one stored string
 * under "pref_key_service_wifi_rawjpg": "rawjpg_both", "rawjpg_raw_only" or "rawjpg_jpg_only".
 * onCreate takes the service configuration from PhotoSyncApp, then builds the screen through
 * createPreferenceHierarchy, which fills it with addEntries. Each entry's click listener clears
 * the marks on the screen, marks its own entry, writes its value into the configuration and saves
 * it. The change listener is registered on view creation and on resume, and unregistered on pause,
 * which also calls PhotoSyncPrefs.save().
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

class ServiceSettingsWiFiRawJpgFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be set before the screen is built, because addEntries returns early without a
        // configuration and leaves the screen empty.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * With no attached activity, root keeps whatever value it already had, and that value is
     * returned.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let { context ->
            root = preferenceManager.createPreferenceScreen(context)
            root?.let { preferenceScreen ->
                addEntries(preferenceScreen)
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        val context = activity ?: return
        val config = serviceConfiguration ?: return

        // Clearing the screen first lets addEntries run again without adding the three entries
        // twice.
        screen.removeAll()

        val rawjpgBoth = CustomSelectablePreference(context)
        rawjpgBoth.key = customizeKey(PREF_KEY_SERVICE_WIFI_RAW_JPG_BOTH)
        rawjpgBoth.setTitle(R.string.rawjpg_both)
        // A missing value reads as "rawjpg_both", so with nothing stored this entry starts marked;
        // a stored value matching none of the three leaves every entry unmarked.
        if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_wifi_rawjpg", "rawjpg_both") == "rawjpg_both") {
            rawjpgBoth.showSelection()
        }
        rawjpgBoth.setOnClickListener {
            // All marks on the screen are cleared before this entry is marked, so the three
            // entries behave as one choice.
            removePreferenceSelection(screen)
            rawjpgBoth.showSelection()
            PhotoSyncPrefs.setPreference(config, "pref_key_service_wifi_rawjpg", "rawjpg_both")
            // The configuration is saved on each click, not only when the fragment pauses.
            config.save()
        }
        screen.addPreference(rawjpgBoth)

        val rawjpgRawOnly = CustomSelectablePreference(context)
        rawjpgRawOnly.key = customizeKey(PREF_KEY_SERVICE_WIFI_RAW_JPG_RAW_ONLY)
        rawjpgRawOnly.setTitle(R.string.rawjpg_raw_only)
        // With nothing stored, the default "rawjpg_both" differs from "rawjpg_raw_only", so this
        // entry starts unmarked.
        if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_wifi_rawjpg", "rawjpg_both") == "rawjpg_raw_only") {
            rawjpgRawOnly.showSelection()
        }
        rawjpgRawOnly.setOnClickListener {
            removePreferenceSelection(screen)
            rawjpgRawOnly.showSelection()
            PhotoSyncPrefs.setPreference(config, "pref_key_service_wifi_rawjpg", "rawjpg_raw_only")
            config.save()
        }
        screen.addPreference(rawjpgRawOnly)

        val rawjpgJpgOnly = CustomSelectablePreference(context)
        rawjpgJpgOnly.key = customizeKey(PREF_KEY_SERVICE_WIFI_RAW_JPG_JPG_ONLY)
        rawjpgJpgOnly.setTitle(R.string.rawjpg_jpg_only)
        if (PhotoSyncPrefs.getStringPreference(config, "pref_key_service_wifi_rawjpg", "rawjpg_both") == "rawjpg_jpg_only") {
            rawjpgJpgOnly.showSelection()
        }
        rawjpgJpgOnly.setOnClickListener {
            removePreferenceSelection(screen)
            rawjpgJpgOnly.showSelection()
            PhotoSyncPrefs.setPreference(config, "pref_key_service_wifi_rawjpg", "rawjpg_jpg_only")
            config.save()
        }
        screen.addPreference(rawjpgJpgOnly)
    }

    override fun populateSettings() {
        // No extra handling needed
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is also registered in onResume; onPause is the only place it is removed.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    override fun onResume() {
        super.onResume()
        setActionBar(R.string.rawjpg.resourceTranslation(), true, false)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // This save runs on every pause, in addition to the per-click saves of the configuration.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Not needed here
    }

    /**
     * Passed through customizeKey, these only name the three entries; the chosen value is stored
     * under a separate key.
     */
    companion object {
        private const val PREF_KEY_SERVICE_WIFI_RAW_JPG_BOTH = "PREF_KEY_SERVICE_WIFI_RAW_JPG_BOTH"
        private const val PREF_KEY_SERVICE_WIFI_RAW_JPG_RAW_ONLY = "PREF_KEY_SERVICE_WIFI_RAW_JPG_RAW_ONLY"
        private const val PREF_KEY_SERVICE_WIFI_RAW_JPG_JPG_ONLY = "PREF_KEY_SERVICE_WIFI_RAW_JPG_JPG_ONLY"
    }
}
