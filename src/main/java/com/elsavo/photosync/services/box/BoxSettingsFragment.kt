/*
 * Builds and runs the settings screen for one Box service configuration: choosing or creating the
 * configuration, building the preference entries, handling OAuth login and logout, and copying
 * stored values into preference summaries. onCreate fixes serviceConfiguration first, because
 * addEntries, populateSettings and the category helpers all return early without it. Login runs
 * authorize click, login, getAuthorizationUrl, openLoginActivity, oauthLoginContract,
 * getAccessToken and accessTokenListener in that order. A disabled configuration then leads to a
 * dialog whose answer comes back through previousConfigurationContract. Preference edits flow back
 * into the configuration through onSharedPreferenceChanged, and the preference fields are shared
 * between addEntries and populateSettings.
 */
package com.elsavo.photosync.services.box

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.format.Formatter
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.clientSideEncryptionStatusString
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch
import java.util.Locale
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import org.json.JSONObject

/**
 * Listens for SharedPreferences changes only between onViewCreated or onResume and onPause, where
 * it is registered and unregistered.
 */
class BoxSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Guards against a second OAuth flow. openLoginActivity sets it just before launching the
     * intent, and every exit path clears it again: each branch of the oauthLoginContract callback
     * and both outcomes of the token listener.
     */
    internal var isLoginRunning: kotlin.Boolean = false
    private val _refreshReceiver: BroadcastReceiver = MyReceiver()
    /**
     * Assigned in onCreate, so showPreviousConfigurationDialog must not run before onCreate.
     * Result code 10 takes over the disabled configuration, and any other code discards it.
     */
    lateinit var previousConfigurationContract: ActivityResultLauncher<Intent>
    /**
     * Read from the "autologin" argument and used once in callOnResume. It is cleared before login
     * starts, so later resumes do not start another login.
     */
    protected var autologin: kotlin.Boolean = false
    /**
     * This and the following preference fields are filled by the add helpers during addEntries,
     * and only for a configured service. populateSettings reaches them through safe calls, so
     * fields that are still null are simply skipped.
     */
    var sortFiles: CustomPreference? = null
    var createSubdirectories: CustomPreference? = null
    var filenames: CustomPreference? = null
    var memorizeRecentFolder: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var clientSideEncryption: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null
    var destinationFolder: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null

    /**
     * Both activity result launchers are registered while the fragment is being created, which
     * AndroidX requires to happen before the fragment is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the configuration shared through PhotoSyncApp. When there is none,
        // createNewServiceConfiguration builds one and publishes it there as well.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        if (serviceConfiguration == null) {
            createNewServiceConfiguration()
        }
        // addEntries only launches work and returns, so the screen is assigned before its entries
        // are attached.
        preferenceScreen = createPreferenceHierarchy()

        val args = arguments
        if (args != null) {
            autologin = args.getBoolean("autologin", false)
        }

        previousConfigurationContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val context = activity
            // Both branches delete the disabled configuration, but only code 10 first copies its
            // settings into the current one through takeOverConfiguration. Afterwards both refresh
            // the screen and, if the settings activity is initiating a transfer, start it with
            // this configuration.
            if (result.resultCode == 10) {
                // restore old configuration
                if (context == null) {
                    return@registerForActivityResult
                }
                val serviceConfig = serviceConfiguration ?: return@registerForActivityResult
                val disabledConfiguration = serviceConfig.disabledConfiguration()
                if (disabledConfiguration != null) {
                    serviceConfig.takeOverConfiguration(disabledConfiguration)
                    disabledConfiguration.delete()
                }
                hideProgressAndUpdate()
                // The cast requires the host activity to be a SettingsActivity; any other host
                // throws ClassCastException.
                val settingsActivity = context as SettingsActivity
                if (settingsActivity.isInitiatingTransfer()) {
                    settingsActivity.setCurrentServiceConfiguration(serviceConfig)
                    settingsActivity.startTransfer()
                }
            } else {
                if (context == null) {
                    return@registerForActivityResult
                }
                val serviceConfig = serviceConfiguration ?: return@registerForActivityResult
                val disabledConfiguration = serviceConfig.disabledConfiguration()
                if (disabledConfiguration != null) {
                    disabledConfiguration.delete()
                }
                hideProgressAndUpdate()
                val settingsActivity = context as SettingsActivity
                if (settingsActivity.isInitiatingTransfer()) {
                    settingsActivity.setCurrentServiceConfiguration(serviceConfig)
                    settingsActivity.startTransfer()
                }
            }
        }
    }

    /**
     * Without an activity it returns the existing root unchanged. Otherwise it creates a new
     * screen, stores it in root and fills it.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val ctx = activity
        if (ctx == null) {
            return root
        }
        val prefMgr = preferenceManager
        root = prefMgr.createPreferenceScreen(ctx)
        root?.let { addEntries(it) }
        populateSettings()
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // OAUTH
    val oauthLoginContract: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                // fromIntent returns null when the intent carries no authorization response, and
                // that case is treated as a failed login. The exception read from the same intent
                // is passed to authState together with the response, so authState records
                // whichever outcome occurred.
                val resp = AuthorizationResponse.fromIntent(data)
                if (resp != null) {
                    val ex = AuthorizationException.fromIntent(data)
                    val authState = BoxRESTClient.getInstance(serviceConfiguration).authState
                    authState?.update(resp, ex)
                    val context = activity
                    if (context == null) {
                        isLoginRunning = false
                        hideProgressAndUpdate()
                        return@registerForActivityResult
                    }
                    val serviceConfig = serviceConfiguration
                    if (serviceConfig == null) {
                        isLoginRunning = false
                        hideProgressAndUpdate()
                        return@registerForActivityResult
                    }
                    // The token exchange is asynchronous. isLoginRunning stays true until
                    // accessTokenListener clears it.
                    BoxRESTClient.getInstance(serviceConfig).getAccessToken(resp, accessTokenListener(serviceConfig, context))
                } else {
                    // authorization failed
                    isLoginRunning = false
                    hideProgressAndUpdate()
                }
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
     * On success the configuration is marked configured and saved before the check for a disabled
     * configuration. When one exists, the dialog result handles the refresh and the transfer
     * start, so hideProgressAndUpdate is not called here in that branch. A failure only clears the
     * flag and the progress.
     */
    private fun accessTokenListener(serviceConfig: ServiceConfiguration, context: FragmentActivity): AbstractPhotoSyncTransferClient.OAuthAccessTokenListener {
        return object : AbstractPhotoSyncTransferClient.OAuthAccessTokenListener {
            override fun onReceivedAccessToken() {
                isLoginRunning = false
                serviceConfig.isConfigured = true
                serviceConfig.save()
                if (serviceConfig.disabledConfiguration() != null) {
                    showPreviousConfigurationDialog()
                } else {
                    hideProgressAndUpdate()
                    val settingsActivity = context as SettingsActivity
                    if (settingsActivity.isInitiatingTransfer()) {
                        settingsActivity.setCurrentServiceConfiguration(serviceConfig)
                        settingsActivity.startTransfer()
                    }
                }
            }

            override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: kotlin.String) {
                isLoginRunning = false
                hideProgressAndUpdate()
            }
        }
    }

    protected fun openLoginActivity(url: kotlin.String) {
        // The lock on the fragment makes checking and setting isLoginRunning a single step.
        // Nothing happens while a login is running or when PhotoSyncApp has no top-most activity.
        synchronized(this) {
            if (!isLoginRunning && PhotoSyncApp.topMostActivity != null) {
                val serviceConfig = serviceConfiguration ?: return
                val authRequest = BoxRESTClient.getInstance(serviceConfig).authRequest
                // The launched intent comes from the client's authRequest through the
                // authorization service. If authRequest is null, nothing launches and
                // isLoginRunning stays false.
                if (authRequest != null) {
                    val authIntent = PhotoSyncApp.authorizationService()
                        .getAuthorizationRequestIntent(authRequest)
                    isLoginRunning = true
                    oauthLoginContract.launch(authIntent)
                }
            }
        }
    }

    /**
     * Asks the client for the authorization URL asynchronously. On failure only the progress
     * display is cleared.
     */
    internal fun login() {
        val serviceConfiguration = serviceConfiguration ?: return
        BoxRESTClient.getInstance(serviceConfiguration).getAuthorizationUrl(object : AbstractPhotoSyncTransferClient.OAuthAuthorizationListener {
            override fun onReceivedAuthorizationURL(url: kotlin.String) {
                openLoginActivity(url)
            }

            override fun onReceiveAuthrorizationURLFailed(statusCode: Int, statusText: kotlin.String) {
                hideProgressAndUpdate()
            }
        })
    }

    /**
     * Disconnects the client and hands the configuration to AppPreferences.disableConfiguration.
     * It then creates a fresh, unconfigured configuration, so the rebuilt screen shows only the
     * authorize entry.
     */
    internal fun logout() {
        val serviceConfiguration = serviceConfiguration
        if (serviceConfiguration != null) {
            BoxRESTClient.getInstance(serviceConfiguration).disconnect()
            AppPreferences.disableConfiguration(serviceConfiguration)
        }
        createNewServiceConfiguration()

        root?.let { addEntries(it) }
        populateSettings()
        hideProgressAndUpdate()
    }

    // login/logout functionality //
    internal fun showPreviousConfigurationDialog() {
        // The four texts and dialogtype are handed to startAlertDialogFor, and the answer returns
        // through previousConfigurationContract. Without an activity no dialog is shown.
        val context = activity
        val extras = Bundle()
        extras.putString("ttitle", R.string.existing_configuration_found.resourceTranslation())
        extras.putString("tmessage", R.string.existing_configuration_found_description.resourceTranslation())
        extras.putString("tnegative", R.string.no.resourceTranslation())
        extras.putString("tpositive", R.string.yes.resourceTranslation())
        extras.putInt("dialogtype", 3)
        if (context != null) {
            context.startAlertDialogFor(previousConfigurationContract, extras)
        }
    }

    // service related functionality //
    protected fun createNewServiceConfiguration() {
        // Each call adds another configuration to the service. The new configuration is saved with
        // isConfigured set to false, appended to service.configurations, and the service itself is
        // saved. It is also published to PhotoSyncApp so that a recreated fragment picks it up in
        // onCreate.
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
            80,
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
            R.string.box.resourceTranslation(), service.configurationCount + 1,
            "",
            0,
            "",
            "",
            "",
            "",
            false
        )
        serviceConfiguration?.let { serviceConfig ->
            serviceConfig.isConfigured = false
            serviceConfig.save()
            service.configurations.add(serviceConfig)
            service.save()
            PhotoSyncApp.settingsServiceConfiguration = serviceConfig
        }
    }

    /**
     * Preferences are built on defaultScope, while every change to the screen is posted to
     * uiScope. The removeAll is posted before any addition. A configured service gets a disconnect
     * entry plus the folder, transfer and view categories; an unconfigured one gets only the
     * authorize entry.
     */
    override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch {
            val context = activity ?: return@launch
            val serviceConfig = serviceConfiguration ?: return@launch

            uiScope.launch {
                screen.removeAll()
            }

            // Box Account
            val accountCategory = CustomPreferenceCategory(context)
            accountCategory.setTitle(R.string.box_account)
            uiScope.launch {
                screen.addPreference(accountCategory)
            }

            if (serviceConfig.isConfigured) {
                // show disconnect preference
                val disconnect = CustomActionButtonPreference(context)
                disconnect.key = customizeKey(PREF_KEY_BOX_SERVICE_AUTHORIZE)
                // The logout title fills the logout_user template with the display name that
                // BoxRESTClient reports for this configuration.
                val txt = String.format(resources.getString(R.string.logout_user), BoxRESTClient.getInstance(serviceConfig).getDisplayName())
                disconnect.title = txt
                disconnect.actionButtonType = 1
                disconnect.setActionButtonOnClickClistener(logoutClickListener())
                uiScope.launch {
                    screen.addPreference(disconnect)
                }

                // show target folder category
                targetFolderCategory(screen)
                // upload settings category
                transferSettingsCategory(screen)
                // view settings category
                val settingsCategory = CustomPreferenceCategory(context)
                settingsCategory.setTitle(R.string.view_settings)
                uiScope.launch {
                    screen.addPreference(settingsCategory)
                }
                // The sort entry's value is read back in onSharedPreferenceChanged under the same
                // customized key, with "name_asc" as the default.
                sortFiles = viewSettingsSortFilesAdd(context, screen, customizeKey(PREF_KEY_BOX_SORT_FILES), serviceConfig)
            } else {
                // show authorize preference
                val authorize = CustomActionButtonPreference(context)
                authorize.key = customizeKey(PREF_KEY_BOX_SERVICE_AUTHORIZE)
                authorize.setTitle(R.string.authorize)
                authorize.actionButtonType = 0
                authorize.setActionButtonOnClickClistener(authorizeClickListener(authorize))
                uiScope.launch {
                    screen.addPreference(authorize)
                }
            }
        }
    }

    /**
     * The destination and subfolder entries open the fragments named by the class strings. The
     * memorize-recent-folder entry exists only while selectFolder is true. Toggling
     * select-before-transfer therefore rebuilds the screen in onSharedPreferenceChanged.
     */
    fun targetFolderCategory(screen: PreferenceScreen) {
        val context = activity ?: return
        val serviceConfiguration = serviceConfiguration ?: return
        val fileSettingsCategory = CustomPreferenceCategory(context)
        fileSettingsCategory.setTitle(R.string.folder_settings)
        uiScope.launch {
            screen.addPreference(fileSettingsCategory)
        }
        // destination folder
        destinationFolder = destinationFolderAdd(context, screen, customizeKey(PREF_KEY_BOX_DESTINATION_FOLDER), serviceConfiguration, "com.elsavo.photosync.services.box.BoxFolderBrowserFragment")
        createSubdirectories = createSubdirectoriesAdd(context, screen, customizeKey(PREF_KEY_BOX_SUBFOLDERS), serviceConfiguration, "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment")
        // select folder
        selectBeforeTransfer = selectBeforeTransferAdd(context, screen, customizeKey(PREF_KEY_BOX_SELECT_BEFORE_TRANSFER), serviceConfiguration)
        // memorize recent folder
        if (serviceConfiguration.selectFolder) {
            memorizeRecentFolder = memorizeRecentFolderAdd(context, screen, customizeKey(PREF_KEY_BOX_MEMORIZE_RECENT_FOLDER), serviceConfiguration)
        }
    }

    /**
     * The client side encryption entry is added only when isRelease40 is false. The delete and
     * overwrite entries use plain base keys run through customizeKey, and
     * onSharedPreferenceChanged matches the overwrite key the same way.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {
        val context = activity ?: return
        val serviceConfiguration = serviceConfiguration ?: return
        val uploadSettingsCategory = CustomPreferenceCategory(context)
        uploadSettingsCategory.setTitle(R.string.upload_settings)
        uiScope.launch {
            screen.addPreference(uploadSettingsCategory)
        }
        // filenames
        filenames = fileNamesAdd(context, screen, customizeKey(PREF_KEY_BOX_FILE_NAMES), serviceConfiguration)
        // Wi-Fi
        wifiSettings = wifiSettingsAdd(context, screen, customizeKey(PREF_KEY_BOX_WIFI_SETTINGS), serviceConfiguration)
        // Cellular
        cellularSettings = cellularSettingsAdd(context, screen, customizeKey(PREF_KEY_BOX_CELLULAR_SETTINGS), serviceConfiguration)
        // client side encryption
        if (!PhotoSyncPrefs.isRelease40) {
            clientSideEncryption = clientSideEncryptionAdd(context, screen, customizeKey(PREF_KEY_BOX_CLIENT_SIDE_ENCRYPTION_SETTINGS), serviceConfiguration)
        }
        // delete after transfer
        deleteAfterTransfer = deleteAfterTransferAdd(context, screen, customizeKey("pref_key_del_after_transfer"), serviceConfiguration)
        // allow overwrite
        allowOverwrite = allowOverwriteAdd(context, screen, customizeKey("pref_key_allow_overwrite"), serviceConfiguration)
    }

    /**
     * Quota and available space start without summaries, and the user info callback fills them
     * later. For example, space_amount 10 GB and space_used 4 GB show 10 GB and 6 GB, formatted by
     * Formatter.formatFileSize. optLong yields 0 for a missing field.
     */
    fun boxSettingsCategory(screen: PreferenceScreen) {
        val context = activity ?: return
        val serviceConfiguration = serviceConfiguration ?: return
        val boxSettingsCategory = CustomPreferenceCategory(context)
        boxSettingsCategory.setTitle(R.string.box_settings)
        uiScope.launch {
            screen.addPreference(boxSettingsCategory)
        }

        val quota = CustomPreference(context)
        quota.key = customizeKey(PREF_KEY_BOX_QUOTA)
        quota.setTitle(R.string.quota)
        uiScope.launch {
            screen.addPreference(quota)
        }

        val available = CustomPreference(context)
        available.key = customizeKey(PREF_KEY_BOX_AVAILABLE)
        available.setTitle(R.string.available)
        uiScope.launch {
            screen.addPreference(available)
        }

        if (serviceConfiguration.isConfigured) {
            // get size used and available
            BoxRESTClient.getInstance(serviceConfiguration).userInfo(object : BoxRESTClient.UserInfoListener {
                override fun onUserInfoSuccess(response: JSONObject) {
                    uiScope.launch {
                        val ctx = activity ?: return@launch
                        val total = response.optLong("space_amount")
                        val used = response.optLong("space_used")
                        // The entries are found again by key, so the summaries are set only if
                        // those preferences are still attached when the response arrives.
                        findPreference<Preference>(customizeKey(PREF_KEY_BOX_QUOTA))?.summary = Formatter.formatFileSize(ctx, total)
                        findPreference<Preference>(customizeKey(PREF_KEY_BOX_AVAILABLE))?.summary = Formatter.formatFileSize(ctx, total - used)
                    }
                }

                override fun onUserInfoFailure(statusCode: kotlin.Int, statusText: kotlin.String) {
                    uiScope.launch {
                        Log.w(TAG, "user info failed: $statusCode")
                    }
                }
            })
        }
    }

    // Authorize //
    private fun authorizeClickListener(authorize: CustomActionButtonPreference): View.OnClickListener {
        // The button is switched and the progress shown before login starts. The login callbacks
        // later clear the progress through hideProgressAndUpdate.
        return View.OnClickListener {
            setConnectButton(authorize)
            showProgress(resources.getString(R.string.connecting))
            login()
        }
    }

    private fun logoutClickListener(): View.OnClickListener {
        return View.OnClickListener {
            showProgress(resources.getString(R.string.disconnecting))
            logout()
        }
    }

    /**
     * The registration is repeated in onResume because onPause unregisters the listener.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.let { screen ->
            screen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
    }

    /**
     * The entries are rebuilt only while no progress spinner is showing. The autologin branch
     * repeats the authorize click steps, using the authorize entry found by key.
     */
    private fun callOnResume() {
        setActionBar(service.title.lowercase(Locale.ROOT).translationForResourceName(), true, true)
        if (!isProgressSpinnerShowing) {
            root?.let { addEntries(it) }
            populateSettings()
        }
        if (autologin) {
            autologin = false
            setConnectButton(findPreference<Preference>(customizeKey(PREF_KEY_BOX_SERVICE_AUTHORIZE)))
            showProgress(resources.getString(R.string.connecting))
            login()
        }
    }

    /**
     * Refreshes the screen when this fragment comes back to the top of the back stack.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen?.let { screen ->
            screen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.let { screen ->
            screen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }
        // Stored preferences are written out whenever the fragment pauses.
        PhotoSyncPrefs.save()
    }

    /**
     * Maps the screen keys back to configuration fields, then saves the configuration after any
     * key that passed the early returns. Only select-before-transfer sets reload, because the
     * memorize entry depends on it. For example, a sort key holding "name_asc" is stored in
     * sortFiles, and its summary shows the translation of "name_asc". A NumberFormatException is
     * ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: kotlin.String?) {
        try {
            val context = activity ?: return
            val serviceConfiguration = serviceConfiguration ?: return
            // A null key returns early; Android can pass null when the preferences are cleared.
            val preferenceCategory = findPreference<Preference?>(key ?: return)
            var reload = false

            if (key == customizeKey(PREF_KEY_BOX_SELECT_BEFORE_TRANSFER)) {
                reload = true
                serviceConfiguration.selectFolder = (PhotoSyncPrefs.getBoolPreference(key, false))
            } else if (key == customizeKey(PREF_KEY_BOX_MEMORIZE_RECENT_FOLDER)) {
                PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_memorize_folder", PhotoSyncPrefs.getBoolPreference(key, true))
            } else if (key == customizeKey(PREF_KEY_BOX_SORT_FILES)) {
                val pref = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                serviceConfiguration.sortFiles = (pref)
                preferenceCategory?.summary = (pref.translationForResourceName(context))
            } else if (key == customizeKey("pref_key_allow_overwrite")) {
                PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference(key, false))
            }
            serviceConfiguration.save()
            if (reload) {
                root?.let { addEntries(it) }
                populateSettings()
            }
        } catch (e: NumberFormatException) {
            // ignored
        }
    }

    /**
     * Runs on uiScope and does nothing for an unconfigured service. It also writes the select,
     * memorize and sort values back into the stored preferences, so the widgets match the
     * configuration.
     */
    override fun populateSettings() {
        uiScope.launch {
            val ctx = activity ?: return@launch
            val serviceConfig = serviceConfiguration ?: return@launch
            if (!serviceConfig.isConfigured) {
                return@launch
            }
            // A missing or empty folder name from the client is shown as "/".
            var destinationFolder = BoxRESTClient.getInstance(serviceConfig).getStringPreference("targetFolderName") ?: ""
            if (destinationFolder.isEmpty()) {
                destinationFolder = "/"
            }
            // The qualifier is needed because the local destinationFolder shadows the field.
            this@BoxSettingsFragment.destinationFolder?.summary = (destinationFolder)
            createSubdirectories?.summary = PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(serviceConfig.subdirectories)
            PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_BOX_SELECT_BEFORE_TRANSFER), serviceConfig.selectFolder)
            (selectBeforeTransfer as CustomSwitchPreference?)?.setChecked(serviceConfig.selectFolder)
            // The memorize setting comes from the per-configuration value and defaults to true.
            PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_BOX_MEMORIZE_RECENT_FOLDER), PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_memorize_folder", true))
            (memorizeRecentFolder as CustomSwitchPreference?)?.setChecked(PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_memorize_folder", true))
            filenames?.summary = PhotoSyncPrefs.getFilenamesSettingDescription(serviceConfig.filenameType)
            PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_BOX_SORT_FILES), serviceConfig.sortFiles)
            sortFiles?.summary = serviceConfig.sortFiles.translationForResourceName(ctx)
            wifiSettings?.summary = serviceConfig.qualityAndVideoSummaryWifi()
            cellularSettings?.summary = serviceConfig.qualityAndVideoSummaryCellular()
            clientSideEncryption?.summary = serviceConfig.clientSideEncryptionStatusString()
            // Overwrite uses the per-configuration value. When that is absent, it falls back to
            // the global pref_key_allow_overwrite value, which defaults to true.
            deleteAfterTransfer?.summary = PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfig).translationForResourceName(PhotoSyncApp.appContext)
            (allowOverwrite as CustomSwitchPreference?)?.setChecked(PhotoSyncPrefs.getBooleanPreference(
                serviceConfiguration,
                "pref_key_allow_overwrite",
                PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true)
            ))
        }
    }

    private inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {}
    }

    /**
     * The keys below are always passed through customizeKey before they are used as preference
     * keys. TAG labels the log output of the user info failure.
     */
    companion object {
        private const val TAG = "BoxSettingsFragment"
        private const val PREF_KEY_BOX_SERVICE_AUTHORIZE: kotlin.String = "PREF_KEY_BOX_SERVICE_AUTHORIZE"
        private const val PREF_KEY_BOX_DESTINATION_FOLDER: kotlin.String = "PREF_KEY_BOX_DESTINATION_FOLDER"
        private const val PREF_KEY_BOX_SUBFOLDERS: kotlin.String = "PREF_KEY_BOX_SUBFOLDERS"
        private const val PREF_KEY_BOX_SELECT_BEFORE_TRANSFER: kotlin.String = "PREF_KEY_BOX_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_BOX_MEMORIZE_RECENT_FOLDER: kotlin.String = "PREF_KEY_BOX_MEMORIZE_RECENT_FOLDER"
        private const val PREF_KEY_BOX_SORT_FILES: kotlin.String = "PREF_KEY_BOX_SORT_FILES"
        private const val PREF_KEY_BOX_FILE_NAMES: kotlin.String = "PREF_KEY_BOX_FILE_NAMES"
        private const val PREF_KEY_BOX_WIFI_SETTINGS: kotlin.String = "PREF_KEY_BOX_WIFI_SETTINGS"
        private const val PREF_KEY_BOX_CELLULAR_SETTINGS: kotlin.String = "PREF_KEY_BOX_CELLULAR_SETTINGS"
        private const val PREF_KEY_BOX_CLIENT_SIDE_ENCRYPTION_SETTINGS: kotlin.String = "PREF_KEY_BOX_CLIENT_SIDE_ENCRYPTION_SETTINGS"
        private const val PREF_KEY_BOX_QUOTA: kotlin.String = "PREF_KEY_BOX_QUOTA"
        private const val PREF_KEY_BOX_AVAILABLE: kotlin.String = "PREF_KEY_BOX_AVAILABLE"
    }

}
