/*
 * Builds and maintains the Dropbox settings screen for one ServiceConfiguration, runs its OAuth
 * login and logout, and keeps preference summaries in step with the stored configuration. onCreate
 * reuses PhotoSyncApp.settingsServiceConfiguration or creates a fresh unconfigured one, builds the
 * root screen and registers the second activity-result launcher. addEntries builds the preferences
 * on a background coroutine under a mutex and posts each screen change to uiScope;
 * populateSettings then fills summaries and switch states on uiScope. Login launches the
 * authorization intent through oauthLoginContract, whose result requests an access token. When a
 * disabled configuration exists, previousConfigurationContract lets the user decide what happens
 * to it. onSharedPreferenceChanged writes edits back into the configuration, saves it, and
 * rebuilds the screen when the folder-selection switch changes.
 */
package com.elsavo.photosync.services.dropbox

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.clientSideEncryptionStatusString
import com.elsavo.extensions.lastPathComponent
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.util.JSONUtil
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse

/**
 * Implements OnSharedPreferenceChangeListener so preference edits flow back into
 * serviceConfiguration. It is registered in onViewCreated and onResume and unregistered in
 * onPause, so edits are only applied while the fragment is resumed.
 */
class DropboxSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These preference references come from the *Add helpers during addEntries so populateSettings
     * can update them later. They stay null until a configured screen has been built.
     * memorizeRecentFolder is only set when selectFolder is on, and clientSideEncryption only when
     * isRelease40 is false.
     */
    var destinationFolder: CustomPreference? = null
    var createSubdirectories: CustomPreference? = null
    var memorizeRecentFolder: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var filenames: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var clientSideEncryption: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null

    /**
     * Read from the "autologin" fragment argument in onCreate. callOnResume resets it to false
     * before starting the login, so the automatic login runs at most once per fragment instance.
     */
    protected var autologin = false

    /**
     * Set to true just before the authorization intent is launched and reset on every result path.
     * openLoginActivity refuses to launch while it is true, so repeated taps cannot start a second
     * authorization flow.
     */
    internal var isLoginRunning = false

    private var loginActive = false

    /**
     * Serializes the background part of addEntries, so rebuilds triggered close together (resume,
     * preference change, logout) create their preferences one run after another.
     */
    private val addEntriesMutex = Mutex()

    /**
     * Registered in onCreate only if ReceiverManager does not already hold it, and unregistered in
     * onDestroy; its onReceive does nothing with the broadcast.
     */
    private val _refreshReceiver = MyReceiver()

    /**
     * Assigned in onCreate, so showPreviousConfigurationDialog must not run before onCreate has
     * completed.
     */
    lateinit var previousConfigurationContract: ActivityResultLauncher<Intent>
    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult before
     * the fragment is created. A RESULT_OK with data is parsed into an AuthorizationResponse and a
     * possible AuthorizationException. A cancel, missing data or missing response only clears
     * isLoginRunning and hides the progress spinner.
     */
    val oauthLoginContract: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val resultData = result.data

            var response: AuthorizationResponse? = null
            var ex: AuthorizationException? = null

            if (resultData != null) {
                response = AuthorizationResponse.fromIntent(resultData)
                ex = AuthorizationException.fromIntent(resultData)
            }

            if (response != null) {
                // The client's authState receives the response and the exception before the token
                // request is made.
                DropboxRESTClient.getInstance(serviceConfiguration).authState?.update(response, ex)

                // The token request needs a live activity and configuration; without them the
                // handler returns here.
                val activity = activity ?: return@registerForActivityResult
                val serviceConfiguration = serviceConfiguration ?: return@registerForActivityResult
                DropboxRESTClient.getInstance(serviceConfiguration).getAccessToken(response,
                    object : AbstractPhotoSyncTransferClient.OAuthAccessTokenListener {
                        override fun onReceivedAccessToken() {
                            isLoginRunning = false
                            // When a disabled configuration exists, the dialog takes over. Its
                            // result handler then finishes the flow and starts any pending
                            // transfer, so this callback stops here.
                            if (serviceConfiguration.disabledConfiguration() != null) {
                                showPreviousConfigurationDialog()
                                return
                            }
                            hideProgressAndUpdate()

                            // The host is assumed to be a SettingsActivity. When it was opened to
                            // start a transfer, the freshly authorized configuration becomes
                            // current and the transfer begins right away.
                            val settingsActivity = activity as SettingsActivity
                            if (settingsActivity.isInitiatingTransfer()) {
                                settingsActivity.setCurrentServiceConfiguration(serviceConfiguration)
                                settingsActivity.startTransfer()
                            }
                        }

                        // The status code and text are not used. The flag is cleared and the
                        // screen refreshed, so the user sees the authorize button again.
                        override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                            isLoginRunning = false
                            hideProgressAndUpdate()
                        }
                    })
            } else {
                isLoginRunning = false
                hideProgressAndUpdate()
            }
        } else {
            isLoginRunning = false
            hideProgressAndUpdate()
        }
    }

    /**
     * The order matters: serviceConfiguration must be set before createPreferenceHierarchy,
     * because addEntries returns early without one. The second launcher is registered here, still
     * before the fragment finishes being created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register broadcast receiver
        val filter = IntentFilter("com.elsavo.photosync.dropbox-broadcast")
        if (!ReceiverManager.isReceiverRegistered(_refreshReceiver)) {
            ReceiverManager.registerReceiver(_refreshReceiver, filter)
        }

        // Reuses a configuration published by another screen. createNewServiceConfiguration
        // otherwise publishes the new one back to PhotoSyncApp.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        if (serviceConfiguration == null) {
            createNewServiceConfiguration()
        }
        preferenceScreen = createPreferenceHierarchy()
        (arguments)?.let {
            autologin = it.getBoolean("autologin", false)
        }
        // With result code 10, the disabled configuration's settings are taken over into the
        // current one and the disabled one is deleted. With any other code the disabled one is
        // only deleted. Both paths refresh the screen and, if a transfer is being initiated, start
        // it with the current configuration.
        previousConfigurationContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                activity?.also {
                    val current = serviceConfiguration ?: return@registerForActivityResult
                    val disabledConfiguration = current!!.disabledConfiguration()
                    if (disabledConfiguration != null) {
                        current!!.takeOverConfiguration(disabledConfiguration)
                        disabledConfiguration!!.delete()
                    }
                    hideProgressAndUpdate()
                    if ((it as SettingsActivity).isInitiatingTransfer()) {
                        it.setCurrentServiceConfiguration(current)
                        it.startTransfer()
                    }
                }
            } else {
                activity?.also {
                    val current = serviceConfiguration ?: return@registerForActivityResult
                    var disabledConfiguration: ServiceConfiguration? = current!!.disabledConfiguration()
                    if (disabledConfiguration != null) {
                        disabledConfiguration!!.delete()
                    }
                    hideProgressAndUpdate()
                    if ((it as SettingsActivity).isInitiatingTransfer()) {
                        // The variable is reassigned to current, so the transfer runs with the
                        // current configuration and not with the one just deleted.
                        disabledConfiguration = current
                        it.setCurrentServiceConfiguration(disabledConfiguration)
                        it.startTransfer()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        activity?.also {
            // Unregister broadcast receiver
            ReceiverManager.unregisterReceiver(_refreshReceiver)
        }
        super.onDestroy()
    }

    /**
     * On success, the configuration is handed to AppPreferences.disableConfiguration and a new
     * unconfigured one replaces it. The rebuilt screen then shows only the authorize button. On
     * failure the screen is rebuilt with the configuration unchanged.
     */
    internal fun logout() {
        val current = serviceConfiguration ?: return

        DropboxRESTClient.getInstance(current!!).logout(object : DropboxRESTClient.LogoutListener {
            // Called on success
            override fun onLogoutSuccess() {
                AppPreferences.disableConfiguration(current)
                createNewServiceConfiguration()
                root?.also { addEntries(it) }
                populateSettings()
            }

            // Called on failure
            override fun onLogoutFailure(statusCode: Int, statusText: String) {
                root?.also { addEntries(it) }
                populateSettings()
            }
        })
    }

    internal fun login() {
        openLoginActivity()
    }

    /**
     * The bundle keys are read by startAlertDialogFor. The dialog's outcome arrives in the
     * previousConfigurationContract handler registered in onCreate.
     */
    protected fun showPreviousConfigurationDialog() {
        val dialogTitles = Bundle().also {
            it.putString("ttitle", R.string.existing_configuration_found.resourceTranslation())
            it.putString("tmessage", R.string.existing_configuration_found_description.resourceTranslation())
            it.putString("tnegative", R.string.no.resourceTranslation())
            it.putString("tpositive", R.string.yes.resourceTranslation())
            it.putInt("dialogtype", 3)
        }
        activity?.also {
            it.startAlertDialogFor(previousConfigurationContract, dialogTitles)
        }
    }

    /**
     * Synchronizing on the fragment makes the isLoginRunning check-and-set one step for concurrent
     * callers. Nothing is launched when no top-most activity exists or the client has no
     * authRequest; in those cases the flag stays false.
     */
    protected fun openLoginActivity() {
        synchronized(this) {
            if (!isLoginRunning && PhotoSyncApp.topMostActivity != null) {
                val current = serviceConfiguration ?: return

                DropboxRESTClient.getInstance(current!!).authRequest?.also {
                    val authService = PhotoSyncApp.authorizationService()
                    val authIntent = authService.getAuthorizationRequestIntent(it)
                    isLoginRunning = true
                    oauthLoginContract.launch(authIntent)
                }
            }
        }
    }

    /**
     * Create a new service configuration to use when the user sets up a new account.
     */
    protected fun createNewServiceConfiguration() {
        // The display number is one past the current count; with two configurations the new one is
        // numbered 3. It is saved unconfigured, so addEntries shows only the authorize entry. It
        // is then added to the service's list, the service is saved, and the configuration is
        // published as PhotoSyncApp.settingsServiceConfiguration so a later onCreate reuses it.
        val currentConfiguration = ServiceConfiguration(0L, -1, true, true, -1, true, true, false, true, "%DP/%FP", "",
            false, false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "name_asc", "", "", "", "", "",
            R.string.dropbox.resourceTranslation(),
            service.getConfigurationCount() + 1, "", 0, "", "", "", "")
        serviceConfiguration = currentConfiguration
        currentConfiguration.isConfigured = false
        currentConfiguration.save()
        service.configurations.add(currentConfiguration)
        service.save()
        PhotoSyncApp.settingsServiceConfiguration = currentConfiguration
    }

    /**
     * Create the preference screen and add the entries to it.
     * @return the root preference screen
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // Returns the previous root, possibly null, when the fragment is not attached to an
        // activity.
        activity?.also {
            root = preferenceManager.createPreferenceScreen(it)
            root?.also { addEntries(it) }
        }
        return root
    }

    /**
     * Add the actual entries to the preferences screen
     */
    override fun addEntries(screen: PreferenceScreen) {
        // Preferences are constructed on defaultScope, while removeAll and every addPreference are
        // posted to uiScope as separate launches. A configured account gets a logout button plus
        // folder, upload and view categories. An unconfigured one gets only the authorize button.
        defaultScope.launch { addEntriesMutex.withLock {
            val activity = activity ?: return@launch
            val current = serviceConfiguration ?: return@launch

            uiScope.launch {
                screen.removeAll()
            }
            val dropboxAccountCategory = CustomPreferenceCategory(activity)
            dropboxAccountCategory.setTitle(R.string.dropbox_account)
            uiScope.launch {
                screen.addPreference(dropboxAccountCategory)
            }
            if (current!!.isConfigured) {
                val authPref = CustomActionButtonPreference(activity)
                authPref.key = customizeKey(PREF_KEY_DROPBOX_SERVICE_AUTHORIZE)
                // The account's displayName fills the placeholder in the logout_user string.
                val buttonTitle = String.format(resources.getString(R.string.logout_user), DropboxRESTClient.getInstance(current!!).displayName)
                authPref.title = buttonTitle
                authPref.actionButtonType = 1
                authPref.setActionButtonOnClickClistener(View.OnClickListener {
                    logout()
                })
                uiScope.launch {
                    screen.addPreference(authPref)
                }
                targetFolderCategory(screen)
                transferSettingsCategory(screen)

                // View settings category
                val viewSettingsCategory = CustomPreferenceCategory(activity)
                viewSettingsCategory.setTitle(R.string.view_settings)
                uiScope.launch {
                    screen.addPreference(viewSettingsCategory)
                }
                sortFiles = viewSettingsSortFilesAdd(activity, screen, customizeKey(PREF_KEY_DROPBOX_SORT_FILES), current)
            } else {
                val authPref = CustomActionButtonPreference(activity)
                authPref.key = customizeKey(PREF_KEY_DROPBOX_SERVICE_AUTHORIZE)
                authPref.setTitle(R.string.authorize)
                authPref.actionButtonType = 0
                authPref.setActionButtonOnClickClistener(View.OnClickListener {
                    // Marks the button as connecting and shows the spinner before login. The
                    // spinner is later hidden by hideProgressAndUpdate in the result handlers.
                    setConnectButton(authPref)
                    showProgress(resources.getString(R.string.connecting))
                    login()
                })
                uiScope.launch {
                    screen.addPreference(authPref)
                }
            }
        } }
    }

    /**
     * The memorize-recent-folder entry exists only while selectFolder is on. Toggling
     * select-before-transfer triggers a rebuild, which adds or drops it.
     */
    fun targetFolderCategory(screen: PreferenceScreen) {
        val activity = activity ?: return
        val current = serviceConfiguration ?: return

        val folderCategory = CustomPreferenceCategory(activity)
        folderCategory.setTitle(R.string.folder_settings)
        uiScope.launch {
            screen.addPreference(folderCategory)
        }
        destinationFolder = destinationFolderAdd(activity, screen, customizeKey(PREF_KEY_DROPBOX_DESTINATION_FOLDER), current, "com.elsavo.photosync.services.dropbox.DropboxFolderBrowserFragment")
        createSubdirectories = createSubdirectoriesAdd(activity, screen, customizeKey(PREF_KEY_DROPBOX_SUBFOLDERS), current, "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment")
        selectBeforeTransfer = selectBeforeTransferAdd(activity, screen, customizeKey(PREF_KEY_DROPBOX_SELECT_BEFORE_TRANSFER), current)
        if (current!!.selectFolder) {
            memorizeRecentFolder = memorizeRecentFolderAdd(activity, screen, customizeKey(PREF_KEY_DROPBOX_MEMORIZE_RECENT_FOLDER), current)
        }
    }

    /**
     * The client-side encryption entry is added only when PhotoSyncPrefs.isRelease40 is false, so
     * clientSideEncryption can stay null.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {
        val activity = activity ?: return
        val current = serviceConfiguration ?: return

        val uploadCategory = CustomPreferenceCategory(activity)
        uploadCategory.setTitle(R.string.upload_settings)
        uiScope.launch {
            screen.addPreference(uploadCategory)
        }
        filenames = fileNamesAdd(activity, screen, customizeKey(PREF_KEY_DROPBOX_FILE_NAMES), current)
        wifiSettings = wifiSettingsAdd(activity, screen, customizeKey(PREF_KEY_DROPBOX_WIFI_SETTINGS), current)
        cellularSettings = cellularSettingsAdd(activity, screen, customizeKey(PREF_KEY_DROPBOX_CELLULAR_SETTINGS), current)
        if (!PhotoSyncPrefs.isRelease40) {
            clientSideEncryption = clientSideEncryptionAdd(activity, screen, customizeKey(PREF_KEY_DROPBOX_CLIENT_SIDE_ENCRYPTION_SETTINGS), current)
        }
        deleteAfterTransfer = deleteAfterTransferAdd(activity, screen, customizeKey("pref_key_del_after_transfer"), current)
        allowOverwrite = allowOverwriteAdd(activity, screen, customizeKey("pref_key_allow_overwrite"), current)
    }

    /**
     * Listener registration happens here and again in onResume; onPause removes it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.also {
            it.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
    }

    /**
     * Sets up the action bar and refreshes the entries; starts the login when autologin was requested.
     */
    private fun callOnResume() {
        // The service title is lowercased with Locale.ROOT before lookup, so the resource name
        // does not depend on the device locale.
        setActionBar(service.title.lowercase(Locale.ROOT).translationForResourceName(), true, true)
        if (!isProgressSpinnerShowing) {
            // The spinner is showing as soon as we initiated the OAuth request to DropBox.
            // We don't want to re-initialize the settings so this is skipped if the progress spinner is active.
            root?.also {
                addEntries(it)
            }
            populateSettings()
        }
        if (autologin) {
            autologin = false
            // The autologin path repeats the authorize-button click: connecting state, spinner,
            // then login.
            setConnectButton(findPreference(customizeKey(PREF_KEY_DROPBOX_SERVICE_AUTHORIZE)))
            showProgress(resources.getString(R.string.connecting))
            login()
        }
    }

    /**
     * Refreshes the screen whenever this fragment returns to the top of the back stack, not only
     * on lifecycle resume.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen?.also {
            it.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
        callOnResume()
    }

    /**
     * PhotoSyncPrefs.save persists the values written while the screen was visible.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.also {
            it.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }
        PhotoSyncPrefs.save()
    }

    /**
     * Maps the changed key back onto the configuration. For example, turning
     * select-before-transfer on sets selectFolder to true and requests a rebuild that adds the
     * memorize-recent-folder entry. The configuration is saved for every key, including keys not
     * matched below. A NumberFormatException while reading a value is swallowed, and the change is
     * not applied.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            val activity = activity ?: return
            val current = serviceConfiguration ?: return

            key ?: return
            val pref = findPreference<Preference>(key)
            var repopulate = false
            when (key) {
                customizeKey(PREF_KEY_DROPBOX_SELECT_BEFORE_TRANSFER) -> {
                    current!!.selectFolder = PhotoSyncPrefs.getBoolPreference(key, false)
                    repopulate = true
                }
                customizeKey(PREF_KEY_DROPBOX_MEMORIZE_RECENT_FOLDER) -> {
                    // The memorize setting is stored as a per-configuration preference, not as a
                    // ServiceConfiguration field.
                    PhotoSyncPrefs.setPreference(current!!, "pref_key_memorize_folder", PhotoSyncPrefs.getBoolPreference(key, true))
                }
                customizeKey(PREF_KEY_DROPBOX_SORT_FILES) -> {
                    val sort = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                    current!!.sortFiles = sort
                    // Only this summary is updated in place, since sorting needs no rebuild.
                    pref?.also { it.summary = sort.translationForResourceName(activity) }
                }
                customizeKey("pref_key_allow_overwrite") -> {
                    PhotoSyncPrefs.setPreference(current!!, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference(key, false))
                }
            }
            current!!.save()

            // Rebuild the entries when needed
            if (repopulate) {
                root?.also { addEntries(it) }
                populateSettings()
            }
        } catch (e: NumberFormatException) { }
    }

    // Update summaries and checked state of preferences
    override fun populateSettings() {
        // Runs on uiScope and does nothing for an unconfigured account, whose screen holds no
        // settings entries. Each summary is read from the configuration, and the switch keys are
        // first written into PhotoSyncPrefs so stored values and checked states match.
        uiScope.launch {
            val activity = activity ?: return@launch
            val current = serviceConfiguration ?: return@launch
            if (!current!!.isConfigured) {
                return@launch
            }

            destinationFolder?.also {
                // targetFolder may hold a serialized DropboxFile, shown by its filename, or a
                // plain path, shown by its last path component.
                val path = if (JSONUtil.isJSONString(current!!.targetFolder)) DropboxFile(JSONUtil.deserializeObject(current!!.targetFolder)).filename else current!!.targetFolder.lastPathComponent()
                it.summary = path
            }
            createSubdirectories?.also {
                it.summary = PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(current!!.subdirectories)
            }
            PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_DROPBOX_SELECT_BEFORE_TRANSFER), current!!.selectFolder)
            (selectBeforeTransfer as CustomSwitchPreference?)?.also { it.setChecked(current!!.selectFolder) }
            PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_DROPBOX_MEMORIZE_RECENT_FOLDER), PhotoSyncPrefs.getBooleanPreference(current, "pref_key_memorize_folder", true))
            (memorizeRecentFolder as CustomSwitchPreference?)?.also { it.setChecked(PhotoSyncPrefs.getBooleanPreference(current, "pref_key_memorize_folder", true) )}
            filenames?.also {
                val filenamesDescription: String = PhotoSyncPrefs.getFilenamesSettingDescription(current!!.filenameType)
                it.summary = filenamesDescription
            }
            PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_DROPBOX_SORT_FILES), current!!.sortFiles)
            sortFiles?.also {
                it.summary = current!!.sortFiles.translationForResourceName(activity)
            }
            wifiSettings?.also {
                it.summary = current!!.qualityAndVideoSummaryWifi()
            }
            cellularSettings?.also {
                it.summary = current!!.qualityAndVideoSummaryCellular()
            }
            clientSideEncryption?.also {
                it.summary = current!!.clientSideEncryptionStatusString()
            }
            deleteAfterTransfer?.also {
                it.summary = PhotoSyncPrefs.getDeleteAfterTransfer(current).translationForResourceName(PhotoSyncApp.appContext)
            }
            (allowOverwrite as CustomSwitchPreference?)?.also {
                // Falls back in two steps: first the per-configuration value, then the global
                // "pref_key_allow_overwrite" value, and finally true when neither is set.
                it.isChecked = PhotoSyncPrefs.getBooleanPreference(current, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true))
            }
        }
    }

    private class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) { }
    }

    companion object {
        var RESOLVE_DROPBOX_CONNECTION_REQUEST_CODE = 567

        /**
         * Each key is passed through customizeKey before use, so the key actually stored is
         * customizeKey's result for these names.
         */
        private const val PREF_KEY_DROPBOX_SERVICE_AUTHORIZE = "PREF_KEY_DROPBOX_SERVICE_AUTHORIZE"
        private const val PREF_KEY_DROPBOX_WIFI_SETTINGS = "PREF_KEY_DROPBOX_WIFI_SETTINGS"
        private const val PREF_KEY_DROPBOX_CELLULAR_SETTINGS = "PREF_KEY_DROPBOX_CELLULAR_SETTINGS"
        private const val PREF_KEY_DROPBOX_DESTINATION_FOLDER = "PREF_KEY_DROPBOX_DESTINATION_FOLDER"
        private const val PREF_KEY_DROPBOX_SUBFOLDERS = "PREF_KEY_DROPBOX_SUBFOLDERS"
        private const val PREF_KEY_DROPBOX_SELECT_BEFORE_TRANSFER = "PREF_KEY_DROPBOX_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_DROPBOX_MEMORIZE_RECENT_FOLDER = "PREF_KEY_DROPBOX_MEMORIZE_RECENT_FOLDER"
        private const val PREF_KEY_DROPBOX_FILE_NAMES = "PREF_KEY_DROPBOX_FILE_NAMES"
        private const val PREF_KEY_DROPBOX_CLIENT_SIDE_ENCRYPTION_SETTINGS = "PREF_KEY_DROPBOX_CLIENT_SIDE_ENCRYPTION_SETTINGS"
        private const val PREF_KEY_DROPBOX_SORT_FILES = "PREF_KEY_DROPBOX_SORT_FILES"
        private const val PREF_KEY_DROPBOX_FOLDER_SETTINGS = "PREF_KEY_DROPBOX_FOLDER_SETTINGS"
        private const val PREF_KEY_DROPBOX_TRANSFER_SETTINGS = "PREF_KEY_DROPBOX_TRANSFER_SETTINGS"

        private const val PREF_KEY_DROPBOX_IDENTIFIER = "PREF_KEY_DROPBOX_IDENTIFIER"
        private const val TAG = "DropboxSettingsFragment"
    }
}
