/*
 * Builds and keeps current a settings screen for a camera service, with sections for viewing,
 * video playback, camera Wi-Fi and help links. onCreate creates an empty PreferenceScreen and
 * calls addEntries. addEntries builds the preferences on defaultScope and posts each change to the
 * screen to uiScope. populateSettings then copies values from the service configuration into those
 * preferences. While the fragment is resumed it listens for shared-preference changes, copies
 * switch values into the service configuration under its own key names, saves it and rebuilds the
 * screen; onPause stops listening and saves PhotoSyncPrefs.
 */
package com.elsavo.photosync.services.lumix

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity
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

import java.util.Locale

class LumixSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These references stay null until addEntries creates them; they are kept so populateSettings
     * can update summaries and checked states after the screen is built.
     */
    var incrementalLoading: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var playbackVideosAsStream: CustomPreference? = null
    var connectWithWifiCamera: CustomPreference? = null
    var cameraWifiSSID: CustomPreference? = null
    var setupCamera: CustomPreference? = null
    var supportedCameras: CustomPreference? = null
    var howtoInternetConnection: CustomPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The configuration has to be set before the hierarchy is built, because addEntries adds
        // no entries while it is null.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Returns null when the fragment has no activity. Otherwise it stores the screen in root so
     * that callOnResume and onSharedPreferenceChanged can rebuild it later.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity: Activity? = this.activity
        if (activity != null) {
            this.root = preferenceManager.createPreferenceScreen(activity)
            // addEntries only starts the build, so the screen returned here is still empty and
            // fills in as the posted UI jobs run.
            root?.let { addEntries(it) }
        }
        return root
    }

    /**
     * Overrides the base-class builder. Every call rebuilds the whole screen from the current
     * service configuration, and the switches are recreated with fresh instances each time.
     */
    override fun addEntries(screen: PreferenceScreen) {
        // Preferences are built in the background; changes to the screen are posted to the UI scope.
        defaultScope.launch {
            val activity: FragmentActivity? = this@LumixSettingsFragment.activity
            if (activity == null) {
                return@launch
            }
            val serviceConfiguration = serviceConfiguration
            if (serviceConfiguration != null) {
                // removeAll is posted before any addPreference job so that a rebuild replaces the
                // old entries instead of appending a second copy.
                uiScope.launch { screen.removeAll() }
                val category = CustomPreferenceCategory(activity)
                category.setTitle(R.string.view_settings)
                uiScope.launch { screen.addPreference(category) }
                incrementalLoading = CustomSwitchPreference(activity)
                // customizeKey produces the key that onSharedPreferenceChanged later compares
                // against to tell which switch changed.
                incrementalLoading?.key = customizeKey(PREF_KEY_LUMIX_INCREMENTAL_LOADING)
                // The initial state is read from the service configuration's own key, which
                // defaults to on, not from the customized shared-preference key.
                incrementalLoading?.setTitle(R.string.incremental_loading)
                (incrementalLoading as CustomSwitchPreference?)?.isChecked =
                    PhotoSyncPrefs.getBooleanPreference(
                        serviceConfiguration,
                        "PREF_KEY_SERVICE_CAMERA_INCREMENTAL_LOADING",
                        true
                    )
                incrementalLoading?.let {
                    uiScope.launch { screen.addPreference(it) }
                }
                // The sort option appears only when incremental loading is off. For example,
                // turning the switch off triggers a rebuild in onSharedPreferenceChanged, and that
                // rebuild adds the sort entry.
                if (!PhotoSyncPrefs.getBooleanPreference(
                        serviceConfiguration,
                        "PREF_KEY_SERVICE_CAMERA_INCREMENTAL_LOADING",
                        true
                    )
                ) {
                    sortFiles = viewSettingsSortFilesAdd(
                        activity,
                        screen,
                        customizeKey(PREF_KEY_LUMIX_SORT_FILES),
                        serviceConfiguration
                    )
                }

                //--- Video Playback ---
                playbackVideosAsStream = CustomSwitchPreference(activity)
                playbackVideosAsStream?.key = customizeKey(PREF_KEY_LUMIX_VIDEOS_AS_STREAM)
                playbackVideosAsStream?.setTitle(R.string.playback_videos_as_stream)
                (playbackVideosAsStream as CustomSwitchPreference?)?.isChecked =
                    PhotoSyncPrefs.getBooleanPreference(
                        serviceConfiguration,
                        "PREF_KEY_SERVICE_CAMERA_VIDEOS_AS_STREAM",
                        false
                    )
                playbackVideosAsStream?.let {
                    uiScope.launch { screen.addPreference(it) }
                }

                //--- Network settings ---
                val netCategory = CustomPreferenceCategory(activity)
                netCategory.setTitle(R.string.network_settings)
                uiScope.launch { screen.addPreference(netCategory) }
                // The autoconnect switch's checked state is not set here; populateSettings sets it
                // from the camera Wi-Fi flag.
                connectWithWifiCamera = autoconnectWithCameraWifiAdd(
                    activity,
                    screen,
                    customizeKey(PREF_KEY_LUMIX_WIFI_AUTOCONNECT),
                    serviceConfiguration
                )
                // The SSID entry is shown only once the camera Wi-Fi flag has been stored as on.
                if (PhotoSyncPrefs.getBooleanPreference(
                        serviceConfiguration,
                        "PREF_KEY_SERVICE_CAMERA_WIFI",
                        false
                    )
                ) {
                    cameraWifiSSID = cameraWifiSSIDAdd(
                        activity,
                        screen,
                        customizeKey(PREF_KEY_LUMIX_WIFI_SSID),
                        serviceConfiguration
                    )
                }

                //--- Help ---
                val helpCategory = CustomPreferenceCategory(activity)
                helpCategory.setTitle(R.string.help)
                uiScope.launch { screen.addPreference(helpCategory) }
                // The help entries receive their URLs from translated string resources, so each
                // language can point to its own page.
                setupCamera = setupCameraAdd(
                    activity,
                    screen,
                    customizeKey(PREF_KEY_SETUP_CAMERA),
                    resourceTranslation(R.string.how_to_setup_your_lumix_camera_url)
                )
                supportedCameras = supportedCamerasAdd(
                    activity,
                    screen,
                    customizeKey(PREF_KEY_SUPPORTED_CAMERAS),
                    resourceTranslation(R.string.which_lumix_cameras_are_supported_url)
                )
                howtoInternetConnection = howtoInternetConnectionAdd(
                    activity,
                    screen,
                    customizeKey(PREF_KEY_HOWTO_INTERNET_CONNECTION),
                    resourceTranslation(R.string.howto_get_internet_access_url)
                )
            }
        }
    }

    /**
     * Fills in summaries after the view exists; the work itself is posted to uiScope.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateSettings()
    }

    /**
     * The action-bar title is the translation looked up by the service title lowercased with
     * Locale.ROOT, which keeps the lookup name the same on every device locale. The screen is then
     * rebuilt and repopulated.
     */
    private fun callOnResume() {
        setActionBar(
            translationForResourceName(
                this.service.title.lowercase(
                    Locale.ROOT
                )
            ), true, true
        )
        if (root != null) {
            addEntries(root!!)
            populateSettings()
        }
    }

    /**
     * Runs the resume logic again when this fragment comes back to the top of the back stack, for
     * example after the Wi-Fi configuration screen is closed.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered only while the fragment is resumed; onPause removes it again.
        if (preferenceScreen != null && preferenceScreen!!
                .sharedPreferences != null
        ) {
            preferenceScreen!!.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
        }
        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        if (preferenceScreen != null && preferenceScreen!!.sharedPreferences != null) {
            preferenceScreen!!.sharedPreferences!!
                .unregisterOnSharedPreferenceChangeListener(this)
        }
        // Settings are persisted on every pause, whatever changed.
        PhotoSyncPrefs.save()
    }

    /**
     * Maps the screen's customized keys onto the service configuration's camera keys, then
     * rebuilds the screen where an entry's visibility may depend on the change. The method returns
     * early if the fragment is detached.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val cont = activity
        if (cont == null) {
            return
        }
        val serviceConfiguration = serviceConfiguration
        var updateUI = false
        if (serviceConfiguration != null && key != null) {
            findPreference<Preference>(key)
            // Turning autoconnect on with incomplete camera Wi-Fi settings opens the Wi-Fi
            // configuration fragment in a standalone settings activity, passed by class name under
            // "fragment". That path neither sets the camera Wi-Fi flag nor rebuilds the screen.
            if (key == customizeKey(PREF_KEY_LUMIX_WIFI_AUTOCONNECT)) {
                if (PhotoSyncPrefs.getBoolPreference(key, false)) {
                    if (!(hasCompleteCameraWiFiSettings(serviceConfiguration))) {
                        val b = Bundle()
                        b.putString(
                            "fragment",
                            ServiceSettingsCameraWifiConfigurationFragment::class.java.name
                        )
                        val myActivity: Activity? = this.activity
                        if (myActivity != null) {
                            startTabletAwareActivity(
                                myActivity,
                                StandaloneSettingsActivity::class.java,
                                emptyResultContract,
                                b
                            )
                        }
                    } else {
                        // The settings are complete, so the flag is stored and the rebuild adds
                        // the SSID entry.
                        updateUI = true
                        PhotoSyncPrefs.setPreference(
                            serviceConfiguration,
                            "PREF_KEY_SERVICE_CAMERA_WIFI",
                            true
                        )
                    }
                } else {
                    // Turning autoconnect off clears the flag, and the rebuild then drops the SSID
                    // entry.
                    updateUI = true
                    PhotoSyncPrefs.setPreference(
                        serviceConfiguration,
                        "PREF_KEY_SERVICE_CAMERA_WIFI",
                        false
                    )
                }
            } else if (key == customizeKey(PREF_KEY_LUMIX_INCREMENTAL_LOADING)) {
                // Copies the switch into the configuration. The rebuild then adds or removes the
                // sort entry to match.
                val incrementLoadingValue = PhotoSyncPrefs.getBoolPreference(key, false)
                PhotoSyncPrefs.setPreference(
                    serviceConfiguration,
                    "PREF_KEY_SERVICE_CAMERA_INCREMENTAL_LOADING",
                    incrementLoadingValue
                )
                updateUI = true
            } else if (key == customizeKey(PREF_KEY_LUMIX_VIDEOS_AS_STREAM)) {
                val playbackVideosAsStreamValue = PhotoSyncPrefs.getBoolPreference(key, false)
                PhotoSyncPrefs.setPreference(
                    serviceConfiguration,
                    "PREF_KEY_SERVICE_CAMERA_VIDEOS_AS_STREAM",
                    playbackVideosAsStreamValue
                )
                updateUI = true
            }
            // The configuration is saved for any non-null key, including keys this method does not
            // handle.
            serviceConfiguration.save()
        }
        // Only the handled switches request a rebuild. The branch that opens the Wi-Fi
        // configuration does not, and the screen is refreshed by callOnResume on return.
        if (updateUI) {
            if (root != null) {
                addEntries(root!!)
                populateSettings()
            }
        }
    }

    /**
     * Runs on uiScope and reads the preference fields that addEntries set. It returns without
     * changes when the fragment is detached or has no configuration.
     */
    override fun populateSettings() {
        uiScope.launch {
            val cont = activity ?: return@launch
            val serviceConfiguration = serviceConfiguration
            if (serviceConfiguration != null) {
                // Writes the configured sort value into the customized key so the sort preference
                // starts from the current choice. The summary shows the translation found under
                // that value's name.
                PhotoSyncPrefs.setStringPreference(
                    customizeKey(PREF_KEY_LUMIX_SORT_FILES),
                    serviceConfiguration.sortFiles
                )
                sortFiles?.summary =
                    translationForResourceName(serviceConfiguration.sortFiles, cont)

                (connectWithWifiCamera as CustomSwitchPreference?)?.isChecked =
                    PhotoSyncPrefs.getBooleanPreference(
                        serviceConfiguration,
                        "PREF_KEY_SERVICE_CAMERA_WIFI",
                        false
                    )
                // The SSID summary is the SSID stored in the configuration.
                cameraWifiSSID?.setSummary(
                    PhotoSyncPrefs.getStringPreference(
                        serviceConfiguration,
                        "PREF_KEY_SERVICE_CAMERA_WIFI_SSID",
                        ""
                    )
                )
            }
        }
    }

    /**
     * These names are passed through customizeKey before use as preference keys. The configuration
     * itself stores values under separate camera key names.
     */
    companion object {
        const val PREF_KEY_LUMIX_INCREMENTAL_LOADING = "PREF_KEY_LUMIX_INCREMENTAL_LOADING"
        const val PREF_KEY_LUMIX_SORT_FILES = "PREF_KEY_LUMIX_SORT_FILES"
        const val PREF_KEY_LUMIX_VIDEOS_AS_STREAM = "PREF_KEY_LUMIX_VIDEOS_AS_STREAM"
        const val PREF_KEY_LUMIX_WIFI_AUTOCONNECT = "PREF_KEY_LUMIX_WIFI_AUTOCONNECT"
        const val PREF_KEY_LUMIX_WIFI_SSID = "PREF_KEY_LUMIX_WIFI_SSID"
        const val PREF_KEY_SETUP_CAMERA = "PREF_KEY_SETUP_CAMERA"
        const val PREF_KEY_SUPPORTED_CAMERAS = "PREF_KEY_SUPPORTED_CAMERAS"
        const val PREF_KEY_HOWTO_INTERNET_CONNECTION = "PREF_KEY_HOWTO_INTERNET_CONNECTION"
    }
}
