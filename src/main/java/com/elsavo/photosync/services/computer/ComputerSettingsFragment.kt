/*
 * Builds and maintains the settings screen for the service titled "Computer", bound to that
 * service's first configured configuration. onCreate picks the configuration and builds an empty
 * root screen; addEntries then queues the two categories and their preferences onto uiScope.
 * populateSettings copies configuration values into preference summaries and the
 * select-before-transfer switch. Each shared-preference change is written back into the
 * configuration, saved, and followed by a full rebuild and refresh, while pausing persists
 * PhotoSyncPrefs.
 */
package com.elsavo.photosync.services.computer

import android.os.Bundle
import android.view.View
import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import java.util.Locale
import kotlinx.coroutines.launch

class ComputerSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept so populateSettings can refresh its summary later; stays null until
     * targetFolderCategory has run.
     */
    var createSubdirectories: CustomPreference? = null
        set(value) {
            field = value
        }

    var selectBeforeTransfer: CustomPreference? = null
        set(value) {
            field = value
        }

    var memorizeRecentFolder: CustomPreference? = null
        set(value) {
            field = value
        }

    var filenames: CustomPreference? = null
        set(value) {
            field = value
        }

    var sortFiles: CustomPreference? = null
        set(value) {
            field = value
        }

    var wifiSettings: CustomPreference? = null
        set(value) {
            field = value
        }

    var cellularSettings: CustomPreference? = null
        set(value) {
            field = value
        }

    var deleteAfterTransfer: CustomPreference? = null
        set(value) {
            field = value
        }

    var allowOverwrite: CustomPreference? = null
        set(value) {
            field = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the first configured configuration is edited here; without one,
        // serviceConfiguration stays unset and the builders and populateSettings return early.
        AppPreferences.serviceWithTitle("Computer")?.let { service = it }
        service?.let { photoSyncService ->
            photoSyncService.configuredConfigurations.firstOrNull()?.let {
                serviceConfiguration = it
                // Published app-wide so other settings screens, such as the subfolder screen
                // pushed from here, can edit the same configuration.
                PhotoSyncApp.settingsServiceConfiguration = serviceConfiguration
            }
        }

        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Creates the root of the Preference hierarchy
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // If there is no activity, root is not replaced and its current value is returned.
        activity?.let { context ->
            root = preferenceManager.createPreferenceScreen(context)

            root?.let {
                addEntries(it)
            }
        }

        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        // Entries are built on uiScope, and every screen change is handed to uiScope. The
        // clear below is queued before any of the adds, so the screen is emptied before the new
        // entries are added.
        uiScope.launch {
            // Checked inside the coroutine, because the fragment may have lost its activity by the
            // time the block runs.
            activity ?: return@launch
            serviceConfiguration ?: return@launch

            uiScope.launch {
                screen.removeAll()
            }

            targetFolderCategory(screen)
            transferSettingsCategory(screen)
        }
    }

    fun targetFolderCategory(screen: PreferenceScreen) {
        // Same guards as addEntries, since this can be called on its own.
        val context: FragmentActivity = activity ?: return
        val serviceConfiguration = serviceConfiguration ?: return

        val targetFolderCategory: CustomPreferenceCategory = CustomPreferenceCategory(context).apply {
            setTitle(R.string.target_folder_album)
        }

        uiScope.launch {
            screen.addPreference(targetFolderCategory)
        }

        createSubdirectories = CustomPreference(context).apply {
            key = customizeKey(PREF_KEY_CREATE_SUBDIRECTORIES)
        }

        createSubdirectories?.hasChildren = true
        createSubdirectories?.setTitle(R.string.create_subdirectories)
        // The host activity must be a SettingsActivity, or this cast throws when the row is
        // tapped.
        createSubdirectories?.setOnClickListener(View.OnClickListener {
            (context as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsSubfolderFragment::class.java.name, null)
        })

        // The add is queued after the category add, so the row appears under the target-folder
        // header.
        createSubdirectories?.let {
            uiScope.launch {
                screen.addPreference(it)
            }
        }

        selectBeforeTransfer = selectBeforeTransferAdd(context, screen, customizeKey(ComputerSettingsFragment.Companion.PREF_KEY_SELECT_BEFORE_TRANSFER), serviceConfiguration)
    }

    fun transferSettingsCategory(screen: PreferenceScreen) {
        val context: FragmentActivity = activity ?: return
        val serviceConfiguration = serviceConfiguration ?: return

        val transferSettingsCategory: CustomPreferenceCategory = CustomPreferenceCategory(context).apply {
            setTitle(R.string.upload_settings)
        }

        uiScope.launch {
            screen.addPreference(transferSettingsCategory)
        }

        // Each helper receives the key already passed through customizeKey, and its result is kept
        // for populateSettings.
        filenames = fileNamesAdd(context, screen, customizeKey(PREF_KEY_FILE_NAMES), serviceConfiguration)
        wifiSettings = transferSettingsAdd(context, screen, customizeKey(PREF_KEY_TRANSFER_SETTINGS), serviceConfiguration)

        deleteAfterTransfer = deleteAfterTransferAdd(context, screen, customizeKey(PREF_KEY_DELETE_AFTER_TRANSFER), serviceConfiguration)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fills summaries for the entries queued in onCreate; since both use uiScope, this runs
        // after they are added.
        populateSettings()

        activity?.let {
            PreferenceManager.getDefaultSharedPreferences(it).registerOnSharedPreferenceChangeListener(this)
        }
    }

    private fun callOnResume() {
        // Locale.ROOT keeps the resource name independent of the device language, so a service
        // titled "Computer" looks up "computer".
        setActionBar(translationForResourceName(service.title.lowercase(Locale.ROOT)), true, true)
        populateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // Refreshes only when this fragment is visible again, for example after a pushed subfolder
        // screen is popped.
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

        // Stops change callbacks while paused, so edits made on other screens do not trigger
        // rebuilds here.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        // Persists whatever the change handler and the helper screens wrote while this screen was
        // shown.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        val serviceConfiguration = serviceConfiguration ?: return

        // Only the select-before-transfer key is copied into the configuration; toggling it on
        // stores true in selectFolder, and a missing value reads as false.
        when (key) {
            customizeKey(PREF_KEY_SELECT_BEFORE_TRANSFER) -> {
                serviceConfiguration.selectFolder = PhotoSyncPrefs.getBoolPreference(key, false)
            }
        }

        // Every change, including keys not handled above, saves the configuration and then
        // rebuilds and refreshes the whole screen.
        serviceConfiguration.save()

        root?.let {
            addEntries(it)
        }

        populateSettings()
    }

    override fun populateSettings() {
        uiScope.launch {
            activity ?: return@launch
            val serviceConfiguration = serviceConfiguration ?: return@launch

            // An unconfigured service keeps the preferences as they were built, without summaries.
            if (!serviceConfiguration.isConfigured) {
                return@launch
            }

            createSubdirectories?.summary = PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(serviceConfiguration.subdirectories)

            filenames?.summary = PhotoSyncPrefs.getFilenamesSettingDescription(serviceConfiguration.filenameType)
            wifiSettings?.summary = qualityAndVideoSummaryWifi(serviceConfiguration)

            // Writes the configuration value back into preferences so the stored key and the
            // switch match the configuration.
            PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_SELECT_BEFORE_TRANSFER), serviceConfiguration.selectFolder)

            (selectBeforeTransfer as CustomSwitchPreference?)?.isChecked = serviceConfiguration.selectFolder

            // The delete-after-transfer setting yields a resource name, which is turned into
            // display text through the app context.
            deleteAfterTransfer?.summary = translationForResourceName(PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration), PhotoSyncApp.appContext)
        }
    }

    /**
     * Raw key suffixes; every use passes them through customizeKey before they reach preferences.
     */
    companion object {
        const val PREF_KEY_CREATE_SUBDIRECTORIES = "create_subdirectories"
        const val PREF_KEY_TRANSFER_SETTINGS = "transfer_settings"
        const val PREF_KEY_SELECT_BEFORE_TRANSFER = "select_before_transfer"
        const val PREF_KEY_FILE_NAMES = "file_names"
        const val PREF_KEY_DELETE_AFTER_TRANSFER = "delete_after_transfer"
    }
}
