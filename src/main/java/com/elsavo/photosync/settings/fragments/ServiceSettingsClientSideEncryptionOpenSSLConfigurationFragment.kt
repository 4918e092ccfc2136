/*
 * Builds a settings screen for password-based client-side encryption of the current service
 * configuration. It runs in two modes, chosen by the "isClientSideEncryptionConfig" argument:
 * first-time setup, where the password, its repeat, key derivation, file name extension,
 * biometrics and passcode can be edited and a Save command writes them; or a read-only view of
 * stored settings with buttons to download the configuration or disable encryption. onCreate loads
 * stored values, registers the activity-result launchers for dialogs and the passcode screen,
 * probes biometric support and then builds the screen. addEntries creates preferences off the UI
 * thread and posts each screen change to uiScope, and populateSettings copies the fragment's
 * fields back into those preferences. assignFieldContents must run before any save or passcode
 * step so that typed text reaches the fields.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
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
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import com.elsavo.photosync.settings.views.CustomTextblockPreference

import kotlinx.coroutines.launch
import kotlin.math.roundToInt

import org.apache.log4j.Logger

/**
 * Also acts as a shared-preference listener so it can react when the biometrics switch is toggled.
 * It registers in onViewCreated and onResume and unregisters in onPause, so it only reacts while
 * the fragment is resumed.
 */
class ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Launcher for the "passcode needed" dialog shown when the biometrics switch is turned off.
     * Like the other launchers here, it is assigned in onCreate, because the Activity Result API
     * only accepts registration before the fragment reaches the STARTED state.
     */
    lateinit var noBiometricAuthenticationResultContract: ActivityResultLauncher<Intent>
    /**
     * Receives the PasscodeActivity result started from the biometrics-off dialog. It updates the
     * fields and, outside initial setup, persists them at once.
     */
    lateinit var createPasscodeContract: ActivityResultLauncher<Intent>
    /**
     * Receives the PasscodeActivity result started while saving. A non-empty passcode resumes
     * saveClientSideEncryptionSettings.
     */
    lateinit var createPasscodeAndSaveContract: ActivityResultLauncher<Intent>
    /**
     * Launcher for the dialog shown by saveClientSideEncryptionSettings when neither biometrics
     * nor a passcode is configured.
     */
    lateinit var saveMissingPasscodeResultContract: ActivityResultLauncher<Intent>
    /**
     * Its result handler resets the stored encryption settings and closes the screen when the
     * dialog returns the confirming result code.
     */
    lateinit var disableEncryptionResultContract: ActivityResultLauncher<Intent>
    /**
     * Its result handler stores a passcode returned by PasscodeActivity. An empty result keeps the
     * current passcode.
     */
    lateinit var changePasscodeContract: ActivityResultLauncher<Intent>

    /**
     * Created only during initial setup and null otherwise, so canSave and assignFieldContents
     * skip it in read-only mode.
     */
    var openSSLPasswordPref: CustomPasswordInputPreference? = null

    var openSSLPasswordSetPref: CustomPreference? = null
    var passwordsSetPref: CustomTextblockPreference? = null
    var openSSLPasswordRevisionPref: CustomPasswordInputPreference? = null
    var rCloneGeneratePasswordPref: CustomPasswordQualityPreference? = null
    var saltPref: CustomPasswordInputPreference? = null
    var saltSetPref: CustomPreference? = null
    var saltRevisionPref: CustomPasswordInputPreference? = null
    var rCloneGenerateSaltPref: CustomPasswordQualityPreference? = null
    var filenameExtensionPref: CustomTextInputPreference? = null
    var readOnlyFilenameExtensionPref: CustomPreference? = null
    var downloadConfigurationButton: CustomActionButtonPreference? = null
    var isInitialConfiguration: Boolean = false
    /**
     * Every assignment re-evaluates the Save button through setSaveButtonState. That includes the
     * loads in initFieldContents and the copies in assignFieldContents.
     */
    var openSSLPassword: String = ""
    set(value) {
        field = value
        setSaveButtonState()
    }
    var openSSLPasswordRevision: String = ""
        set(value) {
            field = value
            setSaveButtonState()
        }
    /**
     * These defaults match the fallbacks used by initFieldContents, so a new setup and a
     * configuration without stored keys show the same values: PBKDF2 on, 600000 iterations,
     * extension "enc".
     */
    var configKeyDerivationPBKDF2 = true
    var configPBKDF2Iterations = 600000
    /**
     * Holds the translated SHA-256 string by default. addEntries and populateSettings compare this
     * value with "SHA256" and "MD5", and any other value also gets the SHA-256 summary.
     */
    var configHashingAlgorithm = R.string.sha256.resourceTranslation()
    var configFileNameExtension = "enc"
    var configEncryptFilenames = 2
    var configEncryptFoldernames = true
    var salt = ""
        set(value) {
            field = value
            setSaveButtonState()
        }
    var saltRevision = ""
        set(value) {
            field = value
            setSaveButtonState()
        }

    var configUseSalt = false
    /**
     * The user's choice of biometric or device-credential authentication. It is written to the
     * configuration as a boolean next to the passcode.
     */
    var configUseBiometrics = false
    var setPasscodePref : CustomActionButtonPreference? = null
    var setPasscodeDescPref : CustomTextblockPreference? = null
    /**
     * Kept as plain text in memory. Every write to the configuration passes it through
     * encryptWithPassword with config.cryptoPassword, and initFieldContents decrypts it on load.
     */
    var passcode : String = ""
    /**
     * Set to true only when the BiometricManager probe in onCreate returns BIOMETRIC_SUCCESS. It
     * gates whether the biometrics switch is enabled during initial setup and whether the passcode
     * button is hidden.
     */
    var canUseBiometrics = false

    /**
     * If both password fields exist, it returns false at once unless the password is non-empty and
     * equals the repeat. If the extension field exists, the result is then whether the extension
     * is non-empty. With neither field, as in read-only mode, the result is false. Example:
     * password "abc" in both fields with extension "" gives false, and with "enc" gives true.
     */
    val canSave: Boolean
        get() {
            var retValue = false
            openSSLPasswordPref?.let { passwordPref ->
                openSSLPasswordRevisionPref?.let { passwordRevPref ->
                    retValue = true
                    if (passwordPref.editText.isNotEmpty() &&
                        (passwordPref.editText == passwordRevPref.editText)) {
                        retValue = true
                    } else {
                        return false
                    }
                }
            }
            filenameExtensionPref?.let { filenamePref ->
                if (filenamePref.editText.length > 0) {
                    retValue = true
                } else {
                    retValue = false
                }
            }

            return retValue
        }

    /**
     * Called from the property setters, populateSettings and addSaveButton, so the command button
     * follows canSave after each change.
     */
    fun setSaveButtonState() {
        if (canSave) {
            enableCommandButton()
        } else {
            disableCommandButton()
        }
    }

        /**
         * Preference keys pass through customizeKey before they are used on the screen.
         * PREF_KEY_OPENSSL_PASSWORD is also used unchanged as the storage key for the encrypted
         * password in the configuration, both in saveClientSideEncryptionSettings and in
         * initFieldContents.
         */
        companion object {
        val TAG = "ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment"

        private const val PREF_KEY_DOWNLOAD_CONFIGURATION = "PREF_KEY_DOWNLOAD_CONFIGURATION"
        private const val PREF_KEY_DISABLE_ENCRYPTION = "PREF_KEY_DISABLE_ENCRYPTION"
        val PARAMETER_USE_PBKDF2 = "PARAMETER_USE_PBKDF2"
        val PARAMETER_PBKDF2_ITERATIONS = "PARAMETER_PBKDF2_ITERATIONS"
        val PARAMETER_HASHING_ALGORITHM = "PARAMETER_HASHING_ALGORITHM"

        private const val PREF_KEY_PASSWORDS_SET_DESC = "PREF_KEY_PASSWORDS_SET_DESC"
        private const val PREF_KEY_SET_PASSCODE = "PREF_KEY_SET_PASSCODE"
        private const val PREF_KEY_SET_PASSCODE_DESC = "PREF_KEY_SET_PASSCODE_DESC"
        private const val PREF_KEY_BIOMETRIC_AUTHENTICATION = "PREF_KEY_BIOMETRIC_AUTHENTICATION"
        private const val PREF_KEY_KEY_DERIVATION = "PREF_KEY_KEY_DERIVATION"
        private const val PREF_KEY_READONLY_FILENAME_EXTENSION = "PREF_KEY_READONLY_FILENAME_EXTENSION"
        private const val PREF_KEY_FILENAME_EXTENSION = "PREF_KEY_FILENAME_EXTENSION"
        private const val PREF_KEY_OPENSSL_PASSWORD = "PREF_KEY_OPENSSL_PASSWORD"
        private const val PREF_KEY_OPENSSL_PASSWORD_SET = "PREF_KEY_OPENSSL_PASSWORD_SET"
        private const val PREF_KEY_OPENSSL_PASSWORD_REV = "PREF_KEY_OPENSSL_PASSWORD_REV"

    }

    /**
     * The order matters: the configuration must be loaded before initFieldContents reads it, and
     * the launchers must be registered before the fragment starts. The biometric probe must come
     * before createPreferenceHierarchy, because addEntries reads canUseBiometrics and
     * configUseBiometrics.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()

        // A missing argument counts as false, so without it the screen opens in read-only mode
        // with stored values loaded.
        this.isInitialConfiguration = arguments?.getBoolean("isClientSideEncryptionConfig")?:false
        if (!this.isInitialConfiguration) {
            initFieldContents()
        }

        // Result code 10 is the confirming dialog button. The handler writes the reset values,
        // sets the biometrics flag to what the device supports, saves, and closes the screen
        // through popOrClose. That step assumes the host activity is a CustomSettingsActivity,
        // because the cast throws otherwise.
        disableEncryptionResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult())
            { result: ActivityResult ->
                when (result.resultCode) {
                    10 -> {
                        // Yes button clicked
                        serviceConfiguration?.let {
                            PhotoSyncPrefs.setPreference(it, "pref_key_client_side_encryption", 0)
                            PhotoSyncPrefs.setPreference(it, "PREF_KEY_RCLONE_PASSWORD", "")
                            PhotoSyncPrefs.setPreference(it, "PREF_KEY_RCLONE_USE_SALT", false)
                            PhotoSyncPrefs.setPreference(it, "PREF_KEY_RCLONE_SALT", "")
                            PhotoSyncPrefs.setPreference(it, "PREF_KEY_RCLONE_ENCRYPT_FILENAMES", 2)
                            PhotoSyncPrefs.setPreference(it, "PREF_KEY_RCLONE_ENCRYPT_FOLDERNAMES", true)
                            PhotoSyncPrefs.setPreference(it, "PREF_KEY_RCLONE_USE_BIOMETRICS", canUseBiometrics)
                            PhotoSyncPrefs.setPreference(it, "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE", "")
                            it.save()
                            activity?.let { activity ->
                                (activity as CustomSettingsActivity).popOrClose()
                            }
                        }

                    }
                    else -> {
                        // No button clicked
                    }
                }
            }

        // An empty returned passcode leaves the current one in place. Outside initial setup, the
        // encrypted passcode is saved at once; during setup it stays in memory until Save.
        // populateSettings then refreshes the passcode title and description.
        changePasscodeContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let {
                    it.getStringExtra("passcode")?.let {
                        serviceConfiguration?.let { config ->
                            if (it.isNotEmpty()) {
                                passcode = it
                            }

                            if (!isInitialConfiguration) {
                                PhotoSyncPrefs.setPreference(config, "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE", passcode.encryptWithPassword(config.cryptoPassword))
                                config.save()
                            }
                            populateSettings()
                        }
                    }
                }
            }
        }

        // A non-empty result turns biometrics off and becomes the passcode. An empty result turns
        // biometrics back on and leaves the previous passcode field as it was. Outside initial
        // setup, both values are persisted immediately.
        createPasscodeContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let {
                    it.getStringExtra("passcode")?.let {
                        serviceConfiguration?.let { config ->
                            if (it.isNotEmpty()) {
                                // do not use biometrics
                                configUseBiometrics = false
                                passcode = it
                            } else {
                                // use biometrics
                                configUseBiometrics = true
                            }

                            if (!isInitialConfiguration) {
                                PhotoSyncPrefs.setPreference(config, "PREF_KEY_RCLONE_USE_BIOMETRICS", configUseBiometrics)
                                PhotoSyncPrefs.setPreference(config, "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE", passcode.encryptWithPassword(config.cryptoPassword))
                                config.save()
                            }
                            populateSettings()
                        }
                    }
                }
            }
        }

        // Only a non-empty passcode continues the save. With that passcode set and biometrics off,
        // saveClientSideEncryptionSettings skips the missing-passcode dialog and writes
        // everything. An empty result ends the flow without saving.
        createPasscodeAndSaveContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let {
                    it.getStringExtra("passcode")?.let {
                        serviceConfiguration?.let { config ->
                            if (it.isNotEmpty()) {
                                // do not use biometrics
                                configUseBiometrics = false
                                passcode = it
                                if (!isInitialConfiguration) {
                                    PhotoSyncPrefs.setPreference(config, "PREF_KEY_RCLONE_USE_BIOMETRICS", configUseBiometrics)
                                    PhotoSyncPrefs.setPreference(config, "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE", passcode.encryptWithPassword(config.cryptoPassword))
                                    config.save()
                                }
                                saveClientSideEncryptionSettings()
                            }
                        }
                    }
                }
            }
        }

        // On the confirming result, typed values are copied into fields before PasscodeActivity
        // covers the screen, and the activity is then started with this fragment's launcher. On
        // any other result, biometrics is switched back on and populateSettings re-checks the
        // switch.
        noBiometricAuthenticationResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult())
            { result: ActivityResult ->
                when (result.resultCode) {
                    10 -> {
                        // Yes button clicked
                        // No passcode, no Biometrics: we need to set a passcode, hence display passcode screen
                        try {
                            activity?.let { activity ->
                                serviceConfiguration?.let { config ->
                                    // go to passcodeactivity to complete the encryption
                                    assignFieldContents()

                                    // The bundle passes the value returned by
                                    // clientSideEncryptionPasscode() for the configuration, and
                                    // asks for the simple toolbar.
                                    val bundle = Bundle()
                                    bundle.putBoolean("simpletoolbar", true)
                                    bundle.putString("passcode", config.clientSideEncryptionPasscode())
                                    activity.startTabletAwareActivity(PasscodeActivity::class.java, this.createPasscodeContract, bundle)
                                }
                            }
                        } catch (npe: NullPointerException) {
                            // A NullPointerException while starting the activity is logged with
                            // Log4j, and the user stays on this screen.
                            Logger.getLogger(TAG)
                                .error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(npe, "Cannot open activity PasscodeActivity: "))
                        }

                    }
                    else -> {
                        // No button clicked
                        // keep using biometrics
                        configUseBiometrics = true
                        populateSettings()
                    }
                }
            }

        // Same flow as the biometrics-off dialog, but the passcode result goes to
        // createPasscodeAndSaveContract so that the interrupted save resumes.
        saveMissingPasscodeResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult())
            { result: ActivityResult ->
                when (result.resultCode) {
                    10 -> {
                        try {
                            // Yes button clicked
                            // No passcode, no Biometrics: we need to set a passcode, hence display passcode screen
                            activity?.let { activity ->
                                serviceConfiguration?.let { config ->
                                    // go to passcodeactivity to complete the encryption
                                    assignFieldContents()

                                    val bundle = Bundle()
                                    bundle.putBoolean("simpletoolbar", true)
                                    bundle.putString("passcode", config.clientSideEncryptionPasscode())
                                    activity.startTabletAwareActivity(PasscodeActivity::class.java, this.createPasscodeAndSaveContract, bundle)
                                }
                            }
                        } catch (npe: NullPointerException) {
                            Logger.getLogger(TAG)
                                .error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(npe, "Cannot open activity PasscodeActivity: "))
                        }
                    }
                    else -> {
                        // No button clicked
                        // nothing to be done...
                    }
                }
            }

        // The probe accepts strong biometrics or the device credential. On success, biometrics
        // becomes available, and during initial setup it is also preselected. Every other outcome
        // leaves both flags false, which disables the switch during setup.
        val biometricManager = BiometricManager.from(PhotoSyncApp.getAppContext())
        when (biometricManager.canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                canUseBiometrics = true
                if (this.isInitialConfiguration) {
                    configUseBiometrics = true
                }
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.")
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                Log.e("MY_APP_TAG", "No biometric features available on this device.")
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.")
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                Log.e("MY_APP_TAG", "Biometric features are not enrolled.")
            else -> {}
        }

        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * The root screen is built only once. Later calls return the existing root, and if no activity
     * is attached the result is null and no entries are added.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        root ?: run {
            activity?.let {
                root = preferenceManager.createPreferenceScreen(it)
                root?.let { root ->
                    this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.addEntries(root)
                    populateSettings()
                }
            }
        }
        return root
    }

    /**
     * Can run again from onSharedPreferenceChanged. The removeAll posted first clears the old
     * entries before the new additions are posted. Preferences that depend on the mode are created
     * only in the branch for the current mode, so fields for the other mode keep whatever they
     * held before.
     */
    public override fun addEntries(screen: PreferenceScreen) {
        // Preferences are created on defaultScope, and every change to the screen is posted to
        // uiScope.
        defaultScope.launch {
            activity?.let {
                val context: Context = it

                serviceConfiguration?.let { config ->

                    uiScope.launch {
                        screen.removeAll()
                    }

                    // password
                    var configStep = 0
                    arguments?.let {
                        configStep = it.getInt("configStep")
                    }

                    val pwdCategory = CustomPreferenceCategory(context)
                    pwdCategory.setTitle(R.string.openssl_encryption_password)
                    uiScope.launch {
                        addPasswordCategory(screen, pwdCategory)
                    }

                    // During initial setup the password can be edited and must be repeated.
                    // Otherwise only a "set" summary is shown.
                    if (this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.isInitialConfiguration) {
                        openSSLPasswordPref = CustomPasswordInputPreference(context)
                        openSSLPasswordPref?.key = customizeKey(PREF_KEY_OPENSSL_PASSWORD)
                        openSSLPasswordPref?.setTitle(R.string.password)
                        // The title column takes 30 percent of the visible screen width. For
                        // example, 1080 px gives a width of 324 px after roundToInt.
                        openSSLPasswordPref?.titleColumnWidth = ((PhotoSyncApp.visibleScreenWidthPx() * 0.3f).roundToInt())
                        openSSLPasswordPref?.editText = openSSLPassword
                        openSSLPasswordPref?.setTextChangeListener(OpenSSLPasswordQualityWatcher(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment))

                        openSSLPasswordPref?.setOnClickClistener(OpenSSLPasswordClickListener(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment))
                        openSSLPasswordPref?.setOnFocusChangeListener(OpenSSLPasswordFocusListener(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment))
                        // The Done action hides the soft keyboard and consumes the event. Any
                        // other action returns false, so the default editor handling still runs.
                        openSSLPasswordPref?.setOnEditorActionListener { v, actionId, event ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                hideSoftKeyboard(v!!)
                                return@setOnEditorActionListener true
                            }
                            false
                        }
                        openSSLPasswordPref?.isFocusableInTouchMode = true

                        uiScope.launch {
                            AddOpenSSLPasswordPreference(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment, screen)()
                        }

                        openSSLPasswordRevisionPref = CustomPasswordInputPreference(context)
                        openSSLPasswordRevisionPref?.key = customizeKey(PREF_KEY_OPENSSL_PASSWORD_REV)
                        openSSLPasswordRevisionPref?.setTitle(R.string.repeat)
                        openSSLPasswordRevisionPref?.titleColumnWidth = ((PhotoSyncApp.visibleScreenWidthPx() * 0.3f).roundToInt())
                        openSSLPasswordRevisionPref?.editText = openSSLPasswordRevision
                        openSSLPasswordRevisionPref?.setTextChangeListener(OpenSSLPasswordWatcher(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment))

                        openSSLPasswordRevisionPref?.setOnClickClistener(OpenSSLPasswordRevisionClickListener(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment))
                        openSSLPasswordRevisionPref?.setOnFocusChangeListener(OpenSSLPasswordFocusChangeListener(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment))
                        openSSLPasswordRevisionPref?.setOnEditorActionListener { v, actionId, event ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                hideSoftKeyboard(v!!)
                                return@setOnEditorActionListener true
                            }
                            false
                        }
                        openSSLPasswordRevisionPref?.isFocusableInTouchMode = true

                        uiScope.launch {
                            addOpenSSLPasswordRevisionPreference(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment, screen)
                        }

                        // The generated password goes into both edit fields, so the password and
                        // its repeat are equal and the equality test in canSave can pass.
                        rCloneGeneratePasswordPref = CustomPasswordQualityPreference(context)
                        rCloneGeneratePasswordPref?.setTitle(R.string.generate_password.resourceTranslation())
                        rCloneGeneratePasswordPref?.setActionButtonOnClickClistener { v ->
                            val password = String.generatePassword(22, true, true)
                            openSSLPasswordPref?.getTextInputEditText()?.setText(password)
                            openSSLPasswordRevisionPref?.getTextInputEditText()?.setText(password)
                        }

                        uiScope.launch {
                            addRCloneGeneratePasswordPreference(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment, screen)
                        }

                    } else {
                        // Once configured, the password is only shown as set
                        openSSLPasswordSetPref = CustomPreference(context)
                        openSSLPasswordSetPref?.key = customizeKey(PREF_KEY_OPENSSL_PASSWORD_SET)
                        openSSLPasswordSetPref?.setTitle(R.string.password)
                        openSSLPasswordSetPref?.setSummary(R.string.set.resourceTranslation())
                        uiScope.launch {
                            addOpenSSLPasswordSetPreference(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment, screen)
                        }
                    }

                    // In read-only mode, a text block states that the password and salt cannot be
                    // changed.
                    if (!this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.isInitialConfiguration) {
                        passwordsSetPref = CustomTextblockPreference(context)
                        passwordsSetPref?.key = customizeKey(PREF_KEY_PASSWORDS_SET_DESC)
                        passwordsSetPref?.setTitle(R.string.encryption_password_salt_cannot_be_changed.resourceTranslation())
                        uiScope.launch {
                            addPasswordsSetPreference(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment, screen)
                        }
                    }

                    // options
                    val keyCategory = CustomPreferenceCategory(context)
                    keyCategory.setTitle(R.string.openssl_options)
                    uiScope.launch {
                        addOpenSSLOptionsCategory(keyCategory, screen)
                    }

                    val keyDerivation = CustomPreference(context)
                    // The key derivation entry is marked as having children only during initial
                    // setup. Its click listener gets the activity and the screen.
                    if (this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.isInitialConfiguration) {
                        keyDerivation.hasChildren = true
                    }
                    keyDerivation.setTitle(R.string.key_derivation)
                    keyDerivation.key = customizeKey(PREF_KEY_KEY_DERIVATION)
                    // The summary is chosen as follows: PBKDF2 shows PBKDF2; otherwise "MD5" shows
                    // MD5, and "SHA256" or any other value shows SHA-256. populateSettings repeats
                    // the same choice when it refreshes the screen.
                    if (configKeyDerivationPBKDF2) {
                        keyDerivation.setSummary(R.string.pbkdf2.resourceTranslation())
                    } else {
                        when (configHashingAlgorithm){
                            "SHA256" -> {
                                keyDerivation.setSummary(R.string.sha256.resourceTranslation())
                            }
                            "MD5" -> {
                                keyDerivation.setSummary(R.string.md5.resourceTranslation())
                            }
                            else -> {
                                keyDerivation.setSummary(R.string.sha256.resourceTranslation())
                            }
                        }
                    }
                    keyDerivation.setOnClickListener (OpenSSLKeyDerivationClickListener(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment, it, screen))

                    uiScope.launch {
                        screen.addPreference(keyDerivation)
                    }

                    // In read-only mode the extension appears as a summary. During setup it is an
                    // editable field whose content canSave requires to be non-empty.
                    if (!this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.isInitialConfiguration) {
                        readOnlyFilenameExtensionPref = CustomPreference(context)
                        readOnlyFilenameExtensionPref?.key = customizeKey(PREF_KEY_READONLY_FILENAME_EXTENSION)
                        readOnlyFilenameExtensionPref?.setTitle(R.string.file_name_extension)
                        readOnlyFilenameExtensionPref?.setSummary(configFileNameExtension)
                        uiScope.launch {
                            readOnlyFilenameExtensionPref?.let { screen.addPreference(it) }
                        }
                    } else {
                        filenameExtensionPref = CustomTextInputPreference(context)
                        // The extension field uses 70 percent of the visible width for its title,
                        // and its text is aligned to the end.
                        filenameExtensionPref?.titleColumnWidth = ((PhotoSyncApp.visibleScreenWidthPx() * 0.7f).roundToInt())
                        filenameExtensionPref?.key = customizeKey(PREF_KEY_FILENAME_EXTENSION)
                        filenameExtensionPref?.setTitle(R.string.file_name_extension)
                        filenameExtensionPref?.editText = configFileNameExtension
                        filenameExtensionPref?.gravity = Gravity.END
                        filenameExtensionPref?.setTextChangeListener(filenameExtensionTextWatcher(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment))

                        filenameExtensionPref?.setOnClickClistener(filenameExtensionClickListener(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment))
                        filenameExtensionPref?.setOnFocusChangeListener(filenameExtensionFocusListener(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment))
                        filenameExtensionPref?.setOnEditorActionListener { v, actionId, event ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                hideSoftKeyboard(v!!)
                                return@setOnEditorActionListener true
                            }
                            false
                        }
                        filenameExtensionPref?.isFocusableInTouchMode = true

                        uiScope.launch {
                            filenameExtensionPref?.let { screen.addPreference(it) }
                        }
                    }

                    val webSharingAuthCategory = CustomPreferenceCategory(context)
                    webSharingAuthCategory.setTitle(R.string.web_sharing_authentication)
                    uiScope.launch {
                        screen.addPreference(webSharingAuthCategory)
                    }

                    // In read-only mode the switch shows the stored choice. During setup on a
                    // capable device it shows the preselected value. On a device without support
                    // it starts unchecked and disabled, so a passcode becomes the only route.
                    val biometricAuthenticationPref = CustomSwitchPreference(context)
                    biometricAuthenticationPref.key = customizeKey(PREF_KEY_BIOMETRIC_AUTHENTICATION)
                    biometricAuthenticationPref.setTitle(R.string.touch_id_face_id)
                    if (!this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.isInitialConfiguration) {
                        biometricAuthenticationPref.setChecked(configUseBiometrics)
                    } else if (canUseBiometrics) {
                        biometricAuthenticationPref.setChecked(configUseBiometrics)
                    } else {
                        biometricAuthenticationPref.setChecked(false)
                        biometricAuthenticationPref.setEnabled(false)
                    }
                    uiScope.launch {
                        screen.addPreference(biometricAuthenticationPref)
                    }

                    // The button reads "change passcode" when a passcode is held and "set
                    // passcode" otherwise. It is hidden while biometrics is both available and
                    // chosen.
                    setPasscodePref = CustomActionButtonPreference(context)
                    setPasscodePref?.key = customizeKey(PREF_KEY_SET_PASSCODE)
                    setPasscodePref?.layoutResource = R.layout.preference_custom_button_auto

                    if (passcode.isNotEmpty()) {
                        setPasscodePref?.setTitle(R.string.change_passcode)
                    } else {
                        setPasscodePref?.setTitle(R.string.set_passcode)
                    }
                    setPasscodePref?.setActionButtonType(2)
                    setPasscodePref?.setActionButtonOnClickClistener (setPasscodeClickListener(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment, it))
                    if (canUseBiometrics && configUseBiometrics) {
                        setPasscodePref?.setVisible(false)
                    } else {
                        setPasscodePref?.setVisible(true)
                    }
                    uiScope.launch {
                        setPasscodePref?.let { screen.addPreference(it) }
                    }

                    // Here the description has only two states. populateSettings adds a third text
                    // for the case where a passcode is already held.
                    setPasscodeDescPref = CustomTextblockPreference(context)
                    setPasscodeDescPref?.key = customizeKey(PREF_KEY_SET_PASSCODE_DESC)
                    if (canUseBiometrics && configUseBiometrics) {
                        setPasscodeDescPref?.setTitle(R.string.touch_id_is_used_as_authentication.resourceTranslation())
                    } else {
                        setPasscodeDescPref?.setTitle(R.string.photosync_will_ask_you_to_set_a_password.resourceTranslation())
                    }
                    uiScope.launch {
                        AddPasscodeDescPreference(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment, screen)()
                    }
                }

                // This block sits outside the configuration check, so in read-only mode these two
                // buttons are added even when no service configuration is loaded.
                if (!this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.isInitialConfiguration) {
                    downloadConfigurationButton = CustomActionButtonPreference(context)
                    downloadConfigurationButton?.key = customizeKey(PREF_KEY_DOWNLOAD_CONFIGURATION)
                    downloadConfigurationButton?.setTitle(R.string.download_configuration)
                    downloadConfigurationButton?.setActionButtonType(0)
                    downloadConfigurationButton?.setActionButtonOnClickClistener(
                        DownloadConfigurationClickListener(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment)
                    )
                    uiScope.launch { AddDownloadConfigurationPreference(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment, screen)() }

                    val disableEncryptionButton = CustomActionButtonPreference(context)
                    disableEncryptionButton.key = customizeKey(PREF_KEY_DISABLE_ENCRYPTION)
                    disableEncryptionButton.setTitle(R.string.disable_encryption)
                    disableEncryptionButton.setActionButtonType(1)
                    disableEncryptionButton.setActionButtonOnClickClistener(
                        DisableEncryptionClickListener(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment)
                    )
                    uiScope.launch { AddDisableEncryptionPreference(disableEncryptionButton, screen)() }
                }
            }
        }
    }

    /**
     * Registers the shared-preference listener as soon as the view exists. onResume registers it
     * again after each pause.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment)
    }

    /**
     * Sets the action bar title for both modes, with different flags in each mode, and hides the
     * Done button. It runs on resume and whenever the fragment returns to the top of the back
     * stack.
     */
    private fun callOnResume() {
        if (!this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.isInitialConfiguration) {
            setActionBar(R.string.encryption_options.resourceTranslation(), true, false, true)
        } else {
            setActionBar(R.string.encryption_options.resourceTranslation(), true, true)
        }
        hideDoneButton()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment)
    }

    /**
     * Stops listening before the fragment leaves the foreground, then saves PhotoSyncPrefs so
     * pending preference changes are written.
     */
    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment)
        PhotoSyncPrefs.save()
    }

    /**
     * The Save command is shown only during initial setup. In read-only mode, both the command and
     * Done buttons are hidden.
     */
    override fun addCustomButton() {
        if (this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.isInitialConfiguration) {
            addSaveButton()
        } else {
            this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.hideCommandButton()
            this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.hideDoneButton()
        }
    }

    /**
     * Typed values are copied first. With biometrics off and no passcode, it shows the
     * missing-passcode dialog instead of saving, and confirming that dialog leads through
     * PasscodeActivity back into this method. Otherwise it writes all settings, with the password
     * and passcode passed through encryptWithPassword, saves the configuration, and pushes the
     * encryption-enabled fragment.
     */
    private fun saveClientSideEncryptionSettings() {
        assignFieldContents()
        if ((!configUseBiometrics) && (passcode.isNullOrEmpty())) {
            val bundle = Bundle()
            bundle.putString("ttitle", R.string.passcode_needed.resourceTranslation())
            bundle.putString("tmessage", R.string.you_will_need_to_specify_your_own_passcode_want_to_proceed.resourceTranslation())
            bundle.putString("tpositive", R.string.yes.resourceTranslation())
            bundle.putString("tnegative", R.string.cancel.resourceTranslation())
            bundle.putInt("dialogtype", 0)
            activity?.let {
                it.startAlertDialogFor(this.saveMissingPasscodeResultContract, bundle)
            }
        } else {
            activity?.let { activity ->
                serviceConfiguration?.let { config ->
                    PhotoSyncPrefs.setPreference(config, "pref_key_client_side_encryption", 2)
                    PhotoSyncPrefs.setPreference(config, PREF_KEY_OPENSSL_PASSWORD, openSSLPassword.encryptWithPassword(config.cryptoPassword))
                    PhotoSyncPrefs.setPreference(config, "PREF_KEY_OPENSSL_KEY_DERIVATION_USE_PBKDF2", configKeyDerivationPBKDF2)
                    PhotoSyncPrefs.setPreference(config, "PREF_KEY_OPENSSL_PBKDF2_ITERATIONS", configPBKDF2Iterations)
                    PhotoSyncPrefs.setPreference(config, "PREF_KEY_OPENSSL_HASHING_ALGORITHM", configHashingAlgorithm)
                    PhotoSyncPrefs.setPreference(config, "PREF_KEY_OPENSSL_FILE_NAME_EXTENSION", configFileNameExtension)
                    PhotoSyncPrefs.setPreference(config, "PREF_KEY_RCLONE_USE_BIOMETRICS", configUseBiometrics)
                    PhotoSyncPrefs.setPreference(config, "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE", passcode.encryptWithPassword(config.cryptoPassword))
                    config.save()

                    // The cast assumes the host is a SettingsActivity. A NullPointerException
                    // during the push is logged instead of propagating.
                    try {
                        (activity as SettingsActivity).pushPreferenceFragmentWithClassname(ServiceSettingsClientSideEncryptionEnabledFragment::class.java.name, null)
                    } catch (npe: NullPointerException) {
                        Logger.getLogger(ServiceSettingsFragment.TAG)
                            .error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(npe, "Cannot open fragment ServiceSettingsClientSideEncryptionEnabledFragment: "))
                    }
                }
            }
        }
    }

    /**
     * Fragment.resources throws IllegalStateException when the fragment is not attached to a
     * context. In that case the exception is swallowed and no button is added.
     */
    fun addSaveButton() {
        try {
            val commandText = resources.getString(R.string.save)
            addCommandButtonWithTitle(commandText) {
                saveClientSideEncryptionSettings()
            }
            showCommandButton()
            // The Save button's initial enabled state follows canSave once it is shown.
            setSaveButtonState()
        } catch (e: java.lang.IllegalStateException) {
        }
    }

    /**
     * An error is shown only when both values are non-empty and differ. In every other case the
     * error is cleared. Example: "abc" and "abd" show the mismatch, while "abc" and "" clear it.
     * All changes to the preference are posted to uiScope.
     */
    fun checkOpenSSLPassword(pwd: String, pwdRev: String) {

            if (pwd.isNotEmpty() && pwdRev.isNotEmpty()) {
                if (pwd != pwdRev) {
                    uiScope.launch {
                        this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.openSSLPasswordRevisionPref?.setError("Passwords do not match")
                    }
                } else {
                    uiScope.launch {
                        this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.openSSLPasswordRevisionPref?.clearError()
                    }
                }
            } else {
                uiScope.launch {
                    this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.openSSLPasswordRevisionPref?.clearError()
                }
            }
    }

    /**
     * Posts the quality update to uiScope so that callers running off the UI thread can call it.
     */
    fun setOpenSSLPasswordQuality(value: String) {
        uiScope.launch {
            updateOpenSSLPasswordQuality(value)
        }
    }

    /**
     * Runs on uiScope and does nothing without a configuration and an attached activity. It pushes
     * the current field values into the preferences, looking up by key those that exist only in
     * one mode. It ends by re-evaluating the Save button.
     */
    override fun populateSettings() {
        uiScope.launch {
            serviceConfiguration?.let { config ->
                activity?.let {

                    this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.openSSLPasswordPref?.setEditText(openSSLPassword)
                    this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.openSSLPasswordRevisionPref?.setEditText(openSSLPasswordRevision)

                    (findPreference<CustomPasswordInputPreference>(customizeKey(PREF_KEY_OPENSSL_PASSWORD)))?.setEditText(openSSLPassword)
                    (findPreference<CustomPasswordInputPreference>(customizeKey(PREF_KEY_OPENSSL_PASSWORD_REV)))?.setEditText(openSSLPasswordRevision)

                    val keyDerivationPref = findPreference<Preference>(customizeKey(PREF_KEY_KEY_DERIVATION))
                    // This choice of summary is the same as the one in addEntries.
                    if (configKeyDerivationPBKDF2) {
                        (keyDerivationPref as CustomPreference?)?.setSummary(R.string.pbkdf2.resourceTranslation())
                    } else {
                        when(configHashingAlgorithm){
                            "SHA256" -> (keyDerivationPref as CustomPreference?)?.setSummary(R.string.sha256.resourceTranslation())
                            "MD5" -> (keyDerivationPref as CustomPreference?)?.setSummary(R.string.md5.resourceTranslation())
                            else -> (keyDerivationPref as CustomPreference?)?.setSummary(R.string.sha256.resourceTranslation())
                        }
                    }

                    this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.filenameExtensionPref?.setEditText(configFileNameExtension)
                    val filenameExtensionPref = findPreference<CustomPreference>(customizeKey(PREF_KEY_READONLY_FILENAME_EXTENSION))
                    filenameExtensionPref?.setSummary(configFileNameExtension)

                    val biometricAuthenticationPref = findPreference<CustomSwitchPreference>(customizeKey(PREF_KEY_BIOMETRIC_AUTHENTICATION))
                    biometricAuthenticationPref?.setChecked(configUseBiometrics)

                    val setPasscodePref = findPreference<Preference>(customizeKey(PREF_KEY_SET_PASSCODE))
                    // The passcode button is hidden while biometrics is available and chosen.
                    // Otherwise its title reflects whether a passcode is held.
                    if (canUseBiometrics && configUseBiometrics) {
                        setPasscodePref?.setVisible(false)
                    } else {
                        setPasscodePref?.setVisible(true)
                        if (passcode.isNotEmpty()) {
                            setPasscodePref?.setTitle(R.string.change_passcode.resourceTranslation())
                        } else {
                            setPasscodePref?.setTitle(R.string.set_passcode.resourceTranslation())
                        }
                    }

                    val setPasscodeDescPref = findPreference<Preference>(customizeKey(PREF_KEY_SET_PASSCODE_DESC))
                    // There are three description states: biometrics in use; a passcode held,
                    // which will be used; or neither, in which case the user will be asked to set
                    // one.
                    if (canUseBiometrics && configUseBiometrics) {
                        setPasscodeDescPref?.setTitle(R.string.touch_id_is_used_as_authentication.resourceTranslation())
                    } else {
                        if (passcode.isNotEmpty()) {
                            setPasscodeDescPref?.setTitle(R.string.photosync_will_use_the_passcode.resourceTranslation())
                        } else {
                            setPasscodeDescPref?.setTitle(R.string.photosync_will_ask_you_to_set_a_password.resourceTranslation())
                        }
                    }

                    setSaveButtonState()
                }
            }
        }
    }

    /**
     * Each preference is null outside initial setup, so in read-only mode the values loaded by
     * initFieldContents stay in place. Assignments to the password fields go through their setters
     * and so update the Save button.
     */
    fun assignFieldContents() {
        openSSLPasswordPref?.let {
            openSSLPassword = it.editText
        }
        openSSLPasswordRevisionPref?.let {
            openSSLPasswordRevision = it.editText
        }
        filenameExtensionPref?.let {
            configFileNameExtension = it.editText
        }
    }

    /**
     * Runs only outside initial setup. The stored password and passcode are decrypted only when
     * non-empty, so an empty stored value stays empty instead of being passed to
     * decryptWithPassword.
     */
    private fun initFieldContents() {
        serviceConfiguration?.let {
            openSSLPassword = PhotoSyncPrefs.getStringPreference(it, PREF_KEY_OPENSSL_PASSWORD, "")
            if (openSSLPassword.isNotEmpty()) {
                openSSLPassword = openSSLPassword.decryptWithPassword(it.cryptoPassword)
            }
            configKeyDerivationPBKDF2 = PhotoSyncPrefs.getBooleanPreference(it, "PREF_KEY_OPENSSL_KEY_DERIVATION_USE_PBKDF2", true)
            configPBKDF2Iterations = PhotoSyncPrefs.getIntPreference(it, "PREF_KEY_OPENSSL_PBKDF2_ITERATIONS", 600000)
            configHashingAlgorithm = PhotoSyncPrefs.getStringPreference(it, "PREF_KEY_OPENSSL_HASHING_ALGORITHM", R.string.sha256.resourceTranslation())
            configFileNameExtension = PhotoSyncPrefs.getStringPreference(it, "PREF_KEY_OPENSSL_FILE_NAME_EXTENSION", "enc")
            // canUseBiometrics is still false at this point, because onCreate runs the biometric
            // check after initFieldContents. A missing key therefore asks the device itself.
            configUseBiometrics = PhotoSyncPrefs.getBooleanPreference(it, "PREF_KEY_RCLONE_USE_BIOMETRICS",
                BiometricManager.from(PhotoSyncApp.getAppContext()).canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS)
            // The passcode is stored encrypted under the same key that the save and switch
            // handlers write.
            passcode = PhotoSyncPrefs.getStringPreference(it, "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE", "")
            if (passcode.isNotEmpty()) {
                passcode = passcode.decryptWithPassword(it.cryptoPassword)
            }
        }
    }

    /**
     * Reacts only to the biometrics switch key. Turning the switch off opens the passcode-needed
     * dialog and leaves configUseBiometrics unchanged until the dialog returns. Turning it on sets
     * biometrics, clears the passcode and rebuilds the screen. Outside initial setup, the current
     * flag and the encrypted passcode are written immediately in both cases. A
     * NumberFormatException from this work is swallowed.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            assignFieldContents()
            var updateUI = false

            key?.let {
                var pref: Preference? = this.findPreference(key)
                serviceConfiguration?.let { config ->

                    activity?.let {
                        when (key) {
                            customizeKey(PREF_KEY_BIOMETRIC_AUTHENTICATION) -> {
                                // Reads the new switch value from PhotoSyncPrefs under the
                                // customized key, with false as the default.
                                val p = PhotoSyncPrefs.getBoolPreference(key, false)
                                if (!p) {

                                    val bundle = Bundle()
                                    bundle.putString("ttitle", R.string.passcode_needed.resourceTranslation())
                                    bundle.putString("tmessage", R.string.you_will_need_to_specify_your_own_passcode_want_to_proceed.resourceTranslation())
                                    bundle.putString("tpositive", R.string.yes.resourceTranslation())
                                    bundle.putString("tnegative", R.string.cancel.resourceTranslation())
                                    bundle.putInt("dialogtype", 0)
                                    activity?.let { activity ->
                                        activity.startAlertDialogFor(this.noBiometricAuthenticationResultContract, bundle)
                                    }

                                } else {
                                    configUseBiometrics = true
                                    // Switching biometrics on discards the in-memory passcode.
                                    // Outside initial setup, the next step stores an encrypted
                                    // empty string in its place.
                                    passcode = ""
                                    updateUI = true
                                }

                                if (!this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.isInitialConfiguration) {
                                    PhotoSyncPrefs.setPreference(config, "PREF_KEY_RCLONE_USE_BIOMETRICS", configUseBiometrics)
                                    PhotoSyncPrefs.setPreference(config, "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE", passcode.encryptWithPassword(config.cryptoPassword))
                                    config.save()
                                }
                            }
                            else -> {}
                        }

                        if (updateUI) {
                            // The rebuild removes and re-adds all entries, so the passcode button
                            // and description match the new choice. populateSettings then
                            // refreshes their values.
                            root?.let {
                                this@ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment.addEntries(it)
                            }
                            populateSettings()
                        }
                    }
                }
            }
        } catch (e: java.lang.NumberFormatException) {
            // nothing we can do
        }
    }

}
