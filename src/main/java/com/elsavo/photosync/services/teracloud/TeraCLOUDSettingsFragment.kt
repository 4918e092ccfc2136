/*
 * Builds and maintains the settings screen for one teraCLOUD service configuration, creating and
 * saving a new configuration when none is being edited. The screen is built off a coroutine on
 * defaultScope, with each change to the screen posted to uiScope. Rows whose text depends on the
 * configuration are kept in fields so populateSettings can refresh their summaries without
 * rebuilding the screen. User edits come back through onSharedPreferenceChanged, which copies them
 * into the shared serviceConfiguration and saves it. Because the listener is registered on view
 * creation and resume and dropped on pause, changes are handled only while the fragment is active.
 */
package com.elsavo.photosync.services.teracloud

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.clientSideEncryptionStatusString
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsConfigurationTitleFragment
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch

class TeraCLOUDSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * areas of the prefs: general, folder, filenames, media quality, deletion-after-transfer, etc.
     */
    var titlePreference: CustomPreference? = null
    /**
     * Each row field stays null until its row is built, and populateSettings checks for null
     * before touching it, so a refresh before or without a full build does nothing for that row.
     */
    var destinationFolder: CustomPreference? = null
    var createSubdirectories: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var memorizeRecentFolder: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var filenames: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var clientSideEncryption: CustomPreference? = null

    var deleteAfterTransfer: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null

    var chunkedUpload: CustomPreference? = null

    /**
     * One-shot flag: when true, the next resume pass opens the connection screen and clears it.
     */
    protected var autologin: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The configuration being edited is shared through PhotoSyncApp, so this fragment and the
        // screens it pushes work on the same object.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        if (serviceConfiguration == null) {
            // No configuration was handed in, so a new one is created, named after the next free
            // number: with 2 existing configurations the name becomes the teracloud string
            // followed by " 3", and 3 is also passed as the configuration's number.
            var configurationIdentifier =
                PhotoSyncApp.appContext.resources.getString(R.string.teracloud)
            configurationIdentifier += " " + (service.configurationCount + 1)
            serviceConfiguration = ServiceConfiguration(
                0L, -1, true, true, -1, true, true, false, true, "%DP/%FP",
                "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 443, "", "", "", true, "name_asc", "", "", "", "",
                "", configurationIdentifier, service.configurationCount + 1, "https", 0, "", "", "", ""
            )
            // The new configuration is saved, added to the service, the service saved, and then
            // published in PhotoSyncApp so later screens find it.
            serviceConfiguration?.save()
            service.configurations.add(serviceConfiguration!!)
            service.save()
            PhotoSyncApp.settingsServiceConfiguration = serviceConfiguration
            autologin = true
        }
        preferenceScreen = createPreferenceHierarchy()
        val args = arguments
        // When arguments are present, their "autologin" value, false if missing, replaces the flag
        // set above.
        args?.let { autologin = it.getBoolean("autologin", false) }
    }

    /**
     * Opens SettingsActivity with the connection fragment named in the
     * "open_service_configuration" argument, where account details are edited.
     */
    private fun showConfigurationDialog() {
        val args = Bundle()
        args.putString("open_service_configuration", TeraCLOUDConnectionFragment::class.java.name)
        this.activity?.startTabletAwareActivity(SettingsActivity::class.java, emptyResultContract, args)
    }

    /**
     * Without an attached activity the current root, possibly null, is returned unchanged;
     * otherwise a fresh screen replaces root and is filled by addEntries.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val context: Context = this.activity ?: return root
        root = preferenceManager.createPreferenceScreen(context)
        root?.let { addEntries(it) }
        return root
    }

    /**
     * Rebuilds the whole screen: the removal of old rows and each new row are queued as separate
     * uiScope launches. A configured account gets the account row plus the properties, folder,
     * upload and view-settings categories; an unconfigured one gets only the account row. Both
     * branches use the same key for that row.
     */
    override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch {
            val context: FragmentActivity = activity ?: return@launch
            val configuration =
                serviceConfiguration ?: return@launch
            uiScope.launch {
                screen.removeAll()
            }
            // category: teracloud account
            val teraCLOUDAccountCategory = CustomPreferenceCategory(context)
                teraCLOUDAccountCategory.setTitle(R.string.teracloud_account)
                uiScope.launch {
                    screen.addPreference(teraCLOUDAccountCategory)
                }
                // Configured accounts show the "configure" title with action button type 1; the
                // else branch shows the "edit" title with type 0.
                if (configuration.isConfigured) {
                    val connectPreference = CustomActionButtonPreference(context)
                    connectPreference.key = customizeKey(PREF_KEY_TERACLOUD_SERVICE_CONFIGURATION)
                    connectPreference.setTitle(R.string.configure_teracloud_account)
                    connectPreference.actionButtonType = 1
                    connectPreference.setActionButtonOnClickClistener {
                        showConfigurationDialog()
                    }
                    uiScope.launch {
                        screen.addPreference(connectPreference)
                    }

                    // category: properties
                    val properties = CustomPreferenceCategory(context)
                    properties.setTitle(R.string.properties)
                    uiScope.launch {
                        screen.addPreference(properties)
                    }

                    // row: Configuration Title

                    // configuration title

                    titlePreference = CustomPreference(context)
                    titlePreference?.hasChildren = true
                    titlePreference?.setTitle(R.string.configuration_title)
                    titlePreference?.key = customizeKey(PREF_KEY_TERACLOUD_IDENTIFIER)
                    titlePreference?.summary = configuration.configurationIdentifier
                    if (!configuration.isConfigured) {
                        titlePreference?.isEnabled = false
                    }

                    // Tapping the title pushes the title-editing fragment; the cast requires the
                    // hosting activity to be SettingsActivity.
                    titlePreference?.setOnClickListener {
                        val args = Bundle()
                        args.putString(
                            "title",
                            service.title.lowercase().translationForResourceName(context)
                        )
                        (context as SettingsActivity)
                            .pushPreferenceFragmentWithClassname(
                                ServiceSettingsConfigurationTitleFragment::class.java.name,
                                args
                            )
                    }

                    titlePreference?.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }
                    // Both helpers read activity and serviceConfiguration again and return early
                    // if either is missing, adding nothing.
                    targetFolderCategory(screen)
                    transferSettingsCategory(screen)
                    // category: view settings
                    val viewSettings = CustomPreferenceCategory(context)
                    viewSettings.setTitle(R.string.view_settings)
                    uiScope.launch {
                        screen.addPreference(viewSettings)
                    }
                    // row: Sort Files
                    sortFiles = viewSettingsSortFilesAdd(
                        context,
                        screen,
                        customizeKey(PREF_KEY_TERACLOUD_SORT_FILES),
                        configuration
                    )
                }
            else {
                val connectPreference = CustomActionButtonPreference(context)
                connectPreference.key = customizeKey(PREF_KEY_TERACLOUD_SERVICE_CONFIGURATION)
                connectPreference.setTitle(R.string.edit_teracloud_account)
                connectPreference.actionButtonType = 0
                connectPreference.setActionButtonOnClickClistener {
                    showConfigurationDialog()
                }
                uiScope.launch {
                    screen.addPreference(connectPreference)
                }
            }
        }
    }
    /**
     * Adds the folder category and its rows; each helper returns the built row, which is kept for
     * populateSettings.
     */
    fun targetFolderCategory(screen: PreferenceScreen) {
        val context: FragmentActivity = this.activity ?: return
        val configuration =
            serviceConfiguration ?: return

        // category: folder settings
        val folderCategory = CustomPreferenceCategory(context)
        folderCategory.setTitle(R.string.folder_settings)
        uiScope.launch {

            screen.addPreference(folderCategory)
        }

        // row: target folder
        destinationFolder = destinationFolderAdd(
            context,
            screen,
            customizeKey(PREF_KEY_TERACLOUD_DESTINATION_FOLDER),
            configuration,
            "com.elsavo.photosync.services.teracloud.TeraCLOUDFolderBrowserFragment"
        )

        // row: create subdirectories
        createSubdirectories = createSubdirectoriesAdd(
            context,
            screen,
            customizeKey(PREF_KEY_TERACLOUD_SUBFOLDERS),
            configuration,
            "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment"
        )

        // row: assign folder when selecting photos (Custom Switch)
        selectBeforeTransfer = selectBeforeTransferAdd(
            context,
            screen,
            customizeKey(PREF_KEY_TERACLOUD_SELECT_BEFORE_TRANSFER),
            configuration
        )
        // The memorize row exists only while select-before-transfer is on; toggling that switch
        // sets shouldRefresh in onSharedPreferenceChanged, which rebuilds the screen so this row
        // appears or disappears.
        if (configuration.selectFolder) {
            // row: memorize recently used folder (Custom Switch)
            memorizeRecentFolder = memorizeRecentFolderAdd(
                context, screen, customizeKey(PREF_KEY_TERACLOUD_MEMORIZE_RECENT_FOLDER), configuration
            )
        }
    }

    private val modificationDateIndex: Int
        /**
         * Get the list index for the current modification date method setting
         */
        get() {
            val value =PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                "pref_key_modification_date_method",
                PhotoSyncPrefs.getStringPreference(
                    "pref_key_modification_date_method",
                    "set_modification_date_s"
                )
            )
            return when (value) {
                "set_modification_date_none" -> 0
                "set_modification_date_ms" -> 1
                "set_modification_date_s" -> 2
                else -> 0
            }
        }

    /**
     * Adds the upload category: file names, the WiFi and cellular quality rows, the encryption row
     * when allowed, delete-after-transfer and allow-overwrite.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {
        val context: FragmentActivity = this.activity ?: return
        val configuration =
            serviceConfiguration ?: return
        // category: upload settings
        val category = CustomPreferenceCategory(context)
        category.setTitle(R.string.upload_settings)
        uiScope.launch {
            screen.addPreference(category)
        }
        // row: File Names
        filenames = fileNamesAdd(context, screen, customizeKey(PREF_KEY_TERACLOUD_FILE_NAMES), configuration)
        // row: Media Quality (WiFi)
        wifiSettings = wifiSettingsAdd(context, screen, customizeKey(PREF_KEY_TERACLOUD_WIFI_SETTINGS), configuration)
        // row: Media Quality (Cellular)
        cellularSettings = cellularSettingsAdd(context, screen, customizeKey(PREF_KEY_TERACLOUD_CELLULAR_SETTINGS), configuration)
        // The client-side encryption row is left out when PhotoSyncPrefs.isRelease40 is true, so
        // clientSideEncryption keeps whatever value it already had.
        if (!PhotoSyncPrefs.isRelease40) {
            // row: Client-Side Encryption
            clientSideEncryption = clientSideEncryptionAdd(
                context,
                screen,
                customizeKey(PREF_KEY_TERACLOUD_CLIENT_SIDE_ENCRYPTION_SETTINGS),
                configuration
            )
        }
        // row: Delete After Transfer
        deleteAfterTransfer =
            deleteAfterTransferAdd(context, screen, customizeKey("pref_key_del_after_transfer"), configuration)
        // row: Allow Overwrite (Custom Switch)
        allowOverwrite = allowOverwriteAdd(context, screen, customizeKey("pref_key_allow_overwrite"), configuration)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listening starts here so edits made once the view exists reach
        // onSharedPreferenceChanged.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    /**
     * Shared resume work for onResume and backStackChanged: sets the action bar title from the
     * service title, refreshes the screen, and fires a pending autologin.
     */
    private fun callOnResume() {
        val preferenceFragment = this as PhotoSyncPreferenceFragment
        setActionBar(
            service.title.lowercase().translationForResourceName(),
            true,
            true
        )

        // The rebuild and refresh are skipped while the progress spinner is showing.
        if (!isProgressSpinnerShowing) {

            root?.let { addEntries(it) }
            populateSettings()
        }
        // The flag is cleared before the dialog opens, so the connection screen is shown only once
        // per request.
        if (autologin) {
            autologin = false
            showConfigurationDialog()
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Redoes the resume work whenever the back stack changes and this fragment is on top.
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
        // Listening stops before pausing, and PhotoSyncPrefs is saved so edits made on this screen
        // are kept.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * Routes a changed key to the matching configuration field. Every key is compared after
     * customizeKey, so a key that was not customized never matches. The configuration is saved
     * after any handled or unhandled key, and only the select-before-transfer key triggers a full
     * rebuild.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (key == null) return
        try {
            val myPref = findPreference<Preference>(key)
            // Without an activity or configuration nothing is saved.
            val context: FragmentActivity = this.activity ?: return
            val configuration =
                serviceConfiguration ?: return
            var shouldRefresh = false
            if (key == customizeKey(PREF_KEY_TERACLOUD_IDENTIFIER)) {
                var configurationIdentifier =
                    PhotoSyncPrefs.getStringPreference(key, getResources().getString(R.string.teracloud) + " " + (service.configurationCount + 1))
                // A blank title falls back to the default name: with 2 configurations, clearing
                // the field yields the teracloud string plus " 3".
                if (configurationIdentifier.length == 0) {
                    configurationIdentifier =
                        getResources().getString(R.string.teracloud) + " " + (service.configurationCount + 1)
                }
                configuration.configurationIdentifier = configurationIdentifier
                if (myPref != null) {
                    myPref.summary = configurationIdentifier
                }
            } else if (key == customizeKey(PREF_KEY_TERACLOUD_SELECT_BEFORE_TRANSFER)) {
                shouldRefresh = true
                // Changing this switch changes which rows exist, so the screen is rebuilt below.
                configuration.selectFolder = PhotoSyncPrefs.getBoolPreference(key, false)
            } else if (key == customizeKey(PREF_KEY_TERACLOUD_MEMORIZE_RECENT_FOLDER)) {
                // The memorize and overwrite flags are stored per configuration through
                // PhotoSyncPrefs rather than as configuration fields.
                PhotoSyncPrefs.setPreference(
                    configuration,
                    "pref_key_memorize_folder",
                    PhotoSyncPrefs.getBoolPreference(key, true)
                )
            } else if (key == customizeKey(PREF_KEY_TERACLOUD_SORT_FILES)) {
                // The sort value defaults to "name_asc"; its summary shows the translated resource
                // name for that value.
                val sortFilesValue = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                configuration.sortFiles = sortFilesValue
                if (myPref != null) {
                    myPref.summary = sortFilesValue.translationForResourceName(context)
                }
            } else if (key == customizeKey("pref_key_allow_overwrite")) {
                PhotoSyncPrefs.setPreference(
                    configuration,
                    "pref_key_allow_overwrite",
                    PhotoSyncPrefs.getBoolPreference(key, false)
                )
            }
            // Persists the configuration after whichever branch ran.
            configuration.save()

            if (shouldRefresh) {
                root?.let { addEntries(it) }
                populateSettings()
            }
        } catch (e: NumberFormatException) {
        }
    }

    /**
     * Pushes configuration values into the row summaries and switch states on uiScope. It also
     * writes those values to the customized keys, the same keys onSharedPreferenceChanged reads
     * back, so both stay in step with the configuration.
     */
    override fun populateSettings() {
        uiScope.launch {
        val context: FragmentActivity = activity ?: return@launch
        val configuration =
            serviceConfiguration ?: return@launch
        PhotoSyncPrefs.setStringPreference(
            customizeKey(PREF_KEY_TERACLOUD_IDENTIFIER),
            configuration.configurationIdentifier
        )
        // An unconfigured account only needs its identifier mirrored, since addEntries built no
        // other rows for it.
        if (!configuration.isConfigured) return@launch

        if (titlePreference != null) {
            titlePreference!!.summary = configuration.configurationIdentifier
        }
        if (destinationFolder != null) {
            destinationFolder!!.summary =
                configuration.targetFolderNameDecryptedIfNecessary()
        }
        if (createSubdirectories != null) {
            createSubdirectories!!.summary =
                PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(configuration.subdirectories)
        }
        PhotoSyncPrefs.setBoolPreference(
            customizeKey(PREF_KEY_TERACLOUD_SELECT_BEFORE_TRANSFER),
            configuration.selectFolder
        )
        if (selectBeforeTransfer != null) {
            // The helper must have returned a CustomSwitchPreference; any other row type makes
            // this cast throw.
            val switchPref = selectBeforeTransfer as CustomSwitchPreference
            switchPref.setChecked(configuration.selectFolder)
        }
        // The memorize flag is read from the per-configuration store, defaulting to true, and
        // mirrored into the customized key.
        PhotoSyncPrefs.setBoolPreference(
            customizeKey(PREF_KEY_TERACLOUD_MEMORIZE_RECENT_FOLDER),
            PhotoSyncPrefs.getBooleanPreference(
                configuration,
                "pref_key_memorize_folder",
                true
            )
        )
        if (memorizeRecentFolder != null) {
            val switchPref = memorizeRecentFolder as CustomSwitchPreference
            switchPref.setChecked(
                PhotoSyncPrefs.getBooleanPreference(
                    configuration,
                    "pref_key_memorize_folder",
                    true
                )
            )
        }
        // The file-names summary is derived from the configuration's filenameType.
        if (filenames != null) {
            filenames!!.summary =
                PhotoSyncPrefs.getFilenamesSettingDescription(configuration.filenameType)
        }
        // The sort order is mirrored into its key before the summary shows its translation.
        PhotoSyncPrefs.setStringPreference(
            customizeKey(PREF_KEY_TERACLOUD_SORT_FILES),
            configuration.sortFiles
        )
        if (sortFiles != null) {
            sortFiles!!.summary =
                configuration.sortFiles.translationForResourceName(context)
        }
        if (wifiSettings != null) {
            wifiSettings!!.summary = configuration.qualityAndVideoSummaryWifi()
        }
        if (cellularSettings != null) {
            cellularSettings!!.summary =
                configuration.qualityAndVideoSummaryCellular()
        }
        if (clientSideEncryption != null) {
            clientSideEncryption!!.summary = configuration.clientSideEncryptionStatusString()
        }
        // The delete-after-transfer value is a resource name, translated with the application
        // context.
        if (deleteAfterTransfer != null) {
            deleteAfterTransfer!!.summary = PhotoSyncPrefs.getDeleteAfterTransfer(configuration)
                .translationForResourceName(PhotoSyncApp.appContext)
        }
        if (allowOverwrite != null) {
            val switchPref = allowOverwrite as CustomSwitchPreference
            // Overwrite uses the per-configuration value; when that is missing it falls back to
            // the global "pref_key_allow_overwrite" setting, itself defaulting to true.
            switchPref.setChecked(
                PhotoSyncPrefs.getBooleanPreference(
                    configuration,
                    "pref_key_allow_overwrite",
                    PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true)
                )
            )
        }
    }
    }

    companion object {
        private const val TAG = "TeraCLOUDSettingsFragment"

        /**
         * Base keys for this screen's rows; each is passed through customizeKey before use, both
         * when building rows and when matching changed keys.
         */
        private const val PREF_KEY_TERACLOUD_SERVICE_CONFIGURATION =
            "PREF_KEY_TERACLOUD_SERVICE_CONFIGURATION"
        private const val PREF_KEY_TERACLOUD_IDENTIFIER = "PREF_KEY_TERACLOUD_IDENTIFIER"

        private const val PREF_KEY_TERACLOUD_SUBFOLDERS = "PREF_KEY_TERACLOUD_SUBFOLDERS"
        private const val PREF_KEY_TERACLOUD_SELECT_BEFORE_TRANSFER =
            "PREF_KEY_TERACLOUD_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_TERACLOUD_MEMORIZE_RECENT_FOLDER =
            "PREF_KEY_TERACLOUD_MEMORIZE_RECENT_FOLDER"
        private const val PREF_KEY_TERACLOUD_FILE_NAMES = "PREF_KEY_TERACLOUD_FILE_NAMES"
        private const val PREF_KEY_TERACLOUD_WIFI_SETTINGS = "PREF_KEY_TERACLOUD_WIFI_SETTINGS"
        private const val PREF_KEY_TERACLOUD_CELLULAR_SETTINGS =
            "PREF_KEY_TERACLOUD_CELLULAR_SETTINGS"
        private const val PREF_KEY_TERACLOUD_CLIENT_SIDE_ENCRYPTION_SETTINGS =
            "PREF_KEY_TERACLOUD_CLIENT_SIDE_ENCRYPTION_SETTINGS"
        private const val PREF_KEY_TERACLOUD_SORT_FILES = "PREF_KEY_TERACLOUD_SORT_FILES"
        private const val PREF_KEY_TERACLOUD_DESTINATION_FOLDER =
            "PREF_KEY_TERACLOUD_DESTINATION_FOLDER"

        private const val PREF_KEY_TERACLOUD_MODIFICATION_DATE_METHOD =
            "PREF_KEY_TERACLOUD_MODIFICATION_DATE_METHOD"
    }
}
