/*
 * Builds the settings screen for one Files service configuration and keeps it in step with that
 * configuration. onCreate makes sure a configuration is current, creating and registering a
 * default one when none is, then builds the screen. addEntries creates the categories and rows on
 * a background scope and attaches each one through uiScope; populateSettings then copies
 * configuration values into the row summaries and switch states. User edits arrive through
 * onSharedPreferenceChanged, which writes them into the configuration, saves it, and rebuilds the
 * screen when the set of visible rows must change. The change listener is registered in
 * onViewCreated and onResume and removed in onPause, where preferences are also saved.
 */
package com.elsavo.photosync.services.files

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.clientSideEncryptionStatusString
import com.elsavo.extensions.lastPathComponent
import com.elsavo.extensions.otgRootFromPath
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ConfigureFragment
import com.elsavo.photosync.settings.fragments.ServiceSettingsConfigurationTitleFragment
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.log4j.Logger

/**
 * The screen is rebuilt on resume, when the fragment returns to the top of the back stack, and
 * after any change that alters which rows exist.
 */
@SuppressLint("RestrictedApi")
class FilesSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each field points at a row built by an addEntries run, so populateSettings can update its
     * summary or switch; a field stays null until its row has been built.
     */
    var destinationFolder: CustomPreference? = null
    var createSubdirectories: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var memorizeRecentFolder: CustomPreference? = null
    var filenames: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null
    var remoteFolderBrowser: CustomPreference? = null
    var alwaysAskForRootFolder: CustomPreference? = null
    var titlePreference: CustomPreference? = null
    var temporaryFile: CustomPreference? = null

    /**
     * Stays null while PhotoSyncPrefs.isRelease40 is true, because transferSettingsCategory then
     * skips the row, and populateSettings leaves it alone.
     */
    var clientSideEncryption: CustomPreference? = null

    /**
     * Held for the whole of each addEntries run, so builds started from onResume, from the back
     * stack and from a repopulate run one after another instead of interleaving their field
     * assignments.
     */
    private val addEntriesMutex = Mutex()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the configuration the app has marked as the one being edited.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if(serviceConfiguration == null) {
            // No configuration yet: create one with default values and a numbered
            // default identifier, register it with the service and make it the current one
            serviceConfiguration = ServiceConfiguration(
                      0, -1, true, true,
                -1, true, true,
                false, true,
                "%DP/%FP",
                "", false, true,
                false, "%1\$s.%2\$s",
                0,
                0, "", 0,
                "", "", "", false,
                "name_asc", "", "",
                "", "", "",
                R.string.filesservice.resourceTranslation() + " " + (service.getConfigurationCount() + 1),
                service.getConfigurationCount() + 1, "",
                               0, "", "",
                "", "UTF-8")
            // Example: with 2 existing configurations, the new one is named after the translated
            // files service with " 3" appended and carries 3 in the numeric field after the name.
            // It is stored, added to the service list and the service saved before it is made
            // current.
            serviceConfiguration?.let {
                it.save()
                service.configurations.add(it)
                service.save()
                PhotoSyncApp.setSettingsServiceConfiguration(it)
            }
        }

        // When no activity is attached, createPreferenceHierarchy returns null and the screen is
        // left unset.
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Creates the root screen and starts filling it. Because addEntries runs asynchronously, the
     * returned screen is usually still empty, and rows appear as their UI launches run.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity
        if (activity != null) {
            root = preferenceManager.createPreferenceScreen(activity)
            root?.let { addEntries(it) }

            // Runs before the asynchronous build has assigned the new rows, which is why
            // addEntries calls populateSettings again once they exist.
            populateSettings()
        }

        return root
    }

    /**
     * Rebuilds every row: clears the screen, then creates each category and preference on
     * defaultScope and attaches each one through its own uiScope launch. Returns at once, and does
     * nothing if the activity or the configuration is missing when the coroutine starts.
     */
    override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch { addEntriesMutex.withLock {
            val activity = activity ?: return@launch
            val context: Context = activity

            val configuration = serviceConfiguration ?: return@launch

            uiScope.launch {
                // Removes the rows of the previous build so that repeated calls do not duplicate
                // them.
                screen.removeAll()
            }

            val propertiesCategory = CustomPreferenceCategory(context)
            propertiesCategory.setTitle(R.string.properties);
            uiScope.launch {
                screen.addPreference(propertiesCategory)
            }

            // A new instance replaces the field on every build, so populateSettings targets the
            // rows of the latest build.
            titlePreference = CustomPreference(context)
            titlePreference?.hasChildren = true
            titlePreference?.setTitle(R.string.configuration_title)
            titlePreference?.setKey(customizeKey(PREF_KEY_FILES_IDENTIFIER))
            titlePreference?.setSummary(configuration.configurationIdentifier)
            // Opens the title editor; the bundle carries the service title, lowercased and
            // translated as a resource name.
            titlePreference?.setOnClickListener {
                val bundle = Bundle()
                val s = service.title.lowercase()
                bundle.putString("title", s.translationForResourceName(activity))
                (activity as SettingsActivity).pushPreferenceFragmentWithClassname(
                    ServiceSettingsConfigurationTitleFragment::class.java.name,
                    bundle)
            }
            titlePreference?.let {
                uiScope.launch {
                    screen.addPreference(it)
                }
            }

            // Target folder settings
            targetFolderCategory(screen)

            // File transfer settings
            transferSettingsCategory(screen)

            val receiveSettingsCategory = CustomPreferenceCategory(context)
            receiveSettingsCategory.setTitle(R.string.receive_settings);
            uiScope.launch {
                screen.addPreference(receiveSettingsCategory)
            }

            // Kept in a field so populateSettings can show the remote path's last folder name, or
            // its volume description, as the summary.
            remoteFolderBrowser = remoteFolderBrowserAdd(activity,
                screen,
                          customizeKey(PREF_KEY_FILES_ROOTFOLDER),
                configuration,
                FilesRemoteFolderBrowserFragment::class.java.name,
                R.string.root_folder.resourceTranslation())

            // The switch value is stored in the configuration under
            // PREF_KEY_ROOT_FOLDER_ALWAYS_ASK and defaults to off here; onSharedPreferenceChanged
            // copies toggles back there.
            alwaysAskForRootFolder = CustomSwitchPreference(context)
            alwaysAskForRootFolder?.setKey(customizeKey(PREF_KEY_FILES_ROOTFOLDER_ALWAYS_ASK))
            alwaysAskForRootFolder?.setTitle(R.string.root_folder_always_ask)
            (alwaysAskForRootFolder as CustomSwitchPreference?)?.setChecked(PhotoSyncPrefs.getBooleanPreference(configuration,
                "PREF_KEY_ROOT_FOLDER_ALWAYS_ASK",
                false))
            alwaysAskForRootFolder?.let {
                uiScope.launch {
                    screen.addPreference(it)
                }
            }

            // Fills summaries and switch states now that the fields point at this build's rows.
            populateSettings()
        } }
    }

    /**
     * Builds the remote root folder row, schedules its attachment to the screen and returns it at
     * once; an empty title falls back to the destination folder string.
     */
    protected fun remoteFolderBrowserAdd(attachedActivity: FragmentActivity,
                                              screen: PreferenceScreen,
                                              key: String,
                                              config: ServiceConfiguration,
                                              folderbrowserFragment : String,
                                              title : String = ""): CustomPreference {
        val cp = CustomPreference(attachedActivity)
        cp.setKey(key)
        cp.hasChildren = true
        if (title.isNotEmpty()) {
            cp.setTitle(title)
        } else {
            cp.setTitle(R.string.destination_folder)
        }
        // Opens the remote folder browser, explaining the first folder selection beforehand if no remote path is set
        cp.setOnClickListener {
            val activity = activity
            // An empty stored remote path marks the first folder selection for this configuration.
            val stringPreference = PhotoSyncPrefs.getStringPreference(config,
                "PREF_KEY_FILES_REMOTE_PATH",
                "")
            if(stringPreference.isEmpty()) {
                // The folder browser is opened by firstFolderSelectionResultContract once the dialog returns
                val bundle = Bundle()
                bundle.putString("ttitle", R.string.select_folder.resourceTranslation())
                bundle.putString("tmessage", R.string.select_folder_files_details.resourceTranslation())
                bundle.putString("tpositive", R.string.ok.resourceTranslation())
                bundle.putInt("dialogtype", 0)

                if (activity != null) {
                    activity.startAlertDialogFor(firstFolderSelectionResultContract, bundle)
                }
            } else {
                // With a remote path already set, the browser opens directly and is started with
                // emptyResultContract.
                val bundle = Bundle()
                bundle.putString("fragment", FilesRemoteFolderBrowserFragment::class.java.name)
                bundle.putBoolean("isStartedForResult", true)

                if (activity != null) {
                    activity.startTabletAwareActivity(
                        FolderBrowserActivity::class.java,
                        emptyResultContract,
                        bundle
                    )
                }
            }
        }

        uiScope.launch {
            screen.addPreference(cp)
        }
        // Returned before the UI launch has attached the row, so the caller can keep the reference
        // immediately.
        return cp
    }

    @SuppressLint("RestrictedApi")
    fun targetFolderCategory(screen: PreferenceScreen) {
        // Without an activity or a configuration, no rows are built and the fields keep their
        // earlier values.
        val activity = activity ?: return
        val configuration = serviceConfiguration ?: return

        val cat = CustomPreferenceCategory(activity)
        cat.setTitle(R.string.folder_settings)
        uiScope.launch {
            screen.addPreference(cat)
        }

        destinationFolder = destinationFolderAdd(activity,
            screen,
                  customizeKey(PREF_KEY_FILES_DESTINATION_FOLDER),
            configuration,
            FilesFolderBrowserFragment::class.java.name)
        createSubdirectories = createSubdirectoriesAdd(activity,
            screen,
                 customizeKey(PREF_KEY_FILES_SUBFOLDERS),
            configuration,
            ServiceSettingsSubfolderFragment::class.java.name)
        selectBeforeTransfer = selectBeforeTransferAdd(activity,
            screen,
                    customizeKey(PREF_KEY_FILES_SELECT_BEFORE_TRANSFER),
            configuration)

        // Only offered when a folder is selected before each transfer
        if (configuration.selectFolder) {
            // Toggling select before transfer rebuilds the whole screen, which is how this row
            // appears or disappears.
            memorizeRecentFolder = memorizeRecentFolderAdd(activity,
                screen,
                        customizeKey(PREF_KEY_FILES_MEMORIZE_RECENT_FOLDER),
                configuration)
        }
    }

    /**
     * Builds the upload settings category; the encryption row is created only when
     * PhotoSyncPrefs.isRelease40 is false.
     */
    @SuppressLint("RestrictedApi")
    fun transferSettingsCategory(screen: PreferenceScreen) {
        val activity = activity ?: return
        val configuration = serviceConfiguration ?: return

        val cat = CustomPreferenceCategory(activity)
        cat.setTitle(R.string.upload_settings)
        uiScope.launch {
            screen.addPreference(cat)
        }

        filenames = fileNamesAdd(activity,
            screen,
              customizeKey(PREF_KEY_FILES_FILE_NAMES),
            configuration)
        wifiSettings = transferSettingsAdd(activity,
            screen,
                 customizeKey(PREF_KEY_FILES_WIFI_SETTINGS),
            configuration)
        if(!PhotoSyncPrefs.isRelease40) {
            clientSideEncryption = clientSideEncryptionAdd(activity,
                screen,
                       customizeKey(PREF_KEY_FILES_CLIENT_SIDE_ENCRYPTION_SETTINGS),
                configuration)
        }
        // These three keys are literal strings passed through customizeKey;
        // onSharedPreferenceChanged matches pref_key_allow_overwrite in the same way.
        deleteAfterTransfer = deleteAfterTransferAdd(activity,
            screen,
            customizeKey("pref_key_del_after_transfer"),
            configuration)
        allowOverwrite = allowOverwriteAdd(activity,
            screen,
            customizeKey("pref_key_allow_overwrite"),
            configuration)
        temporaryFile = temporaryFileAdd(activity,
            screen,
            customizeKey("pref_key_transfer_to_tempfile_selection"),
            configuration)
    }

    // Opens the remote folder browser once the first folder selection dialog has returned
    lateinit var firstFolderSelectionResultContract: ActivityResultLauncher<Intent>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // registerForActivityResult has to run before the fragment is started, and this runs
        // before super. The callback ignores the dialog's result code and always opens the remote
        // folder browser.
        firstFolderSelectionResultContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val bundle = Bundle()
            bundle.putString("fragment", FilesRemoteFolderBrowserFragment::class.java.name)
            bundle.putBoolean("isStartedForResult", true)

            val activity = activity
            if (activity != null) {
                activity.startTabletAwareActivity(
                    FolderBrowserActivity::class.java,
                    emptyResultContract,
                    bundle
                )
            }
        }


        super.onViewCreated(view, savedInstanceState)

        // Also registered in onResume; SharedPreferences keeps a listener only once, so the second
        // registration adds no duplicate.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        // When reopened on app start for a Files configuration, go straight on to the remote folder browser
        val args = arguments
        if (args != null) {
            val configurationId =
                args.getLong("appstart_reopen_files_configuration", -1)
            // -1 is the default, so any non-negative id marks a reopen at app start. This path
            // opens the browser named by service.remoteFolderBrowserFragment rather than the fixed
            // class used by the row click.
            if (configurationId > -1) {
                try {
                    val bundle = Bundle()
                    bundle.putString("fragment", service.remoteFolderBrowserFragment)
                    bundle.putBoolean("isStartedForResult", true)
                    bundle.putLong("appstart_reopen_files_configuration", configurationId)
                    // A missing destination folder is passed on as null.
                    val destinationPath = args.getString("appstart_reopen_files_destination_folder")
                    bundle.putString("appstart_reopen_files_destination_folder", destinationPath)
                    val activity = activity
                    if (activity != null) {
                        activity.startTabletAwareActivity(
                            FolderBrowserActivity::class.java,
                            emptyResultContract,
                            bundle
                        )
                    }
                } catch (nullPointerException: NullPointerException) {
                    // A failure to start the browser is only logged, and the settings screen stays
                    // open.
                    Logger.getLogger(ConfigureFragment.TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(nullPointerException, "Cannot open activity FolderBrowserActivity: "))
                }
            }
        }
    }

    /**
     * Updates the action bar title, then rebuilds and refreshes the rows; while a progress spinner
     * is showing, only the title changes.
     */
    private fun callOnResume() {
        setActionBar(
            service.title.lowercase().translationForResourceName(),
            true,
            true
        )

        if(!isProgressSpinnerShowing) {
            root?.let {
                addEntries(it)
            }

            populateSettings()
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Only the fragment now on top of the back stack refreshes, so fragments underneath do not
        // rebuild.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        callOnResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()

        // Stops reacting to preference writes while paused; PhotoSyncPrefs.save then persists what
        // was changed.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        PhotoSyncPrefs.save()
    }

    interface StoreLoginListener {
        fun onStoreSuccess()
    }

    /**
     * Acts only on keys that name a row found on this screen. A matching key is copied into the
     * configuration and the configuration is saved; only select before transfer also asks for a
     * rebuild. A NumberFormatException is swallowed, leaving that change unapplied.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            activity ?: return
            if (key == null) return
            val configuration = serviceConfiguration ?: return

            var repopulate = false
            val preference = findPreference<Preference>(key)
            if(preference != null) {
                if (key == customizeKey(PREF_KEY_FILES_IDENTIFIER)) {
                    // An empty or missing title falls back to the default name. For example, after
                    // a third configuration has been added, clearing the title gives the files
                    // service name followed by " 4", because the count now includes this
                    // configuration.
                    var value = PhotoSyncPrefs.getStringPreference(key, R.string.filesservice.resourceTranslation() + " " + (service.getConfigurationCount() + 1))
                    if(value.isEmpty()) {
                        value = R.string.filesservice.resourceTranslation() + " " + (service.getConfigurationCount() + 1)
                    }
                    configuration.configurationIdentifier = value
                    preference.summary = configuration.configurationIdentifier
                } else if(key == customizeKey(PREF_KEY_FILES_SELECT_BEFORE_TRANSFER)) {
                    // This changes which rows exist, since memorizeRecentFolder is built only when
                    // selectFolder is true.
                    val newValue = PhotoSyncPrefs.getBoolPreference(key, false)
                    configuration.selectFolder = newValue
                    repopulate = true;
                } else if(key == customizeKey(PREF_KEY_FILES_MEMORIZE_RECENT_FOLDER)) {
                    // Copied into the configuration under its own key, which populateSettings
                    // reads back into the switch.
                    val newValue = PhotoSyncPrefs.getBoolPreference(key, true)
                    PhotoSyncPrefs.setPreference(configuration, "pref_key_memorize_folder", newValue)
                } else if(key == customizeKey(PREF_KEY_FILES_ROOTFOLDER_ALWAYS_ASK)) {
                    val newValue = PhotoSyncPrefs.getBoolPreference(key, true)
                    PhotoSyncPrefs.setPreference(configuration, "PREF_KEY_ROOT_FOLDER_ALWAYS_ASK", newValue)
                } else if(key == customizeKey("pref_key_allow_overwrite")) {
                    // The per-configuration value is what populateSettings shows for this switch.
                    val newValue = PhotoSyncPrefs.getBoolPreference(key, false)
                    PhotoSyncPrefs.setPreference(configuration, "pref_key_allow_overwrite", newValue)
                }

                // Runs for every key that names a row on this screen, including keys that match
                // none of the branches above.
                serviceConfiguration?.save()
            }

            // The rebuild runs after the save, so the new set of rows follows the stored
            // selectFolder.
            if(repopulate) {
                root?.let {
                    addEntries(it)
                }

                populateSettings()
            }
        } catch(e: NumberFormatException) {
        }
    }

    /**
     * Runs entirely on uiScope and returns early until the configuration reports isConfigured;
     * rows whose field is null are skipped.
     */
    override fun populateSettings() {
        uiScope.launch {
            if (activity == null) {
                return@launch
            }

            val configuration = serviceConfiguration ?: return@launch
            if (!configuration.isConfigured) {
                return@launch
            }

            titlePreference?.setSummary(configuration.configurationIdentifier)

            // When the target folder equals the OTG root derived from it, the stored volume
            // description is shown, falling back to the last path component; any other path shows
            // its last component.
            destinationFolder?.setSummary(if (otgRootFromPath(configuration.targetFolder) == configuration.targetFolder) PhotoSyncPrefs.getStringPreference(
                configuration,
                "PREF_KEY_FILES_VOLUME_DESCRIPTION",
                configuration.targetFolder.lastPathComponent()
            ) else configuration.targetFolder.lastPathComponent())

            // Falls back to "/" when no remote path has been stored.
            val serverPath = PhotoSyncPrefs.getStringPreference(configuration,
                "PREF_KEY_FILES_REMOTE_PATH",
                "/")
            remoteFolderBrowser?.setSummary(if (otgRootFromPath(serverPath) == serverPath) PhotoSyncPrefs.getStringPreference(
                configuration,
                "PREF_KEY_FILES_REMOTE_VOLUME_DESCRIPTION",
                serverPath.lastPathComponent()
            ) else serverPath.lastPathComponent())
            (alwaysAskForRootFolder as CustomSwitchPreference?)?.setChecked(PhotoSyncPrefs.getBooleanPreference(configuration,
                "PREF_KEY_ROOT_FOLDER_ALWAYS_ASK",
                false))
            createSubdirectories?.setSummary(
                PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(configuration.subdirectories))
            filenames?.setSummary(PhotoSyncPrefs.getFilenamesSettingDescription(configuration.filenameType))
            // Writes the configuration's values into the keys behind the switches before checking
            // them, so the shared preference and the visible state agree.
            PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_FILES_SELECT_BEFORE_TRANSFER),
                configuration.selectFolder)
            (selectBeforeTransfer as CustomSwitchPreference?)?.setChecked(configuration.selectFolder)
            PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_FILES_MEMORIZE_RECENT_FOLDER),
                PhotoSyncPrefs.getBooleanPreference(configuration,
                    "pref_key_memorize_folder",
                    true));
            (memorizeRecentFolder as CustomSwitchPreference?)?.setChecked(PhotoSyncPrefs.getBooleanPreference(
                configuration,
                "pref_key_memorize_folder",
                true))
            wifiSettings?.setSummary(qualityAndVideoSummaryWifi(configuration))
            clientSideEncryption?.setSummary(clientSideEncryptionStatusString(configuration))
            deleteAfterTransfer?.setSummary(PhotoSyncPrefs.getDeleteAfterTransfer(
                configuration).translationForResourceName(PhotoSyncApp.appContext))
            (allowOverwrite as CustomSwitchPreference?)?.setChecked(PhotoSyncPrefs.getBooleanPreference(configuration,
                "pref_key_allow_overwrite",
                PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite",
                    true)))
            // Shows yes or no and treats a missing value as yes.
            temporaryFile?.setSummary((if (PhotoSyncPrefs.getBooleanPreference(configuration,
                    "pref_key_transfer_to_tempfile",
                    true)) R.string.yes else R.string.no).resourceTranslation())
        }
    }

    /**
     * Base keys of the rows; every use passes them through customizeKey before they are set on a
     * preference or compared in onSharedPreferenceChanged.
     */
    companion object {
        private val TAG = "FilesSettingsFragment"

        const val PREF_KEY_FILES_IDENTIFIER = "PREF_KEY_FILES_IDENTIFIER"
        const val PREF_KEY_FILES_DESTINATION_FOLDER = "PREF_KEY_FILES_DESTINATION_FOLDER"
        const val PREF_KEY_FILES_SUBFOLDERS = "PREF_KEY_FILES_SUBFOLDERS"
        const val PREF_KEY_FILES_SELECT_BEFORE_TRANSFER = "PREF_KEY_FILES_SELECT_BEFORE_TRANSFER"
        const val PREF_KEY_FILES_MEMORIZE_RECENT_FOLDER = "PREF_KEY_FILES_MEMORIZE_RECENT_FOLDER"
        const val PREF_KEY_FILES_FILE_NAMES = "PREF_KEY_FILES_FILE_NAMES"
        const val PREF_KEY_FILES_WIFI_SETTINGS = "PREF_KEY_FILES_WIFI_SETTINGS"
        const val PREF_KEY_FILES_CLIENT_SIDE_ENCRYPTION_SETTINGS = "PREF_KEY_FILES_CLIENT_SIDE_ENCRYPTION_SETTINGS"

        const val PREF_KEY_FILES_ROOTFOLDER = "PREF_KEY_FILES_ROOTFOLDER"
        const val PREF_KEY_FILES_ROOTFOLDER_ALWAYS_ASK = "PREF_KEY_FILES_ROOTFOLDER_ALWAYS_ASK"
    }
}
