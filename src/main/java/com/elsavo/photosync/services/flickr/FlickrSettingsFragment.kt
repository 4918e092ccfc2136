/*
 * Builds the settings screen for one Flickr service configuration and connects it to OAuth login,
 * logout and the preference store. onCreate reuses the shared configuration from PhotoSyncApp or
 * creates a new unconfigured one, then builds the preference tree. addEntries builds the tree on a
 * background scope and posts each screen change to uiScope; populateSettings then copies
 * configuration values into the preference summaries. Login runs in this order: login asks
 * FlickrRESTClient for an authorization URL, openLoginActivity shows the login activity, and
 * oauthLoginContract exchanges the returned verifier for an access token. If an older disabled
 * configuration exists, previousConfigurationContract then decides whether its settings are taken
 * over.
 */
package com.elsavo.photosync.services.flickr

import android.app.Activity
import android.content.Context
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
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.log4j.Logger

/**
 * Also listens for shared preference changes so that edits to two keys are written back into the
 * service configuration.
 */
class FlickrSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read from the "autologin" fragment argument. callOnResume resets it before starting login,
     * so one argument starts at most one login.
     */
    protected var autologin = false
    /**
     * Set only inside openLoginActivity and cleared on every result path of the login and token
     * callbacks. While it is true, a second login window cannot open.
     */
    protected var isLoginRunning = false
    /**
     * Lets only one addEntries background body run at a time, so the screen rebuilds of
     * overlapping calls do not run together.
     */
    private val addEntriesMutex = Mutex()
    /**
     * Assigned in onCreate. showPreviousConfigurationDialog uses it, so that dialog must not be
     * shown before onCreate has run.
     */
    lateinit var previousConfigurationContract: ActivityResultLauncher<Intent>
    /**
     * Registered as a property initializer, so the launcher exists before the fragment starts, as
     * the activity result API requires.
     */
    val oauthLoginContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Only an OK result with a non-empty verifier, while an activity and a configuration
            // exist, leads to the token exchange.
            if (it.resultCode == Activity.RESULT_OK) {
                it.data?.let { data ->
                    activity?.let { activity ->
                        serviceConfiguration?.let { serviceConfiguration ->
                            data.getStringExtra(OAuthLoginActivity2.RESULT_PARAM_OAUTH_VERIFYER)?.let { oauthVerifier ->
                                if (oauthVerifier.isNotEmpty()) {
                                    // get access token from user authorization
                                    FlickrRESTClient.getInstance(serviceConfiguration)
                                        .getAccessToken(
                                            oauthVerifier,
                                            object : FlickrRESTClient.OAuthAccessTokenListener {
                                                // Runs after the client has stored the access token
                                                // for this configuration.
                                                override fun onReceivedAccessToken() {
                                                    isLoginRunning = false
                                                    // If an older disabled configuration exists, the
                                                    // user is asked first. The refresh and the transfer
                                                    // start then happen in
                                                    // previousConfigurationContract's callback instead
                                                    // of here.
                                                    if (serviceConfiguration.disabledConfiguration() != null) {
                                                        showPreviousConfigurationDialog()
                                                        return
                                                    }

                                                    hideProgressAndUpdate()
                                                    (activity as SettingsActivity).run {
                                                        // A transfer starts only when the activity was
                                                        // waiting for login to start one. The new
                                                        // configuration is made current first so that the
                                                        // transfer uses it.
                                                        if (isInitiatingTransfer()) {
                                                            setCurrentServiceConfiguration(
                                                                serviceConfiguration
                                                            )
                                                            startTransfer()
                                                        }
                                                    }
                                                }

                                                override fun onReceivedAccessTokenFailed(
                                                    statusCode: Int,
                                                    statusText: String
                                                ) {
                                                    // On failure the flag is cleared and the screen is
                                                    // refreshed, so the Authorize entry appears again.
                                                    // No error is shown.
                                                    isLoginRunning = false
                                                    hideProgressAndUpdate()
                                                }
                                            })
                                    // A result carrying a non-empty verifier returns here.
                                    // So the reset below runs only when the data, activity,
                                    // configuration or verifier is missing or empty.
                                    return@registerForActivityResult
                                }
                            }
                        }
                    }
                }

                // process not cancelled
                isLoginRunning = false
                hideProgressAndUpdate()

            } else {
                // process cancelled
                isLoginRunning = false
                hideProgressAndUpdate()
            }
        }

    /**
     * The order matters: a configuration must exist before createPreferenceHierarchy, because
     * addEntries builds nothing while serviceConfiguration is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        // createNewServiceConfiguration also publishes the new configuration to
        // PhotoSyncApp.settingsServiceConfiguration, so a later onCreate reuses it.
        if (serviceConfiguration == null) {
            createNewServiceConfiguration()
        }

        // If the fragment has no activity yet, root is not created here and the screen stays
        // whatever root already held.
        preferenceScreen = createPreferenceHierarchy()

        arguments?.let {
            autologin = it.getBoolean("autologin", false)
        }

        // Handles the answer to the existing-configuration dialog. Both branches delete the
        // disabled configuration, refresh the screen and possibly start a transfer.
        previousConfigurationContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                when {
                    // Only result code 10 makes the new configuration take over the old one's
                    // settings before the old one is deleted.
                    it.resultCode == 10 -> {
                        activity?.let { activity ->
                            serviceConfiguration?.let { serviceConfiguration ->
                                serviceConfiguration.disabledConfiguration()?.let { oldServiceConfiguration ->
                                    serviceConfiguration.takeOverConfiguration(
                                        oldServiceConfiguration
                                    )
                                    // The old configuration is deleted only after
                                    // takeOverConfiguration has copied from it.
                                    oldServiceConfiguration.delete()
                                }
                                hideProgressAndUpdate()
                                (activity as SettingsActivity).run {
                                    if (isInitiatingTransfer()) {
                                        setCurrentServiceConfiguration(
                                            serviceConfiguration
                                        )
                                        startTransfer()
                                    }
                                }
                            }
                        }
                    }

                    else -> {
                        // Any other result, including a dismissed dialog, deletes the old
                        // configuration without copying anything from it.
                        activity?.let { activity ->
                            serviceConfiguration?.let { serviceConfiguration ->
                                serviceConfiguration.disabledConfiguration()?.let { oldServiceConfiguration ->
                                    oldServiceConfiguration.delete()
                                }
                                hideProgressAndUpdate()
                                (activity as SettingsActivity).run {
                                    if (isInitiatingTransfer()) {
                                        setCurrentServiceConfiguration(
                                            serviceConfiguration
                                        )
                                        startTransfer()
                                    }
                                }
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
     * Disconnects the client and disables the current configuration. It then replaces it with a
     * fresh unconfigured one, so the rebuilt screen shows the Authorize entry.
     */
    fun logout() {
        serviceConfiguration?.let { serviceConfiguration ->
            FlickrRESTClient.getInstance(serviceConfiguration)?.disconnect()
            AppPreferences.disableConfiguration(serviceConfiguration)
        }
        // This must come before addEntries, because addEntries chooses between the logout layout
        // and the authorize layout from serviceConfiguration.isConfigured.
        createNewServiceConfiguration()
        root?.let { addEntries(it) }
        populateSettings()
    }

    /**
     * The check and the setting of isLoginRunning happen together under a lock on the fragment, so
     * two quick taps start only one login activity.
     */
    protected fun openLoginActivity(authorizationUrl: String?) {
        synchronized(this) {
            if (!isLoginRunning) {
                // With no top-most activity nothing is launched and the flag stays false, so login
                // can be tried again.
                PhotoSyncApp.getTopMostActivity()?.let {
                    isLoginRunning = true

                    // Despite its name, this is a Bundle holding only the authorization URL, which
                    // is passed to FlickrLoginActivity.
                    val intent = Bundle().apply {
                        putString(
                            OAuthLoginActivity2.PARAM_AUTHORIZATION_URL,
                            authorizationUrl
                        )
                    }

                    it.startFloatingActivityFor(
                        FlickrLoginActivity::class.java,
                        oauthLoginContract,
                        intent
                    )
                }
            }
        }
    }

    /**
     * Asynchronous. The listener either opens the login window with the received URL or, on
     * failure, hides the progress spinner that the caller showed.
     */
    fun login() {
        FlickrRESTClient.getInstance(serviceConfiguration)
            ?.getAuthorizationUrl(object : FlickrRESTClient.OAuthAuthorizationListener {
                override fun onReceivedAuthorizationURL(url: String) {
                    openLoginActivity(url)
                }

                override fun onReceiveAuthrorizationURLFailed(
                    statusCode: Int,
                    statusText: String
                ) {
                    hideProgressAndUpdate()
                }
            })
    }

    /**
     * Shows an alert whose result goes to previousConfigurationContract. The bundle holds the
     * translated title, message and button texts.
     */
    protected fun showPreviousConfigurationDialog() {
        val intent = Bundle().apply {
            putString(
                "ttitle",
                R.string.existing_configuration_found.resourceTranslation()
            )
            putString(
                "tmessage",
                R.string.existing_configuration_found_description.resourceTranslation()
            )
            putString(
                "tnegative",
                R.string.no.resourceTranslation()
            )
            putString(
                "tpositive",
                R.string.yes.resourceTranslation()
            )
            putInt("dialogtype", 3)
        }
        activity?.let {
            it.startAlertDialogFor(
                previousConfigurationContract,
                intent
            )
        }
    }

    /**
     * n numbers the new configuration after the ones the service already has; with 2 existing it
     * becomes 3. A null service throws here because of the !! operator.
     */
    protected fun createNewServiceConfiguration() {
        val serviceName = R.string.flickr.resourceTranslation()
        val n = service!!.getConfigurationCount() + 1
        serviceConfiguration = ServiceConfiguration(
            0L,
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
            "-99",
            "",
            "",
            "",
            "",
            serviceName,
            n,
            "",
            0,
            "",
            "",
            "",
            ""
        )

        // add configuration to domain object
        serviceConfiguration?.let {
            // Saved as unconfigured before it joins the service's list, so the screen offers
            // Authorize until a token arrives.
            it.isConfigured = false
            it.save()
            service.configurations.add(it)
            service.save()

            // store configuration in settings object
            PhotoSyncApp.settingsServiceConfiguration = it
            // Each new configuration starts with the translated "none album" text as its target
            // folder name.
            PhotoSyncPrefs.setPreference(
                it,
                "targetfolder_name",
                R.string.album_none.resourceTranslation()
            )
        }
    }

    /**
     * addEntries fills the screen in a coroutine, so the returned screen may still be empty when
     * this method returns.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let { activity ->
            root = preferenceManager.createPreferenceScreen(activity)
            root?.let {
                addEntries(it)
            }
        }
        return root
    }

    /**
     * When this fragment comes back to the top of the back stack, the screen is refreshed as it
     * would be on resume.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so preference changes made while paused do not
        // reach this fragment.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Saves the preference values when the fragment leaves the foreground.
        PhotoSyncPrefs.save()
    }

    private fun callOnResume() {
        // The action bar title comes from the lower-cased service title used as a resource name,
        // for example "Flickr" becomes "flickr".
        setActionBar(service.title.lowercase(Locale.ROOT).translationForResourceName(), true, true)

        // While the spinner is showing, a login is in progress, so the screen is not rebuilt
        // underneath it.
        if (!isProgressSpinnerShowing) {
            root?.let { addEntries(it) }
            populateSettings()
        }

        // The flag is reset first, so later resumes do not log in again.
        if (autologin) {
            autologin = false
            val preference = findPreference<Preference>(customizeKey(PREF_KEY_FLICKR_SERVICE_AUTHORIZE))
            setConnectButton(preference)
            val connecting = resources.getString(R.string.connecting)
            showProgress(connecting)
            login()
        }
    }

    /**
     * The background body holds the mutex and builds the preference objects. Each change to the
     * screen is posted to uiScope, which includes the work done by the category helpers called
     * from here.
     */
    override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch { addEntriesMutex.withLock {
            // If the fragment has already lost its activity, nothing is built.
            val activity = activity ?: return@launch

            serviceConfiguration?.let { serviceConfiguration ->
                uiScope.launch {
                    // Clearing is posted to uiScope, like the additions below, and the additions
                    // are posted after it.
                    screen.removeAll()
                }

                val context: Context = activity
                val accountCAt = CustomPreferenceCategory(context)
                accountCAt.setTitle(R.string.flickr_account)
                uiScope.launch {
                    screen.addPreference(accountCAt)
                }
                // A configured account shows a logout button and all settings categories. An
                // unconfigured one shows only the Authorize button.
                if (serviceConfiguration.isConfigured) {
                    val flickrAuthorizePref = CustomActionButtonPreference(context)
                    flickrAuthorizePref.key =
                        customizeKey(PREF_KEY_FLICKR_SERVICE_AUTHORIZE)
                    val title = resources.getString(R.string.logout_user)
                    // The logout_user string is a format template filled with the account display
                    // name held by the client.
                    val logoutString = String.format(
                        title,
                        FlickrRESTClient.getInstance(serviceConfiguration).displayName
                    )
                    flickrAuthorizePref.title = logoutString
                    flickrAuthorizePref.actionButtonType = 1
                    flickrAuthorizePref.setActionButtonOnClickClistener {
                        logout()
                    }
                    uiScope.launch {
                        screen.addPreference(flickrAuthorizePref)
                    }
                    targetFolderCategory(screen)
                    transferSettingsCategory(screen)

                    val viewPref = CustomPreferenceCategory(context)
                    viewPref.setTitle(R.string.view_settings)
                    uiScope.launch {
                        screen.addPreference(viewPref)
                    }
                    sortFiles = viewSettingsSortFilesAdd(
                        activity,
                        screen,
                        customizeKey(PREF_KEY_FLICKR_SORT_FILES),
                        serviceConfiguration
                    )
                } else {
                    val flickrAuthorizePref = CustomActionButtonPreference(context)
                    flickrAuthorizePref.key =
                        customizeKey(PREF_KEY_FLICKR_SERVICE_AUTHORIZE)
                    flickrAuthorizePref.setTitle(R.string.authorize)
                    flickrAuthorizePref.actionButtonType = 0
                    // A tap marks this button as connecting, shows the spinner and starts login.
                    // The spinner stops rebuilds in callOnResume until hideProgressAndUpdate runs.
                    flickrAuthorizePref.setActionButtonOnClickClistener {
                        setConnectButton(flickrAuthorizePref)
                        val connecting: String =
                            resources.getString(R.string.connecting)
                        showProgress(connecting)
                        login()
                    }
                    uiScope.launch {
                        screen.addPreference(flickrAuthorizePref)
                    }
                }
            }
        } }
    }

    override fun populateSettings() {
        // Runs on uiScope. Each preference field is used through a safe call, so a field that
        // addEntries has not set yet is skipped.
        uiScope.launch {
            val activity = activity ?: return@launch

            serviceConfiguration?.let { serviceConfiguration ->
                if (!serviceConfiguration.isConfigured) {
                    return@launch
                }

                destinationFolder?.summary =
                    FlickrRESTClient.getInstance(serviceConfiguration)?.targetFolderName

                // The configuration value is first written into PhotoSyncPrefs under the
                // customized key and then shown. That keeps the preference store in step with the
                // configuration.
                PhotoSyncPrefs.setBoolPreference(
                    customizeKey(PREF_KEY_FLICKR_SELECT_BEFORE_TRANSFER),
                    serviceConfiguration.selectFolder
                )
                (selectBeforeTransfer as CustomSwitchPreference?)?.isChecked =
                    serviceConfiguration.selectFolder

                filenames?.summary =
                    PhotoSyncPrefs.getFilenamesSettingDescription(serviceConfiguration.filenameType)

                // The privacy level is stored and translated from the client's value, not from the
                // configuration.
                PhotoSyncPrefs.setStringPreference(
                    customizeKey(PREF_KEY_FLICKR_PRIVACY_LEVEL),
                    FlickrRESTClient.getInstance(serviceConfiguration)?.privacyLevel
                )
                privacyLevel?.summary = PhotoSyncPrefs.translateString(
                    FlickrRESTClient.getInstance(serviceConfiguration)?.privacyLevel
                )

                PhotoSyncPrefs.setStringPreference(
                    customizeKey(PREF_KEY_FLICKR_SORT_FILES),
                    serviceConfiguration.sortFiles
                )
                sortFiles?.summary =
                    serviceConfiguration.sortFiles.translationForResourceName(activity)

                wifiSettings?.summary = serviceConfiguration.qualityAndVideoSummaryWifi()
                cellularSettings?.summary = serviceConfiguration.qualityAndVideoSummaryCellular()

                deleteAfterTransfer?.summary =
                    PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration)
                        .translationForResourceName(PhotoSyncApp.appContext)

                (allowOverwrite as CustomSwitchPreference?)?.isChecked =
                    PhotoSyncPrefs.getBooleanPreference(
                        serviceConfiguration,
                        "pref_key_allow_overwrite",
                        PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true)
                    )

                // The caption target defaults to "title" when the configuration has no value.
                captionType?.summary = PhotoSyncPrefs.translateString(
                    PhotoSyncPrefs.getStringPreference(
                        serviceConfiguration,
                        "pref-caption-target",
                        "title"
                    )
                )
            }
        }
    }

    /**
     * Called from addEntries' background coroutine. The preferences are created there, but they
     * are added to the screen through uiScope.
     */
    fun targetFolderCategory(screen: PreferenceScreen) {
        val activity = activity ?: return
        serviceConfiguration?.let { serviceConfiguration ->
            val context: Context = activity
            val targetAt = CustomPreferenceCategory(context)
            targetAt.setTitle(R.string.destination_album)
            uiScope.launch {
                screen.addPreference(targetAt)
            }

            privacyLevel = CustomPreference(context)
            privacyLevel?.apply {
                hasChildren = true
            }
            privacyLevel?.key = customizeKey(PREF_KEY_FLICKR_PRIVACY_LEVEL)
            privacyLevel?.setTitle(R.string.privacy_level)
            privacyLevel?.summary =
                PhotoSyncPrefs.translateString(
                    FlickrRESTClient.getInstance(serviceConfiguration)?.privacyLevel
                )
            // Opens the privacy level fragment. A NullPointerException raised while pushing it is
            // logged, not thrown.
            privacyLevel?.setOnClickListener(View.OnClickListener {
                try {
                    (activity as SettingsActivity).pushPreferenceFragmentWithClassname(
                        FlickrPrivacyLevelFragment::class.java.name,
                        null
                    )
                } catch (e: NullPointerException) {
                    Logger.getLogger(ServiceSettingsFragment.TAG)
                        .error(
                            PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                e, "Cannot open fragment " +
                                        "FlickrPrivacyLevelFragment: "
                            )
                        )
                }
            })
            // Without a configured account the privacy entry is still added, but greyed out.
            if (!serviceConfiguration.isConfigured) {
                privacyLevel?.isEnabled = false
            }
            privacyLevel?.let {
                uiScope.launch {
                    screen.addPreference(it)
                }
            }

            // The helpers add their own preferences and return them. The returned objects are kept
            // in fields so that populateSettings can update their summaries later.
            destinationFolder = destinationGalleryAdd(
                activity,
                screen,
                customizeKey(PREF_KEY_FLICKR_DESTINATION_FOLDER),
                serviceConfiguration,
                FlickrFolderBrowserFragment::class.java.name
            )

            selectBeforeTransfer = selectBeforeTransferAdd(
                activity,
                screen,
                customizeKey(PREF_KEY_FLICKR_SELECT_BEFORE_TRANSFER),
                serviceConfiguration
            )
        }
    }

    /**
     * Adds the upload category and its entries. It does nothing while the fragment has no activity
     * or no configuration.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {
        activity?.let { activity ->
            serviceConfiguration?.let { serviceConfiguration ->
                val transferAt = CustomPreferenceCategory(activity)
                transferAt.setTitle(R.string.upload_settings)
                uiScope.launch {
                    screen.addPreference(transferAt)
                }

                wifiSettings = wifiSettingsAdd(
                    activity,
                    screen,
                    customizeKey(PREF_KEY_FLICKR_WIFI_SETTINGS),
                    serviceConfiguration
                )
                cellularSettings = cellularSettingsAdd(
                    activity,
                    screen,
                    customizeKey(PREF_KEY_FLICKR_CELLULAR_SETTINGS),
                    serviceConfiguration
                )

                // The key text is passed literally here instead of through a constant, but it
                // still goes through customizeKey like the others.
                deleteAfterTransfer = deleteAfterTransferAdd(
                    activity,
                    screen,
                    customizeKey("pref_key_del_after_transfer"),
                    serviceConfiguration
                )

                captionType = transferSettingsCaptionTypeAdd(
                    activity,
                    screen,
                    customizeKey(PREF_KEY_FLICKR_CAPTION_TARGET),
                    serviceConfiguration,
                    "pref-caption-target",
                    "title",
                    0
                )
            }
        }
    }

    /**
     * These preference fields are set by addEntries and its helpers and read by populateSettings.
     * They stay null until the screen has been built.
     */
    var destinationFolder: CustomPreference? = null

    var selectBeforeTransfer: CustomPreference? = null

    var filenames: CustomPreference? = null

    var privacyLevel: CustomPreference? = null

    var sortFiles: CustomPreference? = null

    var wifiSettings: CustomPreference? = null

    var cellularSettings: CustomPreference? = null

    var deleteAfterTransfer: CustomPreference? = null

    var allowOverwrite: CustomPreference? = null

    var captionType: CustomPreference? = null

    private fun getSaveCaptionAsIndex(): Int {
        return serviceConfiguration?.let {
            when (PhotoSyncPrefs.getStringPreference(it, "pref-caption-target", "title")) {
                "title" -> 0
                "description" -> 1
                else -> 0
            }
        } ?: 0
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Also registered here, so changes made before the first onResume are handled too.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        // Fills in the summaries as soon as the view exists.
        populateSettings()
    }

    /**
     * Only two keys change the configuration, but config.save() runs for every key reported while
     * an activity and a configuration exist.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            val activity = activity ?: return
            serviceConfiguration?.let { serviceConfiguration ->
                key?.let { prefKey ->
                    val preference = findPreference<Preference>(prefKey)
                    serviceConfiguration.let { config ->
                        when (prefKey) {
                            customizeKey(PREF_KEY_FLICKR_SELECT_BEFORE_TRANSFER) -> {
                                // The switch value is read back from PhotoSyncPrefs, with false as
                                // the default.
                                config.selectFolder =
                                    PhotoSyncPrefs.getBoolPreference(prefKey, false)
                            }

                            customizeKey(PREF_KEY_FLICKR_SORT_FILES) -> {
                                // A missing value becomes "name_asc". The same value is then used,
                                // through its translated resource name, as the preference summary.
                                val sortFilesBy = PhotoSyncPrefs.getStringPreference(
                                    prefKey,
                                    "name_asc"
                                )
                                config.sortFiles = sortFilesBy
                                preference?.summary =
                                    sortFilesBy.translationForResourceName(activity)
                            }
                        }
                        config.save()
                    }
                }
            }
        } catch (nfe: NumberFormatException) {
        }
    }

    /**
     * Each key below is passed through customizeKey before use, never used bare.
     */
    companion object {

        private const val TAG = "FlickrSettingsFragment"

        private const val PREF_KEY_FLICKR_SERVICE_AUTHORIZE = "PREF_KEY_FLICKR_SERVICE_AUTHORIZE"

        private const val PREF_KEY_FLICKR_WIFI_SETTINGS = "PREF_KEY_FLICKR_WIFI_SETTINGS"

        private const val PREF_KEY_FLICKR_CELLULAR_SETTINGS = "PREF_KEY_FLICKR_CELLULAR_SETTINGS"

        var RESOLVE_FLICKR_CONNECTION_REQUEST_CODE = 567

        private const val PREF_KEY_FLICKR_FILE_NAMES = "PREF_KEY_FLICKR_FILE_NAMES"

        private const val PREF_KEY_FLICKR_SORT_FILES = "PREF_KEY_FLICKR_SORT_FILES"

        private const val PREF_KEY_FLICKR_DESTINATION_FOLDER =
            "PREF_KEY_FLICKR_DESTINATION_FOLDER"

        private const val PREF_KEY_FLICKR_SELECT_BEFORE_TRANSFER =
            "PREF_KEY_FLICKR_SELECT_BEFORE_TRANSFER"

        private const val PREF_KEY_FLICKR_PRIVACY_LEVEL =
            "PREF_KEY_FLICKR_PRIVACY_LEVEL"

        private const val PREF_KEY_FLICKR_CAPTION_TARGET =
            "PREF_KEY_FLICKR_CAPTION_TARGET"
    }
}
