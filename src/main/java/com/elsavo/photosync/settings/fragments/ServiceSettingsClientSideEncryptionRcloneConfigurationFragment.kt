/*
 * Builds and drives a settings screen for client-side encryption of one service configuration: an
 * encryption password, an optional salt, file and folder name encryption choices, and whether web
 * sharing is unlocked by biometrics or by a passcode. Arguments choose one of three modes: initial
 * configuration (editable, empty fields and a save button), import (values taken from the
 * arguments, plus a save button) and an already stored configuration (decrypted values shown
 * read-only, with download and disable buttons). The fragment's fields hold the working values.
 * Text watchers and assignFieldContents copy editor text into them, and populateSettings writes
 * them back into the rows. The activity-result launchers registered in onCreate carry the passcode
 * and confirmation-dialog round trips. Saving encrypts the secrets with the configuration's
 * cryptoPassword, stores them through PhotoSyncPrefs and then moves to the enabled-encryption
 * screen.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.clientSideEncryptionPasscode
import com.elsavo.extensions.decryptWithPassword
import com.elsavo.extensions.encryptWithPassword
import com.elsavo.extensions.generatePassword
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.activities.PasscodeActivity
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPasswordInputPreference
import com.elsavo.photosync.settings.views.CustomPasswordQualityPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference
import kotlinx.coroutines.launch
import org.apache.log4j.Logger
import kotlin.math.roundToInt

/**
 * Also registers itself as a SharedPreferences listener, so changes made by the switch rows (salt,
 * folder names, biometrics) come back through onSharedPreferenceChanged rather than through
 * per-row callbacks.
 */
class ServiceSettingsClientSideEncryptionRcloneConfigurationFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read from the "isClientSideEncryptionConfig" argument in onCreate. When true, the password
     * and salt editors are built, stored values are not loaded, and nothing is written to the
     * configuration until Save.
     */
    var isInitialConfiguration = false
    /**
     * Read from the "import" argument. When true, initFieldContents takes the values from the
     * arguments, getCanSave always allows saving, and passcode or biometric changes are held in
     * memory until Save instead of being written at once.
     */
    var isImport = false
    /**
     * Result handler for PasscodeActivity started from the set-passcode button and after
     * confirming the turn-off-biometrics dialog. A non-empty passcode turns biometrics off, and an
     * empty one turns biometrics on.
     */
    lateinit var createPasscodeContract : ActivityResultLauncher<Intent>
    /**
     * Result handler that only replaces the passcode when a non-empty one comes back and never
     * touches the biometric flag.
     */
    lateinit var changePasscodeContract : ActivityResultLauncher<Intent>
    /**
     * Result handler for PasscodeActivity started while saving without any passcode. Only a
     * non-empty passcode continues into saveClientSideEncryptionSettings.
     */
    lateinit var createPasscodeAndSaveContract: ActivityResultLauncher<Intent>
    /**
     * Receives the answer of the disable-encryption confirmation dialog. The reset of every
     * encryption key happens only in this handler.
     */
    lateinit var disableEncryptionResultContract : ActivityResultLauncher<Intent>
    /**
     * Receives the answer of the dialog shown when the biometric switch is turned off. It either
     * goes on to PasscodeActivity or switches biometrics back on.
     */
    lateinit var noBiometricAuthenticationResultContract : ActivityResultLauncher<Intent>
    /**
     * Receives the answer of the dialog shown when Save is pressed with biometrics off and no
     * passcode.
     */
    lateinit var saveMissingPasscodeResultContract: ActivityResultLauncher<Intent>
    /**
     * Set to true in onCreate only when BiometricManager reports BIOMETRIC_SUCCESS for strong
     * biometrics or device credential. It stays false on every other status.
     */
    var canUseBiometrics : Boolean = false

    // Preferences
    var rCloneGeneratePasswordPref: CustomPasswordQualityPreference? = null
    /**
     * Created only in initial configuration and otherwise left null. getCanSave,
     * assignFieldContents and populateSettings all skip a null row, so outside initial
     * configuration the password field keeps whatever initFieldContents loaded.
     */
    var rClonePasswordPref: CustomPasswordInputPreference? = null
    /**
     * Repeat-entry editor paired with rClonePasswordPref. Its text must equal the first editor's
     * text for getCanSave to pass, and the mismatch error is shown on this row.
     */
    var rClonePasswordRevisionPref: CustomPasswordInputPreference? = null
    /**
     * Read-only row used instead of the editors outside initial configuration. Its summary says
     * only that the password is set or imported and never shows the value.
     */
    var rClonePasswordSetPref: CustomPreference? = null
    /**
     * Generate-salt row. Its long summary carries the salt quality label, and populateSettings
     * hides it together with the salt editors when the salt is off.
     */
    var rCloneGenerateSaltPref: CustomPasswordQualityPreference? = null
    /**
     * Salt editor, built only in initial configuration. It also exists while the salt switch is
     * off, but populateSettings then hides it.
     */
    var saltPref: CustomPasswordInputPreference? = null
    /**
     * Repeat-entry editor for the salt. checkSalt puts the mismatch error on this row.
     */
    var saltRevisionPref: CustomPasswordInputPreference? = null
    /**
     * Read-only salt row, created only outside initial configuration and only when configUseSalt
     * is true.
     */
    var saltSetPref: CustomPreference? = null
    /**
     * Text row shown outside initial configuration to say that password and salt can no longer be
     * changed.
     */
    var passwordsSetPref: CustomTextblockPreference? = null
    /**
     * Button built only for an already stored configuration, that is, neither initial
     * configuration nor import.
     */
    var downloadConfigurationButton: CustomActionButtonPreference? = null
    /**
     * Button that opens PasscodeActivity. It is hidden whenever the device can use biometrics and
     * biometrics are chosen.
     */
    var setPasscodePref: CustomActionButtonPreference? = null
    /**
     * Explains which authentication will be used. populateSettings chooses among three texts:
     * biometrics, existing passcode, or a passcode still to be set.
     */
    var setPasscodeDescPref: CustomTextblockPreference? = null

    // Configuration Fields
    var rClonePassword: String = ""
        set(value) {
            // The new value is stored before setSaveButtonState runs, so a change is never
            // re-evaluated against the old text.
            field = value
            // Every assignment re-evaluates the save button, including those made in onCreate
            // before any row exists. getCanSave judges the editor rows' text, not these fields, so
            // the verdict only changes once the rows are present.
            setSaveButtonState()
        }
    var rClonePasswordRevision: String = ""
        set(value) {
            // Same pattern as rClonePassword: store first, then refresh the save button.
            field = value
            // A change to the repeat entry alone can flip the save button, for example when it
            // finally matches the first editor.
            setSaveButtonState()
        }
    /**
     * Plain-text passcode held in memory. It is stored encrypted with the configuration's
     * cryptoPassword under "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE", and an empty string means
     * no passcode is set.
     */
    var passcode: String = ""
    /**
     * When false, the salt editors are hidden and getCanSave does not require a salt. The salt
     * string is still written on save.
     */
    var configUseSalt = false
    var configEncryptFilenames = 2
    /**
     * Only shown as a switch while configEncryptFilenames is above 0, but it is saved whatever its
     * visibility.
     */
    var configEncryptFoldernames : Boolean = true
    var salt: String = ""
        set(value) {
            // Stored first, then the save button is re-evaluated, the same as for the password.
            field = value
            // In initial configuration with the salt switch on, an empty salt editor keeps the
            // save button disabled.
            setSaveButtonState()
        }
    var saltRevision: String = ""
        set(value) {
            // Repeat salt value. It takes part only through the editor text compared in
            // getCanSave.
            field = value
            // Re-evaluates the save button after the repeat salt changes.
            setSaveButtonState()
        }
    /**
     * False until initFieldContents loads the stored value, or until onCreate turns it on for
     * initial configuration and import when the device supports biometric authentication.
     */
    var configUseBiometrics = false

    /**
     * Order matters here. The mode flags must be known before initFieldContents. Launchers are
     * registered here because the AndroidX result API requires registration before the fragment
     * starts. The screen is built last, so it sees the loaded fields and canUseBiometrics.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every later read and write of encryption settings goes through this configuration. When
        // it is null, most handlers and populateSettings do nothing.
        this.serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        // A missing argument bundle or key yields false, so an argument-less launch behaves as the
        // stored-configuration mode.
        this.isInitialConfiguration = arguments?.getBoolean("isClientSideEncryptionConfig", false) ?: false
        // Import is independent of the initial-configuration flag. Several branches test both, and
        // import takes its values from the arguments.
        this.isImport = arguments?.getBoolean("import", false) ?: false

        // The initial configuration starts from empty fields. Any other mode loads stored or
        // imported values here. This happens before canUseBiometrics is computed below, so
        // initFieldContents checks the device itself for its default.
        if (!isInitialConfiguration)
            initFieldContents()

        // Only result code 10 performs the reset. Any other answer leaves the configuration
        // untouched. The values written match the defaults initFieldContents uses: encryption flag
        // 0, empty password, salt and passcode, salt off, file names 2 and folder names true. The
        // biometric flag is reset to this device's capability.
        disableEncryptionResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                serviceConfiguration?.let {
                    PhotoSyncPrefs.setPreference(it,
                        "pref_key_client_side_encryption",
                        0)
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_RCLONE_PASSWORD",
                        "")
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_RCLONE_USE_SALT",
                        false)
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_RCLONE_SALT",
                        "")
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_RCLONE_ENCRYPT_FILENAMES",
                        2)
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_RCLONE_ENCRYPT_FOLDERNAMES",
                        true)
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_RCLONE_USE_BIOMETRICS",
                        canUseBiometrics)
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE",
                        "")

                    // Persists the reset before the screen closes, so the next screen reads the
                    // cleared values.
                    it.save()

                    // Leaves this screen after disabling, using the host activity's popOrClose.
                    activity?.let {
                        (it as CustomSettingsActivity).popOrClose()
                    }
                }
            }
        }

        // Acts only on RESULT_OK with a "passcode" extra. Outside initial configuration and
        // import, the passcode is encrypted and saved at once. Then populateSettings refreshes the
        // button title and description from the new passcode.
        changePasscodeContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                data?.getStringExtra("passcode")?.let { pass ->
                    serviceConfiguration?.let {
                        // An empty string from PasscodeActivity keeps the current passcode. In
                        // that case the save below rewrites the same passcode.
                        if (pass.isNotEmpty())
                            passcode = pass

                        // passcode has been entered, now save it when not initial configuration
                        if (!isInitialConfiguration && !isImport) {
                            PhotoSyncPrefs.setPreference(it,
                                "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE",
                                passcode.encryptWithPassword(it.cryptoPassword))
                            it.save()
                        }

                        // populate the fields with whatever has been entered
                        populateSettings()
                    }
                }
            }
        }

        // An empty passcode coming back means biometrics on, and the existing passcode is kept. A
        // non-empty one sets the passcode and turns biometrics off. For example, entering "4711"
        // gives configUseBiometrics = false and passcode = "4711". Returning "" gives
        // configUseBiometrics = true, and populateSettings then hides the passcode button if the
        // device can use biometrics.
        createPasscodeContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                data?.getStringExtra("passcode")?.let { pass ->
                    serviceConfiguration?.let {
                        if (pass.isNotEmpty()) {
                            configUseBiometrics = false
                            passcode = pass
                        } else {
                            configUseBiometrics = true
                        }

                        // passcode has been entered, now save it when not initial configuration
                        if (!isInitialConfiguration && !isImport) {
                            // Both the biometric flag and the passcode are written together, so
                            // the stored pair always reflects the same choice.
                            PhotoSyncPrefs.setPreference(it,
                                "PREF_KEY_RCLONE_USE_BIOMETRICS",
                                configUseBiometrics)
                            PhotoSyncPrefs.setPreference(it,
                                "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE",
                                passcode.encryptWithPassword(it.cryptoPassword))
                            it.save()
                        }

                        // populate the fields with whatever has been entered
                        populateSettings()
                    }
                }
            }
        }

        // Reached from the save-without-passcode path. An empty passcode stops the save entirely.
        // A non-empty one disables biometrics and then runs the whole save.
        createPasscodeAndSaveContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                data?.getStringExtra("passcode")?.let { pass ->
                    serviceConfiguration?.let {
                        if (pass.isNotEmpty()) {
                            configUseBiometrics = false
                            passcode = pass
                        } else {
                            // Returns only from this result lambda. No field other than those
                            // already read is changed, and nothing is saved.
                            return@registerForActivityResult
                        }

                        // passcode has been entered, now save it when not initial configuration
                        if (!isInitialConfiguration && !isImport) {
                            PhotoSyncPrefs.setPreference(it,
                                "PREF_KEY_RCLONE_USE_BIOMETRICS",
                                configUseBiometrics)
                            PhotoSyncPrefs.setPreference(it,
                                "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE",
                                passcode.encryptWithPassword(it.cryptoPassword))
                            it.save()
                        }

                        // passcode is non-empty at this point, so saveClientSideEncryptionSettings
                        // takes its writing branch instead of showing the missing-passcode dialog
                        // again. This ends the round trip.
                        saveClientSideEncryptionSettings()
                    }
                }
            }
        }

        // Result code 10 (the dialog's positive answer as used here) goes on to PasscodeActivity.
        // Any other result turns biometrics back on, and populateSettings re-checks the switch to
        // undo the user's toggle.
        noBiometricAuthenticationResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                try {
                    activity?.let { currentActivity ->
                        serviceConfiguration?.let {
                            // Copies the typed password and salt into the fields before another
                            // activity covers this one, so populateSettings can put them back on
                            // return.
                            assignFieldContents()

                            val bundle = Bundle()
                            bundle.putBoolean("simpletoolbar", true)
                            // Hands PasscodeActivity the value returned by the configuration's
                            // clientSideEncryptionPasscode(), not the in-memory passcode field.
                            bundle.putString("passcode", it.clientSideEncryptionPasscode())

                            // The result goes to createPasscodeContract, which treats an empty
                            // answer as "use biometrics".
                            currentActivity.startTabletAwareActivity(PasscodeActivity::class.java, createPasscodeContract, bundle)
                        }
                    }
                } catch (e1: NullPointerException) {
                    // Only a NullPointerException while starting the activity is handled. It is
                    // logged and the screen stays as it is.
                    val logger = Logger.getLogger(TAG)
                    logger.error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e1, "Cannot open activity PasscodeActivity: "))
                }
            } else {
                configUseBiometrics = true
                populateSettings()
            }
        }

        // Same steps as the turn-off-biometrics handler, but the passcode result goes to
        // createPasscodeAndSaveContract, so a valid passcode saves the configuration. Any result
        // other than 10 abandons the save without further action.
        saveMissingPasscodeResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                try {
                    activity?.let { currentActivity ->
                        serviceConfiguration?.let {
                            // Captures editor text before leaving, so the save started on return
                            // uses what was typed.
                            assignFieldContents()

                            val bundle = Bundle()
                            bundle.putBoolean("simpletoolbar", true)
                            bundle.putString("passcode", it.clientSideEncryptionPasscode())

                            // Continues the save: createPasscodeAndSaveContract calls
                            // saveClientSideEncryptionSettings once a non-empty passcode is
                            // returned.
                            currentActivity.startTabletAwareActivity(PasscodeActivity::class.java, createPasscodeAndSaveContract, bundle)
                        }
                    }
                } catch (e1: NullPointerException) {
                    // As in the other handler, only a NullPointerException is caught and logged.
                    val logger = Logger.getLogger(TAG)
                    logger.error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e1, "Cannot open activity PasscodeActivity: "))
                }
            }
        }

        // Check if biometric authentication can be used
        val biometricManager = BiometricManager.from(PhotoSyncApp.appContext)
        // Strong biometrics or the device credential both count. Only BIOMETRIC_SUCCESS changes
        // any state. The listed error statuses only log, and statuses not listed fall through
        // silently, leaving canUseBiometrics false.
        when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.")
                this.canUseBiometrics = true

                // In the stored-configuration mode, the value loaded by initFieldContents is kept
                // and not overridden here.
                if (isInitialConfiguration || isImport)
                    configUseBiometrics = true
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                Log.e("MY_APP_TAG", "No biometric features available on this device.")
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.")
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                Log.e("MY_APP_TAG", "Biometric features are not enrolled.")
        }

        // Built after canUseBiometrics is known, because addEntries reads it to enable or disable
        // the biometric switch and to hide the passcode button.
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Creates the screen only the first time. Later calls return the same root, so rebuilding
     * content goes through addEntries on that root instead.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        if (root == null) {
            activity?.let {
                root = preferenceManager.createPreferenceScreen(it)
                root?.let {
                    // Rows are filled from the fields right after they are queued, so editors show
                    // loaded or imported values.
                    addEntries(it)
                    populateSettings()
                }
            }
        }

        return root
    }

    /**
     * Builds all rows from the current fields on defaultScope and queues each screen change on
     * uiScope. removeAll is queued first, so calling this again (after a salt, folder-name,
     * biometric or file-name change) replaces the screen content. New row objects replace the
     * stored references on every call.
     */
    public override fun addEntries(screen: PreferenceScreen) {
        defaultScope.launch {
            activity?.let {
                // Without a configuration no encryption rows are built. The download and disable
                // buttons below only depend on the mode flags.
                if (serviceConfiguration != null) {
                    uiScope.launch {
                        screen.removeAll()
                    }
                    arguments?.getInt("configStep", 0)

                    // === Encryption Password options ===
                    val encryptionCategory = CustomPreferenceCategory(it)
                    encryptionCategory.setTitle(R.string.rclone_encryption_password)

                    uiScope.launch{
                        screen.addPreference(encryptionCategory)
                    }

                    // rclone Encryption Password
                    if (isInitialConfiguration) {
                        // Editable password rows exist only in initial configuration. In the other
                        // modes the password is fixed and only a summary row is shown.
                        rClonePasswordPref = CustomPasswordInputPreference(it)
                        rClonePasswordPref?.setKey(customizeKey(PREF_KEY_RCLONE_RCLONE_PASSWORD))
                        rClonePasswordPref?.setTitle(R.string.password)
                        // The title column takes 30% of the visible width, for example 1080 px
                        // wide gives round(324.0) = 324 px.
                        rClonePasswordPref?.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.3f).roundToInt())
                        rClonePasswordPref?.setEditText(rClonePassword)
                        rClonePasswordPref?.setTextChangeListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                            override fun afterTextChanged(s: Editable?) {
                                // Updating the field runs its setter, which refreshes the save
                                // button. The mismatch check and the quality label follow, and
                                // only the first editor drives the quality label.
                                rClonePassword = s?.toString() ?: ""
                                checkrClonePassword(rClonePassword, rClonePasswordRevision)
                                setrClonePasswordQuality(rClonePassword)
                            }
                        })
                        // Click and focus loss copy all four editors into the fields, so values
                        // survive a rebuild or a switch to another activity.
                        rClonePasswordPref?.setOnClickClistener(View.OnClickListener { assignFieldContents() })
                        rClonePasswordPref?.setOnFocusChangeListener(View.OnFocusChangeListener { _, hasFocus ->
                            if (!hasFocus)
                                assignFieldContents()
                        })
                        // The Done key hides the keyboard and consumes the action. Any other IME
                        // action returns false and keeps its default handling.
                        rClonePasswordPref?.setOnEditorActionListener { v, actionId, event ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                hideSoftKeyboard(v)
                                return@setOnEditorActionListener true
                            }
                            return@setOnEditorActionListener false
                        }
                        rClonePasswordPref?.setFocusableInTouchMode(true)

                        uiScope.launch{
                            rClonePasswordPref?.let { pref -> screen.addPreference(pref) }
                        }

                        rClonePasswordRevisionPref = CustomPasswordInputPreference(it)
                        rClonePasswordRevisionPref?.setKey(customizeKey(PREF_KEY_RCLONE_RCLONE_PASSWORD_REV))
                        rClonePasswordRevisionPref?.setTitle(R.string.repeat)
                        rClonePasswordRevisionPref?.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.3f).roundToInt())
                        rClonePasswordRevisionPref?.setEditText(rClonePasswordRevision)
                        rClonePasswordRevisionPref?.setTextChangeListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                            override fun afterTextChanged(s: Editable?) {
                                // The repeat editor only re-checks the match. Quality is shown for
                                // the first password only.
                                rClonePasswordRevision = s?.toString() ?: ""
                                checkrClonePassword(rClonePassword, rClonePasswordRevision)
                            }
                        })
                        // Same capture-on-click and capture-on-blur as the first password editor.
                        rClonePasswordRevisionPref?.setOnClickClistener(View.OnClickListener { assignFieldContents() })
                        rClonePasswordRevisionPref?.setOnFocusChangeListener(View.OnFocusChangeListener { _, hasFocus ->
                            if (!hasFocus)
                                assignFieldContents()
                        })
                        rClonePasswordRevisionPref?.setOnEditorActionListener { v, actionId, event ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                hideSoftKeyboard(v)
                                return@setOnEditorActionListener true
                            }
                            return@setOnEditorActionListener false
                        }
                        rClonePasswordRevisionPref?.setFocusableInTouchMode(true)

                        uiScope.launch{
                            rClonePasswordRevisionPref?.let { pref -> screen.addPreference(pref) }
                        }

                        // rClone Generate Encryption Password
                        rCloneGeneratePasswordPref = CustomPasswordQualityPreference(it)
                        rCloneGeneratePasswordPref?.setTitle(R.string.generate_password.resourceTranslation())
                        // A generated value of length 22 (further options true, true) is written
                        // into both editors. setText runs their text watchers, so the fields, the
                        // match check and the quality label update as if typed.
                        rCloneGeneratePasswordPref?.setActionButtonOnClickClistener { v ->
                            val str = String.generatePassword(22, true, true)

                            rClonePasswordPref?.getTextInputEditText()?.setText(str)
                            rClonePasswordRevisionPref?.getTextInputEditText()?.setText(str)
                        }

                        uiScope.launch{
                            rCloneGeneratePasswordPref?.let { pref -> screen.addPreference(pref) }
                        }
                    } else {
                        // this is not the initial configuration, so we hide the values
                        rClonePasswordSetPref = CustomPreference(it)
                        rClonePasswordSetPref?.setKey(customizeKey(PREF_KEY_RCLONE_RCLONE_PASSWORD_SET))
                        rClonePasswordSetPref?.setTitle(R.string.password)
                        if (isImport)
                            rClonePasswordSetPref?.setSummary(R.string.imported_from_config_file.resourceTranslation())
                        else
                            rClonePasswordSetPref?.setSummary(R.string.set.resourceTranslation())

                        uiScope.launch {
                            rClonePasswordSetPref?.let { pref -> screen.addPreference(pref) }
                        }
                    }

                    // rClone Use Salt
                    val useSaltPref = CustomSwitchPreference(it)
                    // The switch's key routes changes to onSharedPreferenceChanged, where
                    // configUseSalt is read and the screen rebuilt.
                    useSaltPref.setKey(customizeKey(PREF_KEY_RCLONE_USE_SALT))
                    useSaltPref.setTitle(R.string.use_salt)
                    useSaltPref.setChecked(configUseSalt)
                    if (!isInitialConfiguration) {
                        // Inside this branch the flag is false, so the switch is disabled in
                        // import and stored-configuration modes and the salt choice cannot change
                        // there.
                        useSaltPref.setEnabled(isInitialConfiguration)
                    }

                    uiScope.launch {
                        screen.addPreference(useSaltPref)
                    }

                    if (isInitialConfiguration) {
                        // Built in initial configuration even when the salt is off.
                        // populateSettings hides these rows while configUseSalt is false.
                        saltPref = CustomPasswordInputPreference(it)
                        saltPref?.setKey(customizeKey(PREF_KEY_RCLONE_SALT))
                        saltPref?.setTitle(R.string.salt)
                        saltPref?.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.3f).roundToInt())
                        saltPref?.setEditText(salt)
                        saltPref?.setTextChangeListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                            override fun afterTextChanged(s: Editable?) {
                                // Same flow as the password editor: the field setter refreshes the
                                // save button, then the match check and the quality label run.
                                salt = s?.toString() ?: ""
                                checkSalt(salt, saltRevision)
                                setSaltQuality(salt)
                            }
                        })
                        saltPref?.setOnClickClistener(View.OnClickListener { assignFieldContents() })
                        saltPref?.setOnFocusChangeListener(View.OnFocusChangeListener { _, hasFocus ->
                            if (!hasFocus)
                                assignFieldContents()
                        })
                        saltPref?.setOnEditorActionListener { v, actionId, event ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                hideSoftKeyboard(v)
                                return@setOnEditorActionListener true
                            }
                            return@setOnEditorActionListener false
                        }
                        saltPref?.setFocusableInTouchMode(true)

                        uiScope.launch {
                            saltPref?.let { pref -> screen.addPreference(pref) }
                        }

                        // Repeat salt editor. Its text must match the salt editor when the salt is
                        // on.
                        saltRevisionPref = CustomPasswordInputPreference(it)
                        saltRevisionPref?.setKey(customizeKey(PREF_KEY_RCLONE_SALT_REV))
                        saltRevisionPref?.setTitle(R.string.repeat)
                        saltRevisionPref?.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.3f).roundToInt())
                        saltRevisionPref?.setEditText(saltRevision)
                        saltRevisionPref?.setTextChangeListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                            override fun afterTextChanged(s: Editable?) {
                                // Only the match is re-checked for the repeat entry.
                                saltRevision = s?.toString() ?: ""
                                checkSalt(salt, saltRevision)
                            }
                        })
                        saltRevisionPref?.setOnClickClistener(View.OnClickListener { assignFieldContents() })
                        saltRevisionPref?.setOnFocusChangeListener(View.OnFocusChangeListener { _, hasFocus ->
                            if (!hasFocus)
                                assignFieldContents()
                        })
                        saltRevisionPref?.setOnEditorActionListener { v, actionId, event ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                hideSoftKeyboard(v)
                                return@setOnEditorActionListener true
                            }
                            return@setOnEditorActionListener false
                        }
                        saltRevisionPref?.setFocusableInTouchMode(true)

                        uiScope.launch {
                            saltRevisionPref?.let { pref -> screen.addPreference(pref) }
                        }

                        // rClone Generate Salt
                        rCloneGenerateSaltPref = CustomPasswordQualityPreference(it)
                        rCloneGenerateSaltPref?.setTitle(R.string.generate_salt.resourceTranslation())
                        // A generated salt of length 22 is written into both salt editors. Their
                        // watchers update the fields, the match check and the salt quality.
                        rCloneGenerateSaltPref?.setActionButtonOnClickClistener { v ->
                            val str = String.generatePassword(22, true, true)

                            saltPref?.getTextInputEditText()?.setText(str)
                            saltRevisionPref?.getTextInputEditText()?.setText(str)
                        }

                        uiScope.launch{
                            rCloneGenerateSaltPref?.let { pref -> screen.addPreference(pref) }
                        }
                    } else {
                        // this is not the initial configuration, so we hide the values
                        if (configUseSalt) {
                            saltSetPref = CustomPreference(it)
                            saltSetPref?.setKey(customizeKey(PREF_KEY_RCLONE_SALT_SET))
                            saltSetPref?.setTitle(R.string.salt)
                            if (isImport)
                                saltSetPref?.setSummary(R.string.imported_from_config_file.resourceTranslation())
                            else
                                saltSetPref?.setSummary(R.string.set.resourceTranslation())

                            uiScope.launch {
                                saltSetPref?.let { pref -> screen.addPreference(pref) }
                            }
                        }
                    }

                    if (!isInitialConfiguration) {
                        // Explains why the password and salt rows are read-only in import and
                        // stored-configuration modes.
                        passwordsSetPref = CustomTextblockPreference(it)
                        passwordsSetPref?.setKey(customizeKey(PREF_KEY_PASSWORDS_SET_DESC))
                        passwordsSetPref?.setTitle(R.string.encryption_password_salt_cannot_be_changed.resourceTranslation())

                        uiScope.launch {
                            passwordsSetPref?.let { pref -> screen.addPreference(pref) }
                        }
                    }

                    // === rClone options ===

                    val rcloneOptionsCategory = CustomPreferenceCategory(it)
                    // Second section. Everything below it is shown in every mode, but editing is
                    // limited by the mode checks.
                    rcloneOptionsCategory.setTitle(R.string.rclone_options)

                    uiScope.launch {
                        screen.addPreference(rcloneOptionsCategory)
                    }

                    // Encrypt Filenames
                    val filenamesPref = CustomPreference(it)
                    // Only in initial configuration and import is the file-name row interactive.
                    // Elsewhere its click handler does nothing.
                    if (isInitialConfiguration || isImport) {
                        filenamesPref.setHasChildren(true)
                    }
                    filenamesPref.setTitle(R.string.encrypt_file_names)
                    filenamesPref.setKey(customizeKey(PREF_KEY_ENCRYPT_FILENAMES))
                    when (configEncryptFilenames) {
                        0 -> {
                            filenamesPref.setSummary(R.string.no.resourceTranslation())
                        }
                        1 -> {
                            filenamesPref.setSummary(R.string.obfuscate.resourceTranslation())
                        }
                        else -> {
                            filenamesPref.setSummary(R.string.yes.resourceTranslation())
                        }
                    }
                    // The dialog index is stored directly as the setting, so choice order and
                    // encoding must stay aligned.
                    filenamesPref.setOnClickListener { _ ->
                        // Choices are indexed like the setting: 0 = no, 1 = obfuscate, 2 = yes
                        if (isInitialConfiguration || isImport) {
                            val choices = arrayOf<CharSequence>(
                                R.string.no.resourceTranslation(),
                                R.string.obfuscate.resourceTranslation(),
                                R.string.yes.resourceTranslation())
                            // The dialog opens with the current value preselected.
                            AlertDialog.Builder(it)
                                .setTitle(R.string.encrypt_file_names)
                                .setSingleChoiceItems(choices, configEncryptFilenames) { dialog, which ->
                                    configEncryptFilenames = which
                                    dialog.dismiss()
                                    // A rebuild is needed because the folder-name switch exists
                                    // only while the value is above 0. For example, picking 0
                                    // removes it and picking 1 brings it back.
                                    addEntries(screen)
                                    populateSettings()
                                }
                                .show()
                        }
                    }

                    uiScope.launch {
                        screen.addPreference(filenamesPref)
                    }

                    if (configEncryptFilenames > 0) {
                        val foldernamesPref = CustomSwitchPreference(it)
                        foldernamesPref.setKey(customizeKey(PREF_KEY_ENCRYPT_FOLDERNAMES))
                        foldernamesPref.setTitle(R.string.encrypt_directory_names)
                        foldernamesPref.setChecked(configEncryptFoldernames)
                        // Folder-name encryption can only be changed while configuring or
                        // importing.
                        if (!isInitialConfiguration && !isImport)
                            foldernamesPref.setEnabled(false)

                        uiScope.launch {
                            screen.addPreference(foldernamesPref)
                        }
                    }

                    // WEB SHARING AUTHENTICATION
                    val authenticationCategory = CustomPreferenceCategory(it)
                    authenticationCategory.setTitle(R.string.web_sharing_authentication)

                    uiScope.launch {
                        screen.addPreference(authenticationCategory)
                    }

                    // Touch ID / Face ID
                    val biometricPref = CustomSwitchPreference(it)
                    biometricPref.setKey(customizeKey(PREF_KEY_BIOMETRIC_AUTHENTICATION))
                    biometricPref.setTitle(R.string.touch_id_face_id)
                    // In initial configuration without import, a device without biometric support
                    // gets an unchecked, disabled switch. In every other case the switch simply
                    // mirrors configUseBiometrics.
                    if (isInitialConfiguration && !isImport) {
                        if (canUseBiometrics)
                            biometricPref.setChecked(configUseBiometrics)
                        else {
                            biometricPref.setChecked(false)
                            biometricPref.setEnabled(false)
                        }
                    } else {
                        biometricPref.setChecked(configUseBiometrics)
                    }

                    uiScope.launch {
                        screen.addPreference(biometricPref)
                    }

                    setPasscodePref = CustomActionButtonPreference(it)
                    setPasscodePref?.let { pref ->
                        pref.setKey(customizeKey(PREF_KEY_SET_PASSCODE))
                        // Layout resource for this button row.
                        pref.setLayoutResource(R.layout.preference_custom_button_auto)
                        // A non-empty passcode gives the change title, and an empty one gives the
                        // set title. populateSettings repeats this check after each passcode
                        // result.
                        if (passcode.isNotEmpty())
                            pref.setTitle(R.string.change_passcode)
                        else
                            pref.setTitle(R.string.set_passcode)
                        pref.setActionButtonType(2)
                        // The stored configuration value is handed to PasscodeActivity, and its
                        // answer goes to createPasscodeContract.
                        pref.setActionButtonOnClickClistener { _ ->
                            serviceConfiguration?.let { config ->
                                val bundle = Bundle()
                                bundle.putBoolean("simpletoolbar", true)
                                bundle.putString("passcode", config.clientSideEncryptionPasscode())

                                // it is the activity captured by the enclosing activity?.let, not
                                // the configuration.
                                it.startTabletAwareActivity(PasscodeActivity::class.java, createPasscodeContract, bundle)
                            }
                        }
                        // With biometric authentication both available and chosen, no passcode is
                        // needed, so the button is hidden.
                        if (canUseBiometrics && configUseBiometrics)
                            pref.setVisible(false)
                        else
                            pref.setVisible(true)
                    }

                    uiScope.launch {
                        setPasscodePref?.let { pref -> screen.addPreference(pref) }
                    }

                    setPasscodeDescPref = CustomTextblockPreference(it)
                    setPasscodeDescPref?.let { pref ->
                        pref.setKey(customizeKey(PREF_KEY_SET_PASSCODE_DESC))
                        // The initial title is later replaced by populateSettings, which also
                        // covers the case of an existing passcode.
                        if (canUseBiometrics && configUseBiometrics)
                            pref.setTitle(R.string.touch_id_is_used_as_authentication.resourceTranslation())
                        else
                            pref.setTitle(R.string.photosync_will_ask_you_to_set_a_password.resourceTranslation())
                    }

                    uiScope.launch {
                        setPasscodeDescPref?.let { pref -> screen.addPreference(pref) }
                    }
                }

                // Download and disable buttons appear only for an already stored configuration.
                if (!isInitialConfiguration && !isImport) {
                    downloadConfigurationButton = CustomActionButtonPreference(it)
                    downloadConfigurationButton?.setKey(customizeKey(PREF_KEY_DOWNLOAD_CONFIGURATION))
                    downloadConfigurationButton?.setTitle(R.string.download_configuration)
                    downloadConfigurationButton?.setActionButtonType(0)
                    // Click handling comes from downloadConfigurationClickListener().
                    downloadConfigurationButton?.setActionButtonOnClickClistener(downloadConfigurationClickListener())

                    uiScope.launch {
                        downloadConfigurationButton?.let { pref -> screen.addPreference(pref) }
                    }

                    val disableEncryptionButton = CustomActionButtonPreference(it)
                    disableEncryptionButton.setKey(customizeKey(PREF_KEY_DISABLE_ENCRYPTION))
                    disableEncryptionButton.setTitle(R.string.disable_encryption)
                    disableEncryptionButton.setActionButtonType(1)
                    // Only a confirmation dialog is shown here. The actual reset runs in
                    // disableEncryptionResultContract's handler, and only for result code 10.
                    disableEncryptionButton.setActionButtonOnClickClistener { _ ->
                        serviceConfiguration?.let {
                            val bundle = Bundle()
                            bundle.putString("ttitle", R.string.disable_encryption_title.resourceTranslation())
                            bundle.putString("tmessage", String.format(R.string.disable_encryption_message.resourceTranslation(), "<numberoffile>"))
                            bundle.putString("tpositive", R.string.disable.resourceTranslation())
                            bundle.putString("tnegative", R.string.cancel.resourceTranslation())
                            bundle.putInt("dialogtype", 0)

                            activity?.startAlertDialogFor(disableEncryptionResultContract, bundle)
                        }
                    }

                    uiScope.launch {
                        screen.addPreference(disableEncryptionButton)
                    }
                }
            }
        }
    }

    /**
     * Import always allows saving. Otherwise the password editors must both exist and hold equal
     * non-empty text. The salt is checked only while configUseSalt is true, and missing salt
     * editors count as valid. For example, "abc"/"abc" with the salt off gives true, "abc"/"abd"
     * gives false, and the salt on with an empty salt editor gives false. Outside import, a
     * missing password editor means false.
     */
    fun getCanSave() = run {
        if (isImport)
            true
        else {
            var passwordValid = false
            var saltValid = true

            if (rClonePasswordPref != null) {
                if (rClonePasswordRevisionPref != null) {
                    // Compares the editors' current text, not the rClonePassword fields.
                    passwordValid = rClonePasswordPref!!.getEditText().length > 0 &&
                            rClonePasswordPref!!.getEditText() == rClonePasswordRevisionPref!!.getEditText()
                }
            }

            if (configUseSalt) {
                if (saltPref != null) {
                    if (saltRevisionPref != null) {
                        saltValid = saltPref!!.getEditText().length > 0 &&
                                saltPref!!.getEditText() == saltRevisionPref!!.getEditText()
                    }
                }
            }

            passwordValid && saltValid
        }
    }

    /**
     * Called from the field setters, addSaveButton and populateSettings, so the button follows
     * every change to the password or salt editors.
     */
    fun setSaveButtonState() {
        if (getCanSave())
            enableCommandButton()
        else
            disableCommandButton()
    }

    /**
     * Starts listening to the screen's SharedPreferences as soon as the view exists, so switch
     * changes are handled from the first display.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val sharedPreferences = preferenceScreen?.sharedPreferences
        sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Initial configuration and import share one action-bar setup. The stored-configuration mode
     * uses the four-argument variant. The done button is hidden in both.
     */
    private fun callOnResume() {
        if (isInitialConfiguration || isImport) {
            setActionBar(R.string.encryption_options.resourceTranslation(),
                true,
                true)
        } else {
            setActionBar(R.string.encryption_options.resourceTranslation(),
                true,
                false,
                true)
        }
        hideDoneButton()
    }

    /**
     * When this fragment becomes the top of the back stack again, the same action-bar setup as in
     * onResume is applied.
     */
    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    /**
     * Reapplies the action bar and resumes listening for switch changes.
     */
    override fun onResume() {
        super.onResume()

        callOnResume()

        val sharedPreferences = preferenceScreen?.sharedPreferences
        sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Stops handling switch changes while paused, then persists any pending PhotoSyncPrefs
     * changes.
     */
    override fun onPause() {
        super.onPause()

        val sharedPreferences = preferenceScreen?.sharedPreferences
        sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        PhotoSyncPrefs.save()
    }

    /**
     * The stored-configuration mode has no command button, since nothing there is saved through
     * Save. The other two modes get the save button.
     */
    override fun addCustomButton() {
        if (!isInitialConfiguration && !isImport) {
            hideCommandButton()
            hideDoneButton()
        } else {
            addSaveButton()
        }
    }

    /**
     * Text is captured from the editors first. With biometrics off and no passcode, a dialog asks
     * for one, and the flow returns here via saveMissingPasscodeResultContract and
     * createPasscodeAndSaveContract. Otherwise everything is written, saved and the enabled screen
     * is pushed. For example, biometrics off with passcode "" shows the dialog, while biometrics
     * on proceeds even with an empty passcode.
     */
    private fun saveClientSideEncryptionSettings() {
        assignFieldContents()

        // The only gate on saving is the passcode rule. Password matching is enforced earlier by
        // the save button's enabled state.
        if (!configUseBiometrics && passcode.length == 0) {
            val bundle = Bundle()
            bundle.putString("ttitle", R.string.passcode_needed.resourceTranslation())
            bundle.putString("tmessage", R.string.you_will_need_to_specify_your_own_passcode_want_to_proceed.resourceTranslation())
            bundle.putString("tpositive", R.string.yes.resourceTranslation())
            bundle.putString("tnegative", R.string.cancel.resourceTranslation())
            bundle.putInt("dialogtype", 0)

            activity?.let { it.startAlertDialogFor(saveMissingPasscodeResultContract, bundle) }
        } else {
            activity?.let { currentActivity ->
                serviceConfiguration?.let {
                    // Flag 1 here, against 0 in the disable handler, marks client-side encryption
                    // as on.
                    PhotoSyncPrefs.setPreference(it,
                        "pref_key_client_side_encryption",
                        1)
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_RCLONE_PASSWORD",
                        rClonePassword.encryptWithPassword(it.cryptoPassword))
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_RCLONE_USE_SALT",
                        configUseSalt)
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_RCLONE_SALT",
                        salt.encryptWithPassword(it.cryptoPassword))
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_RCLONE_ENCRYPT_FILENAMES",
                        configEncryptFilenames)
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_RCLONE_ENCRYPT_FOLDERNAMES",
                        configEncryptFoldernames)
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_RCLONE_USE_BIOMETRICS",
                        configUseBiometrics)
                    PhotoSyncPrefs.setPreference(it,
                        "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE",
                        passcode.encryptWithPassword(it.cryptoPassword))
                    // Persists before navigating, so the enabled-encryption screen reads the new
                    // values.
                    it.save()
                    try {
                        (currentActivity as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsClientSideEncryptionEnabledFragment::class.java.getName(), null)
                    } catch (e: NullPointerException) {
                        val logger = Logger.getLogger(ServiceSettingsFragment.TAG)
                        logger.error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ServiceSettingsClientSideEncryptionEnabledFragment: "))
                    }
                }
            }
        }
    }

    /**
     * resources throws IllegalStateException when the fragment is not attached. In that case no
     * button is added and the method returns quietly.
     */
    fun addSaveButton() {
        try {
            val title = resources.getString(R.string.save)

            addCommandButtonWithTitle(title,
                View.OnClickListener {
                    // Every click goes through the same passcode check as the other save paths.
                    saveClientSideEncryptionSettings()
                })

            showCommandButton()
            // Sets the initial enabled state right after the button appears, from the current
            // editor text.
            setSaveButtonState()
        } catch (e: IllegalStateException) {
            return
        }
    }

    /**
     * The error appears only when both entries are non-empty and differ. An empty entry clears it.
     * For example, "abc"/"" shows no error, "abc"/"abd" shows the error, and "abc"/"abc" clears
     * it. The error always sits on the repeat row.
     */
    internal fun checkrClonePassword(pwd: String, pwdRev: String) {
        if (pwd.length > 0 && pwdRev.length > 0) {
            if (pwd != pwdRev) {
                uiScope.launch {
                    rClonePasswordRevisionPref?.setError("Passwords do not match")
                }
            } else {
                uiScope.launch {
                    rClonePasswordRevisionPref?.clearError()
                }
            }
        } else {
            uiScope.launch {
                rClonePasswordRevisionPref?.clearError()
            }
        }
    }

    /**
     * Same rule as checkrClonePassword, applied to the salt editors. The error text is the same.
     */
    internal fun checkSalt(pwd: String, pwdRev: String) {
        if (pwd.length > 0 && pwdRev.length > 0) {
            if (pwd != pwdRev) {
                uiScope.launch{
                    saltRevisionPref?.setError("Passwords do not match")
                }
            } else {
                uiScope.launch{
                    saltRevisionPref?.clearError()
                }
            }
        } else {
            uiScope.launch {
                saltRevisionPref?.clearError()
            }
        }
    }

    /**
     * The quality level from calculatePasswordQuality is mapped to a translated label. An
     * unmatched level gives an empty label and so an empty summary. A non-empty label is put into
     * the quality_x_percent template by formatting with the marker "<percent>" and then replacing
     * that marker with the label.
     */
    internal fun setrClonePasswordQuality(value: String) {
        uiScope.launch {
            val ret = PSCrypto.SINGLETON.calculatePasswordQuality(value)
            var qualityStr = when (ret) {
                PhotoSyncApp.PASSWORD_QUALITY_EXCELLENT -> {
                    R.string.password_excellent.resourceTranslation()
                }
                PhotoSyncApp.PASSWORD_QUALITY_VERYGOOD -> {
                    R.string.password_very_good.resourceTranslation()
                }
                PhotoSyncApp.PASSWORD_QUALITY_GOOD -> {
                    R.string.password_good.resourceTranslation()
                }
                PhotoSyncApp.PASSWORD_QUALITY_FAIR -> {
                    R.string.password_fair.resourceTranslation()
                }
                PhotoSyncApp.PASSWORD_QUALITY_WEAK -> {
                    R.string.password_weak.resourceTranslation()
                }
                else -> {
                    ""
                }
            }
            if (qualityStr.isNotEmpty())
                qualityStr = String.format(R.string.quality_x_percent.resourceTranslation(), "<percent>").replace("<percent>", qualityStr)

            // The label is shown on the generate-password row, not on the editor.
            rCloneGeneratePasswordPref?.setLongSummary(qualityStr)
        }
    }

    /**
     * Same mapping and template as setrClonePasswordQuality, for the salt.
     */
    internal fun setSaltQuality(value: String) {
        uiScope.launch {
            val ret = PSCrypto.SINGLETON.calculatePasswordQuality(value)
            var qualityStr = when (ret) {
                PhotoSyncApp.PASSWORD_QUALITY_EXCELLENT -> {
                    R.string.password_excellent.resourceTranslation()
                }
                PhotoSyncApp.PASSWORD_QUALITY_VERYGOOD -> {
                    R.string.password_very_good.resourceTranslation()
                }
                PhotoSyncApp.PASSWORD_QUALITY_GOOD -> {
                    R.string.password_good.resourceTranslation()
                }
                PhotoSyncApp.PASSWORD_QUALITY_FAIR -> {
                    R.string.password_fair.resourceTranslation()
                }
                PhotoSyncApp.PASSWORD_QUALITY_WEAK -> {
                    R.string.password_weak.resourceTranslation()
                }
                else -> {
                    ""
                }
            }
            if (qualityStr.isNotEmpty())
                qualityStr = String.format(R.string.quality_x_percent.resourceTranslation(), "<percent>").replace("<percent>", qualityStr)

            // The salt label goes to the generate-salt row, which is hidden together with the salt
            // editors.
            rCloneGenerateSaltPref?.setLongSummary(qualityStr)
        }
    }

    /**
     * Runs on uiScope and only while a configuration and an activity exist. It copies the fields
     * into the stored row references and into the rows found by key on the screen. It sets salt
     * visibility, the file-name summary, both switches, passcode button visibility and title, and
     * the description, then refreshes the save button.
     */
    override fun populateSettings() {
        uiScope.launch {
            serviceConfiguration?.let {
                activity?.let {
                    rClonePasswordPref?.setEditText(rClonePassword)
                    rClonePasswordRevisionPref?.setEditText(rClonePasswordRevision)
                    saltPref?.setEditText(salt)
                    saltRevisionPref?.setEditText(saltRevision)

                    // Quality labels are only meaningful where the generate rows exist. Import is
                    // included, and its generate rows are null, so those calls change nothing
                    // visible.
                    if (isInitialConfiguration || isImport) {
                        setrClonePasswordQuality(rClonePassword)
                        setSaltQuality(salt)
                    }

                    // Key lookups reach the rows currently attached to the screen, which matters
                    // after addEntries has replaced the stored references.
                    val useSaltPref = findPreference(customizeKey(PREF_KEY_RCLONE_USE_SALT)) as CustomSwitchPreference?
                    useSaltPref?.setChecked(configUseSalt)
                    val rCloneGeneratepasswordPref = findPreference(customizeKey(PREF_KEY_RCLONE_RCLONE_PASSWORD)) as CustomPasswordInputPreference?
                    rCloneGeneratepasswordPref?.setEditText(rClonePassword)
                    val rCloneGeneratepasswordRevisionPref = findPreference(customizeKey(PREF_KEY_RCLONE_RCLONE_PASSWORD_REV)) as CustomPasswordInputPreference?
                    rCloneGeneratepasswordRevisionPref?.setEditText(rClonePasswordRevision)
                    val saltPref = findPreference(customizeKey(PREF_KEY_RCLONE_SALT)) as CustomPasswordInputPreference?
                    saltPref?.setEditText(salt)
                    val saltRevPref = findPreference(customizeKey(PREF_KEY_RCLONE_SALT_REV)) as CustomPasswordInputPreference?
                    saltRevPref?.setEditText(saltRevision)

                    if (configUseSalt) {
                        // Qualified because the local val saltPref above shadows the field of the
                        // same name.
                        this@ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.saltPref?.setVisible(true)
                        saltRevisionPref?.setVisible(true)
                        rCloneGenerateSaltPref?.setVisible(true)
                    } else {
                        this@ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.saltPref?.setVisible(false)
                        saltRevisionPref?.setVisible(false)
                        rCloneGenerateSaltPref?.setVisible(false)
                    }

                    val encryptFilenamesPref = findPreference(customizeKey(PREF_KEY_ENCRYPT_FILENAMES)) as CustomPreference?
                    encryptFilenamesPref?.let { filenamesPref ->
                        when (configEncryptFilenames) {
                            0 -> {
                                filenamesPref.setSummary(R.string.no.resourceTranslation())
                            }
                            1 -> {
                                filenamesPref.setSummary(R.string.obfuscate.resourceTranslation())
                            }
                            else -> {
                                filenamesPref.setSummary(R.string.yes.resourceTranslation())
                            }
                        }
                    }

                    val encryptFoldernamesPref = findPreference(customizeKey(PREF_KEY_ENCRYPT_FOLDERNAMES)) as CustomSwitchPreference?
                    encryptFoldernamesPref?.setChecked(configEncryptFoldernames)
                    val touchIdFaceIdPref = findPreference(customizeKey(PREF_KEY_BIOMETRIC_AUTHENTICATION)) as CustomSwitchPreference?
                    touchIdFaceIdPref?.setChecked(configUseBiometrics)
                    val passcodePref = findPreference<Preference>(customizeKey(PREF_KEY_SET_PASSCODE))
                    // The button is hidden only when biometrics are both available and chosen.
                    // With biometrics chosen on an incapable device, the button stays visible.
                    if (canUseBiometrics && configUseBiometrics)
                        passcodePref?.setVisible(false)
                    else {
                        passcodePref?.setVisible(true)
                        if (passcode.isNotEmpty())
                            passcodePref?.setTitle(R.string.change_passcode.resourceTranslation())
                        else
                            passcodePref?.setTitle(R.string.set_passcode.resourceTranslation())
                    }
                    val setPasscodeDescriptionPref = findPreference<Preference>(customizeKey(PREF_KEY_SET_PASSCODE_DESC))
                    // For example, canUseBiometrics true, configUseBiometrics false and passcode
                    // "4711" selects the will-use-the-passcode text. An empty passcode selects the
                    // will-ask text instead.
                    if (canUseBiometrics && configUseBiometrics)
                        setPasscodeDescriptionPref?.setTitle(R.string.touch_id_is_used_as_authentication.resourceTranslation())
                    else if (passcode.isNotEmpty())
                        setPasscodeDescriptionPref?.setTitle(R.string.photosync_will_use_the_passcode.resourceTranslation())
                    else
                        setPasscodeDescriptionPref?.setTitle(R.string.photosync_will_ask_you_to_set_a_password.resourceTranslation())
                    // Last step, so the button reflects the editor text just written.
                    setSaveButtonState()
                }
            }
        }
    }

    /**
     * Copies editor text into the fields. Rows that do not exist in the current mode are skipped,
     * keeping loaded or imported values. Each assignment runs the field setter and so refreshes
     * the save button.
     */
    internal fun assignFieldContents() {
        rClonePasswordPref?.let {
            rClonePassword = it.getEditText()
        }
        rClonePasswordRevisionPref?.let {
            rClonePasswordRevision = it.getEditText()
        }
        saltPref?.let {
            salt = it.getEditText()
        }
        saltRevisionPref?.let {
            saltRevision = it.getEditText()
        }
    }

    /**
     * Import takes plain values from the arguments with the same defaults as stored settings, and
     * leaves the biometric flag and passcode untouched. Otherwise stored values are read and
     * non-empty secrets decrypted. Without a configuration, nothing is loaded.
     */
    private fun initFieldContents() {
        serviceConfiguration?.let {
            if (isImport) {
                // A missing argument gives "". Only the password, salt and the three options come
                // from the import arguments.
                rClonePassword = arguments?.getString("PREF_KEY_RCLONE_PASSWORD", "") ?: ""
                configUseSalt = arguments?.getBoolean("PREF_KEY_RCLONE_USE_SALT", false) ?: false
                salt = arguments?.getString("PREF_KEY_RCLONE_SALT", "") ?: ""
                // Default 2 means file names are encrypted ("yes") when the argument is missing.
                configEncryptFilenames = arguments?.getInt("PREF_KEY_RCLONE_ENCRYPT_FILENAMES", 2) ?: 2
                configEncryptFoldernames = arguments?.getBoolean("PREF_KEY_RCLONE_ENCRYPT_FOLDERNAMES", true) ?: true
            } else {
                rClonePassword = PhotoSyncPrefs.getStringPreference(it, "PREF_KEY_RCLONE_PASSWORD", "")
                // Only non-empty values are decrypted, so a missing password stays "".
                if (rClonePassword.length > 0)
                    rClonePassword = rClonePassword.decryptWithPassword(it.cryptoPassword)
                configUseSalt = PhotoSyncPrefs.getBooleanPreference(it, "PREF_KEY_RCLONE_USE_SALT", false)
                salt = PhotoSyncPrefs.getStringPreference(it, "PREF_KEY_RCLONE_SALT", "")
                if (salt.length > 0)
                    salt = salt.decryptWithPassword(it.cryptoPassword)
                configEncryptFilenames = PhotoSyncPrefs.getIntPreference(it, "PREF_KEY_RCLONE_ENCRYPT_FILENAMES", 2)
                configEncryptFoldernames = PhotoSyncPrefs.getBooleanPreference(it, "PREF_KEY_RCLONE_ENCRYPT_FOLDERNAMES", true)
                // The stored biometric flag is read with the device's capability as its default.
                configUseBiometrics = PhotoSyncPrefs.getBooleanPreference(it, "PREF_KEY_RCLONE_USE_BIOMETRICS",
                    BiometricManager.from(PhotoSyncApp.appContext).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or
                            BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS)
                passcode = PhotoSyncPrefs.getStringPreference(it, "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE", "")
                // An empty stored passcode stays empty and leads to the set-passcode title.
                if (passcode.length > 0)
                    passcode = passcode.decryptWithPassword(it.cryptoPassword)
            }
        }
    }

    /**
     * Editor text is captured first, so a rebuild keeps it. The salt and folder-name switches
     * update their field and trigger a rebuild. For the biometric switch: turning it on sets
     * biometrics and clears the passcode, and turning it off asks for confirmation and skips the
     * rebuild. Only for a stored configuration are the biometric flag and passcode then written at
     * once.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            assignFieldContents()

            key?.let {
                findPreference<Preference>(key)
                serviceConfiguration?.let {
                    if (activity != null) {
                        var shouldRecreatePreferences = false
                        if (key == customizeKey(PREF_KEY_RCLONE_USE_SALT)) {
                            shouldRecreatePreferences = true
                            // The switch value is read back by its customized key, with false when
                            // absent.
                            configUseSalt = PhotoSyncPrefs.getBoolPreference(key, false)
                            // Turning the salt on can disable Save until both salt editors match.
                            setSaveButtonState()
                        } else if (key == customizeKey(PREF_KEY_ENCRYPT_FOLDERNAMES)) {
                            shouldRecreatePreferences = true
                            configEncryptFoldernames = PhotoSyncPrefs.getBoolPreference(key, false)
                        } else if (key == customizeKey(PREF_KEY_BIOMETRIC_AUTHENTICATION)) {
                            val isChecked = PhotoSyncPrefs.getBoolPreference(key, false)
                            shouldRecreatePreferences = true
                            if (!isChecked) {
                                val bundle = Bundle()
                                bundle.putString("ttitle", R.string.passcode_needed.resourceTranslation())
                                bundle.putString("tmessage", R.string.you_will_need_to_specify_your_own_passcode_want_to_proceed.resourceTranslation())
                                bundle.putString("tpositive", R.string.yes.resourceTranslation())
                                bundle.putString("tnegative", R.string.cancel.resourceTranslation())
                                bundle.putInt("dialogtype", 0)

                                activity?.let { it.startAlertDialogFor(noBiometricAuthenticationResultContract, bundle) }
                                // No rebuild now; noBiometricAuthenticationResultContract
                                // continues once the dialog answers.
                                shouldRecreatePreferences = false
                            } else {
                                configUseBiometrics = true
                                // Choosing biometrics drops the passcode. For a stored
                                // configuration, the empty passcode is saved encrypted just below.
                                passcode = ""
                            }

                            // When the switch was turned off, configUseBiometrics has not been
                            // changed by this point. The values written are the fields as they
                            // stand now, and the dialog's outcome sets them later.
                            if (!isInitialConfiguration && !isImport) {
                                PhotoSyncPrefs.setPreference(it,
                                    "PREF_KEY_RCLONE_USE_BIOMETRICS",
                                    configUseBiometrics)
                                PhotoSyncPrefs.setPreference(it,
                                    "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE",
                                    passcode.encryptWithPassword(it.cryptoPassword))
                                it.save()
                            }
                        }

                        // The rebuild recreates all rows from the updated fields, then
                        // populateSettings fills them.
                        if (shouldRecreatePreferences) {
                            root?.let {
                                addEntries(it)
                            }
                            populateSettings()
                        }
                    }
                }
            }
        } catch (e: NumberFormatException) {
        }
    }

    companion object {
        /**
         * Tag used when logging failures to open other screens.
         */
        val TAG = "ServiceSettingsClientSideEncryptionRcloneConfigurationFragment"

        /**
         * Keys passed through customizeKey to name rows on this screen. They are distinct from the
         * quoted PREF_KEY_RCLONE_* strings used with PhotoSyncPrefs.setPreference for the stored
         * configuration.
         */
        private const val PREF_KEY_SET_PASSCODE = "PREF_KEY_SET_PASSCODE"
        private const val PREF_KEY_SET_PASSCODE_DESC = "PREF_KEY_SET_PASSCODE_DESC"

        private const val PREF_KEY_PASSWORDS_SET_DESC = "PREF_KEY_PASSWORDS_SET_DESC"
        private const val PREF_KEY_BIOMETRIC_AUTHENTICATION = "PREF_KEY_BIOMETRIC_AUTHENTICATION"
        private const val PREF_KEY_DOWNLOAD_CONFIGURATION = "PREF_KEY_DOWNLOAD_CONFIGURATION"
        private const val PREF_KEY_DISABLE_ENCRYPTION = "PREF_KEY_DISABLE_ENCRYPTION"

        private const val PREF_KEY_RCLONE_RCLONE_PASSWORD = "PREF_KEY_RCLONE_RCLONE_PASSWORD"
        private const val PREF_KEY_RCLONE_RCLONE_PASSWORD_SET = "PREF_KEY_RCLONE_RCLONE_PASSWORD_SET"
        private const val PREF_KEY_RCLONE_RCLONE_PASSWORD_REV = "PREF_KEY_RCLONE_RCLONE_PASSWORD_REV"
        /**
         * Used as a row key and matched in onSharedPreferenceChanged to react to the salt switch.
         */
        private const val PREF_KEY_RCLONE_USE_SALT = "PREF_KEY_RCLONE_USE_SALT"
        private const val PREF_KEY_RCLONE_SALT = "PREF_KEY_RCLONE_SALT"
        private const val PREF_KEY_RCLONE_SALT_SET = "PREF_KEY_RCLONE_SALT_SET"
        private const val PREF_KEY_RCLONE_SALT_REV = "PREF_KEY_RCLONE_SALT_REV"

        /**
         * Row keys for the file-name choice and the folder-name switch. The folder-name key is
         * also matched in onSharedPreferenceChanged.
         */
        private const val PREF_KEY_ENCRYPT_FILENAMES = "PREF_KEY_ENCRYPT_FILENAMES"
        private const val PREF_KEY_ENCRYPT_FOLDERNAMES = "PREF_KEY_ENCRYPT_FOLDERNAMES"

        val PARAMETER_FILENAME_ENCRYPTION = "PARAMETER_FILENAME_ENCRYPTION"
    }
}
