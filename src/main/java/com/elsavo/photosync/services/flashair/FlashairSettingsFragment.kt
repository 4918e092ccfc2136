/*
 * Builds the settings screen for this service: a view category with a sort-files entry and a
 * load-thumbnails switch, all keyed through customizeKey. onSharedPreferenceChanged copies an
 * edited value into the service configuration and saves it. In the other direction,
 * populateSettings pushes the configuration's values back into the preferences and their
 * summaries. The screen is rebuilt and repopulated in onResume and whenever the fragment comes
 * back to the top of the back stack. The change listener is registered in onViewCreated and
 * onResume and unregistered in onPause, which also saves PhotoSyncPrefs.
 */
package com.elsavo.photosync.services.flashair

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import java.util.Locale

class FlashairSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The configuration must be set before the hierarchy is built, because addEntries adds
        // nothing without it.
        this.serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        this.preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Replaces root with a new screen when an activity is attached. Otherwise it returns whatever
     * root already held.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.apply {
                addEntries(this)
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        activity?.let {
            serviceConfiguration?.let { config ->
                screen.removeAll()

                activity?.let {
                    val viewCategory = CustomPreferenceCategory(it)
                    viewCategory.setTitle(R.string.view_settings)
                    screen.addPreference(viewCategory)
                    viewSettingsSortFilesAdd(it, screen, customizeKey(PREF_KEY_FLASHAIR_SORT_FILES), config)
                }

                val prefLoadThumbnails = CustomSwitchPreference(it)
                prefLoadThumbnails.key = customizeKey(PREF_KEY_FLASHAIR_LOAD_THUMBNAILS)
                prefLoadThumbnails.setTitle(R.string.load_thumbnails)
                // The switch starts from the stored configuration value rather than the shared
                // preference.
                prefLoadThumbnails.isChecked = config.loadThumbnails
                screen.addPreference(prefLoadThumbnails)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateSettings()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Sets the action bar title from the service title, lower-cased with the root locale so the
     * resource name lookup does not depend on the device language, and then rebuilds and
     * repopulates the screen.
     */
    private fun callOnResume() {
        this.setActionBar(
            service.title.lowercase(Locale.ROOT).translationForResourceName(),
            true,
            true
        )

        this.createPreferenceHierarchy()
        this.populateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Only the visible fragment refreshes, so back-stack changes underneath it leave it
        // untouched.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // A null key cannot be matched to an entry, so it is ignored.
        if (key == null) {
            return
        }
        try {
            val pref = findPreference<Preference>(key)
            serviceConfiguration?.let { config ->
                activity?.let {
                    // Keys other than the two handled here change nothing but still reach
                    // config.save().
                    when (key) {
                        customizeKey(PREF_KEY_FLASHAIR_LOAD_THUMBNAILS) -> {
                            // Falls back to true when the preference is absent.
                            config.loadThumbnails = PhotoSyncPrefs.getBoolPreference(key, true)
                        }
                        customizeKey(PREF_KEY_FLASHAIR_SORT_FILES) -> {
                            // Falls back to "name_asc", and the summary shows that value
                            // translated through the resource name lookup.
                            val sortFiles = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                            config.sortFiles = sortFiles
                            pref?.summary = sortFiles.translationForResourceName(it)
                        }

                    }
                    config.save()
                }
            }
        }
        catch (e: NumberFormatException) {
            return
        }
    }

    override fun populateSettings() {
        serviceConfiguration?.let { config ->
            activity?.let {
                // Nothing is written or enabled until the configuration reports that it is
                // configured.
                if (config.isConfigured) {
                    // Writes the configuration's sort choice into PhotoSyncPrefs so the list entry
                    // reflects the stored value before its summary is set.
                    PhotoSyncPrefs.setStringPreference(customizeKey((PREF_KEY_FLASHAIR_SORT_FILES)), config.sortFiles);
                    val pref = findPreference<Preference>(customizeKey((PREF_KEY_FLASHAIR_SORT_FILES)))
                    if (!config.isConfigured) {
                        pref?.isEnabled = false
                    } else {
                        pref?.isEnabled = true
                    }
                    pref?.summary = config.sortFiles?.translationForResourceName(it)

                    val prefThumbs = findPreference<Preference>(customizeKey((PREF_KEY_FLASHAIR_LOAD_THUMBNAILS)))
                    if (!config.isConfigured) {
                        prefThumbs?.isEnabled = false
                    } else {
                        prefThumbs?.isEnabled = true
                    }
                }
            }
        }

    }


    companion object {
        /**
         * Each key below is passed through customizeKey before it is used as a preference key.
         */
        private val TAG = "FlashairSettingsFragment"
        private const val PREF_KEY_FLASHAIR_IDENTIFIER = "PREF_KEY_FLASHAIR_IDENTIFIER"
        private const val PREF_KEY_FLASHAIR_SORT_FILES = "PREF_KEY_FLASHAIR_SORT_FILES"
        private const val PREF_KEY_FLASHAIR_LOAD_THUMBNAILS = "PREF_KEY_FLASHAIR_LOAD_THUMBNAILS"
    }
}
