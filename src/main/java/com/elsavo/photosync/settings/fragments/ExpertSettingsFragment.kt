/*
 * Builds and refreshes an expert settings screen with storage choices, permission status rows and
 * transfer switches, each shown as a custom preference row. addEntries runs on defaultScope under
 * rebuildLock. It clears the screen and posts each new row to uiScope, while populateSettings
 * fills summaries and switch states from PhotoSyncPrefs and live permission checks. Activity
 * result launchers handle the document-tree picker, the background location request and the alert
 * dialogs. onResume and a return to the top of the back stack rebuild and then repopulate, a
 * preference change only repopulates, and the WoL delay text is kept in delayText across rebuilds
 * and written on fragment close.
 */
package com.elsavo.photosync.settings.fragments

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.UriPermission
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.documentFolderRepresentation
import com.elsavo.extensions.documentUriToFolder
import com.elsavo.extensions.openAppSystemSettings
import com.elsavo.extensions.removeTrailingSlashes
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PermissionExistsListener
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.AlbumContentFragment
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.log4j.Logger

class ExpertSettingsFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener, FragmentCloseListener
{

    // Row fields are reassigned on every addEntries pass, so populateSettings always updates the
    // newest instances. Rows that are built only on newer SDK levels stay null on older ones, and
    // the null-safe calls skip them.
    var externalRoot: CustomPreference? = null
    var storageDirectory: CustomPreference? = null
    var overwriteImports: CustomSwitchPreference? = null
    var useTrash: CustomSwitchPreference? = null
    var mediaAccess: CustomPreference? = null
    var notificationAccess: CustomPreference? = null
    var locationAccess: CustomPreference? = null
    var locationBackgroundAccess: CustomPreference? = null
    var alarmAccess: CustomPreference? = null
    var mediaManagment: CustomPreference? = null
    var keepAfterTransfer: CustomSwitchPreference? = null
    var autotransferBackground: CustomSwitchPreference? = null
    var ignoreWifiCheck: CustomSwitchPreference? = null
    var keepWebServerActive: CustomSwitchPreference? = null
    var wolDelay: CustomTextInputPreference? = null
    // Read when the fragment is constructed; callOnResume takes the typed text before each
    // rebuild, so a rebuilt wolDelay keeps it.
    var delayText: String = PhotoSyncPrefs.getWoLDelay().toString()
    var keypairs: CustomPreference? = null

    // The three launchers are assigned in onCreate. They are lateinit, so any use before onCreate
    // throws UninitializedPropertyAccessException.
    lateinit var requestWritePermissionContract: ActivityResultLauncher<Intent>
    lateinit var backgroundLocationPermission: ActivityResultLauncher<String>
    lateinit var backgroundLocationPermissionNotGrantedResultContract: ActivityResultLauncher<Intent>

    private var permissionRequestRequired = true

    // Filled from the "OPEN_PREFERENCE" argument. The value "pref_key_external_root" makes
    // createPreferenceHierarchy start the external SD card selection at once, and the empty
    // default requests nothing.
    private var openPreference : String = ""

    // Serializes the bodies of concurrent addEntries calls, for example the one from onCreate and
    // the one from onResume, so their field assignments do not interleave.
    private val rebuildLock = Mutex()

    // The launchers must be registered before createPreferenceHierarchy runs, because that call
    // may hand requestWritePermissionContract to startExternalSDCardSelection.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // requireArguments cannot throw here because the arguments were just checked for null.
            openPreference = requireArguments().getString("OPEN_PREFERENCE", "")
        }

        // Receives the tree picked through startExternalSDCardSelection. Only a RESULT_OK result
        // that carries a URI takes a persistable read and write grant, so a cancelled pick,
        // missing data or a detached activity changes nothing.
        requestWritePermissionContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                activity?.let {
                    result.data?.data?.let { uri ->
                        it.contentResolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }
                }
            }
        }

        // A denial shows an alert of dialogtype 2 that has only a positive button. The lambda
        // reads backgroundLocationPermissionNotGrantedResultContract only when a result arrives,
        // and by then the field has been assigned a few lines below.
        backgroundLocationPermission = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (!isGranted) {
                val b = Bundle()
                b.putString("ttitle", resourceTranslation(R.string.error))
                b.putString("tmessage", resourceTranslation(R.string.permission_request_background_not_granted))
                b.putString("tpositive", resourceTranslation(R.string.cancel))
                b.putInt("dialogtype", 2)
                activity?.let {
                    it.startAlertDialogFor(backgroundLocationPermissionNotGrantedResultContract, b)
                }
            }
        }

        // The result is read and dropped. The launcher exists only so startAlertDialogFor has
        // something to start the dialog through.
        backgroundLocationPermissionNotGrantedResultContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            result.resultCode
        }

        // addEntries fills the screen asynchronously, so the screen assigned here may still be
        // empty and gains its rows as the posted UI tasks run.
        preferenceScreen = createPreferenceHierarchy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateSettings()
        // Registered here and again in onResume, removed in onPause; while registered, any
        // preference change triggers a full repopulate.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        activity?.let {
            (it as CustomSettingsActivity).setFragmentCloseListener(this)
        }
    }

    // Saves the typed delay under "pref_key_wol_delay" only when the field is non-empty, so
    // clearing the field keeps the stored value. It always returns true.
    override fun onFragmentClose(): Boolean {
        wolDelay?.let {
            if (it.getEditText().isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_wol_delay", it.getEditText())
            }
        }
        return true
    }

    // Creates a fresh screen in root and hands it to addEntries. With no activity attached it
    // builds nothing and returns whatever root already held.
    protected fun createPreferenceHierarchy() : PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let { rootScreen ->
                addEntries(rootScreen)
            }
            if (openPreference == "pref_key_external_root") {
                PhotoSyncPrefs.startExternalSDCardSelection(this, requestWritePermissionContract, null)
            }
        }
        return root
    }

    // Registered as a property initializer, which means during construction and so before the
    // fragment starts. Both SDK branches store the tree URI in "pref_storage_dir" and take a
    // persistable read and write grant. Below Q the branch also records the folder path as the
    // internal or external mountpoint.
    val storageDirectorySelectionContract = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        // There are no request codes
        activity?.let {
            if (result.resultCode == Activity.RESULT_OK) {
                // mediaStorage is selected or created, so we got access and we have to do what we wanted next

                val uri: Uri = result.data?.data ?: return@let

                // Below Q the URI is also turned into a file path with documentUriToFolder, so the
                // mountpoint preferences can be kept.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val fileName = documentUriToFolder(uri)

                    // Use ContentResolver and Uri as data source to persist route to files
                    PhotoSyncPrefs.setStringPreference("pref_storage_dir", uri.toString())
                    val modeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    it.contentResolver.takePersistableUriPermission(uri, modeFlags)

                    // remember whether the selected folder lies on the internal storage or on an external one
                    val internal = Environment.getExternalStorageDirectory().toString()
                    // The prefix test decides which mountpoint key is set. For example, with an
                    // internal root of /storage/emulated/0 and a chosen folder of
                    // /storage/emulated/0/DCIM, the internal key gets the path and the
                    // default-internal flag becomes true.
                    if (fileName.startsWith(internal.removeTrailingSlashes())) {
                        PhotoSyncPrefs.setStringPreference("pref_key_internal_mountpoint", fileName)
                        PhotoSyncPrefs.setBoolPreference("pref_key_default_mountpoint_internal", true)
                    } else {
                        PhotoSyncPrefs.setStringPreference("pref_key_external_mountpoint", fileName)
                        PhotoSyncPrefs.setBoolPreference("pref_key_default_mountpoint_internal", false)
                    }
                } else {
                    PhotoSyncPrefs.setStringPreference("pref_storage_dir", uri.toString())
                    val modeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    it.contentResolver.takePersistableUriPermission(uri, modeFlags)
                }
            }
        }
    }

    // Opens the system media-management screen for this package. Any exception, for example when
    // no activity handles the action, is logged and not rethrown.
    fun launchMediaManagementIntent() {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_MANAGE_MEDIA)
            intent.data = Uri.parse("package:" + PhotoSyncApp.appContext.packageName)
            startActivity(intent)
        } catch (e: Exception) {
            Logger.getLogger(AlbumContentFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Unable to open media management intent: "))
        }
    }

    // Acts only when the dialog returns result code 10, and then only on S or later, where
    // ACTION_REQUEST_MANAGE_MEDIA exists. Any other result code does nothing.
    val mediaManagementContract = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        // There are no request codes
        if (result.resultCode == 10) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                launchMediaManagementIntent()
            }
        }
    }

    // The first tap while media management is not granted sets the checked flag and shows a dialog
    // of dialogtype 0 whose result reaches mediaManagementContract. Once the flag is set, every
    // later tap opens the system screen directly. If access is already granted and the flag is
    // unset, nothing happens.
    fun checkForMediaManagement() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            if (PhotoSyncPrefs.getMediaManagementChecked()) {
                try {
                    val intent = Intent(Settings.ACTION_REQUEST_MANAGE_MEDIA)
                    intent.data = Uri.parse("package:" + PhotoSyncApp.appContext.packageName)
                    startActivity(intent)
                } catch (e: Exception) {
                    Logger.getLogger(AlbumContentFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Unable to open media management intent: "))
                }
                return
            }

            // canManageMedia is available only from S onward, which the enclosing check
            // guarantees.
            if (!MediaStore.canManageMedia(PhotoSyncApp.appContext)) {

                // set preference so we won't get asked again
                PhotoSyncPrefs.setMediaManagementChecked()

                val b = Bundle()
                var message: String
                message = resourceTranslation(R.string.request_media_management_title)
                b.putString("ttitle", message)
                message = resourceTranslation(R.string.request_media_management_description)
                b.putString("tmessage", message)
                message = resourceTranslation(R.string.cancel)
                b.putString("tnegative", message)
                message = resourceTranslation(R.string.text_continue)
                b.putString("tpositive", message)
                b.putInt("dialogtype", 0)
                activity?.let {
                    it.startAlertDialogFor(mediaManagementContract, b)
                }
            }
        }

    }

    val requestNotificationPermissionContract = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { isGranted: Boolean ->
        // do nothing
    }

    // Builds every row off the main thread and posts removeAll and each addPreference as separate
    // uiScope tasks, launched in display order. The category, summary and listener setup happens
    // here, while switch states are left for populateSettings.
    override fun addEntries(screen: PreferenceScreen) { defaultScope.launch { rebuildLock.withLock {
        activity?.let {

            uiScope.launch {
                screen.removeAll()
            }
            
            // STORAGE CATEGORY
            val storageCategory= CustomPreferenceCategory(it)
            storageCategory.setTitle(R.string.storage_settings)

            uiScope.launch {
                screen.addPreference(storageCategory)
            }

            externalRoot = CustomPreference(it)
            externalRoot?.key = "pref_key_external_root"
            externalRoot?.setTitle(R.string.write_permissions)
            externalRoot?.hasChildren = true
            // The summary shows the count of persisted URI grants. Zero grants show the no-access
            // text. Three grants show the access_allowed plural for 3 with 3 substituted.
            val externalStorageAllowed: MutableList<UriPermission> = PhotoSyncApp.contentResolver.persistedUriPermissions
            if (externalStorageAllowed.size == 0) {
                externalRoot?.setSummary(R.string.no_access_allowed)
            } else {
                externalRoot?.let { extRoot->
                    extRoot.summary = String.format(resources.getQuantityString(R.plurals.access_allowed, externalStorageAllowed.size), externalStorageAllowed.size)
                }
            }
            // When the activity is null, the cast throws NullPointerException, which is caught and
            // logged.
            externalRoot?.setOnClickListener {
                try {
                    (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(FolderAccessFragment::class.java.name, null)
                } catch (e: NullPointerException) {
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment FolderAccessFragment: "))
                }
            }

            uiScope.launch {
                externalRoot?.let { screen.addPreference(it) }
            }

            storageDirectory = CustomPreference(it)
            storageDirectory?.key = "PREF_KEY_STORAGE_DIRECTORY"
            storageDirectory?.hasChildren = true
            storageDirectory?.setTitle(R.string.storage_directory)
            // The picked tree comes back through storageDirectorySelectionContract, which stores
            // it and takes the grant.
            storageDirectory?.setOnClickListener {
                // let the user choose a new destination folder
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                storageDirectorySelectionContract.launch(intent)
            }

            uiScope.launch {
                storageDirectory?.let { screen.addPreference(it) }
            }

            // Switch rows are bound to their preference keys, and the default of false applies
            // only while nothing is stored under the key.
            overwriteImports = CustomSwitchPreference(it)
            overwriteImports?.setDefaultValue(false)
            overwriteImports?.key = "pref_key_allow_import_overwrite"
            overwriteImports?.setTitle(R.string.allow_import_overwrite)

            uiScope.launch {
                overwriteImports?.let { screen.addPreference(it) }
            }

            // The trash option is built only on R and later. On older versions useTrash stays null
            // and populateSettings skips it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                useTrash = CustomSwitchPreference(it)
                useTrash?.setDefaultValue(false)
                useTrash?.key = "PREF_KEY_DELETE_USE_TRASH"
                useTrash?.setTitle(R.string.trash_deleted_media)

                uiScope.launch {
                    useTrash?.let { screen.addPreference(it) }
                }

            }

            // PERMISSIONS CATEGORY
            val permissionsCategory = CustomPreferenceCategory(it)
            permissionsCategory.setTitle(R.string.permissions)

            uiScope.launch {
                screen.addPreference(permissionsCategory)
            }


            mediaAccess = CustomPreference(it)
            mediaAccess?.let {
                it.key = "pref_key_expert_settings_media_access"
                it.setTitle(R.string.media_permission)
                it.hasChildren = true
                it.setOnClickListener {
                    PhotoSyncApp.appContext.openAppSystemSettings()
                }
            }
            // This row's summary is not set here. The check is handed to mediaPermissionExists
            // together with a listener bound to this fragment, and populateSettings repeats the
            // call.
            PhotoSyncApp.mediaPermissionExists(MediaAccessPermissionListener(this@ExpertSettingsFragment))

            uiScope.launch {
                mediaAccess?.let { screen.addPreference(it) }
            }

            // Built only on S and later, matching the SDK floor of canManageMedia and
            // checkForMediaManagement.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mediaManagment = CustomPreference(it)
                mediaManagment?.let {
                    it.key = "pref_key_expert_settings_media_managment"
                    it.setTitle(R.string.media_management)
                    it.hasChildren = true
                    it.setOnClickListener {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            checkForMediaManagement()
                        }
                    }
                    it.setSummary(if (MediaStore.canManageMedia(PhotoSyncApp.appContext)) resourceTranslation(R.string.permission_granted) else resourceTranslation(R.string.permission_not_granted))
                }

                uiScope.launch {
                    mediaManagment?.let { screen.addPreference(it) }
                }

            }

            // Built only on TIRAMISU and later. Like the media row, it passes its check to
            // notificationPermissionExists with a listener and sets no summary here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationAccess = CustomPreference(it)
                notificationAccess?.let {
                    it.key = "pref_key_expert_settings_allow_notifications"
                    it.setTitle(R.string.allow_notifications)
                    it.hasChildren = true
                    it.setOnClickListener {
                        PhotoSyncApp.appContext.openAppSystemSettings()
                    }
                }
                PhotoSyncApp.notificationPermissionExists(NotificationAccessPermissionListener(this@ExpertSettingsFragment))

                uiScope.launch {
                    notificationAccess?.let { screen.addPreference(it) }
                }

            }

            locationAccess = CustomPreference(it)
            locationAccess?.let {
                it.key = "pref_key_expert_settings_location_access"
                it.setTitle(R.string.location_permission)
                it.hasChildren = true
                it.setOnClickListener {
                    PhotoSyncApp.appContext.openAppSystemSettings()
                }
                // The summary shows granted only when both coarse and fine location are granted.
                // Coarse alone counts as not granted, and so does a null activity, because the
                // null result fails the == true test.
                it.setSummary(if (activity?.let {
                        it.checkSelfPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED && it.checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                }
                   == true) resourceTranslation(R.string.permission_granted) else resourceTranslation(R.string.permission_not_granted))
            }

            uiScope.launch {
                locationAccess?.let { screen.addPreference(it) }
            }

            // Built only on Q and later. When background location is not granted, a tap requests
            // it at runtime, and a denial leads to the alert in backgroundLocationPermission.
            // Otherwise the tap opens the app's system settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                locationBackgroundAccess = CustomPreference(it)
                locationBackgroundAccess?.let {
                    it.key = "pref_key_expert_settings_location_background_access"
                    it.setTitle(R.string.background_location_permission)
                    it.hasChildren = true
                    it.setOnClickListener {
                        if (activity?.let {
                                it.checkSelfPermission(
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            ) != PackageManager.PERMISSION_GRANTED
                        } == true) {
                            backgroundLocationPermission.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        } else {
                            PhotoSyncApp.appContext.openAppSystemSettings()
                        }
                    }
                    it.setSummary(if (activity?.let {
                            it.checkSelfPermission(
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                        } == true)  resourceTranslation(R.string.permission_not_granted) else resourceTranslation(R.string.permission_granted)
                    )
                }
                uiScope.launch {
                    locationBackgroundAccess?.let { screen.addPreference(it) }
                }
            }

            // The alarm row exists only on S or later and only when an AlarmManager is returned.
            // Its tap opens the exact-alarm request screen for this package, and any failure is
            // logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                val alarmService = PhotoSyncApp.appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                if (alarmService != null) {
                    alarmAccess = CustomPreference(it)
                    alarmAccess?.let {
                        it.key = "pref_key_expert_settings_alarm_access"
                        it.setTitle(R.string.allow_alarm_access)
                        it.hasChildren = true
                        it.setOnClickListener {
                            try {
                                Intent().also { intent ->
                                    intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                                    intent.data =
                                        Uri.parse("package:" + PhotoSyncApp.appContext.packageName)
                                    startActivity(intent)
                                }
                            } catch (e: Exception) {
                                Logger.getLogger(AlbumContentFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Unable to open alarm access intent: "))
                            }
                        }
                        it.setSummary(if (alarmService.canScheduleExactAlarms()) resourceTranslation(R.string.permission_granted) else resourceTranslation(R.string.permission_not_granted))
                    }

                    uiScope.launch {
                        alarmAccess?.let { screen.addPreference(it) }
                    }
                }
            }

            // TRANSFER CATEGORY
            val transferCategory = CustomPreferenceCategory(it)
            transferCategory.setTitle(R.string.expert_settings_transfer)

            uiScope.launch {
                screen.addPreference(transferCategory)
            }

            keepAfterTransfer = CustomSwitchPreference(it)
            keepAfterTransfer?.setDefaultValue(false)
            keepAfterTransfer?.key = "pref_key_keep_after_transfer"
            keepAfterTransfer?.setTitle(R.string.keep_after_transfer)

            uiScope.launch {
                keepAfterTransfer?.let { screen.addPreference(it) }
            }

            autotransferBackground = CustomSwitchPreference(it)
            autotransferBackground?.setDefaultValue(false)
            autotransferBackground?.key = "PREF_KEY_AUTOTRANSFER_BACKGROUND"
            autotransferBackground?.setTitle(R.string.autotransfer_background)

            uiScope.launch {
                autotransferBackground?.let { screen.addPreference(it) }
            }

            ignoreWifiCheck = CustomSwitchPreference(it)
            ignoreWifiCheck?.setDefaultValue(false)
            ignoreWifiCheck?.key = "PREF_KEY_IGNORE_WIFI_CHECK"
            ignoreWifiCheck?.setTitle(R.string.ignore_wifi_check)

            uiScope.launch {
                ignoreWifiCheck?.let { screen.addPreference(it) }
            }

            keepWebServerActive = CustomSwitchPreference(it)
            // The default comes from the current PhotoSyncPrefs value. populateSettings later
            // reads the stored key with a default of true.
            keepWebServerActive?.setDefaultValue(PhotoSyncPrefs.keepWebserverActive())
            keepWebServerActive?.key = "PREF_KEY_KEEP_WEBSERVER_ACTIVE"
            keepWebServerActive?.setTitle(R.string.keep_webserver_active)

            uiScope.launch {
                keepWebServerActive?.let { screen.addPreference(it) }
            }

            // The text comes from delayText and not from the stored preference, so unsaved typing
            // survives a rebuild. The title column takes two thirds of the visible width, for
            // example 720 of 1080 px.
            wolDelay = CustomTextInputPreference(it)
            wolDelay?.key = "pref_key_wol_delay"
            wolDelay?.setTitle(R.string.wol_delay)
            wolDelay?.setEditText(delayText)
            wolDelay?.setGravity(Gravity.END)
            wolDelay?.setNumericInput(true)
            wolDelay?.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 2) / 3)
            wolDelay?.setOnClickClistener(WolDelayClickListener(this@ExpertSettingsFragment))
            wolDelay?.setOnFocusChangeListener(WolDelayFocusChangeListener(this@ExpertSettingsFragment))
            // The Done action hides the soft keyboard and consumes the event. Any other action
            // returns false and is left to default handling.
            wolDelay?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    var handled = false
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(v!!)
                        handled = true
                    }
                    return handled
                }
            })
            wolDelay?.setFocusableInTouchMode(true)

            uiScope.launch {
                wolDelay?.let { screen.addPreference(it) }
            }

            // the row that opens the key pairs for SFTP logins
            val keyPairs = CustomPreference(it)
            keyPairs.key = "pref_key_security_keypairs"
            keyPairs.setTitle(R.string.security_keypairs)
            keyPairs.hasChildren = true
            keyPairs.setOnClickListener { view -> openKeyPairsSettings(activity, view) }
            uiScope.launch { screen.addPreference(keyPairs) }
        }
    } } }

    // Takes the activity at click time. A null activity makes the cast throw NullPointerException,
    // which is logged.
    private fun openKeyPairsSettings(activity: FragmentActivity?, view: View) {
        try {
            (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(ExpertSettingsSecurityKeyPairsFragment::class.java.name, null)
        } catch( e : NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ExpertSettingsSecurityKeyPairsFragment: "))
        }
    }

    // Posts one UI task that rereads PhotoSyncPrefs and live permission states into whichever rows
    // exist. A row not yet built is skipped by its null-safe call, and a detached activity skips
    // everything.
    override fun populateSettings() { uiScope.launch {
        activity?.let {

            val externalStorageAllowed : MutableList<UriPermission> = PhotoSyncApp.contentResolver.persistedUriPermissions
            if (externalStorageAllowed.size == 0) {
                externalRoot?.setSummary(R.string.no_access_allowed)
            } else {
                externalRoot?.let { extRoot->
                    extRoot.summary = String.format(resources.getQuantityString(R.plurals.access_allowed, externalStorageAllowed.size), externalStorageAllowed.size)
                }
            }

            // With no tree stored, the summary shows the internal mountpoint or the external
            // display directory, chosen by usesInternalStorage. With a tree stored, it shows
            // documentFolderRepresentation of that URI.
            if (PhotoSyncPrefs.getStringPreference("pref_storage_dir", "").length == 0) {
                if (PhotoSyncPrefs.usesInternalStorage()) {
                    storageDirectory?.setSummary(PhotoSyncPrefs.getStringPreference("pref_key_internal_mountpoint", ""))
                } else {
                    storageDirectory?.setSummary(PhotoSyncPrefs.getExternalStorageDirectoryForDisplay())
                }
            } else {
                val mediaStorage = Uri.parse(PhotoSyncPrefs.getStringPreference("pref_storage_dir", ""))
                if (mediaStorage != null) {
                    storageDirectory?.setSummary(documentFolderRepresentation(mediaStorage))
                } else {
                    storageDirectory?.setSummary("")
                }
            }

            // Switch states are reapplied from the same keys the rows were bound to, so a rebuilt
            // row shows the stored value.
            overwriteImports?.isChecked = PhotoSyncPrefs.getBoolPreference("pref_key_allow_import_overwrite", false)
            useTrash?.isChecked = PhotoSyncPrefs.getBoolPreference("PREF_KEY_DELETE_USE_TRASH", false)

            PhotoSyncApp.mediaPermissionExists(MediaAccessPermissionListener(this@ExpertSettingsFragment))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mediaManagment?.setSummary(if (MediaStore.canManageMedia(PhotoSyncApp.appContext)) resourceTranslation(R.string.permission_granted) else resourceTranslation(R.string.permission_not_granted))
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PhotoSyncApp.notificationPermissionExists(NotificationAccessPermissionListener(this@ExpertSettingsFragment))
            }
            locationAccess?.setSummary(if (activity?.let {
                    it.checkSelfPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED && it.checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            }
                == true) resourceTranslation(R.string.permission_granted) else resourceTranslation(R.string.permission_not_granted))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shows not granted only when the activity exists and the check fails. It is
                // limited to Q and later, where the row exists.
                locationBackgroundAccess?.setSummary(if (activity?.let {
                        it.checkSelfPermission(
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                    } == true)  resourceTranslation(R.string.permission_not_granted) else resourceTranslation(R.string.permission_granted)
                )
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                val alarmService = PhotoSyncApp.appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                if (alarmService != null) {
                    alarmAccess?.setSummary(if (alarmService.canScheduleExactAlarms()) resourceTranslation(R.string.permission_granted) else resourceTranslation(R.string.permission_not_granted))
                }
            }


            keepAfterTransfer?.isChecked = PhotoSyncPrefs.getBoolPreference("pref_key_keep_after_transfer", false)
            autotransferBackground?.isChecked = PhotoSyncPrefs.getBoolPreference("PREF_KEY_AUTOTRANSFER_BACKGROUND", false)
            ignoreWifiCheck?.isChecked = PhotoSyncPrefs.getBoolPreference("PREF_KEY_IGNORE_WIFI_CHECK", false)
            // This is the only switch whose state defaults to true when its key has no stored
            // value.
            keepWebServerActive?.isChecked = PhotoSyncPrefs.getBoolPreference("PREF_KEY_KEEP_WEBSERVER_ACTIVE", true)
        }

    } }

    // Any key change repopulates, including keys this screen writes itself, such as
    // "pref_storage_dir" from the picker. The key argument is ignored.
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        populateSettings()
    }

    // Copies any typed delay into delayText before addEntries replaces wolDelay with a new row
    // built from delayText. Reversing the order would lose unsaved typing.
    private fun callOnResume()
    {
        setActionBar(resourceTranslation(R.string.expert_settings), true, false)
        wolDelay?.let {
            if (it.getEditText().isNotEmpty()) {
                delayText = it.getEditText()
            }
        }
        root?.let {
            addEntries(it)
        }
        populateSettings()
    }

    // Refreshes only when this fragment is back on top, for example after returning from
    // FolderAccessFragment.
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    // Registers the listener again, because onPause removed it, and then rebuilds and repopulates.
    override fun onResume() {
        super.onResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        callOnResume()
    }

    // Unregistering here means preference changes made while paused do not repopulate this screen.
    // PhotoSyncPrefs.save() then runs on every pause.
    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }


    companion object {
        /**
         * Log tag used when opening a child fragment fails.
         */
        val TAG: String = "ExpertSettingsFragment"
    }
}
