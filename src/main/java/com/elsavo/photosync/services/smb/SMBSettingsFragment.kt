/*
 * Builds the settings screen for one SMB service configuration and keeps it in step with that
 * configuration. onCreate takes the service and configuration held on PhotoSyncApp. When no
 * configuration is held, it creates a default one, saves it and registers it. addEntries and its
 * category helpers then create the entries and post them onto uiScope. populateSettings copies
 * configuration values into SharedPreferences and into the entries' summaries and switches.
 * onSharedPreferenceChanged copies user edits back into the configuration and saves it.
 * callOnResume runs on resume and whenever the fragment returns to the top of the back stack; it
 * rebuilds the entries and takes over a pending smbSession once.
 */
package com.elsavo.photosync.services.smb

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceManager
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
import com.elsavo.photosync.settings.fragments.ServiceSettingsConfigurationTitleFragment
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference

import kotlinx.coroutines.launch

/**
 * Listens for SharedPreferences changes from onViewCreated or onResume until onPause, so edits
 * made in the entries reach the configuration only while the screen is active.
 */
class SMBSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    interface StoreLoginListener {
        fun onStoreSuccess()
    }
    
    companion object {
        private const val TAG = "SMBSettingsFragment"

        /**
         * These are base keys: every use wraps them in customizeKey before they reach a preference
         * or PhotoSyncPrefs, and onSharedPreferenceChanged matches on the same wrapped form.
         */
        private const val PREF_KEY_SMB_SERVICE_CONFIGURATION = "PREF_KEY_SMB_SERVICE_CONFIGURATION"
        private const val PREF_KEY_SMB_IDENTIFIER = "PREF_KEY_SMB_IDENTIFIER"

        private const val PREF_KEY_SMB_DESTINATION_FOLDER = "PREF_KEY_SMB_DESTINATION_FOLDER"
        private const val PREF_KEY_SMB_SUBFOLDERS = "PREF_KEY_SMB_SUBFOLDERS"
        private const val PREF_KEY_SMB_SELECT_BEFORE_TRANSFER = "PREF_KEY_SMB_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_SMB_MEMORIZE_RECENT_FOLDER = "PREF_KEY_SMB_MEMORIZE_RECENT_FOLDER"
        private const val PREF_KEY_SMB_FILE_NAMES = "PREF_KEY_SMB_FILE_NAMES"
        private const val PREF_KEY_SMB_SORT_FILES = "PREF_KEY_SMB_SORT_FILES"
        private const val PREF_KEY_SMB_WIFI_SETTINGS = "PREF_KEY_SMB_WIFI_SETTINGS"
        private const val PREF_KEY_SMB_CELLULAR_SETTINGS = "PREF_KEY_SMB_CELLULAR_SETTINGS"
        private const val PREF_KEY_SMB_CLIENT_SIDE_ENCRYPTION_SETTINGS = "PREF_KEY_SMB_CLIENT_SIDE_ENCRYPTION_SETTINGS"
    }

    /**
     * Connection inputs that callOnResume fills from a pending smbSession; every write to them
     * goes through safe calls, so they may stay null without failing.
     */
    private var directoryButton: ImageButton? = null
    private var searchButton: AppCompatImageButton? = null
    private var progressBar: ProgressBar? = null
    private var scanningSharesInfo: LinearLayout? = null
    private var serverInput: TextInputLayout? = null
    private var usernameInput: TextInputLayout? = null
    private var passwordInput: TextInputLayout? = null
    private var portInput: TextInputLayout? = null
    private var directoryInput: TextInputLayout? = null
    private var wolInput: TextInputLayout? = null

    /**
     * Handles kept by the category builders so that populateSettings can refresh summaries and
     * switches later; each is replaced whenever addEntries runs again.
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
    var tempFileAdd: CustomPreference? = null
    var titlePreference: CustomPreference? = null
    var clientSideEncryption: CustomPreference? = null

    private var dialog: AlertDialog? = null
    private var customView: FrameLayout? = null
    private var protocolDropdown: AppCompatSpinner? = null

    /**
     * Connection values taken from PhotoSyncApp.smbSession in callOnResume; a session value
     * replaces the current one only when it is non-empty.
     */
    private var smb_server: String? = null
    private var smb_username: String? = null
    private var smb_password: String? = null
    private var smb_port: Int = 0
    private var smb_protocol: String? = null
    private var smb_directory: String? = null
    private var smb_mac: String? = null

    /**
     * One-shot flag: when it is true, the next callOnResume clears it and opens the connection
     * screen.
     */
    protected var autologin: Boolean = false
    private val foundShares = ArrayList<SMBFile>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The service is replaced only when PhotoSyncApp holds one; otherwise the value from the
        // base class stays.
        PhotoSyncApp.settingsService?.let {
            service = it
        }
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        if (serviceConfiguration == null) {
            // The default identifier is the smb string followed by the next number, so with
            // configurationCount 2 it ends in " 3". The same number appears again in the
            // positional arguments.
            serviceConfiguration = ServiceConfiguration(0L, -1, true, true, -1, true, true, false, true, "%DP/%FP",
                "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 445, "", "", "", false, "name_asc", "", "", "", "",
                "",
                PhotoSyncApp.appContext.resources.getString(R.string.smb) + " " + (service.configurationCount + 1),
                service.configurationCount + 1,
                "automatic", 0, "", "", "", "")
            // The order matters: the configuration is saved first, then added to the service and
            // the service saved, then published on PhotoSyncApp so that later screens pick up the
            // same object.
            serviceConfiguration?.save()
            service.configurations.add(serviceConfiguration!!)
            service.save()
            PhotoSyncApp.settingsServiceConfiguration = serviceConfiguration
            // A freshly created configuration asks for the connection screen on the first resume,
            // unless the arguments below override this.
            autologin = true
        }

        // Built only after serviceConfiguration is settled, because addEntries reads it to choose
        // which entries to create.
        preferenceScreen = createPreferenceHierarchy()

        // When arguments exist, they replace autologin outright, and a missing "autologin" key
        // gives false; this also applies after the line above set it to true.
        arguments?.let {
            autologin = it.getBoolean("autologin", false)
        }
    }

    /**
     * Shows no dialog itself: it starts SettingsActivity through startTabletAwareActivity, with a
     * bundle naming SMBConnectionFragment under "open_service_configuration".
     */
    fun showConfigurationDialog() {
        var bundle: Bundle = Bundle()
        bundle.putString("open_service_configuration", SMBConnectionFragment::class.java.name)
        activity?.let {
            it.startTabletAwareActivity(SettingsActivity::class.java, emptyResultContract, bundle)
        }
    }
    
    // LAYOUT

    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity: FragmentActivity? = this.activity
        // The screen is created once and reused on later calls. If there is no activity on the
        // first call, the method returns null and nothing is built.
        if (root == null) {
            activity?.let {
                root = preferenceManager.createPreferenceScreen(it)
                root?.let { addEntries(it) }
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        // Entries are built on uiScope (a PreferenceCategory needs a thread with a Looper), and
        // every change to the screen is posted to uiScope. The entries appear in the order those
        // launches run, so the removeAll launch has to be issued before any add.
        uiScope.launch {
            val activity = this@SMBSettingsFragment.activity
            activity?.let { activity ->
                val configuration = serviceConfiguration
                configuration?.let { configuration ->
                    uiScope.launch {
                        screen.removeAll()
                    }
                    val category = CustomPreferenceCategory(activity)
                    category.setTitle(R.string.smb_account)
                    uiScope.launch {
                        screen.addPreference(category)
                    }

                    // A configured account gets the full list of entries; an unconfigured one gets
                    // only the edit button in the else branch.
                    if (configuration.isConfigured) {
                        val cusPreference = CustomActionButtonPreference(activity).apply {
                            key = customizeKey(PREF_KEY_SMB_SERVICE_CONFIGURATION)
                            setTitle(R.string.configure_smb_account)
                            // Type 1 here versus 0 in the else branch selects the button style for
                            // a configured versus an unconfigured account; both open the same
                            // connection screen.
                            actionButtonType = 1
                            setActionButtonOnClickClistener(View.OnClickListener {
                                showConfigurationDialog()
                            })
                        }
                        uiScope.launch {
                            screen.addPreference(cusPreference)
                        }

                        val propertiesCategory = CustomPreferenceCategory(activity)
                        propertiesCategory.setTitle(R.string.properties)
                        uiScope.launch {
                            screen.addPreference(propertiesCategory)
                        }
                        titlePreference = CustomPreference(activity).apply {
                            hasChildren = true
                            setTitle(R.string.configuration_title)
                            key = customizeKey(PREF_KEY_SMB_IDENTIFIER)
                            summary = configuration.configurationIdentifier
                            if (!configuration.isConfigured) {
                                isEnabled = false
                            }
                            // Tapping the entry pushes ServiceSettingsConfigurationTitleFragment
                            // within SettingsActivity and passes the translated service title
                            // under "title".
                            setOnClickListener {
                                val bundle = Bundle()
                                bundle.putString("title", service.title.lowercase().translationForResourceName(activity))
                                (activity as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsConfigurationTitleFragment::class.java.name, bundle)
                            }
                        }
                        uiScope.launch {
                            titlePreference?.let { screen.addPreference(it) }
                        }
                        // The folder and transfer categories are called here so that their
                        // launches queue after the properties entries, which keeps them in this
                        // position on screen.
                        targetFolderCategory(screen)
                        transferSettingsCategory(screen)

                        val viewSettingsCategory = CustomPreferenceCategory(activity)
                        viewSettingsCategory.setTitle(R.string.view_settings)
                        uiScope.launch {
                            screen.addPreference(viewSettingsCategory)
                        }
                        // The sort entry is kept so that populateSettings can show the translated
                        // sort order, for example the translation for "name_asc".
                        sortFiles = viewSettingsSortFilesAdd(activity, screen, customizeKey(PREF_KEY_SMB_SORT_FILES), configuration)
                    } else {
                        val cusPreference = CustomActionButtonPreference(activity).apply {
                            key = customizeKey(PREF_KEY_SMB_SERVICE_CONFIGURATION)
                            setTitle(R.string.edit_smb_account)
                            actionButtonType = 0
                            setActionButtonOnClickClistener(View.OnClickListener {
                                showConfigurationDialog()
                            })
                        }
                        uiScope.launch {
                            screen.addPreference(cusPreference)
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the folder category and its entries, storing each handle. The destination and subfolder
     * entries name the fragment classes that are opened for them.
     */
    fun targetFolderCategory(screen: PreferenceScreen) {
        activity?.let { activity ->
            serviceConfiguration?.let { serviceConfiguration ->
                val category = CustomPreferenceCategory(activity)
                category.setTitle(R.string.folder_settings)
                uiScope.launch {
                    screen.addPreference(category)
                }
                destinationFolder = destinationFolderAdd(activity, screen, customizeKey(PREF_KEY_SMB_DESTINATION_FOLDER), serviceConfiguration, "com.elsavo.photosync.services.smb.SMBFolderBrowserFragment")
                createSubdirectories = createSubdirectoriesAdd(activity, screen, customizeKey(PREF_KEY_SMB_SUBFOLDERS), serviceConfiguration, "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment")
                selectBeforeTransfer = selectBeforeTransferAdd(activity, screen, customizeKey(PREF_KEY_SMB_SELECT_BEFORE_TRANSFER), serviceConfiguration)
                // The memorize entry exists only while selectFolder is true. Toggling
                // select-before-transfer therefore triggers a full rebuild in
                // onSharedPreferenceChanged so that the entry appears or disappears.
                if (serviceConfiguration.selectFolder) {
                    memorizeRecentFolder = memorizeRecentFolderAdd(activity, screen, customizeKey(PREF_KEY_SMB_MEMORIZE_RECENT_FOLDER), serviceConfiguration)
                }
            }
        }
    }

    /**
     * Adds the transfer category: file names, Wi-Fi and cellular quality, optional client-side
     * encryption, delete, overwrite and temporary-file entries, in that order.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {
        activity?.let { activity ->
            serviceConfiguration?.let { serviceConfiguration ->
                val category = CustomPreferenceCategory(activity)
                category.setTitle(R.string.upload_settings)
                uiScope.launch {
                    screen.addPreference(category)
                }
                filenames = fileNamesAdd(activity, screen, customizeKey(PREF_KEY_SMB_FILE_NAMES), serviceConfiguration)

                wifiSettings = wifiSettingsAdd(activity, screen, customizeKey(PREF_KEY_SMB_WIFI_SETTINGS), serviceConfiguration)
                cellularSettings = cellularSettingsAdd(activity, screen, customizeKey(PREF_KEY_SMB_CELLULAR_SETTINGS), serviceConfiguration)
                // The client-side encryption entry is added only when PhotoSyncPrefs.isRelease40
                // is false.
                if (!PhotoSyncPrefs.isRelease40) {
                    clientSideEncryption = clientSideEncryptionAdd(activity, screen, customizeKey(PREF_KEY_SMB_CLIENT_SIDE_ENCRYPTION_SETTINGS), serviceConfiguration)
                }
                // These keys are plain strings rather than companion constants, but they are
                // wrapped by customizeKey just the same; the overwrite key is matched in that
                // wrapped form in onSharedPreferenceChanged.
                deleteAfterTransfer = deleteAfterTransferAdd(activity, screen, customizeKey("pref_key_del_after_transfer"), serviceConfiguration)
                allowOverwrite = allowOverwriteAdd(activity, screen, customizeKey("pref_key_allow_overwrite"), serviceConfiguration)
                tempFileAdd = temporaryFileAdd(activity, screen, customizeKey("pref_key_transfer_to_tempfile_selection"), serviceConfiguration)
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fills summaries as soon as the view exists, before the first resume.
        populateSettings()

        activity?.let {
            (it as AppCompatActivity).supportActionBar?.title = PhotoSyncPrefs.translateString(service.title.lowercase())
            (it as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
            // Registers on the default SharedPreferences; onResume registers again on the screen's
            // own SharedPreferences, and onPause unregisters only from the screen's own.
            PreferenceManager.getDefaultSharedPreferences(it)
                .registerOnSharedPreferenceChangeListener(this)
        }
    }

    /**
     * Shared by onResume and backStackChanged, so returning from a pushed fragment refreshes the
     * screen the same way a resume does.
     */
    private fun callOnResume() {
        this@SMBSettingsFragment.setActionBar(this@SMBSettingsFragment.service.title.lowercase().translationForResourceName(), true, true)
        // The entries are rebuilt and refilled only while no progress spinner is showing.
        if (this@SMBSettingsFragment.isProgressSpinnerShowing == false) {
            this@SMBSettingsFragment.root?.let {
                this@SMBSettingsFragment.addEntries(it)
            }
            populateSettings()
        }

        // The session is cleared before it is read, so each pending session is applied only once,
        // even if the screen resumes again.
        PhotoSyncApp.smbSession?.let { theSession ->
            PhotoSyncApp.smbSession = null
            // Empty session fields leave both the stored value and the input unchanged.
            if (theSession.server.length > 0) {
                smb_server = theSession.server
                serverInput?.editText?.setText(smb_server)
            }
            if (theSession.username.length > 0) {
                smb_username = theSession.username
                usernameInput?.editText?.setText(smb_username)
            }
            if (theSession.password.length > 0) {
                smb_password = theSession.password
                passwordInput?.editText?.setText(smb_password)
            }
            if (theSession.directory.length > 0) {
                smb_directory = theSession.directory
                directoryInput?.editText?.setText(smb_directory)
            }
        }

        if (autologin) {
            autologin = false
            // Cleared before the screen is opened, so returning from that screen does not open it
            // again.
            showConfigurationDialog()
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Runs only when this fragment is back on top, which covers returns from fragments pushed
        // within the same activity.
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
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Pending PhotoSyncPrefs changes are written out each time the screen pauses.
        PhotoSyncPrefs.save()
    }

    /**
     * Copies a changed preference into the configuration, then saves it. Nothing happens when
     * there is no configuration or no activity.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == null) return
        try {
            var reload = false
            val preference = findPreference<Preference>(key)

            serviceConfiguration?.let {
                activity?.let { activity ->
                    when (key) {
                        customizeKey(PREF_KEY_SMB_IDENTIFIER) -> {
                            // An empty identifier falls back to the default name: with
                            // configurationCount 4, clearing the title stores the smb string
                            // followed by " 5".
                            val tmp = PhotoSyncPrefs.getStringPreference(key, resources.getString(R.string.smb) + " " + (this@SMBSettingsFragment.service.configurationCount + 1))
                            it.configurationIdentifier = when {
                                tmp.isEmpty() -> resources.getString(R.string.smb) + " " + (service.configurationCount + 1)
                                else -> tmp
                            }
                            preference?.summary = it.configurationIdentifier
                        }
                        customizeKey(PREF_KEY_SMB_SELECT_BEFORE_TRANSFER) -> {
                            it.selectFolder = PhotoSyncPrefs.getBoolPreference(key, false)
                            // A rebuild is required because the memorize entry depends on
                            // selectFolder.
                            reload = true
                        }
                        customizeKey(PREF_KEY_SMB_MEMORIZE_RECENT_FOLDER) -> {
                            // Stored per configuration under "pref_key_memorize_folder" rather
                            // than as a configuration field, with true as the default.
                            PhotoSyncPrefs.setPreference(it, "pref_key_memorize_folder", PhotoSyncPrefs.getBoolPreference(key, true))
                        }
                        customizeKey(PREF_KEY_SMB_SORT_FILES) -> {
                            val tmp = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                            it.sortFiles = tmp
                            preference?.summary = tmp.translationForResourceName(activity)
                        }
                        customizeKey("pref_key_allow_overwrite") -> {
                            PhotoSyncPrefs.setPreference(it, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference(key, false))
                        }
                    }
                    // The configuration is saved for every non-null key that reaches this point,
                    // including keys that no branch above matches.
                    it.save()
                    // The rebuild runs after the save, so the new entries read the updated
                    // selectFolder.
                    if (reload) {
                        this@SMBSettingsFragment.root?.let {
                            this@SMBSettingsFragment.addEntries(it)
                        }
                        populateSettings()
                    }
                }
            }
        } catch (e: NumberFormatException) {
        }

    }

    /**
     * Runs on uiScope and writes the configuration's values into both SharedPreferences and the
     * stored handles, so the entries show the current configuration.
     */
    override fun populateSettings() {
        uiScope.launch {
            serviceConfiguration?.let { serviceConfiguration ->
                activity?.let { activity ->
                    PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_SMB_IDENTIFIER), serviceConfiguration.configurationIdentifier)
                    if (serviceConfiguration.isConfigured) {
                        titlePreference?.summary = serviceConfiguration.configurationIdentifier
                        destinationFolder?.summary = serviceConfiguration.targetFolderNameDecryptedIfNecessary()
                        createSubdirectories?.summary = PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(serviceConfiguration.subdirectories)
                        // The configuration value is written into the key before the switch is
                        // set, so the stored preference and the switch agree.
                        PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_SMB_SELECT_BEFORE_TRANSFER), serviceConfiguration.selectFolder)
                        (selectBeforeTransfer as CustomSwitchPreference?)?.isChecked = serviceConfiguration.selectFolder
                        // The per-configuration memorize flag defaults to true when unset and is
                        // mirrored into the wrapped key.
                        PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_SMB_MEMORIZE_RECENT_FOLDER), PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_memorize_folder", true))
                        (memorizeRecentFolder as CustomSwitchPreference?)?.isChecked = PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_memorize_folder", true)
                        filenames?.summary = PhotoSyncPrefs.getFilenamesSettingDescription(serviceConfiguration.filenameType)

                        PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_SMB_SORT_FILES), serviceConfiguration.sortFiles)
                        sortFiles?.summary = serviceConfiguration.sortFiles.translationForResourceName(activity)

                        wifiSettings?.summary = qualityAndVideoSummaryWifi(serviceConfiguration)
                        cellularSettings?.summary = qualityAndVideoSummaryCellular(serviceConfiguration)
                        clientSideEncryption?.summary = clientSideEncryptionStatusString(serviceConfiguration)
                        deleteAfterTransfer?.summary = PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration).translationForResourceName(PhotoSyncApp.appContext)
                        (allowOverwrite as CustomSwitchPreference?)?.isChecked = PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true))
                        // The per-configuration temporary-file flag, defaulting to true, is shown
                        // as a translated yes or no.
                        tempFileAdd?.summary = (if (PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_transfer_to_tempfile", true)) R.string.yes else R.string.no).resourceTranslation()
                    }
                }
            }
        }
    }

}
