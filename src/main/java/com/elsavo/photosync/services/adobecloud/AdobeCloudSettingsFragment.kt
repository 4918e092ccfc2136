/*
 * Settings screen for the Adobe cloud service. onCreate takes the configuration being edited from
 * PhotoSyncApp, creating and saving a new unconfigured one when there is none. It then builds the
 * preference screen and registers the launchers for the sign-in screen and for the dialog that
 * offers to restore a configuration left by logout. addEntries shows only the authorize row until
 * the configuration is configured, and otherwise the logout row plus destination, upload and view
 * categories; populateSettings fills those rows from the configuration. Edits come back through
 * onSharedPreferenceChanged, which copies them into the configuration and saves it. The listener
 * is registered in onViewCreated and onResume and removed in onPause.
 */
package com.elsavo.photosync.services.adobecloud

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.activities.OAuthLoginActivity
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch

class AdobeCloudSettingsFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read from the "autologin" argument; callOnResume uses it once and clears it.
     */
    protected var autologin: Boolean = false

    /**
     * Rows built by addEntries and the category helpers; populateSettings fills them. They stay
     * null until built, and while the account is not configured.
     */
    var destinationFolder: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null
    /**
     * Both are assigned in onCreate, so login and the dialog must not run before it.
     */
    lateinit var previousConfigurationContract: ActivityResultLauncher<Intent>
    lateinit var signInContract: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edits the configuration shared through PhotoSyncApp; a new one is created and saved when
        // none exists.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        if (serviceConfiguration == null) {
            createNewServiceConfiguration()
        }

        // createPreferenceHierarchy gives null when no activity is attached.
        this.preferenceScreen = createPreferenceHierarchy()

        val args = arguments
        if (args != null) {
            autologin = args.getBoolean("autologin", false)
        }

        signInContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onSignInResult(it) }

        previousConfigurationContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { it: ActivityResult ->
            if (it.resultCode == 10) {
                val activity = activity ?: return@registerForActivityResult
                serviceConfiguration ?: return@registerForActivityResult

                val tempConfig: ServiceConfiguration? = serviceConfiguration!!.disabledConfiguration()
                if (tempConfig != null) {
                    serviceConfiguration!!.takeOverConfiguration(tempConfig)
                    tempConfig.delete()
                }
                hideProgressAndUpdate()

                // The host must be a SettingsActivity; the cast throws otherwise.
                activity as SettingsActivity
                // If the settings were opened to start a transfer, this configuration becomes
                // current and the transfer starts.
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
     * Disconnects the shared client and disables the old configuration instead of deleting it, so
     * a later sign-in can offer to restore it. A fresh unconfigured configuration then replaces
     * it, and the screen is rebuilt with only the authorize row.
     */
    fun logout() {
        serviceConfiguration?.let {
            val client = AdobeCloudRESTClient.getInstance(it)
            client.disconnect()
            AppPreferences.disableConfiguration(it)
        }
        createNewServiceConfiguration()
        root?.let { addEntries(it) }
        populateSettings()
    }

    /**
     * Adobe IMS sign-in: the authorize page in the app's sign-in screen; its redirect to
     * AdobeCloudRESTClient.REDIRECT_URI carries the code that the client exchanges for the token, and the state
     * that the client checks.
     */
    fun login() {
        val activity = activity ?: return
        val config = serviceConfiguration ?: return

        val client = AdobeCloudRESTClient.getInstance(config)
        val intent = Intent(activity, OAuthLoginActivity::class.java)
        // The sign-in screen gets the authorize URL to open and the redirect URI that ends the
        // flow.
        intent.putExtra(OAuthLoginActivity.PARAMETER_AUTHORIZATION_URL, client.authorizationUrl())
        intent.putExtra(OAuthLoginActivity.PARAMETER_CALLBACK_URL, AdobeCloudRESTClient.REDIRECT_URI)
        signInContract.launch(intent)
    }

    /** The redirect's code and state (or its error) from the sign-in screen. */
    private fun onSignInResult(result: ActivityResult) {
        val config = serviceConfiguration ?: return
        // The finish URL is the full redirect; a query of code=abc&state=xyz gives code "abc" and
        // state "xyz".
        val finishUrl = result.data?.getStringExtra(OAuthLoginActivity.OAUTH_FINISH_URL)
        val redirect = finishUrl?.let { Uri.parse(it) }
        val code = redirect?.getQueryParameter("code")
        if (result.resultCode != Activity.RESULT_OK || code == null) {
            hideProgressAndUpdate()
            // Closing the sign-in screen is no error; a redirect without a code carries IMS's error.
            redirect?.let { showError(it.getQueryParameter("error_description") ?: it.getQueryParameter("error") ?: resourceTranslation(R.string.error)) }
            return
        }
        // The progress stays until an authorize callback hides it.
        showProgress(resources.getString(R.string.connecting))
        val client = AdobeCloudRESTClient.getInstance(config)
        // Both callbacks post their UI work to uiScope, whatever thread they are called on.
        client.authorize(code, redirect.getQueryParameter("state"), object : AdobeCloudRESTClient.AuthorizeListener {
            override fun onAuthorizeSuccess() {
                uiScope.launch {
                    // If the fragment is detached by now, nothing is shown.
                    val activity = activity ?: return@launch
                    // A disabled configuration left by an earlier logout triggers the yes/no
                    // dialog, and its result is handled by previousConfigurationContract.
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
            }

            // The failure's status text is shown as the error message.
            override fun onAuthorizeFailure(statusCode: Int, statusText: String) {
                uiScope.launch {
                    hideProgressAndUpdate()
                    showError(statusText)
                }
            }
        })
    }

    private fun showError(message: String) {
        val args = Bundle()
        // The title, message and button label are translated resources; only the message comes
        // from the caller.
        args.putString("ttitle", resourceTranslation(R.string.error))
        args.putString("tmessage", message)
        args.putString("tpositive", resourceTranslation(R.string.cancel))
        // Dialog type 2 shows a single button; the dialog's result is not acted on.
        args.putInt("dialogtype", 2)

        this@AdobeCloudSettingsFragment.activity?.let {
            startAlertDialogFor(it, emptyResultContract, args)
        }
    }

    /**
     * Offers to restore the configuration left by logout. The dialog's result code picks the
     * branch in previousConfigurationContract's handler.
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
     * The new configuration is named with the adobecloud string and gets the configuration count
     * plus one as its id, so two existing ones give id 3. It is saved unconfigured, added to the
     * service and set as PhotoSyncApp's settings configuration.
     */
    protected fun createNewServiceConfiguration() {
        val mainContext = PhotoSyncApp.getAppContext()
        val configurationName: CharSequence = mainContext.getResources().getString(R.string.adobecloud)
        val configurationId = service.getConfigurationCount() + 1

        // Positional arguments: name "IMG_1" and extension "jpg" give "IMG_1.jpg".
        val defaultFilenameFormat = "%1\$s.%2\$s" // base filename, extension
        // The arguments are positional and must follow ServiceConfiguration's constructor order;
        // "name_asc" matches the default sort that onSharedPreferenceChanged uses.
        serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1,
            true, true, false, false, "%DP/%FP", "", true, false, false, defaultFilenameFormat,
            0, 0, "", 80, "", "", "", false, "name_asc", "", "", "", "",
            "", configurationName as String, configurationId, "", 0, "", "", "", "")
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

        // Registered before the first populateSettings, so any change from here on reaches the
        // configuration.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        populateSettings()
    }

    /**
     * root is kept on the fragment because logout and callOnResume rebuild it through addEntries.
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

            // Mirrors isConfigured and decides whether the remaining categories are added.
            var authorized = false
            val category = CustomPreferenceCategory(activity)
            category.setTitle(R.string.adobecloud)
            uiScope.launch {
                screen.addPreference(category)
            }

            // Only a configured account gets the logout button and the destination, transfer and view
            // categories. An unconfigured one shows only the authorize button.
            if (config.isConfigured) {
                authorized = true
                var connectBtnPref = CustomActionButtonPreference(activity)
                connectBtnPref.setKey(customizeKey(PREF_KEY_ADOBECLOUD_SERVICE_AUTHORIZE))
                val displayName = AdobeCloudRESTClient.getInstance(serviceConfiguration).displayName
                val logout = resources.getString(R.string.logout_user)
                // logout_user is a format string that gets the client's display name.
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
                // Sign-in through Adobe IMS
                var connectBtnPref = CustomActionButtonPreference(activity)
                connectBtnPref.setKey(customizeKey(PREF_KEY_ADOBECLOUD_SERVICE_AUTHORIZE))
                connectBtnPref.setTitle(R.string.authorize)
                connectBtnPref.actionButtonType = 0
                connectBtnPref.setActionButtonOnClickClistener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // callOnResume's autologin path passes the row it finds by key to
                        // setConnectButton the same way.
                        setConnectButton(connectBtnPref)

                        login()
                    }
                })
                uiScope.launch {
                    screen.addPreference(connectBtnPref)
                }
            }

            // Categories go in this order: destination, upload, view.
            if (authorized) {
                targetFolderCategory(screen)

                transferSettingsCategory(screen)

                val viewSettings = CustomPreferenceCategory(activity)
                viewSettings.setTitle(R.string.view_settings)
                uiScope.launch {
                    screen.addPreference(viewSettings)
                }
                // The returned row is kept so populateSettings can show the current sort.
                this@AdobeCloudSettingsFragment.sortFiles = viewSettingsSortFilesAdd(
                    activity, screen,
                    customizeKey(PREF_KEY_ADOBECLOUD_SORT_FILES),
                    config
                )
            }
        }
    }

    /**
     * Adds the destination header, the folder row and the select-before-transfer switch. The
     * folder browser is named by a class name string, so renaming AdobeCloudFolderBrowserFragment
     * breaks this row.
     */
    fun targetFolderCategory(screen: PreferenceScreen) {
        val activity = activity ?: return
        val config = serviceConfiguration ?: return

            var category = CustomPreferenceCategory(activity)
            category.setTitle(R.string.destination_folder)
            uiScope.launch {
                screen.addPreference(category)
            }
            this@AdobeCloudSettingsFragment.destinationFolder = destinationFolderAdd(
                activity, screen,
                customizeKey(PREF_KEY_ADOBECLOUD_DESTINATION_FOLDER),
                config,
                "com.elsavo.photosync.services.adobecloud.AdobeCloudFolderBrowserFragment"
            )
            this@AdobeCloudSettingsFragment.selectBeforeTransfer = selectBeforeTransferAdd(
                activity, screen,
                customizeKey(PREF_KEY_ADOBECLOUD_SELECT_BEFORE_TRANSFER),
                config
            )

    }

    /**
     * Adds the upload header with Wi-Fi, cellular, delete-after-transfer and overwrite rows. The
     * last two use plain key strings that onSharedPreferenceChanged and populateSettings must
     * repeat exactly.
     */
    fun transferSettingsCategory(screen: PreferenceScreen) {
        val activity = activity ?: return
        val config = serviceConfiguration ?: return

            var category = CustomPreferenceCategory(activity)
            category.setTitle(R.string.upload_settings)
            uiScope.launch {
                screen.addPreference(category)
            }
            this@AdobeCloudSettingsFragment.wifiSettings = wifiSettingsAdd(activity,
                screen,
                customizeKey(PREF_KEY_ADOBECLOUD_WIFI_SETTINGS),
                config
            )
            this@AdobeCloudSettingsFragment.cellularSettings = cellularSettingsAdd(activity,
                screen,
                customizeKey(PREF_KEY_ADOBECLOUD_CELLULAR_SETTINGS),
                config
            )
            this@AdobeCloudSettingsFragment.deleteAfterTransfer = deleteAfterTransferAdd(
                activity,
                screen,
                customizeKey("pref_key_del_after_transfer"),
                config
            )
            this@AdobeCloudSettingsFragment.allowOverwrite = allowOverwriteAdd(
                activity,
                screen,
                customizeKey("pref_key_allow_overwrite"),
                config
            )

    }

    /**
     * The action bar title comes from the service title in lower case, used as a resource name.
     * While a progress spinner shows, as during sign-in, the screen is not rebuilt.
     */
    private fun callOnResume() {
        val path = service.title.lowercase()
        setActionBar(translationForResourceName(path), true, true)

        if (!isProgressSpinnerShowing()) {
            uiScope.launch {
                root?.let {
                    addEntries(it)
                }
                populateSettings()
            }
        }

        if (autologin) {
            // Cleared before login so a later resume does not start another sign-in.
            autologin = false
            setConnectButton(findPreference(customizeKey(PREF_KEY_ADOBECLOUD_SERVICE_AUTHORIZE)))
            showProgress(resources.getString(R.string.connecting))
            login()
        }
    }

    /**
     * Runs the resume logic again only when this fragment is back on top of the stack.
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

    override fun onPause() {
        super.onPause()

        // Stops reacting to edits while paused, then saves the preferences.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        PhotoSyncPrefs.save()
    }

    /**
     * Only the select-before-transfer, sort and overwrite keys change the configuration, but any
     * key saves it. A sort value of "name_asc" becomes sortFiles and shows as the translated
     * summary. A NumberFormatException from the lookups is ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            val activity = activity ?: return
            val config = serviceConfiguration ?: return
            key ?: return

            val pref: Preference? = findPreference<Preference>(key)

            if (key == customizeKey(PREF_KEY_ADOBECLOUD_SELECT_BEFORE_TRANSFER)) {
                config.selectFolder = PhotoSyncPrefs.getBoolPreference(key, false)
            } else if (key == customizeKey(PREF_KEY_ADOBECLOUD_SORT_FILES)) {
                val sortFiles = PhotoSyncPrefs.getStringPreference(key, "name_asc")
                config.sortFiles = sortFiles
                pref?.setSummary(translationForResourceName(sortFiles, activity))
            } else if (key == customizeKey("pref_key_allow_overwrite")) {
                // Overwrite is stored per configuration under the plain key, not under the
                // customized one.
                PhotoSyncPrefs.setPreference(config, "pref_key_allow_overwrite", PhotoSyncPrefs.getBoolPreference(key, false))
            }

            config.save()
        } catch (e: NumberFormatException) {
            // Do nothing
        }
    }

    /**
     * Nothing is filled while the account is not configured. Otherwise the configuration's values
     * are copied into the rows and into PhotoSyncPrefs under the customized keys.
     */
    override fun populateSettings() {
        uiScope.launch {
            val activity = activity ?: return@launch
            val config = serviceConfiguration ?: return@launch
            if (!config.isConfigured) {
                return@launch
            }

            destinationFolder?.let {
                val client = AdobeCloudRESTClient.getInstance(config)
                // The destination summary is the folder name the client stores under
                // "pref-targetfoldername".
                val targetfolderName = client.getStringPreference("pref-targetfoldername")
                it.setSummary(targetfolderName)
            }
            PhotoSyncPrefs.setBoolPreference(customizeKey(PREF_KEY_ADOBECLOUD_SELECT_BEFORE_TRANSFER),
                config.selectFolder)
            (selectBeforeTransfer as CustomSwitchPreference?)?.setChecked(config.selectFolder)

            PhotoSyncPrefs.setStringPreference(customizeKey(PREF_KEY_ADOBECLOUD_SORT_FILES), config.sortFiles)
            sortFiles?.setSummary(translationForResourceName(config.sortFiles, activity))
            wifiSettings?.setSummary(qualityAndVideoSummaryWifi(config))
            cellularSettings?.setSummary(qualityAndVideoSummaryCellular(config))
            deleteAfterTransfer?.setSummary(translationForResourceName(
                PhotoSyncPrefs.getDeleteAfterTransfer(config),
                PhotoSyncApp.getAppContext()))
            (allowOverwrite as CustomSwitchPreference?)?.setChecked(
                PhotoSyncPrefs.getBooleanPreference(config, "pref_key_allow_overwrite",
                    PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true)))

        }
    }

    companion object {
        private val TAG: String = "AdobeCloudSettingsFragment"

        /**
         * Base keys; each is passed through customizeKey before use.
         */
        private const val PREF_KEY_ADOBECLOUD_SERVICE_AUTHORIZE: String = "PREF_KEY_ADOBECLOUD_SERVICE_AUTHORIZE"
        private const val PREF_KEY_ADOBECLOUD_DESTINATION_FOLDER: String = "PREF_KEY_ADOBECLOUD_DESTINATION_FOLDER"
        private const val PREF_KEY_ADOBECLOUD_SELECT_BEFORE_TRANSFER: String = "PREF_KEY_ADOBECLOUD_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_ADOBECLOUD_SORT_FILES: String = "PREF_KEY_ADOBECLOUD_SORT_FILES"
        private const val PREF_KEY_ADOBECLOUD_WIFI_SETTINGS: String = "PREF_KEY_ADOBECLOUD_WIFI_SETTINGS"
        private const val PREF_KEY_ADOBECLOUD_CELLULAR_SETTINGS: String = "PREF_KEY_ADOBECLOUD_CELLULAR_SETTINGS"
    }
}
