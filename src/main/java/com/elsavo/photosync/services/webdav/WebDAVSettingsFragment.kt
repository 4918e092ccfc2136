/*
 * Builds and keeps current the preference screen for one WebDAV service configuration. onCreate
 * takes the configuration being edited from PhotoSyncApp, or creates and registers a new one, then
 * builds the screen. addEntries builds the preference objects on defaultScope and posts every
 * screen change to uiScope. populateSettings copies the configuration's values into summaries,
 * switch states and PhotoSyncPrefs keys. onSharedPreferenceChanged writes edits back into the
 * configuration and saves it, rebuilding the screen when the change alters which entries exist.
 * The fragment listens for preference changes only between onResume and onPause.
 */
package com.elsavo.photosync.services.webdav

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputLayout
import com.elsavo.extensions.clientSideEncryptionStatusString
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
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch

class WebDAVSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One-shot flag that makes callOnResume open the connection screen. onCreate sets it when it
     * creates a configuration, but the arguments bundle is read afterwards and wins: a non-null
     * bundle without an "autologin" entry sets it back to false.
     */
    protected var autologin: Boolean = false
    /**
     * Preference handles are assigned while addEntries builds the configured screen and read by
     * populateSettings to refresh the displayed values. They stay null until that branch has run,
     * which the safe calls in populateSettings allow for.
     */
    var destinationFolder: CustomPreference? = null
    var createSubdirectories: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var memorizeRecentFolder: CustomPreference? = null

    /**
     * Transfer-setting handles are filled by transferSettingsCategory; clientSideEncryption is
     * only filled when encryption is offered.
     */
    var filenames: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null
    var chunkedUpload: CustomPreference? = null
    var setModificationDate: CustomPreference? = null

    var titlePreference: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var clientSideEncryption: CustomPreference? = null

    private var customView: FrameLayout? = null
    private var dialog: AlertDialog? = null

    private var serverInput: TextInputLayout? = null
    private var portInput: TextInputLayout? = null
    private var wolInput: TextInputLayout? = null
    private var usernameInput: TextInputLayout? = null
    private var passwordInput: TextInputLayout? = null
    private var passphraseInput: TextInputLayout? = null

    private var useSSLCheckbox: CheckBox? = null
    private var directoryInput: TextInputLayout? = null
    
    private var deleteButton: AppCompatImageButton? = null
    private var certificateButton: AppCompatImageButton? = null
    private var progressBar: ProgressBar? = null

    private var client: WebDAVRESTClient? = null

    private var keyfileAdded: Boolean = false
    private var webdav_certificate: String? = null
    private var webdav_directory: String? = null
    private var webdav_mac: String? = null
    private var webdav_passphrase: String? = null
    private var webdav_password: String? = null
    private var webdav_port: Int = 0
    private var webdav_server: String? = null
    private var webdav_use_ssl: Boolean = false
    private var webdav_username: String? = null

    interface StoreLoginListener {
        fun onStoreSuccess()
    }

    companion object {
        internal val TAG: String = "WebDAVSettingsFragment"

        /**
         * These are base keys; each one is passed through customizeKey before it is used as a
         * preference key, both when entries are built and when changes are matched.
         */
        private const val PREF_KEY_WEBDAV_SERVICE_CONFIGURATION = "PREF_KEY_WEBDAV_SERVICE_CONFIGURATION"
        private const val PREF_KEY_WEBDAV_IDENTIFIER = "PREF_KEY_WEBDAV_IDENTIFIER"
        private const val PREF_KEY_WEBDAV_SUBFOLDERS = "PREF_KEY_WEBDAV_SUBFOLDERS"
        private const val PREF_KEY_WEBDAV_SELECT_BEFORE_TRANSFER = "PREF_KEY_WEBDAV_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_WEBDAV_MEMORIZE_RECENT_FOLDER = "PREF_KEY_WEBDAV_MEMORIZE_RECENT_FOLDER"
        private const val PREF_KEY_WEBDAV_FILE_NAMES = "PREF_KEY_WEBDAV_FILE_NAMES"
        private const val PREF_KEY_WEBDAV_WIFI_SETTINGS = "PREF_KEY_WEBDAV_WIFI_SETTINGS"
        private const val PREF_KEY_WEBDAV_CELLULAR_SETTINGS = "PREF_KEY_WEBDAV_CELLULAR_SETTINGS"
        private const val PREF_KEY_WEBDAV_CLIENT_SIDE_ENCRYPTION_SETTINGS = "PREF_KEY_WEBDAV_CLIENT_SIDE_ENCRYPTION_SETTINGS"
        private const val PREF_KEY_WEBDAV_SORT_FILES = "PREF_KEY_WEBDAV_SORT_FILES"
        private const val PREF_KEY_WEBDAV_DESTINATION_FOLDER = "PREF_KEY_WEBDAV_DESTINATION_FOLDER"
        private const val PREF_KEY_WEBDAV_MODIFICATION_DATE_METHOD = "PREF_KEY_WEBDAV_MODIFICATION_DATE"

        val PICKFILE_RESULT_CODE: Int = 8246
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The configuration being edited is shared through PhotoSyncApp, so the folder and
        // connection screens opened from here work on the same object.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (serviceConfiguration == null) {
            // A new configuration is numbered one past the current count. With two existing
            // configurations, both title and configurationNumber use 3, giving the webdav string
            // followed by " 3".
            val title = PhotoSyncApp.getAppContext().resources.getString(R.string.webdav) + " " + (service!!.configurationCount + 1)
            val configurationNumber = service!!.configurationCount + 1
            serviceConfiguration = ServiceConfiguration(
                0L, -1, true, true, -1, true, true, false, true, "%DP/%FP",
                "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "name_asc", "", "", "", "",
                "", title, configurationNumber, "http", 0, "", "", "", ""
            )
            // The new configuration is saved before it is added to the service and the service is
            // saved, then it is published as the current settings configuration.
            serviceConfiguration?.save()
            
            service.configurations.add(serviceConfiguration)
            service.save()
            PhotoSyncApp.setSettingsServiceConfiguration(serviceConfiguration)

            autologin = true
        }
        // Built after the configuration is settled, because addEntries returns early without one.
        preferenceScreen = createPreferenceHierarchy()

        arguments?.let {
            autologin = it.getBoolean("autologin", false)
        }
    }

    /**
     * Opens SettingsActivity with WebDAVConnectionFragment named in the options bundle, so the
     * connection form is shown there; it does nothing when the fragment has no activity.
     */
    internal fun showConfigurationDialog() {
        val optionsBundle = Bundle().apply {
            putString("open_service_configuration", WebDAVConnectionFragment::class.java.name)
        }
        activity?.let { it.startTabletAwareActivity(SettingsActivity::class.java, emptyResultContract, optionsBundle) }
    }

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // Without an activity no screen can be created, so the previous root (possibly null) is
        // returned unchanged.
        val activity = activity ?: return root

        root = preferenceManager.createPreferenceScreen(activity)
        root?.let { addEntries(it) }

        return root
    }

    /**
     * Runs on defaultScope and only creates preference objects there; every add or remove on the
     * screen is launched on uiScope. It is called again on resume and after some changes, so the
     * screen is cleared first.
     */
    protected override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch {
            val activity = activity ?: return@launch
            val serviceConfiguration = serviceConfiguration ?: return@launch

            // Clear the screen before the entries are added again
            uiScope.launch {
                screen.removeAll()
            }

            val accountCategory = CustomPreferenceCategory(activity).apply {
                setTitle(R.string.webdav_account)
            }
            uiScope.launch {
                screen.addPreference(accountCategory)
            }

            // A configured account gets the full screen: the account button, Properties, folder,
            // transfer and view settings. An unconfigured one gets only the button to set up the
            // account.
            if (serviceConfiguration.isConfigured) {
                val editaccount = CustomActionButtonPreference(activity).apply {
                    setKey(customizeKey(PREF_KEY_WEBDAV_SERVICE_CONFIGURATION))
                    setTitle(R.string.configure_webdav_account)
                    actionButtonType = 1
                    setActionButtonOnClickClistener(ConfigurationDialogClickListener(this@WebDAVSettingsFragment))
                }

                var port = ""
                var separator = ""
                // The port is hidden only when it is the scheme default: 443 with SSL or 80
                // without. For example, SSL on port 8080 shows the port.
                if (serviceConfiguration.usessl && serviceConfiguration.port == 443) { // no port display
                } else if (serviceConfiguration.usessl != true && serviceConfiguration.port == 80) { // no port display
                } else {
                    port = serviceConfiguration.port.toString()
                    separator = ":"
                }
                editaccount.setSummary(String.format("http%1\$s://%2\$s%3\$s%4\$s%5\$s%6\$s",
                    if (serviceConfiguration.usessl) "s" else "",
                    serviceConfiguration.server,
                    separator,
                    port,
                    if (serviceConfiguration.directory.isNotEmpty()) "/" else "",
                    serviceConfiguration.directory))

                uiScope.launch {
                    screen.addPreference(editaccount)
                }

                val propertiesCategory = CustomPreferenceCategory(activity).apply {
                    setTitle(R.string.properties)
                }
                uiScope.launch {
                    screen.addPreference(propertiesCategory)
                }

                // Title
                titlePreference = CustomPreference(activity).apply {
                    hasChildren = true
                    setTitle(R.string.configuration_title)
                    setKey(customizeKey(PREF_KEY_WEBDAV_IDENTIFIER))
                    setSummary(serviceConfiguration.configurationIdentifier)
                }
                if (!serviceConfiguration.isConfigured) {
                    titlePreference?.isEnabled = false
                }
                // The click listener gets both the fragment and the activity, so the title editor
                // can be opened from here.
                titlePreference?.setOnClickListener(ServiceTitleClickListener(this@WebDAVSettingsFragment, activity))
                titlePreference?.let { title ->
                    uiScope.launch {
                        screen.addPreference(title)
                    }
                }

                // Folder and transfer categories add their own entries through the helpers below,
                // in this order on the screen.
                targetFolderCategory(screen)
                transferSettingsCategory(screen)

                // View Settings category
                val viewSettingsCategory = CustomPreferenceCategory(activity).apply {
                    setTitle(R.string.view_settings)
                }
                uiScope.launch {
                    screen.addPreference(viewSettingsCategory)
                }

                // Assigned last; populateSettings uses it to show the translated sort order.
                sortFiles = viewSettingsSortFilesAdd(activity, screen, customizeKey(PREF_KEY_WEBDAV_SORT_FILES), serviceConfiguration)
            } else {
                // Before configuration, the button uses action type 0 and opens the account editor
                // instead of the configuration screen.
                val editaccount = CustomActionButtonPreference(activity).apply {
                    setKey(customizeKey(PREF_KEY_WEBDAV_SERVICE_CONFIGURATION))
                    setTitle(R.string.edit_webdav_account)
                    actionButtonType = 0
                    setActionButtonOnClickClistener(EditAccountClickListener(this@WebDAVSettingsFragment))
                }
                
                uiScope.launch {
                    screen.addPreference(editaccount)
                }
            }
        }
    }

    /**
     * Adds the folder category and its entries, storing each returned handle. The two class-name
     * strings are the fragments opened for choosing the destination folder and editing subfolder
     * patterns.
     */
    fun targetFolderCategory(screen: PreferenceScreen) {
        val activity = activity ?: return
        val serviceConfiguration = serviceConfiguration ?: return

        // Folder-related settings
        val folderSettingsCategory = CustomPreferenceCategory(activity).apply {
            setTitle(R.string.folder_settings)
        }
        uiScope.launch {
            screen.addPreference(folderSettingsCategory)
        }

        destinationFolder = destinationFolderAdd(activity, screen, customizeKey(PREF_KEY_WEBDAV_DESTINATION_FOLDER), serviceConfiguration, "com.elsavo.photosync.services.webdav.WebDAVFolderBrowserFragment")
        createSubdirectories = createSubdirectoriesAdd(activity, screen, customizeKey(PREF_KEY_WEBDAV_SUBFOLDERS), serviceConfiguration, "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment")
        selectBeforeTransfer = selectBeforeTransferAdd(activity, screen, customizeKey(PREF_KEY_WEBDAV_SELECT_BEFORE_TRANSFER), serviceConfiguration)
        // The memorize option only exists while select-before-transfer is on. That is why changing
        // that switch reloads the entries in onSharedPreferenceChanged.
        if (serviceConfiguration.selectFolder) {
            memorizeRecentFolder = memorizeRecentFolderAdd(activity, screen, customizeKey(PREF_KEY_WEBDAV_MEMORIZE_RECENT_FOLDER), serviceConfiguration)
        }
    }

    private fun getModificationDateIndex(): Int {
        val modificationDateMethod = PhotoSyncPrefs.getStringPreference(
            serviceConfiguration,
            "pref_key_modification_date_method",
            // Default value if not set for the service
            PhotoSyncPrefs.getStringPreference("pref_key_modification_date_method", "set_modification_date_s")
        )
        return when (modificationDateMethod) {
            "set_modification_date_ms" -> 1
            "set_modification_date_s" -> 2
            "set_modification_date_none" -> 0
            else -> 0
        }
    }

    /**
     * Adds the upload category; each helper builds and adds one entry and returns it so
     * populateSettings can update it later.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {
        val activity = activity ?: return
        val serviceConfiguration = serviceConfiguration ?: return

        val transferSettingsCategory = CustomPreferenceCategory(activity).apply {
            setTitle(R.string.upload_settings)
        }
        uiScope.launch {
            screen.addPreference(transferSettingsCategory)
        }

        filenames = fileNamesAdd(activity, screen, customizeKey(PREF_KEY_WEBDAV_FILE_NAMES), serviceConfiguration)
        wifiSettings = wifiSettingsAdd(activity, screen, customizeKey(PREF_KEY_WEBDAV_WIFI_SETTINGS), serviceConfiguration)
        cellularSettings = cellularSettingsAdd(activity, screen, customizeKey(PREF_KEY_WEBDAV_CELLULAR_SETTINGS), serviceConfiguration)
        // Client-side encryption is skipped when isRelease40 is set, leaving clientSideEncryption
        // null.
        if (!PhotoSyncPrefs.isRelease40)
            clientSideEncryption = clientSideEncryptionAdd(activity, screen, customizeKey(PREF_KEY_WEBDAV_CLIENT_SIDE_ENCRYPTION_SETTINGS), serviceConfiguration)
        // These three use plain "pref_key_" names passed through customizeKey, unlike the
        // WebDAV-specific constants above.
        deleteAfterTransfer = deleteAfterTransferAdd(activity, screen, customizeKey("pref_key_del_after_transfer"), serviceConfiguration)
        allowOverwrite = allowOverwriteAdd(activity, screen, customizeKey("pref_key_allow_overwrite"), serviceConfiguration)
        chunkedUpload = chunkedUploadAdd(activity, screen, customizeKey("pref_key_service_chunked_upload"), serviceConfiguration)

        setModificationDate = CustomPreference(activity).apply {
            hasChildren = true
            setKey(customizeKey(PREF_KEY_WEBDAV_MODIFICATION_DATE_METHOD))
            setTitle(R.string.modification_date_method)
            // The value is read in three steps: the configuration's own value, then the global
            // preference, then "set_modification_date_s" when neither is set.
            val modificationDateMethod = PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                "pref_key_modification_date_method",
                // Default value if pref_key_modification_date_method is not set for the service
                PhotoSyncPrefs.getStringPreference("pref_key_modification_date_method", "set_modification_date_s")
            )
            setSummary(modificationDateMethod.translationForResourceName(activity))
            // Built directly here rather than through a helper; clicking it opens the transfer
            // settings handled by TransferSettingsClickListener.
            setOnClickListener(TransferSettingsClickListener(activity))
        }
        uiScope.launch {
            setModificationDate?.let { screen.addPreference(it) }
        }
    }

    /**
     * Fills values once the view exists; onResume fills them again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateSettings()
    }

    /**
     * Shared by onResume and backStackChanged, so returning from a pushed screen refreshes the
     * entries just as resuming does.
     */
    private fun callOnResume() {
        setActionBar(service.title.lowercase().translationForResourceName(), true, true)

        // The rebuild is skipped while the progress spinner shows, so entries are not replaced
        // during a running operation.
        if (!isProgressSpinnerShowing) {
            root?.let { addEntries(it) }
            populateSettings()
        }

        // The flag is cleared before the dialog opens, so the next resume or back-stack change
        // does not open it again.
        if (autologin) {
            autologin = false
            showConfigurationDialog()
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Only the fragment on top of the stack refreshes; fragments hidden beneath it do nothing.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered here and removed in onPause, so changes are handled only
        // while the fragment is visible.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Pending PhotoSyncPrefs values are saved each time the fragment leaves the foreground.
        PhotoSyncPrefs.save()
    }

    /**
     * Matches the changed key against the customized keys and copies the new value into the
     * configuration. Keys that are not listed still lead to a save. A NumberFormatException in any
     * branch is swallowed and also skips the save and reload below.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        key?.let {
            try {
                val pref = findPreference<Preference>(it)
                val activity = activity ?: return
                val serviceConfiguration = serviceConfiguration ?: return
                // Set only by changes that add or remove entries, so ordinary edits do not rebuild
                // the screen.
                var reloadEntries = false

                when {
                    it == customizeKey(PREF_KEY_WEBDAV_IDENTIFIER) -> run { // -> Title in Properties
                        var title = PhotoSyncPrefs.getStringPreference(it, resources.getString(R.string.webdav) + " " + (service.configurationCount +1))
                        // An empty title falls back to the default name; with two configurations
                        // it becomes the webdav string plus " 3".
                        if (title.isEmpty()) {
                            title = resources.getString(R.string.webdav) + " " + (service.configurationCount + 1)
                        }
                        serviceConfiguration.configurationIdentifier = title
                        pref?.summary = title
                    }
                    it == customizeKey(PREF_KEY_WEBDAV_SELECT_BEFORE_TRANSFER) -> run {
                        serviceConfiguration.selectFolder = PhotoSyncPrefs.getBoolPreference(
                            it,
                            false
                        )
                        // The screen must be rebuilt so the memorize-folder entry appears or
                        // disappears.
                        reloadEntries = true
                    }
                    // This is stored as a per-configuration preference rather than a configuration
                    // field. If the key is unset the default is true, matching populateSettings.
                    it == customizeKey(PREF_KEY_WEBDAV_MEMORIZE_RECENT_FOLDER) -> run {
                        PhotoSyncPrefs.setPreference(
                            serviceConfiguration,
                            "pref_key_memorize_folder",
                            PhotoSyncPrefs.getBoolPreference(it, true)
                        )
                    }
                    // The default is "name_asc"; the summary shows the translated name of the
                    // stored value.
                    it == customizeKey(PREF_KEY_WEBDAV_SORT_FILES) -> run {
                        val value = PhotoSyncPrefs.getStringPreference(
                            it,
                            "name_asc"
                        )
                        serviceConfiguration.sortFiles = value
                        pref?.summary = value.translationForResourceName(activity)
                    }
                    it == customizeKey("pref_key_allow_overwrite") -> run {
                        PhotoSyncPrefs.setPreference(
                            serviceConfiguration,
                            "pref_key_allow_overwrite",
                            PhotoSyncPrefs.getBoolPreference(it, false)
                        )
                    }
                }
                // Every handled change, matched or not, saves the configuration.
                serviceConfiguration.save()
                if (reloadEntries) {
                    val rootList = root
                    if (rootList != null) {
                        addEntries(rootList)
                    }
                    // After rebuilding, populateSettings sets the values again, because the new
                    // entries have not yet been filled.
                    populateSettings()
                }
            } catch (ex: NumberFormatException) {
                // Ignored
            }
        }
    }

    /**
     * Runs on uiScope, so it can change preference views directly. It reads the handles assigned
     * by addEntries, which may still be null if that build has not finished.
     */
    override fun populateSettings() {
        uiScope.launch {
            val activity = activity ?: return@launch
            val serviceConfiguration = serviceConfiguration ?: return@launch
            
            // Written before the isConfigured check, so the title key holds the current name even
            // for an unconfigured account.
            PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_WEBDAV_IDENTIFIER), serviceConfiguration.configurationIdentifier)

            // An unconfigured account has only the edit button, so there is nothing more to fill.
            if (!serviceConfiguration.isConfigured) {
                return@launch
            }

            titlePreference?.summary = serviceConfiguration.configurationIdentifier
            destinationFolder?.summary = serviceConfiguration.targetFolderNameDecryptedIfNecessary()
            createSubdirectories?.summary = PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(serviceConfiguration.subdirectories)

            // The shared preference is updated from the configuration before the switch is set.
            // The cast assumes the helper returned a CustomSwitchPreference and would throw
            // otherwise.
            PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_WEBDAV_SELECT_BEFORE_TRANSFER), serviceConfiguration.selectFolder)  // update PhotoSyncPrefs with value from the service
            (selectBeforeTransfer as CustomSwitchPreference?)?.setChecked(serviceConfiguration.selectFolder)

            // The memorize value defaults to true when the configuration has none; the handle is
            // null while select-before-transfer is off.
            PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_WEBDAV_MEMORIZE_RECENT_FOLDER), PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_memorize_folder", true))  // update PhotoSyncPrefs with value from the service
            (memorizeRecentFolder as CustomSwitchPreference?)?.setChecked(PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_memorize_folder", true))

            filenames?.summary = PhotoSyncPrefs.getFilenamesSettingDescription(serviceConfiguration.filenameType)
            PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_WEBDAV_SORT_FILES), serviceConfiguration.sortFiles)
            sortFiles?.summary = serviceConfiguration.sortFiles.translationForResourceName(activity)
            wifiSettings?.summary = serviceConfiguration.qualityAndVideoSummaryWifi()
            cellularSettings?.summary = serviceConfiguration.qualityAndVideoSummaryCellular()
            clientSideEncryption?.summary = serviceConfiguration.clientSideEncryptionStatusString()
            // Delete-after-transfer is translated through the application context rather than the
            // activity.
            deleteAfterTransfer?.summary =
                PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration).translationForResourceName(PhotoSyncApp.getAppContext())

            (allowOverwrite as CustomSwitchPreference?)?.setChecked(
                PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true))
            )
            // Chunked upload shows yes or no and is off when the configuration has no value. The
            // allow-overwrite switch above uses the configuration value, then the global one, then
            // true.
            chunkedUpload?.summary = if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_service_chunked_upload", false)) R.string.yes.resourceTranslation() else R.string.no.resourceTranslation()
            // The same three-step lookup as in transferSettingsCategory, so the summary matches
            // what that entry showed when it was built.
            val modificationDateMethod = PhotoSyncPrefs.getStringPreference(
                serviceConfiguration,
                "pref_key_modification_date_method",
                // Default value if pref_key_modification_date_method is not set for the service
                PhotoSyncPrefs.getStringPreference("pref_key_modification_date_method", "set_modification_date_s")
            )
            setModificationDate?.summary = modificationDateMethod.translationForResourceName(activity)
        }
    }
}
