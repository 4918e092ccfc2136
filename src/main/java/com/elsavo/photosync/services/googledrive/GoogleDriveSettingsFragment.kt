/*
 * Builds and runs the Google Drive settings screen. It loads or creates the service configuration
 * being edited, lays out preference rows for the account, folder, transfer and view options, and
 * writes edits back into that configuration. login() picks one of two ways to connect. With Play
 * services it requests GET_ACCOUNTS if needed and then opens the Google account picker, whose
 * result feeds an about() request. Without Play services it launches an OAuth authorization
 * intent, whose response is exchanged for an access token. The permission request, dialogs, picker
 * and authorization screen each report back through an ActivityResultLauncher registered during
 * construction or onCreate, and the serviceConfiguration field, mirrored in
 * PhotoSyncApp.settingsServiceConfiguration, is the state the builders and handlers share.
 */
package com.elsavo.photosync.services.googledrive

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.google.android.gms.common.AccountPicker
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.services.drive.model.About
import com.elsavo.extensions.clientSideEncryptionStatusString
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.PlayServicesHelper
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient.ReAuthenticationListener
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import org.apache.log4j.Logger

/**
 * The fragment is also the SharedPreferences change listener, registered from onViewCreated and
 * onResume until onPause, so switches toggled on the screen are copied back into the
 * configuration.
 */
class GoogleDriveSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {

        internal const val TAG = "GoogleDriveSettingsFragment"

        /**
         * Base keys for the rows. Each is passed through customizeKey before use, and the same
         * customized key is what findPreference and onSharedPreferenceChanged compare against.
         */
        private const val PREF_KEY_GOOGLEDRIVE_SERVICE_AUTHORIZE = "PREF_KEY_GOOGLEDRIVE_SERVICE_AUTHORIZE"
        private const val PREF_KEY_GOOGLEDRIVE_IDENTIFIER = "PREF_KEY_GOOGLEDRIVE_IDENTIFIER"
        private const val PREF_KEY_GOOGLEDRIVE_DESTINATION_FOLDER = "PREF_KEY_GOOGLEDRIVE_DESTINATION_FOLDER"
        private const val PREF_KEY_GOOGLEDRIVE_SELECT_BEFORE_TRANSFER = "PREF_KEY_GOOGLEDRIVE_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_GOOGLEDRIVE_FILE_NAMES = "PREF_KEY_GOOGLEDRIVE_FILE_NAMES"
        private const val PREF_KEY_GOOGLEDRIVE_WIFI_SETTINGS = "PREF_KEY_GOOGLEDRIVE_WIFI_SETTINGS"
        private const val PREF_KEY_GOOGLEDRIVE_CELLULAR_SETTINGS = "PREF_KEY_GOOGLEDRIVE_CELLULAR_SETTINGS"
        private const val PREF_KEY_GOOGLEDRIVE_CLIENT_SIDE_ENCRYPTION_SETTINGS = "PREF_KEY_GOOGLEDRIVE_CLIENT_SIDE_ENCRYPTION_SETTINGS"
        private const val PREF_KEY_GOOGLEDRIVE_MEMORIZE_RECENT_FOLDER = "PREF_KEY_GOOGLEDRIVE_MEMORIZE_RECENT_FOLDER"
        private const val PREF_KEY_GOOGLEDRIVE_SUBFOLDERS = "PREF_KEY_GOOGLEDRIVE_SUBFOLDERS"
        private const val PREF_KEY_GOOGLEDRIVE_QUOTA = "PREF_KEY_GOOGLEDRIVE_QUOTA"
        private const val PREF_KEY_GOOGLEDRIVE_AVAILABLE = "PREF_KEY_GOOGLEDRIVE_AVAILABLE"
        private const val PREF_KEY_GOOGLEDRIVE_SORT_FILES = "PREF_KEY_GOOGLEDRIVE_SORT_FILES"

        @JvmField
        var RESOLVE_GOOGLEDRIVE_CONNECTION_REQUEST_CODE = 567
    }

    /**
     * References to rows created by the category builders. Each is reassigned when addEntries
     * rebuilds the screen and may be null, so populateSettings touches them only through safe
     * calls.
     */
    var allowOverwrite: CustomPreference? = null
    /**
     * Read from the "autologin" argument in onCreate and consumed once in callOnResume, which
     * clears it before starting login.
     */
    protected var autologin = false
    /**
     * Listener for the pending re-authentication. handleReAuthentication stores it before
     * launching the intent, because the result callback reads this field rather than receiving the
     * listener.
     */
    private var _reauthListener: ReAuthenticationListener? = null
    /**
     * Set by openLoginActivity just before the OAuth intent is launched, and cleared on every
     * failure branch of oauthLoginContract. While it is true, further openLoginActivity calls do
     * nothing.
     */
    internal var isLoginRunning = false
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var clientSideEncryption: CustomPreference? = null
    var destinationFolder: CustomPreference? = null
    var createSubdirectories: CustomPreference? = null
    var filenames: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var memorizeRecentFolder: CustomPreference? = null
    var sortFiles: CustomPreference? = null

    /**
     * These are assigned in onCreate. Launching any of them before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var accountPickerResultContract: ActivityResultLauncher<Intent>
    lateinit var getAccountsResultContract: ActivityResultLauncher<Intent>
    lateinit var getAccountsPermissionResultContract: ActivityResultLauncher<String>
    lateinit var reAuthenticationResultContract: ActivityResultLauncher<Intent>
    lateinit var previousConfigurationContract: ActivityResultLauncher<Intent>

    /**
     * Registered in the property initializer, during construction, which the Activity Result API
     * allows because registration must happen before the fragment is created. On RESULT_OK with a
     * parsable AuthorizationResponse, it updates the client's authState and asks the client to
     * exchange the response for an access token, reporting to an OAuthLoginListener. That success
     * path leaves isLoginRunning set. Every other outcome clears the flag and refreshes the screen
     * with progress hidden.
     */
    val oauthLoginContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The four fallback branches below cover, from the inside out: no configuration,
                // no activity, no AuthorizationResponse in the intent, and no result intent at
                // all. All four end the same way.
                result.data?.let { dataIntent ->
                    AuthorizationResponse.fromIntent(dataIntent)?.let { authorizationResponse ->
                        val authorizationException = AuthorizationException.fromIntent(dataIntent)
                        // The response and the possible AuthorizationException, which is null when
                        // the intent carries none, are passed together so authState records the
                        // outcome of this round before the token exchange starts.
                        GoogleDriveRESTClient.getInstance(serviceConfiguration).authState?.update(
                            authorizationResponse,
                            authorizationException
                        )
                        activity?.let { activity ->
                            serviceConfiguration?.let { currentServiceConfiguration ->
                                GoogleDriveRESTClient.getInstance(currentServiceConfiguration)
                                    .getAccessToken(
                                        authorizationResponse, OAuthLoginListener(
                                            this,
                                            currentServiceConfiguration,
                                            activity
                                        )
                                    )
                            } ?: run {
                                isLoginRunning = false
                                hideProgressAndUpdate()
                            }
                        } ?: run {
                            isLoginRunning = false
                            hideProgressAndUpdate()
                        }
                    } ?: run {
                        isLoginRunning = false
                        hideProgressAndUpdate()
                    }
                } ?: run {
                    isLoginRunning = false
                    hideProgressAndUpdate()
                }
            } else {
                isLoginRunning = false
                hideProgressAndUpdate()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the configuration already selected app-wide for editing, if there is one.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration

        // createNewServiceConfiguration assigns a value only when service is non-null.
        // serviceConfiguration can therefore still be null afterwards, and addEntries then builds
        // no rows.
        if (serviceConfiguration == null) {
            createNewServiceConfiguration()
        }
        // Must come after the configuration is settled, because addEntries reads
        // serviceConfiguration to decide which rows to build.
        preferenceScreen = createPreferenceHierarchy()

        // Autologin is requested through the "autologin" argument. It is cleared when Play
        // services exist and GET_ACCOUNTS is not granted, so callOnResume will not start login in
        // that state.
        arguments?.let { bundle ->
            autologin = bundle.getBoolean("autologin", false)
            activity?.let { activity ->
                if (PlayServicesHelper.hasGooglePlayServices() && activity.checkSelfPermission(
                        android.Manifest.permission.GET_ACCOUNTS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    autologin = false
                }
            }
        }

        // Reports the result of a re-authentication intent to _reauthListener. RESULT_OK with data
        // calls onReAuthenticationSuccess. RESULT_CANCELED calls onReAuthenticationFailure or,
        // when no listener is stored, shows an error dialog and hides the spinner. Other result
        // codes are ignored. The stored listener is not cleared, so a later result reaches the
        // same listener unless handleReAuthentication replaces it.
        reAuthenticationResultContract =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result: ActivityResult ->
                if (result.resultCode == Activity.RESULT_OK) {
                    if (_reauthListener != null) {
                        result.data?.let { data ->
                            _reauthListener?.let { listener ->
                                listener.onReAuthenticationSuccess(
                                    data,
                                    FirstEmptyAsyncCallListener()
                                )
                            }
                        }
                    }
                } else if (result.resultCode == Activity.RESULT_CANCELED) {
                    _reauthListener?.let { listener ->
                        listener.onReAuthenticationFailure(SecondEmptyAsyncCallListener())
                    } ?: run {
                        // Every dialog in this file is described by the same bundle keys: ttitle,
                        // tmessage, tpositive or tnegative, and dialogtype. This one's result is
                        // routed to emptyResultContract.
                        val bundle = Bundle()
                        bundle.putString("ttitle", resourceTranslation(R.string.error))
                        // error_reauthentication_failed takes the app name as its only format
                        // argument.
                        val message = java.lang.String.format(
                            resources.getString(R.string.error_reauthentication_failed),
                            PhotoSyncPrefs.appName()
                        )
                        bundle.putString("tmessage", message)
                        bundle.putString("tpositive", resourceTranslation(R.string.cancel))
                        bundle.putInt("dialogtype", 2)
                        activity?.let { activity ->
                            activity.startAlertDialogFor(emptyResultContract, bundle)
                        }
                        hideProgress()
                    }
                }
            }

        // Result of the GET_ACCOUNTS request. When granted for a configuration that is not
        // connected yet, the connect flow resumes: the authorize row switches to its connecting
        // state, progress is shown, and login() runs again. With the permission now present,
        // login() reaches the account picker. When denied, an unconnected configuration only hides
        // progress, while a connected one closes the screen.
        getAccountsPermissionResultContract =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { permissionGranted ->
                if (permissionGranted) {
                    if (serviceConfiguration != null && !serviceConfiguration!!.isConfigured) {
                        val authorizePreference =
                            findPreference<Preference>(customizeKey(PREF_KEY_GOOGLEDRIVE_SERVICE_AUTHORIZE))
                        setConnectButton(authorizePreference)
                        val progressText = resources.getString(R.string.connecting)
                        showProgress(progressText)
                        login()
                    }
                } else {
                    // Requires the host activity to be a SettingsActivity; the cast throws
                    // ClassCastException otherwise. With no configuration, a denial does nothing.
                    activity?.let { activity ->
                        if (serviceConfiguration != null) {
                            if (!serviceConfiguration!!.isConfigured) {
                                hideProgress()
                            } else {
                                (activity as SettingsActivity).popOrClose()
                            }
                        }
                    }
                }
            }

        // Receives the result of the permission rationale dialog. Only a result code whose string
        // form is "10" goes on to the system permission request; any other result leaves the flow
        // where it stopped.
        getAccountsResultContract =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result: ActivityResult ->
                if (result.resultCode.toString() == "10") {
                    getAccountsPermissionResultContract.launch(Manifest.permission.GET_ACCOUNTS)
                }
            }

        // Account picker result. On RESULT_OK, the chosen name is handed to the client and saved
        // as the configuration's "pref-username". An about() request is then made, with an
        // AboutResultListener given the configuration, this fragment and the activity. A missing
        // account name is only logged. A non-OK result is logged, and the screen is refreshed with
        // progress hidden.
        accountPickerResultContract =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result: ActivityResult ->
                if (result.resultCode == Activity.RESULT_OK) {
                    result.data?.let { data ->
                        activity?.let { activity ->
                            serviceConfiguration?.let { currentServiceConfiguration ->

                                data.extras?.let { extras ->
                                    extras.getString(AccountManager.KEY_ACCOUNT_NAME)
                                        ?.let { accountName ->
                                            GoogleDriveRESTClient.getInstance(
                                                currentServiceConfiguration
                                            ).setAccountName(
                                                accountName
                                            )
                                            // The name is stored before about() is called, so it
                                            // is persisted whatever that request returns.
                                            PhotoSyncPrefs.setPreference(
                                                currentServiceConfiguration,
                                                "pref-username",
                                                accountName
                                            )
                                            GoogleDriveRESTClient.getInstance(
                                                currentServiceConfiguration
                                            ).about(
                                                AboutResultListener(
                                                    currentServiceConfiguration,
                                                    this,
                                                    activity
                                                )
                                            )
                                        } ?: run {
                                        Logger.getLogger(TAG).error(
                                            PhotoSyncApp.logInfo + "Google Account: Did not get an account name from the account picker"
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Logger.getLogger(TAG)
                        .error(PhotoSyncApp.logInfo + "Google Account Picker ended with an error")
                    hideProgressAndUpdate()
                }
            }

        // A connected configuration opened on a Play services device without GET_ACCOUNTS asks for
        // the permission right away. It goes through the rationale dialog when the system says a
        // rationale should be shown, and otherwise asks directly. A denial then closes the screen
        // through the permission callback, because the configuration counts as connected.
        serviceConfiguration?.let { currentServiceConfiguration ->
            activity?.let { activity ->
                if (currentServiceConfiguration.isConfigured && PlayServicesHelper.hasGooglePlayServices() && activity.checkSelfPermission(
                        Manifest.permission.GET_ACCOUNTS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                        val bundle = Bundle()
                        bundle.putString("ttitle", resourceTranslation(R.string.permission_request))
                        val message = java.lang.String.format(
                            resourceTranslation(R.string.permission_request_get_access),
                            PhotoSyncPrefs.appName()
                        )
                        bundle.putString("tmessage", message)
                        bundle.putString("tpositive", resourceTranslation(R.string.ok))
                        bundle.putInt("dialogtype", 0)
                        activity?.let { activity ->
                            activity.startAlertDialogFor(getAccountsResultContract, bundle)
                        }
                    } else {
                        getAccountsPermissionResultContract.launch(Manifest.permission.GET_ACCOUNTS)
                    }
                }
            }
        }

        // Result of the dialog shown by showPreviousConfigurationDialog. A result code whose
        // string form is "10" runs TakeOverDisabledConfiguration in defaultScope. Any other result
        // deletes whatever disabledConfiguration() returns and refreshes the screen. If
        // SettingsActivity is in the middle of starting a transfer, it is also handed this
        // configuration and the transfer is started.
        previousConfigurationContract =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result: ActivityResult ->
                if (result.resultCode.toString() == "10") {
                    defaultScope.launch {
                        TakeOverDisabledConfiguration(this@GoogleDriveSettingsFragment).run()
                    }
                } else {
                    activity?.let { activity ->
                        serviceConfiguration?.let { currentServiceConfiguration ->
                            currentServiceConfiguration.disabledConfiguration()?.delete()
                            hideProgressAndUpdate()
                            val settingsActivity = activity as SettingsActivity
                            if (settingsActivity.isInitiatingTransfer()) {
                                settingsActivity.setCurrentServiceConfiguration(currentServiceConfiguration)
                                settingsActivity.startTransfer()
                            }
                        }
                    }
                }
            }
    }

    /**
     * Replaces the stored listener even when intent is null. In that case nothing is launched and
     * the previous listener is simply dropped.
     */
    internal fun handleReAuthentication(
        reAuthenticationListener: ReAuthenticationListener?,
        intent: Intent?
    ) {
        _reauthListener = reAuthenticationListener
        intent?.let { intent ->
            reAuthenticationResultContract.launch(intent)
        }
    }

    /**
     * Disconnects the client and disables the current configuration, then creates a fresh
     * unconnected configuration and rebuilds the screen. populateSettings returns at once
     * afterwards, because the new configuration has isConfigured false, so only the account
     * category and the authorize button remain.
     */
    internal fun logout() {
        serviceConfiguration?.let { currentServiceConfiguration ->
            GoogleDriveRESTClient.getInstance(currentServiceConfiguration).disconnect()
            AppPreferences.disableConfiguration(currentServiceConfiguration)
        }
        createNewServiceConfiguration()
        root?.let { root ->
            addEntries(root)
        }
        populateSettings()
    }

    /**
     * Asks whether an existing configuration should be used. The answer arrives in
     * previousConfigurationContract, and the yes and no labels come from the tpositive and
     * tnegative keys.
     */
    internal fun showPreviousConfigurationDialog() {
        val bundle = Bundle()
        bundle.putString(
            "ttitle",
            resourceTranslation(R.string.existing_configuration_found)
        )
        bundle.putString(
            "tmessage",
            resourceTranslation(R.string.existing_configuration_found_description)
        )
        bundle.putString("tnegative", resourceTranslation(R.string.no))
        bundle.putString("tpositive", resourceTranslation(R.string.yes))
        bundle.putInt("dialogtype", 3)
        activity?.let { activity ->
            activity.startAlertDialogFor(previousConfigurationContract, bundle)
        }

    }

    /**
     * Starts the OAuth authorization flow used when Play services are absent. The synchronized
     * block makes the check of isLoginRunning and its setting a single step, so two overlapping
     * calls cannot both launch the intent. Nothing happens if a login is already running, if there
     * is no top-most activity or no configuration, or if the client has no authRequest.
     */
    protected fun openLoginActivity() {
        synchronized(this) {
            if (!isLoginRunning && PhotoSyncApp.topMostActivity != null) {
                serviceConfiguration?.let { currentServiceConfiguration ->
                    GoogleDriveRESTClient.getInstance(currentServiceConfiguration).authRequest?.let { authRequest ->
                        PhotoSyncApp.authorizationService()
                            .getAuthorizationRequestIntent(authRequest).let { oauthRequestIntent ->
                                isLoginRunning = true
                                oauthLoginContract.launch(oauthRequestIntent)
                            }
                    }
                }
            }
        }
    }

    /**
     * Chooses how to connect. With Play services but no GET_ACCOUNTS, it requests the permission
     * directly, unless a rationale should be shown, in which case a dialog comes first and its
     * result leads to the request. With the permission, it opens the account picker. Without Play
     * services it falls back to openLoginActivity. Nothing happens when there is no activity or
     * configuration.
     */
    internal fun login() {
        activity?.let { activity ->
            serviceConfiguration?.let {
                if (PlayServicesHelper.hasGooglePlayServices()) {
                    if (activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                            getAccountsPermissionResultContract.launch(Manifest.permission.GET_ACCOUNTS)
                        } else {
                            val bundle = Bundle()
                            bundle.putString(
                                "ttitle",
                                resourceTranslation(R.string.permission_request)
                            )
                            val message = java.lang.String.format(
                                resourceTranslation(R.string.permission_request_get_access),
                                PhotoSyncPrefs.appName()
                            )
                            bundle.putString("tmessage", message)
                            bundle.putString("tpositive", resourceTranslation(R.string.ok))
                            bundle.putInt("dialogtype", 0)
                            activity?.let { activity ->
                                activity.startAlertDialogFor(getAccountsResultContract, bundle)
                            }
                        }
                    } else {
                        // The picker is limited to accounts of type "com.google", and the chosen
                        // account returns to accountPickerResultContract.
                        val accountChooserOptions =
                            AccountPicker.AccountChooserOptions.Builder().setAllowableAccountsTypes(
                                listOf("com.google")
                            ).build()
                        val intent = AccountPicker.newChooseAccountIntent(accountChooserOptions)
                        accountPickerResultContract.launch(intent)
                    }
                } else {
                    openLoginActivity()
                }
            }
        }
    }

    /**
     * Creates, saves and registers a new unconnected configuration for the current service, and
     * makes it the app-wide settings configuration. Its count is one more than the service's
     * configurationCount, so a count of 2 gives the new configuration 3. When service is null,
     * nothing is created and serviceConfiguration keeps its previous value.
     */
    protected fun createNewServiceConfiguration() {
        val serviceName = PhotoSyncApp.appContext.resources.getString(R.string.googledrive)
        service?.let { service ->
            val configurationCount = service.configurationCount + 1
            // Positional constructor call. The arguments must follow ServiceConfiguration's
            // parameter order exactly, because swapping two values of the same type still
            // compiles.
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
                serviceName,
                configurationCount,
                "",
                0,
                "",
                "",
                "",
                "",
                false
            )
            // isConfigured is forced to false so that addEntries shows only the authorize row. The
            // configuration is saved before it is added to the service and the service is saved.
            serviceConfiguration?.let { serviceConfiguration ->
                serviceConfiguration.isConfigured = false
                serviceConfiguration.save()
                service.configurations.add(serviceConfiguration)
                service.save()
                PhotoSyncApp.settingsServiceConfiguration = serviceConfiguration
            }
        }
    }

    /**
     * Creates a fresh root screen and fills it. Because addEntries works through coroutines, the
     * screen returned to onCreate may still be empty, and rows appear as the posted UI tasks run.
     * Without an activity, the existing root is returned, possibly null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let { activity ->
            root = preferenceManager.createPreferenceScreen(activity)
            root?.let { root ->
                addEntries(root)
            }
        }
        return root
    }

    /**
     * Rebuilds every row for the current configuration. The work runs inside defaultScope, and
     * each change to the screen is posted through uiScope.launch, with the clearing posted first.
     * A connected configuration gets an account row with a logout button, plus the folder,
     * transfer and view categories. An unconnected one gets only the account category and an
     * authorize button wired to ConnectClickListener.
     */
    override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch {
            activity?.let { activity ->
                serviceConfiguration?.let { configuration ->
                    uiScope.launch {
                        clearPreferences(screen)
                    }

                    val googlecloudCategory = CustomPreferenceCategory(activity)
                    googlecloudCategory.setTitle(R.string.googledrive_account)
                    uiScope.launch {
                        addAccountCategory(screen, googlecloudCategory)
                    }

                    if (configuration.isConfigured) {
                        val logoutPreference = CustomActionButtonPreference(activity)
                        logoutPreference.key = customizeKey(PREF_KEY_GOOGLEDRIVE_SERVICE_AUTHORIZE)
                        // The logout title uses the client's "pref-displayname" when it is
                        // non-empty and falls back to "pref-username" otherwise. An empty display
                        // name therefore shows the account name.
                        val box = GoogleDriveRESTClient.getInstance(configuration).getStringPreference(
                            "pref-displayname",
                            ""
                        ).length > 0
                        val useBoxEmail = box
                        val displayName =
                            if (useBoxEmail) GoogleDriveRESTClient.getInstance(configuration).getStringPreference(
                                "pref-displayname"
                            ) else GoogleDriveRESTClient.getInstance(configuration).getStringPreference(
                                "pref-username"
                            )
                        val string = resources.getString(R.string.logout_user)
                        // logout_user is a format string that takes the chosen name.
                        logoutPreference.title = java.lang.String.format(string, displayName)
                        logoutPreference.actionButtonType = 1
                        logoutPreference.setActionButtonOnClickClistener(LogoutClickListener(this@GoogleDriveSettingsFragment))
                        uiScope.launch {
                            addLogButton(screen, logoutPreference)
                        }

                        targetFolderCategory(screen)

                        transferSettingsCategory(screen)

                        val viewSettingsCategory = CustomPreferenceCategory(activity)
                        viewSettingsCategory.setTitle(R.string.view_settings)
                        uiScope.launch {
                            addViewCategory(screen, viewSettingsCategory)
                        }
                        // Kept in a field so populateSettings can set its summary from the
                        // configuration's sortFiles.
                        sortFiles = viewSettingsSortFilesAdd(
                            activity, screen, customizeKey(
                                PREF_KEY_GOOGLEDRIVE_SORT_FILES
                            ), configuration
                        )

                    } else {
                        val authorizePreference = CustomActionButtonPreference(activity)
                        authorizePreference.key = customizeKey(PREF_KEY_GOOGLEDRIVE_SERVICE_AUTHORIZE)
                        authorizePreference.setTitle(R.string.authorize)
                        authorizePreference.actionButtonType = 0
                        authorizePreference.setActionButtonOnClickClistener(ConnectClickListener(this@GoogleDriveSettingsFragment, authorizePreference))
                        uiScope.launch {
                            showLogButton(screen, authorizePreference)
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the configuration's current values into the rows. It runs in uiScope and returns at
     * once for an unconnected configuration, whose detail rows are not built. Each switch is set
     * twice: its customized key in PhotoSyncPrefs gets the configuration value, and the widget is
     * checked to match. Rows that have not been built are skipped through safe calls.
     */
    override fun populateSettings() {
        uiScope.launch {
            activity?.let { activity ->
                serviceConfiguration?.let { serviceConfiguration ->
                    if (!serviceConfiguration.isConfigured) {
                        return@launch
                    }

                    // The destination summary is the stored target folder name, read from the
                    // client's "pref-targetfoldername".
                    destinationFolder?.setSummary(
                        GoogleDriveRESTClient.getInstance(serviceConfiguration).getStringPreference(
                            "pref-targetfoldername"
                        )
                    )

                    createSubdirectories?.let { createSubdirectories ->
                        createSubdirectories.setSummary(
                            PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(
                                serviceConfiguration.subdirectories
                            )
                        )
                    }

                    PhotoSyncPrefs.setBoolPreference(
                        customizeKey(
                            PREF_KEY_GOOGLEDRIVE_SELECT_BEFORE_TRANSFER
                        ),
                        serviceConfiguration.selectFolder
                    )
                    (selectBeforeTransfer as CustomSwitchPreference?)?.setChecked(
                        serviceConfiguration.selectFolder
                    )

                    // The memorize switch follows the per-configuration
                    // "pref_key_memorize_folder", which defaults to true when unset.
                    PhotoSyncPrefs.setBoolPreference(
                        customizeKey(
                            PREF_KEY_GOOGLEDRIVE_MEMORIZE_RECENT_FOLDER
                        ),
                        PhotoSyncPrefs.getBooleanPreference(
                            serviceConfiguration,
                            "pref_key_memorize_folder",
                            true
                        )
                    )
                    (memorizeRecentFolder as CustomSwitchPreference?)?.setChecked(
                        PhotoSyncPrefs.getBooleanPreference(
                            serviceConfiguration,
                            "pref_key_memorize_folder",
                            true
                        )
                    )

                    // The filename summary is a description chosen by the configuration's
                    // filenameType.
                    filenames?.setSummary(
                        PhotoSyncPrefs.getFilenamesSettingDescription(
                            serviceConfiguration.filenameType
                        )
                    )

                    // Mirrors sortFiles into the row's key. The summary is the translation looked
                    // up by the stored value, so "name_asc" shows the text for that resource name.
                    PhotoSyncPrefs.setStringPreference(customizeKey(
                        PREF_KEY_GOOGLEDRIVE_SORT_FILES), serviceConfiguration.sortFiles
                    )
                    sortFiles?.setSummary(
                        translationForResourceName(
                            serviceConfiguration.sortFiles, activity
                        )
                    )

                    wifiSettings?.setSummary(qualityAndVideoSummaryWifi(serviceConfiguration))
                    cellularSettings?.setSummary(qualityAndVideoSummaryCellular(serviceConfiguration))
                    clientSideEncryption?.setSummary(clientSideEncryptionStatusString(serviceConfiguration))

                    // The delete-after-transfer value is a resource name, translated here through
                    // the application context. The overwrite switch below uses the
                    // per-configuration value, or the global "pref_key_allow_overwrite" when that
                    // is unset, defaulting to true.
                    deleteAfterTransfer?.setSummary(
                        translationForResourceName(
                            PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration),
                            PhotoSyncApp.appContext
                        )
                    )

                    (allowOverwrite as CustomSwitchPreference?)?.setChecked(
                        PhotoSyncPrefs.getBooleanPreference(
                            serviceConfiguration,
                            "pref_key_allow_overwrite",
                            PhotoSyncPrefs.getBoolPreference(
                                "pref_key_allow_overwrite",
                                true
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Adds the folder category: a destination row opening GoogleDriveFolderBrowserFragment, a
     * subfolder row, and the select-before-transfer switch. The fragment classes are named by
     * string literals, which renaming those classes will not update. The memorize switch is added
     * only while selectFolder is true; otherwise memorizeRecentFolder keeps what it last referred
     * to.
     */
    fun targetFolderCategory(screen: PreferenceScreen) {
        activity?.let { activity ->
            serviceConfiguration?.let { serviceConfiguration ->
                val targetFolderSettingsCategory = CustomPreferenceCategory(activity)
                targetFolderSettingsCategory.setTitle(R.string.folder_settings)
                uiScope.launch {
                    targetFolderCategoryTitle(screen, targetFolderSettingsCategory)
                }

                destinationFolder = destinationFolderAdd(
                    activity, screen, customizeKey(
                        PREF_KEY_GOOGLEDRIVE_DESTINATION_FOLDER
                    ), serviceConfiguration, "com.elsavo.photosync.services.googledrive.GoogleDriveFolderBrowserFragment"
                )
                createSubdirectories = createSubdirectoriesAdd(activity, screen, customizeKey(
                    PREF_KEY_GOOGLEDRIVE_SUBFOLDERS
                ), serviceConfiguration, "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment")
                selectBeforeTransfer = selectBeforeTransferAdd(
                    activity, screen, customizeKey(
                        PREF_KEY_GOOGLEDRIVE_SELECT_BEFORE_TRANSFER
                    ), serviceConfiguration
                )

                // Toggling select-before-transfer triggers a rebuild in onSharedPreferenceChanged,
                // which is how this switch appears or disappears.
                if (serviceConfiguration.selectFolder) {
                    memorizeRecentFolder = memorizeRecentFolderAdd(
                        activity, screen, customizeKey(
                            PREF_KEY_GOOGLEDRIVE_MEMORIZE_RECENT_FOLDER
                        ), serviceConfiguration
                    )
                }
            }
        }
    }

    /**
     * Adds the upload rows in a fixed order. The client-side encryption row is added only when
     * PhotoSyncPrefs.isRelease40 is false, and clientSideEncryption is left as it was otherwise.
     * The overwrite row's key is customizeKey("pref_key_allow_overwrite"), the same call
     * onSharedPreferenceChanged matches against.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {
        activity?.let { activity ->
            serviceConfiguration?.let { serviceConfiguration ->
                val transferSettingsCategory = CustomPreferenceCategory(activity)
                transferSettingsCategory.setTitle(R.string.upload_settings)
                uiScope.launch {
                    transferSettingsCategoryTitle(screen, transferSettingsCategory)
                }

                filenames = fileNamesAdd(
                    activity, screen, customizeKey(
                        PREF_KEY_GOOGLEDRIVE_FILE_NAMES
                    ), serviceConfiguration
                )
                wifiSettings = wifiSettingsAdd(
                    activity, screen, customizeKey(
                        PREF_KEY_GOOGLEDRIVE_WIFI_SETTINGS
                    ), serviceConfiguration
                )
                cellularSettings = cellularSettingsAdd(
                    activity, screen, customizeKey(
                        PREF_KEY_GOOGLEDRIVE_CELLULAR_SETTINGS
                    ), serviceConfiguration
                )
                if (!PhotoSyncPrefs.isRelease40) {
                    clientSideEncryption = clientSideEncryptionAdd(
                        activity, screen, customizeKey(
                            PREF_KEY_GOOGLEDRIVE_CLIENT_SIDE_ENCRYPTION_SETTINGS
                        ), serviceConfiguration
                    )
                }
                deleteAfterTransfer = deleteAfterTransferAdd(
                    activity, screen, customizeKey(
                        "pref_key_del_after_transfer"
                    ), serviceConfiguration
                )
                allowOverwrite = allowOverwriteAdd(
                    activity, screen, customizeKey(
                        "pref_key_allow_overwrite"
                    ), serviceConfiguration
                )
            }
        }
    }

    /**
     * Adds quota and available-space rows and, for a connected configuration, fills them from an
     * about() request. A null storage limit gives both rows unlimited summaries; otherwise the
     * limit and the About data set the summaries. A failure that carries a
     * UserRecoverableAuthIOException with an intent starts re-authentication. Any other failure
     * leaves both rows without summaries.
     */
    fun googleDriveSettingsCategory(screen: PreferenceScreen) {
       activity?.let { activity ->
           serviceConfiguration?.let { serviceConfiguration ->
               val googlecloudSettingsCategory = CustomPreferenceCategory(activity)
               googlecloudSettingsCategory.setTitle(R.string.googledrive_settings)
               uiScope.launch {
                   addGoogleDriveCategory(screen, googlecloudSettingsCategory)
               }

               val quotaPref = CustomPreference(activity)
               quotaPref.key = customizeKey(PREF_KEY_GOOGLEDRIVE_QUOTA)
               quotaPref.setTitle(R.string.quota)
               uiScope.launch {
                   addQuota(screen, quotaPref)
               }

               val availablePref = CustomPreference(activity)
               availablePref.key = customizeKey(PREF_KEY_GOOGLEDRIVE_AVAILABLE)
               availablePref.setTitle(R.string.available)
               uiScope.launch {
                   addAvailable(screen, availablePref)
               }

               if (serviceConfiguration.isConfigured) {
                   GoogleDriveRESTClient.getInstance(serviceConfiguration).about(object : GoogleDriveRESTClient.GoogleDriveAboutListener {
                       override fun onAboutSuccess(about: About) {
                           val quotaLimit = about.storageQuota.limit
                           // Rows are found again by key when the response arrives, so the summary
                           // goes to whichever row holds that key at that moment.
                           findPreference<Preference>(customizeKey(
                               PREF_KEY_GOOGLEDRIVE_QUOTA))?.let { pref ->
                               quotaLimit?.let { limit ->
                                   uiScope.launch {
                                       setLimitSummary(pref, limit)
                                   }
                               } ?: run {
                                   uiScope.launch {
                                       UnlimitedSummaryUpdate(pref).update()
                                   }
                               }
                           }
                           findPreference<Preference>(customizeKey(
                               PREF_KEY_GOOGLEDRIVE_AVAILABLE))?.let { pref ->
                               quotaLimit?.let { limit ->
                                   uiScope.launch {
                                       AvailableSpaceSummaryUpdate(pref, limit, about).update()
                                   }
                               } ?: run {
                                   uiScope.launch {
                                       AvailableUnlimitedSummaryUpdate(pref).update()
                                   }
                               }
                           }
                       }

                       // Without an exception or an intent there is nothing to launch, so the
                       // failure is dropped.
                       override fun onAboutFailure(userRecoverableAuthIOException: UserRecoverableAuthIOException?) {
                           userRecoverableAuthIOException?.let { exception ->
                               exception.intent?.let { intent ->
                                   handleReAuthentication(
                                       ReauthenticationListener(this@GoogleDriveSettingsFragment),
                                       exception.intent
                                   )
                               }
                           }
                       }
                   })
               }
           }
        }
    }

    /**
     * Starts listening for preference changes once the view exists, then fills in the rows.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.let { preferenceScreen ->
            preferenceScreen.sharedPreferences?.let { sharedPreferences ->
                sharedPreferences.registerOnSharedPreferenceChangeListener(this)
            }
        }
        populateSettings()
    }

    /**
     * Refresh shared by onResume and by returning to the top of the back stack. The rebuild is
     * skipped while the progress spinner shows, so a connect in progress keeps its current rows.
     * Autologin fires once: it is cleared before login() so that later resumes do not start
     * another.
     */
    private fun callOnResume() {
        // The action bar title is the translation looked up by the lowercased service title.
        setActionBar(
            translationForResourceName(service.title.lowercase()), true, true
        )
        if (!this.isProgressSpinnerShowing) {
            root?.let { root ->
                addEntries(root)
            }
            populateSettings()
        }

        if (autologin) {
            autologin = false
            val authorizePreference = findPreference<Preference>(
                customizeKey(PREF_KEY_GOOGLEDRIVE_SERVICE_AUTHORIZE)
            )
            // Follows the same steps as the permission-granted path: connecting state on the
            // authorize row, then progress text, then login.
            setConnectButton(authorizePreference)
            val progressText = resources.getString(R.string.connecting)
            showProgress(progressText)
            login()
        }
    }

    /**
     * Refreshes only when this fragment has become the top entry again.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    /**
     * Registered here as well as in onViewCreated, because onPause unregisters the listener and a
     * resumed fragment gets no new onViewCreated.
     */
    override fun onResume() {
        super.onResume()
        preferenceScreen?.let { preferenceScreen ->
            preferenceScreen.sharedPreferences?.let { sharedPreferences ->
                sharedPreferences.registerOnSharedPreferenceChangeListener(this)
            }
        }
        callOnResume()
    }

    /**
     * Stops listening while paused and persists PhotoSyncPrefs.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.let { preferenceScreen ->
            preferenceScreen.sharedPreferences?.let { sharedPreferences ->
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            }
        }
        PhotoSyncPrefs.save()
    }

    /**
     * Writes changes made on the screen back into the configuration. Select-before-transfer sets
     * selectFolder and triggers a rebuild. Memorize and overwrite are copied into
     * per-configuration preferences. Sort order updates sortFiles and the row summary. The
     * configuration is saved for any non-null key, matched or not, and a NumberFormatException
     * raised during handling is caught, leaving the later steps undone.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            activity?.let { activity ->
                var addEntriesAgain = false
                if (serviceConfiguration != null && key != null) {
                    val preference = findPreference<Preference>(key)
                    val currentServiceConfiguration = serviceConfiguration
                    if (currentServiceConfiguration != null) {
                        if (key == customizeKey(PREF_KEY_GOOGLEDRIVE_SELECT_BEFORE_TRANSFER)) {
                            // Defaults to false when the key has no stored value. The rebuild then
                            // adds or removes the memorize switch.
                            currentServiceConfiguration.selectFolder = PhotoSyncPrefs.getBoolPreference(key, false)
                            addEntriesAgain = true
                        } else if (key == customizeKey(PREF_KEY_GOOGLEDRIVE_MEMORIZE_RECENT_FOLDER)) {
                            PhotoSyncPrefs.setPreference(
                                currentServiceConfiguration,
                                "pref_key_memorize_folder",
                                PhotoSyncPrefs.getBoolPreference(
                                    key,
                                    true
                                )
                            )
                        } else if (key == customizeKey(PREF_KEY_GOOGLEDRIVE_SORT_FILES)) {
                            // Falls back to "name_asc" when unset. A stored "name_asc" becomes
                            // sortFiles, and its translation becomes the row summary.
                            val sortFiles = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                            currentServiceConfiguration.sortFiles = sortFiles
                            preference?.setSummary(
                                translationForResourceName(sortFiles, activity)
                            )
                        } else if (key == customizeKey("pref_key_allow_overwrite")) {
                            PhotoSyncPrefs.setPreference(
                                currentServiceConfiguration,
                                "pref_key_allow_overwrite",
                                PhotoSyncPrefs.getBoolPreference(key, false)
                            )
                        }
                        // The save comes before any rebuild, and populateSettings then copies the
                        // updated selectFolder back into the switch.
                        currentServiceConfiguration.save()
                        if (addEntriesAgain) {
                            root?.let { root ->
                                addEntries(root)
                            }
                            populateSettings()
                        }
                    }
                }
            }
        } catch (e: NumberFormatException) {
        }
    }
}
