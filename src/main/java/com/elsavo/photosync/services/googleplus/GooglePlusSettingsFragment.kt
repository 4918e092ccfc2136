/*
 * Builds and maintains the settings screen for one Google Photos service configuration: connecting
 * an account, disconnecting it, and editing its upload and view options. onCreate resolves or
 * creates the ServiceConfiguration, builds the preference tree and registers every activity-result
 * launcher; androidx requires launchers to be registered before the fragment is created, which is
 * why they are registered in onCreate or in a property initializer. Login takes one of two paths.
 * With Play Services, it uses the GET_ACCOUNTS permission, AccountPicker and
 * AccountManager.getAuthToken (handled by OnTokenAcquired). Without them, it uses an AppAuth
 * browser flow (openLoginActivity and oauthLoginContract). addEntries builds preferences from the
 * configuration, populateSettings copies configuration values into them, and
 * onSharedPreferenceChanged writes user edits back and saves.
 */
package com.elsavo.photosync.services.googleplus

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.google.android.gms.common.AccountPicker
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.PlayServicesHelper
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference
import kotlinx.coroutines.launch
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationResponse
import org.apache.log4j.Logger
import java.util.Locale

/**
 * Acts as its own SharedPreferences listener: it is registered in onViewCreated and onResume and
 * unregistered in onPause, so edits made while paused are not copied into the configuration.
 */
class GooglePlusSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set only by the account picker callback, and only for accounts of type "com.google".
     * authenticateResultContract reuses it when it repeats the token request.
     */
    var selectedAccount: Account? = null
    /**
     * Passed to getAccessToken in OnTokenAcquired, which falls back to "default" when this is
     * null.
     */
    var selectedAccountName: String? = null
    /**
     * Obtained in onCreate only while an activity is attached. If it is null,
     * authenticateResultContract skips the repeated token request without any message.
     */
    var am: AccountManager? = null
    var list: List<Account>? = null
    /**
     * These preference fields are assigned when targetFolderCategory and transferSettingsCategory
     * build the screen for a configured service. They stay null otherwise, and populateSettings
     * skips each null one.
     */
    var destinationFolder: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var filenames: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null
    var titlePreference: CustomPreference? = null
    var nameAsDescription: CustomPreference? = null
    /**
     * Each launcher pairs with one dialog, permission request or external activity. Its callback
     * decides the next step of the login or configuration flow.
     */
    lateinit var previousConfigurationContract : ActivityResultLauncher<Intent>
    lateinit var getAccountsPermissionResultContract : ActivityResultLauncher<String>
    lateinit var getAccountsResultContract : ActivityResultLauncher<Intent>
    lateinit var authenticateResultContract : ActivityResultLauncher<Intent>
    lateinit var accountPickerResultContract : ActivityResultLauncher<Intent>

    /**
     * Read from the "autologin" fragment argument and consumed once in callOnResume, which starts
     * login() and then clears it.
     */
    protected var autologin = false
    /**
     * Guards openLoginActivity so that a second authorization intent is not launched while one is
     * pending. Every failure path of oauthLoginContract clears it.
     */
    var isLoginRunning: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the configuration that the app currently holds for settings. When there is none,
        // createNewServiceConfiguration makes one and also registers it with PhotoSyncApp.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (serviceConfiguration == null) {
            createNewServiceConfiguration()
        }
        // Builds the tree now if an activity is available. It is built again below, after the
        // AccountManager is fetched.
        preferenceScreen = createPreferenceHierarchy()
        allowDividerAfterLastItem = false

        // Captured so the launcher lambdas below can reach fragment members unambiguously.
        val parentThis = this
        accountPickerResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A cancelled or failed picker ends the login attempt: the error is logged and the
            // progress is hidden.
            if (it.resultCode != Activity.RESULT_OK) {
                Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Google Account Picker ended with an error")
                parentThis.hideProgressAndUpdate()
                return@registerForActivityResult
            }
            // Cleared first, so a previously picked account is never reused when the new result
            // lacks data.
            selectedAccount = null
            // An account is accepted only when both the name and the type extras exist and the
            // type is "com.google". In any other case selectedAccount stays null and the branch
            // below hides the progress.
            it.data?.let { data ->
                val accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) ?: return@let
                accountName.let { accounttype ->
                    val accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE) ?: return@let
                    if (accountType == "com.google") {
                        selectedAccount = Account(accountName, accountType)
                    }
                }
            }
            selectedAccount?.let { acc ->
                selectedAccountName = acc.name
                // The token request runs on networkScope, keeping AccountManager work off the UI
                // scope.
                parentThis.networkScope.launch {
                    requestAuthToken(parentThis)
                } ?: run {
                    parentThis.hideProgressAndUpdate()
                }
                return@registerForActivityResult
            } ?: run {
                parentThis.hideProgressAndUpdate()
                return@registerForActivityResult
            }
        }

        // Permission result. When it is granted and the service is not yet configured, login()
        // runs again, and because the permission is now held it reaches the account picker branch.
        // A denial hides the progress on an unconfigured service, and on an already configured one
        // it leaves the settings screen through popOrClose.
        getAccountsPermissionResultContract = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) {
                parentThis.serviceConfiguration?.let { serviceConfig ->
                    if (!serviceConfig.isConfigured) {
                        parentThis.connectButton = parentThis.findPreference<Preference>(parentThis.customizeKey(PREF_KEY_GOOGLEPLUS_SERVICE_AUTHORIZE))
                        val msg = parentThis.resources.getString(R.string.connecting)
                        parentThis.showProgress(msg)
                        parentThis.login()
                        return@registerForActivityResult
                    } else {
                        return@registerForActivityResult
                    }
                } ?: run {
                    return@registerForActivityResult
                }
            } else {
                if (activity != null) {
                    parentThis.serviceConfiguration?.let {
                        if (!it.isConfigured) {
                            parentThis.hideProgress()
                            return@registerForActivityResult
                        } else {
                            (parentThis.activity as SettingsActivity).popOrClose()
                            return@registerForActivityResult
                        }
                    } ?: kotlin.run {
                        return@registerForActivityResult
                    }
                } else {
                    return@registerForActivityResult
                }
            }
        }

        getAccountsResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Only the result code 10 from the rationale dialog goes on to the system permission
            // request. Any other code ends here and changes nothing.
            if (it.resultCode == 10) {
                parentThis.getAccountsPermissionResultContract.launch(Manifest.permission.GET_ACCOUNTS)
            }
        }

        // Runs after the user has dealt with the consent intent that OnTokenAcquired launched. On
        // RESULT_OK it repeats getAuthToken for the same account and the same scopes: the photo
        // library scope and the email scope. The new result goes back through OnTokenAcquired.
        authenticateResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                activity?.let { act ->
                    am?.getAuthToken(
                        selectedAccount,
                        "oauth2:https://www.googleapis.com/auth/photoslibrary https://www.googleapis.com/auth/userinfo.email",
                        null,
                        act,
                        OnTokenAcquired(),
                        null
                    )
                }
            } else {
                parentThis.hideProgressAndUpdate()
            }
        }

        // Every step below needs the activity, both for the AccountManager and for permission
        // checks.
        activity?.let { act ->
            am = act.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
            preferenceScreen = createPreferenceHierarchy()
            arguments?.let { args ->
                autologin = args.getBoolean("autologin", false)
                // Automatic login is turned off when the account path would first need the
                // GET_ACCOUNTS permission. In that case the permission request below takes over.
                if (PlayServicesHelper.hasGooglePlayServices() && act.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    autologin = false
                }
            }
            // A service that is already configured, on a device with Play Services, asks for the
            // missing permission as soon as the fragment is created. It shows a rationale dialog
            // when Android recommends one, and otherwise requests the permission directly. This
            // relies on serviceConfiguration having been set at the top of onCreate.
            if (serviceConfiguration!!.isConfigured && PlayServicesHelper.hasGooglePlayServices() && act.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                    // The dialog's result is delivered to getAccountsResultContract, which then
                    // launches the actual permission request.
                    val alertBundle = Bundle()
                    alertBundle.putString("ttitle", R.string.permission_request.resourceTranslation())
                    alertBundle.putString("tmessage", String.format(R.string.permission_request_get_access.resourceTranslation(), PhotoSyncPrefs.appName()))
                    alertBundle.putString("tpositive", R.string.ok.resourceTranslation())
                    alertBundle.putInt("dialogtype", 0)
                    activity?.let {
                        it.startAlertDialogFor(getAccountsResultContract, alertBundle)
                    }
                } else {
                    getAccountsPermissionResultContract.launch(Manifest.permission.GET_ACCOUNTS)
                }
            }
        }

        // Result of showPreviousConfigurationDialog. With code 10, the current configuration first
        // takes over the settings of the disabled configuration. In every case the disabled
        // configuration is then deleted, the screen is refreshed, and a pending transfer is
        // started with the current configuration.
        previousConfigurationContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == 10) {
                activity?.let { act ->
                    parentThis.serviceConfiguration?.let { serviceConfig ->
                        val disabledConfig = serviceConfig.disabledConfiguration()
                        if (disabledConfig != null) {
                            serviceConfig.takeOverConfiguration(disabledConfig)
                            disabledConfig.delete()
                        }
                    } ?: kotlin.run {
                        // Without a configuration, the callback returns before refreshing or
                        // starting a transfer.
                        return@registerForActivityResult
                    }
                    parentThis.hideProgressAndUpdate()
                    // Only a SettingsActivity that was opened to initiate a transfer continues
                    // straight into it.
                    if ((act as SettingsActivity).isInitiatingTransfer()) {
                        act.setCurrentServiceConfiguration(parentThis.serviceConfiguration)
                        act.startTransfer()
                    }
                } ?: kotlin.run {
                    return@registerForActivityResult
                }
            } else {
                activity?.let { act ->
                    parentThis.serviceConfiguration?.let { serviceConfig ->
                        val disabledConfig = serviceConfig.disabledConfiguration()
                        if (disabledConfig != null) {
                            disabledConfig.delete()
                        }
                    } ?: kotlin.run {
                        return@registerForActivityResult
                    }
                    parentThis.hideProgressAndUpdate()
                    if ((act as SettingsActivity).isInitiatingTransfer()) {
                        act.setCurrentServiceConfiguration(parentThis.serviceConfiguration)
                        act.startTransfer()
                    }
                } ?: kotlin.run {
                    return@registerForActivityResult
                }
            }
        }
    }

    /**
     * Asks whether to reuse an earlier, disabled configuration. The yes/no answer is handled by
     * previousConfigurationContract.
     */
    internal fun showPreviousConfigurationDialog() {
        val alertBundle = Bundle()
        alertBundle.putString("ttitle", R.string.existing_configuration_found.resourceTranslation())
        alertBundle.putString("tmessage", R.string.existing_configuration_found_description.resourceTranslation())
        alertBundle.putString("tnegative", R.string.no.resourceTranslation())
        alertBundle.putString("tpositive", R.string.yes.resourceTranslation())
        alertBundle.putInt("dialogtype", 3)
        activity?.let {
            it.startAlertDialogFor(previousConfigurationContract, alertBundle)
        }
    }

    /**
     * Disconnects the REST client and disables the old configuration before the field is replaced
     * by a new unconfigured one. The screen is then rebuilt into the existing root, which now
     * shows only the login entry.
     */
    fun logout() {
        serviceConfiguration?.let { serviceConfig ->
            GooglePlusRESTClient.getInstance(serviceConfig).disconnect()
            AppPreferences.disableConfiguration(serviceConfig)
        }

        // The new configuration is also appended to the service and becomes the app's settings
        // configuration, as createNewServiceConfiguration does.
        createNewServiceConfiguration()
        root?.let {
            addEntries(it)
        }
        // With the new configuration unconfigured, populateSettings returns without touching any
        // preference.
        populateSettings()
    }

    /**
     * The browser-based OAuth path, used when Play Services are absent.
     */
    protected fun openLoginActivity() {
        // The lock together with isLoginRunning ensures that concurrent callers launch at most one
        // authorization intent.
        synchronized(this) {
            // Nothing is launched unless some activity is on top to host the browser flow.
            if (!isLoginRunning && PhotoSyncApp.getTopMostActivity() != null) {
                serviceConfiguration?.let { serviceConfig ->
                    GooglePlusRESTClient.getInstance(serviceConfig).authRequest?.let { authRequest ->
                        val authIntent =
                            PhotoSyncApp.authorizationService().getAuthorizationRequestIntent(authRequest)
                        // Set before launching; oauthLoginContract clears it on failure.
                        isLoginRunning = true
                        oauthLoginContract.launch(authIntent)
                    }
                }
            }
        }
    }

    /**
     * Picks the login path. If Play Services are present but the permission is missing, it
     * requests the permission and returns, and the permission callback calls login() again once it
     * is granted. If Play Services are absent, it uses the OAuth browser flow. Otherwise it opens
     * the account picker.
     */
    internal fun login() {
        activity?.let { act ->
            serviceConfiguration?.let {
                if (PlayServicesHelper.hasGooglePlayServices() && act.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    // Without a recommended rationale the system prompt appears directly.
                    // Otherwise an explanatory dialog runs first, and its result flows through
                    // getAccountsResultContract.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                        getAccountsPermissionResultContract.launch(Manifest.permission.GET_ACCOUNTS)
                    } else {
                        val alertBundle = Bundle()
                        alertBundle.putString("ttitle", R.string.permission_request.resourceTranslation())
                        alertBundle.putString("tmessage", String.format(R.string.permission_request_get_access.resourceTranslation(), PhotoSyncPrefs.appName()))
                        alertBundle.putString("tpositive", R.string.ok.resourceTranslation())
                        alertBundle.putInt("dialogtype", 0)
                        activity?.let { act ->
                            act.startAlertDialogFor(getAccountsResultContract, alertBundle)
                        }
                    }
                    return
                } else if (!PlayServicesHelper.hasGooglePlayServices()) {
                    openLoginActivity()
                    return
                } else {
                    // The picker is limited to "com.google" accounts, which matches the type check
                    // in accountPickerResultContract.
                    val intent = AccountPicker.newChooseAccountIntent(
                        AccountPicker.AccountChooserOptions.Builder().setAllowableAccountsTypes(listOf("com.google")).build()
                    )
                    accountPickerResultContract.launch(intent)
                }
            }
        }
    }

    /**
     * Creates a fresh, unconfigured configuration for this service. It is named after the
     * googleplus string resource, numbered configurationCount + 1, and uses "name_asc" as its sort
     * mode, the same default that onSharedPreferenceChanged reads. It is saved, appended to the
     * service's configurations, and the service is saved after that.
     */
    protected fun createNewServiceConfiguration() {
        try {
            val serviceName: String = PhotoSyncApp.getAppContext().getResources().getString(R.string.googleplus)
            serviceConfiguration = ServiceConfiguration(
                0,
                -1,
                true,
                true,
                -1,
                true,
                true,
                false,
                false,
                "%DP/%FP",
                "",
                true,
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
                service.configurationCount + 1,
                "",
                0,
                "",
                "",
                "",
                "",
                false
            )
            serviceConfiguration?.let { serviceConfiguration ->
                serviceConfiguration.isConfigured = false
                serviceConfiguration.save()
                service.configurations.add(serviceConfiguration)
                service.save()
                // Makes this the configuration that a later onCreate resolves through
                // getSettingsServiceConfiguration.
                PhotoSyncApp.setSettingsServiceConfiguration(serviceConfiguration)
            } ?: kotlin.run {
                return
            }
        } catch (ex: NullPointerException) {

        }
    }

    /**
     * Only while attached is a new screen created and filled. When detached, it returns whatever
     * root held before, possibly null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let { root ->
                addEntries(root)
            }
        }
        return root
    }

    /**
     * Builds the preference objects on defaultScope and hands each change to the screen through
     * uiScope, starting with removing the existing preferences. A configured service gets
     * connection info, a disconnect button, and the album and transfer categories. An unconfigured
     * one gets a single login entry.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val parentThis = this
        defaultScope.launch {
            activity?.let { act ->
                parentThis.serviceConfiguration?.let { serviceConfig ->
                    uiScope.launch {
                        removeAllPreferences(screen)
                    }

                    if (serviceConfig.isConfigured) {
                        // connection info
                        val connectedTo = CustomTextblockPreference(act)
                        // Every key goes through customizeKey. onSharedPreferenceChanged and
                        // populateSettings compare against the same customized keys, so all three
                        // must use identical base names.
                        connectedTo.key = parentThis.customizeKey(PREF_KEY_GOOGLEPLUS_CONNECTION_INFO)
                        // The first placeholder takes the service name, and the second takes the
                        // account that the REST client reports.
                        val msg = String.format(
                            R.string.connected_to_service_as.resourceTranslation(),
                            R.string.googleplus.resourceTranslation(),
                            GooglePlusRESTClient.getInstance(serviceConfig).userAccount
                        )
                        connectedTo.title = msg
                        connectedTo.layoutResource = PhotoSyncApp.getResourceForTheme(
                            R.layout.preference_custom_text_block_start,
                            R.layout.preference_custom_text_block_start
                        )
                        uiScope.launch {
                            addConnectionInfo(screen, connectedTo)
                        }

                        // disconnect button
                        val disconnectButton = CustomActionButtonPreference(act)
                        // This uses the same base key as the login button. That lets the
                        // permission callback and callOnResume look up connectButton whichever
                        // state the screen is in.
                        disconnectButton.key =
                            parentThis.customizeKey(PREF_KEY_GOOGLEPLUS_SERVICE_AUTHORIZE)
                        disconnectButton.title =
                            R.string.disconnect_from_google_photos.resourceTranslation()
                        disconnectButton.actionButtonType = 1
                        // LogoutClickListener receives this fragment; logout() is the method that
                        // performs the disconnect.
                        disconnectButton.actionButtonOnClickClistener = LogoutClickListener(parentThis)
                        uiScope.launch {
                            addLogButton(screen, disconnectButton)
                        }

                        parentThis.targetFolderCategory(screen)
                        parentThis.transferSettingsCategory(screen)
                    } else {
                        // add a login button
                        val loginButton = CustomPreference(act)
                        loginButton.key =
                            parentThis.customizeKey(PREF_KEY_GOOGLEPLUS_SERVICE_AUTHORIZE)
                        val msg =
                            String.format(parentThis.resources.getString(R.string.connect_to_service), parentThis.resources.getString(R.string.googleplus))
                        loginButton.title = msg
                        // ConnectClickListener receives both the fragment and this preference, so
                        // it can start the login flow from the button.
                        loginButton.setOnClickListener(ConnectClickListener(parentThis, loginButton))
                        loginButton.layoutResource = PhotoSyncApp.getResourceForTheme(R.layout.preference_custom_login_googlephotos_light, R.layout.preference_custom_login_googlephotos_dark)
                        uiScope.launch {
                            addLogPreference(screen, loginButton)
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the destination album category. The destination entry opens the folder browser fragment
     * named by its class string, and its summary is the REST client's stored
     * "pref-targetfoldername". The select-before-transfer switch follows it.
     */
    fun targetFolderCategory(screen: PreferenceScreen) {
        val parentThis = this
        activity?.let { act ->
            parentThis.serviceConfiguration?.let { serviceConfig ->
                val category = CustomPreferenceCategory(act)
                category.setTitle(R.string.destination_album)

                uiScope.launch {
                    addFolderCategory(screen, category)
                }

                destinationFolder = destinationGalleryAdd(act, screen,
                    customizeKey(PREF_KEY_GOOGLEPLUS_DESTINATION_FOLDER), serviceConfig,
                    "com.elsavo.photosync.services.googleplus.GooglePlusFolderBrowserFragment")
                destinationFolder?.let {
                    it.summary = GooglePlusRESTClient.getInstance(serviceConfig).getStringPreference("pref-targetfoldername")
                }

                selectBeforeTransfer = parentThis.selectBeforeTransferAdd(act, screen,
                    customizeKey(PREF_KEY_GOOGLEPLUS_SELECT_BEFORE_TRANSFER), serviceConfig)
            }
        }
    }

    /**
     * Adds the upload category (Wi-Fi, cellular, filename as description, delete after transfer,
     * allow overwrite), then the view category with the sort order, then an explanatory text
     * block. The literal base keys "pref-fn-as-desc" and "pref_key_allow_overwrite" must match
     * those in onSharedPreferenceChanged and populateSettings.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {
        val parentThis = this
        activity?.let { act ->
            parentThis.serviceConfiguration?.let { serviceConfig ->
                // upload settings

                val categoryWifi = CustomPreferenceCategory(act)
                categoryWifi.setTitle(R.string.upload_settings)

                uiScope.launch {
                    addTransferCategory(screen, categoryWifi)
                }

                wifiSettings = wifiSettingsAdd(act, screen,
                    customizeKey(PREF_KEY_GOOGLEPLUS_WIFI_SETTINGS), serviceConfig)

                cellularSettings = cellularSettingsAdd(act, screen,
                    customizeKey(PREF_KEY_GOOGLEPLUS_CELLULAR_SETTINGS), serviceConfig)

                nameAsDescription = parentThis.filenameAsDescriptionAdd(act, screen,
                    parentThis.customizeKey("pref-fn-as-desc"), serviceConfig)

                deleteAfterTransfer = parentThis.deleteAfterTransferAdd(act, screen,
                    parentThis.customizeKey("pref_key_del_after_transfer"), serviceConfig)

                allowOverwrite = parentThis.allowOverwriteAdd(act, screen,
                    parentThis.customizeKey("pref_key_allow_overwrite"), serviceConfig)

                // preferences for local settings with no corresponding remote setting
                val categoryViewing = CustomPreferenceCategory(act)
                categoryViewing.setTitle(R.string.view_settings)

                uiScope.launch {
                    addViewCategory(screen, categoryViewing)
                }

                sortFiles =
                    parentThis.viewSettingsSortFilesAdd(act, screen,
                        customizeKey(PREF_KEY_GOOGLEPLUS_SORT_FILES), serviceConfig)

                // transfer info about usage of google photos
                val transferInfo = CustomTextblockPreference(act)
                transferInfo.key = parentThis.customizeKey(PREF_KEY_GOOGLEPLUS_TRANSFER_INFO)
                transferInfo.setTitle(R.string.googleplus_transferinfo)

                uiScope.launch {
                    TransferInfoAdder(screen, transferInfo).add()
                }
            }
        }
    }

    /**
     * Registers for changes before populateSettings writes values into the preferences.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    /**
     * Shared by onResume and backStackChanged. It sets the action bar title from the service
     * title, used as a resource name, and rebuilds the screen.
     */
    private fun callOnResume() {
        setActionBar(
            service.title.lowercase(Locale.ROOT).translationForResourceName(),
            true,
            true
        )

        // The rebuild is skipped while a progress spinner is visible, so an ongoing login is not
        // disturbed by a fresh tree.
        if (!isProgressSpinnerShowing) {
            uiScope.launch {
                root?.let {
                    addEntries(it)
                }
                populateSettings()
            }
        }

        // The flag is cleared before login() runs, so later resumes do not start login again.
        if (autologin) {
            autologin = false
            connectButton =
                findPreference<Preference>(customizeKey(PREF_KEY_GOOGLEPLUS_SERVICE_AUTHORIZE))
            val msg: String = resources.getString(R.string.connecting)
            showProgress(msg)
            login()
        }
    }

    /**
     * Refreshes the screen when this fragment becomes the top of the back stack again.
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
     * Unregisters first, so the save below cannot cause any further writes to the configuration.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * Copies one changed preference back into the configuration. For example, toggling the
     * customized "pref-fn-as-desc" switch to true calls setPreference(config, "pref-fn-as-desc",
     * true) with the plain key, and then the configuration is saved. Any other key still leads to
     * a save with nothing changed.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            activity?.let { act ->
                serviceConfiguration?.let { serviceConfig ->
                    key?.let { k ->
                        val preference = findPreference<Preference>(k)

                        if (k == customizeKey(PREF_KEY_GOOGLEPLUS_SELECT_BEFORE_TRANSFER)) {
                            serviceConfig.selectFolder =
                                PhotoSyncPrefs.getBoolPreference(k, false)
                        } else if (k == customizeKey(PREF_KEY_GOOGLEPLUS_SORT_FILES)) {
                            val sortMode =
                                PhotoSyncPrefs.getStringPreference(
                                    k,
                                    "name_asc"
                                )
                            serviceConfig.sortFiles = sortMode
                            preference?.let {
                                it.summary = sortMode.translationForResourceName(act)
                            }
                        } else if (k == customizeKey("pref_key_allow_overwrite")) {
                            PhotoSyncPrefs.setPreference(
                                serviceConfig, "pref_key_allow_overwrite",
                                PhotoSyncPrefs.getBoolPreference(k, false)
                            )
                        } else if (k == customizeKey("pref-fn-as-desc")) {
                            PhotoSyncPrefs.setPreference(
                                serviceConfig,
                                "pref-fn-as-desc",
                                PhotoSyncPrefs.getBoolPreference(
                                    k,
                                    false
                                )
                            )
                        }

                        // Runs for every key, including keys that none of the branches above
                        // matched.
                        serviceConfig.save()
                    }
                }
            }
        } catch (nfe: NumberFormatException) {

        }
    }

    /**
     * Copies configuration values into the preference store and the preference views, on uiScope.
     * An unconfigured service returns at once, because its screen has only the login entry.
     */
    override fun populateSettings() {
        uiScope.launch {
            activity?.let { act ->
                serviceConfiguration?.let { serviceConfig ->
                    if (!serviceConfig.isConfigured) {
                        return@launch
                    } else {
                        destinationFolder?.let {
                            it.summary = GooglePlusRESTClient.getInstance(serviceConfig).getStringPreference("pref-targetfoldername")
                        }
                        // The select-before-transfer value is written under its customized key, so
                        // the stored preference and the configuration agree before the switch is
                        // set.
                        PhotoSyncPrefs.setBoolPreference(
                            customizeKey(PREF_KEY_GOOGLEPLUS_SELECT_BEFORE_TRANSFER),
                            serviceConfig.selectFolder
                        )
                        (selectBeforeTransfer as CustomSwitchPreference?)?.let {
                            it.isChecked = serviceConfig.selectFolder
                        }
                        filenames?.let {
                            it.summary = PhotoSyncPrefs.getFilenamesSettingDescription(serviceConfig.filenameType)
                        }
                        PhotoSyncPrefs.setStringPreference(
                            customizeKey(PREF_KEY_GOOGLEPLUS_SORT_FILES),
                            serviceConfig.sortFiles
                        )
                        sortFiles?.let {
                            it.summary = serviceConfig.sortFiles.translationForResourceName(act)
                        }
                        wifiSettings?.let {
                            it.summary = serviceConfig.qualityAndVideoSummaryWifi()
                        }
                        cellularSettings?.let {
                            it.summary = serviceConfig.qualityAndVideoSummaryCellular()
                        }
                        deleteAfterTransfer?.let {
                            it.summary = PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfig).translationForResourceName(
                                PhotoSyncApp.getAppContext()
                            )
                        }
                        (allowOverwrite as CustomSwitchPreference?)?.let {
                            // A value stored for this configuration takes precedence. When there
                            // is none, the global preference is used, and when that is missing too
                            // the default is true.
                            it.isChecked = PhotoSyncPrefs.getBooleanPreference(
                                serviceConfig, "pref_key_allow_overwrite",
                                PhotoSyncPrefs.getBoolPreference(
                                    "pref_key_allow_overwrite",
                                    true
                                )
                            )
                        }
                        (nameAsDescription as CustomSwitchPreference?)?.let {
                            it.isChecked = PhotoSyncPrefs.getBooleanPreference(
                                this@GooglePlusSettingsFragment.serviceConfiguration,
                                "pref-fn-as-desc",
                                PhotoSyncPrefs.getBoolPreference(
                                    "pref-fn-as-desc",
                                    true
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the AccountManager token result. A bundle with "intent" means the user must grant
     * access first. That intent is launched, and authenticateResultContract repeats the request
     * afterwards. A bundle with a token is handed to the REST client. Any exception is printed
     * and the progress is hidden.
     */
    inner class OnTokenAcquired : AccountManagerCallback<Bundle?> {
        /**
         * The callback arrives after the future has finished, so reading result returns the bundle
         * or throws the error that the catch below handles.
         */
        override fun run(result: AccountManagerFuture<Bundle?>) {
            try {
                activity?.let { act ->
                    this@GooglePlusSettingsFragment.serviceConfiguration?.let { serviceConfig ->
                        result.result!!.let { bundle ->
                            if (bundle.containsKey("intent")) {
                                // AccountManager.KEY_INTENT is the string "intent", so the check
                                // and the read use the same key.
                                bundle.getParcelable<Intent>(AccountManager.KEY_INTENT)
                                    ?.let {
                                        authenticateResultContract.launch(it)
                                    }
                            } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                // The token bundle, the picked account name, and a listener tied
                                // to this configuration and activity are handed to the REST
                                // client, which continues the login from there.
                                GooglePlusRESTClient.getInstance(serviceConfig)
                                    .getAccessToken(bundle, selectedAccountName ?: "default", TokenAcquiredListener(serviceConfig, this@GooglePlusSettingsFragment, act))
                            }
                        }
                    } ?: kotlin.run {
                        return
                    }
                } ?: kotlin.run {
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
                uiScope.launch {
                    hideProgressAndUpdate()
                }
            }
        }
    }

    /**
     * The base keys below are always passed through customizeKey before being used as preference
     * keys.
     */
    companion object {
        internal const val TAG = "GooglePlusSettingsFragment"

        private const val PREF_KEY_GOOGLEPLUS_SERVICE_AUTHORIZE = "PREF_KEY_GOOGLEPLUS_SERVICE_AUTHORIZE"
        private const val PREF_KEY_GOOGLEPLUS_CONNECTION_INFO = "PREF_KEY_GOOGLEPLUS_CONNECTION_INFO"
        private const val PREF_KEY_GOOGLEPLUS_DESTINATION_FOLDER = "PREF_KEY_GOOGLEPLUS_DESTINATION_FOLDER"
        private const val PREF_KEY_GOOGLEPLUS_SELECT_BEFORE_TRANSFER = "PREF_KEY_GOOGLEPLUS_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_GOOGLEPLUS_FILE_NAMES = "PREF_KEY_GOOGLEPLUS_FILE_NAMES"
        private const val PREF_KEY_GOOGLEPLUS_SORT_FILES = "PREF_KEY_GOOGLEPLUS_SORT_FILES"
        private const val PREF_KEY_GOOGLEPLUS_TRANSFER_INFO = "PREF_KEY_GOOGLEPLUS_TRANSFER_INFO"

        private const val PREF_KEY_GOOGLEPLUS_WIFI_SETTINGS = "PREF_KEY_GOOGLEPLUS_WIFI_SETTINGS"
        private const val PREF_KEY_GOOGLEPLUS_CELLULAR_SETTINGS = "PREF_KEY_GOOGLEPLUS_CELLULAR_SETTINGS"
    }

    /**
     * Registered in a property initializer, so it exists before the fragment is created, as the
     * androidx result API requires. It handles the return from the browser authorization intent.
     */
    val oauthLoginContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) {
            // Clearing the flag lets openLoginActivity start a new attempt after a cancel or an
            // error.
            isLoginRunning = false
            hideProgressAndUpdate()
            return@registerForActivityResult
        }
            val intent = result.data
            intent?.let {
            // The response and the exception are parsed from the same intent and passed together
            // to the AuthState update.
            val resp = AuthorizationResponse.fromIntent(it)
            resp?.let { response ->
                val ex = AuthorizationException.fromIntent(it)
                GooglePlusRESTClient.getInstance(serviceConfiguration).authState?.update(response, ex)
                activity?.let { act ->
                    serviceConfiguration?.let { serviceConfig ->
                        GooglePlusRESTClient.getInstance(serviceConfig).getAccessToken(
                            response,
                            OAuthLoginListener(this@GooglePlusSettingsFragment, serviceConfig, act)
                        ); return@registerForActivityResult
                    } ?: run {
                        // Each missing piece (configuration, activity, response or result data)
                        // ends the attempt in the same way: it clears the flag and hides the
                        // progress.
                        isLoginRunning = false; hideProgressAndUpdate(); return@registerForActivityResult
                    }
                } ?: run {
                    isLoginRunning = false; hideProgressAndUpdate(); return@registerForActivityResult
                }
            } ?: run {
                isLoginRunning = false; hideProgressAndUpdate(); return@registerForActivityResult
            }
        } ?: run {
            isLoginRunning = false; hideProgressAndUpdate(); return@registerForActivityResult
        }
    }
}
