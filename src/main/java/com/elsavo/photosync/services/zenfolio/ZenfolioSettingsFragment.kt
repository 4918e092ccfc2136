/*
 * Builds and runs the settings screen for one photo-upload service configuration, and makes sure a
 * configuration exists before anything is drawn. The rows it draws depend on whether that
 * configuration is signed in. Login goes through a credential dialog and the REST client's
 * challenge listener. If a disabled configuration is found after login, a yes/no dialog opens, and
 * its result launcher either takes over that configuration's settings and deletes it, or only
 * deletes it. onResume and backStackChanged rebuild the rows and reload quota figures, and
 * populateSettings copies stored values into row summaries. onSharedPreferenceChanged writes the
 * user's edits back into the configuration and saves it.
 */
package com.elsavo.photosync.services.zenfolio

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputLayout
import com.elsavo.extensions.formattedFileSize
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.services.zenfolio.ZenfolioRESTClient.Companion.PREFERENCE_CAPTION_TARGET
import com.elsavo.photosync.services.zenfolio.ZenfolioRESTClient.Companion.PREFERENCE_RAW_STORAGE
import com.elsavo.photosync.services.zenfolio.ZenfolioRESTClient.Companion.PREFERENCE_RAW_STORAGE_URL
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Listens for preference changes only between registration (onViewCreated, onResume) and
 * unregistration (onPause), so edits made while paused are not copied into the configuration.
 */
class ZenfolioSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read from the "autologin" argument in onCreate. callOnResume resets it to false before
     * starting login, so later resumes do not open the login dialog again.
     */
    protected var autologin: Boolean = false

    /**
     * Row references are assigned while addEntries builds the signed-in layout and are read later
     * by populateSettings and the profile callback; safe calls skip any row that has not been
     * built.
     */
    var destinationFolder: CustomPreference? = null
    var filenames: CustomPreference? = null
    var captionType: CustomPreference? = null
    var rawStorageOptedIn: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null
    /**
     * Registered in onCreate, before any login can run; showPreviousConfigurationDialog launches
     * through it, and the callback in onCreate handles the answer.
     */
    lateinit var previousConfigurationContract: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reuses the app-wide configuration being edited; without one,
        // createNewServiceConfiguration builds, saves and publishes a fresh one.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        if (serviceConfiguration == null) {
            createNewServiceConfiguration()
        }

        // Built only after a configuration exists, because addEntries returns early when
        // serviceConfiguration is null.
        this.preferenceScreen = createPreferenceHierarchy()

        val args = arguments
        if (args != null) {
            autologin = args.getBoolean("autologin", false)
        }

        // Runs when the existing-configuration dialog closes. Result code 10 copies settings from
        // the disabled configuration before deleting it; any other code deletes it unused. Both
        // paths then refresh the rows and continue a pending transfer.
        previousConfigurationContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { it: ActivityResult ->
            if (it.resultCode == 10) {
                // Without an attached activity or a configuration the callback does nothing, and
                // the disabled configuration is left in place.
                val activity = activity ?: return@registerForActivityResult
                serviceConfiguration ?: return@registerForActivityResult

                val tempConfig: ServiceConfiguration? = serviceConfiguration!!.disabledConfiguration()
                if (tempConfig != null) {
                    // Settings are taken over before delete so the disabled configuration is still
                    // readable when copied.
                    serviceConfiguration!!.takeOverConfiguration(tempConfig)
                    tempConfig.delete()
                }
                hideProgressAndUpdate()

                // The cast throws ClassCastException if the host is not a SettingsActivity; after
                // it, activity is smart-cast so the transfer methods below can be called.
                activity as SettingsActivity
                // If the settings screen was opened as part of starting a transfer, the transfer
                // resumes with this configuration now that login is done.
                if (activity.isInitiatingTransfer()) {
                    activity.setCurrentServiceConfiguration(serviceConfiguration!!)
                    activity.startTransfer()
                }
            } else {
                val activity = activity ?: return@registerForActivityResult
                serviceConfiguration ?: return@registerForActivityResult

                val tempConfig: ServiceConfiguration? = serviceConfiguration!!.disabledConfiguration()
                if (tempConfig != null) {
                    tempConfig.delete()
                }
                hideProgressAndUpdate()

                activity as SettingsActivity
                if (activity.isInitiatingTransfer()) {
                    activity.setCurrentServiceConfiguration(serviceConfiguration!!)
                    activity.startTransfer()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    /**
     * Disconnects the client and disables the old configuration, then creates a blank one. Because
     * the new one has isConfigured false, addEntries shows only the authorize row and
     * populateSettings returns without touching rows.
     */
    fun logout() {
        serviceConfiguration?.let {
            val client = ZenfolioRESTClient.getInstance(it)
            client.disconnect()
            AppPreferences.disableConfiguration(it)
        }
        createNewServiceConfiguration()
        root?.let { addEntries(it) }
        populateSettings()
    }

    /**
     * Shows the credential dialog; returns without a dialog if the fragment is detached or has no
     * configuration.
     */
    fun login() {
        val activity = activity ?: return
        val config = serviceConfiguration ?: return

        ZenfolioLoginDialogFragment (
            resourceTranslation(R.string.zenfolio_account),
            resourceTranslation(R.string.ok),
            { di, i ->
                uiScope.launch {
                    // Both fields default to empty, so a missing view or null text counts as not
                    // entered.
                    var username: String = ""
                    var password: String = ""
                    (di as AlertDialog).findViewById<View>(R.id.username)?.let {
                        username = (it as TextInputLayout).editText?.text?.toString() ?: ""
                    }
                    di.findViewById<View>(R.id.password)?.let {
                        password = (it as TextInputLayout).editText?.text?.toString() ?: ""
                    }
                    // The dialog is dismissed before the network call, so the spinner is the only
                    // feedback while connecting.
                    di.dismiss()

                    // A request is sent only when both fields are filled. Otherwise any spinner
                    // already showing, such as the one autologin starts in callOnResume, is
                    // hidden.
                    if (username.length > 0 && password.length > 0) {
                        showProgress(resources.getString(R.string.connecting))

                        val client = ZenfolioRESTClient.getInstance(config)
                        // The listener decides what follows login: the previous-configuration
                        // question, a plain refresh with an optional transfer, or an error dialog.
                        client.login(username, password, object : ZenfolioRESTClient.ZenfolioChallengeListener {
                            override fun onAuthorizeSuccess() {
                                // When a disabled configuration exists, the spinner stays up;
                                // hideProgressAndUpdate and any transfer run later in the
                                // previousConfigurationContract callback.
                                if (config.disabledConfiguration() != null) {
                                    showPreviousConfigurationDialog()
                                } else {
                                    hideProgressAndUpdate()

                                    activity as SettingsActivity
                                    if (activity.isInitiatingTransfer()) {
                                        activity.setCurrentServiceConfiguration(config)
                                        activity.startTransfer()
                                    }
                                }
                            }

                            // On failure the server's status text is shown in an alert; its result
                            // goes to emptyResultContract, so closing it triggers nothing further
                            // here.
                            override fun onAuthorizeFailure(statusCode: Int, statusText: String) {
                                hideProgressAndUpdate()

                                val args = Bundle()
                                args.putString("ttitle", resourceTranslation(R.string.error))
                                args.putString("tmessage", statusText)
                                args.putString("tpositive", resourceTranslation(R.string.cancel))
                                args.putInt("dialogtype", 2)

                                this@ZenfolioSettingsFragment.activity?.let {
                                    startAlertDialogFor(it, emptyResultContract, args)
                                }
                            }
                        })
                    } else if (isProgressSpinnerShowing()) {
                        hideProgressAndUpdate()
                    }
                }
            },
            resourceTranslation(R.string.cancel),
            { di, i ->
                di.dismiss()
                // Cancelling also clears a spinner left by the autologin path.
                if (isProgressSpinnerShowing()) {
                    hideProgressAndUpdate()
                }
            },
            null,
            null
        ).show(activity.supportFragmentManager, ZenfolioLoginDialogFragment.TAG)
    }

    /**
     * The Bundle keys ("ttitle", "tmessage", "tnegative", "tpositive", "dialogtype") are read by
     * startAlertDialogFor; the answer comes back through previousConfigurationContract.
     */
    protected fun showPreviousConfigurationDialog() {
        val args = Bundle()
        args.putString("ttitle", resourceTranslation(R.string.existing_configuration_found))
        args.putString("tmessage", resourceTranslation(R.string.existing_configuration_found_description))
        args.putString("tnegative", resourceTranslation(R.string.no))
        args.putString("tpositive", resourceTranslation(R.string.yes))
        args.putInt("dialogtype", 3)

        activity?.let {
            startAlertDialogFor(it, previousConfigurationContract, args)
        }
    }

    /**
     * Creates, saves and registers a fresh unconfigured configuration and makes it the app-wide
     * settings configuration, which is the value onCreate looks for first.
     */
    protected fun createNewServiceConfiguration() {
        val mainContext = PhotoSyncApp.getAppContext()
        val configurationName: CharSequence = mainContext.getResources().getString(R.string.zenfolio)
        // The id is one more than the current count; for example, with 2 configurations stored,
        // the new one gets id 3.
        val configurationId = service.getConfigurationCount() + 1

        // Positional format: base filename "IMG_0001" and extension "jpg" give "IMG_0001.jpg".
        val defaultFilenameFormat = "%1\$s.%2\$s" // base filename, extension
        // getString returns a String, so casting configurationName back to String succeeds.
        serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1,
            true, true, false, false, "%DP/%FP", "", true, false, false, defaultFilenameFormat,
            0, 0, "", 80, "", "", "", false, "name_asc", "", "", "", "",
            "", configurationName as String, configurationId, "", 0, "", "", "", "")
        // Marked unconfigured so the screen offers login instead of the signed-in rows.
        serviceConfiguration?.isConfigured = false
        serviceConfiguration?.save()
        serviceConfiguration?.let {
            service.configurations.add(it)
            service.save()
            PhotoSyncApp.settingsServiceConfiguration = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registered here and again in onResume; onPause removes it.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        populateSettings()
    }

    /**
     * Returns root even when no activity is attached, in which case it is whatever root already
     * held. Rows are added by coroutines launched in addEntries, so the returned screen can still
     * be empty when this returns.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            this.root = preferenceManager.createPreferenceScreen(it)

            root?.let {
                addEntries(it)
            }
        }

        return this.root
    }

    /**
     * Adds the account category plus either a logout row or an authorize row. Only a configured
     * configuration also gets the destination, transfer, view and service-specific categories.
     */
    override fun addEntries(screen: PreferenceScreen) {
        // The hierarchy is built on the main thread, so two builds (onResume and backStackChanged
        // both rebuild) do not interleave and populateSettings finds this build's rows. Every
        // change to the screen is posted to uiScope, and removeAll is posted before any
        // addPreference so entries from an earlier build are cleared.
        uiScope.launch {
            val activity = activity ?: return@launch
            val config = serviceConfiguration ?: return@launch
            uiScope.launch {
                screen.removeAll()
            }

            var authorized = false
            val category = CustomPreferenceCategory(activity)
            category.setTitle(R.string.zenfolio_account)
            uiScope.launch {
                screen.addPreference(category)
            }

            // authorized captures isConfigured once, so the extra categories match the account row
            // chosen in this build.
            if (config.isConfigured) {
                authorized = true
                var connectBtnPref = CustomActionButtonPreference(activity)
                connectBtnPref.setKey(customizeKey(PREF_KEY_ZENFOLIO_SERVICE_AUTHORIZE))
                // The display name is substituted into the translated logout template with
                // String.format.
                val displayName = ZenfolioRESTClient.getInstance(serviceConfiguration).displayName
                val logout = resources.getString(R.string.logout_user)
                connectBtnPref.setTitle(String.format(logout, displayName))
                connectBtnPref.actionButtonType = 1
                connectBtnPref.setActionButtonOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        logout()
                    }
                })
                uiScope.launch {
                    screen.addPreference(connectBtnPref)
                }
            } else {
                // We need to authorize on Zenfolio
                var connectBtnPref = CustomActionButtonPreference(activity)
                connectBtnPref.setKey(customizeKey(PREF_KEY_ZENFOLIO_SERVICE_AUTHORIZE))
                connectBtnPref.setTitle(R.string.authorize)
                connectBtnPref.actionButtonType = 0
                connectBtnPref.setActionButtonOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The pressed row is handed to setConnectButton before login, as
                        // callOnResume does with the row it finds by key.
                        setConnectButton(connectBtnPref)

                        login()
                    }
                })
                uiScope.launch {
                    screen.addPreference(connectBtnPref)
                }
            }

            if (authorized) {
                targetFolderCategory(screen)

                transferSettingsCategory(screen)

                val viewSettings = CustomPreferenceCategory(activity)
                viewSettings.setTitle(R.string.view_settings)
                uiScope.launch {
                    screen.addPreference(viewSettings)
                }
                // Keeping this row lets populateSettings refresh its summary;
                // onSharedPreferenceChanged instead finds it by key.
                this@ZenfolioSettingsFragment.sortFiles = viewSettingsSortFilesAdd(
                    activity, screen,
                    customizeKey(PREF_KEY_ZENFOLIO_SORT_FILES),
                    config
                )

                zenfolioSettingsCategory(screen)
            }
        }
    }

    /**
     * Adds the destination-folder category, the folder row and the select-before-transfer switch.
     * It adds nothing if the fragment is detached or has no configuration.
     */
    fun targetFolderCategory(screen: PreferenceScreen) {
        val activity = activity ?: return
        val config = serviceConfiguration ?: return

            var category = CustomPreferenceCategory(activity)
            category.setTitle(R.string.destination_folder)
            uiScope.launch {
                screen.addPreference(category)
            }
            // The folder browser is passed as a fully qualified class name string, so renaming
            // that class requires changing this literal.
            this@ZenfolioSettingsFragment.destinationFolder = destinationFolderAdd(
                activity, screen,
                customizeKey(PREF_KEY_ZENFOLIO_DESTINATION_FOLDER),
                config,
                "com.elsavo.photosync.services.zenfolio.ZenfolioFolderBrowserFragment"
            )
            this@ZenfolioSettingsFragment.selectBeforeTransfer = selectBeforeTransferAdd(
                activity, screen,
                customizeKey(PREF_KEY_ZENFOLIO_SELECT_BEFORE_TRANSFER),
                config
            )

    }

    /**
     * Maps the stored caption target to an index: "title" gives 0, "caption" gives 1, and any
     * other value or a missing configuration gives 0.
     */
    private fun getSaveCaptionAsIndex(): Int {
        val config = serviceConfiguration
        if (config != null) {
            val savedType = PhotoSyncPrefs.getStringPreference(
                config,
                ZenfolioRESTClient.PREFERENCE_CAPTION_TARGET,
                "title"
            )
            if (savedType == "title") {
                return 0
            } else if (savedType == "caption") {
                return 1
            }
        }
        return 0
    }

    /**
     * Adds the caption-target list (default "title") and the raw-storage row, whose summary shows
     * yes or no from the stored opt-in flag.
     */
    fun zenfolioSettingsCategory(screen: PreferenceScreen) {
        val activity = activity ?: return
        val config = serviceConfiguration ?: return

            var category = CustomPreferenceCategory(activity)
            category.setTitle(R.string.zenfolio_settings)
            uiScope.launch {
                screen.addPreference(category)
            }
            this@ZenfolioSettingsFragment.captionType = transferSettingsCaptionTypeAdd(
                activity, screen,
                customizeKey(PREF_KEY_ZENFOLIO_CAPTION_TARGET),
                config,
                PREFERENCE_CAPTION_TARGET,
                "title",
                1
            )
            this@ZenfolioSettingsFragment.rawStorageOptedIn = CustomPreference(activity).apply {
                setKey(customizeKey(PREF_KEY_ZENFOLIO_RAW_STORAGE_OPT_IN))
                setTitle(R.string.zenfolio_use_raw_storage)
                val optedIn = PhotoSyncPrefs.getBooleanPreference(config, PREFERENCE_RAW_STORAGE, false)
                setSummary(resourceTranslation(if (optedIn) R.string.yes else R.string.no))
                hasChildren = true
                // The URL is stored by the profile callback in callOnResume. Until a profile has
                // loaded it is empty and tapping the row does nothing.
                setOnClickListener { v ->
                    val agreeURL = PhotoSyncPrefs.getStringPreference(config, PREFERENCE_RAW_STORAGE_URL, "")
                    if (agreeURL.length > 0) {
                        // Use custom tabs for this button
                        val ctIntent = CustomTabsIntent.Builder().build()
                        ctIntent.launchUrl(activity, Uri.parse(agreeURL))
                    }
                }
            }
            // A configuration that is not signed in gets the row disabled.
            if (!config.isConfigured) {
                rawStorageOptedIn?.setEnabled(false)
            }

            rawStorageOptedIn?.let {
                uiScope.launch {
                    screen.addPreference(it)
                }
            }

    }

    /**
     * Adds the Wi-Fi, cellular, delete-after-transfer and allow-overwrite rows. The last two use
     * literal keys that onSharedPreferenceChanged and populateSettings must match exactly.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {
        val activity = activity ?: return
        val config = serviceConfiguration ?: return

            var category = CustomPreferenceCategory(activity)
            category.setTitle(R.string.upload_settings)
            uiScope.launch {
                screen.addPreference(category)
            }
            this@ZenfolioSettingsFragment.wifiSettings = wifiSettingsAdd(activity,
                screen,
                customizeKey(PREF_KEY_ZENFOLIO_WIFI_SETTINGS),
                config
            )
            this@ZenfolioSettingsFragment.cellularSettings = cellularSettingsAdd(activity,
                screen,
                customizeKey(PREF_KEY_ZENFOLIO_CELLULAR_SETTINGS),
                config
            )
            this@ZenfolioSettingsFragment.deleteAfterTransfer = deleteAfterTransferAdd(
                activity,
                screen,
                customizeKey("pref_key_del_after_transfer"),
                config
            )
            this@ZenfolioSettingsFragment.allowOverwrite = allowOverwriteAdd(
                activity,
                screen,
                customizeKey("pref_key_allow_overwrite"),
                config
            )

    }

    /**
     * Shared by onResume and backStackChanged. It sets the action bar title from the lowercased
     * service title, reloads the account profile when signed in, rebuilds the rows unless the
     * spinner is showing, and finally runs a pending autologin.
     */
    private fun callOnResume() {
        val path = service.title.lowercase()
        (this as PhotoSyncPreferenceFragment).setActionBar(translationForResourceName(path), true, true)

        serviceConfiguration?.let { config ->
            if (config.isConfigured) {
                val client = ZenfolioRESTClient.getInstance(config)
                client.loadPrivateProfile(object : ZenfolioRESTClient.PrivateProfileListener {
                    override fun onPrivateProfileSuccess(data: JSONObject) {
                        uiScope.launch {
                            // org.json optLong yields 0 for absent keys. Used space sums raw and
                            // photo bytes, e.g. 1,000,000 + 2,500,000 = 3,500,000 bytes before
                            // formatting.
                            var storageQuota = data.optLong("StorageQuota")
                            // findPreference returns null when no row has this key, and the safe
                            // call then skips the summary.
                            var pref = findPreference<Preference>(customizeKey(PREF_KEY_ZENFOLIO_QUOTA))
                            pref?.setSummary(formattedFileSize(storageQuota))

                            var bytesUsed = data.optLong("RawFileBytes") + data.optLong("PhotoBytes")
                            pref = findPreference<Preference>(customizeKey(PREF_KEY_ZENFOLIO_USED))
                            pref?.setSummary(formattedFileSize(bytesUsed))

                            // Opt-in state and URL are stored per configuration, so the
                            // raw-storage row's click and summary read the latest profile values.
                            PhotoSyncPrefs.setPreference(config, PREFERENCE_RAW_STORAGE, data.optBoolean("RawStorageOptedIn", false))
                            PhotoSyncPrefs.setPreference(config, PREFERENCE_RAW_STORAGE_URL, data.optString("RawStorageOptInUrl", ""))
                            rawStorageOptedIn?.let {
                                val optedIn = PhotoSyncPrefs.getBooleanPreference(config, PREFERENCE_RAW_STORAGE, false)
                                rawStorageOptedIn?.setSummary(resourceTranslation(if (optedIn) R.string.yes else R.string.no))
                            }
                        }
                    }

                    override fun onPrivateProfileFailure(statusCode: Int, statusText: String) {
                        // Do nothing
                    }

                })
            }
        }

        // The rebuild and refresh are skipped while the progress spinner is visible.
        if (!isProgressSpinnerShowing()) {
            uiScope.launch {
                root?.let {
                    addEntries(it)
                }
                populateSettings()
            }
        }

        // The flag is cleared first so this runs once. The spinner starts before the dialog, and
        // login's cancel and empty-input branches hide it again.
        if (autologin) {
            autologin = false
            setConnectButton(findPreference(customizeKey(PREF_KEY_ZENFOLIO_SERVICE_AUTHORIZE)))
            showProgress(resources.getString(R.string.connecting))
            login()
        }
    }

    /**
     * When this fragment comes back to the top of the back stack it refreshes as on resume, since
     * onResume is not guaranteed to run then.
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
     * Stops listening for changes and persists PhotoSyncPrefs before the screen leaves.
     */
    override fun onPause() {
        super.onPause()

        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        PhotoSyncPrefs.save()
    }

    /**
     * Copies three kinds of edits into the configuration: the select-before-transfer switch, the
     * sort order (also updating its summary) and the allow-overwrite switch. The configuration is
     * saved after any key that reaches the end, handled or not.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            val activity = activity ?: return
            val config = serviceConfiguration ?: return
            key ?: return

            val pref: Preference? = findPreference<Preference>(key)

            if (key == customizeKey(PREF_KEY_ZENFOLIO_SELECT_BEFORE_TRANSFER)) {
                config.selectFolder = PhotoSyncPrefs.getBoolPreference(key, false)
            } else if (key == customizeKey(PREF_KEY_ZENFOLIO_SORT_FILES)) {
                val sortFiles = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                config.sortFiles = sortFiles
                pref?.setSummary(translationForResourceName(sortFiles, activity))
            } else if (key == customizeKey("pref_key_allow_overwrite")) {
                // The global switch value is copied into a per-configuration preference, which
                // populateSettings reads first.
                PhotoSyncPrefs.setPreference(config, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference(key, false))
            }

            // A NumberFormatException anywhere above stops this before save and is ignored.
            config.save()
        } catch (e: NumberFormatException) {
            // Do nothing
        }
    }

    /**
     * Pushes stored configuration values into the rows' preferences and summaries; nothing happens
     * until the configuration is signed in.
     */
    override fun populateSettings() {
        uiScope.launch {
            val activity = activity ?: return@launch
            val config = serviceConfiguration ?: return@launch
            if (!config.isConfigured) {
                return@launch
            }

            destinationFolder?.let {
                val client = ZenfolioRESTClient.getInstance(config)
                val targetfolderName = client.getStringPreference("pref-targetfoldername")
                it.setSummary(targetfolderName)
            }
            // The shared preference is written before the switch is checked, so both show
            // config.selectFolder.
            PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_ZENFOLIO_SELECT_BEFORE_TRANSFER),
                config.selectFolder)
            (selectBeforeTransfer as CustomSwitchPreference?)?.setChecked(config.selectFolder)

            filenames?.setSummary(PhotoSyncPrefs.getFilenamesSettingDescription(config.filenameType))

            PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_ZENFOLIO_SORT_FILES), config.sortFiles)
            sortFiles?.setSummary(translationForResourceName(config.sortFiles, activity))
            wifiSettings?.setSummary(qualityAndVideoSummaryWifi(config))
            cellularSettings?.setSummary(qualityAndVideoSummaryCellular(config))
            deleteAfterTransfer?.setSummary(translationForResourceName(
                PhotoSyncPrefs.getDeleteAfterTransfer(config),
                PhotoSyncApp.getAppContext()))
            (allowOverwrite as CustomSwitchPreference?)?.setChecked(
                PhotoSyncPrefs.getBooleanPreference(config, "pref_key_allow_overwrite",
                    PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true)))

            captionType?.setSummary(PhotoSyncPrefs.translateString(
                PhotoSyncPrefs.getStringPreference(config, PREFERENCE_CAPTION_TARGET, "title")))
            // Same yes/no summary as the profile callback, computed from the stored flag so it
            // holds before the profile loads.
            rawStorageOptedIn?.let {
                val optedIn = PhotoSyncPrefs.getBooleanPreference(config, PREFERENCE_RAW_STORAGE, false)
                rawStorageOptedIn?.setSummary(resourceTranslation(if (optedIn) R.string.yes else R.string.no))
            }
        }
    }

    companion object {
        private val TAG: String = "ZenfolioSettingsFragment"

        /**
         * Base keys; every use goes through customizeKey before touching a row or preference.
         */
        private const val PREF_KEY_ZENFOLIO_SERVICE_AUTHORIZE: String = "PREF_KEY_ZENFOLIO_SERVICE_AUTHORIZE"
        private const val PREF_KEY_ZENFOLIO_QUOTA: String = "PREF_KEY_ZENFOLIO_QUOTA"
        private const val PREF_KEY_ZENFOLIO_USED: String = "PREF_KEY_ZENFOLIO_USED"
        private const val PREF_KEY_ZENFOLIO_DESTINATION_FOLDER: String = "PREF_KEY_ZENFOLIO_DESTINATION_FOLDER"
        private const val PREF_KEY_ZENFOLIO_FILE_NAMES: String = "PREF_KEY_ZENFOLIO_FILE_NAMES"
        private const val PREF_KEY_ZENFOLIO_CAPTION_TARGET: String = "PREF_KEY_ZENFOLIO_CAPTION_TARGET"
        private const val PREF_KEY_ZENFOLIO_RAW_STORAGE_OPT_IN: String = "PREF_KEY_ZENFOLIO_RAW_STORAGE_OPT_IN"
        private const val PREF_KEY_ZENFOLIO_SELECT_BEFORE_TRANSFER: String = "PREF_KEY_ZENFOLIO_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_ZENFOLIO_SORT_FILES: String = "PREF_KEY_ZENFOLIO_SORT_FILES"
        private const val PREF_KEY_ZENFOLIO_WIFI_SETTINGS: String = "PREF_KEY_ZENFOLIO_WIFI_SETTINGS"
        private const val PREF_KEY_ZENFOLIO_CELLULAR_SETTINGS: String = "PREF_KEY_ZENFOLIO_CELLULAR_SETTINGS"
    }
}
