/*
 * Shows a settings screen with login, password and optional directory rows for a TeraCLOUD service
 * configuration, and connects with what the user enters. onCreate reuses the configuration held by
 * PhotoSyncApp, or creates, saves and registers a new one. It then loads that configuration's
 * username, decrypted password and directory into plain fields, and the rows display those fields.
 * The connect button runs loginToClient, which copies the row texts into the fields and hands them
 * to TeraCLOUDRESTClient with a listener. Success writes the node, WebDAV path and credentials
 * into the configuration; failure restores the button and opens an error dialog, and closing that
 * dialog puts the focus back on the username row.
 */
package com.elsavo.photosync.services.teracloud

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.removeFirstPathComponent
import com.elsavo.extensions.removeLeadingSlashes
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import okhttp3.HttpUrl.Companion.toHttpUrl

class TeraCLOUDConnectionFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Both launchers are assigned in onCreate and must exist before setDirectoryError or
     * setUsernameError runs, otherwise the lateinit access throws. Each reacts only to result code
     * 10 from the dialog activity.
     */
    lateinit var directoryErrorContract: ActivityResultLauncher<Intent>
    lateinit var usernameErrorContract: ActivityResultLauncher<Intent>

    /**
     * Each assignment schedules a save-button refresh on uiScope instead of running it inline.
     * canSave does not read server or port, though.
     */
    protected var server: String = ""
        set(value) {
            field = value
            uiScope.launch { setSaveButtonState() }
        }
    protected var port: String = ""
        set(value) {
            field = value
            uiScope.launch { setSaveButtonState() }
        }
    /**
     * Working copies of what the rows show. password holds plain text here: it is decrypted in
     * onCreate and encrypted again in storeSettings. The rows' focus-loss listeners and
     * assignFieldContents keep these in step with the rows.
     */
    protected var username: String = ""
    protected var password: String = ""
    protected var directory: String = ""

    protected var usernamePref: CustomTextInputPreference? = null
    protected var passwordPref: CustomTextInputPreference? = null
    protected var directoryPref: CustomTextInputPreference? = null

    /**
     * False until addEntries has created the rows. After that it needs non-empty login and
     * password texts; the directory is optional and never checked.
     */
    protected val canSave: Boolean
        get() {
            return (usernamePref != null && passwordPref != null &&
                    usernamePref?.editText?.isNotEmpty() == true && passwordPref?.editText?.isNotEmpty() == true)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuse the configuration already selected in PhotoSyncApp. A new one is built only when
        // none is set.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()

        if (serviceConfiguration == null) {
            // Name and index both come from the service's configuration count. With two existing
            // configurations, the name is the translated teracloud string followed by " 3" and the
            // index is 3. This throws if service is null.
            val name = PhotoSyncApp.getAppContext().resources.getString(R.string.teracloud) + " " + (service!!.getConfigurationCount() + 1)
            // Positional defaults include port 443, the string https, the generated name and the
            // index count + 1; username, password and directory start empty.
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
                true,
                "name_asc",
                "",
                "",
                "",
                "",
                "",
                name,
                service!!.getConfigurationCount() + 1,
                "https",
                0,
                "",
                "",
                "",
                ""
            )
            // Saved first, then attached to the stored teracloud service when one exists, or else
            // to the current service. It is then registered with PhotoSyncApp as the value read at
            // the top of this method.
            serviceConfiguration?.save()
            val existingService = AppPreferences.serviceWithName("teracloud")
            if (existingService != null) {
                service = existingService
            }
            service.configurations.add(serviceConfiguration)
            service.save()
            PhotoSyncApp.setSettingsServiceConfiguration(serviceConfiguration)
        }
        username = serviceConfiguration?.username ?: ""
        // The stored password is encrypted, so it is decrypted for display. A null configuration
        // leaves it empty.
        password = serviceConfiguration?.let { PhotoSyncApp.decrypt(it.password) } ?: ""
        directory = serviceConfiguration?.directory ?: ""
        // storeSettings saves the WebDAV URL path joined with the user's directory. Here the
        // leading slashes and the first path component are removed, so the row shows only the part
        // the user typed. An empty directory is left as it is.
        if (directory.isNotEmpty()) {
            directory = directory.removeLeadingSlashes().removeFirstPathComponent()
        }
        // Must come after the fields are loaded, because addEntries and populateSettings copy them
        // into the rows.
        setPreferenceScreen(createPreferenceHierarchy())

        val fragment = this
        // AndroidX requires result launchers to be registered before the fragment is started,
        // which is why this happens in onCreate. Any result code other than 10 is ignored.
        directoryErrorContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == 10) {
                uiScope.launch {
                    onDirectoryResult(fragment)
                }
            }
        }
        usernameErrorContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == 10) {
                uiScope.launch {
                    onUsernameResult(fragment)
                }
            }
        }
    }

    /**
     * Called from the server and port setters, from the login and password text watchers, and from
     * addSaveButton.
     */
    protected fun setSaveButtonState() {
        if (canSave) {
            enableCommandButton()
        } else {
            disableCommandButton()
        }
    }

    /**
     * Runs on defaultScope and overwrites the connection settings with fixed values: port 443 with
     * SSL, server set to the node (or empty), and directory set to the WebDAV URL's encoded path
     * joined with the user's directory. It also clears the target folder and path history and
     * marks the configuration as configured. The listener is called on the same background
     * coroutine, and only after save. If serviceConfiguration is null, nothing is stored and the
     * listener is never called.
     */
    protected fun storeSettings(userInfo: UserInfo, listener: StoreLoginListener) {
        defaultScope.launch {
            val config = serviceConfiguration
            if (config != null) {
                config.targetFolder = ""
                config.username = username
                config.password = PhotoSyncApp.encrypt(password)
                config.port = 443
                config.usessl = true
                config.server = userInfo.node ?: ""
                val webDAVUrl = userInfo.webDAVUrl
                // A null webDAVUrl gives an empty base path. A malformed one makes toHttpUrl throw
                // IllegalArgumentException, which ends the coroutine before anything is saved.
                val path = webDAVUrl?.toHttpUrl()?.encodedPath ?: ""
                config.directory = path.stringByAddingPathComponent(directory)
                config.pathHistory = ""
                config.isConfigured = true
                config.save()
                listener.onStoreSuccess()
            }
        }
    }

    /**
     * Notified once the configuration has been written.
     */
    interface StoreLoginListener {
        fun onStoreSuccess()
    }

    companion object {
        val TAG = "TeraCLOUDConnectionFragment"
    }

    /**
     * Removes the command button that addSaveButton showed before the fragment goes away.
     */
    override fun onDestroy() {
        hideCommandButton()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    //Adds the connect button
    override fun addCustomButton() {
        addSaveButton()
    }

    /**
     * The click starts a login. Also called again by reportUserInfoFailure, after the progress
     * view has replaced the button. The enabled state comes from canSave, so an empty login or
     * password leaves the button disabled.
     */
    protected fun addSaveButton() {
        val titleText = resources.getString(R.string.connect)
        addCommandButtonWithTitle(titleText, View.OnClickListener {
            loginToClient()
        })
        showCommandButton()

        setSaveButtonState()
    }

    /**
     * The bundle keys are read by startAlertDialogFor. The dialog's result goes to
     * usernameErrorContract, whose callback refocuses the username row on code 10. Nothing is
     * shown if the fragment has no activity.
     */
    protected fun setUsernameError(message: String) {
        val b = Bundle()
        b.putString("ttitle", R.string.error.resourceTranslation())
        b.putString("tmessage", message)
        b.putString("tpositive", R.string.cancel.resourceTranslation())
        b.putInt("dialogtype", 2)
        val activity = activity
        activity?.startAlertDialogFor(usernameErrorContract, b)
    }

    /**
     * Same dialog as setUsernameError, but its result returns through directoryErrorContract and
     * refocuses the directory row.
     */
    protected fun setDirectoryError(message: String) {
        val b = Bundle()
        b.putString("ttitle", R.string.error.resourceTranslation())
        b.putString("tmessage", message)
        b.putString("tpositive", R.string.cancel.resourceTranslation())
        b.putInt("dialogtype", 2)
        val activity = activity
        activity?.startAlertDialogFor(directoryErrorContract, b)
    }

    //This function must be called before we use the username, password or directory,
    //to ensure we are actually using the most recent values
    protected fun assignFieldContents() {
        // The focus listeners copy text only when a row loses focus, so text still being typed in
        // a focused row would otherwise be missed. A row that does not exist leaves its field
        // unchanged.
        usernamePref?.let { username = it.editText }
        passwordPref?.let { password = it.editText }
        directoryPref?.let { directory = it.editText }
    }

    /**
     * Order matters: the fields are refreshed before the client reads them, and the button is
     * hidden before the progress view appears, so the login cannot be started twice.
     */
    protected fun loginToClient() {
        assignFieldContents();
        hideCommandButton()
        val progressMessage = resources.getString(R.string.connecting)
        showProgress(progressMessage)

        if (serviceConfiguration != null) {
            val activity = activity
            if (activity != null) {

                val listener: TeraCLOUDRESTClient.UserInfoListener = object : TeraCLOUDRESTClient.UserInfoListener {
                    // Progress is hidden before the settings are stored. Storing continues in the
                    // background through storeSettings.
                    override fun onUserInfoSuccess(userinfo: UserInfo) {
                        hideProgress()
                        storeSettings(userinfo, StoreSuccessListener(activity, this@TeraCLOUDConnectionFragment))
                    }

                    override fun onUserInfoFailure(statusCode: Int, statusText: String?) {
                        // The failure is handled on uiScope because it touches views: it hides
                        // progress, restores the button and opens the dialog.
                        uiScope.launch {
                            reportUserInfoFailure(this@TeraCLOUDConnectionFragment, statusCode, statusText)
                        }
                    }
                }

                val client = TeraCLOUDRESTClient()
                client.loginToClient(username, password, directory, listener)
            }
        }
    }

    /**
     * The screen is built only once and cached in root, so later calls return the same rows. It
     * returns null while no activity is attached.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        if (root == null) {
            val activity = activity
            if (activity != null) {
                root = preferenceManager.createPreferenceScreen(activity)
                root?.let {
                    addEntries(it)
                    populateSettings()
                }
            }
        }
        return root
    }

    /**
     * Rebuilds all three rows from scratch. It does nothing unless both an activity and a
     * configuration exist. The rows take their initial text from the fields, so those must already
     * be loaded.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity
        if (activity != null && serviceConfiguration != null) {
            screen.removeAll()
            // Username field
            usernamePref = CustomTextInputPreference(activity)
            usernamePref?.setTitle(R.string.login)
            // The title column is 40% of the visible width. For example, 1080 px gives 432 px.
            usernamePref?.titleColumnWidth = (0.4f * PhotoSyncApp.visibleScreenWidthPx()).roundToInt()
            usernamePref?.hint = resources.getString(R.string.required)
            usernamePref?.editText = username
            // Tapping anywhere on the row moves the focus into its text box and opens the
            // keyboard.
            usernamePref?.setOnClickClistener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    usernamePref?.textInputEditText?.requestFocus()
                    usernamePref?.textInputEditText?.let { showSoftKeyboard(it) }
                }
            })
            usernamePref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    // On focus loss the row text is written back to the field. On focus gain the
                    // cursor goes to the end, using the field's length. That length can differ
                    // from the row text, which is why an out-of-range selection is caught.
                    if (!hasFocus) {
                        // Focus lost
                        username = (view as TextInputEditText?)?.text.toString()
                    } else {
                        // Focus gained
                        try {
                            (view as TextInputEditText?)?.setSelection(username.length)
                        } catch (e: IndexOutOfBoundsException) {
                            // Selection may be out of range; ignore
                        }
                        // Only the username row also reopens the keyboard when it gains focus, and
                        // it does this on uiScope.
                        uiScope.launch {
                            refreshUsernameFocus(view, this@TeraCLOUDConnectionFragment)
                        }
                    }
                }
            })
            usernamePref?.setTextChangeListener(UsernameTextWatcher())
            usernamePref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Done hides the keyboard and consumes the event. Any other action returns
                    // false, so the default handling still happens.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(textView!!)
                        return true
                    }
                    return false
                }
            })
            usernamePref?.setFocusableInTouchMode(true)
            usernamePref?.let { screen.addPreference(it) }

            // Password field
            passwordPref = CustomTextInputPreference(activity)
            passwordPref?.setTitle(R.string.password)
            passwordPref?.titleColumnWidth = (0.4f * PhotoSyncApp.visibleScreenWidthPx()).roundToInt()
            // Masks the typed characters.
            passwordPref?.setPasswordInput(true)
            passwordPref?.hint = resources.getString(R.string.required)
            passwordPref?.editText = password
            passwordPref?.setTextChangeListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                // Each password edit re-evaluates canSave, in the same way UsernameTextWatcher
                // does for the login.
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
            passwordPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    if (!hasFocus) {
                        // Focus lost
                        password = (view as TextInputEditText?)?.text.toString()
                    } else {
                        // Focus gained
                        try {
                            (view as TextInputEditText?)?.setSelection(password.length)
                        } catch (e: IndexOutOfBoundsException) {
                            // Selection may be out of range; ignore
                        }
                    }
                }
            })
            passwordPref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(textView!!);
                        return true;
                    }
                    return false;
                }
            })
            passwordPref?.setFocusableInTouchMode(true)
            passwordPref?.let { screen.addPreference(it) }

            // Directory field
            directoryPref = CustomTextInputPreference(activity)
            directoryPref?.setTitle(R.string.directory)
            directoryPref?.titleColumnWidth = (0.4f * PhotoSyncApp.visibleScreenWidthPx()).roundToInt()
            directoryPref?.editText = directory
            // Marked optional and not part of canSave; an empty directory means the WebDAV base
            // path is used as is in storeSettings.
            directoryPref?.hint = resources.getString(R.string.optional)
            directoryPref?.setOnClickClistener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    directoryPref?.textInputEditText?.requestFocus()
                    directoryPref?.textInputEditText?.let { showSoftKeyboard(it) }
                }
            })
            directoryPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    if (!hasFocus) {
                        // Focus lost
                        directory = (view as TextInputEditText?)?.text.toString()
                    } else {
                        // Focus gained
                        try {
                            (view as TextInputEditText?)?.setSelection(directory.length)
                        } catch (e: IndexOutOfBoundsException) {
                            // Selection may be out of range; ignore
                        }
                    }
                }
            })
            directoryPref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(textView!!);
                        return true;
                    }
                    return false;
                }
            })
            directoryPref?.setFocusableInTouchMode(true)
            directoryPref?.let { screen.addPreference(it) }
        }
    }

    /**
     * The rows are refilled from the fields every time the screen becomes visible again.
     */
    override fun onResume() {
        super.onResume()
        setActionBar(R.string.teracloud_settings.resourceTranslation(), true, true)
        populateSettings()
    }

    /**
     * Overwrites each row with its field. Text typed since the last focus change or
     * assignFieldContents is replaced.
     */
    override fun populateSettings() {
        usernamePref?.editText = username
        passwordPref?.editText = password
        directoryPref?.editText = directory
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    /**
     * The directory error dialog was closed: the directory field gets the focus again.
     */
    private fun onDirectoryResult(fragment: TeraCLOUDConnectionFragment) {
        // Runs on uiScope after the directory error dialog returns code 10.
        fragment.directoryPref?.textInputEditText?.requestFocus()
        fragment.directoryPref?.textInputEditText?.let { fragment.showSoftKeyboard(it) }
    }

    /**
     * The username error dialog was closed: the username field gets the focus again.
     */
    private fun onUsernameResult(fragment: TeraCLOUDConnectionFragment) {
        // Runs on uiScope after the username error dialog returns code 10.
        fragment.usernamePref?.textInputEditText?.requestFocus()
        fragment.usernamePref?.textInputEditText?.let { fragment.showSoftKeyboard(it) }
    }

    /**
     * A failed login brings the connect button back and shows the reason on the username field.
     */
    private fun reportUserInfoFailure(fragment: TeraCLOUDConnectionFragment, statusCode: Int, statusText: String?) {
        fragment.hideProgress()
        // the progress view took the button's place in the action bar: add it again
        fragment.addSaveButton()
        // Uses the server's status text when there is one. For example, status 401 with a null or
        // empty text shows "Error 401".
        fragment.setUsernameError(if (statusText.isNullOrEmpty()) "Error $statusCode" else statusText)
    }

    private fun refreshUsernameFocus(view: View?, fragment: TeraCLOUDConnectionFragment) {
        // Called when the username row gains focus. With a null view nothing happens.
        view?.let { fragment.showSoftKeyboard(it) }
    }

    /**
     * Each username edit re-evaluates whether the connect button may be enabled.
     */
    private inner class UsernameTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        /**
         * Fires after every change to the login text, so the button follows each edit.
         */
        override fun afterTextChanged(s: Editable?) {
            setSaveButtonState()
        }
    }
}
