/*
 * Builds the Canon service's settings screen in code and keeps it in step with the service
 * configuration. onCreate loads the configuration and creates the root screen, and addEntries
 * clears and refills it with view, network and help categories. populateSettings then copies
 * configuration values into row summaries and the autoconnect switch. Each onResume, and each
 * return to the top of the back stack, rebuilds and refills the rows. Between onResume and onPause
 * a shared-preference listener watches the autoconnect switch, and onPause saves PhotoSyncPrefs.
 */
package com.elsavo.photosync.services.canon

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
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch

class CanonSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Keeps the new screen in the inherited root field so later rebuilds reuse it. If there is no
     * activity, no screen is created and whatever root already holds is returned, possibly null.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let { activity ->
            root = preferenceManager.createPreferenceScreen(activity)
            root?.let { root ->
                addEntries(root)
            }
        }
        return root
    }

    /**
     * removeAll runs first, so this can be called again on the same screen without duplicating
     * rows. If the activity or serviceConfiguration is null, the screen is left untouched. The
     * order of the add calls sets the on-screen row order, and each key goes through customizeKey
     * so populateSettings and the listener can find the same rows.
     */
    override fun addEntries(screen: PreferenceScreen) {
        activity?.let {  activity ->
            serviceConfiguration?.let { serviceConfiguration ->
                screen.removeAll()

                // View settings
                
                var pref = CustomPreferenceCategory(activity)
                pref.setTitle(R.string.view_settings)
                screen.addPreference(pref)

                val viewSettingsSortFilesKey = customizeKey(PREF_KEY_CANON_SORT_FILES)
                viewSettingsSortFilesAdd(activity, screen, viewSettingsSortFilesKey, serviceConfiguration)

                // Network settings

                pref = CustomPreferenceCategory(activity)
                pref.setTitle(R.string.network_settings)
                screen.addPreference(pref)

                val ftpServerKey = customizeKey(PREF_KEY_CANON_FTP_SERVER)
                ftpServerAdd(activity, screen, ftpServerKey, serviceConfiguration)

                val wifiAutoconnectKey = customizeKey(PREF_KEY_CANON_WIFI_AUTOCONNECT)
                autoconnectWithCameraWifiAdd(activity, screen, wifiAutoconnectKey, serviceConfiguration)

                // The SSID row exists only while the configuration's camera Wi-Fi flag is true.
                // The listener flips that flag and rebuilds, so toggling autoconnect makes the row
                // appear or disappear.
                val cameraWifiEnabled = PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "PREF_KEY_SERVICE_CAMERA_WIFI", false)
                if (cameraWifiEnabled) {
                    val wifiSSIDKey = customizeKey(PREF_KEY_CANON_WIFI_SSID)
                    cameraWifiSSIDAdd(activity, screen, wifiSSIDKey, serviceConfiguration)
                }
                
                // Help section
                
                pref = CustomPreferenceCategory(activity)
                pref.setTitle(R.string.help)
                screen.addPreference(pref)

                var setupCameraUrl = R.string.how_to_setup_your_canon_camera_url.resourceTranslation()
                val setupCameraKey = customizeKey(PREF_KEY_SETUP_CAMERA)
                setupCameraAdd(activity, screen, setupCameraKey, setupCameraUrl)

                var supportedCanonCamerasUrl = R.string.which_canon_cameras_are_supported_url.resourceTranslation()
                val supportedCamerasKey = customizeKey(PREF_KEY_SUPPORTED_CAMERAS)
                supportedCamerasAdd(activity, screen, supportedCamerasKey, supportedCanonCamerasUrl)

                val internetUrl = R.string.howto_get_internet_access_url.resourceTranslation()
                val howtoInternetConnectionKey = customizeKey(PREF_KEY_HOWTO_INTERNET_CONNECTION)
                howtoInternetConnectionAdd(activity, screen, howtoInternetConnectionKey, internetUrl)
            }
        }
    }

    /**
     * Fills the rows created during onCreate once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateSettings()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must come before createPreferenceHierarchy: addEntries adds nothing while
        // serviceConfiguration is null, which would leave an empty screen.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        
        preferenceScreen = createPreferenceHierarchy()
    }
    
    private fun callOnResume() {
        // The service title is lowercased and used as a resource-name key for the translated
        // action bar title.
        setActionBar(service.title.lowercase().translationForResourceName(), true, true)
        root?.let { root ->
            addEntries(root)
            // The rows are added on the UI scope (ftpServerAdd and the like), so they are filled after them.
            uiScope.launch { populateSettings() }
        }
    }
    
    override fun backStackChanged() {
        super.backStackChanged()

        // Refresh each time we get on top of stack
        if (onTopOfStack) {
            // Runs the same rebuild-and-refill as onResume, since returning from a pushed screen
            // does not necessarily resume this fragment.
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        // Registered here and unregistered in onPause, so preference changes are handled only
        // while the fragment is resumed.
        preferenceScreen?.let { preferenceScreen ->
            preferenceScreen.sharedPreferences?.let { sharedPreferences ->
                sharedPreferences.registerOnSharedPreferenceChangeListener(this)
            }
        }
        callOnResume()
    }
    
    override fun onPause() {
        super.onPause()
        
        preferenceScreen?.let { preferenceScreen ->
            preferenceScreen.sharedPreferences?.let { sharedPreferences ->
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            }
        }

        // Persists changes made through the rows when the screen leaves the foreground.
        PhotoSyncPrefs.save()
    }
    
    /**
     * Only the autoconnect key changes anything here, but serviceConfiguration.save() runs for
     * every non-null key.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        activity?.let { activity ->
            var screenNeedsRefresh = false
            serviceConfiguration?.let { serviceConfiguration ->
                key?.let { key ->
                    findPreference<Preference>(key)
                    
                    if (key == customizeKey(PREF_KEY_CANON_WIFI_AUTOCONNECT)) {
                        // Reads the switch's own stored value, not the configuration flag. If the
                        // switch is on and camera Wi-Fi settings are incomplete, it opens the
                        // camera Wi-Fi configuration fragment in a standalone activity and leaves
                        // the flag and the screen unchanged. If the settings are complete, it sets
                        // the flag true and refreshes. If the switch is off, it sets the flag
                        // false and refreshes.
                        if (PhotoSyncPrefs.getBoolPreference(key, false)) {
                            if (!hasCompleteCameraWiFiSettings(serviceConfiguration)) {
                                val mainSettings = Bundle()
                                mainSettings.putString("fragment", ServiceSettingsCameraWifiConfigurationFragment::class.java.name)
                                activity?.let { activity ->
                                    activity.startTabletAwareActivity(StandaloneSettingsActivity::class.java, emptyResultContract, mainSettings)
                                }
                            } else {
                                PhotoSyncPrefs.setPreference(serviceConfiguration, "PREF_KEY_SERVICE_CAMERA_WIFI", true)
                                screenNeedsRefresh = true
                            }
                        } else {
                            PhotoSyncPrefs.setPreference(serviceConfiguration, "PREF_KEY_SERVICE_CAMERA_WIFI", false)
                            screenNeedsRefresh = true
                        }
                    }
                    serviceConfiguration.save()
                }
            }
            
            // The rebuild adds or removes the SSID row to match the new flag, then refills the
            // values.
            if (screenNeedsRefresh) {
                root?.let { root ->
                    addEntries(root)
                    populateSettings()
                }
            }
        }
    }
    
    override fun populateSettings() {
        activity?.let { activity ->
            serviceConfiguration?.let { serviceConfiguration ->
                val sortFilesKey = customizeKey(PREF_KEY_CANON_SORT_FILES)
                // Copies the configuration's sortFiles into shared preferences under the row's key
                // so the row shows the current choice. The summary uses the translated form of
                // that value.
                PhotoSyncPrefs.setStringPreference(sortFilesKey, serviceConfiguration.sortFiles)
                var p = findPreference<Preference>(sortFilesKey)
                p?.let { preference ->
                    preference.setSummary(serviceConfiguration.sortFiles.translationForResourceName(activity))
                }
                
                val ftpServerKey = customizeKey(PREF_KEY_CANON_FTP_SERVER)
                p = findPreference(ftpServerKey)
                p?.let { preference ->
                    preference.setSummary((if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "PREF_KEY_SERVICE_FTP_SERVER", false)) R.string.on else R.string.off).resourceTranslation())
                }

                val cameraWifiSSIDKey = customizeKey(PREF_KEY_CANON_WIFI_SSID)
                p = findPreference(cameraWifiSSIDKey)
                p?.let { preference ->
                    preference.setSummary(PhotoSyncPrefs.getStringPreference(serviceConfiguration, "PREF_KEY_SERVICE_CAMERA_WIFI_SSID", ""))
                }

                val cameraWifiAutoconnectKey = customizeKey(PREF_KEY_CANON_WIFI_AUTOCONNECT)
                val wifiPref = findPreference<CustomSwitchPreference>(cameraWifiAutoconnectKey)
                wifiPref?.let { preference ->
                    preference.isChecked = PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "PREF_KEY_SERVICE_CAMERA_WIFI", false)
                }
            }
        }
    }
    
    /**
     * Base key names; each is passed through customizeKey before use as a preference key.
     */
    companion object {
        const val PREF_KEY_HOWTO_INTERNET_CONNECTION = "PREF_KEY_HOWTO_INTERNET_CONNECTION"
        const val PREF_KEY_SUPPORTED_CAMERAS = "PREF_KEY_SUPPORTED_CAMERAS"
        const val PREF_KEY_SETUP_CAMERA = "PREF_KEY_SETUP_CAMERA"
        const val PREF_KEY_CANON_WIFI_AUTOCONNECT = "PREF_KEY_CANON_WIFI_AUTOCONNECT"
        const val PREF_KEY_CANON_WIFI_SSID = "PREF_KEY_CANON_WIFI_SSID"
        const val PREF_KEY_CANON_FTP_SERVER = "PREF_KEY_CANON_FTP_SERVER"
        const val PREF_KEY_CANON_SORT_FILES = "PREF_KEY_CANON_SORT_FILES"
    }
}
