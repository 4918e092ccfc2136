/*
 * Builds and refreshes the settings screen for the first configured configuration of the iOS
 * service. onCreate picks the service and configuration, then createPreferenceHierarchy makes a
 * root screen that addEntries fills with a target-folder category and a transfer-settings
 * category, all on uiScope. populateSettings copies configuration values into the kept
 * preferences' checked state and summaries. The fragment registers as a shared preference listener
 * in onViewCreated and onResume and unregisters in onPause; any change saves the configuration and
 * rebuilds and repopulates the screen.
 */
package com.elsavo.photosync.services.ios

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch

class IOSSettingsFragment : ServiceSettingsFragment(), OnSharedPreferenceChangeListener {

    /**
     * Preferences returned by the add helpers, kept so populateSettings can refresh them; each
     * stays null until assigned.
     */
    var selectBeforeTransfer: CustomPreference? = null
    var memorizeRecentFolder: CustomPreference? = null
    var filenames: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replaces service only when a service titled iOS exists; otherwise any service already
        // set is kept.
        AppPreferences.serviceWithTitle("iOS")?.let { service = it }
        service?.let {
            // Only the first configured configuration is used; with none, serviceConfiguration is
            // left unchanged.
            it.configuredConfigurations.firstOrNull()?.let { configuration ->
                serviceConfiguration = configuration
                // Also stored on PhotoSyncApp, so the same configuration is readable there.
                PhotoSyncApp.settingsServiceConfiguration = serviceConfiguration
            }
        }

        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * With no activity, the existing root (possibly null) is returned unchanged; otherwise a fresh
     * screen is created, and addEntries fills it from a launched coroutine.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let { screen ->
                addEntries(screen)
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        // Builds entries on uiScope. Every change to the screen is posted to uiScope.
        uiScope.launch {
            val ac = activity
            if(ac != null) {
                val sc = serviceConfiguration
                // Without a configuration, the existing entries are left as they are.
                if(sc == null) return@launch

                uiScope.launch {
                    screen.removeAll()
                }

                targetFolderCategory(screen)
                transferSettingsCategory(screen)
            }
        }
    }

    fun targetFolderCategory(screen: PreferenceScreen) {
        val ac = activity ?: return
        val sc = serviceConfiguration ?: return

        val cat = CustomPreferenceCategory(ac).apply {
            setTitle(R.string.target_folder_album)
        }
        uiScope.launch {
            screen.addPreference(cat)
        }

        // The customized key used here must match the one checked in onSharedPreferenceChanged and
        // written in populateSettings.
        selectBeforeTransfer = selectBeforeTransferAdd(ac, screen, PREF_KEY_SELECT_BEFORE_TRANSFER.customizeKey(), sc)
    }

    /**
     * Returns early like targetFolderCategory; otherwise it adds an upload settings header and
     * then the file name, transfer and delete entries, keeping each returned preference.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {
        val ac = activity ?: return
        val sc = serviceConfiguration ?: return

        val cat = CustomPreferenceCategory(ac).apply {
            setTitle(R.string.upload_settings)
        }
        uiScope.launch {
            screen.addPreference(cat)
        }

        filenames = fileNamesAdd(ac, screen, PREF_KEY_FILE_NAMES.customizeKey(), sc)
        // Stored as wifiSettings; populateSettings fills its summary with the Wi-Fi quality and
        // video summary.
        wifiSettings = transferSettingsAdd(ac, screen, PREF_KEY_TRANSFER_SETTINGS.customizeKey(), sc)

        deleteAfterTransfer = deleteAfterTransferAdd(ac, screen, PREF_KEY_DELETE_AFTER_TRANSFER.customizeKey(), sc)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        populateSettings()

        activity?.let {
            PreferenceManager.getDefaultSharedPreferences(it).registerOnSharedPreferenceChangeListener(this)
        }
    }

    /**
     * Throws if service is null. The lower-cased title is used as a resource name for the action
     * bar title; for example, iOS becomes ios.
     */
    private fun callOnResume() {
        val title = service!!.title.lowercase()
        setActionBar(title.translationForResourceName(), homeAsUpEnabled = true,
            customEnabled = true
        )
        populateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Title and values are refreshed only when this fragment is on top after a back stack
        // change.
        if(onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        // Set up a listener whenever a key changes
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        // Stop listening for preference changes while paused
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Preferences are persisted each time the fragment pauses.
        PhotoSyncPrefs.save()
    }

    /**
     * Ignored without a configuration. Only the select-before-transfer key is copied into it, read
     * with false as the default; any other key still saves and rebuilds.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val sc = serviceConfiguration ?: return

        when(key) {
            PREF_KEY_SELECT_BEFORE_TRANSFER.customizeKey() -> {
                sc.selectFolder = PhotoSyncPrefs.getBoolPreference(key, false)
            }
        }

        sc.save()
        // The rebuild clears and re-adds every entry, and then populateSettings restores their
        // values.
        root?.let { screen ->
            addEntries(screen)
        }
        populateSettings()
    }

    override fun populateSettings() {
        uiScope.launch {
            activity ?: return@launch
            val sc = serviceConfiguration ?: return@launch

            // Nothing is shown for a configuration that is not configured.
            if(!sc.isConfigured) {
                return@launch
            }

            // The configuration's selectFolder is pushed into both the stored preference and the
            // switch.
            PhotoSyncPrefs.setBoolPreference(PREF_KEY_SELECT_BEFORE_TRANSFER.customizeKey(), sc.selectFolder)
            (selectBeforeTransfer as CustomSwitchPreference?)?.isChecked = sc.selectFolder

            filenames?.summary = PhotoSyncPrefs.getFilenamesSettingDescription(sc.filenameType)

            wifiSettings?.summary = sc.qualityAndVideoSummaryWifi()

            // The delete-after-transfer value is used as a resource name and translated with the
            // application context.
            deleteAfterTransfer?.summary = PhotoSyncPrefs.getDeleteAfterTransfer(sc).translationForResourceName(PhotoSyncApp.appContext)
        }
    }

    /**
     * Base keys; every use in this class passes them through customizeKey first.
     */
    companion object {
        const val PREF_KEY_SELECT_BEFORE_TRANSFER = "select_before_transfer"
        const val PREF_KEY_FILE_NAMES = "file_names"
        const val PREF_KEY_TRANSFER_SETTINGS = "transfer_settings"
        const val PREF_KEY_DELETE_AFTER_TRANSFER = "delete_after_transfer"
    }
}
