/*
 * Builds and refreshes a settings screen for one camera service, grouped into view, network,
 * wireless-mode and help categories. onCreate loads the service configuration and creates the root
 * screen. addEntries rebuilds the entries, and populateSettings fills their summaries and switch
 * state from stored preferences. onResume registers a shared-preference listener and rebuilds the
 * screen, and onPause unregisters it and saves. Turning the autoconnect switch on either opens the
 * camera Wi-Fi configuration screen, when those settings are incomplete, or sets
 * PREF_KEY_SERVICE_CAMERA_WIFI and rebuilds, which shows or hides the SSID entry.
 */
package com.elsavo.photosync.services.fuji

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

class FujiSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * References to the entries that populateSettings later updates. Each is null until addEntries
     * has run and is replaced with a new instance on every rebuild.
     */
    var sortFiles: CustomPreference? = null
    var ftpServer: CustomPreference? = null
    var cameraWifiSSID: CustomPreference? = null
    var connectWithWifiCamera: CustomPreference? = null
    var wirelessCommunication: CustomPreference? = null
    var pcAutoSave: CustomPreference? = null

    var howtoInternetConnection: CustomPreference? = null
    var setupCamera: CustomPreference? = null
    var supportedCameras: CustomPreference? = null

    companion object {

        /**
         * Each key goes through customizeKey before use, so onSharedPreferenceChanged must compare
         * incoming keys against the customized form, not these raw strings.
         */
        const val PREF_KEY_FUJI_SORT_FILES = "PREF_KEY_FUJI_SORT_FILES"
        const val PREF_KEY_FUJI_FTP_SERVER = "PREF_KEY_FUJI_FTP_SERVER"
        const val PREF_KEY_FUJI_PC_AUTO_SAVE = "PREF_KEY_FUJI_PC_AUTO_SAVE"
        const val PREF_KEY_FUJI_WIRELESS_COMMUNICATION = "PREF_KEY_FUJI_WIRELESS_COMMUNICATION"
        const val PREF_KEY_FUJI_WIFI_AUTOCONNECT = "PREF_KEY_FUJI_WIFI_AUTOCONNECT"
        const val PREF_KEY_FUJI_WIFI_SSID = "PREF_KEY_FUJI_WIFI_SSID"

        const val PREF_KEY_HOWTO_INTERNET_CONNECTION = "PREF_KEY_HOWTO_INTERNET_CONNECTION"
        const val PREF_KEY_SETUP_CAMERA = "PREF_KEY_SETUP_CAMERA"
        const val PREF_KEY_SUPPORTED_CAMERAS = "PREF_KEY_SUPPORTED_CAMERAS"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must be set before the screen is built, because addEntries and populateSettings
        // quietly return when it is null.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()

        preferenceScreen = createPreferenceHierarchy()

    }

    /**
     * The returned value is the root field. When no activity is attached, nothing is created and
     * whatever root already held is returned, possibly null.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val context = activity
        if (context != null) {
            val root = preferenceManager.createPreferenceScreen(context)
            this.root = root

            root?.let {
                addEntries(root)
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        // Runs on the UI scope; every change to the screen is posted to the UI scope instead of
        // being made here, and the entries are posted in the order they should appear.
        uiScope.launch {
            // If the fragment is detached or has no configuration, the coroutine ends without
            // clearing or adding anything.
            val activity = this@FujiSettingsFragment.activity ?: return@launch
            val serviceConfiguration = this@FujiSettingsFragment.serviceConfiguration ?: return@launch

            this@FujiSettingsFragment.uiScope.launch {
                // Clearing first lets the repeated calls from onResume, backStackChanged and
                // preference changes rebuild the screen without duplicating entries.
                screen.removeAll()        // remove all old entries if there are any
            }

            val viewCat = CustomPreferenceCategory(activity)

            viewCat.setTitle(R.string.view_settings)
            this@FujiSettingsFragment.uiScope.launch {
                screen.addPreference(viewCat)
            }

            // The helper is given the screen and returns the created entry, which is kept so
            // populateSettings can set its summary.
            sortFiles = viewSettingsSortFilesAdd(activity, screen, customizeKey(PREF_KEY_FUJI_SORT_FILES), serviceConfiguration)

            val networkCat = CustomPreferenceCategory(activity)
            networkCat.setTitle(R.string.network_settings)
            this@FujiSettingsFragment.uiScope.launch {
                screen.addPreference(networkCat)
            }

            ftpServer = ftpServerAdd(activity, screen, customizeKey(PREF_KEY_FUJI_FTP_SERVER), serviceConfiguration)
            connectWithWifiCamera = autoconnectWithCameraWifiAdd(activity, screen, customizeKey(PREF_KEY_FUJI_WIFI_AUTOCONNECT), serviceConfiguration)
            // The SSID entry exists only while the camera Wi-Fi flag is true.
            // onSharedPreferenceChanged writes that flag and then rebuilds, so the entry appears
            // or disappears.
            if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "PREF_KEY_SERVICE_CAMERA_WIFI", false)) {
                cameraWifiSSID = cameraWifiSSIDAdd(activity, screen, customizeKey(PREF_KEY_FUJI_WIFI_SSID), serviceConfiguration)
            }

            // Wireless modes
            val fujiModesCat = CustomPreferenceCategory(activity)
            fujiModesCat.setTitle(R.string.fuji_wifi_modes)
            this@FujiSettingsFragment.uiScope.launch {
                screen.addPreference(fujiModesCat)
            }

            wirelessCommunication = CustomPreference(activity)
            wirelessCommunication?.hasChildren = true
            wirelessCommunication?.setKey(customizeKey(PREF_KEY_FUJI_WIRELESS_COMMUNICATION))
            wirelessCommunication?.setTitle(R.string.wireless_communication)
            wirelessCommunication?.setOnClickListener {
            }

            wirelessCommunication?.let { item ->
                this@FujiSettingsFragment.uiScope.launch {
                    screen.addPreference(item)
                }
            }

            pcAutoSave = CustomPreference(activity)
            pcAutoSave?.hasChildren = true
            pcAutoSave?.setKey(customizeKey(PREF_KEY_FUJI_PC_AUTO_SAVE))
            pcAutoSave?.setTitle(R.string.pc_auto_save)
            pcAutoSave?.setOnClickListener {
            }

            pcAutoSave?.let { item ->
                this@FujiSettingsFragment.uiScope.launch {
                    screen.addPreference(item)
                }
            }

            // Help section
            val helpCat = CustomPreferenceCategory(activity)
            helpCat.setTitle(R.string.help)
            this@FujiSettingsFragment.uiScope.launch {
                screen.addPreference(helpCat)
            }

            // The help links come from translated string resources, so each help entry opens the
            // address for the current language.
            setupCamera = setupCameraAdd(activity, screen, customizeKey(PREF_KEY_SETUP_CAMERA), resourceTranslation(R.string.how_to_setup_your_fuji_camera_url))
            supportedCameras = supportedCamerasAdd(activity, screen, customizeKey(PREF_KEY_SUPPORTED_CAMERAS), resourceTranslation(R.string.which_fuji_cameras_are_supported_url))
            howtoInternetConnection = howtoInternetConnectionAdd(activity, screen, customizeKey(PREF_KEY_HOWTO_INTERNET_CONNECTION), resourceTranslation(R.string.howto_get_internet_access_url))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Summaries can only be set once the entries exist, so they are filled here and again
        // after each rebuild in callOnResume.
        populateSettings()
    }

    /**
     * This shared refresh path is used by onResume and backStackChanged. The action bar title is
     * looked up by the lowercased service title, so a title "Fuji" looks up the resource name
     * "fuji".
     */
    private fun callOnResume() {
        setActionBar(translationForResourceName(service.title.lowercase()), true, true)

        root?.let {
            addEntries(it)
            populateSettings()
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Only the fragment on top rebuilds, so one covered by another fragment leaves its screen
        // unchanged until it returns to the top.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        // Registration is paired with the unregistration in onPause, so preference changes are
        // handled only while this screen is resumed.
        this.preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        callOnResume()
    }

    override fun onPause() {
        super.onPause()

        this.preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Preference edits made on this screen are persisted when it leaves the foreground.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

        if (activity != null) {
            var callAddEntries = false
            val appConfig = serviceConfiguration
            if (appConfig != null && key != null) {
                findPreference<Preference>(key)
                // Only the autoconnect switch has special handling. Every other key just leads to
                // the configuration save below.
                if (key == customizeKey(PREF_KEY_FUJI_WIFI_AUTOCONNECT)) {
                    // This reads the value the switch just stored, so turning the switch on gives
                    // true.
                    if (PhotoSyncPrefs.getBoolPreference(key, false)) {
                        // When the camera Wi-Fi settings are incomplete, the flag is left
                        // unchanged and no rebuild happens; the user is sent to the configuration
                        // screen instead.
                        if (!hasCompleteCameraWiFiSettings(appConfig)) {
                            val args = Bundle()
                            // The standalone settings activity receives the name of the fragment
                            // to show under the argument "fragment".
                            args.putString("fragment", ServiceSettingsCameraWifiConfigurationFragment::class.java.name!!)
                            activity?.let { activity ->
                                activity.startTabletAwareActivity(StandaloneSettingsActivity::class.java, emptyResultContract, args)
                            }
                        }  else {
                            PhotoSyncPrefs.setPreference(appConfig, "PREF_KEY_SERVICE_CAMERA_WIFI", true)
                            callAddEntries = true
                        }
                    } else {
                        PhotoSyncPrefs.setPreference(appConfig, "PREF_KEY_SERVICE_CAMERA_WIFI", false)
                        callAddEntries = true
                    }
                }
                // The configuration is saved after every change with a non-null key, including
                // unrelated keys.
                appConfig.save()
            }
            // The rebuild happens only after the camera Wi-Fi flag has changed, so the SSID entry
            // matches the new flag.
            if (callAddEntries) {
                root?.let {
                    addEntries(it)
                    populateSettings()
                }
            }
        }
    }

    override fun populateSettings() {
        uiScope.launch {
            val activity = this@FujiSettingsFragment.activity ?: return@launch
            val serviceConfiguration = this@FujiSettingsFragment.serviceConfiguration ?: return@launch
            // This copies the configured sort order into the customized preference key so the
            // entry shows the current value. sortFiles must be non-null, because the next line
            // dereferences it with !!.
            PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_FUJI_SORT_FILES), serviceConfiguration.sortFiles)
            sortFiles?.summary = translationForResourceName(serviceConfiguration.sortFiles!!, activity)

            ftpServer?.summary =
                if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "PREF_KEY_SERVICE_FTP_SERVER", false))
                    resourceTranslation(R.string.on)
                else
                    resourceTranslation(R.string.off)

            // A missing SSID gives an empty summary rather than a placeholder.
            cameraWifiSSID?.summary = PhotoSyncPrefs.getStringPreference(serviceConfiguration, "PREF_KEY_SERVICE_CAMERA_WIFI_SSID", "")

            (connectWithWifiCamera as CustomSwitchPreference?)?.isChecked = PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "PREF_KEY_SERVICE_CAMERA_WIFI", false)

            val wirelessSummary =
                if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "PREF_KEY_SERVICE_FUJI_WIRELESS_COMMUNICATION_BROWSE", true))
                    resourceTranslation(R.string.browse)
                else
                    resourceTranslation(R.string.ask)
            wirelessCommunication?.summary = wirelessSummary
        }
    }
}
