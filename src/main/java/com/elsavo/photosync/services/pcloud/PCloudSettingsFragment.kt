/*
 * Builds the pCloud account settings screen, runs the OAuth login that connects an account, and
 * keeps the current ServiceConfiguration in step with the preference rows. onCreate picks or
 * creates a configuration, then createPreferenceHierarchy builds the rows through addEntries and
 * fills their summaries through populateSettings. Login runs login, then openLoginActivity, then
 * oauthLoginContract, where getAccessToken either finishes or opens the previous-configuration
 * dialog, whose answer comes back through previousConfigurationContract. The isLoginRunning flag
 * is shared across these steps so only one login window opens at a time. The change listener is
 * registered in onViewCreated and onResume and removed in onPause, and its edits are written into
 * serviceConfiguration.
 */
package com.elsavo.photosync.services.pcloud

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.clientSideEncryptionStatusString
import com.elsavo.extensions.formattedFileSize
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startFloatingActivityFor
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.OAuthLoginActivity2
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

class PCloudSettingsFragment: ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        private const val TAG = "PCloudSettingsFragment"

        /**
         * Base key names. Every use passes them through customizeKey, and
         * onSharedPreferenceChanged matches incoming keys against those customized forms, so both
         * sides must call customizeKey the same way.
         */
        private const val PREF_KEY_PCLOUD_SERVICE_AUTHORIZE = "PREF_KEY_PCLOUD_SERVICE_AUTHORIZE"
        private const val PREF_KEY_PCLOUD_DESTINATION_FOLDER = "PREF_KEY_PCLOUD_DESTINATION_FOLDER"
        private const val PREF_KEY_PCLOUD_SUBFOLDERS = "PREF_KEY_PCLOUD_SUBFOLDERS"
        private const val PREF_KEY_PCLOUD_SELECT_BEFORE_TRANSFER = "PREF_KEY_PCLOUD_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_PCLOUD_MEMORIZE_RECENT_FOLDER = "PREF_KEY_PCLOUD_MEMORIZE_RECENT_FOLDER"
        private const val PREF_KEY_PCLOUD_FILE_NAMES = "PREF_KEY_PCLOUD_FILE_NAMES"
        private const val PREF_KEY_PCLOUD_WIFI_SETTINGS = "PREF_KEY_PCLOUD_WIFI_SETTINGS"
        private const val PREF_KEY_PCLOUD_CELLULAR_SETTINGS = "PREF_KEY_PCLOUD_CELLULAR_SETTINGS"
        private const val PREF_KEY_PCLOUD_CLIENT_SIDE_ENCRYPTION_SETTINGS = "PREF_KEY_PCLOUD_CLIENT_SIDE_ENCRYPTION_SETTINGS"
        private const val PREF_KEY_PCLOUD_SORT_FILES = "PREF_KEY_PCLOUD_SORT_FILES"
        private const val PREF_KEY_PCLOUD_QUOTA = "PREF_KEY_PCLOUD_QUOTA"
        private const val PREF_KEY_PCLOUD_AVAILABLE = "PREF_KEY_PCLOUD_AVAILABLE"

    }
    var titlePreference: CustomPreference? = null
    /**
     * The row fields below are assigned by the *Add helpers inside addEntries and its category
     * methods, so that populateSettings can later set their summaries and switch states. They stay
     * null until that build has run, and populateSettings skips any that are null.
     */
    var destinationFolder: CustomPreference? = null
        get() {
            return field
        }
        set(newDestinationFolder) {
            field = newDestinationFolder
        }
    var createSubdirectories: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var memorizeRecentFolder: CustomPreference? = null
    var filenames: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var clientSideEncryption: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null

    /**
     * Registered in onCreate rather than as a property initializer. AndroidX requires
     * registerForActivityResult to run before the fragment reaches STARTED, and onCreate is still
     * early enough.
     */
    lateinit var previousConfigurationContract: ActivityResultLauncher<Intent>

    /**
     * This property is initialized when the fragment is constructed, which satisfies the
     * registration-timing rule. The callback receives the login window's result and turns its
     * code, hostname and location id extras into an access token request.
     */
    @SuppressLint("ResourceType")
    val oauthLoginContract =
        this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // This becomes true as soon as the token request is issued, not when it succeeds.
                // From then on the listener callbacks reset isLoginRunning and the progress state.
                // The fallback below therefore runs only when an extra is missing or when activity
                // or serviceConfiguration is null.
                var retrievedTokens = false
                // There are no request codes
                val data: Intent? = result.data
                if (data != null) {
                    // All three extras are required. If code, hostname or locationId is absent, no
                    // token request is made and the block at the end of this callback clears the
                    // login state.
                    val code: String? = data.getStringExtra(OAuthLoginActivity2.RESULT_PARAM_CODE)
                    if (code != null) {
                        val hostname: String? =
                            data.getStringExtra(OAuthLoginActivity2.RESULT_PARAM_HOSTNAME)
                        if (hostname != null) {
                            val locationId: String? =
                                data.getStringExtra(OAuthLoginActivity2.RESULT_PARAM_LOCATIONID)
                            if (locationId != null) {
                                activity?.let { activity ->
                                    serviceConfiguration?.let { serviceConfiguration ->
                                        PCloudRESTClient.getInstance(serviceConfiguration)
                                            .getAccessToken(code, hostname, locationId, object:
                                                    AbstractPhotoSyncTransferClient.OAuthAccessTokenListener {
                                                    // The login flag is cleared before anything else, so
                                                    // a new login can start even if a dialog follows.
                                                    override fun onReceivedAccessToken() {
                                                        isLoginRunning = false
                                                        // When disabledConfiguration() returns a
                                                        // configuration, the user is asked whether to reuse
                                                        // it, and this method returns early. The progress
                                                        // display stays up until
                                                        // previousConfigurationContract's callback hides it.
                                                        if (serviceConfiguration.disabledConfiguration() != null) {
                                                            showPreviousConfigurationDialog()
                                                            return
                                                        }
                                                        hideProgressAndUpdate()
                                                        // The cast assumes the host is a SettingsActivity.
                                                        // If that activity is initiating a transfer, this
                                                        // configuration becomes its current one and the
                                                        // transfer starts right after the login.
                                                        val activity = activity as SettingsActivity
                                                        if (activity.isInitiatingTransfer()) {
                                                            activity.setCurrentServiceConfiguration(serviceConfiguration)
                                                            activity.startTransfer()
                                                        }
                                                    }

                                                    // On failure, the status code and text are not used;
                                                    // the screen is only restored.
                                                    override fun onReceivedAccessTokenFailed(statusCode: Int, statusText: String) {
                                                        isLoginRunning = false
                                                        hideProgressAndUpdate()
                                                    }
                                                })

                                        retrievedTokens = true
                                    }
                                }

                            }
                        }
                    }
                }
                // This handles the cases where a token request never started, so the flag and the
                // progress display are not left hanging.
                if (!retrievedTokens) {
                    isLoginRunning = false
                    hideProgressAndUpdate()
                }
            } else {
                // A result other than RESULT_OK, such as the user closing the login window, takes
                // the same cleanup path.
                isLoginRunning = false
                hideProgressAndUpdate()
            }
        }


    /**
     * Set in openLoginActivity and cleared on every exit path of oauthLoginContract and its token
     * listener. While it is true, further login attempts are ignored.
     */
    protected var isLoginRunning = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reuses the configuration the app is already editing. A new one is created and registered
        // only when none is set, so recreating the fragment does not add duplicate configurations.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        if (serviceConfiguration == null) {
            createNewServiceConfiguration()
        }
        // The screen is built only after serviceConfiguration is set, because addEntries and
        // populateSettings do nothing while it is null.
        preferenceScreen = createPreferenceHierarchy()

        // Setup ActivityResultLaunchers
        previousConfigurationContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == 10) {
                // Result code 10 means the old configuration is taken over and then deleted.
                // Taking over comes first so its values are copied before the source is removed.
                activity?.let { activity ->
                    serviceConfiguration?.let { serviceConfiguration ->
                        serviceConfiguration.disabledConfiguration()?.let { disabledConfiguration ->
                            serviceConfiguration.takeOverConfiguration(disabledConfiguration)
                            disabledConfiguration.delete()
                        }
                        hideProgressAndUpdate()
                        val activity = activity as SettingsActivity
                        if (activity.isInitiatingTransfer()) {
                            activity.setCurrentServiceConfiguration(serviceConfiguration)
                            activity.startTransfer()
                        }
                    }
                }
            } else {
                // Any other result deletes the old configuration without copying from it. Both
                // branches then hide progress and may start a pending transfer, the same way
                // onReceivedAccessToken does.
                activity?.let { activity ->
                    serviceConfiguration?.let { serviceConfiguration ->
                        serviceConfiguration.disabledConfiguration()?.let { disabledConfiguration ->
                            disabledConfiguration.delete()
                        }
                        hideProgressAndUpdate()
                        val activity = activity as SettingsActivity
                        if (activity.isInitiatingTransfer()) {
                            activity.setCurrentServiceConfiguration(serviceConfiguration)
                            activity.startTransfer()
                        }
                    }
                }
            }
        }


        // The "autologin" argument defaults to false. callOnResume consumes it once to start login
        // without a tap.
        arguments?.let {
            autologin = it.getBoolean("autologin", false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Disconnects the client and passes the configuration to AppPreferences.disableConfiguration.
     * It then starts a fresh, unconfigured configuration and rebuilds the screen, which shows only
     * the connect button afterwards.
     */
    fun logout() {
        serviceConfiguration?.let { serviceConfiguration ->
            PCloudRESTClient.getInstance(serviceConfiguration).disconnect()
            AppPreferences.disableConfiguration(serviceConfiguration)
        }
        createNewServiceConfiguration()

        root?.let { screen ->
            addEntries(screen)
        }

        populateSettings()
    }

    protected fun openLoginActivity(url: String) {
        // The lock and flag together ensure that two quick taps or an autologin racing a tap open
        // just one login window. When PhotoSyncApp.topMostActivity is null, nothing opens and the
        // flag stays false.
        synchronized(this) {
            if (!isLoginRunning) {
                val activity = PhotoSyncApp.topMostActivity
                activity?.let {
                    isLoginRunning = true

                    val bundle = Bundle().apply {
                        putString(OAuthLoginActivity2.PARAM_AUTHORIZATION_URL, url)
                    }

                    // The result goes to oauthLoginContract, which is where isLoginRunning is
                    // cleared again.
                    activity.startFloatingActivityFor(PCloudLoginActivity::class.java, oauthLoginContract, bundle)
                }

            }
        }
    }

    /**
     * Builds the yes/no dialog that previousConfigurationContract answers. Its result code decides
     * whether the disabled configuration is taken over or only deleted.
     */
    protected fun showPreviousConfigurationDialog() {
        val bundle = Bundle()
        bundle.putString("ttitle", resourceTranslation(R.string.existing_configuration_found))
        bundle.putString("tmessage", resourceTranslation(R.string.existing_configuration_found_description))
        bundle.putString("tnegative", resourceTranslation(R.string.no))
        bundle.putString("tpositive", resourceTranslation(R.string.yes))
        // The dialog type value is passed as is to startAlertDialogFor.
        bundle.putInt("dialogtype", 3)
        activity?.let { activity ->
            activity.startAlertDialogFor(previousConfigurationContract, bundle)
        }
    }

    /**
     * Requires serviceConfiguration to be set, which onCreate ensures; the !! throws otherwise.
     * The first step fetches the authorization URL, and the login window opens only once that URL
     * arrives.
     */
    fun login() {
        PCloudRESTClient.getInstance(serviceConfiguration!!)
            .getAuthorizationUrl(object : AbstractPhotoSyncTransferClient.OAuthAuthorizationListener {
                override fun onReceivedAuthorizationURL(authorizationUrl: String) {
                    openLoginActivity(authorizationUrl)
                }

                // isLoginRunning has not been set yet at this point, so only the progress display
                // needs to be undone.
                override fun onReceiveAuthrorizationURLFailed(statusCode: Int, statusText: String) {
                    hideProgressAndUpdate()
                }
            })
    }

    /**
     * Creates an empty pCloud configuration, adds it to service.configurations and saves the
     * service. It also stores the configuration in PhotoSyncApp.settingsServiceConfiguration so
     * that later onCreate calls reuse it.
     */
    protected fun createNewServiceConfiguration() {
        val serviceType = PhotoSyncApp.appContext.resources.getString(R.string.pcloud)
        // The count argument is getConfigurationCount() + 1, read before the add. For example,
        // with two existing configurations the new one receives 3.
        val config = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "name_asc", "", "", "", "", "", serviceType, service!!.getConfigurationCount() + 1, "", 0, "", "", "", "")
        serviceConfiguration = config
        config?.let {
            service!!.configurations.add(it)
            service!!.save()
            PhotoSyncApp.settingsServiceConfiguration = it
        }
    }

    /**
     * Returns null when there is no activity. Because addEntries fills the screen in a coroutine,
     * the returned screen may still be empty when assigned to preferenceScreen.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)

            root?.let { screen ->
                addEntries(screen)
            }

            populateSettings()
        }
        return root
    }

    /**
     * Builds the rows on defaultScope and posts each change to the screen, starting with
     * removeAll, through uiScope. A configured account gets the logout, folder, transfer and view
     * categories; an unconfigured one gets only the connect button.
     */
    override fun addEntries(root: PreferenceScreen) {
        defaultScope.launch {
            activity?.let { activity ->
                serviceConfiguration?.let { serviceConfiguration ->

                    uiScope.launch {
                        root.removeAll()
                    }

                    val generalSettingsCategory =
                        CustomPreferenceCategory(activity)
                    generalSettingsCategory.setTitle(R.string.pcloud_account)
                    uiScope.launch {
                        root.addPreference(generalSettingsCategory)
                    }

                    // isConfigured selects the whole layout. Rebuilding after login or logout
                    // switches between the two branches.
                    if (serviceConfiguration.isConfigured) {
                        var logoutPreference = CustomActionButtonPreference(activity)
                        logoutPreference.setKey(customizeKey(PREF_KEY_PCLOUD_SERVICE_AUTHORIZE))
                        val logoutStr = resources.getString(R.string.logout_user)
                        val logoutSummary =
                            String.format(logoutStr, PCloudRESTClient.getInstance(serviceConfiguration).getDisplayName())
                        logoutPreference.setTitle(logoutSummary)
                        logoutPreference.actionButtonType = 1
                        // Logging out happens right away, with no confirmation.
                        logoutPreference.setActionButtonOnClickClistener(View.OnClickListener { v: View? ->
                            logout()
                        })
                        uiScope.launch {
                            root.addPreference(logoutPreference)
                        }

                        targetFolderCategory(root)

                        transferSettingsCategory(root)

                        // view settings category
                        val viewSettingsCategory =
                            CustomPreferenceCategory(activity)
                        viewSettingsCategory.setTitle(R.string.view_settings)
                        uiScope.launch {
                            root.addPreference(viewSettingsCategory)
                        }
                        // The returned row is kept so that populateSettings and the change handler
                        // can update its summary.
                        sortFiles = viewSettingsSortFilesAdd(activity, root, customizeKey(PREF_KEY_PCLOUD_SORT_FILES), serviceConfiguration)

                    } else {
                        val connectButton = CustomActionButtonPreference(activity)
                        connectButton.setKey(customizeKey(PREF_KEY_PCLOUD_SERVICE_AUTHORIZE))
                        connectButton.setTitle(R.string.authorize)
                        connectButton.actionButtonType = 0
                        // Tapping the button shows the connecting progress before login starts.
                        // setConnectButton receives the tapped row.
                        connectButton.setActionButtonOnClickClistener(View.OnClickListener { v: View? ->
                            setConnectButton(connectButton)
                            var str = resources.getString(R.string.connecting)
                            showProgress(str)
                            login()
                        })
                        uiScope.launch {
                            root.addPreference(connectButton)
                        }
                    }
                }

            }
        }
    }

    /**
     * The memorize-recent-folder row is added only when selectFolder is true. Toggling
     * select-before-transfer therefore requires a rebuild, which onSharedPreferenceChanged
     * requests.
     */
    fun targetFolderCategory(root: PreferenceScreen) {
        activity?.let { activity ->
            serviceConfiguration?.let { serviceConfiguration ->
                // TargetFolder category
                val targetFolderCategory =
                    CustomPreferenceCategory(activity)
                targetFolderCategory.setTitle(R.string.folder_settings)
                uiScope.launch {
                    root.addPreference(targetFolderCategory)
                }
                // The folder browser fragment is named by its class-name string, so renaming that
                // class means updating this literal.
                destinationFolder = destinationFolderAdd(activity, root, customizeKey(PREF_KEY_PCLOUD_DESTINATION_FOLDER), serviceConfiguration, "com.elsavo.photosync.services.pcloud.PCloudFolderBrowserFragment")
                createSubdirectories = createSubdirectoriesAdd(activity, root, customizeKey(PREF_KEY_PCLOUD_SUBFOLDERS), serviceConfiguration,
                    "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment")
                selectBeforeTransfer = selectBeforeTransferAdd(activity, root, customizeKey(PREF_KEY_PCLOUD_SELECT_BEFORE_TRANSFER), serviceConfiguration)
                if (serviceConfiguration.selectFolder == true) {
                    memorizeRecentFolder = memorizeRecentFolderAdd(activity, root, customizeKey(PREF_KEY_PCLOUD_MEMORIZE_RECENT_FOLDER), serviceConfiguration)
                }

            }
        }
    }

    /**
     * The client-side encryption row is added only when PhotoSyncPrefs.isRelease40 is false.
     */
    fun transferSettingsCategory(root: PreferenceScreen) {
        activity?.let { activity ->
            serviceConfiguration?.let { serviceConfiguration ->
                // transfer settings
                val transferSettingsCategory: PreferenceCategory =
                    CustomPreferenceCategory(activity)
                transferSettingsCategory.setTitle(R.string.upload_settings)
                uiScope.launch {
                    root.addPreference(transferSettingsCategory)
                }
                filenames = fileNamesAdd(activity, root, customizeKey(PREF_KEY_PCLOUD_FILE_NAMES), serviceConfiguration)


                wifiSettings = wifiSettingsAdd(activity, root, customizeKey(PREF_KEY_PCLOUD_WIFI_SETTINGS), serviceConfiguration)
                cellularSettings = cellularSettingsAdd(activity, root, customizeKey(PREF_KEY_PCLOUD_CELLULAR_SETTINGS), serviceConfiguration)

                if (!PhotoSyncPrefs.isRelease40) {
                    clientSideEncryption = clientSideEncryptionAdd(activity, root, customizeKey(PREF_KEY_PCLOUD_CLIENT_SIDE_ENCRYPTION_SETTINGS), serviceConfiguration)
                }

                // Delete After Transfer
                deleteAfterTransfer = deleteAfterTransferAdd(activity, root, customizeKey("pref_key_del_after_transfer"), serviceConfiguration)

                // This key must stay identical to the literal that onSharedPreferenceChanged
                // compares against with customizeKey("pref_key_allow_overwrite").
                allowOverwrite = allowOverwriteAdd(activity, root, customizeKey("pref_key_allow_overwrite"), serviceConfiguration)

            }
        }
    }

    /**
     * Adds quota and available rows and fills them from the account's user info. Both rows are
     * added without summaries, and the summaries arrive when the asynchronous userInfo call
     * returns.
     */
    fun pCloudSettingsCategory(root: PreferenceScreen) {
        activity?.let { activity ->
            serviceConfiguration?.let { serviceConfiguration ->
                val quotaCategory =
                    CustomPreferenceCategory(activity)
                quotaCategory.setTitle(R.string.pcloud_settings)
                uiScope.launch {
                    root.addPreference(quotaCategory)
                }

                val quotaPref = CustomPreference(activity)
                quotaPref.setKey(customizeKey(PREF_KEY_PCLOUD_QUOTA))
                quotaPref.setTitle(R.string.quota)
                uiScope.launch {
                    root.addPreference(quotaPref)
                }

                val availablePref = CustomPreference(activity)
                availablePref.setKey(customizeKey(PREF_KEY_PCLOUD_AVAILABLE))
                availablePref.setTitle(R.string.available)
                uiScope.launch {
                    root.addPreference(availablePref)
                }

                if (serviceConfiguration.isConfigured) {
                    PCloudRESTClient.getInstance(serviceConfiguration).userInfo(object :
                        PCloudRESTClient.UserInfoListener {
                        override fun onUserInfoSuccess(userinfo: UserInfo) {
                            uiScope.launch {
                                // The rows are looked up again by key because the callback can run
                                // after the screen has been rebuilt.
                                var preference: Preference? = findPreference(customizeKey(PREF_KEY_PCLOUD_QUOTA))
                                userinfo.quota?.let { quota ->
                                    preference?.let {
                                        it.setSummary(formattedFileSize(quota))
                                    }
                                }

                                preference = findPreference(customizeKey(PREF_KEY_PCLOUD_AVAILABLE))
                                userinfo.quota?.let { quota ->
                                    userinfo.usedquota?.let { usedQuota ->
                                        preference?.let {
                                            // The available amount is quota minus usedquota. For
                                            // example, quota 1000 and usedquota 250 are shown as
                                            // formattedFileSize(750). If either value is null, the
                                            // row stays blank.
                                            it.setSummary(formattedFileSize(quota - usedQuota))
                                        }
                                    }
                                }
                            }
                        }

                        override fun onUserInfoFailure(statusCode: Int, statusText: String) {
                            uiScope.launch {
                                // A 401 status starts login again. Other failures leave the
                                // summaries empty.
                                if (statusCode == 401) {
                                    login()
                                }
                            }
                        }
                    })
                }

            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration is repeated in onResume. Both are guarded because the screen or its shared
        // preferences can be null.
        preferenceScreen?.let {
            if (it.sharedPreferences != null) {
                it.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
            }
        }
    }

    /**
     * Read from the fragment arguments in onCreate and reset to false in callOnResume before login
     * runs, so an automatic login happens only once.
     */
    protected var autologin = false

    /**
     * Shared by onResume and backStackChanged. Rebuilding is skipped while the progress spinner
     * shows, so a running connect is not replaced by fresh rows.
     */
    private fun callOnResume() {
        setActionBar(service.title.lowercase().translationForResourceName(), true, true)

        if (!isProgressSpinnerShowing()) {
            root?.let { screen ->
                addEntries(screen)
            }

            populateSettings()
        }

        if (autologin) {
            autologin = false
            // The autologin path finds the connect row by its key and then runs the same steps as
            // tapping it.
            var preference = findPreference<Preference>(customizeKey(PREF_KEY_PCLOUD_SERVICE_AUTHORIZE))
            setConnectButton(preference)
            var str = resources.getString(R.string.connecting)
            showProgress(str)
            login()
        }
    }
    override fun backStackChanged() {
        super.backStackChanged()
        // Runs only when this fragment is on top again, such as after returning from the folder
        // browser, so edits made there appear in the summaries.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        preferenceScreen?.let {
            if (it.sharedPreferences != null) {
                it.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
            }
        }
        callOnResume()
    }

    /**
     * The listener is removed before PhotoSyncPrefs.save(), so preference changes while the
     * fragment is paused are not handled here.
     */
    override fun onPause() {
        super.onPause()

        preferenceScreen?.let {
            if (it.sharedPreferences != null) {
                it.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
            }
        }
        PhotoSyncPrefs.save()
    }

    /**
     * Copies a changed switch or list value into serviceConfiguration and saves it.
     * serviceConfiguration.save() runs for every non-null key, including keys that match no
     * branch. A NumberFormatException raised inside ends the handler quietly.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            activity?.let { activity ->
                serviceConfiguration?.let { serviceConfiguration ->
                    if (key != null) {
                        var updateScreen = false
                        val preference = findPreference<Preference>(key)
                        if (serviceConfiguration != null) {
                            // Select-before-transfer is stored directly on selectFolder with a
                            // default of false. It sets updateScreen because it decides whether
                            // the memorize row exists.
                            if (key == customizeKey(PREF_KEY_PCLOUD_SELECT_BEFORE_TRANSFER)) {
                                serviceConfiguration.selectFolder = PhotoSyncPrefs.getBoolPreference(key, false)
                                updateScreen = true
                            } else if (key == customizeKey(PREF_KEY_PCLOUD_MEMORIZE_RECENT_FOLDER)) {
                                // Memorize-recent-folder defaults to true and is stored as a
                                // per-configuration preference under "pref_key_memorize_folder".
                                PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_memorize_folder", PhotoSyncPrefs.getBoolPreference(key, true))
                            } else if (key == customizeKey(PREF_KEY_PCLOUD_SORT_FILES)) {
                                // The sort value defaults to "name_asc". Its summary shows the
                                // translated resource name for the stored value, for example the
                                // resource named name_asc.
                                val filesSort = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                                serviceConfiguration.sortFiles = filesSort
                                preference?.setSummary(filesSort?.translationForResourceName(activity))
                            } else if (key == customizeKey("pref_key_allow_overwrite")) {
                                // Allow-overwrite defaults to false here and is stored per
                                // configuration under "pref_key_allow_overwrite".
                                PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference(key, false))
                            }
                            serviceConfiguration.save()
                        }
                        // A rebuild is followed by populateSettings because the new rows start
                        // without summaries.
                        if (updateScreen) {
                            root?.let { screen ->
                                addEntries(screen)
                            }
                            populateSettings()
                        }
                    }
                }
            }
        } catch (e: NumberFormatException) {
        }
    }
    /**
     * Runs on uiScope and does nothing for an unconfigured account. It writes each configuration
     * value both into the matching customized preference key and into the row, so the switches and
     * the stored preferences agree.
     */
    override fun populateSettings() {
        uiScope.launch {
            activity?.let { activity ->
                serviceConfiguration?.let { serviceConfiguration ->
                    if (serviceConfiguration.isConfigured) {
                        // populate settings
                        var str = PCloudRESTClient.getInstance(serviceConfiguration).getStringPreference("targetFolderName")
                        if (destinationFolder != null) {
                            str?.let {
                                // An empty targetFolderName is shown as "/"; a name such as
                                // "Photos" is shown as it is. A null name leaves the summary
                                // unchanged.
                                destinationFolder!!.setSummary(if (it.isEmpty()) "/" else it)
                            }
                        }

                        if (createSubdirectories != null) {
                            serviceConfiguration.subdirectories?.let {
                                createSubdirectories!!.setSummary(PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(it))
                            }
                        }

                        PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_PCLOUD_SELECT_BEFORE_TRANSFER), serviceConfiguration.selectFolder)
                        (selectBeforeTransfer as CustomSwitchPreference?)?.isChecked = serviceConfiguration.selectFolder

                        // Both the preference and the switch read "pref_key_memorize_folder" with
                        // the same default of true as the change handler. Keeping those defaults
                        // equal keeps the display consistent.
                        PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_PCLOUD_MEMORIZE_RECENT_FOLDER), PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_memorize_folder", true))
                        (memorizeRecentFolder as CustomSwitchPreference?)?.isChecked = PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_memorize_folder", true)

                        filenames?.setSummary(PhotoSyncPrefs.getFilenamesSettingDescription(serviceConfiguration.filenameType))


                        // The stored sort key is written back so the list row shows the
                        // configuration's value when it opens.
                        PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_PCLOUD_SORT_FILES), serviceConfiguration.sortFiles)
                        sortFiles?.let {
                            serviceConfiguration.sortFiles?.let { sortfiles ->
                                it.setSummary(sortfiles.translationForResourceName(activity))
                            }
                        }

                        wifiSettings?.setSummary(serviceConfiguration.qualityAndVideoSummaryWifi())
                        cellularSettings?.setSummary(serviceConfiguration.qualityAndVideoSummaryCellular())

                        clientSideEncryption?.setSummary(serviceConfiguration.clientSideEncryptionStatusString())

                        // The delete-after-transfer value is shown through its translated resource
                        // name, using the application context.
                        deleteAfterTransfer?.setSummary(PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration)?.translationForResourceName(PhotoSyncApp.appContext))

                        (allowOverwrite as CustomSwitchPreference?)?.isChecked = PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true))
                    }
                }
            }
        }
    }
}
