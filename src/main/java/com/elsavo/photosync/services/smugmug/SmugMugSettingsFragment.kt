/*
 * Builds and drives the preference screen for one SmugMug service configuration, taking the user
 * through OAuth login and then showing account, destination folder, upload and view settings. The
 * configuration being edited lives in the serviceConfiguration field, and a fresh unconfigured one
 * is created and registered when none is set. Login runs in a fixed order: login fetches an
 * authorization URL, openLoginActivity opens the login activity, and oauthLoginContract exchanges
 * the returned verifier for an access token. If a disabled configuration exists, a dialog answered
 * through previousConfigurationContract decides whether to take it over. addEntries builds
 * preferences on a background scope and posts each screen change to uiScope, populateSettings
 * copies stored values into summaries and switches, and onSharedPreferenceChanged writes edits
 * back while the listener is registered.
 */
package com.elsavo.photosync.services.smugmug

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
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
import com.elsavo.photosync.services.zenfolio.ZenfolioRESTClient
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch

/**
 * Registers itself as a shared preference listener so that edits to its own keys are copied back
 * into the configuration and saved.
 */
class SmugMugSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These hold the preferences created by addEntries and its helpers; populateSettings updates
     * them through null-safe calls, so any that is still null is skipped.
     */
    var titlePreference: CustomPreference? = null
    var destinationFolder: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var filenames: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null
    var captionType: CustomPreference? = null

    /**
     * Stops openLoginActivity from opening a second login activity. It is set when the activity is
     * launched and cleared when the token exchange reports back or when the result has no usable
     * verifier.
     */
    private var isLoginRunning = false
    /**
     * Launcher for the existing-configuration dialog. It is lateinit because onCreate registers
     * it, so showPreviousConfigurationDialog must not run before onCreate.
     */
    lateinit var previousConfigurationContract : ActivityResultLauncher<Intent>
    /**
     * Registered as a property initializer because the activity result API needs registration
     * before the fragment starts. The token exchange starts and returns early only for a RESULT_OK
     * result with a non-null verifier, an attached activity and a non-null configuration. Every
     * other case falls through to reset the login flag and refresh the screen.
     */
    val oauthLoginContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val oauthVerifier : String
            if (result.data != null) { result.data?.getStringExtra(OAuthLoginActivity2.RESULT_PARAM_OAUTH_VERIFYER).also {
                if (it != null) {
                    oauthVerifier = it
                    activity?.let { activity ->
                        val serviceConfiguration = serviceConfiguration
                        if (serviceConfiguration != null) {
                            // The exchange is asynchronous, so the screen is updated from the
                            // listener callbacks and not here.
                            SmugMugRESTClient.getInstance(serviceConfiguration)
                                .getAccessToken(oauthVerifier, object : SmugMugRESTClient.OAuthAccessTokenListener {
                                override fun onReceivedAccessToken() {
                                    isLoginRunning = false
                                    // If a disabled configuration exists, the user is asked about
                                    // it first; previousConfigurationContract then does the
                                    // refresh and any pending transfer start.
                                    val disabledConfiguration = serviceConfiguration.disabledConfiguration()
                                    if (disabledConfiguration != null) {
                                        showPreviousConfigurationDialog()
                                    } else {
                                        hideProgressAndUpdate()
                                        // The cast needs the host to be SettingsActivity. When
                                        // that activity was opened to start a transfer, the newly
                                        // logged-in configuration becomes current and the transfer
                                        // begins at once.
                                        val settingsActivity = activity as SettingsActivity
                                        if (settingsActivity.isInitiatingTransfer()) {
                                            settingsActivity.setCurrentServiceConfiguration(
                                                serviceConfiguration
                                            )
                                            settingsActivity.startTransfer()
                                        }
                                    }

                                }

                                // The status code and text are not used; clearing the flag lets
                                // the user tap Authorize again.
                                override fun onReceivedAccessTokenFailed(
                                    statusCode: Int,
                                    statusText: String
                                ) {
                                    isLoginRunning = false
                                    hideProgressAndUpdate()
                                }
                            })
                            // Skips the reset below, which would otherwise hide the progress while
                            // the token request is still running.
                            return@registerForActivityResult
                        }
                    }
                }
            }
            }
        }
        // Reached for a cancelled result, a missing verifier, a detached fragment or a missing
        // configuration.
        isLoginRunning = false
        hideProgressAndUpdate()
    }

    /**
     * Read from the fragment's arguments; callOnResume consumes it and clears it, so an automatic
     * login starts only once.
     */
    protected var autologin = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the configuration already being edited app-wide, or else creates and registers a
        // new one, so the hierarchy below has a configuration to read.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (serviceConfiguration == null) createNewServiceConfiguration()
        // When the fragment has no activity, createPreferenceHierarchy returns the existing root,
        // which may be null.
        setPreferenceScreen(createPreferenceHierarchy())
        val arguments = arguments
        if (arguments != null) {
            autologin = arguments.getBoolean("autologin", false)
        }

        // Result code 10 copies the disabled configuration into the current one and then deletes
        // it; any other result only deletes the disabled configuration. Both paths then refresh
        // and start a pending transfer in the same way as a login that found no disabled
        // configuration.
        previousConfigurationContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                activity?.let { activity ->
                    serviceConfiguration?.let {
                        val disabledConfiguration = it.disabledConfiguration()
                        if (disabledConfiguration != null) {
                            it.takeOverConfiguration(disabledConfiguration)
                            disabledConfiguration.delete()
                        }
                        hideProgressAndUpdate()
                        val settingsActivity = activity as SettingsActivity
                        if (settingsActivity.isInitiatingTransfer()) {
                            settingsActivity.setCurrentServiceConfiguration(it)
                            settingsActivity.startTransfer()
                        }
                    }
                }
            } else {
                activity?.let { activity ->
                    serviceConfiguration?.let {
                        val disabledConfiguration = it.disabledConfiguration()
                        disabledConfiguration?.delete()
                        hideProgressAndUpdate()
                        val settingsActivity = activity as SettingsActivity
                        if (settingsActivity.isInitiatingTransfer()) {
                            settingsActivity.setCurrentServiceConfiguration(it)
                            settingsActivity.startTransfer()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Disconnects the REST client and disables the current configuration, then puts a new
     * unconfigured one in its place, so the rebuilt screen shows only the Authorize button.
     */
    fun logout() {
        val serviceConfiguration = serviceConfiguration
        if (serviceConfiguration != null) {
            SmugMugRESTClient.getInstance(serviceConfiguration).disconnect()
            AppPreferences.disableConfiguration(serviceConfiguration)
        }
        createNewServiceConfiguration()

        val screen = root
        if (screen != null) {
            addEntries(screen)
        }
        populateSettings()
    }

    protected fun openLoginActivity(url: String) {
        // The lock and isLoginRunning together keep a double tap, or an autologin running
        // alongside a tap, from opening two login activities. With no top-most activity nothing
        // starts and the flag stays false.
        synchronized(this) {
            if(isLoginRunning) {
                return
            }
            val appContext = PhotoSyncApp.getTopMostActivity()
            if (appContext == null) {
                return
            }
            isLoginRunning = true
            val args =  Bundle()
            args.putString(OAuthLoginActivity2.PARAM_AUTHORIZATION_URL, url)
            // Started from the top-most activity, but the result is delivered to this fragment's
            // oauthLoginContract, which carries the verifier.
            appContext.startFloatingActivityFor(SmugMugLoginActivity::class.java, oauthLoginContract, args)
        }
    }

    /**
     * First OAuth step. It does nothing without a configuration, and on failure it only hides the
     * progress; the status code and text are not shown.
     */
    fun login() {
        val serviceConfiguration = serviceConfiguration
        if (serviceConfiguration != null) {
            SmugMugRESTClient.getInstance(serviceConfiguration).getAuthorizationUrl(object : SmugMugRESTClient.OAuthAuthorizationListener {
                override fun onReceivedAuthorizationURL(url: String) {
                    openLoginActivity(url) // the verifier comes back through oauthLoginContract
                }

                override fun onReceiveAuthrorizationURLFailed(statusCode: Int, statusText: String) {
                    hideProgressAndUpdate()
                }
            })
        }
    }

    /**
     * Shows a yes/no dialog about the existing configuration; the answer arrives as a result code
     * in previousConfigurationContract.
     */
    protected fun showPreviousConfigurationDialog() {
        val dialogParams = Bundle()
        dialogParams.putString("ttitle", R.string.existing_configuration_found.resourceTranslation())
        dialogParams.putString("tmessage", R.string.existing_configuration_found_description.resourceTranslation())
        dialogParams.putString("tnegative", R.string.no.resourceTranslation())
        dialogParams.putString("tpositive", R.string.yes.resourceTranslation())
        dialogParams.putInt("dialogtype", 3)
        activity?.let {
            (it as Activity).startAlertDialogFor(
                previousConfigurationContract, dialogParams
            )
        }
    }

    /**
     * Builds a ServiceConfiguration with fixed default values and numbers it one past the
     * service's current count; with two existing configurations, for example, the new one gets
     * index 3.
     */
    protected fun createNewServiceConfiguration() {
        val serviceProductName = PhotoSyncApp.getAppContext().resources.getString(R.string.smugmug)
        val configurationIndex = service.getConfigurationCount()+1 //total number of a service config +1
        setServiceConfiguration (
            ServiceConfiguration(0, -1, true, true, -1, true, true, false, false,
                "%DP/%FP", "", true, false, false, "%1\$s.%2\$s", 0,
                0, "", 80, "", "", "", false, "name_asc", "", "", "", "", "",
                serviceProductName, configurationIndex, "", 0, "", "",
                "", ""))
        val s = serviceConfiguration
        if (s != null) {
            // An unconfigured configuration makes addEntries show only the Authorize button and
            // makes populateSettings return early until login succeeds.
            s.isConfigured = false

            // save configuration and register it with the service
            s.save()
            service.configurations.add(s)
            service.save()

            // remember it as the configuration currently being edited
            PhotoSyncApp.setSettingsServiceConfiguration (s)
        }
    }

    /**
     * Creates an empty screen, sets it as root and fills it asynchronously through addEntries, so
     * the returned screen may still be empty.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let { activity ->
            val screen = preferenceManager.createPreferenceScreen(activity)
            root = screen
            root?.let{
                addEntries(it)
            }
        }
        return root
    }

    /**
     * Runs on defaultScope while every change to the screen is posted to uiScope. removeAll is
     * posted first, so a rebuild after logout or resume replaces the old entries instead of adding
     * to them.
     */
    override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch {
            activity?.let { activity ->
                serviceConfiguration?.let { serviceConfiguration ->
                    uiScope.launch {
                        screen.removeAll()
                    }
                    val smugMugCategory =
                        CustomPreferenceCategory(activity)
                    smugMugCategory.setTitle(R.string.smugmug_account)
                    uiScope.launch {
                        screen.addPreference(smugMugCategory)
                    }
                    // A configured account gets Logout with the account name, destination, upload
                    // and view settings; an unconfigured one gets only the Authorize button.
                    if (serviceConfiguration.isConfigured) {
                        val authPreference = CustomActionButtonPreference(activity)
                        authPreference.key = customizeKey(PREF_KEY_SMUGMUG_SERVICE_AUTHORIZE)
                        var rsrc = resources.getString(R.string.logout_user)
                        // The logout_user string is a format pattern, filled here with the
                        // account's display name from the REST client.
                        rsrc = String.format(
                            rsrc, SmugMugRESTClient.getInstance(
                                serviceConfiguration
                            ).getDisplayName()
                        )
                        authPreference.title = rsrc
                        authPreference.actionButtonType = 1
                        authPreference.setActionButtonOnClickClistener(View.OnClickListener { logout() })
                        uiScope.launch {
                            screen.addPreference(authPreference)
                        }
                        // These helpers add their own categories and store the preferences they
                        // create in the fields that populateSettings updates.
                        targetFolderCategory(screen)
                        transferSettingsCategory(screen)
                        val viewSettingCategory = CustomPreferenceCategory(activity)
                        viewSettingCategory.setTitle(R.string.view_settings)
                        uiScope.launch {
                            screen.addPreference(viewSettingCategory)
                        }
                        sortFiles = viewSettingsSortFilesAdd(activity, screen, customizeKey(PREF_KEY_SMUGMUG_SORT_FILES), serviceConfiguration)
                    } else {
                        val authPreference = CustomActionButtonPreference(activity)
                        authPreference.key = customizeKey(PREF_KEY_SMUGMUG_SERVICE_AUTHORIZE)
                        authPreference.setTitle(R.string.authorize)
                        authPreference.actionButtonType = 0
                        // The progress shown here is hidden later by the login failure callbacks
                        // or by the result handlers.
                        authPreference.setActionButtonOnClickClistener(View.OnClickListener {
                            setConnectButton(authPreference) // make connect button progress while authorizing
                            val msg = resources.getString(R.string.connecting)
                            showProgress(msg)
                            login()
                        })
                        uiScope.launch {
                            screen.addPreference(authPreference)
                        }
                    }
                    // Called after the entries are queued; it posts its own work to uiScope, after
                    // the additions above.
                    populateSettings()
                }
            }
        }
    }

    /**
     * Adds the destination category with a folder picker, whose browser fragment is given by class
     * name, and the select-before-transfer switch. The picker's summary is the folder name that
     * the REST client stored under pref-targetfoldername.
     */
    fun targetFolderCategory(screen: PreferenceScreen) {
        val context = activity
        if (context != null) {
            val ed = serviceConfiguration
            if (ed != null) {
                val targetFolderCategory = CustomPreferenceCategory(context)
                targetFolderCategory.setTitle(R.string.destination_folder)
                uiScope.launch {
                    screen.addPreference(targetFolderCategory)
                }
                destinationFolder = destinationFolderAdd(context, screen,
                    customizeKey(PREF_KEY_SMUGMUG_DESTINATION_FOLDER), ed, "com.elsavo.photosync.services.smugmug.SmugMugFolderBrowserFragment")
                if (destinationFolder != null) {
                    destinationFolder?.setSummary(SmugMugRESTClient.getInstance(ed).getStringPreference("pref-targetfoldername"))
                }
                selectBeforeTransfer = selectBeforeTransferAdd(context, screen, customizeKey(PREF_KEY_SMUGMUG_SELECT_BEFORE_TRANSFER), ed)
            }
        }
    }

    /**
     * Maps the stored caption target to an index: "title" gives 0 and "caption" gives 1. With no
     * configuration it returns 1, and any other stored value returns 0.
     */
    private fun getSaveCaptionAsIndex(): Int {
        serviceConfiguration?.let {
            val value = PhotoSyncPrefs.getStringPreference(it, "pref-caption-target", "caption")
            if (value == "title") {
                return 0
            } else if (value == "caption") {
                return 1
            }
        } ?: run {
            return 1 // Default option "caption"
        }
        return 0 // Default option "title"
    }

    /**
     * Adds the upload category. The caption type preference is backed by pref-caption-target with
     * "caption" as the default and an index of 1, and the delete and overwrite keys go through
     * customizeKey like the others.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {

        activity?.let { activity ->
            serviceConfiguration?.let {
                val uploadSettingsCategory =
                    CustomPreferenceCategory(activity)
                uploadSettingsCategory.setTitle(R.string.upload_settings)
                uiScope.launch {
                    screen.addPreference(uploadSettingsCategory)
                }
                wifiSettings = wifiSettingsAdd(activity, screen, customizeKey(PREF_KEY_SMUGMUG_WIFI_SETTINGS), it)
                cellularSettings = cellularSettingsAdd(activity, screen, customizeKey(PREF_KEY_SMUGMUG_CELLULAR_SETTINGS), it)
                captionType = transferSettingsCaptionTypeAdd(activity, screen, customizeKey(PREF_KEY_SMUGMUG_CAPTION_TARGET), it, "pref-caption-target","caption", 1)
                deleteAfterTransfer = deleteAfterTransferAdd(activity, screen, customizeKey("pref_key_del_after_transfer"), it)
                allowOverwrite = allowOverwriteAdd(activity, screen, customizeKey("pref_key_allow_overwrite"), it)
            }
        }
    }

    /**
     * Starts listening for preference changes and fills in the current values once the view
     * exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferenceScreen?.let {
            it.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
        populateSettings()
    }

    /**
     * Shared by onResume and backStackChanged. The screen is rebuilt only when no progress spinner
     * is showing, so a login in progress keeps its connecting state.
     */
    private fun callOnResume() {
        setActionBar(service.title.lowercase().translationForResourceName(), true, true)
        if (!isProgressSpinnerShowing()) {
            uiScope.launch {
                val screen = root
                if (screen != null) {
                    addEntries(screen)
                }
                populateSettings()
            }
        }

        if (autologin) {
            autologin = false
            // Does the same as tapping Authorize: the button goes into its connecting state,
            // progress is shown and login starts.
            setConnectButton(findPreference<Preference>(customizeKey(PREF_KEY_SMUGMUG_SERVICE_AUTHORIZE)))
            val msg = resources.getString(R.string.connecting)
            showProgress(msg)
            login()
        }
    }

    /**
     * When this fragment is back on top of the stack, it runs the same refresh as a resume.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen?.let {
            it.sharedPreferences?.registerOnSharedPreferenceChangeListener(
                this
            )
        }
        callOnResume()
    }

    /**
     * Stops listening while paused, so writes made elsewhere are not copied into this
     * configuration, and saves the preference values.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * Copies edits of three keys into the configuration: select-before-transfer into selectFolder,
     * sort order into sortFiles with a translated summary, and allow-overwrite into a
     * per-configuration preference. The configuration is saved for any non-null key, including
     * keys not handled here.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            val activity = activity
            if (activity != null) {
                serviceConfiguration?.let {
                    if (key != null) {
                        val f = findPreference<Preference>(key)
                        // Common Parameters
                        if (key == customizeKey(PREF_KEY_SMUGMUG_SELECT_BEFORE_TRANSFER)) {
                            it.selectFolder = PhotoSyncPrefs.getBoolPreference(key, false)
                        } else if (key == customizeKey(PREF_KEY_SMUGMUG_SORT_FILES)) {
                            val t = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                            it.sortFiles = t
                            f?.setSummary(t.translationForResourceName(activity))

                        } else if (key == customizeKey("pref_key_allow_overwrite")) {
                            PhotoSyncPrefs.setPreference(it, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference(key, false))
                        }
                        it.save()
                    }
                }
            }
        } catch (e: NumberFormatException) { }
    }

    /**
     * Pushes configuration values into the preference widgets on uiScope. It stops at once for an
     * unconfigured configuration, whose screen has only the Authorize button.
     */
    override fun populateSettings() {
        uiScope.launch {
            activity?.let { activity -> // check if fragment is still attached to activity
                serviceConfiguration?.let {
                    if (!it.isConfigured) return@launch // stop right here if service is not configured

                    // Account
                    titlePreference?.setSummary(it.configurationIdentifier)
                    // DestinationFolder
                    destinationFolder?.setSummary(
                        SmugMugRESTClient.getInstance(it)
                            .getStringPreference("pref-targetfoldername")
                    )
                    // Writes the configuration's value into the stored switch preference before
                    // setting the widget, so the two agree.
                    PhotoSyncPrefs.setBoolPreference(
                        customizeKey(PREF_KEY_SMUGMUG_SELECT_BEFORE_TRANSFER), it.selectFolder
                    )
                    (selectBeforeTransfer as CustomSwitchPreference?)?.isChecked =
                        it.selectFolder
                    // Other Parameters
                    filenames?.setSummary(
                        PhotoSyncPrefs.getFilenamesSettingDescription(
                            it.filenameType
                        )
                    )
                    // Sort Files
                    PhotoSyncPrefs.setStringPreference(
                        customizeKey(PREF_KEY_SMUGMUG_SORT_FILES),
                        it.sortFiles
                    )
                    sortFiles?.setSummary(it.sortFiles.translationForResourceName(activity))

                    // Upload Settings
                    wifiSettings?.setSummary(it.qualityAndVideoSummaryWifi())
                    cellularSettings?.setSummary(it.qualityAndVideoSummaryCellular())
                    // Shows the delete-after-transfer value by its translated resource name, using
                    // the application context.
                    deleteAfterTransfer?.setSummary(
                        PhotoSyncPrefs.getDeleteAfterTransfer(it).translationForResourceName(
                            PhotoSyncApp.getAppContext()
                        ))
                    (allowOverwrite as CustomSwitchPreference?)?.isChecked = PhotoSyncPrefs.getBooleanPreference(it, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true))

                    // The caption summary reads the stored target with "caption" as its default.
                    captionType?.setSummary(PhotoSyncPrefs.translateString(PhotoSyncPrefs.getStringPreference(it, "pref-caption-target", "caption")))
                }
            }
        }

    }

    /**
     * Base names for the preference keys; every use shown here passes them through customizeKey
     * before looking anything up.
     */
    companion object {

        private const val TAG = "SmugMugSettingsFragment"
        private const val PREF_KEY_SMUGMUG_SERVICE_AUTHORIZE = "PREF_KEY_SMUGMUG_SERVICE_AUTHORIZE"
        private const val PREF_KEY_SMUGMUG_DESTINATION_FOLDER = "PREF_KEY_SMUGMUG_DESTINATION_FOLDER"
        private const val PREF_KEY_SMUGMUG_SELECT_BEFORE_TRANSFER = "PREF_KEY_SMUGMUG_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_SMUGMUG_FILE_NAMES = "PREF_KEY_SMUGMUG_FILE_NAMES"
        private const val PREF_KEY_SMUGMUG_SORT_FILES = "PREF_KEY_SMUGMUG_SORT_FILES"
        private const val PREF_KEY_SMUGMUG_WIFI_SETTINGS = "PREF_KEY_SMUGMUG_WIFI_SETTINGS"
        private const val PREF_KEY_SMUGMUG_CELLULAR_SETTINGS = "PREF_KEY_SMUGMUG_CELLULAR_SETTINGS"
        private const val PREF_KEY_SMUGMUG_CAPTION_TARGET = "PREF_KEY_SMUGMUG_CAPTION_TARGET"
    }
}
