/*
 * Lets the user enter a Wasabi access key ID, a secret access key, a region and an optional
 * directory, checks them against the service, and saves them into a ServiceConfiguration. onCreate
 * loads or creates that configuration, copies its values into three backing string fields, and
 * builds a preference screen whose listeners keep those fields in step with the inputs and enable
 * or disable the command button. Tapping the button runs loginToClient, which checks the login
 * through WasabiRESTClient and, on success, stores the settings on a background thread before
 * closing the screen. On failure the button comes back and an error dialog opens, and its result
 * returns focus to the access key field. The region is not held in a field; it is read and written
 * as per-configuration preferences through PhotoSyncPrefs.
 */
package com.elsavo.photosync.services.wasabi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener
import com.elsavo.photosync.settings.views.Custom2ColumnPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

class WasabiConnectionFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        val TAG: String = "WasabiConnectionFragment"
    }

    protected var usernamePref: CustomTextInputPreference? = null
    protected var passwordPref: CustomTextInputPreference? = null
    protected var regionPref: Custom2ColumnPreference? = null
    protected var directoryPref: CustomTextInputPreference? = null
    /**
     * Holds the access key ID between edits. Every assignment, including the first one in
     * onCreate, re-checks the command button on uiScope. The check runs when the coroutine is
     * dispatched, so it reads the preferences as they are at that moment.
     */
    protected var accessKeyId: String = ""
        set(value: String) {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }
    /**
     * Held in plain text in memory. It is decrypted from the configuration in onCreate and
     * encrypted again only when storeSettings writes it back.
     */
    protected var secretAccessKey: String = ""
        set(value: String) {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }
    /**
     * Has a plain setter, so changing it never touches the command button, which depends only on
     * the two credential inputs.
     */
    protected var directory: String = ""

    /**
     * Registered in onCreate. Because it is lateinit, setUsernameError must not run before
     * onCreate has finished.
     */
    lateinit var usernameErrorContract: ActivityResultLauncher<Intent>

    /**
     * Reads the live text of both credential preferences, not the backing fields, so typed but
     * uncommitted text counts. It is false while either preference is missing. For example, access
     * key "AK" with an empty secret gives false, and the button is disabled.
     */
    protected val canSave: Boolean
        get() = usernamePref != null && passwordPref != null && ((usernamePref?.editText?.length!! > 0) && (passwordPref?.editText?.length!! > 0))

    /**
     * Called from the two credential setters, both text watchers and addSaveButton, so the button
     * follows every edit.
     */
    protected fun setSaveButtonState() {
        if (canSave) {
            enableCommandButton()
        } else {
            disableCommandButton()
        }
    }

    /**
     * Runs on a new plain thread. It copies the backing fields into the configuration, encrypts
     * the secret, blanks protocol, server, targetFolder and pathHistory, marks the configuration
     * as configured and saves it. The listener is then called on that same background thread. When
     * serviceConfiguration is null, nothing is saved and the listener is never called.
     */
    protected fun storeSettings(listener: WasabiSettingsFragment.IStoreLoginListener?) {
        Thread {
            val sc = serviceConfiguration
            if (sc != null) {
                sc.directory = directory
                sc.username = accessKeyId
                sc.password = PhotoSyncApp.encrypt(secretAccessKey)
                sc.protocol = ""
                sc.server = ""
                sc.targetFolder = ""
                sc.pathHistory = ""
                sc.isConfigured = true
                sc.save()
                listener?.onStoreSuccess()
            }
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reuses the configuration already selected in PhotoSyncApp. Only when there is none is a
        // new one built with default values.
        this.serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        if (serviceConfiguration == null) {
            // The display name is the wasabi string plus the current service's configurationCount
            // + 1, read from the fragment's service property before the lookup below replaces it.
            // For example, with 2 configurations the name ends in " 3", and the argument after it
            // is 3 as well.
            this.serviceConfiguration = ServiceConfiguration(
                0,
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
                PhotoSyncApp.appContext.resources
                    .getString(R.string.wasabi) + " " + (service.configurationCount + 1),
                service.configurationCount + 1,
                "wasabi",
                0,
                "",
                "",
                "passive",
                "UTF-8"
            )


            // The new configuration is saved first and then added to the service found under
            // "wasabi", if there is one. It is registered in PhotoSyncApp so that later screens
            // pick up this same object instead of creating another.
            serviceConfiguration?.save()
            val service = AppPreferences.serviceWithName("wasabi")
            if (service != null) {
                this.service = service
            }
            this.service.configurations.add(serviceConfiguration)
            this.service.save()
            PhotoSyncApp.settingsServiceConfiguration = serviceConfiguration
        }

        // Seeds the backing fields from the configuration. A null username or directory becomes
        // "". These fields must be set before createPreferenceHierarchy, because addEntries copies
        // them into the inputs.
        accessKeyId = serviceConfiguration?.username ?: ""
        secretAccessKey = serviceConfiguration?.let { PhotoSyncApp.decrypt(it.password) } ?: ""
        directory = serviceConfiguration?.directory ?: ""

        // Must run after the configuration exists, because addEntries returns early without one.
        preferenceScreen = createPreferenceHierarchy()

        // Reacts only when the error dialog finishes with result code 10. It then moves focus back
        // to the access key field and reopens the keyboard on the UI scope.
        usernameErrorContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                // Return the focus to the access key field after the error dialog
                if (result.resultCode == 10) {
                    uiScope.launch {
                        usernamePref?.textInputEditText?.requestFocus()
                        usernamePref?.textInputEditText?.let { showSoftKeyboard(it) }
                    }
                }
            }
    }

    /**
     * Hides the command button this fragment showed before the base class tears down.
     */
    override fun onDestroy() {
        hideCommandButton()
        super.onDestroy()
    }

    /**
     * The base class asks for its custom button here; this screen supplies the connect button.
     */
    override fun addCustomButton() {
        addSaveButton()
    }

    /**
     * Adds a "connect" button that starts loginToClient, shows it, and sets its enabled state
     * right away. It is called again after a failed login, because loginToClient hides the button.
     */
    protected fun addSaveButton() {
        val title: String = resources.getString(R.string.connect)
        addCommandButtonWithTitle(title, object : View.OnClickListener {
            override fun onClick(v: View?) {
                loginToClient()
            }
        })
        showCommandButton()
        setSaveButtonState()
    }

    /**
     * Packs the title, the message, a cancel label and dialog type 2 into a bundle and launches
     * the dialog through usernameErrorContract. If the fragment has no activity, no dialog
     * appears.
     */
    protected fun setUsernameError(message: String) {
        val arguments: Bundle = Bundle()
        arguments.putString("ttitle", resourceTranslation(R.string.error))
        arguments.putString("tmessage", message)
        arguments.putString("tpositive", resourceTranslation(R.string.cancel))
        arguments.putInt("dialogtype", 2)
        activity?.let { startAlertDialogFor(it, usernameErrorContract, arguments) }
    }

    /**
     * Copies the current input text into the backing fields first, so the login uses what is on
     * screen even if no field has lost focus yet.
     */
    protected fun loginToClient() {
        usernamePref?.editText?.let { accessKeyId = it }
        passwordPref?.editText?.let { secretAccessKey = it }
        directoryPref?.editText?.let { directory = it }

        hideCommandButton()
        val loginMessage = resources.getString(R.string.connecting)
        showProgress(loginMessage)

        val sc = serviceConfiguration ?: return
        val attachedActivity = activity ?: return
        // The same four values go both into the client constructor and into checkLogin. The region
        // comes from the configuration's wasabiRegion().
        val wasabiRESTClient = WasabiRESTClient(accessKeyId, secretAccessKey, sc.wasabiRegion(), directory)
        wasabiRESTClient.checkLogin(
            accessKeyId,
            secretAccessKey,
            sc.wasabiRegion(),
            directory,
            object : WasabiRESTClient.ICheckLoginListener {
                // On success the settings are saved first. Once they are stored, a
                // SettingsActivity that is starting a transfer receives this configuration and
                // RESULT_OK before it closes; otherwise it only pops or closes. The cast assumes
                // the host is a SettingsActivity.
                override fun onLoginSuccess() {
                    hideProgress()
                    storeSettings(object : WasabiSettingsFragment.IStoreLoginListener {
                        override fun onStoreSuccess() {
                            if ((attachedActivity as SettingsActivity).isInitiatingTransfer()) {
                                attachedActivity.setCurrentServiceConfiguration(
                                    serviceConfiguration
                                )
                                attachedActivity.setResult(Activity.RESULT_OK)
                                attachedActivity.popOrClose()
                            } else {
                                attachedActivity.popOrClose()
                            }
                        }
                    })
                }

                // Failure handling moves to uiScope. There it brings the button back and shows
                // either the exception's localized message or the generic server-login error text.
                override fun onLoginFailure(e: java.lang.Exception) {
                    try {
                        uiScope.launch {
                            hideProgress()
                            addSaveButton()
                            val message: String =
                                e.localizedMessage ?: resources.getString(R.string.error_server_login)
                            setUsernameError(message)
                        }
                    } catch (ex: IllegalStateException) {
                        Log.e(
                            TAG,
                            "Activity was closed before connection returned a failure."
                        )
                    }
                }
            })
    }

    /**
     * Builds the screen only once and caches it in root; later calls return the cached screen
     * without rebuilding it. It returns null, without building, while there is no activity.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        if (root == null) {
            val activity: Activity? = activity
            if (activity == null) {
                return null
            }

            root = preferenceManager.createPreferenceScreen(activity)
            val screen: PreferenceScreen? = root
            if (screen != null) {
                addEntries(screen)
                populateSettings()
            }
        }

        return root
    }

    /**
     * Returns without changes unless both an activity and a configuration exist. removeAll clears
     * the screen first, so calling this again does not duplicate the entries.
     */
    protected override fun addEntries(screen: PreferenceScreen) {
        val activity: Activity? = activity
        if (activity == null) {
            return
        }

        val sc = serviceConfiguration ?: return

        screen.removeAll()

        val context: Context = activity

        usernamePref =
            CustomTextInputPreference(context)
        usernamePref!!.setTitle(R.string.access_key_id)
        // The title column takes 40% of the visible width. For example, 1080 px gives 432 px. The
        // other three rows use the same width so the columns line up.
        usernamePref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.40f).roundToInt()
        usernamePref?.hint = resources.getString(R.string.required)
        usernamePref?.editText = accessKeyId
        // Tapping anywhere on the row focuses the text field and shows the keyboard.
        usernamePref?.setOnClickClistener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                usernamePref?.textInputEditText?.requestFocus()
                usernamePref?.textInputEditText?.let { showSoftKeyboard(it) }
            }
        })
        // Losing focus commits the text to accessKeyId, whose setter re-checks the button. Gaining
        // focus puts the cursor after the stored value. If the stored value is longer than the
        // current text, for example stored "ABCD" with "AB" shown, setSelection(4) throws and the
        // exception is ignored. Focus gain also opens the keyboard.
        usernamePref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    val host = v as TextInputEditText?
                    accessKeyId = host?.text.toString()
                } else {
                    try {
                        val host = v as TextInputEditText?
                        host?.setSelection(accessKeyId.length)
                    } catch (e: IndexOutOfBoundsException) {
                    }
                    uiScope.launch { v?.let { showSoftKeyboard(it) } }
                }
            }
        })
        // Re-checks the button after every keystroke, since canSave reads the live text.
        usernamePref?.setTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                setSaveButtonState()
            }
        })
        // The Done action hides the keyboard and consumes the event. Any other action returns
        // false so the default handling still runs.
        usernamePref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(textView!!)
                    return true
                }
                return false
            }
        })
        usernamePref?.isFocusableInTouchMode = true
        usernamePref?.canRequestFocus = true
        usernamePref?.let { screen.addPreference(it) }

        passwordPref =
            CustomTextInputPreference(context)
        passwordPref!!.setTitle(R.string.secret_access_key)
        passwordPref?.hint = resources.getString(R.string.required)
        passwordPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.40f).roundToInt()
        // Masks the secret as a password. Unlike the access key field, gaining focus here does not
        // open the keyboard by itself.
        passwordPref?.isPasswordInput = true
        passwordPref?.editText = secretAccessKey
        passwordPref?.setTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                setSaveButtonState()
            }
        })
        passwordPref?.setOnClickClistener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                passwordPref?.textInputEditText?.requestFocus()
                passwordPref?.textInputEditText?.let { showSoftKeyboard(it) }
            }
        })
        // Same commit-on-blur and cursor-to-end rules as the access key field, applied to
        // secretAccessKey.
        passwordPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    var host = v as TextInputEditText?
                    secretAccessKey = host?.text.toString()
                } else {
                    try {
                        var host = v as TextInputEditText?
                        host?.setSelection(secretAccessKey.length)
                    } catch (e: IndexOutOfBoundsException) {
                    }
                }
            }
        })
        passwordPref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(textView!!)
                    return true
                }
                return false
            }
        })
        passwordPref?.isFocusableInTouchMode = true
        passwordPref?.let { screen.addPreference(it) }

        regionPref = Custom2ColumnPreference(context)
        regionPref!!.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.40f).roundToInt()
        regionPref?.setTitle(R.string.region)
        regionPref?.hasChildren = true
        // Opens the regions screen with the current region and region name, both read for the
        // configuration captured when the entries were built. On return, both values are saved, an
        // empty string replacing any missing one, and the row summary shows the new name.
        regionPref?.setOnClickClistener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                try {
                    val bundle = Bundle()
                    bundle.putString(
                        "region",
                        PhotoSyncPrefs.getStringPreference(sc, "region", "")
                    )
                    bundle.putString(
                        "region-name",
                        PhotoSyncPrefs.getStringPreference(sc, "region-name", "")
                    )

                    (activity as SettingsActivity).pushPreferenceFragmentWithClassname(
                        WasabiConnectionRegionsFragment::class.java.name,
                        bundle,
                        object : ReturnFromPreferenceFragmentListener {
                            override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
                                val region = bundle?.getString("region") ?: ""
                                val regionName = bundle?.getString("region-name") ?: ""
                                PhotoSyncPrefs.setPreference(sc, "region", region)
                                PhotoSyncPrefs.setPreference(
                                    sc,
                                    "region-name",
                                    regionName
                                )
                                regionPref?.setSummary(regionName)
                            }
                        })
                } catch (e: NullPointerException) {
                    val logger = Logger.getLogger(TAG)
                    logger
                        .error(
                            PhotoSyncApp.logInfo +
                                    PhotoSyncApp.getExceptionMessage(
                                        e,
                                        "Cannot open fragment WasabiConnectionRegionsFragment: "
                                    )
                        )
                }
            }
        })
        regionPref?.let { screen.addPreference(it) }

        // The directory input is optional, so it has no text watcher. It is committed only on
        // blur, in loginToClient and in onPause.
        directoryPref =
            CustomTextInputPreference(context)
        directoryPref!!.setTitle(R.string.directory)
        directoryPref?.hint = resources.getString(R.string.optional)
        directoryPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.40f).roundToInt()
        directoryPref?.editText = directory
        directoryPref?.setOnClickClistener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                directoryPref?.textInputEditText?.requestFocus()
                directoryPref?.textInputEditText?.let { showSoftKeyboard(it) }
            }
        })
        directoryPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    val host = v as TextInputEditText?
                    directory = host?.text.toString()
                } else {
                    try {
                        val host = v as TextInputEditText?
                        host?.setSelection(directory.length)
                    } catch (e: IndexOutOfBoundsException) {
                    }
                }
            }
        })
        directoryPref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
                if (i == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(textView!!)
                    return true
                }
                return false
            }
        })
        directoryPref?.isFocusableInTouchMode = true
        directoryPref?.let { screen.addPreference(it) }
    }

    /**
     * Has no body, so shared preference changes are ignored here.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * Sets the screen title, then refreshes the rows from the backing fields. The rows show
     * whatever onPause last saved.
     */
    override fun onResume() {
        super.onResume()

        setActionBar(resourceTranslation(R.string.wasabi_settings), true, false)
        populateSettings()
    }

    /**
     * Saves the current input text into the backing fields before pausing, so onResume can put it
     * back through populateSettings.
     */
    override fun onPause() {
        usernamePref?.editText?.let { accessKeyId = it }
        passwordPref?.editText?.let { secretAccessKey = it }
        directoryPref?.editText?.let { directory = it }
        super.onPause()
    }

    /**
     * Writes the backing fields back into the three text inputs through setEditTextWhenNotFocused.
     * The region row is refreshed from the stored preferences.
     */
    override fun populateSettings() {
        usernamePref?.setEditTextWhenNotFocused(accessKeyId)
        passwordPref?.setEditTextWhenNotFocused(secretAccessKey)
        val sc = serviceConfiguration
        if (sc != null) {
            PhotoSyncPrefs.getStringPreference(sc, "region", "")
            // Only the region name is shown; an empty string leaves the summary blank.
            val regionName = PhotoSyncPrefs.getStringPreference(sc, "region-name", "")
            regionPref?.setSummary(regionName)
        }
        directoryPref?.setEditTextWhenNotFocused(directory)
    }
}
