/*
 * Builds and maintains the settings screen for one PhotoPrism service configuration, and creates
 * and saves a new configuration when none is selected. onCreate resolves the configuration and
 * builds the root screen. addEntries then fills that screen with one of two layouts. An
 * unconfigured account gets a single account entry. A configured one gets account, properties,
 * folder, transfer and view sections, and each created preference is kept in a field.
 * populateSettings copies values from the configuration into those preferences' summaries and
 * switches, while onSharedPreferenceChanged copies edits back into the configuration and saves it.
 * The lifecycle hooks attach the change listener, rebuild on resume or when the fragment returns
 * to the top of the back stack, and save PhotoSyncPrefs on pause.
 */
package com.elsavo.photosync.services.photoprism

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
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
 * Acts as its own SharedPreferences listener, so edits made in this screen or its sub-screens come
 * back through onSharedPreferenceChanged while the listener is attached.
 */
class PhotoPrismSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Becomes true when a new configuration is created below, so the connection screen can
        // open straight away on the first visit; the fragment arguments can still replace it.
        var argautologin = false

        // A null app-wide selection means the user is adding a new PhotoPrism account, so a fresh
        // configuration is created. The new configuration's title is the R.string.photoprism text
        // plus the next number, so with two existing configurations it ends in " 3".
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        if (serviceConfiguration == null) {
            //Create a new ServiceConfiguration object
            val newServiceConfiguration =
                ServiceConfiguration(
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
                    2342,
                    "admin",
                    "",
                    "/originals",
                    false,
                    "name_asc",
                    "",
                    "",
                    "",
                    "",
                    "",
                    PhotoSyncApp.appContext.resources.getString(R.string.photoprism) + " " + (service.getConfigurationCount() + 1),
                    service.getConfigurationCount() + 1,
                    "http",
                    0,
                    "",
                    "",
                    "",
                    "",
                )

            // The configuration is saved, added to the service's list, and the service is saved
            // too, so later getConfigurationCount calls include it. Publishing it as the app-wide
            // selection makes a return to this screen edit it instead of creating another.
            serviceConfiguration = newServiceConfiguration
            newServiceConfiguration.save()
            service.configurations.add(newServiceConfiguration)
            service.save()
            PhotoSyncApp.settingsServiceConfiguration = newServiceConfiguration
            argautologin = true
        }
        // This runs only after serviceConfiguration is set, because addEntries and its helpers
        // return early without one.
        preferenceScreen = createPreferenceHierarchy()

        // When arguments exist, their "autologin" value replaces the one chosen above, and a
        // missing key counts as false.
        getArguments()?.let {
            argautologin = it.getBoolean("autologin", false)
        }
        // The flag is consumed once, in callOnResume.
        autologin = argautologin
    }

    /**
     * Opens SettingsActivity with the "open_service_configuration" extra naming
     * PhotoPrismConnectionFragment, so that activity shows the connection form for this service.
     */
    internal fun showConfigurationDialog() {
        val extras = Bundle()
        extras.putString("open_service_configuration", PhotoPrismConnectionFragment::class.java.name)
        activity?.startTabletAwareActivity(SettingsActivity::class.java, emptyResultContract, extras)
    }

    interface StoreLoginListener {
        fun onStoreSuccess()
    }

    /**
     * Returns null when no activity is attached. The screen is stored in root so later rebuilds
     * can refill the same object. Because addEntries works asynchronously, the screen may still be
     * empty when this returns, and its entries appear once the launched coroutines run.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let { context ->
            root = preferenceManager.createPreferenceScreen(context)
            root?.let { addEntries(it) }
        }
        return root
    }

    /**
     * Builds the preference objects inside a defaultScope coroutine and posts every change to the
     * screen through uiScope.launch. A rebuild is a full replace: the screen is cleared and every
     * entry is recreated, and each preference field is reassigned to the new object.
     */
    override protected fun addEntries(screen:PreferenceScreen) {
        defaultScope.launch {
            activity?.let { context ->
                if (serviceConfiguration == null)
                    return@launch
                // Clearing first keeps repeated calls from callOnResume and
                // onSharedPreferenceChanged from stacking duplicate entries on the same root.
                uiScope.launch {
                    screen.removeAll()
                }

                val authenticationCategory = CustomPreferenceCategory(context)
                authenticationCategory.setTitle(R.string.photoprism_account)
                uiScope.launch {
                    screen.addPreference(authenticationCategory)
                }


                // A configured account gets the full editor. Otherwise only an account entry is
                // offered, which leads to the connection form.
                if (serviceConfiguration!!.isConfigured) {
                    // PhotoPrism account
                    val account = CustomActionButtonPreference(context)
                    account.key = customizeKey(PREF_KEY_PHOTOPRISM_SERVICE_CONFIGURATION)
                    account.setTitle(R.string.configure_photoprism_account)
                    account.actionButtonType = 1
                    account.setActionButtonOnClickClistener(View.OnClickListener { showConfigurationDialog() })
                    account.summary = String.format(
                        "http%1\$s://%2\$s%3\$s%4\$s%5\$s%6\$s",
                        if (serviceConfiguration!!.usessl) "s" else "",
                        serviceConfiguration!!.server,
                        ":",
                        serviceConfiguration!!.port.toString(),
                        if (serviceConfiguration!!.directory.length > 0) "/" else "",
                        serviceConfiguration!!.directory
                    )
                    uiScope.launch {
                        screen.addPreference(account)
                    }


                    //Properties
                    val optionsCategory = CustomPreferenceCategory(context)
                    optionsCategory.setTitle(R.string.properties)
                    uiScope.launch {
                        screen.addPreference(optionsCategory)
                    }

                    // Kept in a field so populateSettings and the identifier branch of
                    // onSharedPreferenceChanged can refresh its summary without a rebuild.
                    titlePreference = CustomPreference(context)
                    titlePreference!!.hasChildren = true
                    titlePreference!!.setTitle(R.string.configuration_title)
                    titlePreference!!.key = customizeKey(PREF_KEY_PHOTOPRISM_IDENTIFIER)
                    titlePreference!!.summary = serviceConfiguration!!.configurationIdentifier
                    if (!serviceConfiguration!!.isConfigured) {
                        titlePreference!!.isEnabled = false
                    }
                    titlePreference!!.setOnClickListener {
                        val bundle = Bundle()
                        // The tap pushes the shared title-editing fragment onto the hosting
                        // SettingsActivity and passes it the service title, translated through its
                        // lowercase resource name.
                        bundle.putString("title", service.title.lowercase().translationForResourceName(context))
                        (context as SettingsActivity).pushPreferenceFragmentWithClassname(
                            ServiceSettingsConfigurationTitleFragment::class.java.name,
                            bundle
                        )
                    }
                    titlePreference?.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }

                    // These run synchronously inside this coroutine, so their sections are created
                    // between the properties and view-settings categories.
                    targetFolderCategory(screen)
                    transferSettingsCategory(screen)

                    //Settings
                    val settingsCategory = CustomPreferenceCategory(context)
                    settingsCategory.setTitle(R.string.view_settings)
                    uiScope.launch {
                        screen.addPreference(settingsCategory)
                    }

                    // The helper creates the sort entry, adds it to the screen and returns it; the
                    // field lets populateSettings update its translated summary.
                    sortFiles = viewSettingsSortFilesAdd(context, screen, customizeKey(PREF_KEY_PHOTOPRISM_SORT_FILES), serviceConfiguration!!)

                    // The switch starts from the per-configuration value. When that is missing, it
                    // falls back to the global preference, and then to false.
                    openWebinterface = CustomSwitchPreference(context)
                    openWebinterface!!.key = customizeKey(PREF_KEY_PHOTOPRISM_OPEN_WEBINTERFACE)
                    openWebinterface!!.setTitle(R.string.photoprism_open_webinterface)
                    (openWebinterface as CustomSwitchPreference?)?.isChecked = PhotoSyncPrefs.getBooleanPreference(serviceConfiguration!!, PREF_KEY_PHOTOPRISM_OPEN_WEBINTERFACE, PhotoSyncPrefs.getBoolPreference(PREF_KEY_PHOTOPRISM_OPEN_WEBINTERFACE, false))
                    openWebinterface?.let {
                        uiScope.launch {
                            screen.addPreference(it)
                        }
                    }
                } else {
                    // The unconfigured layout differs from the configured one in its title and
                    // actionButtonType, and it has no summary; both versions open the same
                    // connection form.
                    val account = CustomActionButtonPreference(context)
                    account.key = customizeKey(PREF_KEY_PHOTOPRISM_SERVICE_CONFIGURATION)
                    account.setTitle(R.string.edit_photoprism_account)
                    account.actionButtonType = 0
                    account.setActionButtonOnClickClistener(View.OnClickListener { showConfigurationDialog() })
                    uiScope.launch {
                        screen.addPreference(account)
                    }
                }
            }
        }
    }

    /**
     * Adds the folder section. Each helper returns its preference, and the fields let
     * populateSettings fill in summaries and switch states later.
     */
    fun targetFolderCategory(screen:PreferenceScreen) {
        activity?.let { context ->
            if (serviceConfiguration == null)
                return

            val category = CustomPreferenceCategory(context)
            category.setTitle(R.string.folder_settings)
            uiScope.launch {
                screen.addPreference(category)
            }

            destinationFolder = destinationFolderAdd(context, screen, customizeKey(PREF_KEY_PHOTOPRISM_DESTINATION_FOLDER), serviceConfiguration!!, "com.elsavo.photosync.services.photoprism.PhotoPrismFolderBrowserFragment")
            createSubdirectories = createSubdirectoriesAdd(context, screen, customizeKey(PREF_KEY_PHOTOPRISM_SUBFOLDERS), serviceConfiguration!!, "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment")
            selectBeforeTransfer = selectBeforeTransferAdd(context, screen, customizeKey(PREF_KEY_PHOTOPRISM_SELECT_BEFORE_TRANSFER), serviceConfiguration!!)
            // The recent-folder entry exists only while selectFolder is true. That is why changing
            // the select-before-transfer switch triggers a full rebuild.
            if(serviceConfiguration!!.selectFolder) {
                memorizeRecentFolder = memorizeRecentFolderAdd(
                    context,
                    screen,
                    customizeKey(PREF_KEY_PHOTOPRISM_MEMORIZE_RECENT_FOLDER),
                    serviceConfiguration!!
                )
            }
        }
    }

    /**
     * Adds the upload section, with file names, Wi-Fi and cellular quality, delete, overwrite and
     * chunked-upload entries, and stores each returned preference for populateSettings.
     */
    fun transferSettingsCategory(screen:PreferenceScreen) {
        activity?.let { context ->
            if (serviceConfiguration == null)
                return

            val category = CustomPreferenceCategory(context)
            category.setTitle(R.string.upload_settings)
            uiScope.launch {
                screen.addPreference(category)
            }

            filenames = fileNamesAdd(context, screen, customizeKey(PREF_KEY_PHOTOPRISM_FILE_NAMES), serviceConfiguration!!)

            wifiSettings = wifiSettingsAdd(context, screen, customizeKey(PREF_KEY_PHOTOPRISM_WIFI_SETTINGS), serviceConfiguration!!)
            cellularSettings = cellularSettingsAdd(context, screen, customizeKey(PREF_KEY_PHOTOPRISM_CELLULAR_SETTINGS), serviceConfiguration!!)
            // Literal keys are also passed through customizeKey, so onSharedPreferenceChanged must
            // compare against the customized form of the same strings.
            deleteAfterTransfer = deleteAfterTransferAdd(
                context,
                screen,
                customizeKey("pref_key_del_after_transfer"),
                serviceConfiguration!!
            )
            allowOverwrite = allowOverwriteAdd(
                context,
                screen,
                customizeKey("pref_key_allow_overwrite"),
                serviceConfiguration!!
            )
            chunkedUpload = chunkedUploadAdd(
                context,
                screen,
                customizeKey("pref_key_service_chunked_upload"),
                serviceConfiguration!!
            )
        }
    }

    /**
     * Attaches the change listener as soon as the view exists, then fills summaries for whatever
     * entries have already been built.
     */
    override fun onViewCreated(view:View, savedInstanceState:Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    /**
     * Shared refresh for onResume and backStackChanged. It sets the action bar title, rebuilds and
     * repopulates the screen, and opens the connection form once if requested.
     */
    private fun callOnResume() {
        setActionBar(service.title.lowercase().translationForResourceName(), true, true)
        // While a progress spinner is showing, the rebuild is skipped so the screen is not
        // replaced mid-operation.
        if (!isProgressSpinnerShowing) {
            root?.let {
                addEntries(it)
            }
            populateSettings()
        }

        // The flag is cleared before the dialog opens, so returning to this fragment later does
        // not open the connection form again.
        if(autologin) {
            autologin = false
            showConfigurationDialog()
        }
    }

    /**
     * Returning to the top of the back stack, for example after a pushed sub-screen is popped, is
     * treated like a resume. Values edited in that sub-screen are therefore shown.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if(onTopOfStack) {
            callOnResume()
        }
    }

    /**
     * Re-attaches the listener that onPause removed, then refreshes the screen.
     */
    override fun onResume() {
        super.onResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    /**
     * Detaches the listener so edits made elsewhere while paused do not reach this fragment, then
     * saves PhotoSyncPrefs.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        PhotoSyncPrefs.save()
    }

    /**
     * Maps a changed key, already in customized form, back to a field of serviceConfiguration,
     * saves the configuration, and rebuilds the screen only when visible entries depend on the
     * change. Nothing happens for a null key, a detached activity or a missing configuration.
     */
    override fun onSharedPreferenceChanged(sharedPreferences:SharedPreferences?, key:String?) {
        if (key == null)
            return
        try {
            // Show the new setting in description
            var preference:Preference?
            preference = findPreference<Preference?>(key)

            activity?.let { context ->
                if (serviceConfiguration == null)
                    return

                var repopulate = true
                // An empty identifier falls back to the same default name used when creating a
                // configuration. The change only needs the title summary updated, so no rebuild is
                // done.
                if (key == customizeKey(PREF_KEY_PHOTOPRISM_IDENTIFIER)) {
                    var identifier = PhotoSyncPrefs.getStringPreference(key, resources.getString(R.string.photoprism) + " " + (service.getConfigurationCount() + 1))
                    if (identifier.length == 0) {
                        identifier = resources.getString(R.string.photoprism) + " " + (service.getConfigurationCount() + 1)
                    }
                    serviceConfiguration!!.configurationIdentifier = identifier
                    preference?.let { it.summary = identifier }
                    repopulate = false
                } else if (key == customizeKey(PREF_KEY_PHOTOPRISM_SELECT_BEFORE_TRANSFER)) {
                    // This branch leaves repopulate true, because selectFolder decides whether the
                    // recent-folder entry is built.
                    val isSelected = PhotoSyncPrefs.getBoolPreference(key, false)
                    serviceConfiguration!!.selectFolder = isSelected
                } else {
                    // The remaining keys are copied into per-configuration preferences or fields.
                    // The sort choice also updates its own summary directly, so none of these
                    // needs a rebuild.
                    if (key == customizeKey(PREF_KEY_PHOTOPRISM_MEMORIZE_RECENT_FOLDER)) {
                        val isMemorized = PhotoSyncPrefs.getBoolPreference(key, true)
                        PhotoSyncPrefs.setPreference(serviceConfiguration!!, "pref_key_memorize_folder", isMemorized)
                    } else if (key == customizeKey(PREF_KEY_PHOTOPRISM_SORT_FILES)) {
                        val sort = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                        serviceConfiguration!!.sortFiles=sort
                        preference?.let { it.summary = sort.translationForResourceName(context) }
                    } else if (key == customizeKey("pref_key_allow_overwrite")) {
                        val overwrite = PhotoSyncPrefs.getBoolPreference(key, false)
                        PhotoSyncPrefs.setPreference(serviceConfiguration!!, "pref_key_allow_overwrite", overwrite)
                    } else if (key == customizeKey(PREF_KEY_PHOTOPRISM_OPEN_WEBINTERFACE)) {
                        val open = PhotoSyncPrefs.getBoolPreference(key, false)
                        PhotoSyncPrefs.setPreference(serviceConfiguration!!, PREF_KEY_PHOTOPRISM_OPEN_WEBINTERFACE, open)
                    }
                    // Only the folder selection changes which entries are shown
                    repopulate = false
                }

                // Runs for every key that reaches this point, including keys none of the branches
                // matched.
                serviceConfiguration!!.save()
                // The full rebuild is followed by populateSettings, which fills the summaries of
                // the recreated entries.
                if(repopulate) {
                    root?.let {
                        addEntries(it)
                    }
                    populateSettings()
                }
            }
        } catch (e: NumberFormatException) {
        }
    }

    /**
     * Pushes configuration values into the stored preferences on uiScope. Any preference that is
     * still null, because it has not been built or does not apply to this layout, is skipped.
     */
    override fun populateSettings() {
        uiScope.launch {
            activity?.let { context ->
                if (serviceConfiguration == null)
                    return@launch
                // The identifier is written before the isConfigured check, so the title sub-screen
                // reads the current name even for an unconfigured account.
                PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_PHOTOPRISM_IDENTIFIER), serviceConfiguration!!.configurationIdentifier)

                // An unconfigured layout has none of the entries below, so the method stops here.
                if (!serviceConfiguration!!.isConfigured) {
                    return@launch
                }

                titlePreference?.let {
                    it.summary = serviceConfiguration!!.configurationIdentifier
                }

                destinationFolder?.let {
                    it.summary = serviceConfiguration!!.targetFolderNameDecryptedIfNecessary()
                }
                createSubdirectories?.let {
                    it.summary = PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(serviceConfiguration!!.subdirectories)
                }

                // The shared preference is kept in step with the configuration, and the switch is
                // set directly as well.
                PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_PHOTOPRISM_SELECT_BEFORE_TRANSFER), serviceConfiguration!!.selectFolder)
                (selectBeforeTransfer as CustomSwitchPreference?)?.let {
                    it.isChecked = serviceConfiguration!!.selectFolder
                }

                // The recent-folder setting defaults to true when the configuration has no stored
                // value, and the same default applies when the switch is set.
                PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_PHOTOPRISM_MEMORIZE_RECENT_FOLDER), PhotoSyncPrefs.getBooleanPreference(serviceConfiguration!!, "pref_key_memorize_folder", true))
                (memorizeRecentFolder as CustomSwitchPreference?)?.let {
                    it.isChecked = PhotoSyncPrefs.getBooleanPreference(serviceConfiguration!!, "pref_key_memorize_folder", true)
                }

                filenames?.let {
                    it.summary = PhotoSyncPrefs.getFilenamesSettingDescription(serviceConfiguration!!.filenameType)
                }

                PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_PHOTOPRISM_SORT_FILES), serviceConfiguration!!.sortFiles)
                sortFiles?.let {
                    it.summary = serviceConfiguration!!.sortFiles.translationForResourceName(context)
                }

                wifiSettings?.let {
                    it.summary = serviceConfiguration!!.qualityAndVideoSummaryWifi()
                }
                cellularSettings?.let {
                    it.summary = serviceConfiguration!!.qualityAndVideoSummaryCellular()
                }

                deleteAfterTransfer?.let {
                    // The summary shows the configuration's delete-after-transfer setting,
                    // translated as a resource name through the application context.
                    it.summary = PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration!!).translationForResourceName(PhotoSyncApp.appContext)
                }

                (allowOverwrite as CustomSwitchPreference?)?.let {
                    // Fallback chain: the per-configuration value comes first, then the global
                    // "pref_key_allow_overwrite", then true.
                    it.isChecked = PhotoSyncPrefs.getBooleanPreference(serviceConfiguration!!, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true))
                }

                chunkedUpload?.let {
                    // Shows the translated yes or no text for the per-configuration chunked-upload
                    // flag, which defaults to false.
                    it.summary = (if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration!!, "pref_key_service_chunked_upload", false)) R.string.yes else R.string.no).resourceTranslation()
                }

                setModificationDate?.let {
                    it.summary = PhotoSyncPrefs.getStringPreference(serviceConfiguration!!, "pref_key_modification_date_method", PhotoSyncPrefs.getStringPreference("pref_key_modification_date_method", "set_modification_date_s")).translationForResourceName(context)
                }
            }
        }
    }

    /**
     * One-shot request to open the connection form on the next callOnResume. onCreate sets it and
     * callOnResume clears it.
     */
    protected var autologin :Boolean = false

    /**
     * These preference handles are null until addEntries or its section helpers assign them, and
     * every rebuild replaces them.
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
    var chunkedUpload: CustomPreference? = null
    var setModificationDate: CustomPreference? = null
    var titlePreference: CustomPreference? = null
    var openWebinterface: CustomPreference? = null

    companion object {
        /**
         * Preference key bases. Each key is passed through customizeKey before it is stored or
         * compared, so the same base can be used by more than one configuration.
         */
        val TAG: String = "PhotoPrismSettingsFragment"

        // Preference Keys
        // Configuration
        val PREF_KEY_PHOTOPRISM_SERVICE_CONFIGURATION: String = "PREF_KEY_PHOTOPRISM_SERVICE_CONFIGURATION"
        val PREF_KEY_PHOTOPRISM_IDENTIFIER: String = "PREF_KEY_PHOTOPRISM_IDENTIFIER"

        val PREF_KEY_PHOTOPRISM_SUBFOLDERS: String = "PREF_KEY_PHOTOPRISM_SUBFOLDERS"
        val PREF_KEY_PHOTOPRISM_SELECT_BEFORE_TRANSFER: String = "PREF_KEY_PHOTOPRISM_SELECT_BEFORE_TRANSFER"
        val PREF_KEY_PHOTOPRISM_MEMORIZE_RECENT_FOLDER: String = "PREF_KEY_PHOTOPRISM_MEMORIZE_RECENT_FOLDER"
        val PREF_KEY_PHOTOPRISM_FILE_NAMES: String = "PREF_KEY_PHOTOPRISM_FILE_NAMES"
        val PREF_KEY_PHOTOPRISM_WIFI_SETTINGS: String = "PREF_KEY_PHOTOPRISM_WIFI_SETTINGS"
        val PREF_KEY_PHOTOPRISM_CELLULAR_SETTINGS: String = "PREF_KEY_PHOTOPRISM_CELLULAR_SETTINGS"

        val PREF_KEY_PHOTOPRISM_SORT_FILES: String = "PREF_KEY_PHOTOPRISM_SORT_FILES"

        val PREF_KEY_PHOTOPRISM_DESTINATION_FOLDER: String = "PREF_KEY_PHOTOPRISM_DESTINATION_FOLDER"
        val PREF_KEY_PHOTOPRISM_MODIFICATION_DATE_METHOD: String = "PREF_KEY_PHOTOPRISM_MODIFICATION_DATE"

        val PREF_KEY_PHOTOPRISM_OPEN_WEBINTERFACE: String = "PREF_KEY_PHOTOPRISM_OPEN_WEBINTERFACE"
    }
}
