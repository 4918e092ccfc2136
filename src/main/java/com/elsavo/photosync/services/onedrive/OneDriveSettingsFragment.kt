/*
 * Builds and runs the settings screen for one OneDrive service configuration. Which entries appear
 * depends on whether the configuration is connected, and their summaries and switch states are
 * refreshed from the configuration and from PhotoSyncPrefs. Login uses AppAuth: login asks the
 * REST client for an authorization URL, openLoginActivity launches the authorization intent, and
 * oauthLoginContract exchanges the response for an access token. If a disabled earlier
 * configuration exists, the user is asked through previousConfigurationContract whether to take it
 * over. The fragment shares serviceConfiguration with PhotoSyncApp.settingsServiceConfiguration,
 * builds preference objects on defaultScope, posts hierarchy and summary changes to uiScope, and
 * writes edits back to the configuration in onSharedPreferenceChanged.
 */
package com.elsavo.photosync.services.onedrive

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.clientSideEncryptionStatusString
import com.elsavo.extensions.formattedFileSize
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
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.json.JSONObject

/**
 * Listens to shared-preference changes so that edits made on the screen reach
 * serviceConfiguration. The listener is registered in onViewCreated and onResume and removed in
 * onPause.
 */
class OneDriveSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Handles to the entries returned by the helper methods ending in Add. Each stays null until
     * its category has been built, and populateSettings skips any that are null. They are
     * reassigned whenever addEntries rebuilds the screen, for example after a logout.
     */
    var createSubdirectories: CustomPreference? = null
    var destinationFolder: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var memorizeRecentFolder: CustomPreference? = null
    var filenames: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var clientSideEncryption: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null
    var titlePreference: CustomPreference? = null
    /**
     * Read from the fragment arguments in onCreate. When true, callOnResume starts one login and
     * then clears the flag.
     */
    protected var autologin = false
    /**
     * Receives the answer from the existing-configuration dialog opened by
     * showPreviousConfigurationDialog. It is assigned in onCreate, so that dialog can only be
     * started after onCreate has run.
     */
    lateinit var previousConfigurationContract: ActivityResultLauncher<Intent>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the configuration that is already being edited app-wide. Only when none is set is
        // a new, unconfigured one created, and createNewServiceConfiguration publishes it back to
        // PhotoSyncApp.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        if (serviceConfiguration == null) {
            createNewServiceConfiguration()
        }
        // createPreferenceHierarchy returns the existing root unchanged when no activity is
        // attached.
        preferenceScreen = createPreferenceHierarchy()
        val args = arguments
        if (args != null) {
            autologin = args.getBoolean("autologin", false)
        }
        // Both branches delete the disabled configuration and then continue as after a plain
        // login: they hide the progress and start the transfer if the settings activity is
        // initiating one. Only result code 10 first copies the disabled configuration's settings
        // into the current one with takeOverConfiguration.
        previousConfigurationContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == 10) {
                val activity: FragmentActivity? = getActivity()
                if (activity != null) {
                    val currentServiceConfiguration: ServiceConfiguration? =
                        serviceConfiguration
                    if (currentServiceConfiguration != null) {
                        val disabledServiceConfiguration: ServiceConfiguration? =
                            currentServiceConfiguration.disabledConfiguration()
                        if (disabledServiceConfiguration != null) {
                            // The copy is made while the disabled configuration still exists, and
                            // only then is it deleted.
                            currentServiceConfiguration.takeOverConfiguration(
                                disabledServiceConfiguration
                            )
                            disabledServiceConfiguration.delete()
                        }
                        hideProgressAndUpdate()
                        // The cast requires the fragment to be hosted by SettingsActivity; any
                        // other host throws ClassCastException here.
                        val settings: SettingsActivity = activity as SettingsActivity
                        if (settings.isInitiatingTransfer()) {
                            settings.setCurrentServiceConfiguration(currentServiceConfiguration)
                            settings.startTransfer()
                        }
                    }
                }
            } else {
                // Any result code other than 10 drops the earlier configuration without copying
                // anything from it.
                val activity: FragmentActivity? = getActivity()
                if (activity != null) {
                    val currentServiceConfiguration: ServiceConfiguration? =
                        serviceConfiguration
                    if (currentServiceConfiguration != null) {
                        val disabledServiceConfiguration: ServiceConfiguration? =
                            currentServiceConfiguration.disabledConfiguration()
                        if (disabledServiceConfiguration != null) {
                            disabledServiceConfiguration.delete()
                        }
                        hideProgressAndUpdate()
                        val settings: SettingsActivity = activity as SettingsActivity
                        if (settings.isInitiatingTransfer()) {
                            settings.setCurrentServiceConfiguration(currentServiceConfiguration)
                            settings.startTransfer()
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in a property initializer, so during construction, which meets the AndroidX rule
     * that result launchers are registered before the fragment is created. Every path that doesn't
     * reach the token exchange clears isLoginRunning and hides the progress, so the authorize
     * entry can start another login.
     */
    val oauthLoginContract: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            // A RESULT_OK without data can't carry an authorization response, so it is handled
            // like a cancel.
            if (data == null) {
                isLoginRunning = false
                hideProgressAndUpdate()
                return@registerForActivityResult
            }
            // AppAuth returns null here when the intent holds no response. Any error is read
            // separately, and both are recorded in the client's AuthState if it has one.
            val resp = AuthorizationResponse.fromIntent(data)
            if (resp != null) {
                val ex = AuthorizationException.fromIntent(data)
                val oneDriveRESTClient: OneDriveRESTClient =
                    OneDriveRESTClient.getInstance(serviceConfiguration)
                val authState: AuthState? = oneDriveRESTClient.authState
                authState?.update(resp, ex)
                val activity: FragmentActivity? = getActivity()
                if (activity != null) {
                    val currentServiceConfiguration: ServiceConfiguration =
                        serviceConfiguration ?: run {
                            isLoginRunning = false
                            hideProgressAndUpdate()
                            return@registerForActivityResult
                        }
                    // The token request is given the authorization response and reports through
                    // the listener. Both outcomes end the running login.
                    val dropbox: OneDriveRESTClient =
                        OneDriveRESTClient.getInstance(currentServiceConfiguration)
                    dropbox.getAccessToken(
                        resp,
                        object : AbstractPhotoSyncTransferClient.OAuthAccessTokenListener {
                            override fun onReceivedAccessToken() {
                                isLoginRunning = false
                                // When a disabled configuration from an earlier login exists, the
                                // flow continues in previousConfigurationContract after the user
                                // answers, and the progress is hidden there.
                                if (currentServiceConfiguration.disabledConfiguration() != null) {
                                    showPreviousConfigurationDialog()
                                } else {
                                    hideProgressAndUpdate()
                                    val settings: SettingsActivity = activity as SettingsActivity
                                    if (settings.isInitiatingTransfer()) {
                                        settings.setCurrentServiceConfiguration(
                                            currentServiceConfiguration
                                        )
                                        settings.startTransfer()
                                    }
                                }
                            }

                            override fun onReceivedAccessTokenFailed(
                                aStatusCode: Int,
                                aStatusText: String
                            ) {
                                isLoginRunning = false
                                hideProgressAndUpdate()
                            }
                        }
                    )
                } else {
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

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Returns at once when no configuration is set. On success the current configuration is
     * disabled and a new unconfigured one replaces it, so the rebuilt screen shows only the
     * authorize entry. On failure the screen is only refreshed.
     */
    fun logout() {
        val currentServiceConfiguration: ServiceConfiguration = serviceConfiguration ?: return
        val oneDriveRESTClient: OneDriveRESTClient =
            OneDriveRESTClient.getInstance(currentServiceConfiguration)
        oneDriveRESTClient.logout(object : OneDriveRESTClient.LogoutListener {
            override fun onLogoutSuccess() {
                AppPreferences.disableConfiguration(currentServiceConfiguration)
                createNewServiceConfiguration()
                // When root is null the entries are not rebuilt, but populateSettings still runs.
                val screen: PreferenceScreen? = root
                if (screen != null) {
                    addEntries(screen)
                }
                populateSettings()
            }

            override fun onLogoutFailure(aStatusCode: Int, aStatusText: String) {
                hideProgressAndUpdate()
            }
        })
    }

    /**
     * First step of the login chain. The authorization URL that is received leads on to
     * openLoginActivity; failing to get it only hides the progress.
     */
    fun login() {
        val oneDriveRESTClient: OneDriveRESTClient =
            OneDriveRESTClient.getInstance(serviceConfiguration)
        oneDriveRESTClient.getAuthorizationUrl(object : AbstractPhotoSyncTransferClient.OAuthAuthorizationListener {
            override fun onReceivedAuthorizationURL(aAuthorizationUrl: String) {
                openLoginActivity(aAuthorizationUrl)
            }

            override fun onReceiveAuthrorizationURLFailed(aStatusCode: Int, aStatusText: String) {
                hideProgressAndUpdate()
            }
        })
    }

    /**
     * Set just before the authorization intent is launched and cleared by oauthLoginContract or by
     * any failure path. It keeps a second authorization flow from starting while one is open.
     */
    var isLoginRunning = false
    /**
     * Synchronized on the fragment so that two callers can't both pass the isLoginRunning check. A
     * login starts only when none is running and some activity is on top. With no top activity the
     * progress is hidden, while an already running login is left to finish. The intent is built
     * from the client's prepared authRequest by the app's shared AuthorizationService.
     */
    protected fun openLoginActivity(aAuthorizationUrl: String?) {
        synchronized(this) {
            if (!isLoginRunning && PhotoSyncApp.getTopMostActivity() != null) {
                isLoginRunning = true
                val currentServiceConfiguration: ServiceConfiguration =
                    serviceConfiguration ?: run {
                        isLoginRunning = false
                        hideProgressAndUpdate()
                        return
                    }
                val oneDriveRESTClient: OneDriveRESTClient =
                    OneDriveRESTClient.getInstance(
                        currentServiceConfiguration
                    )
                // A null authRequest leaves nothing to launch, so the login ends immediately.
                val authRequest: AuthorizationRequest? = oneDriveRESTClient.authRequest
                if (authRequest != null) {
                    val authIntent: Intent =
                        PhotoSyncApp.authorizationService()
                            .getAuthorizationRequestIntent(authRequest)
                    oauthLoginContract.launch(authIntent)
                } else {
                    isLoginRunning = false
                    hideProgressAndUpdate()
                }
            } else if (!isLoginRunning) {
                hideProgressAndUpdate()
            }
        }
    }

    /**
     * Opens a yes/no dialog through startAlertDialogFor with translated texts. Its result arrives
     * in previousConfigurationContract, where result code 10 takes over the earlier
     * configuration's settings.
     */
    protected fun showPreviousConfigurationDialog() {
        val args = Bundle()
        args.putString("ttitle", R.string.existing_configuration_found.resourceTranslation())
        args.putString(
            "tmessage",
            R.string.existing_configuration_found_description.resourceTranslation()
        )
        args.putString("tnegative", R.string.no.resourceTranslation())
        args.putString("tpositive", R.string.yes.resourceTranslation())
        args.putInt("dialogtype", 3)
        val activity: FragmentActivity? = getActivity()
        if (activity != null) {
            activity.startAlertDialogFor(
                previousConfigurationContract,
                args
            )
        }
    }

    /**
     * Builds a configuration with default values and the localized OneDrive title, marks it
     * unconfigured, saves it, appends it to the service's configurations and saves the service.
     * sortOrder is one more than the current count: with 2 configurations it gets 3. Finally it
     * becomes PhotoSyncApp.settingsServiceConfiguration, so onCreate reuses it on the next start
     * instead of creating another.
     */
    protected fun createNewServiceConfiguration() {
        val title: String = PhotoSyncApp.getAppContext().getResources().getString(R.string.onedrive)
        val sortOrder: Int = service.configurationCount + 1
        // The "name_asc" value in this list is the same fallback that onSharedPreferenceChanged
        // uses for the sort key.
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
            title,
            sortOrder,
            "",
            0,
            "",
            "",
            "",
            ""
        )
        // serviceConfiguration is a nullable property, so it is read into a local before use even
        // though it was just assigned.
        val currentServiceConfiguration: ServiceConfiguration = serviceConfiguration ?: return
        currentServiceConfiguration.isConfigured = false
        currentServiceConfiguration.save()
        service.configurations.add(currentServiceConfiguration)
        service.save()
        PhotoSyncApp.settingsServiceConfiguration = currentServiceConfiguration
    }

    /**
     * Creates a new empty screen as root, fills it and returns it so it can be assigned to
     * preferenceScreen. Without an activity no screen can be created, and the old root is
     * returned.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val context: Context = getActivity() ?: return root
        root = preferenceManager.createPreferenceScreen(context)
        val screen: PreferenceScreen = root ?: return root
        addEntries(screen)
        populateSettings()
        return root
    }

    /**
     * Runs on defaultScope. Preference objects are created there, while each change to the
     * hierarchy is posted to uiScope. The screen is emptied first and then rebuilt according to
     * connection state. A connected configuration gets a logout entry with the account name, the
     * folder and upload categories, and the sort entry. An unconnected one gets only an authorize
     * entry. populateSettings runs last to fill in summaries.
     */
    override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch {
            val activity: FragmentActivity = getActivity() ?: return@launch
            val currentServiceConfiguration: ServiceConfiguration =
                serviceConfiguration ?: return@launch
            uiScope.launch { screen.removeAll() }
            // this shows 'OneDrive Account'
            val category = CustomPreferenceCategory(activity)
            category.setTitle(R.string.onedrive_account)
            uiScope.launch { screen.addPreference(category) }
            if (currentServiceConfiguration.isConfigured) {
                val authorizePreference = CustomActionButtonPreference(activity)
                // The authorize entry uses the same customized key in both states; callOnResume
                // looks it up by that key for autologin.
                authorizePreference.setKey(customizeKey(Companion.PREF_KEY_ONEDRIVE_SERVICE_AUTHORIZE))
                val logoutTitle: String = getResources().getString(R.string.logout_user)
                val oneDriveRESTClient: OneDriveRESTClient =
                    OneDriveRESTClient.getInstance(currentServiceConfiguration)
                // logout_user is used as a format string, and its first placeholder receives the
                // display name from the REST client.
                val text = String.format(logoutTitle, oneDriveRESTClient.getDisplayName())
                authorizePreference.setTitle(text)
                authorizePreference.actionButtonType = 1
                // In the connected branch the button is type 1 and calls logout; in the
                // unconnected branch it is type 0 and calls login.
                authorizePreference.setActionButtonOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        logout()
                    }
                })
                uiScope.launch { screen.addPreference(authorizePreference) }
                targetFolderCategory(screen)
                transferSettingsCategory(screen)
                val viewCategory = CustomPreferenceCategory(activity)
                viewCategory.setTitle(R.string.view_settings)
                uiScope.launch { screen.addPreference(viewCategory) }
                sortFiles = viewSettingsSortFilesAdd(
                    activity,
                    screen,
                    customizeKey(Companion.PREF_KEY_ONEDRIVE_SORT_FILES),
                    currentServiceConfiguration
                )
            } else {
                val authorizePreference = CustomActionButtonPreference(activity)
                authorizePreference.setKey(customizeKey(Companion.PREF_KEY_ONEDRIVE_SERVICE_AUTHORIZE))
                authorizePreference.setTitle(R.string.authorize)
                authorizePreference.actionButtonType = 0
                authorizePreference.setActionButtonOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The connect state and progress message are shown before login, so they
                        // stay visible while the authorization URL is fetched.
                        setConnectButton(authorizePreference)
                        val loggingInTitle: String = getResources().getString(R.string.connecting)
                        showProgress(loggingInTitle)
                        login()
                    }
                })
                uiScope.launch { screen.addPreference(authorizePreference) }
            }
            populateSettings()
        }
    }

    /**
     * Adds the folder category. The memorize-recent-folder entry exists only while selectFolder is
     * true, which is why onSharedPreferenceChanged rebuilds the screen when select-before-transfer
     * changes. The folder browser and subfolder editor are passed to the helpers as fully
     * qualified class names.
     */
    fun targetFolderCategory(screen: PreferenceScreen) {
        val activity: FragmentActivity? = getActivity()
        if (activity != null) {
            val currentServiceConfiguration: ServiceConfiguration? =
                serviceConfiguration
            if (currentServiceConfiguration != null) {
                // Target folder category
                val category = CustomPreferenceCategory(activity)
                category.setTitle(R.string.folder_settings)
                uiScope.launch { screen.addPreference(category) }
                destinationFolder = destinationFolderAdd(
                    activity,
                    screen,
                    customizeKey(Companion.PREF_KEY_ONEDRIVE_DESTINATION_FOLDER),
                    currentServiceConfiguration,
                    "com.elsavo.photosync.services.onedrive.OneDriveFolderBrowserFragment"
                )
                createSubdirectories = createSubdirectoriesAdd(
                    activity,
                    screen,
                    customizeKey(Companion.PREF_KEY_ONEDRIVE_SUBFOLDERS),
                    currentServiceConfiguration,
                    "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment"
                )
                selectBeforeTransfer = selectBeforeTransferAdd(
                    activity,
                    screen,
                    customizeKey(Companion.PREF_KEY_ONEDRIVE_SELECT_BEFORE_TRANSFER),
                    currentServiceConfiguration
                )
                if (currentServiceConfiguration.selectFolder) {
                    memorizeRecentFolder = memorizeRecentFolderAdd(
                        activity,
                        screen,
                        customizeKey(Companion.PREF_KEY_ONEDRIVE_MEMORIZE_RECENT_FOLDER),
                        currentServiceConfiguration
                    )
                }
            }
        }
    }

    /**
     * Adds the upload settings category. The client-side encryption entry is left out when
     * PhotoSyncPrefs.isRelease40 is true; clientSideEncryption then stays null and
     * populateSettings skips it. The delete and overwrite entries use plain names passed through
     * customizeKey, and onSharedPreferenceChanged compares against the same customized name for
     * overwrite.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {
        val activity: FragmentActivity? = getActivity()
        if (activity != null) {
            val currentServiceConfiguration: ServiceConfiguration? =
                serviceConfiguration
            if (currentServiceConfiguration != null) {
                // Filenames category
                val category = CustomPreferenceCategory(activity)
                category.setTitle(R.string.upload_settings)
                uiScope.launch { screen.addPreference(category) }
                filenames = fileNamesAdd(
                    activity,
                    screen,
                    customizeKey(Companion.PREF_KEY_ONEDRIVE_FILE_NAMES),
                    currentServiceConfiguration
                )
                wifiSettings = wifiSettingsAdd(
                    activity,
                    screen,
                    customizeKey(Companion.PREF_KEY_ONEDRIVE_WIFI_SETTINGS),
                    currentServiceConfiguration
                )
                cellularSettings = cellularSettingsAdd(
                    activity,
                    screen,
                    customizeKey(Companion.PREF_KEY_ONEDRIVE_CELLULAR_SETTINGS),
                    currentServiceConfiguration
                )
                if (!PhotoSyncPrefs.isRelease40) {
                    clientSideEncryption = clientSideEncryptionAdd(
                        activity,
                        screen,
                        customizeKey(Companion.PREF_KEY_ONEDRIVE_CLIENT_SIDE_ENCRYPTION_SETTINGS),
                        currentServiceConfiguration
                    )
                }
                deleteAfterTransfer = deleteAfterTransferAdd(
                    activity,
                    screen,
                    customizeKey("pref_key_del_after_transfer"),
                    currentServiceConfiguration
                )
                allowOverwrite = allowOverwriteAdd(
                    activity,
                    screen,
                    customizeKey("pref_key_allow_overwrite"),
                    currentServiceConfiguration
                )
            }
        }
    }

    /**
     * Adds quota and available-space entries. For a connected configuration it asks the REST
     * client for user info and shows both values as formatted sizes.
     */
    fun oneDriveSettingsCategory(screen: PreferenceScreen) {
        val activity: FragmentActivity? = getActivity()
        if (activity != null) {
            val currentServiceConfiguration: ServiceConfiguration? =
                serviceConfiguration
            if (currentServiceConfiguration != null) {
                // Onedrive specific category
                val category = CustomPreferenceCategory(activity)
                category.setTitle(R.string.onedrive_settings)
                uiScope.launch { screen.addPreference(category) }
                val quotaPreference = CustomPreference(activity)
                quotaPreference.setKey(customizeKey(Companion.PREF_KEY_ONEDRIVE_QUOTA))
                quotaPreference.setTitle(R.string.quota)
                uiScope.launch { category.addPreference(quotaPreference) }
                val availablePreference = CustomPreference(activity)
                availablePreference.setKey(customizeKey(Companion.PREF_KEY_ONEDRIVE_AVAILABLE))
                availablePreference.setTitle(R.string.available)
                category.addPreference(availablePreference)
                if (currentServiceConfiguration.isConfigured) {
                    val oneDriveRESTClient: OneDriveRESTClient =
                        OneDriveRESTClient.getInstance(
                            currentServiceConfiguration
                        )
                    oneDriveRESTClient.getUserInfo(
                        object : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
                            override fun onJSONObjectResponseSuccess(json: JSONObject) {
                                uiScope.launch {
                                    val quota: Preference? =
                                        findPreference(customizeKey(Companion.PREF_KEY_ONEDRIVE_QUOTA))
                                    // optLong returns 0 when the key is absent, so a missing value
                                    // shows as a zero size.
                                    val quotaVal = json.optLong("pref-quota")
                                    quota?.setSummary(quotaVal.formattedFileSize())
                                    val available: Preference? =
                                        findPreference(customizeKey(Companion.PREF_KEY_ONEDRIVE_AVAILABLE))
                                    val availableVal = json.optLong("pref-quota-remaining")
                                    available?.setSummary(availableVal.formattedFileSize())
                                }
                            }

                            override fun onJSONObjectResponseFailure(
                                statusCode: Int,
                                aStatusText: String
                            ) {
                                // A 401 answer starts a new login with the connecting progress
                                // shown.
                                if (statusCode == 401) { // Not authorized
                                    val loggingInTitle: String =
                                        getResources().getString(R.string.connecting)
                                    showProgress(loggingInTitle)
                                    login()
                                }
                            }
                        },
                        true
                    )
                }
            }
        }
    }

    /**
     * The listener is registered here and again in onResume; onPause unregisters it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Shared by onResume and backStackChanged. It sets the action bar title by lower-casing the
     * service title and using it as a resource name. It rebuilds the screen unless a progress
     * spinner is showing, and it performs a pending autologin once.
     */
    private fun callOnResume() {
        setActionBar(
            service.title.lowercase().translationForResourceName(),
            true,
            true
        )
        if (!isProgressSpinnerShowing()) {
            val screen: PreferenceScreen? = root
            if (screen != null) {
                addEntries(screen)
            }
            populateSettings()
        }
        if (autologin) {
            // Cleared before logging in, so a later resume or back-stack change doesn't start a
            // second login.
            autologin = false
            setConnectButton(findPreference(customizeKey(Companion.PREF_KEY_ONEDRIVE_SERVICE_AUTHORIZE)))
            val loggingInTitle: String = getResources().getString(R.string.connecting)
            showProgress(loggingInTitle)
            login()
        }
    }

    /**
     * A back-stack change refreshes the screen the same way a resume does, but only when this
     * fragment ends up on top.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    /**
     * Stops listening to preference changes and then writes PhotoSyncPrefs out.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * Maps each changed key back onto serviceConfiguration, comparing keys in their customized
     * form. Select-before-transfer sets selectFolder and rebuilds the screen.
     * Memorize-recent-folder and allow-overwrite are stored per configuration through
     * PhotoSyncPrefs.setPreference. The sort order updates sortFiles and its summary directly. A
     * NumberFormatException raised while reading is caught, so the listener doesn't throw it.
     */
    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        try {
            val activity: FragmentActivity? = getActivity()
            if (activity != null) {
                val currentServiceConfiguration: ServiceConfiguration? =
                    serviceConfiguration
                if (currentServiceConfiguration == null || key == null) {
                    return
                }
                val pref: Preference? = findPreference(key)
                var updateSettings = false
                if (currentServiceConfiguration != null) {
                    if (key == customizeKey(Companion.PREF_KEY_ONEDRIVE_SELECT_BEFORE_TRANSFER)) {
                        val selectBeforeTransferAlso: Boolean =
                            PhotoSyncPrefs.getBoolPreference(key, false)
                        currentServiceConfiguration.selectFolder = selectBeforeTransferAlso
                        updateSettings = true
                    } else if (key == customizeKey(Companion.PREF_KEY_ONEDRIVE_MEMORIZE_RECENT_FOLDER)) {
                        // The default of true matches the fallback that populateSettings uses for
                        // pref_key_memorize_folder.
                        val bool: Boolean = PhotoSyncPrefs.getBoolPreference(key, true)
                        PhotoSyncPrefs.setPreference(
                            currentServiceConfiguration,
                            "pref_key_memorize_folder",
                            bool
                        )
                    } else if (key == customizeKey(Companion.PREF_KEY_ONEDRIVE_SORT_FILES)) {
                        // "name_asc" is used when the key has no stored value.
                        val fileSorting: String = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                        currentServiceConfiguration.sortFiles = fileSorting
                        pref?.setSummary(fileSorting.translationForResourceName(activity))
                    } else if (key == customizeKey("pref_key_allow_overwrite")) {
                        val bool: Boolean = PhotoSyncPrefs.getBoolPreference(key, false)
                        PhotoSyncPrefs.setPreference(
                            currentServiceConfiguration,
                            "pref_key_allow_overwrite",
                            bool
                        )
                    }
                    // Saved after every key that gets past the null checks, including keys not
                    // matched above.
                    currentServiceConfiguration.save()
                    if (updateSettings) {
                        val screen: PreferenceScreen? = root
                        if (screen != null) {
                            addEntries(screen)
                        }
                        populateSettings()
                    }
                }
            }
        } catch (e: NumberFormatException) {
        }
    }

    /**
     * Runs on uiScope and does nothing for an unconfigured configuration. It copies values from
     * serviceConfiguration into the summaries and switches of the entries that exist. Before that,
     * it mirrors selectFolder, the memorize-folder flag and the sort order into their shared
     * preference keys, so the stored values match what the entries show.
     */
    override fun populateSettings() {
        uiScope.launch {
            val activity: FragmentActivity = getActivity() ?: return@launch
            val currentServiceConfiguration: ServiceConfiguration =
                serviceConfiguration ?: return@launch
            if (!currentServiceConfiguration.isConfigured) return@launch
            if (destinationFolder != null) {
                val oneDriveRESTClient: OneDriveRESTClient =
                    OneDriveRESTClient.getInstance(
                        currentServiceConfiguration
                    )
                // The destination folder summary comes from the REST client's stored
                // targetFolderName, not from the configuration.
                val targetFolderName: String? = oneDriveRESTClient.getStringPreference("targetFolderName")
                (destinationFolder as CustomPreference).setSummary(targetFolderName)
            }
            if (createSubdirectories != null) {
                val subfolderDescription =
                    PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(currentServiceConfiguration.subdirectories)
                (createSubdirectories as CustomPreference).setSummary(subfolderDescription)
            }
            PhotoSyncPrefs.setBoolPreference(
                customizeKey(Companion.PREF_KEY_ONEDRIVE_SELECT_BEFORE_TRANSFER),
                currentServiceConfiguration.selectFolder
            )
            // The casts to CustomSwitchPreference require the helper to have returned a switch for
            // these entries.
            if (selectBeforeTransfer != null) {
                (selectBeforeTransfer as CustomSwitchPreference).setChecked(currentServiceConfiguration.selectFolder)
            }
            PhotoSyncPrefs.setBoolPreference(
                customizeKey(Companion.PREF_KEY_ONEDRIVE_MEMORIZE_RECENT_FOLDER),
                PhotoSyncPrefs.getBooleanPreference(
                    serviceConfiguration,
                    "pref_key_memorize_folder",
                    true
                )
            )
            if (memorizeRecentFolder != null) {
                (memorizeRecentFolder as CustomSwitchPreference).setChecked(
                    PhotoSyncPrefs.getBooleanPreference(
                        serviceConfiguration,
                        "pref_key_memorize_folder",
                        true
                    )
                )
            }
            if (filenames != null) {
                val filenamesDescription: String? =
                    PhotoSyncPrefs.getFilenamesSettingDescription(currentServiceConfiguration.filenameType)
                (filenames as CustomPreference).setSummary(filenamesDescription)
            }
            PhotoSyncPrefs.setStringPreference(
                customizeKey(Companion.PREF_KEY_ONEDRIVE_SORT_FILES),
                currentServiceConfiguration.sortFiles
            )
            if (sortFiles != null) {
                (sortFiles as CustomPreference).setSummary(
                    currentServiceConfiguration.sortFiles.translationForResourceName(
                        activity
                    )
                )
            }
            if (wifiSettings != null) {
                (wifiSettings as CustomPreference).setSummary(
                    currentServiceConfiguration.qualityAndVideoSummaryWifi()
                )
            }
            if (cellularSettings != null) {
                (cellularSettings as CustomPreference).setSummary(
                    currentServiceConfiguration.qualityAndVideoSummaryCellular()
                )
            }
            if (clientSideEncryption != null) {
                (clientSideEncryption as CustomPreference).setSummary(
                    currentServiceConfiguration.clientSideEncryptionStatusString()
                )
            }
            // The delete-after-transfer value is a resource name, translated with the application
            // context.
            if (deleteAfterTransfer != null) {
                val deleteAfterTransferValue: String = PhotoSyncPrefs.getDeleteAfterTransfer(currentServiceConfiguration)
                (deleteAfterTransfer as CustomPreference).setSummary(
                    deleteAfterTransferValue.translationForResourceName(PhotoSyncApp.getAppContext())
                )
            }
            if (allowOverwrite != null) {
                // The global pref_key_allow_overwrite value, with a default of true, is passed as
                // the fallback for the per-configuration lookup of the same name.
                val value: Boolean = PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true)
                (allowOverwrite as CustomSwitchPreference).setChecked(
                    PhotoSyncPrefs.getBooleanPreference(
                        serviceConfiguration,
                        "pref_key_allow_overwrite",
                        value
                    )
                )
            }
        }
    }

    /**
     * Base names for the entry keys. Each one is passed through customizeKey before use, so the
     * stored keys are the customized forms.
     */
    companion object {
        private const val TAG = "OneDriveSettingsFragment"
        private const val PREF_KEY_ONEDRIVE_MEMORIZE_RECENT_FOLDER =
            "PREF_KEY_ONEDRIVE_MEMORIZE_RECENT_FOLDER"
        private const val PREF_KEY_ONEDRIVE_SORT_FILES = "PREF_KEY_ONEDRIVE_SORT_FILES"
        private const val PREF_KEY_ONEDRIVE_CLIENT_SIDE_ENCRYPTION_SETTINGS =
            "PREF_KEY_ONEDRIVE_CLIENT_SIDE_ENCRYPTION_SETTINGS"
        private const val PREF_KEY_ONEDRIVE_CELLULAR_SETTINGS =
            "PREF_KEY_ONEDRIVE_CELLULAR_SETTINGS"
        private const val PREF_KEY_ONEDRIVE_WIFI_SETTINGS = "PREF_KEY_ONEDRIVE_WIFI_SETTINGS"
        private const val PREF_KEY_ONEDRIVE_FILE_NAMES = "PREF_KEY_ONEDRIVE_FILE_NAMES"
        private const val PREF_KEY_ONEDRIVE_SELECT_BEFORE_TRANSFER =
            "PREF_KEY_ONEDRIVE_SELECT_BEFORE_TRANSFER"
        var RESOLVE_ONEDRIVE_CONNECTION_REQUEST_CODE: Int = 567
        private const val PREF_KEY_ONEDRIVE_SUBFOLDERS = "PREF_KEY_ONEDRIVE_SUBFOLDERS"
        private const val PREF_KEY_ONEDRIVE_DESTINATION_FOLDER =
            "PREF_KEY_ONEDRIVE_DESTINATION_FOLDER"
        private const val PREF_KEY_ONEDRIVE_AVAILABLE = "PREF_KEY_ONEDRIVE_AVAILABLE"
        private const val PREF_KEY_ONEDRIVE_QUOTA = "PREF_KEY_ONEDRIVE_QUOTA"
        private const val PREF_KEY_ONEDRIVE_SERVICE_AUTHORIZE =
            "PREF_KEY_ONEDRIVE_SERVICE_AUTHORIZE"
    }
}
