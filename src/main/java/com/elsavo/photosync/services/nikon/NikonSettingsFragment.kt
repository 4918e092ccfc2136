/*
 * Builds and keeps current a settings screen for one camera service, with a view category (file
 * sorting), a network category (camera IP, FTP server, Wi-Fi autoconnect, optional SSID) and a
 * help category of link entries. onCreate fetches the service configuration and creates the root
 * screen, addEntries clears and refills it through coroutines on uiScope, and populateSettings
 * then writes current values into the entries' summaries. Resuming, or returning to the top of the
 * back stack, rebuilds and repopulates the screen. While the fragment is resumed, a
 * shared-preference listener reacts to the autoconnect switch and triggers the same rebuild when
 * the camera Wi-Fi flag changes.
 */
package com.elsavo.photosync.services.nikon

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
import com.elsavo.photosync.settings.fragments.ServiceSettingsCameraIPAddressFragment
import com.elsavo.photosync.settings.fragments.ServiceSettingsCameraWifiConfigurationFragment
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch

/**
 * Relies on the base class for root, uiScope, serviceConfiguration, customizeKey and the
 * entry-adding helpers; this class only decides which entries exist and what their summaries show.
 */
class NikonSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Entry references are kept so populateSettings can update summaries later. They stay null
     * until addEntries has run and are replaced on every rebuild.
     */
    var sortFiles: CustomPreference? = null
    var cameraIP: CustomPreference? = null
    var cameraWifiSSID: CustomPreference? = null
    var ftpServer: CustomPreference? = null
    var connectWithWifiCamera: CustomPreference? = null
    var setupCamera: CustomPreference? = null
    var supportedCameras: CustomPreference? = null
    var howtoInternetConnection: CustomPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must be set before the hierarchy is built, because addEntries and populateSettings
        // skip all work while serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()

        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Returns null when the fragment has no activity yet. Otherwise the new screen is stored in
     * root, which callOnResume and onSharedPreferenceChanged later reuse for rebuilds.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let { root ->
                addEntries(root)
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        // Runs on the main thread, and every change to the screen is posted to uiScope, so
        // entries appear in the order these launches are queued. removeAll goes first so that
        // rebuilding on each resume or refresh does not duplicate entries.
        uiScope.launch {
            activity?.let { activity ->
                serviceConfiguration?.let {
                    uiScope.launch { screen.removeAll() }
                    val viewCat = CustomPreferenceCategory(activity)
                    viewCat.setTitle(R.string.view_settings)

                    uiScope.launch { screen.addPreference(viewCat) }

                    // The helper's return value is kept so populateSettings can set this entry's
                    // summary from the configuration.
                    sortFiles = viewSettingsSortFilesAdd(activity, screen, customizeKey(PREF_KEY_NIKON_SORT_FILES), it)

                    val networkCat = CustomPreferenceCategory(activity)
                    networkCat.setTitle(R.string.network_settings)

                    uiScope.launch { screen.addPreference(networkCat) }

                    cameraIP = CustomPreference(activity)
                    cameraIP?.hasChildren = true
                    cameraIP?.setKey(customizeKey(PREF_KEY_NIKON_CAMERA_IP))
                    cameraIP?.setTitle(R.string.camera_ip)
                    cameraIP?.setSummary(PhotoSyncPrefs.getStringPreference(it, "PREF_KEY_SERVICE_CAMERA_IP", "192.168.1.1"))

                    // Tapping opens the IP address editor inside StandaloneSettingsActivity. The
                    // fragment to show is named by class under the "fragment" argument.
                    cameraIP?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            run {
                                val arguments = Bundle()
                                arguments.putString("fragment", ServiceSettingsCameraIPAddressFragment::class.java.name)
                                this@NikonSettingsFragment.activity?.startTabletAwareActivity(
                                    StandaloneSettingsActivity::class.java,
                                    emptyResultContract, arguments
                                )
                            }
                        }
                    })
                    cameraIP?.let { uiScope.launch { screen.addPreference(it) } }

                    ftpServer = ftpServerAdd(activity, screen, customizeKey(PREF_KEY_NIKON_FTP_SERVER), it)
                    connectWithWifiCamera = autoconnectWithCameraWifiAdd(activity, screen, customizeKey(PREF_KEY_NIKON_WIFI_AUTOCONNECT), it)
                    // The SSID row exists only while the camera Wi-Fi flag is true. When the flag
                    // is false, no SSID entry is added to the rebuilt screen.
                    if (PhotoSyncPrefs.getBooleanPreference(it, "PREF_KEY_SERVICE_CAMERA_WIFI", false)) {
                        cameraWifiSSID = cameraWifiSSIDAdd(activity, screen,customizeKey(PREF_KEY_NIKON_WIFI_SSID), it)
                    }

                    val helpCat = CustomPreferenceCategory(activity)
                    helpCat.setTitle(R.string.help)

                    uiScope.launch { screen.addPreference(helpCat) }

                    // Each help entry receives a localized URL string. The entries are added in
                    // the order setup, supported cameras, internet access.
                    setupCamera = setupCameraAdd(activity, screen, customizeKey(PREF_KEY_SETUP_CAMERA), R.string.how_to_setup_your_nikon_camera_url.resourceTranslation())
                    supportedCameras = supportedCamerasAdd(activity, screen, customizeKey(PREF_KEY_SUPPORTED_CAMERAS), R.string.which_nikon_cameras_are_supported_url.resourceTranslation())
                    howtoInternetConnection = howtoInternetConnectionAdd(activity, screen, customizeKey(PREF_KEY_HOWTO_INTERNET_CONNECTION), R.string.howto_get_internet_access_url.resourceTranslation())
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The summaries are filled after the view exists. The launch on uiScope queues this behind
        // any pending addEntries work.
        populateSettings()
    }

    /**
     * Shared by onResume and backStackChanged. It re-applies the action bar title, then rebuilds
     * entries and summaries, so edits made on another screen show up here. Nothing happens if root
     * was never created.
     */
    private fun callOnResume() {
        setActionBar(service.title.lowercase().translationForResourceName(), true, true)

        root?.let {
            addEntries(it)
            populateSettings()
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // Rebuilds only when this fragment is visible again, for example after the user returns
        // from the IP or Wi-Fi editor.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        // The listener is active only between onResume and onPause, so changes made while another
        // screen is on top are picked up by callOnResume instead.
        preferenceScreen?.getSharedPreferences()?.registerOnSharedPreferenceChangeListener(this)

        callOnResume()
    }

    override fun onPause() {
        super.onPause()

        preferenceScreen?.getSharedPreferences()?.unregisterOnSharedPreferenceChangeListener(this)

        // Pending preference changes are persisted each time the fragment leaves the foreground.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (activity != null) {
            var isNeedRefresh = false
            serviceConfiguration?.let {
                if (key != null) {
                    findPreference<Preference>(key)

                    // Only the autoconnect key changes state here. Switching it on with complete
                    // Wi-Fi settings sets the camera Wi-Fi flag and refreshes the screen, which
                    // adds the SSID row. With incomplete settings, the configuration screen opens
                    // and the flag stays unchanged.
                    if (key == customizeKey(PREF_KEY_NIKON_WIFI_AUTOCONNECT) ) {
                        val autoconnect: Boolean = PhotoSyncPrefs.getBoolPreference(key, false)
                        if (autoconnect) {
                            if (hasCompleteCameraWiFiSettings(it)) {
                                PhotoSyncPrefs.setPreference(it, "PREF_KEY_SERVICE_CAMERA_WIFI", true)

                                isNeedRefresh = true
                            } else {
                                val arguments = Bundle()
                                arguments.putString("fragment", ServiceSettingsCameraWifiConfigurationFragment::class.java.name)
                                activity?.startTabletAwareActivity(StandaloneSettingsActivity::class.java, emptyResultContract, arguments)
                            }
                        } else {
                            // Switching autoconnect off always clears the flag and refreshes the
                            // screen, so the SSID row is removed.
                            PhotoSyncPrefs.setPreference(it, "PREF_KEY_SERVICE_CAMERA_WIFI", false)

                            isNeedRefresh = true
                        }
                    }

                    // Runs for every non-null key, not just the autoconnect key.
                    it.save()
                }
            }

            // A full rebuild is needed because the SSID entry is added or omitted only when
            // addEntries runs.
            if (isNeedRefresh) {
                root?.let {
                    addEntries(it)
                    populateSettings()
                }
            }
        }
    }

    override fun populateSettings() {
        uiScope.launch {
            activity?.let { activity ->
                serviceConfiguration?.let {
                    // Copies the configuration's sort setting into the preference under the
                    // customized key so the sort entry matches it. The summary shows the
                    // translated value.
                    PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_NIKON_SORT_FILES), it.sortFiles)
                    sortFiles?.setSummary(it.sortFiles.translationForResourceName(activity))

                    // All summaries come from the service configuration. The autoconnect switch is
                    // set to checked when PREF_KEY_SERVICE_CAMERA_WIFI is true.
                    cameraIP?.setSummary(PhotoSyncPrefs.getStringPreference(it, "PREF_KEY_SERVICE_CAMERA_IP", "192.168.1.1"))
                    // Shows localized on or off. When the FTP flag has never been set, it shows
                    // off.
                    ftpServer?.setSummary(if (PhotoSyncPrefs.getBooleanPreference(it, "PREF_KEY_SERVICE_FTP_SERVER", false)) R.string.on.resourceTranslation() else R.string.off.resourceTranslation())
                    cameraWifiSSID?.setSummary(PhotoSyncPrefs.getStringPreference(it, "PREF_KEY_SERVICE_CAMERA_WIFI_SSID", ""))
                    (connectWithWifiCamera as CustomSwitchPreference?)?.setChecked(PhotoSyncPrefs.getBooleanPreference(it, "PREF_KEY_SERVICE_CAMERA_WIFI", false))
                }
            }
        }
    }

    /**
     * These are base keys. They are always passed through customizeKey before use, while the
     * PREF_KEY_SERVICE_ strings are read together with the configuration.
     */
    companion object {
        const val PREF_KEY_NIKON_SORT_FILES = "PREF_KEY_NIKON_SORT_FILES"
        const val PREF_KEY_NIKON_CAMERA_IP = "PREF_KEY_NIKON_CAMERA_IP"
        const val PREF_KEY_NIKON_FTP_SERVER = "PREF_KEY_NIKON_FTP_SERVER"
        const val PREF_KEY_NIKON_WIFI_AUTOCONNECT = "PREF_KEY_NIKON_WIFI_AUTOCONNECT"
        const val PREF_KEY_NIKON_WIFI_SSID = "PREF_KEY_NIKON_WIFI_SSID"
        const val PREF_KEY_SETUP_CAMERA = "PREF_KEY_SETUP_CAMERA"
        const val PREF_KEY_SUPPORTED_CAMERAS = "PREF_KEY_SUPPORTED_CAMERAS"
        const val PREF_KEY_HOWTO_INTERNET_CONNECTION = "PREF_KEY_HOWTO_INTERNET_CONNECTION"
    }
}
