/*
 * Builds and keeps up to date the Backblaze settings screen for one service configuration.
 * onCreate takes the current service and configuration from PhotoSyncApp, creating, saving and
 * registering a new configuration when none is selected, and then builds the preference screen.
 * addEntries creates the preference tree in a defaultScope coroutine and sends each screen change
 * through uiScope, while populateSettings copies configuration values into preference keys,
 * switches and summaries. onSharedPreferenceChanged writes edits back into the configuration and
 * saves it, rebuilding the screen when the select-before-transfer switch changes. onResume and
 * backStackChanged both go through callOnResume, which refreshes the screen and may open the
 * connection screen once.
 */
package com.elsavo.photosync.services.backblaze

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.clientSideEncryptionStatusString
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsConfigurationTitleFragment
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch

/**
 * Settings fragment for a Backblaze configuration that listens to SharedPreferences changes only
 * between onResume and onPause, because it registers and unregisters itself there.
 */
class BackblazeSettingsFragment : ServiceSettingsFragment(), OnSharedPreferenceChangeListener {

    /**
     * Set to true when onCreate creates a new configuration, but any arguments Bundle overwrites
     * it, and getBoolean returns false when the "autologin" key is missing. callOnResume reads it
     * once and clears it, so the connection screen opens at most once per true value.
     */
    protected var autologin: Boolean = false

    /**
     * These hold the preferences returned by the *Add helpers inside addEntries, so
     * populateSettings can update their summaries and checked states later. Each stays null until
     * its helper has run. Most are only assigned in the configured branch, and a field is not
     * cleared when its preference is not rebuilt.
     */
    var destinationFolder: CustomPreference? = null
    var createSubdirectories: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var memorizeRecentFolder: CustomPreference? = null
    var filenames: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null
    var titlePreference: CustomPreference? = null
    var clientSideEncryption: CustomPreference? = null

    companion object {
        private const val TAG = "BackblazeSettingsFragment"
        /**
         * Each key goes through customizeKey before it is used. onSharedPreferenceChanged compares
         * incoming keys with the same customized form, so both places must build keys the same way
         * or changes will not be matched.
         */
        private const val PREF_KEY_BACKBLAZE_DESTINATION_FOLDER = "PREF_KEY_BACKBLAZE_DESTINATION_FOLDER"
        private const val PREF_KEY_BACKBLAZE_CLIENT_SIDE_ENCRYPTION_SETTINGS = "PREF_KEY_BACKBLAZE_CLIENT_SIDE_ENCRYPTION_SETTINGS"
        private const val PREF_KEY_BACKBLAZE_SUBFOLDERS = "PREF_KEY_BACKBLAZE_SUBFOLDERS"
        private const val PREF_KEY_BACKBLAZE_SELECT_BEFORE_TRANSFER = "PREF_KEY_BACKBLAZE_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_BACKBLAZE_MEMORIZE_RECENT_FOLDER = "PREF_KEY_BACKBLAZE_MEMORIZE_RECENT_FOLDER"
        private const val PREF_KEY_BACKBLAZE_FILE_NAMES = "PREF_KEY_BACKBLAZE_FILE_NAMES"
        private const val PREF_KEY_BACKBLAZE_SORT_FILES = "PREF_KEY_BACKBLAZE_SORT_FILES"
        private const val PREF_KEY_BACKBLAZE_WIFI_SETTINGS = "PREF_KEY_BACKBLAZE_WIFI_SETTINGS"
        private const val PREF_KEY_BACKBLAZE_CELLULAR_SETTINGS = "PREF_KEY_BACKBLAZE_CELLULAR_SETTINGS"
        private const val PREF_KEY_BACKBLAZE_SERVICE_CONFIGURATION = "PREF_KEY_BACKBLAZE_SERVICE_CONFIGURATION"
        private const val PREF_KEY_BACKBLAZE_IDENTIFIER = "PREF_KEY_BACKBLAZE_IDENTIFIER"
        private const val PREF_KEY_BACKBLAZE_SERVER_SIDE_ENCRYPTION = "PREF_KEY_BACKBLAZE_SERVER_SIDE_ENCRYPTION"

        /**
         * The configuration can contain some custom data.
         */
        const val CUSTOM_CONFIG_AUTH_TOKEN = "authorizationToken"
        const val CUSTOM_CONFIG_RECOMMENDED_PART_SIZE = "recommendedPartSize"
        const val CUSTOM_CONFIG_MINIMUM_PART_SIZE = "absoluteMinimumPartSize"
        const val CUSTOM_CONFIG_DOWNLOAD_URL = "downloadUrl"
        const val CUSTOM_CONFIG_API_URL = "apiUrl"
        const val CUSTOM_CONFIG_ACCOUNT_ID = "accountId"
        const val CUSTOM_CONFIG_VALID_UNTIL = "validUntil"
    }

    /**
     * Order matters here: service and serviceConfiguration must be set before
     * createPreferenceHierarchy runs, because addEntries and populateSettings read both of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The inherited service is replaced only when PhotoSyncApp has one; otherwise it keeps its
        // current value.
        PhotoSyncApp.settingsService?.let {
            service = it
        }
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        if (serviceConfiguration==null) {
            // Create a new configuration
            val ct = PhotoSyncApp.appContext
            // Positional constructor call. The display name is the backblaze string resource plus
            // configurationCount+1, and that number is passed next. For example, with two existing
            // configurations the name ends in " 3" and the number is 3.
            serviceConfiguration = ServiceConfiguration(
                0,
                -1,
                true,
                true,
                -1,
                true,
                true,
                false,
                true,
                "%DP/%FP",
                "",
                false,
                false,
                false,
                "%1\$s.%2\$s",
                0,
                0,
                "",
                443,
                "",
                "",
                "",
                false,
                "name_asc",
                "",
                "",
                "",
                "",
                "",
                ct.resources.getString(R.string.backblaze)+" "+(service.configurationCount+1),
                    (service.configurationCount+1),
                    "backblaze",
                0,
                "",
                "",
                "passive",
                "UTF-8",
            )
            // The new configuration is saved, added to the service's list, the service is saved,
            // and the configuration is published as PhotoSyncApp.settingsServiceConfiguration so
            // later lookups in onCreate return it rather than creating another.
            serviceConfiguration?.save()
            // The !! does not fail here because serviceConfiguration was assigned just above.
            service.configurations.add(serviceConfiguration!!)
            service.save()
            PhotoSyncApp.settingsServiceConfiguration = serviceConfiguration
            autologin = true
        }

        // createPreferenceHierarchy returns the previous root, which may be null, if the fragment
        // has no activity yet.
        preferenceScreen = createPreferenceHierarchy()

        // For a service that PhotoSyncPrefs does not accept as valid, FeatureLevelActivity is
        // started with a request_upgrade_to_premium flag taken from isPremiumService. The settings
        // screen has already been built and is not torn down.
        if (!PhotoSyncPrefs.isValidService(service)) {
            activity?.let {
                val extraData = hashMapOf<String, Boolean?>(
                    "request_upgrade_to_premium" to PhotoSyncPrefs.isPremiumService(
                        service
                    )
                )
                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                    it,
                    FeatureLevelActivity::class.java,
                    extraData,
                )
            }
        }

        // This runs after the creation branch, so a Bundle without "autologin" resets a freshly
        // created configuration's autologin to false.
        arguments?.let {
            autologin = it.getBoolean("autologin")
        }
    }

    /**
     * Opens SettingsActivity with open_service_configuration naming BackblazeConnectionFragment.
     * It does nothing when the fragment is detached from its activity.
     */
    fun showConfigurationDialog() {
        val args = Bundle()
        args.putString("open_service_configuration", BackblazeConnectionFragment::class.java.name)
        activity?.let {
            startTabletAwareActivity(
                it,
                SettingsActivity::class.java,
                emptyResultContract,
                args
            )
        }
    }

    /**
     * Creates a new root screen from the activity, fills it through addEntries and then
     * populateSettings. Because addEntries works in a coroutine, populateSettings may run before
     * the preference fields are assigned; its safe calls skip any that are still null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let {
                addEntries(it)
            }
            populateSettings()
        }
        return root
    }

    /**
     * Runs in a defaultScope coroutine and returns quietly if the activity or configuration is
     * null. Preference objects are created in this coroutine, while every change to the screen
     * (removeAll, addPreference) is launched separately on uiScope. A configured account gets the
     * full category tree; an unconfigured one gets only the account button.
     */
    override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch {
            val activity = activity ?: return@launch
            val serviceConfiguration = serviceConfiguration ?: return@launch

            uiScope.launch {
                screen.removeAll()
            }

            val setupCategory = CustomPreferenceCategory(activity)
            setupCategory.setTitle(R.string.backblaze_account)
            uiScope.launch {
                screen.addPreference(setupCategory)
            }
            // In the configured branch, action button type 1 opens the connection screen directly,
            // without the validity check used in the unconfigured branch.
            if (serviceConfiguration.isConfigured) {
                val preference = CustomActionButtonPreference(activity)
                preference.key = customizeKey(PREF_KEY_BACKBLAZE_SERVICE_CONFIGURATION)
                preference.setTitle(R.string.configure_backblaze_account)
                preference.actionButtonType = 1
                preference.setActionButtonOnClickClistener {
                    showConfigurationDialog()
                }
                uiScope.launch {
                    screen.addPreference(preference)
                }

                val configurationCategory = CustomPreferenceCategory(activity)
                configurationCategory.setTitle(R.string.properties)
                uiScope.launch {
                    screen.addPreference(configurationCategory)
                }

                titlePreference = CustomPreference(activity)
                titlePreference?.hasChildren = true
                titlePreference?.setTitle(R.string.configuration_title)
                titlePreference?.key = customizeKey(PREF_KEY_BACKBLAZE_IDENTIFIER)
                titlePreference?.setSummary(serviceConfiguration.configurationIdentifier)
                if (!(serviceConfiguration.isConfigured)) {
                    titlePreference?.setEnabled(false)
                }
                // The click handler casts activity to SettingsActivity and pushes the
                // title-editing fragment, passing the translated lower-case service title as
                // "title".
                titlePreference?.setOnClickListener {
                    val args = Bundle()
                    args.putString("title", translationForResourceName(service.title.lowercase(), activity))
                    (activity as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsConfigurationTitleFragment::class.java.name, args)
                }
                uiScope.launch {
                    titlePreference?.let {
                        screen.addPreference(it)
                    }
                }

                // These helpers are called from the background coroutine. They read activity and
                // serviceConfiguration again and queue their own uiScope additions, so their
                // categories come after the title preference.
                targetFolderCategory(screen)
                transferSettingsCategory(screen)

                val viewSettingsCategory = CustomPreferenceCategory(activity)
                viewSettingsCategory.setTitle(R.string.view_settings)
                uiScope.launch {
                    screen.addPreference(viewSettingsCategory)
                }
                // sortFiles gets the preference returned by the helper, and populateSettings later
                // sets its summary to the translated sort choice.
                sortFiles = viewSettingsSortFilesAdd(
                    activity,
                    screen,
                    customizeKey(PREF_KEY_BACKBLAZE_SORT_FILES),
                    serviceConfiguration
                )
            } else {
                // The unconfigured branch uses action button type 0. Its click handler checks
                // service validity when the button is pressed, not when it was built, and shows
                // the upgrade screen instead of the connection screen if the check fails.
                val preference = CustomActionButtonPreference(activity)
                preference.key = customizeKey(PREF_KEY_BACKBLAZE_SERVICE_CONFIGURATION)
                preference.setTitle(R.string.edit_backblaze_account)
                preference.actionButtonType = 0
                preference.setActionButtonOnClickClistener {
                    if (!PhotoSyncPrefs.isValidService(service)) {
                        this@BackblazeSettingsFragment.activity?.let {
                            val extraData = hashMapOf<String, Boolean?>(
                                "request_upgrade_to_premium" to PhotoSyncPrefs.isPremiumService(
                                    service
                                )
                            )
                            PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                                it,
                                FeatureLevelActivity::class.java,
                                extraData,
                            )
                        }
                        return@setActionButtonOnClickClistener
                    }
                    showConfigurationDialog()
                }
                uiScope.launch {
                    screen.addPreference(preference)
                }
            }
        }
    }

    /**
     * Adds the folder category: destination folder (with the Backblaze folder browser fragment
     * class name), subfolder pattern, and the select-before-transfer switch. It does nothing when
     * the activity or configuration is null.
     */
    fun targetFolderCategory(screen: PreferenceScreen){
        activity?.let {
            serviceConfiguration?.let { serviceConfiguration ->
                val subfolderCategory = CustomPreferenceCategory(it)
                subfolderCategory.setTitle(R.string.folder_settings)
                uiScope.launch {
                    screen.addPreference(subfolderCategory)
                }
                destinationFolder = destinationFolderAdd(
                    it,
                    screen,
                    customizeKey(PREF_KEY_BACKBLAZE_DESTINATION_FOLDER),
                    serviceConfiguration,
                    "com.elsavo.photosync.services.backblaze.BackblazeFolderBrowserFragment"
                )
                createSubdirectories = createSubdirectoriesAdd(
                    it,
                    screen,
                    customizeKey(PREF_KEY_BACKBLAZE_SUBFOLDERS),
                    serviceConfiguration,
                    "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment",
                )
                selectBeforeTransfer = selectBeforeTransferAdd(
                    it,
                    screen,
                    customizeKey(PREF_KEY_BACKBLAZE_SELECT_BEFORE_TRANSFER),
                    serviceConfiguration,
                )
                // The memorize-recent-folder switch is only added while selectFolder is true.
                // Toggling select-before-transfer triggers a full rebuild in
                // onSharedPreferenceChanged, which makes this switch appear or disappear.
                if (serviceConfiguration.selectFolder) {
                    memorizeRecentFolder = memorizeRecentFolderAdd(
                        it,
                        screen,
                        customizeKey(PREF_KEY_BACKBLAZE_MEMORIZE_RECENT_FOLDER),
                        serviceConfiguration,
                    )
                }
            }
        }
    }

    /**
     * Adds the upload category: file names, Wi-Fi and cellular settings, optional client-side
     * encryption, delete-after-transfer and allow-overwrite. Like targetFolderCategory, it is a
     * no-op without an activity or configuration.
     */
    fun transferSettingsCategory(screen: PreferenceScreen){
        activity?.let {
            serviceConfiguration?.let { serviceConfiguration ->
                val transferCategory = CustomPreferenceCategory(it)
                transferCategory.setTitle(R.string.upload_settings)
                uiScope.launch {
                    screen.addPreference(transferCategory)
                }
                filenames = fileNamesAdd(
                    it,
                    screen,
                    customizeKey(PREF_KEY_BACKBLAZE_FILE_NAMES),
                    serviceConfiguration,
                )
                wifiSettings = wifiSettingsAdd(
                    it,
                    screen,
                    customizeKey(PREF_KEY_BACKBLAZE_WIFI_SETTINGS),
                    serviceConfiguration
                )
                cellularSettings = cellularSettingsAdd(
                    it,
                    screen,
                    customizeKey(PREF_KEY_BACKBLAZE_CELLULAR_SETTINGS),
                    serviceConfiguration
                )
                // Client-side encryption is only offered when isRelease40 is false. Otherwise the
                // field keeps its earlier value, null on a fresh fragment, and populateSettings
                // skips its summary.
                if (!PhotoSyncPrefs.isRelease40) {
                    clientSideEncryption = clientSideEncryptionAdd(
                        it,
                        screen,
                        customizeKey(PREF_KEY_BACKBLAZE_CLIENT_SIDE_ENCRYPTION_SETTINGS),
                        serviceConfiguration
                    )
                }
                // These two use lower-case base keys. The customized "pref_key_allow_overwrite" is
                // the same key matched in onSharedPreferenceChanged.
                deleteAfterTransfer = deleteAfterTransferAdd(
                    it,
                    screen,
                    customizeKey("pref_key_del_after_transfer"),
                    serviceConfiguration
                )
                allowOverwrite = allowOverwriteAdd(
                    it,
                    screen,
                    customizeKey("pref_key_allow_overwrite"),
                    serviceConfiguration,
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Shared refresh path for onResume and backStackChanged. It sets the action bar title from the
     * translated lower-case service title, then rebuilds and repopulates the entries unless the
     * progress spinner is showing.
     */
    private fun callOnResume(){
        setActionBar(translationForResourceName(service.title.lowercase()), true, true)

        if (!isProgressSpinnerShowing) {
            root?.let {
                addEntries(it)
            }

            populateSettings()
        }

        // autologin is cleared before the validity check, so an invalid service does not keep
        // retrying on later resumes.
        if (autologin) {
            autologin = false
            if (PhotoSyncPrefs.isValidService(service)){
                showConfigurationDialog()
            }

        }
    }

    /**
     * Refreshes only when this fragment is on top of the back stack after a change.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack){
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        (preferenceScreen?.sharedPreferences)?.registerOnSharedPreferenceChangeListener(this)

        callOnResume()
    }

    /**
     * On pause, the listener is removed, PhotoSyncPrefs is saved, and for a configured account the
     * REST client instance for this configuration is disconnected.
     */
    override fun onPause() {
        super.onPause()

        (preferenceScreen?.sharedPreferences)?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()

        serviceConfiguration?.let { serviceConfiguration ->
            if ((serviceConfiguration.isConfigured)) {
                BackblazeRESTClient.getInstance(serviceConfiguration).disconnect()
            }
        }
    }

    /**
     * Ignores a null key. It maps the changed key to a configuration field, saves the
     * configuration for any key that reaches the branch chain (matched or not), and rebuilds the
     * screen only for the select-before-transfer switch. A NumberFormatException is caught and
     * dropped.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        key?.let { key ->
            try {
                val preference = findPreference<Preference>(key)
                serviceConfiguration?.let {
                    activity?.let {
                        var updateSettings = false
                        if (key==customizeKey(PREF_KEY_BACKBLAZE_IDENTIFIER)){
                            // An empty identifier falls back to the default name. For example,
                            // with configurationCount 2, clearing the title gives the backblaze
                            // string plus " 3", which is also shown as the summary.
                            val identifierString = PhotoSyncPrefs.getStringPreference(key, resources.getString(R.string.backblaze)+" "+(service.configurationCount+1))
                            serviceConfiguration?.let { serviceConfiguration ->
                                serviceConfiguration.configurationIdentifier = if (identifierString.isEmpty()) resources.getString(R.string.backblaze)+" "+(service.configurationCount+1) else identifierString
                                preference?.summary = serviceConfiguration.configurationIdentifier
                            }
                        } else if (key==customizeKey(PREF_KEY_BACKBLAZE_SELECT_BEFORE_TRANSFER)){
                            // selectFolder decides whether the memorize switch exists, so this
                            // branch sets updateSettings to rebuild the tree.
                            serviceConfiguration?.let { serviceConfiguration ->
                                serviceConfiguration.selectFolder = PhotoSyncPrefs.getBoolPreference(key, false)
                            }
                            updateSettings = true
                        } else if (key==customizeKey(PREF_KEY_BACKBLAZE_MEMORIZE_RECENT_FOLDER)){
                            // The memorize flag is not a configuration field. It is stored through
                            // setPreference under pref_key_memorize_folder for this configuration,
                            // with the same default of true that populateSettings reads.
                            serviceConfiguration?.let { serviceConfiguration ->
                                PhotoSyncPrefs.setPreference(serviceConfiguration,"pref_key_memorize_folder", PhotoSyncPrefs.getBoolPreference(key, true))
                            }
                        } else if (key==customizeKey(PREF_KEY_BACKBLAZE_SORT_FILES)){
                            serviceConfiguration?.let { serviceConfiguration ->
                                val sortChoice = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                                serviceConfiguration.sortFiles = sortChoice
                                // Here `it` is the activity from the inner let, used to translate
                                // the stored sort choice into its display text.
                                preference?.summary = translationForResourceName(sortChoice, it)
                            }
                        } else if (key==customizeKey("pref_key_allow_overwrite")){
                            serviceConfiguration?.let { serviceConfiguration ->
                                PhotoSyncPrefs.setPreference(serviceConfiguration,"pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference(key, false))
                            }
                        }

                        serviceConfiguration?.save()

                        // A rebuild re-creates every preference through addEntries and then
                        // refreshes values through populateSettings.
                        if (updateSettings){
                            root?.let {
                                addEntries(it)
                            }
                            populateSettings()
                        }
                    }
                }
            } catch (nfe: NumberFormatException) {
            }
        }
    }

    /**
     * Runs on uiScope. It always writes the identifier into its customized preference key, but
     * stops there for an unconfigured account. Otherwise it copies configuration values into
     * summaries, preference keys and switch states. Allow-overwrite uses the per-configuration
     * value, falling back to the global pref_key_allow_overwrite, which itself defaults to true.
     */
    override fun populateSettings() {
        uiScope.launch {
            serviceConfiguration?.let { serviceConfiguration ->
                activity?.let { activity ->
                    PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_BACKBLAZE_IDENTIFIER), serviceConfiguration.configurationIdentifier)
                    if (!serviceConfiguration.isConfigured) {
                        return@launch
                    }
                    titlePreference?.summary = serviceConfiguration.configurationIdentifier
                    destinationFolder?.summary = serviceConfiguration.targetFolderNameDecryptedIfNecessary()
                    createSubdirectories?.summary = PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(serviceConfiguration.subdirectories)
                    // Both the stored boolean and the widget's checked state are set, so the
                    // switch and its SharedPreferences key agree with selectFolder.
                    PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_BACKBLAZE_SELECT_BEFORE_TRANSFER), serviceConfiguration.selectFolder)
                    (selectBeforeTransfer as CustomSwitchPreference?)?.isChecked = serviceConfiguration.selectFolder

                    // Defaults to true here, matching the default used when
                    // onSharedPreferenceChanged stores this flag.
                    PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_BACKBLAZE_MEMORIZE_RECENT_FOLDER), PhotoSyncPrefs.getBooleanPreference(serviceConfiguration,"pref_key_memorize_folder", true))
                    (memorizeRecentFolder as CustomSwitchPreference?)?.isChecked = PhotoSyncPrefs.getBooleanPreference(serviceConfiguration,"pref_key_memorize_folder", true)
                    filenames?.summary = PhotoSyncPrefs.getFilenamesSettingDescription(serviceConfiguration.filenameType)
                    PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_BACKBLAZE_SORT_FILES), serviceConfiguration.sortFiles)
                    sortFiles?.summary = translationForResourceName(serviceConfiguration.sortFiles, activity)
                    wifiSettings?.summary = qualityAndVideoSummaryWifi(serviceConfiguration)
                    cellularSettings?.summary = qualityAndVideoSummaryCellular(serviceConfiguration)
                    clientSideEncryption?.summary = clientSideEncryptionStatusString(serviceConfiguration)
                    // Translated using the application context rather than the activity, unlike
                    // the sort summary.
                    deleteAfterTransfer?.summary = translationForResourceName(PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration), PhotoSyncApp.appContext)
                    (allowOverwrite as CustomSwitchPreference?)?.let{it.isChecked = PhotoSyncPrefs.getBooleanPreference(serviceConfiguration,"pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true))}
                }
            }
        }
    }

    interface IStoreLoginListener {
        fun onStoreSuccess()
    }

}
