/*
 * Builds and keeps up to date a settings screen for the current service configuration, with a
 * sort-order entry and a thumbnail-loading switch. The preference hierarchy is created in
 * onCreate: entries are built on a background scope and attached to the screen on the UI scope.
 * Preference changes flow back into the configuration through onSharedPreferenceChanged, which
 * saves it. populateSettings pushes the configuration's values into the stored preferences and
 * widgets. The change listener is registered in onViewCreated and onResume, and removed in
 * onPause, where the preferences are also persisted.
 */
package com.elsavo.photosync.services.transcend

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.preference.Preference
import androidx.preference.PreferenceScreen

import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference

import java.util.Locale

import kotlinx.coroutines.launch

class TranscendSettingsFragment: ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    // Preferences
    var sortFiles: CustomPreference? = null
    /**
     * Holds a CustomSwitchPreference at runtime, so the code casts it back to that type wherever
     * it sets the checked state.
     */
    var loadThumbnails: CustomPreference? = null

    companion object {
        private val TAG = TranscendSettingsFragment::class.java.simpleName

        private val PREF_KEY_TRANSCEND_IDENTIFIER = "PREF_KEY_TRANSCEND_IDENTIFIER"
        /**
         * Base keys are always passed through customizeKey before being used as preference keys,
         * both when building entries and when matching changes.
         */
        private val PREF_KEY_TRANSCEND_SORT_FILES = "PREF_KEY_TRANSCEND_SORT_FILES"
        private val PREF_KEY_TRANSCEND_LOAD_THUMBNAILS = "PREF_KEY_TRANSCEND_LOAD_THUMBNAILS"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        // service is assigned only when a settings service exists; otherwise it keeps its previous
        // value.
        PhotoSyncApp.getSettingsService()?.let {
            service = it
        }

        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * When the fragment has no activity, root is left unchanged and returned as it is, possibly
     * null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val prefActivity = this.activity
        if (prefActivity != null) {
            root = preferenceManager.createPreferenceScreen(prefActivity)
            root?.let { addEntries(it) }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        // Entries are created on defaultScope, but every change to the screen (clearing and
        // adding) is posted to uiScope rather than done directly here.
        defaultScope.launch {
            val activity = getActivity()
            activity?.let {
                var config = serviceConfiguration
                config?.let {
                    uiScope.launch {
                        screen.removeAll()
                    }

                    val viewCategory = CustomPreferenceCategory(activity)
                    viewCategory.setTitle(R.string.view_settings)
                    uiScope.launch {
                        screen.addPreference(viewCategory)
                    }

                    // The base class helper builds the sort entry; its result is kept so
                    // populateSettings can later update its summary.
                    sortFiles = viewSettingsSortFilesAdd(activity, screen, customizeKey(PREF_KEY_TRANSCEND_SORT_FILES), config)
                    loadThumbnails = CustomSwitchPreference(activity)
                    loadThumbnails?.let {
                        it.key = customizeKey(TranscendSettingsFragment.PREF_KEY_TRANSCEND_LOAD_THUMBNAILS)
                    }
                    loadThumbnails?.let {
                        it.setTitle(R.string.load_thumbnails)
                    }
                    (loadThumbnails as CustomSwitchPreference?)?.let {
                        // The switch's initial state comes from the configuration, not from the
                        // stored preference value.
                        it.setChecked(config.loadThumbnails)
                    }
                    loadThumbnails?.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    private fun callOnResume() {
        val baseactivity = this as PhotoSyncPreferenceFragment
        setActionBar(service.title.lowercase(Locale.ROOT).translationForResourceName(), true, true)

        // While the progress spinner is showing, neither the entries are rebuilt nor the settings
        // repopulated.
        if (!isProgressSpinnerShowing) {
            root?.let { addEntries(it) }
            populateSettings()
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // Resume logic reruns only when this fragment is back on top of the stack, for example
        // after a fragment pushed above it is popped.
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
        // Persists the preference store whenever the fragment pauses.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Changes are ignored when the fragment is detached, the key is null or no configuration
        // is loaded.
        val activity = getActivity() ?: return
        val config = serviceConfiguration
        if (key == null || config == null) {
            return
        }

        try {
            val preference = findPreference<Preference>(key)
            if (key == customizeKey(PREF_KEY_TRANSCEND_LOAD_THUMBNAILS)) {
                // A missing stored value counts as true, so thumbnails load by default.
                config.loadThumbnails = PhotoSyncPrefs.getBoolPreference(key, true)
            } else if (key == customizeKey(PREF_KEY_TRANSCEND_SORT_FILES)) {
                // Falls back to "name_asc" when nothing is stored; the summary shows the
                // translated name of the chosen value.
                val stringPreference = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                config.sortFiles = stringPreference
                preference?.let {
                    it.summary = stringPreference.translationForResourceName(activity)
                }
            }
            // The configuration is saved for every key that reaches this point, including keys
            // that match neither entry.
            config.save()
        } catch (e: NumberFormatException) {
            // Silence the exceptions
        }
    }

    override fun populateSettings() {
        uiScope.launch {
            val activity = getActivity()
            activity?.let {
                var config = serviceConfiguration
                config?.let {
                    // For an unconfigured service the preferences and widgets are left untouched.
                    if (!it.isConfigured) {
                        return@launch
                    }

                    // Copies the configuration's sort order into the stored preference before
                    // showing it as the entry's summary.
                    PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_TRANSCEND_SORT_FILES), it.sortFiles)
                    sortFiles?.let { itPref ->
                        itPref.summary = it.sortFiles.translationForResourceName(activity)
                    }
                    (loadThumbnails as CustomSwitchPreference?)?.let {
                        it.setChecked(config.loadThumbnails)
                    }
                }
            }
        }
    }
}
