/*
 * Builds and refreshes the Olympus camera service's settings screen, and reacts when its Wi-Fi
 * autoconnect switch changes. onCreate creates the screen and fills it through addEntries.
 * onViewCreated then calls populateSettings, which copies values from the service configuration
 * into the entries' summaries and switch state. onResume and a return to the top of the back stack
 * rebuild the entries and populate them again. Rebuilding, populating and each change to the
 * screen run as separate coroutines on uiScope, and populateSettings reads the entry fields that
 * addEntries assigns. The change listener is registered only between onResume and onPause.
 */
package com.elsavo.photosync.services.olympus

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.StandaloneSettingsActivity
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsCameraWifiConfigurationFragment
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch

class OlympusSettingsFragment: ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These are base keys. Every use here passes them through customizeKey, so the stored keys and
     * the keys the listener compares against are the customized forms, not these raw strings.
     */
    companion object {
        const val PREF_KEY_OLYMPUS_SORT_FILES = "PREF_KEY_OLYMPUS_SORT_FILES"
        const val PREF_KEY_OLYMPUS_WIFI_AUTOCONNECT = "PREF_KEY_OLYMPUS_WIFI_AUTOCONNECT"
        const val PREF_KEY_OLYMPUS_WIFI_SSID = "PREF_KEY_OLYMPUS_WIFI_SSID"
        const val PREF_KEY_HOWTO_INTERNET_CONNECTION = "PREF_KEY_HOWTO_INTERNET_CONNECTION"
        const val PREF_KEY_SETUP_CAMERA = "PREF_KEY_SETUP_CAMERA"
        const val PREF_KEY_SUPPORTED_CAMERAS = "PREF_KEY_SUPPORTED_CAMERAS"
    }

    /**
     * Each field is assigned inside the addEntries coroutine and stays null until that coroutine
     * has run. cameraWifiSSID is only reassigned while camera Wi-Fi is on, so otherwise it keeps
     * any entry an earlier build assigned.
     */
    var sortFiles: CustomPreference? = null
    var connectWithWifiCamera: CustomPreference? = null
    var cameraWifiSSID: CustomPreference? = null
    var setupCamera: CustomPreference? = null
    var supportedCameras: CustomPreference? = null
    var howtoInternetConnection: CustomPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The configuration must be set before the hierarchy is built, because addEntries and
        // populateSettings do nothing while it is null.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateSettings()
    }

    /**
     * With no activity attached, this returns the current root unchanged, which may be null.
     * Otherwise it creates a fresh screen, stores it as root and schedules its entries.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.also { activity ->
            val screen = preferenceManager.createPreferenceScreen(activity)
            root = screen
            addEntries(screen)
        }

        return root
    }

    // Builds the entries on the UI scope; changes to the screen itself are posted to the UI scope
    override fun addEntries(screen: PreferenceScreen) {
        // The entries are built on the UI scope, while every change to the screen is
        // posted to the UI scope. The removeAll is posted before any addPreference, so when the UI
        // dispatcher runs them in order, a rebuild replaces the old entries instead of adding to
        // them.
        uiScope.launch {
            // The activity is the context for the new entries and the helper calls. With no
            // activity or no configuration, the whole rebuild is skipped, including the removeAll.
            activity?.run {
                serviceConfiguration?.let { configuration ->
                    uiScope.launch {
                        screen.removeAll() // remove all preferences
                    }

                    val preferenceCategoryViewSettings = CustomPreferenceCategory(this)
                    preferenceCategoryViewSettings.setTitle(R.string.view_settings)

                    uiScope.launch {
                        screen.addPreference(preferenceCategoryViewSettings)
                    }
                    sortFiles = viewSettingsSortFilesAdd(
                        this@run,
                        screen,
                        customizeKey(PREF_KEY_OLYMPUS_SORT_FILES),
                        configuration
                    )

                    val preferenceCategoryNetworkSettings = CustomPreferenceCategory(this)
                    preferenceCategoryNetworkSettings.setTitle(R.string.network_settings)
                    uiScope.launch {
                        screen.addPreference(preferenceCategoryNetworkSettings)
                    }
                    connectWithWifiCamera = autoconnectWithCameraWifiAdd(
                        this@run,
                        screen,
                        customizeKey(PREF_KEY_OLYMPUS_WIFI_AUTOCONNECT),
                        configuration
                    )
                    // The SSID entry appears only while the camera Wi-Fi flag is true.
                    // onSharedPreferenceChanged sets this flag and triggers a rebuild, which is
                    // how the entry appears or disappears.
                    if (PhotoSyncPrefs.getBooleanPreference(configuration, "PREF_KEY_SERVICE_CAMERA_WIFI", false)) {
                        cameraWifiSSID = cameraWifiSSIDAdd(
                            this@run,
                            screen,
                            customizeKey(PREF_KEY_OLYMPUS_WIFI_SSID),
                            configuration
                        )
                    }

                    val preferenceCategoryHelp = CustomPreferenceCategory(this)
                    preferenceCategoryHelp.setTitle(R.string.help)
                    uiScope.launch {
                        screen.addPreference(preferenceCategoryHelp)
                    }
                    // The three help entries take their targets from translated string resources,
                    // not from the configuration.
                    setupCamera = setupCameraAdd(
                        this@run,
                        screen,
                        customizeKey(PREF_KEY_SETUP_CAMERA),
                        R.string.how_to_setup_your_olympus_camera_url.resourceTranslation()
                    )
                    supportedCameras = supportedCamerasAdd(
                        this@run,
                        screen,
                        customizeKey(PREF_KEY_SUPPORTED_CAMERAS),
                        R.string.which_olympus_cameras_are_supported_url.resourceTranslation()
                    )
                    howtoInternetConnection = howtoInternetConnectionAdd(
                        this@run,
                        screen,
                        customizeKey(PREF_KEY_HOWTO_INTERNET_CONNECTION),
                        R.string.howto_get_internet_access_url.resourceTranslation()
                    )
                }
            }
        }
    }

    /**
     * onResume and backStackChanged both use this. It resets the action bar to the translated
     * service title, then rebuilds and repopulates. populateSettings is launched after addEntries,
     * so when coroutines run in launch order it reads the fields from the new build.
     */
    private fun callOnResume() {
        setActionBar(service.title.lowercase().translationForResourceName(), true, true)
        root?.let { screen ->
            uiScope.launch {
                addEntries(screen)
                populateSettings()
            }
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Only the fragment on top of the back stack refreshes, so a settings page covered by
        // another page leaves the action bar alone.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    // region Register the preference change listener and refresh on resume
    override fun onResume() {
        super.onResume()

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    // unregister listener onPause
    override fun onPause() {
        super.onPause()

        // This pairs with the registration in onResume, so preference changes made while the
        // fragment is paused are not handled here.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }
    // endregion

    // region Implement PreferenceChangeListener
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // This is set only when the camera Wi-Fi flag is written. Other key changes just save the
        // configuration.
        var repopulate = false

        activity?.run {
            serviceConfiguration?.let { configuration ->
                key?.also { key ->
                    findPreference<Preference>(key)
                    // Only the autoconnect key drives any logic. If the switch is turned on while
                    // the camera Wi-Fi settings are incomplete, StandaloneSettingsActivity opens
                    // with the Wi-Fi configuration fragment and the flag is left unchanged. If the
                    // settings are complete, the flag becomes true and the screen is rebuilt with
                    // the SSID entry. If the switch is turned off, the flag becomes false and the
                    // screen is rebuilt.
                    if (key == customizeKey(PREF_KEY_OLYMPUS_WIFI_AUTOCONNECT)) {
                        if (PhotoSyncPrefs.getBoolPreference(key, false)) {
                            if (!hasCompleteCameraWiFiSettings(configuration)) {
                                val bundle = Bundle()
                                // The bundle passes the Wi-Fi configuration fragment's class name,
                                // under the "fragment" key, to the activity being started.
                                bundle.putString("fragment", ServiceSettingsCameraWifiConfigurationFragment::class.java.getName())

                                this.startTabletAwareActivity(
                                    StandaloneSettingsActivity::class.java,
                                    emptyResultContract,
                                    bundle
                                )
                            } else {
                                PhotoSyncPrefs.setPreference(configuration, "PREF_KEY_SERVICE_CAMERA_WIFI", true)
                                repopulate = true
                            }
                        } else {
                            PhotoSyncPrefs.setPreference(configuration, "PREF_KEY_SERVICE_CAMERA_WIFI", false)
                            repopulate = true
                        }
                    }
                    // The configuration is saved for any non-null key, whether or not it is the
                    // autoconnect key.
                    configuration.save()
                }
            }

            // The rebuild goes through root, so nothing happens if no screen was ever created.
            if (repopulate) {
                root?.let { screen ->
                    uiScope.launch {
                        addEntries(screen)
                        populateSettings()
                    }
                }
            }
        }
    }
    // endregion

    override fun populateSettings() {
        uiScope.launch {
            activity?.run {
                serviceConfiguration?.let { configuration ->
                    PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_OLYMPUS_SORT_FILES), configuration.sortFiles)
                    sortFiles?.let {
                        it.setSummary(configuration.sortFiles.translationForResourceName(this))
                    }

                    // The SSID summary is empty when no SSID is stored. The next line's cast
                    // requires the autoconnect entry to be a CustomSwitchPreference or null, and
                    // the switch is checked from the camera Wi-Fi flag, which defaults to false.
                    cameraWifiSSID?.setSummary(PhotoSyncPrefs.getStringPreference(configuration, "PREF_KEY_SERVICE_CAMERA_WIFI_SSID", ""))
                    (connectWithWifiCamera as CustomSwitchPreference?)?.setChecked(PhotoSyncPrefs.getBooleanPreference(configuration, "PREF_KEY_SERVICE_CAMERA_WIFI", false))
                }
            }
        }
    }
}
