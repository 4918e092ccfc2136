/*
 * Builds and refreshes the settings screen for the USB camera service. The screen has a view
 * category with a sort-files entry and a help category with two link entries. onCreate reads the
 * service configuration from the app and creates the screen, whose entries are then filled in by a
 * background coroutine. populateSettings copies the configuration's sort value into shared
 * preferences and shows it as a summary; it runs after the view is created, on resume, and when
 * the fragment comes back to the top of the back stack. The change listener is active only between
 * onResume and onPause, and onPause also saves the preferences.
 */
package com.elsavo.photosync.services.usbcamera

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory

import java.util.Locale

import kotlinx.coroutines.launch

class USBCameraSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must be set before the hierarchy is built, because addEntries stops early when no
        // configuration is present.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration

        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Creates the entire preference hierarchy for the UI.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        // With no attached activity, nothing is created and whatever root already holds, possibly
        // null, is returned.
        val context = activity
        if (context != null) {
            // Root
            root = preferenceManager.createPreferenceScreen(context)

            root?.let { screen ->
                addEntries(screen)
            }
        }

        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        // Entries are built in a coroutine, so this returns at once and the screen starts out
        // empty until the launched work runs.
        defaultScope.launch {
            val context = activity ?: return@launch

            // Extract entries from config
            val localServiceConfiguration = serviceConfiguration ?: return@launch

            // Clear existing preferences
            uiScope.launch {
                // The clear is launched before any category is added, so a rebuild does not stack
                // duplicate entries on top of old ones.
                screen.removeAll()
            }

            // View options
            with(CustomPreferenceCategory(context)) {
                setTitle(R.string.view_settings)
                // The title is set on the current thread; only attaching the category to the
                // screen is handed to the UI scope.
                uiScope.launch {
                    screen.addPreference(this@with)
                }
            }
            // The returned preference is kept so populateSettings can later update its summary.
            sortFiles = viewSettingsSortFilesAdd(context, screen, customizeKey(PREF_KEY_USBCAMERA_SORT_FILES), localServiceConfiguration)

            // Help options
            with(CustomPreferenceCategory(context)) {
                setTitle(R.string.help)
                uiScope.launch {
                    screen.addPreference(this@with)
                }
            }
            // Each help entry gets its link as a translated string resource.
            setupCamera = setupCameraAdd(
                context,
                screen,
                customizeKey(PREF_KEY_SETUP_CAMERA),
                R.string.how_to_setup_your_camera_url.resourceTranslation()
            )

            supportedCameras = supportedCamerasAdd(
                context,
                screen,
                customizeKey(PREF_KEY_SUPPORTED_CAMERAS),
                R.string.which_cameras_are_supported_url.resourceTranslation()
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        populateSettings()
    }

    private fun callOnResume() {
        val delegate: PhotoSyncPreferenceFragment? = this
        // Locale.ROOT keeps the lowercase step independent of the device locale, so the
        // resource-name lookup sees the same key everywhere.
        setActionBar(service.title.lowercase(Locale.ROOT).translationForResourceName(), true, true)

        populateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // A fragment covered by another one on the back stack is not refreshed.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        val preferences = preferenceScreen
        preferences?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        callOnResume()
    }

    override fun onPause() {
        super.onPause()

        val preferences = preferenceScreen
        preferences?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Saving runs after the listener is removed, so the save does not trigger this fragment's
        // listener.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val serviceConfiguration = serviceConfiguration
    }

    override fun populateSettings() {
        uiScope.launch {
            val localActivity = activity ?: return@launch
            val localServiceConfig = serviceConfiguration ?: return@launch

            // View settings
            PhotoSyncPrefs.setStringPreference(
                customizeKey(PREF_KEY_USBCAMERA_SORT_FILES),
                localServiceConfig.sortFiles
            )
            // If addEntries has not yet assigned sortFiles, the summary is skipped on this pass.
            sortFiles?.setSummary(localServiceConfig.sortFiles.translationForResourceName(localActivity))

        }
    }

    /**
     * These base keys are always passed through customizeKey before use.
     */
    companion object {
        const val PREF_KEY_SETUP_CAMERA = "PREF_KEY_SETUP_CAMERA"
        const val PREF_KEY_SUPPORTED_CAMERAS = "PREF_KEY_SUPPORTED_CAMERAS"
        const val PREF_KEY_USBCAMERA_SORT_FILES = "PREF_KEY_USBCAMERA_SORT_FILES"

    }

    /**
     * Assigned inside addEntries' coroutine and null until it finishes.
     */
    var setupCamera: CustomPreference? = null
    var supportedCameras: CustomPreference? = null
    var sortFiles: CustomPreference? = null
}
