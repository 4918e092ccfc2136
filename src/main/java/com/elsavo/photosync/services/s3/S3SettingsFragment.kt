/*
 * Builds and keeps up to date the settings screen for one S3 service configuration. onCreate takes
 * the current service and configuration from the app and, if there is no configuration, creates
 * and saves a new one before building the preference screen. addEntries builds the preference
 * objects on a background coroutine and posts every change to the screen through the UI scope.
 * populateSettings copies the stored configuration values into summaries and switches.
 * onSharedPreferenceChanged writes each edit back into the configuration and saves it. The change
 * listener is registered in onViewCreated and onResume and removed in onPause, which also saves
 * preferences and disconnects the S3 client of a configured account.
 */
package com.elsavo.photosync.services.s3

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.clientSideEncryptionStatusString
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.resourceTranslation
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
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Acts as its own preference-change listener, so the same instance is passed to register and
 * unregister calls on shared preferences.
 */
class S3SettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each PREF_KEY_S3_* constant passes through customizeKey before it is used as a preference
     * key or compared with a changed key. The CUSTOM_CONFIG_* values are keys stored inside the
     * configuration through PhotoSyncPrefs.
     */
    companion object {
        private val TAG = S3SettingsFragment::class.java.simpleName
        private const val PREF_KEY_S3_IDENTIFIER = "PREF_KEY_S3_IDENTIFIER"
        private const val PREF_KEY_S3_SERVICE_CONFIGURATION = "PREF_KEY_S3_SERVICE_CONFIGURATION"
        private const val PREF_KEY_S3_DESTINATION_FOLDER = "PREF_KEY_S3_DESTINATION_FOLDER"
        private const val PREF_KEY_S3_SUBFOLDERS = "PREF_KEY_S3_SUBFOLDERS"
        /**
         * Public, and read without customizeKey by storageClassToString from the configuration's
         * own values. The change listener compares changed keys against its customized form.
         */
        const val PREF_KEY_S3_STORAGE_CLASS = "PREF_KEY_S3_STORAGE_CLASS"
        private const val PREF_KEY_S3_SELECT_BEFORE_TRANSFER =
            "PREF_KEY_S3_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_S3_FILE_NAMES = "PREF_KEY_S3_FILE_NAMES"
        private const val PREF_KEY_S3_MEMORIZE_RECENT_FOLDER =
            "PREF_KEY_S3_MEMORIZE_RECENT_FOLDER"
        private const val PREF_KEY_S3_SORT_FILES = "PREF_KEY_S3_SORT_FILES"
        private const val PREF_KEY_S3_WIFI_SETTINGS = "PREF_KEY_S3_WIFI_SETTINGS"
        private const val PREF_KEY_S3_CELLULAR_SETTINGS =
            "PREF_KEY_S3_CELLULAR_SETTINGS"
        private const val PREF_KEY_S3_CLIENT_SIDE_ENCRYPTION_SETTINGS =
            "PREF_KEY_S3_CLIENT_SIDE_ENCRYPTION_SETTINGS"
        const val PICKFILE_RESULT_CODE = 8236

        private const val PREF_KEY_S3_SERVER_SIDE_ENCRYPTION =
            "PREF_KEY_S3_SERVER_SIDE_ENCRYPTION"

        /**
         * Holds the server-side encryption flag in the configuration. It is read with default
         * false both when the switch is built and in populateSettings.
         */
        const val CUSTOM_CONFIG_SSE = "sse"
        const val CUSTOM_CONFIG_REGION = "region"
        const val CUSTOM_CONFIG_REGION_NAME = "region-name"
        const val CUSTOM_CONFIG_OPTIONAL_API_URL = "optional_api_url"
    }


    /**
     * addEntries and the category helpers set these references, and populateSettings reads them.
     * Every read goes through ?., so a preference that has not been created yet, or is never
     * created (for example while the account is unconfigured), is skipped.
     */
    var titlePreference: CustomPreference? = null
    var destinationFolder: CustomPreference? = null
    var createSubdirectories: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var memorizeRecentFolder: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null
    var filenames: CustomPreference? = null
    var chunkedUpload: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var clientSideEncryption: CustomPreference? = null
    var serverSideEncryption: CustomPreference? = null
    var storageClass: CustomPreference? = null

    /**
     * Set when onCreate has to create a configuration. callOnResume consumes it to open the
     * connection settings once.
     */
    protected var autologin = false

    /**
     * The service must be taken before the configuration, because a new configuration's name and
     * number are derived from service.getConfigurationCount().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (PhotoSyncApp.getSettingsService())?.let {
            this.service = it
        }
        this.serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (this.serviceConfiguration == null) {
            // Defaults for a new configuration, given in constructor order. The name is the
            // amazons3 string, a space and the next number, with the number also passed on its
            // own. For example, with two existing configurations the name ends in " 3" and the
            // numeric argument is 3.
            this.serviceConfiguration = ServiceConfiguration(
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
                PhotoSyncApp.getAppContext().resources.getString(R.string.amazons3) + " " + (this.service.getConfigurationCount() + 1),
                this.service.getConfigurationCount() + 1,
                "s3",
                0,
                "",
                "",
                "passive",
                "UTF-8"
            )

            // Start with an unknown region and region name; they are set once the account is configured
            PhotoSyncPrefs.setPreference(this.serviceConfiguration, CUSTOM_CONFIG_REGION,"unknown")
            PhotoSyncPrefs.setPreference(this.serviceConfiguration, CUSTOM_CONFIG_REGION_NAME,resources.getString(R.string.s3_region_unkown))

            // The new configuration is saved, added to the service's list, the service is saved,
            // and it becomes the app's current settings configuration, in that order, so the
            // stored service already contains it.
            this.serviceConfiguration?.save()
            this.service.configurations.add(this.serviceConfiguration!!)
            this.service.save()
            PhotoSyncApp.setSettingsServiceConfiguration(this.serviceConfiguration!!)
            autologin = true //If there was no configuration present, open the configuration dialog on resume
        }
        // The screen is assigned at once, but addEntries fills it asynchronously, so it can still
        // be empty when onCreate returns.
        preferenceScreen = createPreferenceHierarchy()

        // When the service does not pass PhotoSyncPrefs.isValidService, FeatureLevelActivity opens
        // with request_upgrade_to_premium set to whether the service is a premium one. The
        // fragment itself is still created.
        if (!PhotoSyncPrefs.isValidService(this.service)) {
            activity?.let {
                val callingIntentExtras: MutableMap<String, Boolean> = HashMap()
                callingIntentExtras["request_upgrade_to_premium"] = PhotoSyncPrefs.isPremiumService(service)
                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(it, FeatureLevelActivity::class.java, callingIntentExtras)
            }
        }

        // When arguments exist, their autologin value replaces the flag set above, with false used
        // if the key is absent.
        this.arguments?.let {
            this.autologin = it.getBoolean("autologin", false)
        }
    }

    /**
     * Opens SettingsActivity with the S3ConnectionFragment class name under
     * open_service_configuration. It does nothing if the fragment has no activity.
     */
    fun showConfigurationDialog() {
        // Open the S3 connection settings
        val arguments = Bundle()
        arguments.putString("open_service_configuration", S3ConnectionFragment::class.java.name)
        activity?.startTabletAwareActivity(SettingsActivity::class.java, emptyResultContract, arguments)
    }

    /**
     * If the activity is null, root is left as it was and that value is returned.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            this.root = preferenceManager.createPreferenceScreen(it)
            root?.let {
                addEntries(it)
            }
        }
        return root
    }

    /**
     * Runs on the default coroutine scope and builds preference objects there. Each change to the
     * screen is posted to uiScope in build order: removeAll first, then each category and
     * preference. It stops without changes if the activity or configuration is missing.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val fragment = this
        defaultScope.launch {
            val context: FragmentActivity? = fragment.getActivity()
            if (context == null) {
                return@launch
            }
            val configuration = fragment.serviceConfiguration ?: return@launch
            uiScope.launch {
                screen.removeAll()
            }

            val category: CustomPreferenceCategory = CustomPreferenceCategory(context)
            category.setTitle(R.string.s3_account)
            uiScope.launch {
                screen.addPreference(category)
            }

            val configurationCategory: CustomPreferenceCategory?
            val preference: CustomActionButtonPreference
            // A configured account gets the full screen. An unconfigured one gets only the account
            // button, with a different title and action button type.
            if (configuration.isConfigured) {
                preference = CustomActionButtonPreference(context)
                preference.setKey(fragment.customizeKey(PREF_KEY_S3_SERVICE_CONFIGURATION))
                preference.setTitle(R.string.configure_s3_account)
                preference.actionButtonType = 1
                preference.setActionButtonOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        fragment.showConfigurationDialog()
                    }
                })
                uiScope.launch {
                    screen.addPreference(preference)
                }

                configurationCategory = CustomPreferenceCategory(context)
                configurationCategory.setTitle(R.string.properties)
                uiScope.launch {
                    screen.addPreference(configurationCategory)
                }

                fragment.titlePreference = CustomPreference(context)
                fragment.titlePreference?.hasChildren = true
                fragment.titlePreference?.setTitle(R.string.configuration_title)
                fragment.titlePreference?.setKey(fragment.customizeKey(PREF_KEY_S3_IDENTIFIER))
                fragment.titlePreference?.setSummary(configuration.configurationIdentifier)
                if (!configuration.isConfigured) {
                    fragment.titlePreference?.setEnabled(false)
                }
                // The click handler casts the context to SettingsActivity, so this screen must be
                // hosted by that activity. The pushed title fragment receives the service title,
                // lowercased with Locale.ROOT and translated as a resource name.
                fragment.titlePreference?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(arg0: View) {
                        val arguments = Bundle()
                        arguments.putString("title", fragment.service.title.lowercase(Locale.ROOT).translationForResourceName(context))
                        (context as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsConfigurationTitleFragment::class.java.name, arguments)
                    }
                })
                fragment.titlePreference?.let {
                    uiScope.launch {
                        screen.addPreference(it)
                    }
                }

                // The categories are added in this order: account, properties, folder settings,
                // upload settings, view settings, S3 settings. Each helper posts its own additions
                // to uiScope.
                fragment.targetFolderCategory(screen)

                fragment.transferSettingsCategory(screen)

                val viewSettingsCategory: CustomPreferenceCategory = CustomPreferenceCategory(context)
                viewSettingsCategory.setTitle(R.string.view_settings)
                uiScope.launch {
                    screen.addPreference(viewSettingsCategory)
                }

                // The returned preference is kept so populateSettings and the change listener can
                // update its summary.
                fragment.sortFiles = fragment.viewSettingsSortFilesAdd(context, screen, fragment.customizeKey(
                    PREF_KEY_S3_SORT_FILES), configuration)

                fragment.s3SettingsCategory(screen)
            } else {
                // For an unconfigured account, the button checks the service again at click time.
                // An invalid service opens the feature-level screen instead of the connection
                // dialog.
                preference = CustomActionButtonPreference(context)
                preference.setKey(fragment.customizeKey(PREF_KEY_S3_SERVICE_CONFIGURATION))
                preference.setTitle(R.string.edit_s3_account)
                preference.actionButtonType = 0
                preference.setActionButtonOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (!PhotoSyncPrefs.isValidService(fragment.service)) {
                            fragment.activity?.let {
                                val callingIntentExtras: MutableMap<String, Boolean> = HashMap()
                                callingIntentExtras["request_upgrade_to_premium"] = PhotoSyncPrefs.isPremiumService(fragment.service)
                                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(it, FeatureLevelActivity::class.java, callingIntentExtras)
                            }
                            return
                        }
                        fragment.showConfigurationDialog()
                    }
                })
                uiScope.launch {
                    screen.addPreference(preference)
                }
                return@launch
            }
        }
    }

    /**
     * Adds the S3 settings category with the server-side encryption switch and the storage class
     * entry. It is called from addEntries' background coroutine and posts only the screen
     * additions to uiScope.
     */
    fun s3SettingsCategory(screen: PreferenceScreen) {
        activity?.let { context ->
            serviceConfiguration?.let { configuration ->
                val category = CustomPreferenceCategory(context)
                category.setTitle(R.string.s3_settings)
                uiScope.launch {
                    screen.addPreference(category)
                }

                // The object is created as a CustomSwitchPreference and stored in a
                // CustomPreference field. That is why the casts to CustomSwitchPreference used
                // later succeed.
                serverSideEncryption = CustomSwitchPreference(context).apply {
                    setKey(customizeKey(PREF_KEY_S3_SERVER_SIDE_ENCRYPTION))
                }
                serverSideEncryption?.setTitle(R.string.server_side_encryption)
                serverSideEncryption?.let { it as CustomSwitchPreference }?.setChecked(PhotoSyncPrefs.getBooleanPreference(configuration, CUSTOM_CONFIG_SSE, false))
                if (!configuration.isConfigured) {
                    serverSideEncryption?.setEnabled(false)
                }
                serverSideEncryption?.let {
                    uiScope.launch {
                        screen.addPreference(it)
                    }
                }

                storageClass = CustomPreference(context).apply {
                    setKey(customizeKey(PREF_KEY_S3_STORAGE_CLASS))
                }
                storageClass?.setTitle(R.string.s3_storage_class)
                storageClass?.hasChildren = true
                if (!configuration.isConfigured) {
                    storageClass?.setEnabled(false)
                }
                // Tapping storage class pushes S3StorageClassesFragment with no arguments. As with
                // the title entry, the context must be a SettingsActivity.
                storageClass?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(arg0: View) {
                        (context as SettingsActivity).pushPreferenceFragmentWithClassname(S3StorageClassesFragment::class.java.name, null)
                    }
                })
                storageClass?.let {
                    uiScope.launch {
                        screen.addPreference(it)
                    }
                }
            }
        }
    }

    /**
     * Adds the folder settings category through helpers from ServiceSettingsFragment. The browser
     * and subfolder editor fragments are passed to them as fully qualified class names.
     */
    fun targetFolderCategory(screen: PreferenceScreen) {
        activity?.let { context ->
            serviceConfiguration?.let { configuration ->
                val category = CustomPreferenceCategory(context)
                category.setTitle(R.string.folder_settings)
                uiScope.launch {
                    screen.addPreference(category)
                }

                this.destinationFolder = destinationFolderAdd(context, screen, customizeKey(PREF_KEY_S3_DESTINATION_FOLDER), configuration, "com.elsavo.photosync.services.s3.S3FolderBrowserFragment")

                this.createSubdirectories = createSubdirectoriesAdd(context, screen, customizeKey(PREF_KEY_S3_SUBFOLDERS), configuration, "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment")

                this.selectBeforeTransfer = selectBeforeTransferAdd(context, screen, customizeKey(PREF_KEY_S3_SELECT_BEFORE_TRANSFER), configuration)

                // The memorize entry exists only while select-before-transfer is on. A change of
                // that setting is the one that rebuilds the screen, so toggling it adds or drops
                // this entry on the next build.
                if (configuration.selectFolder) {
                    this.memorizeRecentFolder = memorizeRecentFolderAdd(context, screen, customizeKey(PREF_KEY_S3_MEMORIZE_RECENT_FOLDER), configuration)
                }
            }
        }
    }

    /**
     * Adds the upload settings category. Delete-after-transfer, allow-overwrite and chunked-upload
     * use lowercase base keys, which are customized like the others.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {
        activity?.let { context ->
            serviceConfiguration?.let { configuration ->
                val category = CustomPreferenceCategory(context)
                category.setTitle(R.string.upload_settings)
                uiScope.launch {
                    screen.addPreference(category)
                }

                this.filenames = fileNamesAdd(context, screen, customizeKey(PREF_KEY_S3_FILE_NAMES), configuration)

                this.wifiSettings = wifiSettingsAdd(context, screen, customizeKey(PREF_KEY_S3_WIFI_SETTINGS), configuration)

                this.cellularSettings = cellularSettingsAdd(context, screen, customizeKey(PREF_KEY_S3_CELLULAR_SETTINGS), configuration)

                // The client-side encryption entry is added only when PhotoSyncPrefs.isRelease40
                // is false.
                if (!PhotoSyncPrefs.isRelease40) {
                    this.clientSideEncryption = clientSideEncryptionAdd(context, screen, customizeKey(PREF_KEY_S3_CLIENT_SIDE_ENCRYPTION_SETTINGS), configuration)
                }

                this.deleteAfterTransfer = deleteAfterTransferAdd(context, screen, customizeKey("pref_key_del_after_transfer"), configuration)

                this.allowOverwrite = allowOverwriteAdd(context, screen, customizeKey("pref_key_allow_overwrite"), configuration)

                this.chunkedUpload = chunkedUploadAdd(context, screen, customizeKey("pref_key_service_chunked_upload"), configuration)
            }
        }
    }

    /**
     * Fills the summaries and starts listening on the default shared preferences once the view
     * exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        populateSettings()

        activity?.let {
            PreferenceManager.getDefaultSharedPreferences(it).registerOnSharedPreferenceChangeListener(this)
        }
    }

    /**
     * Runs on resume and whenever this fragment returns to the top of the back stack. The rebuild
     * is skipped while the progress spinner is showing.
     */
    private fun callOnResume() {
        setActionBar(service.title.lowercase(Locale.ROOT).translationForResourceName(), true, true)

        if (!isProgressSpinnerShowing) {
            root?.let {
                addEntries(it)
            }
            populateSettings()
        }

        // The flag is cleared before the validity check, so the dialog is tried only once. An
        // invalid service clears the flag without opening anything.
        if (autologin) {
            autologin = false
            //If autologin is set, we have already created the service, we can show the actual dialog now
            if (PhotoSyncPrefs.isValidService(service)) {
                showConfigurationDialog()
            }
        }
    }

    /**
     * When a pushed settings fragment is popped and this one is on top again, the screen is
     * rebuilt so edits made there show up.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (this.onTopOfStack) {
            callOnResume()
        }
    }

    /**
     * Listens on the screen's own shared preferences while resumed, in addition to the
     * registration made in onViewCreated.
     */
    override fun onResume() {
        super.onResume()

        preferenceScreen?.let {
            it.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
        callOnResume()
    }

    /**
     * Stops listening on the screen's shared preferences and saves PhotoSyncPrefs. It also
     * disconnects the S3 client for this configuration when it is configured.
     */
    override fun onPause() {
        super.onPause()

        preferenceScreen?.let {
            it.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }

        PhotoSyncPrefs.save()

        // Close the S3 client connection for this configuration
        serviceConfiguration?.let {
            if (it.isConfigured) {
                S3RESTClient.getInstance(it).disconnect()
            }
        }
    }

    /**
     * Maps the stored storage class code to a translated label. A missing value defaults to
     * "none", and it, like any unknown code, falls to the none label. For example, "GLACIER_IR"
     * gives s3_storage_glacier_instant and "" gives none.
     */
    private fun storageClassToString(config : ServiceConfiguration) : String {
        val storageClass = PhotoSyncPrefs.getStringPreference(
            config,
            PREF_KEY_S3_STORAGE_CLASS,
            "none"
        )
        return when (storageClass) {
            "STANDARD" -> resourceTranslation(R.string.s3_storage_standard)
            "ONEZONE_IA" -> resourceTranslation(R.string.s3_storage_one_zone_ia)
            "STANDARD_IA" -> resourceTranslation(R.string.s3_storage_standard_ia)
            "INTELLIGENT_TIERING" -> resourceTranslation(R.string.s3_storage_intelligent_tiering)
            "GLACIER" -> resourceTranslation(R.string.s3_storage_glacier_flexible)
            "GLACIER_IR" -> resourceTranslation(R.string.s3_storage_glacier_instant)
            "DEEP_ARCHIVE" -> resourceTranslation(R.string.s3_storage_glacier_deep)
            "REDUCED_REDUNDANCY" -> resourceTranslation(R.string.s3_storage_rrs)
            "OUTPOSTS" -> resourceTranslation(R.string.s3_storage_outposts)
            else -> resourceTranslation(R.string.none)
        }
    }

    /**
     * A null key is ignored. Each known customized key copies its new value into the
     * configuration. The configuration is then saved for every key that gets this far, known or
     * not, as long as a configuration and an activity exist.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        key?.let {
            try {
                val connectionPreference = findPreference<Preference>(key)
                serviceConfiguration?.let { configuration ->

                    activity?.let { context ->
                        // Only a change of the folder selection setting rebuilds the screen
                        var refresh = true

                        // An empty identifier falls back to the amazons3 string plus the next
                        // configuration number. For example, with three configurations an empty
                        // entry becomes that string followed by " 4".
                        if (key == customizeKey(PREF_KEY_S3_IDENTIFIER)) {
                            var identifier: String = PhotoSyncPrefs.getStringPreference(key, resources.getString(R.string.amazons3) + " " + (service.configurationCount + 1))
                            if (identifier.isEmpty()) {
                                identifier = resources.getString(R.string.amazons3) + " " + (service.configurationCount + 1)
                            }
                            configuration.configurationIdentifier = identifier
                            connectionPreference?.setSummary(configuration.configurationIdentifier)
                            refresh = false
                        } else if (key == customizeKey(PREF_KEY_S3_STORAGE_CLASS)) {
                            connectionPreference?.setSummary(storageClassToString(configuration))
                            refresh = false
                        } else if (key == customizeKey(PREF_KEY_S3_SELECT_BEFORE_TRANSFER)) {
                            // Only this branch leaves refresh true, because the memorize entry
                            // depends on selectFolder.
                            configuration.selectFolder = PhotoSyncPrefs.getBoolPreference(key, false)
                        } else if (key == customizeKey(PREF_KEY_S3_MEMORIZE_RECENT_FOLDER)) {
                            // Stored in the configuration under pref_key_memorize_folder,
                            // defaulting to true when the key is unset.
                            PhotoSyncPrefs.setPreference(configuration, "pref_key_memorize_folder", PhotoSyncPrefs.getBoolPreference(key, true))
                            refresh = false
                        } else if (key == customizeKey(PREF_KEY_S3_SORT_FILES)) {
                            // The default sort is name_asc. The summary shows the sort value
                            // translated as a resource name.
                            val sortFiles = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                            configuration.sortFiles = sortFiles
                            connectionPreference?.setSummary(sortFiles.translationForResourceName(context))
                            refresh = false
                        } else if (key == customizeKey("pref_key_allow_overwrite")) {
                            // The switch value moves into the configuration under the uncustomized
                            // key pref_key_allow_overwrite, defaulting to false.
                            PhotoSyncPrefs.setPreference(configuration, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference(key, false))
                            refresh = false
                        } else if (key == customizeKey(PREF_KEY_S3_SERVER_SIDE_ENCRYPTION)) {
                            PhotoSyncPrefs.setPreference(configuration, CUSTOM_CONFIG_SSE, PhotoSyncPrefs.getBoolPreference(key, false))
                            refresh = false
                        } else {
                            refresh = false
                        }
                        // Saves whatever the branch above changed. Keys that matched no branch
                        // save the configuration unchanged.
                        configuration.save()

                        // A rebuild is needed only after the select-before-transfer change. It
                        // re-runs addEntries on the existing root and then repopulates the
                        // summaries.
                        if (refresh) {
                            root?.let {
                                addEntries(it)
                            }
                            populateSettings()
                        }
                    }
                }
            } catch (e: NumberFormatException) {
            }
        }
    }

    /**
     * Runs on uiScope. The identifier is written to shared preferences even for an unconfigured
     * account, and everything after the isConfigured check applies only to configured accounts.
     */
    override fun populateSettings() {
        val fragment = this
        uiScope.launch {
            fragment.serviceConfiguration?.let { configuration ->

                fragment.activity?.let { context ->

                    PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_S3_IDENTIFIER), configuration.configurationIdentifier)

                    if (!configuration.isConfigured) {
                        return@launch
                    }

                    fragment.titlePreference?.setSummary(configuration.configurationIdentifier)

                    fragment.destinationFolder?.setSummary(configuration.targetFolderNameDecryptedIfNecessary())

                    fragment.storageClass?.setSummary(storageClassToString(configuration))

                    fragment.createSubdirectories?.setSummary(PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(configuration.subdirectories))

                    // The configuration value is copied into the customized shared-preference key
                    // and the switch, so both match the configuration before any user edit.
                    PhotoSyncPrefs.setBoolPreference(fragment.customizeKey(PREF_KEY_S3_SELECT_BEFORE_TRANSFER), configuration.selectFolder)
                    fragment.selectBeforeTransfer?.let { it as CustomSwitchPreference }?.setChecked(configuration.selectFolder)

                    // The memorize flag comes from the configuration with default true and is
                    // mirrored into the shared-preference key and the switch.
                    PhotoSyncPrefs.setBoolPreference(fragment.customizeKey(PREF_KEY_S3_MEMORIZE_RECENT_FOLDER), PhotoSyncPrefs.getBooleanPreference(fragment.serviceConfiguration, "pref_key_memorize_folder", true))
                    fragment.memorizeRecentFolder?.let { it as CustomSwitchPreference }?.setChecked(PhotoSyncPrefs.getBooleanPreference(fragment.serviceConfiguration, "pref_key_memorize_folder", true))

                    fragment.filenames?.setSummary(PhotoSyncPrefs.getFilenamesSettingDescription(configuration.filenameType))

                    PhotoSyncPrefs.setStringPreference(fragment.customizeKey(PREF_KEY_S3_SORT_FILES), configuration.sortFiles)
                    fragment.sortFiles?.setSummary(configuration.sortFiles.translationForResourceName(context))

                    fragment.wifiSettings?.setSummary(configuration.qualityAndVideoSummaryWifi())

                    fragment.cellularSettings?.setSummary(configuration.qualityAndVideoSummaryCellular())

                    fragment.clientSideEncryption?.setSummary(configuration.clientSideEncryptionStatusString())

                    // The delete-after-transfer value is shown translated as a resource name
                    // against the application context.
                    fragment.deleteAfterTransfer?.setSummary(PhotoSyncPrefs.getDeleteAfterTransfer(configuration).translationForResourceName(PhotoSyncApp.getAppContext()))

                    // Allow-overwrite uses the configuration's value. If that is unset, it uses
                    // the global pref_key_allow_overwrite preference, which itself defaults to
                    // true.
                    fragment.allowOverwrite?.let { it as CustomSwitchPreference }?.setChecked(PhotoSyncPrefs.getBooleanPreference(fragment.serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true)))

                    fragment.serverSideEncryption?.let { it as CustomSwitchPreference }?.setChecked(PhotoSyncPrefs.getBooleanPreference(configuration, CUSTOM_CONFIG_SSE, false))

                    // Chunked upload is shown as a translated yes or no, defaulting to no.
                    fragment.chunkedUpload?.setSummary(if (PhotoSyncPrefs.getBooleanPreference(configuration, "pref_key_service_chunked_upload", false)) resourceTranslation(R.string.yes) else resourceTranslation(R.string.no))
                }
            }
        }
    }

    interface IStoreLoginListener {
        fun onStoreSuccess()
    }
}
