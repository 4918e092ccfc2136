/*
 * Builds and maintains the settings screen for one Wasabi service configuration, copying
 * preference edits into that configuration and saving it. onCreate takes the current service and
 * configuration from PhotoSyncApp, or creates and registers a new configuration with default
 * values, then builds the screen or redirects to FeatureLevelActivity when the service is not
 * valid. addEntries composes the rows inside a defaultScope coroutine and posts every change to
 * the screen to uiScope, keeping the created rows in fields so that populateSettings can later
 * fill their summaries and switch states from the configuration. onSharedPreferenceChanged writes
 * edited values back into the configuration, saves it, and in one case rebuilds the screen. The
 * change listener is registered in onViewCreated and onResume and unregistered in onPause, which
 * also saves the preferences and disconnects the REST client.
 */
package com.elsavo.photosync.services.wasabi

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsConfigurationTitleFragment
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Settings fragment that also listens for shared preference changes, so edits made in the rows
 * below flow back into serviceConfiguration.
 */
class WasabiSettingsFragment : ServiceSettingsFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These row fields are assigned while addEntries builds the screen and stay null for an
     * unconfigured configuration, so every later use goes through a safe call.
     */
    var titlePreference: CustomPreference? = null
    var destinationFolder: CustomPreference? = null
    var createSubdirectories: CustomPreference? = null
    var selectBeforeTransfer: CustomPreference? = null
    var memorizeRecentFolder: CustomPreference? = null
    var filenames: CustomPreference? = null
    var sortFiles: CustomPreference? = null
    var wifiSettings: CustomPreference? = null
    var cellularSettings: CustomPreference? = null
    var deleteAfterTransfer: CustomPreference? = null
    var allowOverwrite: CustomPreference? = null
    var chunkedUpload: CustomPreference? = null
    /**
     * Set to true when onCreate creates a fresh configuration or when the arguments ask for it;
     * callOnResume reads it once to open the connection editor automatically.
     */
    protected var autologin: Boolean = false
    var clientSideEncryption: CustomPreference? = null

    /**
     * Assigned only after onCreate passes the service validity check; reading it before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var preserveFileDatesResultContract: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The service is replaced only when PhotoSyncApp returns one, otherwise the value already
        // held by the base class is kept.
        PhotoSyncApp.getSettingsService()?.let {
            service = it
        }
        // A null result means no configuration was selected for editing, so a new one is created
        // below.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (serviceConfiguration == null) {
            // The new configuration is named from the wasabi string resource plus the next number,
            // e.g. with configurationCount 2 the name ends in " 3" and 3 is also passed as the
            // following argument.
            serviceConfiguration = ServiceConfiguration(
                0L,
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
                443,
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
                PhotoSyncApp.getAppContext().getResources()
                    .getString(R.string.wasabi) + " " + (service.configurationCount + 1),
                service.configurationCount + 1,
                "wasabi",
                0,
                "",
                "",
                "passive",
                "UTF-8",
            )
            // The order matters: the configuration is saved, added to the service's list, the
            // service is saved, and only then is it made the current settings configuration, so
            // later PhotoSyncApp lookups return this object.
            serviceConfiguration?.save()
            service.configurations.add(serviceConfiguration!!)
            service.save()
            PhotoSyncApp.setSettingsServiceConfiguration(serviceConfiguration!!)
            // A brand-new configuration has no connection yet, so the connection editor should
            // open on the first resume.
            autologin = true
        }

        // The screen is built before the validity check, so a redirected user still leaves a
        // screen attached to this fragment.
        preferenceScreen = createPreferenceHierarchy()
        // An invalid service is sent to FeatureLevelActivity, which is told whether the service is
        // a premium one; the early return skips argument parsing and result-contract registration.
        if (!PhotoSyncPrefs.isValidService(service)) {
            val activity: FragmentActivity? = getActivity()
            if (activity != null) {
                val extras = HashMap<String, Any?>()
                extras.put(
                    "request_upgrade_to_premium",
                    PhotoSyncPrefs.isPremiumService(service)
                )
                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                    activity,
                    FeatureLevelActivity::class.java, extras
                )
            }
            return
        }

        // A non-null arguments bundle overwrites the true set for a new configuration, so
        // autologin stays true only when there are no arguments or they carry autologin true.
        var arguments = getArguments()
        if (arguments != null) {
            autologin = arguments.getBoolean("autologin", false)
        }

        // Registration happens in onCreate because the Activity Result API requires launchers to
        // be registered before the fragment is started.
        preserveFileDatesResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult())
            { result ->
                // 10: dialog confirmed, 11: dialog cancelled
                when (result.resultCode) {
                    // On confirmation, the switch value already stored under the customized key is
                    // copied into the configuration's own "pref_key_preserve_file_dates" entry and
                    // saved.
                    10 -> {
                        PhotoSyncPrefs.setPreference(
                            this.serviceConfiguration,
                            "pref_key_preserve_file_dates",
                            PhotoSyncPrefs.getBoolPreference(
                                customizeKey("pref_key_preserve_file_dates"),
                                false
                            ) == true
                        )
                        this.serviceConfiguration?.save()
                    }

                    // On cancellation, the stored switch value, the configuration entry and the
                    // visible switch are all reset to false, so none of the three still shows the
                    // option as enabled.
                    11 -> {
                        PhotoSyncPrefs.setBoolPreference(
                            customizeKey("pref_key_preserve_file_dates"),
                            false
                        )
                        PhotoSyncPrefs.setPreference(
                            this.serviceConfiguration,
                            "pref_key_preserve_file_dates",
                            false
                        )
                        this.serviceConfiguration?.save()
                        val preference =
                            findPreference<CustomSwitchPreference>(customizeKey("pref_key_preserve_file_dates"))
                        preference?.setChecked(false)
                    }
                }
            }
    }

    interface IStoreLoginListener {
        fun onStoreSuccess()
    }

    /**
     * Opens WasabiConnectionFragment inside SettingsActivity by passing its class name under
     * "open_service_configuration"; nothing happens when the fragment is detached from its
     * activity.
     */
    internal fun showConfigurationDialog() {
        val extras = Bundle()
        extras.putString("open_service_configuration", WasabiConnectionFragment::class.java.name)
        getActivity()?.let {
            startTabletAwareActivity(
                it,
                SettingsActivity::class.java,
                emptyResultContract, extras
            )
        }
    }

    /**
     * Creates a fresh screen into the root field and fills it; when there is no activity, the root
     * is returned as it already stood.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        val context = getActivity()
        if (context != null) {
            root = getPreferenceManager().createPreferenceScreen(context)

            root?.let { addEntries(it) }
        }
        return root
    }

    /**
     * The rows are built inside a defaultScope coroutine, while every change to the screen itself
     * is posted to uiScope, so this method returns before any row is attached.
     */
    override fun addEntries(root: PreferenceScreen) {
        defaultScope.launch {
            val activity = getActivity()
            if (activity != null) {
                val cs = serviceConfiguration
                if (cs != null) {
                    // The screen is cleared first, so calling addEntries again from
                    // onSharedPreferenceChanged replaces the rows instead of adding a second copy.
                    uiScope.launch { root.removeAll() }

                    val cat = CustomPreferenceCategory(activity)
                    cat.setTitle(R.string.wasabi_account)
                    uiScope.launch { root.addPreference(cat) }

                    // A configured account gets an edit button (action type 1) and all property
                    // categories; an unconfigured one gets only a button (action type 0) that
                    // opens the connection editor.
                    if (cs.isConfigured) {
                        // configured
                        val pref = CustomActionButtonPreference(activity)
                        pref.setKey(customizeKey(PREF_KEY_WASABI_SERVICE_CONFIGURATION))
                        pref.setTitle(R.string.configure_wasabi_account)
                        pref.actionButtonType = 1
                        pref.setActionButtonOnClickClistener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                showConfigurationDialog()
                            }
                        })

                        uiScope.launch { root.addPreference(pref) }

                        val propertiesCat = CustomPreferenceCategory(activity)
                        propertiesCat.setTitle(R.string.properties)
                        uiScope.launch { root.addPreference(propertiesCat) }

                        // The title row shows the configuration's name and opens a child fragment
                        // to edit it.
                        titlePreference = CustomPreference(activity)
                        titlePreference?.hasChildren = true
                        titlePreference?.setTitle(R.string.configuration_title)
                        titlePreference?.setKey(customizeKey(PREF_KEY_WASABI_IDENTIFIER))
                        titlePreference?.setSummary(cs.configurationIdentifier)
                        if (cs.isConfigured == false) {
                            titlePreference?.setEnabled(false)
                        }
                        // The cast assumes the host is a SettingsActivity and throws
                        // ClassCastException otherwise; the child fragment receives the lowercased
                        // service title, translated, as its title.
                        titlePreference?.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                val extras = Bundle()
                                extras.putString(
                                    "title",
                                    translationForResourceName(
                                        (service.title ?: "").lowercase(),
                                        activity
                                    )
                                )
                                val sa = activity as SettingsActivity
                                sa.pushPreferenceFragmentWithClassname(
                                    ServiceSettingsConfigurationTitleFragment::class.java.name,
                                    extras
                                )
                            }
                        })
                        uiScope.launch { titlePreference?.let { root.addPreference(it) } }

                        // Categories appear in the order they are added, so the folder settings
                        // come before the upload settings and the view settings come last.
                        targetFolderCategory(root)

                        transferSettingsCategory(root)

                        val viewCat = CustomPreferenceCategory(activity)
                        viewCat.setTitle(R.string.view_settings)
                        uiScope.launch { root.addPreference(viewCat) }

                        // sort files
                        sortFiles = viewSettingsSortFilesAdd(
                            activity, root, customizeKey(
                                PREF_KEY_WASABI_SORT_FILES
                            ), cs
                        )
                    } else {
                        // not configured
                        val pref = CustomActionButtonPreference(
                            activity
                        )
                        pref.setKey(customizeKey(PREF_KEY_WASABI_SERVICE_CONFIGURATION))
                        pref.setTitle(R.string.edit_wasabi_account)
                        pref.actionButtonType = 0
                        pref.setActionButtonOnClickClistener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // Validity is checked again when the button is clicked rather than
                                // relying on the check made in onCreate.
                                if (!PhotoSyncPrefs.isValidService(service)) {
                                    val activity: FragmentActivity? = getActivity()
                                    if (activity != null) {
                                        val extras = HashMap<String, Any?>()
                                        extras.put(
                                            "request_upgrade_to_premium",
                                            PhotoSyncPrefs.isPremiumService(service)
                                        )
                                        PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                                            activity,
                                            FeatureLevelActivity::class.java, extras
                                        )
                                    }
                                    return
                                }

                                showConfigurationDialog()
                            }
                        })

                        uiScope.launch { root.addPreference(pref) }
                    }
                }
            }
        }
    }

    /**
     * Adds the folder category; the memorize-folder row exists only while selectFolder is true,
     * and a change to select-before-transfer rebuilds the screen, so that row appears and
     * disappears with the switch.
     */
    fun targetFolderCategory(root: PreferenceScreen) {
        val context = getActivity()
        if (context != null) {
            val cs = serviceConfiguration
            if (cs != null) {
                val cat = CustomPreferenceCategory(context)
                cat.setTitle(R.string.folder_settings)
                uiScope.launch { root.addPreference(cat) }

                // destination folder
                destinationFolder = destinationFolderAdd(
                    context,
                    root,
                    customizeKey(PREF_KEY_WASABI_DESTINATION_FOLDER),
                    cs,
                    "com.elsavo.photosync.services.wasabi.WasabiFolderBrowserFragment"
                )

                // create subdirectories
                createSubdirectories = createSubdirectoriesAdd(
                    context,
                    root,
                    customizeKey(
                        PREF_KEY_WASABI_SUBFOLDERS
                    ),
                    cs,
                    "com.elsavo.photosync.settings.fragments.ServiceSettingsSubfolderFragment"
                )

                // select before transfer
                selectBeforeTransfer = selectBeforeTransferAdd(
                    context,
                    root,
                    customizeKey(
                        PREF_KEY_WASABI_SELECT_BEFORE_TRANSFER
                    ),
                    cs
                )

                // memorize recently selected folder
                if (cs.selectFolder) {
                    // Kept in a field so populateSettings can set its switch state from the
                    // configuration.
                    memorizeRecentFolder = memorizeRecentFolderAdd(
                        context,
                        root,
                        customizeKey(PREF_KEY_WASABI_MEMORIZE_RECENT_FOLDER),
                        cs
                    )
                }
            }
        }
    }

    /**
     * Adds the upload category; the delete, overwrite and chunked-upload rows use literal key
     * names, and onSharedPreferenceChanged and populateSettings use the same names, passed through
     * customizeKey.
     */
    fun transferSettingsCategory(root: PreferenceScreen) {
        val context = getActivity()
        if (context != null) {
            val cs = serviceConfiguration
            if (cs != null) {
                val cat = CustomPreferenceCategory(context)
                cat.setTitle(R.string.upload_settings)
                uiScope.launch { root.addPreference(cat) }

                // filenames
                filenames = fileNamesAdd(
                    context,
                    root,
                    customizeKey(PREF_KEY_WASABI_FILE_NAMES),
                    cs
                )

                // wifi settings
                wifiSettings = wifiSettingsAdd(
                    context,
                    root,
                    customizeKey(PREF_KEY_WASABI_WIFI_SETTINGS),
                    cs
                )

                // cellular settings
                cellularSettings = cellularSettingsAdd(
                    context,
                    root,
                    customizeKey(PREF_KEY_WASABI_CELLULAR_SETTINGS),
                    cs
                )

                // delete after transfer
                deleteAfterTransfer = deleteAfterTransferAdd(
                    context,
                    root,
                    customizeKey("pref_key_del_after_transfer"),
                    cs
                )

                // allow overwriting existing files
                allowOverwrite = allowOverwriteAdd(
                    context,
                    root,
                    customizeKey("pref_key_allow_overwrite"),
                    cs
                )

                // A chunked-upload change has no branch of its own in onSharedPreferenceChanged,
                // so it only causes the configuration to be saved again.
                chunkedUpload = chunkedUploadAdd(
                    context,
                    root,
                    customizeKey("pref_key_service_chunked_upload"),
                    cs
                )
            }
        }
    }

    /**
     * Uses a stored sort value such as "name_asc" directly as a string resource name;
     * getIdentifier returns 0 for an unknown name, and getString(0) then throws
     * Resources.NotFoundException.
     */
    private fun getTranslationForSortFiles(sortFilesResName: String): String {
        val mPkgName: String = requireActivity().getPackageName()
        val resourceId: Int = getResources().getIdentifier(sortFilesResName, "string", mPkgName)
        return getResources().getString(resourceId)
    }


    /**
     * Fills summaries once the view exists and listens on the default shared preferences.
     */
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        populateSettings()
        val context = getActivity()
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(this)
        }
    }

    /**
     * Sets the action bar title from the service title, lowercased with Locale.ROOT so the
     * resource-name lookup does not depend on the device language, then refreshes the rows.
     */
    private fun callOnResume() {
        setActionBar(
            translationForResourceName((service.title ?: "").lowercase(Locale.ROOT)), true,
            true
        )

        populateSettings()

        // The flag is cleared before the check, so the editor opens automatically at most once
        // even if the service is not valid.
        if (autologin) {
            autologin = false
            if (PhotoSyncPrefs.isValidService(service) == true) {
                showConfigurationDialog()
            }
        }
    }

    /**
     * When this fragment becomes the top of the back stack again, for example after a pushed child
     * fragment is closed, the title and summaries are refreshed the same way as in onResume.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    /**
     * Listens on the screen's own shared preferences while visible, then applies the same refresh
     * as a back-stack return.
     */
    override fun onResume() {
        super.onResume()
        val prefScreen = getPreferenceScreen()
        if (prefScreen != null) {
            val sharedPrefs = prefScreen.getSharedPreferences()
            if (sharedPrefs != null) {
                sharedPrefs.registerOnSharedPreferenceChangeListener(this)
            }
        }

        callOnResume()
    }

    /**
     * Stops listening, saves the preferences, and disconnects the Wasabi REST client, but only for
     * a configured configuration.
     */
    override fun onPause() {
        super.onPause()
        val prefScreen = getPreferenceScreen()
        if (prefScreen != null) {
            val sharedPrefs = prefScreen.getSharedPreferences()
            if (sharedPrefs != null) {
                sharedPrefs.unregisterOnSharedPreferenceChangeListener(
                    this
                )
            }
        }
        PhotoSyncPrefs.save()

        if (serviceConfiguration != null && serviceConfiguration!!.isConfigured) {
            WasabiRESTClient.getInstance(serviceConfiguration!!).disconnect()
        }
    }

    /**
     * Maps a changed customized key to the matching configuration field; keys reached before
     * findPreference with no configuration are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == null) {
            return
        }
        var preference: Preference? = null
        // any change not handled explicitly below triggers a rebuild of the screen
        var needsUpdate = true

        try {
            preference = findPreference(key)
            if (serviceConfiguration == null) {
                return
            }

            // An empty or missing name falls back to the default one, e.g. with configurationCount
            // 2 it becomes the wasabi string followed by " 3".
            if (key == customizeKey(PREF_KEY_WASABI_IDENTIFIER)) {
                var configurationIdentifier: String? = PhotoSyncPrefs.getStringPreference(
                    key,
                    getResources().getString(R.string.wasabi) + " " + (service.configurationCount + 1)
                )
                if (configurationIdentifier == null || configurationIdentifier.length == 0) {
                    configurationIdentifier =
                        getResources().getString(R.string.wasabi) + " " + (service.configurationCount + 1)
                }
                serviceConfiguration!!.configurationIdentifier = configurationIdentifier
                preference?.setSummary(serviceConfiguration!!.configurationIdentifier)
                needsUpdate = false
            } else if (key == customizeKey(PREF_KEY_WASABI_SELECT_BEFORE_TRANSFER)) {
                // This is the only branch that leaves needsUpdate true, so the screen is rebuilt
                // and the memorize-folder row is added or removed.
                serviceConfiguration!!.selectFolder = (PhotoSyncPrefs.getBoolPreference(key, false))
            } else {
                if (key == customizeKey(PREF_KEY_WASABI_MEMORIZE_RECENT_FOLDER)) {
                    PhotoSyncPrefs.setPreference(
                        this.serviceConfiguration,
                        "pref_key_memorize_folder",
                        PhotoSyncPrefs.getBoolPreference(key, true) == true
                    )
                } else if (key == customizeKey(PREF_KEY_WASABI_SORT_FILES)) {
                    var sortfiles: String? = PhotoSyncPrefs.getStringPreference(
                        key,
                        "name_asc"
                    )
                    if (sortfiles != null) {
                        serviceConfiguration!!.sortFiles = (sortfiles)
                        preference?.setSummary(getTranslationForSortFiles(sortfiles))
                    }
                } else if (key == customizeKey("pref_key_allow_overwrite")) {
                    PhotoSyncPrefs.setPreference(
                        this.serviceConfiguration,
                        "pref_key_allow_overwrite",
                        PhotoSyncPrefs.getBoolPreference(key, false) == true
                    )
                } else if (key == customizeKey("pref_key_preserve_file_dates")) {
                    // Turning the option on stores nothing yet; a confirmation dialog is shown,
                    // and preserveFileDatesResultContract applies or reverts the value. Turning it
                    // off is stored directly.
                    if (PhotoSyncPrefs.getBoolPreference(key, false) == true) {
                        val args = Bundle()


                        args.putString(
                            "ttitle",
                            resourceTranslation(R.string.preserve_file_dates)
                        )
                        args.putString(
                            "tmessage",
                            resourceTranslation(R.string.preserve_file_dates_question)
                        )
                        args.putString(
                            "tpositive",
                            resourceTranslation(R.string.ok)
                        )
                        args.putString(
                            "tnegative",
                            resourceTranslation(R.string.cancel)
                        )
                        args.putInt(
                            "dialogtype",
                            0
                        )

                        activity?.let { startAlertDialogFor(it, preserveFileDatesResultContract, args) }

                    } else {
                        PhotoSyncPrefs.setPreference(
                            this.serviceConfiguration,
                            "pref_key_preserve_file_dates",
                            PhotoSyncPrefs.getBoolPreference(key, false) == true
                        )
                    }
                }
                // Every key reaching this else branch, matched or not, turns the rebuild off, so
                // in practice only select-before-transfer triggers one.
                needsUpdate = false
            }

            // The configuration is saved after every change that gets past the null check,
            // including keys with no branch of their own.
            if (serviceConfiguration != null) {
                serviceConfiguration!!.save()
            }

            if (needsUpdate) {
                root?.let { addEntries(it) }
                populateSettings()
            }
        } catch (e: NumberFormatException) {
        }
    }

    /**
     * Runs on uiScope and copies configuration values into the stored preferences and into the row
     * fields built by addEntries.
     */
    override fun populateSettings() {
        uiScope.launch {
            val activity = getActivity()
            if (activity != null) {
                val cs = serviceConfiguration
                if (cs != null) {
                    // configurationIdentifier must be non-null here, or the !! throws.
                    PhotoSyncPrefs.setStringPreference(
                        customizeKey(PREF_KEY_WASABI_IDENTIFIER),
                        cs.configurationIdentifier!!
                    )
                    // An unconfigured configuration has only the account button, so there are no
                    // rows to fill.
                    if (!cs.isConfigured) {
                        return@launch
                    }

                    // From here each row's summary or check state is derived from cs. The
                    // overwrite switch falls back to the global uncustomized
                    // "pref_key_allow_overwrite" value, which itself defaults to true, and chunked
                    // upload shows yes or no with false as its default.
                    titlePreference?.setSummary(cs.configurationIdentifier)

                    // destination folder setting
                    destinationFolder?.setSummary(cs.targetFolderNameDecryptedIfNecessary())

                    // create subdirectories
                    createSubdirectories?.setSummary(
                        PhotoSyncPrefs.replaceSubfolderPlaceholdersPreview(
                            cs.subdirectories
                        )
                    )

                    // select before transfer
                    PhotoSyncPrefs.setBoolPreference(
                        customizeKey(PREF_KEY_WASABI_SELECT_BEFORE_TRANSFER),
                        cs.selectFolder == true
                    )
                    (selectBeforeTransfer as CustomSwitchPreference?)?.setChecked(
                        cs.selectFolder == true
                    )

                    // memorize recently selected folder

                    PhotoSyncPrefs.setBoolPreference(
                        customizeKey(PREF_KEY_WASABI_MEMORIZE_RECENT_FOLDER),
                        PhotoSyncPrefs.getBooleanPreference(
                            cs,
                            "pref_key_memorize_folder",
                            true
                        ) == true
                    )
                    (memorizeRecentFolder as CustomSwitchPreference?)?.setChecked(
                        PhotoSyncPrefs.getBooleanPreference(
                            cs,
                            "pref_key_memorize_folder",
                            true
                        ) == true
                    )

                    // filenames
                    filenames?.setSummary(
                        PhotoSyncPrefs.getFilenamesSettingDescription(
                            cs.filenameType!!
                        )
                    )

                    // Sort files
                    PhotoSyncPrefs.setStringPreference(
                        customizeKey(PREF_KEY_WASABI_SORT_FILES),
                        cs.sortFiles!!
                    )
                    // The sort summary is the translation of the stored sort value, looked up as a
                    // resource name against the activity.
                    sortFiles?.setSummary(
                        translationForResourceName(
                            cs.sortFiles,
                            activity
                        )
                    )

                    // wifi settings
                    wifiSettings?.setSummary(qualityAndVideoSummaryWifi(cs))

                    // cellular settings
                    cellularSettings?.setSummary(qualityAndVideoSummaryCellular(cs))

                    // delete after transfer
                    deleteAfterTransfer?.setSummary(
                        translationForResourceName(
                            PhotoSyncPrefs.getDeleteAfterTransfer(cs),
                            PhotoSyncApp.getAppContext()
                        )
                    )

                    // allow overwrite
                    (allowOverwrite as CustomSwitchPreference?)?.setChecked(
                        PhotoSyncPrefs.getBooleanPreference(
                            cs,
                            "pref_key_allow_overwrite",
                            PhotoSyncPrefs
                                .getBoolPreference("pref_key_allow_overwrite", true)
                        ) == true
                    )

                    // chunked upload
                    chunkedUpload?.setSummary(
                        resourceTranslation(
                            if (PhotoSyncPrefs.getBooleanPreference(
                                    cs,
                                    "pref_key_service_chunked_upload",
                                    false
                                ) == true
                            ) R.string.yes else R.string.no
                        )
                    )
                }
            }
        }
    }

    /**
     * Constants for this fragment; the preference keys below are always passed through
     * customizeKey before they are used with preferences.
     */
    companion object {
        private val TAG: String = "WasabiSettingsFragment"
        const val CUSTOM_CONFIG_REGION: String = "region"
        const val CUSTOM_CONFIG_REGION_NAME: String = "region-name"
        const val CUSTOM_CONFIG_SSE: String = "sse"

        /**
         * Key for the configuration-name row; onSharedPreferenceChanged and populateSettings both
         * use it through customizeKey.
         */
        private const val PREF_KEY_WASABI_IDENTIFIER: String = "PREF_KEY_WASABI_IDENTIFIER"
        private const val PREF_KEY_WASABI_SERVICE_CONFIGURATION: String =
            "PREF_KEY_WASABI_SERVICE_CONFIGURATION"
        private const val PREF_KEY_WASABI_DESTINATION_FOLDER: String = "PREF_KEY_WASABI_DESTINATION_FOLDER"
        private const val PREF_KEY_WASABI_SUBFOLDERS: String = "PREF_KEY_WASABI_SUBFOLDERS"
        private const val PREF_KEY_WASABI_SELECT_BEFORE_TRANSFER: String =
            "PREF_KEY_WASABI_SELECT_BEFORE_TRANSFER"
        private const val PREF_KEY_WASABI_MEMORIZE_RECENT_FOLDER: String =
            "PREF_KEY_WASABI_MEMORIZE_RECENT_FOLDER"
        private const val PREF_KEY_WASABI_SORT_FILES: String = "PREF_KEY_WASABI_SORT_FILES"
        private const val PREF_KEY_WASABI_FILE_NAMES: String = "PREF_KEY_WASABI_FILE_NAMES"
        private const val PREF_KEY_WASABI_WIFI_SETTINGS: String = "PREF_KEY_WASABI_WIFI_SETTINGS"
        private const val PREF_KEY_WASABI_CELLULAR_SETTINGS: String = "PREF_KEY_WASABI_CELLULAR_SETTINGS"
        private const val PREF_KEY_WASABI_SERVER_SIDE_ENCRYPTION: String =
            "PREF_KEY_WASABI_SERVER_SIDE_ENCRYPTION"
    }
}
