/*
 * Builds a support and diagnostics settings screen in code and wires each entry to an action:
 * opening support links and mail, copying the support ID, clearing caches, resetting synced state
 * or all settings, backing up and restoring settings, managing manual devices, and handling logs.
 * Destructive entries first show a confirmation dialog through one of the launchers registered in
 * onCreate. When that dialog returns result code 10, the callback disables the entry, runs the
 * work off the main thread, then re-enables the entry and reports success. Backup goes from a
 * passphrase prompt to JSON export and then encryption, with helper classes moving between the
 * background and UI scopes. onResume and backStackChanged refresh summaries and the cache size,
 * and onPause unregisters the preference listener and saves PhotoSyncPrefs.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Activity
import android.app.ActivityManager
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.preference.Preference
import androidx.preference.PreferenceScreen

import com.bumptech.glide.Glide
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.toShortDateString
import com.elsavo.extensions.toShortTimeString
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.backup.BackupHelper
import com.elsavo.photosync.dialogs.TextInputDialogFragment
import com.elsavo.photosync.dialogs.WaitingDialogFragment
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.util.FileUtil

import java.util.Date

import kotlinx.coroutines.launch

import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers itself as a shared preference listener in onViewCreated and callOnResume, and
 * unregisters in onPause.
 */
class ServiceSupportFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Each launcher belongs to one confirmation prompt and is assigned in onCreate; AndroidX
     * requires registration before the fragment reaches STARTED, and calling launch on one that
     * was never assigned throws UninitializedPropertyAccessException.
     */
    lateinit var clearLogsQuestionResultContract: ActivityResultLauncher<Intent>
    lateinit var clearCacheQuestionResultContract: ActivityResultLauncher<Intent>
    lateinit var resetSyncedResultContract: ActivityResultLauncher<Intent>
    lateinit var resetAllSettingsResultContract: ActivityResultLauncher<Intent>
    /**
     * Shared by ClearCacheTask and ResetSyncedTask: onPreExecute stores a new ProgressDialog here
     * and onPostExecute dismisses whatever it holds, so the dismissed dialog is the one from the
     * task that started last.
     */
    private var pd: ProgressDialog? = null
    private val dirty = true

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * The screen is built before the launchers are registered, so addEntries can only capture the
     * lateinit launchers in click lambdas; they are first read when a preference is clicked, after
     * onCreate has assigned them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // createPreferenceHierarchy fills the inherited root property and returns it, so root and
        // preferenceScreen point at the same screen.
        val root = createPreferenceHierarchy()
        preferenceScreen = root

        // Only result code 10 triggers work. The entry is disabled before ClearCacheTask starts so
        // it cannot be tapped again mid-run; the task's onPostExecute enables it again.
        clearCacheQuestionResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){result : ActivityResult ->
            if (result.resultCode == 10) {
                val preference = findPreference<Preference>("pref_key_clear_cache")
                if (preference != null) {
                    preference.isEnabled = false
                    activity?.let { ClearCacheTask(it, preference).execute(null) }
                }
            }
        }

        // The log file is deleted first and configureLogs runs only afterwards, so logging is set
        // up again after the file is gone; a success dialog follows through the inherited
        // emptyResultContract, whose result is not read here.
        clearLogsQuestionResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){result : ActivityResult ->
            if (result.resultCode == 10) {
                PhotoSyncApp.logFile.delete()
                // reconfigure logging
                PhotoSyncApp.configureLogs()
                val args = Bundle()
                args.putString("ttitle", R.string.success.resourceTranslation())
                args.putString("tmessage", R.string.clear_confirmation.resourceTranslation())
                args.putString("tpositive", R.string.ok.resourceTranslation())
                args.putInt("dialogtype", 1)

                activity?.let { it.startAlertDialogFor(emptyResultContract, args) }
            }
        }

        // Same pattern as the clear-cache callback, keyed on pref_key_reset_synced and running
        // ResetSyncedTask, which re-enables the entry when it finishes.
        resetSyncedResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){result : ActivityResult ->
            if (result.resultCode == 10) {
                val preference = findPreference<Preference>("pref_key_reset_synced")
                if (preference != null) {
                    preference.isEnabled = false
                    activity?.let { ResetSyncedTask(it, preference).execute(null) }
                }
            }
        }

        // Unlike the other two resets, this one uses a coroutine on defaultScope instead of a
        // task, and a WaitingDialogFragment instead of the shared pd.
        resetAllSettingsResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){result : ActivityResult ->
            if (result.resultCode == 10) {
                val preference: Preference? = findPreference("pref_key_reset_to_defaults")
                preference?.let { it.isEnabled = false }

                // Null when the fragment has no activity; the later dismiss then does nothing,
                // while the reset still runs.
                val waitingDialog = activity?.let { WaitingDialogFragment.showProgressDialog(it, R.string.reset_to_defaults_progress.resourceTranslation()) }
                // Order of steps: clear each service observer's selection, reset PhotoSyncPrefs,
                // delete sent entries, reset AppPreferences, then clearSent on the app, all off
                // the main thread.
                defaultScope.launch {
                    // Clear selections
                    AppPreferences.allServices.forEach { service ->
                        service.serviceObserver?.selection?.clear()
                    }

                    // Reset simple app settings
                    PhotoSyncPrefs.reset()
                    AppPreferences.deleteAllSentEntries()
                    AppPreferences.reset()
                    PhotoSyncApp.clearSent()

                    // Dismissing the dialog and re-enabling the preference touch views, so they
                    // are posted back to uiScope after the background work ends.
                    uiScope.launch {
                        waitingDialog?.dismiss()
                        preference?.isEnabled = true
                    }
                }
            }
        }
    }

    /**
     * When there is no activity, root is not recreated and the previous value, possibly null, is
     * returned.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity
        if (activity != null) {
            root = this.preferenceManager.createPreferenceScreen(activity)
            addEntries()
        }

        return root
    }

    /**
     * removeAll first lets addEntries run again without duplicating entries. The order of
     * addPreference calls is the display order: support, then troubleshooting, then logging.
     */
    fun addEntries() {
        root?.removeAll()

        val activity = activity
        if (activity != null) {
            // context and activity are the same object here; the click listeners that need the
            // fragment's current activity read it again at click time instead.
            activity.let { context ->
                root?.let { screen ->
                    // Support category
                    val supportCategory = CustomPreferenceCategory(context)
                    supportCategory.setTitle(R.string.support)
                    screen.addPreference(supportCategory)

                    // Support website
                    val supportWebsite = CustomPreference(context)
                    supportWebsite.key = "pref_key_support_website"
                    supportWebsite.setHasChildren(true)
                    supportWebsite.setTitle(R.string.support_website)
                    supportWebsite.setOnClickListener(SupportLinkClickListener(activity))
                    screen.addPreference(supportWebsite)

                    // e-mail support
                    val getSupport = CustomPreference(context)
                    getSupport.key = "pref_key_get_support"
                    getSupport.setHasChildren(true)
                    getSupport.setTitle(R.string.get_support)
                    getSupport.setOnClickListener {
                        openSupportMail()
                    }
                    screen.addPreference(getSupport)

                    // Support ID
                    val copySupportID = CustomPreference(context)
                    copySupportID.key = "PREF_KEY_COPY_SUPPORT_ID"
                    copySupportID.setHasChildren(false)
                    copySupportID.setTitle(R.string.copy_support_id)
                    // The summary shows the support ID read once at build time; the same ID is
                    // also placed in the support mail body.
                    copySupportID.setSummary(PhotoSyncPrefs.supportID())
                    copySupportID.setOnClickListener(CopySupportIdClickListener())
                    screen.addPreference(copySupportID)

                    // Troubleshooting
                    val troubleshootingCategory = CustomPreferenceCategory(context)
                    troubleshootingCategory.setTitle(R.string.service_diagnosis)
                    screen.addPreference(troubleshootingCategory)

                    val clearCache = CustomPreference(context)
                    clearCache.key = "pref_key_clear_cache"
                    clearCache.setHasChildren(true)
                    clearCache.setTitle(R.string.clear_cache)
                    clearCache.setOnClickListener {
                        val args = Bundle()
                        args.putString("ttitle", R.string.warning.resourceTranslation())
                        // The warning text takes the app name as its format argument.
                        val message = String.format(R.string.warning_clear_cache.resourceTranslation(), PhotoSyncPrefs.appName())
                        args.putString("tmessage", message)
                        args.putString("tpositive", R.string.yes.resourceTranslation())
                        args.putString("tnegative", R.string.no.resourceTranslation())
                        args.putInt("dialogtype", 0)
                        // Qualified so the fragment's activity at click time is used, not the
                        // local activity captured when the screen was built; if the fragment is
                        // detached, no dialog appears.
                        this@ServiceSupportFragment.activity?.let { it.startAlertDialogFor(clearCacheQuestionResultContract, args) }
                    }
                    screen.addPreference(clearCache)

                    val resetSynced = CustomPreference(context)
                    resetSynced.key = "pref_key_reset_synced"
                    resetSynced.setHasChildren(true)
                    resetSynced.setTitle(R.string.reset_synced)
                    resetSynced.setOnClickListener {
                        val args = Bundle()
                        args.putString("ttitle", R.string.warning.resourceTranslation())
                        args.putString("tmessage", R.string.warning_remove_synced.resourceTranslation())
                        args.putString("tpositive", R.string.yes.resourceTranslation())
                        args.putString("tnegative", R.string.cancel.resourceTranslation())
                        args.putInt("dialogtype", 0)
                        this@ServiceSupportFragment.activity?.let { it.startAlertDialogFor(resetSyncedResultContract, args) }
                    }
                    screen.addPreference(resetSynced)

                    val resetToDefaults = CustomPreference(context)
                    resetToDefaults.key = "pref_key_reset_to_defaults"
                    resetToDefaults.setHasChildren(true)
                    resetToDefaults.setTitle(R.string.reset_to_defaults)
                    resetToDefaults.setOnClickListener {
                        val args = Bundle()
                        args.putString("ttitle", R.string.warning.resourceTranslation())
                        val message = String.format(R.string.warning_reset_to_defaults.resourceTranslation(), PhotoSyncPrefs.appName())
                        args.putString("tmessage", message)
                        args.putString("tpositive", R.string.yes.resourceTranslation())
                        args.putString("tnegative", R.string.cancel.resourceTranslation())
                        args.putInt("dialogtype", 0)
                        // On confirmation, resetAllSettingsResultContract runs the full reset
                        // coroutine from onCreate.
                        this@ServiceSupportFragment.activity?.let { it.startAlertDialogFor(resetAllSettingsResultContract, args) }
                    }
                    screen.addPreference(resetToDefaults)

                    // Backup/restore settings
                    val backupSettings = CustomPreference(context)
                    backupSettings.key = "pref_key_backup_settings"
                    backupSettings.setHasChildren(true)
                    backupSettings.setTitle(R.string.backup_settings)
                    backupSettings.setOnClickListener {
                        // Starts the backup flow: passphrase prompt, then JSON export, then
                        // encryption.
                        enterPassphraseDialog()
                    }
                    screen.addPreference(backupSettings)

                    val restoreSettings = CustomPreference(context)
                    restoreSettings.key = "pref_key_restore_settings"
                    restoreSettings.setHasChildren(true)
                    restoreSettings.setTitle(R.string.restore_settings)
                    restoreSettings.setOnClickListener {
                        val intent = Intent(Intent.ACTION_GET_CONTENT)
                        intent.setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                        importSettingsFileChooserContract.launch(Intent.createChooser(intent, resources.getString(R.string.pick_using)))
                    }
                    screen.addPreference(restoreSettings)

                    // Manual devices
                    if (AppPreferences.getManualDevices().size > 0) {
                        val manageDevices = CustomPreference(context)
                        manageDevices.key = "pref_key_manage_manual_devices"
                        manageDevices.setHasChildren(true)
                        manageDevices.setTitle(R.string.manage_manual_devices)
                        manageDevices.setOnClickListener(ManualDevicesClickListener(activity))
                        screen.addPreference(manageDevices)
                    }

                    // Logging category
                    val loggingCategory = CustomPreferenceCategory(context)
                    loggingCategory.setTitle(R.string.logging)
                    screen.addPreference(loggingCategory)

                    val enableLogging = CustomSwitchPreference(context)
                    // This default only applies when the switch has no stored value;
                    // updateSettings then sets the checked state from PhotoSyncPrefs on each
                    // resume.
                    enableLogging.setDefaultValue(false)
                    enableLogging.key = "pref_key_enable_logging"
                    enableLogging.setTitle(R.string.enable_logging)
                    enableLogging.setOnSwitchChangeListener(LogsCheckedChangeListener())
                    screen.addPreference(enableLogging)

                    val appLogs = CustomPreference(context)
                    appLogs.key = "pref_key_app_logs"
                    appLogs.setHasChildren(true)
                    appLogs.setTitle(R.string.application_logs)
                    appLogs.setOnClickListener(LogOutputClickListener(activity))
                    screen.addPreference(appLogs)

                    val logLevel = CustomPreference(context)
                    logLevel.setHasChildren(true)
                    logLevel.key = "pref_key_log_level"
                    logLevel.setTitle(R.string.log_level)
                    // The summary shows the translated name of the current log level;
                    // updateSettings refreshes it on resume.
                    logLevel.setSummary(PhotoSyncPrefs.logLevel.translationForResourceName(context))
                    logLevel.setOnClickListener(ServiceSupportLogLevelClickListener(activity))
                    screen.addPreference(logLevel)

                    val sendLog = CustomPreference(context)
                    sendLog.key = "pref_key_send_logs"
                    sendLog.setTitle(resources.getString(R.string.send_log_file))
                    sendLog.setHasChildren(true)
                    sendLog.setOnClickListener {
                        openSendLog()
                    }
                    screen.addPreference(sendLog)

                    // ApplicationExitInfo and getHistoricalProcessExitReasons exist only from API
                    // 30 (R), so the crash-log entry appears only there, matching the @RequiresApi
                    // on openCrashSendLog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val sendLogCrash = CustomPreference(context)
                        sendLogCrash.key = "pref_key_send_crash_logs"
                        sendLogCrash.setTitle(resources.getString(R.string.send_crash_log_file))
                        sendLogCrash.setHasChildren(true)
                        sendLogCrash.setOnClickListener {
                            openCrashSendLog()
                        }
                        screen.addPreference(sendLogCrash)
                    }

                    val clearLogs = CustomPreference(context)
                    clearLogs.key = "pref_key_clear_logs"
                    clearLogs.setOnClickListener {
                        clearQuestion()
                    }
                    clearLogs.setTitle(R.string.clear_logs)
                    screen.addPreference(clearLogs)
                }
            }
        }
    }

    /**
     * Builds a send intent to the support address, with subject and body formatted with the app
     * name. The log is attached as a content URI, and FLAG_GRANT_READ_URI_PERMISSION lets the
     * receiving app read it through the provider.
     */
    private fun openSendLog() {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "plain/text"
        sharingIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(PhotoSyncPrefs.supportMail))
        var subject = resources.getString(R.string.log_file)
        subject = String.format(subject, PhotoSyncPrefs.appName())
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        var text = resources.getString(R.string.attached_log_file)
        text = String.format(text, PhotoSyncPrefs.appName())
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.elsavo.photosync.provider/photosync.log"))
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivity(sharingIntent)
    }

    /**
     * Runs on defaultScope because it reads exit records and writes the crash log file before
     * sharing.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    @RequiresApi(Build.VERSION_CODES.R)
    private fun openCrashSendLog() {
        defaultScope.launch {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "plain/text"
            sharingIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(PhotoSyncPrefs.supportMail))
            val subject = R.string.crash_log_file.resourceTranslation()
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            var text = resources.getString(R.string.attached_log_file)
            text = String.format(text, PhotoSyncPrefs.appName())
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text)

            val mActivityManager = PhotoSyncApp.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Passing pid 0 and maxNum 0 asks the platform for exit records of all processes
                // of this package, with no limit on their number.
                val crashList = mActivityManager.getHistoricalProcessExitReasons(PhotoSyncApp.getPackageName(), 0, 0)

                val crashLog = TemporaryDataManager.getCrashLogFile(true)
                // For each exit record, one line of the form "Date: <short date> <short time>,
                // <record text>" is appended, followed by its trace stream when the platform kept
                // one; records without a trace add only the line.
                if (crashList.isNotEmpty()) {
                    for (exitInfo in crashList) {
                        FileUtil.run { crashLog.appendLine("Date: "+Date(exitInfo.timestamp).toShortDateString() +
                                " "+Date(exitInfo.timestamp).toShortTimeString()+", "+exitInfo.toString()) }
                        val traceInputStream = exitInfo.traceInputStream
                        if (traceInputStream != null) {
                            FileUtil.run { crashLog.appendStream(traceInputStream) }
                        }
                    }
                }

                // The attachment and read grant are added only inside the API check; without it,
                // the intent is sent with text and no file.
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.elsavo.photosync.provider/photosync_crashlogs.log"))
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(sharingIntent)
        }
    }

    /**
     * Builds the clear-logs warning with the app name formatted in, and sends its result to
     * clearLogsQuestionResultContract; nothing happens without an activity.
     */
    private fun clearQuestion() {
        if (activity != null) {
            val args = Bundle()
            args.putString("ttitle", R.string.warning.resourceTranslation())
            val message = String.format(R.string.clear_question.resourceTranslation(), PhotoSyncPrefs.appName())
            args.putString("tmessage", message)
            args.putString("tpositive", R.string.yes.resourceTranslation())
            args.putString("tnegative", R.string.no.resourceTranslation())
            args.putInt("dialogtype", 0)
            activity?.let { it.startAlertDialogFor(clearLogsQuestionResultContract, args) }
        }
    }

    /**
     * Shows a text input for the passphrase. Only the positive button continues, by handing the
     * dialog to PassphraseDialogConfirm on uiScope; the negative button just dismisses.
     */
    private fun enterPassphraseDialog() {
        activity?.let { activity ->
            TextInputDialogFragment(
                R.string.enter_passphrase.resourceTranslation(),
                R.string.enter_passphrase_encrypt.resourceTranslation(),
                R.string.enter_passphrase.resourceTranslation(),
                null,
                R.string.ok.resourceTranslation(), DialogInterface.OnClickListener { di, _ ->
                    // Dialog positive button
                    uiScope.launch {
                        PassphraseDialogConfirm(di, this@ServiceSupportFragment).confirm()
                    }
                },
                R.string.cancel.resourceTranslation(), DialogInterface.OnClickListener { di, _ ->
                    // Dialog negative button
                    di.dismiss()
                }
            ).show(activity.supportFragmentManager, "TextInputDialogFragment")
        }
    }

    /**
     * Internal so other classes in the module can call it with the passphrase. The JSON is built
     * on defaultScope: "a_services" holds one entry per service, for example two elements for two
     * services, and "o_settings" is added only when BackupHelper returns non-null settings.
     */
    internal fun exportingSettingsDialog(passPhrase: String) {
        activity?.let { activity ->
            val waitingDialog = WaitingDialogFragment(R.string.exporting_settings.resourceTranslation(),
                null, null, null, null, null)
            waitingDialog.show(activity.supportFragmentManager, "WaitingDialogFragment")

            defaultScope.launch {
                val json = JSONObject()
                // A JSONException stops the build where it occurs and is swallowed, so the JSON
                // handed on may be partial or empty.
                try {
                    val services = JSONArray()
                    AppPreferences.allServices.forEach { service ->
                        services.put(BackupHelper.toJSON(service))
                    }
                    json.put("a_services", services)
                    val settings = BackupHelper.sharedPreferencesToJSON()
                    if (settings != null) {
                        json.put("o_settings", settings)
                    }
                } catch (e: JSONException){
                    // We really shouldn't get here
                }

                // ExportFinishedAction receives the waiting dialog, passphrase and JSON on the UI
                // scope; the dialog is not dismissed here.
                uiScope.launch {
                    ExportFinishedAction(waitingDialog, this@ServiceSupportFragment, passPhrase, json).finish()
                }
            }
        }
    }

    /**
     * Shows its own waiting dialog, then runs shareEncryptedSettings on defaultScope and hands
     * that dialog along rather than closing it here.
     */
    internal fun showEncryptionDialog(passPhrase: String, json: JSONObject) {
        activity?.let { activity ->
            val waitingDialog = WaitingDialogFragment(R.string.encrypting_settings.resourceTranslation(),
                null, null, null, null, null)
            waitingDialog.show(activity.supportFragmentManager, "EncryptionDialogFragment")

            defaultScope.launch {
                shareEncryptedSettings(passPhrase, json, this@ServiceSupportFragment, waitingDialog)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration also happens in callOnResume; the matching unregister is in onPause.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps. The body's format
     * arguments are, in order, the app version, the mail info string, the app name and level, and
     * the support ID.
     */
    private fun openSupportMail() {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:") // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(PhotoSyncPrefs.supportMail))
        val subject = resources.getString(R.string.feedback)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        var body: String = resources.getString(R.string.feedback_body)
        body = String.format(body, PhotoSyncApp.getAppVersionString(), PhotoSyncApp.getMailInfoString(),
                PhotoSyncPrefs.appNameAndLevel(), PhotoSyncPrefs.supportID())
        intent.putExtra(Intent.EXTRA_TEXT, body)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When no app can handle the intent, an error dialog with only a negative button
        // (dialogtype 2) is shown instead of starting the activity.
        if (intent.resolveActivity(PhotoSyncApp.getPackageManager()) != null) {
            startActivity(intent)
        } else {
            val args = Bundle()
            args.putString("ttitle", R.string.error.resourceTranslation())
            args.putString("tmessage", R.string.error_no_email_intent.resourceTranslation())
            args.putString("tnegative", R.string.cancel.resourceTranslation())
            args.putInt("dialogtype", 2)
            activity?.let { it.startAlertDialogFor(emptyResultContract, args) }
        }
    }

    /**
     * Sizes are computed on a new Thread; the sum of the image cache and the temporary directory
     * is passed to CacheSizeSummaryUpdater on uiScope. Without the clear-cache entry, nothing
     * runs.
     */
    fun calculateCacheSize() {
        val preference: Preference? = findPreference("pref_key_clear_cache")
        if (preference != null) {
            Thread {
                val imgCacheSize = PhotoSyncApp.calculateCacheSize()
                val cachedDataSize = TemporaryDataManager.getTempDirSize()
                uiScope.launch {
                    CacheSizeSummaryUpdater(preference, imgCacheSize + cachedDataSize).update()
                }
            }.start()
        }
    }

    //region Lifecycle
    private fun callOnResume() {
        // Shared by onResume and backStackChanged: sets the action bar title, re-registers the
        // listener, refreshes the logging switch and log level summary, and recomputes the cache
        // size.
        setActionBar(R.string.service_support.resourceTranslation(), true, false)

        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        updateSettings()

        calculateCacheSize()
    }

    /**
     * The safe casts leave a preference out when its key is missing or it has another type,
     * instead of throwing. The logging switch falls back to true when PhotoSyncPrefs has no value
     * stored.
     */
    protected fun updateSettings() {
        val enableLogging: CustomSwitchPreference? = findPreference<Preference>("pref_key_enable_logging") as? CustomSwitchPreference
        enableLogging?.setChecked(PhotoSyncPrefs.getBoolPreference("pref_key_enable_logging", true))
        val logLevelPref: CustomPreference? = findPreference<Preference>("pref_key_log_level") as? CustomPreference
        logLevelPref?.setSummary(PhotoSyncPrefs.logLevel.translationForResourceName())
    }

    /**
     * When the fragment returns to the top of the back stack, the same refresh runs as in
     * onResume.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
    }

    /**
     * Unregistering here balances the registrations in onViewCreated and callOnResume;
     * PhotoSyncPrefs.save persists settings each time the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }
    //endregion

    //region Tasks
    // Clear Cache Task
    inner class ClearCacheTask(private val attachedActivity: Activity, private val preference: Preference) : CoroutinesAsyncTask<Void, Void, Void>("clearCache") {

        /**
         * Shows an indeterminate, non-cancelable progress dialog on the activity passed in, stored
         * in the shared pd.
         */
        override fun onPreExecute() {
            pd = ProgressDialog(attachedActivity)
            pd?.setTitle(resources.getString(R.string.clear_cache))
            pd?.setMessage(resources.getString(R.string.please_wait))
            pd?.setCancelable(false)
            pd?.isIndeterminate = true
            pd?.show()
        }

        /**
         * Clears the app cache, the temporary directories, then Glide's disk and memory caches.
         * Any exception is printed and ignored, so onPostExecute always runs.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + "clear cached data thread")

                PhotoSyncApp.trimCache()
                TemporaryDataManager.clearTemporaryDirectories()
                Glide.get(PhotoSyncApp.getAppContext()).clearDiskCache()
                Glide.get(PhotoSyncApp.getAppContext()).clearMemory()
            } catch (e: Exception) {
                // Ignore
                e.printStackTrace()
            }
            // Placed after the try block so the summary is recomputed even when clearing fails; it
            // starts its own thread and posts the result through uiScope.
            calculateCacheSize()

            return null
        }

        /**
         * Dismisses the dialog, re-enables the entry disabled in onCreate's callback, and shows
         * the caches-deleted message.
         */
        override fun onPostExecute(result: Void?) {
            pd?.dismiss()
            preference.isEnabled = true
            val args = Bundle()
            args.putString("ttitle", R.string.success.resourceTranslation())
            args.putString("tmessage", R.string.caches_deleted.resourceTranslation())
            args.putString("tpositive", R.string.ok.resourceTranslation())
            args.putInt("dialogtype", 1)

            // Uses the fragment's current activity, not attachedActivity, so no message appears if
            // the fragment was detached meanwhile.
            activity?.let { it.startAlertDialogFor(emptyResultContract, args) }
        }
    }

    inner class ResetSyncedTask(private val attachedActivity: Activity, private val preference: Preference) : CoroutinesAsyncTask<Void, Void, Void>("resetSynced") {

        /**
         * Same dialog setup as ClearCacheTask, titled for the reset-synced action.
         */
        override fun onPreExecute() {
            pd = ProgressDialog(attachedActivity)
            pd?.setTitle(resources.getString(R.string.reset_synced))
            pd?.setMessage(resources.getString(R.string.please_wait))
            pd?.setCancelable(false)
            pd?.isIndeterminate = true
            pd?.show()
        }

        /**
         * Sets PhotoSyncApp.refreshNeeded, deletes the stored sent entries and calls clearSent;
         * unlike the full reset, selections and settings stay as they are. Exceptions are printed
         * and ignored.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + "reset synced selections thread")

                PhotoSyncApp.refreshNeeded = true
                AppPreferences.deleteAllSentEntries()
                PhotoSyncApp.clearSent()
            } catch (e: Exception) {
                // Ignore
                e.printStackTrace()
            }

            return null
        }

        /**
         * Re-enables the entry disabled in onCreate's callback and reports completion.
         */
        override fun onPostExecute(result: Void?) {
            pd?.dismiss()
            preference.isEnabled = true
            val args = Bundle()
            args.putString("ttitle", R.string.success.resourceTranslation())
            args.putString("tmessage", R.string.reset_synced_done.resourceTranslation())
            args.putString("tpositive", R.string.ok.resourceTranslation())
            args.putInt("dialogtype", 1)

            activity?.let { it.startAlertDialogFor(emptyResultContract, args) }
        }
    }
    //endregion

    //region Import Settings
    val importSettingsFileChooserContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()){result : ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // There are no request codes
            val data: Intent? = result.data
            // Acts only on RESULT_OK with a non-null URI and an attached activity; the import then
            // runs through importSettingsFile on uiScope.
            data?.data?.let { uri ->
                activity?.let { activity ->
                    uiScope.launch {
                        importSettingsFile(activity, uri, this@ServiceSupportFragment)
                    }
                }
            }
        }
    }
    //endregion

    companion object {
        /**
         * Used as the log4j logger name by both tasks.
         */
        val TAG = "ServiceSupportFragment"
        private const val REQUEST_IMPORT_SETTINGS = 7700
    }
}
