/*
 * Provides the settings screen for an S3 connection, where the user enters two keys, an optional
 * directory and an optional API URL, picks a region, and connects. On creation it loads the
 * configuration currently chosen in settings. If there is none, it creates one, saves it and adds
 * it to the service. It then copies the stored values into four string fields and builds the rows
 * that edit them. Rows write their text back into those fields when they lose focus, on pause, and
 * just before connecting. Pressing the button checks the login through S3RESTClient; success
 * stores the fields on a background thread and closes the screen, and failure brings the button
 * back with an error dialog.
 */
package com.elsavo.photosync.services.s3

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener
import com.elsavo.photosync.settings.views.Custom2ColumnPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import kotlinx.coroutines.launch
import org.apache.log4j.Logger
import kotlin.math.roundToInt

class S3ConnectionFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Rows built by addEntries. They stay null until createPreferenceHierarchy has run with an
     * attached activity, so each use goes through a null check or a safe call.
     */
    protected var usernamePref: CustomTextInputPreference? = null
    protected var passwordPref: CustomTextInputPreference? = null
    protected var regionPref: Custom2ColumnPreference? = null
    protected var directoryPref: CustomTextInputPreference? = null
    protected var apiUrlPref: CustomTextInputPreference? = null
    /**
     * Access key edited on this screen. Every assignment, including the one in onCreate, queues
     * setSaveButtonState on uiScope, although getCanSave reads the row text rather than this
     * field.
     */
    protected var accessKeyId: String = ""
        set(value) {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }
    /**
     * Secret key, held decrypted while the screen is open. It is decrypted from the stored
     * password in onCreate and encrypted again only in storeSettings. Setting it also queues a
     * button refresh.
     */
    protected var secretAccessKey: String = ""
        set(value) {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }
    /**
     * The API URL and directory have no custom setter, so changing them never touches the button
     * state; both may be empty.
     */
    protected var optionalApiUrl: String = ""
    protected var directory: String = ""
    /**
     * Launcher for the error dialog started by setUsernameError. It is registered in onCreate
     * because activity result launchers have to be registered before the fragment is started,
     * which is why it is lateinit.
     */
    lateinit var usernameErrorContract: ActivityResultLauncher<Intent>

    /**
     * Order matters here: the configuration must exist before the fields are filled, and the
     * fields must be filled before createPreferenceHierarchy, because addEntries copies them into
     * the rows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The configuration belongs to the service named "amazons3".
        val service: PhotoSyncService? = AppPreferences.serviceWithName("amazons3")
        // A null result means no configuration is selected yet, so a new S3 configuration is set
        // up below.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        if (serviceConfiguration == null) {
            // The new configuration's display name is the S3 string resource plus one more than
            // the service's current configuration count. For example, with two existing
            // configurations the suffix is 3, and the same 3 is also passed as a later argument.
            serviceConfiguration =
                ServiceConfiguration(
                    0L, -1, true, true, -1, true, true, false, true,
                    "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0,
                    0, "", 443, "", "", "", false, "name_asc", "",
                    "", "", "", "", PhotoSyncApp.getAppContext().getResources()
                        .getString(R.string.amazons3) + " " +
                            (service!!.configurationCount + 1),
                    service.configurationCount + 1, "s3",
                    0, "", "", "passive", "UTF-8"
                )
            // The configuration is saved before it is added to the service's list and before the
            // service is saved. It is then published as the settings configuration, so later reads
            // through PhotoSyncApp return this one.
            serviceConfiguration?.save()
            service!!.configurations.add(serviceConfiguration)
            service.save()
            PhotoSyncApp.setSettingsServiceConfiguration(serviceConfiguration)
        }
        accessKeyId = serviceConfiguration?.username ?: ""
        // The stored password is encrypted; the decrypted text only lives in this field until
        // storeSettings encrypts it again.
        secretAccessKey = serviceConfiguration?.let { PhotoSyncApp.decrypt(it.password) } ?: ""
        // The API URL is kept as a per-configuration preference under optional_api_url rather than
        // as a property of the configuration, and it falls back to an empty string.
        optionalApiUrl =
            serviceConfiguration?.let { PhotoSyncPrefs.getStringPreference(it, "optional_api_url") }
                ?: ""
        directory = serviceConfiguration?.directory ?: ""

        setPreferenceScreen(createPreferenceHierarchy())

        // When the dialog returns result code 10, focus and the keyboard go back to the access key
        // row. Any other result code leaves focus where it is.
        usernameErrorContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == 10) {
                uiScope.launch {
                    usernamePref?.textInputEditText?.requestFocus()
                    usernamePref?.textInputEditText?.let { showSoftKeyboard(it) }
                }
            }
        }
    }

    /**
     * Returns true only when both key rows exist and each holds at least one character; the
     * directory and API URL rows are not checked. For example, key "A" with an empty secret gives
     * false.
     */
    protected fun getCanSave(): Boolean {
        if (usernamePref != null && passwordPref != null) {
            if (usernamePref!!.editText.length > 0 && passwordPref!!.editText.length > 0) {
                return true
            }
        }
        return false
    }

    /**
     * Required by the listener interface; shared preference changes are not acted on here.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // nothing
    }

    /**
     * Called from the key field setters, from each key row's text watcher and from addSaveButton,
     * so the button follows every edit.
     */
    protected fun setSaveButtonState() {
        if (getCanSave()) {
            enableCommandButton()
        } else {
            disableCommandButton()
        }
    }

    /**
     * Runs on a plain background thread, so the listener's onStoreSuccess is called off the main
     * thread. When there is no configuration, nothing is written and the listener is never called.
     */
    protected fun storeSettings(iStoreLoginListener: S3SettingsFragment.IStoreLoginListener?) {
        Thread {
            val serviceConfiguration: ServiceConfiguration? = serviceConfiguration
            if (serviceConfiguration != null) {
                serviceConfiguration.directory = directory
                serviceConfiguration.username = accessKeyId
                // The secret is encrypted before it reaches storage, matching the decrypt in
                // onCreate.
                serviceConfiguration.password = PhotoSyncApp.encrypt(secretAccessKey)
                PhotoSyncPrefs.setPreference(
                    serviceConfiguration,
                    "optional_api_url",
                    optionalApiUrl
                )
                // Protocol, server, target folder and path history are blanked and the
                // configuration is marked configured. The single save call below then writes these
                // together with the values set above.
                serviceConfiguration.protocol = ""
                serviceConfiguration.server = ""
                serviceConfiguration.targetFolder = ""
                serviceConfiguration.pathHistory = ""
                serviceConfiguration.isConfigured = true
                serviceConfiguration.save()
                if (iStoreLoginListener != null) {
                    iStoreLoginListener.onStoreSuccess()
                }
            }
        }.start()
    }

    /**
     * Hides the shared command button before the base class tears the fragment down.
     */
    override fun onDestroy() {
        hideCommandButton()
        super.onDestroy()
    }

    /**
     * Hook from ServiceSettingsFragment; on this screen the added button is the Connect button.
     */
    override fun addCustomButton() {
        addSaveButton()
    }

    /**
     * Adds a button titled with the connect string that runs loginToClient, shows it, and sets its
     * enabled state at once from the current row text. loginToClient hides this button, and a
     * failed login adds it again through this method.
     */
    protected fun addSaveButton() {
        val text = resources.getString(R.string.connect)
        addCommandButtonWithTitle(text, object : View.OnClickListener {
            override fun onClick(view: View) {
                loginToClient()
            }
        })
        showCommandButton()
        setSaveButtonState()
    }

    /**
     * Builds the bundle read by startAlertDialogFor: a title from the error string, the given
     * message, one button labelled with the cancel string, and dialog type 2. Nothing is shown if
     * the fragment has no activity.
     */
    protected fun setUsernameError(message: String) {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.error.resourceTranslation())
        bundle.putString("tmessage", message)
        bundle.putString(
            "tpositive",
            R.string.cancel.resourceTranslation()
        )
        bundle.putInt("dialogtype", 2)
        activity?.startAlertDialogFor(usernameErrorContract, bundle)
    }

    /**
     * Copies the row text into the fields first, so the check uses exactly what is on screen even
     * if the focused row never lost focus.
     */
    protected fun loginToClient() {
        if (usernamePref != null) {
            accessKeyId = usernamePref!!.editText
        }
        if (passwordPref != null) {
            secretAccessKey = passwordPref!!.editText
        }
        if (apiUrlPref != null) {
            optionalApiUrl = apiUrlPref!!.editText
        }
        if (directoryPref != null) {
            directory = directoryPref!!.editText
        }
        var connecting = resources.getString(R.string.connecting)
        // The button is hidden and a progress view is shown while the check runs; the failure path
        // restores the button through addSaveButton.
        hideCommandButton()
        showProgress(connecting)

        val serviceConfiguration = serviceConfiguration
        if (serviceConfiguration == null) return

        val activity = getActivity() ?: return

        // The region is read from the configuration's s3Region at this moment; the same values go
        // both to the client constructor and to checkLogin.
        val client = S3RESTClient(accessKeyId, secretAccessKey, serviceConfiguration.s3Region(), directory, optionalApiUrl)
        client.checkLogin(accessKeyId, secretAccessKey, serviceConfiguration.s3Region(), directory, optionalApiUrl, object :
            S3RESTClient.ICheckLoginListener {
            // Settings are stored only after a successful check, so credentials that fail the
            // check are never written to the configuration.
            override fun onLoginSuccess() {
                hideProgress()

                storeSettings(object : S3SettingsFragment.IStoreLoginListener {
                    override fun onStoreSuccess() {
                        // When settings were opened to start a transfer, the configuration is
                        // handed to the activity as the current one and RESULT_OK is set before
                        // the screen closes. Otherwise the screen just closes.
                        if ((activity as SettingsActivity).isInitiatingTransfer()) {
                            activity.setCurrentServiceConfiguration(serviceConfiguration)
                            activity.setResult(Activity.RESULT_OK)
                            activity.popOrClose()
                        } else {
                            activity.popOrClose()
                        }
                    }
                })
            }

            // UI work is posted to uiScope. The dialog shows the exception's localized message, or
            // the generic server login error when that message is null.
            override fun onLoginFailure(exception: Exception) {
                try {
                    uiScope.launch {
                        hideProgress()
                        addSaveButton()
                        setUsernameError(exception.localizedMessage ?: resources.getString(R.string.error_server_login))
                    }
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "Activity was closed before connection returned a failure.")
                }
            }
        })
    }

    /**
     * Builds the screen once and reuses root after that. While no activity is attached it returns
     * null without building anything, so a later call tries again.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        if (root == null) {
            val activity = getActivity()
            if (activity == null) {
                return null
            }
            root = getPreferenceManager().createPreferenceScreen(activity)
            // The local copy lets the compiler smart-cast the mutable root property.
            val root: PreferenceScreen? = root
            if (root != null) {
                addEntries(root)
                populateSettings()
            }
        }
        return root
    }

    /**
     * Clears the screen and adds five rows in this order: access key, secret key, region,
     * directory and API URL. No rows are added when there is no activity or no configuration.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val activity = getActivity()
        if (activity != null) {
            if (serviceConfiguration != null) {
                val serviceConfiguration: ServiceConfiguration = serviceConfiguration!!
                screen.removeAll()

                usernamePref = CustomTextInputPreference(activity).apply {
                    setTitle(R.string.access_key_id)
                }
                usernamePref?.hint = resources.getString(R.string.required)
                // The title column takes 40 percent of the visible screen width; on a 1080 px wide
                // screen that is 432 px. Every row uses the same width.
                usernamePref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * .4f).roundToInt()
                usernamePref?.editText = accessKeyId
                // Tapping anywhere on the row moves focus into its text field and opens the
                // keyboard.
                usernamePref?.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        usernamePref?.textInputEditText?.requestFocus()
                        usernamePref?.textInputEditText?.let { showSoftKeyboard(it) };
                    }
                })
                // Losing focus commits the text to accessKeyId, which also refreshes the button.
                // Gaining focus puts the cursor after the stored value and opens the keyboard. The
                // stored value can be longer than the current text, so an out-of-range selection
                // is ignored.
                usernamePref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(view: View?, gotFocus: Boolean) {
                        if (!gotFocus) {
                            accessKeyId = (view as TextInputEditText?)?.text.toString()
                        } else {
                            try {
                                (view as TextInputEditText?)?.setSelection(accessKeyId.length)
                            } catch (e: IndexOutOfBoundsException) {
                                //ignore
                            }
                            uiScope.launch {
                                view?.let { showSoftKeyboard(it) }
                            }
                        }
                    }
                })
                // Re-evaluates the button after each edit, since getCanSave reads the row text
                // directly rather than the fields.
                usernamePref?.setTextChangeListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        setSaveButtonState()
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                        // nothing
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        // nothing
                    }
                })
                // Only the Done action is consumed, which hides the keyboard. Returning false for
                // any other action leaves it to the default handling.
                usernamePref?.setOnEditorActionListener { view, actionId, event ->
                    if (actionId != EditorInfo.IME_ACTION_DONE) {
                        false
                    } else {
                        hideSoftKeyboard(view!!)
                        true
                    }
                }
                usernamePref?.isFocusableInTouchMode = true
                usernamePref?.canRequestFocus = true
                usernamePref?.let { screen.addPreference(it) }

                // The secret key row follows the access key row's pattern, except that gaining
                // focus does not open the keyboard; tapping the row does.
                passwordPref = CustomTextInputPreference(activity).apply {
                    setTitle(R.string.secret_access_key)
                }
                passwordPref?.hint = resources.getString(R.string.required)
                passwordPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * .4f).roundToInt()
                // The secret is masked while it is typed.
                passwordPref?.isPasswordInput = true
                passwordPref?.editText = secretAccessKey
                passwordPref?.setTextChangeListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        setSaveButtonState()
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                        // nothing
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        // nothing
                    }
                })
                passwordPref?.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        passwordPref?.textInputEditText?.requestFocus()
                        passwordPref?.textInputEditText?.let { showSoftKeyboard(it) }
                    }
                })
                passwordPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(view: View?, gotFocus: Boolean) {
                        if (!gotFocus) {
                            secretAccessKey = (view as TextInputEditText?)?.text.toString()
                        } else {
                            try {
                                (view as TextInputEditText?)?.setSelection(secretAccessKey.length)
                            } catch (e: IndexOutOfBoundsException) {
                                //ignore
                            }
                        }
                    }
                })
                passwordPref?.setOnEditorActionListener { view, actionId, event ->
                    if (actionId != EditorInfo.IME_ACTION_DONE) {
                        false
                    } else {
                        hideSoftKeyboard(view!!)
                        true
                    }
                }
                passwordPref?.isFocusableInTouchMode = true
                passwordPref?.let { screen.addPreference(it) }

                // The region row has no text field. Its summary shows the chosen region name.
                regionPref = Custom2ColumnPreference(activity).apply {
                    titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
                }
                regionPref?.setTitle(R.string.region)
                regionPref?.hasChildren = true
                // Opens S3ConnectionRegionsFragment with the stored region and region name under
                // the keys region and region-name. On return, the same keys are read back and
                // stored as preferences of the configuration, and the name becomes the row
                // summary. A missing key is stored as an empty string.
                regionPref?.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        try {
                            val returnFromPreferenceFragmentListener =
                                object : ReturnFromPreferenceFragmentListener {
                                    override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
                                        val region = bundle?.getString("region") ?: ""
                                        val regionName = bundle?.getString("region-name") ?: ""
                                        PhotoSyncPrefs.setPreference(
                                            serviceConfiguration,
                                            "region",
                                            region
                                        )
                                        PhotoSyncPrefs.setPreference(
                                            serviceConfiguration,
                                            "region-name",
                                            regionName
                                        )
                                        regionPref?.setSummary(regionName)
                                    }
                                }
                            var selectedRegion = PhotoSyncPrefs.getStringPreference(serviceConfiguration, "region", "")
                            var selectedRegionName = PhotoSyncPrefs.getStringPreference(serviceConfiguration, "region-name", "")

                            val bundle = Bundle()
                            bundle.putString("region", selectedRegion)
                            bundle.putString("region-name", selectedRegionName)
                            (activity as SettingsActivity).pushPreferenceFragmentWithClassname(
                                S3ConnectionRegionsFragment::class.java.name,
                                bundle,
                                returnFromPreferenceFragmentListener
                            )
                        } catch (e: NullPointerException) {
                            // A NullPointerException while opening the regions screen is logged
                            // with the app's log prefix, and the row keeps its previous summary.
                            val logger = Logger.getLogger(TAG)
                            logger.error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment S3ConnectionRegionsFragment: "))
                        }
                    }
                })
                regionPref?.let { screen.addPreference(it) }

                // The directory row uses the same focus, click and Done handling as the key rows.
                // It has no text watcher, because an empty directory never affects whether
                // connecting is allowed.
                directoryPref = CustomTextInputPreference(activity).apply {
                    setTitle(R.string.directory)
                }
                directoryPref?.hint = resources.getString(R.string.optional)
                directoryPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * .4f).roundToInt()
                directoryPref?.editText = directory
                directoryPref?.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        directoryPref?.textInputEditText?.requestFocus()
                        directoryPref?.textInputEditText?.let { showSoftKeyboard(it) }
                    }
                })
                directoryPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(view: View?, gotFocus: Boolean) {
                        if (!gotFocus) {
                            directory = (view as TextInputEditText?)?.text.toString()
                        } else {
                            try {
                                (view as TextInputEditText?)?.setSelection(directory.length)
                            } catch (e: IndexOutOfBoundsException) {
                                //ignore
                            }
                        }
                    }
                })
                directoryPref?.setOnEditorActionListener { view, actionId, event ->
                    if (actionId != EditorInfo.IME_ACTION_DONE) {
                        false
                    } else {
                        hideSoftKeyboard(view!!)
                        true
                    }
                }
                directoryPref?.isFocusableInTouchMode = true
                directoryPref?.let { screen.addPreference(it) }

                // The API URL row follows the directory row's pattern. Leaving it empty stores an
                // empty optional_api_url preference.
                apiUrlPref = CustomTextInputPreference(activity).apply {
                    setTitle(R.string.optional_api_url)
                }
                apiUrlPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * .4f).roundToInt()
                apiUrlPref?.hint = resources.getString(R.string.optional)
                apiUrlPref?.editText = optionalApiUrl
                apiUrlPref?.setOnClickClistener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        apiUrlPref?.textInputEditText?.requestFocus()
                        apiUrlPref?.textInputEditText?.let { showSoftKeyboard(it) }
                    }
                })
                apiUrlPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                    override fun onFocusChange(view: View?, gotFocus: Boolean) {
                        if (!gotFocus) {
                            optionalApiUrl = (view as TextInputEditText?)?.text.toString()
                        } else {
                            try {
                                (view as TextInputEditText?)?.setSelection(optionalApiUrl.length)
                            } catch (e: IndexOutOfBoundsException) {
                                //ignore
                            }
                        }
                    }
                })
                apiUrlPref?.setOnEditorActionListener { view, actionId, event ->
                    if (actionId != EditorInfo.IME_ACTION_DONE) {
                        false
                    } else {
                        hideSoftKeyboard(view!!)
                        true
                    }
                }
                apiUrlPref?.isFocusableInTouchMode = true
                apiUrlPref?.let { screen.addPreference(it) }
            }
        }
    }

    /**
     * Saves the row text into the fields before pausing, so onResume and a later connect see what
     * was typed even if the focused row never lost focus. Assigning the two key fields also queues
     * a button refresh.
     */
    override fun onPause() {
        if (usernamePref != null) {
            accessKeyId = usernamePref!!.editText
        }
        if (passwordPref != null) {
            secretAccessKey = passwordPref!!.editText
        }
        if (apiUrlPref != null) {
            optionalApiUrl = apiUrlPref!!.editText
        }
        if (directoryPref != null) {
            directory = directoryPref!!.editText
        }
        super.onPause()
    }

    /**
     * Sets the action bar title and refreshes the rows from the fields, for example after
     * returning from the regions screen.
     */
    override fun onResume() {
        super.onResume()
        setActionBar(
            R.string.s3_settings.resourceTranslation(),
            true,
            false
        )
        populateSettings()
    }

    /**
     * Called once from createPreferenceHierarchy and again on every resume. The text rows are
     * refilled from the fields. The region summary comes from the stored region-name preference,
     * so it stays empty until a region has been picked.
     */
    override fun populateSettings() {
        usernamePref?.setEditTextWhenNotFocused(accessKeyId)
        passwordPref?.setEditTextWhenNotFocused(secretAccessKey)
        if (serviceConfiguration != null) {
            var region = PhotoSyncPrefs.getStringPreference(serviceConfiguration!!, "region", "")
            var regionName = PhotoSyncPrefs.getStringPreference(serviceConfiguration!!, "region-name", "")
            regionPref?.setSummary(regionName)
        }
        directoryPref?.setEditTextWhenNotFocused(directory)
        apiUrlPref?.setEditTextWhenNotFocused(optionalApiUrl)
    }

    companion object {
        /**
         * Tag shared by the Android log and the log4j logger in this fragment.
         */
        val TAG: String = "S3ConnectionFragment"
    }
}
