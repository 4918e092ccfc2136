/*
 * Lets the user enter a Backblaze application key ID, application key and optional directory,
 * checks them against the server and saves them into a service configuration. onCreate reuses the
 * configuration held in PhotoSyncApp or creates and registers a new one, loads its stored values
 * into three backing fields and builds a screen of three text inputs. Focus-loss and text-change
 * listeners copy input into those fields and keep the connect button enabled only while both key
 * inputs hold text. Pressing connect runs loginToClient, which asks BackblazeRESTClient to
 * authorize. On success, storeSettings writes the values and returned authorization data on a
 * background thread, and the activity then either starts a transfer or closes the screen; a
 * failure restores the button and shows an error dialog.
 */
package com.elsavo.photosync.services.backblaze

import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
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
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Uses the serviceConfiguration, service and uiScope members and the command-button and progress
 * helpers inherited from ServiceSettingsFragment.
 */
class BackblazeConnectionFragment : ServiceSettingsFragment(), OnSharedPreferenceChangeListener
{
    // Input rows for the key ID, key and directory; each stays null until addEntries builds it, so
    // later uses either check for null or run after addEntries.
    protected var usernamePref : CustomTextInputPreference? = null
    protected var passwordPref : CustomTextInputPreference? = null
    protected var directoryPref : CustomTextInputPreference? = null

    // Setting the key ID re-evaluates the connect button on uiScope, so assignments from focus
    // listeners or loginToClient keep the button in step; before addEntries runs, canSave is false
    // and the button is disabled.
    protected var applicationKeyId = ""
        set(value)
        {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }

    // Holds the key as entered; onCreate fills it by decrypting the stored value and storeSettings
    // encrypts it again when writing to the configuration.
    protected var applicationKey = ""
        set(value)
        {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }

    // Unlike the two keys, changing the directory does not touch the button, because canSave
    // ignores the directory.
    protected var directory = ""

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        this.serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration

        // With no configuration handed over, a new one is created whose display name suffix and
        // following number are the current configuration count plus one; with two existing
        // configurations both become 3, giving the localized Backblaze label followed by " 3".
        if (this.serviceConfiguration == null)
        {
            this.serviceConfiguration =  ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 443, "", "", "", false, "name_asc", "", "", "", "", "", PhotoSyncApp.appContext.resources.getString(R.string.backblaze) + " " + (this.service.getConfigurationCount() + 1), this.service.getConfigurationCount() + 1, "backblaze", 0, "", "", "passive", "UTF-8")
            this.serviceConfiguration?.save()

            // When a service is registered under "backblaze" it replaces the inherited one, so the
            // new configuration is added to that service's list and saved with it.
            var service = AppPreferences.serviceWithName("backblaze")
            if (service != null)
            {
                this.service = service
            }

            this.service.configurations.add(this.serviceConfiguration!!)
            this.service.save()

            // Publishing the new configuration means the null check above finds it next time, so a
            // recreated fragment does not create a second one.
            PhotoSyncApp.settingsServiceConfiguration = this.serviceConfiguration
        }

        // A missing configuration leaves all three fields empty.
        this.applicationKeyId = this.serviceConfiguration?.username ?: ""
        this.applicationKey = this.serviceConfiguration?.let { PhotoSyncApp.decrypt(it.password) } ?: ""
        this.directory = this.serviceConfiguration?.directory ?: ""

        this.preferenceScreen = createPreferenceHierarchy()

        // Registered in onCreate because the activity result API needs registration before the
        // fragment starts; when the error dialog returns result code 10, focus returns to the key
        // ID input and the keyboard opens.
        this.usernameErrorContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { result ->
            if (result.resultCode == 10)
            {
                uiScope.launch {
                    usernamePref?.textInputEditText?.requestFocus()
                    usernamePref?.textInputEditText?.let {
                        showSoftKeyboard(it)
                    }
                }
            }
        }
    }

    // Reads the inputs' current text rather than the backing fields, so the answer follows typing
    // as it happens; a filled key ID with an empty key gives false.
    protected val canSave: Boolean
        get()
        {
            return usernamePref != null && passwordPref != null && usernamePref!!.editText.length > 0 && passwordPref!!.editText.length > 0
        }

    protected fun setSaveButtonState()
    {
        if (canSave)
        {
            enableCommandButton()
        }
        else
        {
            disableCommandButton()
        }
    }

    // Copies the backing fields into the configuration, blanks the protocol, server, target folder
    // and path history, marks it configured and stores the authorization values as
    // per-configuration preferences before saving. Runs on a new thread, so the listener is called
    // off the main thread and callers must move UI work onto uiScope.
    protected fun storeSettings(authdata: B2Authorization, listener: BackblazeSettingsFragment.IStoreLoginListener?)
    {
        Thread ({
            if (this.serviceConfiguration != null)
            {
                this.serviceConfiguration!!.directory = this.directory
                this.serviceConfiguration!!.username = this.applicationKeyId
                this.serviceConfiguration!!.password = PhotoSyncApp.encrypt(this.applicationKey)
                this.serviceConfiguration!!.protocol = ""
                this.serviceConfiguration!!.server = ""
                this.serviceConfiguration!!.targetFolder = ""
                this.serviceConfiguration!!.pathHistory = ""
                this.serviceConfiguration!!.isConfigured = true

                if (authdata != null)
                {
                    PhotoSyncPrefs.setPreference(this.serviceConfiguration!!, "accountId", authdata.accountId)
                    PhotoSyncPrefs.setPreference(this.serviceConfiguration!!, "apiUrl", authdata.apiUrl)
                    PhotoSyncPrefs.setPreference(this.serviceConfiguration!!, "authorizationToken", authdata.authorizationToken)
                    PhotoSyncPrefs.setPreference(this.serviceConfiguration!!, "downloadUrl", authdata.downloadUrl)
                    PhotoSyncPrefs.setPreference(this.serviceConfiguration!!, "absoluteMinimumPartSize", authdata.absoluteMinimumPartSize)
                    PhotoSyncPrefs.setPreference(this.serviceConfiguration!!, "recommendedPartSize", authdata.recommendedPartSize)
                    // Date().getTime() is epoch milliseconds, so a token stored at 1,000,000 gets
                    // validUntil 1,000,000 + 3,600,000 = 4,600,000.
                    PhotoSyncPrefs.setPreference(this.serviceConfiguration!!, "validUntil", Date().getTime() + 3600 * 1000) // Store that the token is valid for 60 minutes
                }

                this.serviceConfiguration!!.save()

                // Called only after save returns, so the listener can rely on the configuration
                // being persisted; with no configuration nothing is saved and the listener is not
                // called.
                listener?.onStoreSuccess()
            }
        }).start()
    }

    // The command button is hidden before the base class tears down.
    override fun onDestroy()
    {
        this.hideCommandButton()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun addCustomButton()
    {
        addSaveButton()
    }

    // Adds a button titled with the connect string that runs loginToClient, shows it, then sets
    // its enabled state from canSave, so empty keys leave it visible but disabled.
    protected fun addSaveButton()
    {
        val title = resources.getString(R.string.connect)
        this.addCommandButtonWithTitle(title) {
            loginToClient()
        }
        this.showCommandButton()

        setSaveButtonState()
    }

    // Packs the title, message and cancel label into a Bundle for startAlertDialogFor and launches
    // the dialog through usernameErrorContract, whose callback in onCreate handles the result.
    protected fun setUsernameError(message: String)
    {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.error.resourceTranslation())
        bundle.putString("tmessage", message)
        bundle.putString("tpositive", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 2)

        this.activity?.startAlertDialogFor(this.usernameErrorContract, bundle)
    }

    // Reads each input's current text first, because the backing fields only update on focus loss
    // and the user may press connect while still typing.
    protected fun loginToClient()
    {
        this.usernamePref?.let {
            this.applicationKeyId = it.editText
        }
        this.passwordPref?.let {
            this.applicationKey = it.editText
        }
        this.directoryPref?.let {
            this.directory = it.editText
        }

        // Hiding the button while progress shows keeps the login from being started twice; the
        // failure path rebuilds the button.
        hideCommandButton()

        val msg = resources.getString(R.string.connecting)
        showProgress(msg)
        if (this.serviceConfiguration != null)
        {
            this.activity?.let {
                // The activity captured here as it is later cast to SettingsActivity when storing
                // completes.
                val client = BackblazeRESTClient(this.applicationKeyId, this.applicationKey, this.directory)
                client.checkLogin(this.applicationKeyId, this.applicationKey, this.directory, object: BackblazeRESTClient.IB2AuthorizationListener {
                    override fun onAuthorizationSuccess(result: B2Authorization)
                    {
                        hideProgress()
                        storeSettings(result, object: BackblazeSettingsFragment.IStoreLoginListener {
                            override fun onStoreSuccess()
                            {
                                // isInitiatingTransfer picks the next step: make this
                                // configuration current and start the transfer, or else
                                // popOrClose; both run on uiScope because this listener is called
                                // on storeSettings' background thread.
                                if ((it as SettingsActivity).isInitiatingTransfer())
                                {
                                    uiScope.launch {
                                        it?.let { settingsActivity ->
                                            settingsActivity.setCurrentServiceConfiguration(serviceConfiguration)
                                            settingsActivity.startTransfer()
                                        }
                                    }
                                }
                                else
                                {
                                    uiScope.launch {
                                        (it as SettingsActivity)?.popOrClose()
                                    }
                                }
                            }
                        })
                    }

                    // Removes the progress, rebuilds the connect button and shows the exception's
                    // localized message, or the generic login error string when that message is
                    // null, in the error dialog.
                    override fun onAuthorizationFailure(e: java.lang.Exception)
                    {
                        uiScope.launch {
                            try
                            {
                                hideProgress()

                                addSaveButton()

                                val message = e.localizedMessage ?: resources.getString(R.string.error_server_login)
                                setUsernameError(message)
                            }
                            catch (ex: IllegalStateException)
                            {
                                // Reaching resources or the activity after the fragment is
                                // detached throws IllegalStateException, which is logged here.
                                Log.e(TAG, "Activity was closed before connection returned a failure.")
                            }
                        }
                    }
                })
            }
        }
    }

    // Builds the screen once and afterwards returns the cached root; without an attached activity
    // root stays null and null is returned, so a later call can still build it.
    protected fun createPreferenceHierarchy(): PreferenceScreen?
    {
        if (root == null)
        {
            (this.activity)?.let {
                root = preferenceManager.createPreferenceScreen(it)
                if (root != null)
                {
                    addEntries(root!!)
                    populateSettings()
                }
            }
        }
        return root
    }

    // Builds the inputs only when both an activity and a configuration exist; otherwise the screen
    // is left unchanged and the input fields stay null.
    override fun addEntries(screen: PreferenceScreen)
    {
        val activity = this.activity
        if (activity != null && serviceConfiguration != null)
        {
            // Clearing first keeps a repeated call from adding the inputs twice.
            screen.removeAll()

            usernamePref = CustomTextInputPreference(activity).apply {
                setTitle(R.string.application_key_id)
            }
            // Titles take 40% of the visible width, rounded, so a 1080 px width gives a 432 px
            // title column.
            usernamePref!!.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt().toInt()
            usernamePref!!.hint = resources.getString(R.string.required)
            usernamePref!!.editText = this.applicationKeyId

            // Tapping the row moves focus to its text input and opens the keyboard.
            usernamePref!!.setOnClickClistener {
                usernamePref?.textInputEditText?.requestFocus()
                usernamePref?.textInputEditText?.let {
                    showSoftKeyboard(it)
                }
            }
            // Losing focus copies the typed text into applicationKeyId, whose setter re-evaluates
            // the button. Gaining focus puts the cursor after the stored value's length; if that
            // exceeds the input's text length, setSelection throws IndexOutOfBoundsException,
            // which is ignored.
            usernamePref!!.setOnFocusChangeListener(object: View.OnFocusChangeListener
            {
                override fun onFocusChange(v: View, hasFocus: Boolean)
                {
                    if (!hasFocus)
                    {
                        val editText = v as TextInputEditText?
                        applicationKeyId = editText?.text.toString()
                    }
                    else
                    {
                        try
                        {
                            val editText = v as TextInputEditText?
                            if (editText != null)
                                editText.setSelection(applicationKeyId.length)
                        }
                        catch (e: IndexOutOfBoundsException)
                        {
                            // fail silenty
                        }

                        // Only the key ID input opens the keyboard on focus gain; the other two
                        // open it only on tap.
                        uiScope.launch {
                            if (v != null)
                            {
                                showSoftKeyboard(v)
                            }
                        }
                    }
                }
            })
            // Re-checks the button after each edit, so it turns on as soon as both keys have text.
            usernamePref!!.setTextChangeListener(object: TextWatcher
            {
                override fun afterTextChanged(s: Editable?)
                {
                    setSaveButtonState()
                }

                override fun beforeTextChanged(s: CharSequence?,  start: Int, count: Int, after: Int)
                {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
                {

                }
            })
            // The Done action closes the keyboard and consumes the event; other actions return
            // false and get default handling.
            usernamePref!!.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    hideSoftKeyboard(v!!)
                    true
                } else
                {
                    false
                }
            }
            usernamePref!!.isFocusableInTouchMode = true
            usernamePref!!.canRequestFocus = true
            screen.addPreference(usernamePref!!)

            passwordPref = CustomTextInputPreference(activity).apply {
                setTitle(R.string.application_key)
            }
            passwordPref!!.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt().toInt()
            passwordPref!!.hint = resources.getString(R.string.required)
            // Masks the key as it is typed.
            passwordPref!!.isPasswordInput = true
            passwordPref!!.editText = this.applicationKey
            passwordPref!!.setTextChangeListener(object: TextWatcher
            {
                override fun afterTextChanged(s: Editable?)
                {
                    setSaveButtonState()
                }

                override fun beforeTextChanged(s: CharSequence?,  start: Int, count: Int, after: Int)
                {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
                {

                }
            })
            passwordPref!!.setOnClickClistener {
                passwordPref?.textInputEditText?.requestFocus()
                passwordPref?.textInputEditText?.let {
                    showSoftKeyboard(it)
                }
            }
            // Same focus handling as the key ID input, but the text goes to applicationKey and the
            // keyboard is not opened on focus gain.
            passwordPref!!.setOnFocusChangeListener(object: View.OnFocusChangeListener
            {
                override fun onFocusChange(v: View, hasFocus: Boolean)
                {
                    if (!hasFocus)
                    {
                        val editText = v as TextInputEditText?
                        applicationKey = editText?.text.toString()
                    }
                    else
                    {
                        try
                        {
                            val editText = v as TextInputEditText?
                            if (editText != null)
                                editText.setSelection(applicationKey.length)
                        }
                        catch (e: IndexOutOfBoundsException)
                        {
                            // fail silenty
                        }
                    }
                }
            })
            passwordPref!!.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    hideSoftKeyboard(v!!)
                    true
                } else
                {
                    false
                }
            }
            passwordPref!!.isFocusableInTouchMode = true
            screen.addPreference(passwordPref!!)

            // The directory row follows the same pattern but is marked optional and has no
            // text-change listener, since canSave ignores it.
            directoryPref = CustomTextInputPreference(activity).apply {
                setTitle(R.string.directory)
            }
            directoryPref!!.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt().toInt()
            directoryPref!!.editText = this.directory
            directoryPref!!.hint = resources.getString(R.string.optional)
            directoryPref!!.setOnClickClistener {
                directoryPref?.textInputEditText?.requestFocus()
                directoryPref?.textInputEditText?.let {
                    showSoftKeyboard(it)
                }
            }
            directoryPref!!.setOnFocusChangeListener(object: View.OnFocusChangeListener
            {
                override fun onFocusChange(v: View, hasFocus: Boolean)
                {
                    if (!hasFocus)
                    {
                        val editText = v as TextInputEditText?
                        directory = editText?.text.toString()
                    }
                    else
                    {
                        try
                        {
                            val editText = v as TextInputEditText?
                            if (editText != null)
                                editText.setSelection(directory.length)
                        }
                        catch (e: IndexOutOfBoundsException)
                        {
                            // fail silenty
                        }
                    }
                }
            })
            directoryPref!!.setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    hideSoftKeyboard(v!!)
                    true
                } else
                {
                    false
                }
            }
            directoryPref!!.isFocusableInTouchMode = true
            screen.addPreference(directoryPref!!)
        }
    }

    // Each time the screen returns to the foreground, refreshes the action bar title and writes
    // the backing fields back into the inputs.
    override fun onResume()
    {
        super.onResume()

        this.setActionBar(R.string.backblaze_settings.resourceTranslation(), true, false)
        this.populateSettings()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?)
    {

    }

    // Passes each stored value to its input's setEditTextWhenNotFocused; inputs not yet built are
    // skipped.
    override fun populateSettings()
    {
        this.usernamePref?.setEditTextWhenNotFocused(applicationKeyId)
        this.passwordPref?.setEditTextWhenNotFocused(applicationKey)
        this.directoryPref?.setEditTextWhenNotFocused(directory)
    }

    companion object
    {
        val TAG = "BackblazeConnectionFragment"
    }

    // Assigned in onCreate; reading it before then, as setUsernameError does, throws
    // UninitializedPropertyAccessException.
    lateinit var usernameErrorContract: ActivityResultLauncher<Intent>
}
