/*
 * Shows and saves the FTP server settings of one service configuration as a preference screen with
 * a save button. onCreate reads the switch state, port, login, password and directory from
 * PhotoSyncApp.settingsServiceConfiguration into fields of the fragment. addEntries then builds
 * the switch and, only while the switch is on, four text inputs. Those fields are the working
 * copy: focus loss and assignFieldContents copy input into them, and populateSettings copies them
 * back after each rebuild. Nothing reaches the configuration until the save button passes
 * validation, and a switch toggle is picked up by the shared preference listener, which rebuilds
 * the screen.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Listens to shared preference changes only to notice the FTP server switch; the text inputs are
 * never read back from shared preferences, only from the views.
 */
class ServiceSettingsFTPServerFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Decides whether addEntries adds the four text inputs and whether saveConfiguration requires
     * login and password; it is set from the stored configuration in onCreate and from the switch
     * in onSharedPreferenceChanged.
     */
    private var isFTPServer = false
    /**
     * Kept as text so that whatever was typed, even "abc", survives rebuilds until
     * saveConfiguration converts and checks it; without a configuration it starts as "2121".
     */
    protected var port = ""
    protected var username = ""
    protected var password = ""
    protected var directory = ""

    /**
     * These four stay null until addEntries runs with the switch on, and each rebuild replaces
     * them with new objects, so code holding an older reference no longer talks to what is on
     * screen.
     */
    private var usernamePref: CustomTextInputPreference? = null
    private var passwordPref: CustomTextInputPreference? = null
    private var portPref: CustomTextInputPreference? = null
    private var directoryPref: CustomTextInputPreference? = null
    /**
     * Used by callOnResume for the action bar; onCreate replaces it with the "title" argument when
     * one was passed, otherwise it keeps this translated default.
     */
    var actionbarTitle = R.string.ftp_server_configuration.resourceTranslation()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every read and write in this fragment goes through this configuration; when it is null,
        // addEntries, populateSettings and the save step all do nothing.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        arguments?.let {
            actionbarTitle = it.getString("title", actionbarTitle)
        }
        // Each value falls back to its default when there is no configuration: the switch off,
        // port "2121", and empty login, password and directory.
        isFTPServer = serviceConfiguration?.let { PhotoSyncPrefs.getBooleanPreference(it, "PREF_KEY_SERVICE_FTP_SERVER", false) } ?: false
        port = serviceConfiguration?.let { PhotoSyncPrefs.getIntPreference(it, "PREF_KEY_SERVICE_FTP_SERVER_PORT", 2121).toString() } ?: "2121"
        username = serviceConfiguration?.let { PhotoSyncPrefs.getStringPreference(it, "PREF_KEY_SERVICE_FTP_SERVER_USERNAME", "") }.orEmpty()
        password = serviceConfiguration?.let { PhotoSyncPrefs.getStringPreference(it, "PREF_KEY_SERVICE_FTP_SERVER_PASSWORD", "") }.orEmpty()
        directory = serviceConfiguration?.let { PhotoSyncPrefs.getStringPreference(it, "PREF_KEY_SERVICE_FTP_SERVER_DIRECTORY", "") }.orEmpty()
        // Must come after the fields above are filled, because addEntries reads isFTPServer and
        // copies username, password, port and directory into the inputs.
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * Gives back null when the fragment has no activity yet, since root is then never created;
     * otherwise a fresh screen filled by addEntries.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let { screen ->
                addEntries(screen)
            }
        }
        return root
    }

    /**
     * Rebuilds the whole screen from scratch, so it can be called again on resume, on return to
     * the top of the back stack and after a switch toggle.
     */
    override fun addEntries(screen: PreferenceScreen) {
        var pref: Preference
        activity?.let {
            serviceConfiguration?.let { serviceConfig ->
                screen.removeAll()
                pref = CustomSwitchPreference(it).apply {
                    key = customizeKey("PREF_KEY_SERVICE_FTP_SERVER")
                    setDefault(false)
                    setTitle(R.string.ftp_server)
                    // This reads the stored configuration, not isFTPServer, so right after a
                    // toggle it can disagree with the field until populateSettings sets isChecked
                    // from isFTPServer.
                    isChecked = PhotoSyncPrefs.getBooleanPreference(serviceConfig, "PREF_KEY_SERVICE_FTP_SERVER", false)
                }
                screen.addPreference(pref)

                // Only with the switch on are the login, password, port and directory inputs
                // created; with it off the four pref fields keep their old objects, which are no
                // longer on the screen.
                if (isFTPServer) {
                    usernamePref = CustomTextInputPreference(it).apply {
                        key = customizeKey("PREF_KEY_SERVICE_FTP_SERVER_USERNAME")
                    }
                    usernamePref?.setTitle(R.string.login)
                    // The title column takes 40% of the visible screen width, rounded: for 1080 px
                    // that is 432 px.
                    usernamePref?.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt())
                    usernamePref?.hint = resources.getString(R.string.required)
                    // Fills the input from the working copy, so text that was typed survives a
                    // rebuild.
                    usernamePref?.editText = username
                    usernamePref?.setOnClickClistener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            usernamePref?.textInputEditText?.requestFocus()
                            usernamePref?.textInputEditText?.let { editText ->
                                showSoftKeyboard(editText)
                            }
                        }
                    })
                    // Focus loss is the point where typing is copied into username; the other
                    // fields follow the same pattern.
                    usernamePref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                        override fun onFocusChange(v: View?, hasFocus: Boolean) {
                            if (!hasFocus) {
                                username = (v as TextInputEditText?)?.text.toString()
                            } else {
                                // The cursor goes to the end of the stored value, not of the
                                // current text; if the stored "admin" (5) is longer than the shown
                                // "ad", setSelection throws and the exception is ignored.
                                try {
                                    (v as TextInputEditText?)?.setSelection(username.length)
                                } catch (e: IndexOutOfBoundsException) {
                                }
                                uiScope.launch {
                                    v?.let { view -> showSoftKeyboard(view) }
                                }
                            }
                        }
                    })
                    usernamePref?.setTextChangeListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        }

                        override fun afterTextChanged(s: Editable?) {
                        }
                    })
                    // Done hides the keyboard and consumes the action; returning false for other
                    // actions leaves them to the default handling.
                    usernamePref?.setOnEditorActionListener { textView, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            hideSoftKeyboard(textView!!)
                            true
                        } else {
                            false
                        }
                    }
                    usernamePref?.setFocusableInTouchMode(true)
                    usernamePref?.let { screen.addPreference(it) }
                    passwordPref = CustomTextInputPreference(it).apply {
                        key = customizeKey("PREF_KEY_SERVICE_FTP_SERVER_PASSWORD")
                    }
                    passwordPref?.setTitle(R.string.password)
                    passwordPref?.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt())
                    // Marks the field as a password input.
                    passwordPref?.setPasswordInput(true)
                    passwordPref?.hint = resources.getString(R.string.required)
                    passwordPref?.editText = password
                    passwordPref?.setTextChangeListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        }

                        override fun afterTextChanged(s: Editable?) {
                        }
                    })
                    passwordPref?.setOnClickClistener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            passwordPref?.textInputEditText?.requestFocus()
                            passwordPref?.textInputEditText?.let { editText ->
                                showSoftKeyboard(editText)
                            }
                        }
                    })
                    passwordPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                        override fun onFocusChange(v: View?, hasFocus: Boolean) {
                            if (!hasFocus) {
                                // Unlike login and port, gaining focus here only moves the cursor
                                // and does not open the keyboard.
                                password = (v as TextInputEditText?)?.text.toString()
                            } else {
                                try {
                                    (v as TextInputEditText?)?.setSelection(password.length)
                                } catch (e: IndexOutOfBoundsException) {
                                }
                            }
                        }
                    })
                    passwordPref?.setOnEditorActionListener { textView, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            hideSoftKeyboard(textView!!)
                            true
                        } else {
                            false
                        }
                    }
                    passwordPref?.setFocusableInTouchMode(true)
                    passwordPref?.let { screen.addPreference(it) }
                    portPref = CustomTextInputPreference(it).apply {
                        setTitle(R.string.port)
                    }
                    portPref?.key = customizeKey("PREF_KEY_SERVICE_FTP_SERVER_PORT")
                    // Turns on numeric input for the port field; saveConfiguration still checks
                    // the text as a number.
                    portPref?.setNumericInput(true)
                    portPref?.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt())
                    portPref?.editText = port
                    portPref?.setShowTrailingIcon(false)
                    // Hides the trailing icon and sets its resource to 0.
                    portPref?.setTrailingIconResource(0)
                    portPref?.setOnClickClistener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            portPref?.textInputEditText?.requestFocus()
                            portPref?.textInputEditText?.let { editText ->
                                showSoftKeyboard(editText)
                            }
                        }
                    })
                    portPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                        override fun onFocusChange(v: View?, hasFocus: Boolean) {
                            if (!hasFocus) {
                                port = (v as TextInputEditText?)?.text.toString()
                            } else {
                                try {
                                    (v as TextInputEditText?)?.setSelection(port.length)
                                } catch (e: IndexOutOfBoundsException) {
                                }
                                uiScope.launch {
                                    v?.let { view -> showSoftKeyboard(view) }
                                }
                            }
                        }
                    })
                    portPref?.setTextChangeListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        }

                        override fun afterTextChanged(s: Editable?) {
                        }
                    })
                    portPref?.setOnEditorActionListener { textView, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            hideSoftKeyboard(textView!!)
                            true
                        } else {
                            false
                        }
                    }
                    portPref?.setFocusableInTouchMode(true)
                    portPref?.let { screen.addPreference(it) }
                    directoryPref = CustomTextInputPreference(it).apply {
                        key = customizeKey("PREF_KEY_SERVICE_FTP_SERVER_DIRECTORY")
                    }
                    directoryPref?.setTitle(R.string.directory)
                    // An empty directory shows "/" as a hint; the stored value stays empty.
                    directoryPref?.hint = "/"
                    directoryPref?.setTitleColumnWidth((PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt())
                    directoryPref?.editText = directory
                    directoryPref?.setOnClickClistener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            directoryPref?.textInputEditText?.requestFocus()
                            directoryPref?.textInputEditText?.let { editText ->
                                showSoftKeyboard(editText)
                            }
                        }
                    })
                    directoryPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                        override fun onFocusChange(v: View?, hasFocus: Boolean) {
                            if (!hasFocus) {
                                directory = (v as TextInputEditText?)?.text.toString()
                            } else {
                                try {
                                    (v as TextInputEditText?)?.setSelection(directory.length)
                                } catch (e: IndexOutOfBoundsException) {
                                }
                            }
                        }
                    })
                    directoryPref?.setOnEditorActionListener { textView, actionId, _ ->
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            hideSoftKeyboard(textView!!)
                            true
                        } else {
                            false
                        }
                    }
                    directoryPref?.setFocusableInTouchMode(true)
                    directoryPref?.let { screen.addPreference(it) }
                }
            }
        }
    }

    /**
     * The only button this screen adds is the save button.
     */
    override fun addCustomButton() {
        addSaveButton()
    }

    // Copies the current input field texts into the stored values.
    private fun assignFieldContents() {
        // Reading from the pref objects picks up text that was typed but never lost focus; with
        // the switch off the refs point at objects no longer on the screen, whose text is copied
        // all the same.
        portPref?.let {
            port = it.editText
        }
        usernamePref?.let {
            username = it.editText
        }
        passwordPref?.let {
            password = it.editText
        }
        directoryPref?.let {
            directory = it.editText
        }
    }

    /**
     * Runs on uiScope; marks the port input, focuses it and opens the keyboard, and does nothing
     * when the port input was never built.
     */
    protected fun setPortError(message: String) {
    	uiScope.launch {
    		portPref?.textInputEditText?.apply {
    			setError(message)
    			requestFocus()
    			showSoftKeyboard(this)
    		}
    	}
    }

    protected fun setLoginError(message: String) {
    	uiScope.launch {
    		usernamePref?.textInputEditText?.apply {
    			setError(message)
    			requestFocus()
    			showSoftKeyboard(this)
    		}
    	}
    }

    protected fun setPasswordError(message: String) {
    	uiScope.launch {
    		passwordPref?.textInputEditText?.apply {
    			setError(message)
    			requestFocus()
    			showSoftKeyboard(this)
    		}
    	}
    }

    /**
     * Validates in the order port, login, password. The first failure marks that field and returns
     * without saving anything. Login and password are checked only while the switch is on; checks
     * use the values from assignFieldContents.
     */
    private fun saveConfiguration() {
        assignFieldContents()
        // Ports outside 1 to 65535 are refused: "0" and "65536" fail the range check, "80a" fails
        // toInt, and "21" passes.
        if (port.isEmpty()) {
            val error = resources.getString(R.string.error_enter_valid_port)
            setPortError(error)
            return
        } else {
            try {
                val portNumber = port.toInt()
                if (portNumber <= 0 || portNumber >= 65536) {
                    val error = resources.getString(R.string.error_enter_valid_port)
                    setPortError(error)
                    return
                }
            } catch (e: NumberFormatException) {
                val error = resources.getString(R.string.error_enter_valid_port)
                setPortError(error)
                return
            }
            // Login and password are only required with the switch on; with it off, empty values
            // pass and are still written back.
            if (isFTPServer && username == "") {
                val error = resources.getString(R.string.error_enter_login)
                setLoginError(error)
                return
            } else if (isFTPServer && password == "") {
                val error = resources.getString(R.string.error_enter_password)
                setPasswordError(error)
                return
            }
        }
        // port.toInt() cannot fail here because every path that reaches this line has already
        // parsed it.
        serviceConfiguration?.apply {
            PhotoSyncPrefs.setPreference(this, "PREF_KEY_SERVICE_FTP_SERVER", isFTPServer)
            PhotoSyncPrefs.setPreference(this, "PREF_KEY_SERVICE_FTP_SERVER_USERNAME", this@ServiceSettingsFTPServerFragment.username)
            PhotoSyncPrefs.setPreference(this, "PREF_KEY_SERVICE_FTP_SERVER_PASSWORD", this@ServiceSettingsFTPServerFragment.password)
            PhotoSyncPrefs.setPreference(this, "PREF_KEY_SERVICE_FTP_SERVER_PORT", this@ServiceSettingsFTPServerFragment.port.toInt())
            PhotoSyncPrefs.setPreference(this, "PREF_KEY_SERVICE_FTP_SERVER_DIRECTORY", this@ServiceSettingsFTPServerFragment.directory)
            // Writes the configuration through save(); a failure above returns before this, so the
            // stored values never hold an invalid port.
            save()
        }
        // Leaves the screen only after saving, or right away if there is no configuration; the
        // activity is assumed to be a SettingsActivity.
        activity?.let {
            (it as SettingsActivity).popOrClose()
        }
    }

    protected fun addSaveButton() {
    	val title = resources.getString(R.string.save)
        // Each click runs the full validate-then-save path again.
        addCommandButtonWithTitle(title, object : View.OnClickListener {
            override fun onClick(v: View?) {
                saveConfiguration()
            }
        })
        // The button is shown and enabled at once, without waiting for valid input.
        showCommandButton()
        enableCommandButton()
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts listening for the switch toggle; onPause stops listening and onResume starts it
        // again.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    /**
     * Rebuilds the entries and refills them from the working copy, so values typed before leaving
     * the screen come back rather than the saved ones.
     */
    private fun callOnResume() {
        setActionBar(actionbarTitle, true, false)
        root?.let {
            addEntries(it)
        }
        populateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Refreshes only when this fragment is again the top of the back stack, for example after
        // a screen above it was closed.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    public override fun onResume() {
        super.onResume()
        callOnResume()
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    public override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Persists PhotoSyncPrefs whenever the fragment pauses, apart from the save button.
        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        try {
            serviceConfiguration?.let {
                key?.let {
                    findPreference<Preference>(key)
                    // Only the switch key, as changed by customizeKey, causes a rebuild; changes
                    // to any other key are ignored.
                    if (key == customizeKey("PREF_KEY_SERVICE_FTP_SERVER")) {
                        // The new switch state is read back from PhotoSyncPrefs, with false when
                        // no value is found.
                        PhotoSyncPrefs.getBoolPreference(key, false).let { newValue ->
                            isFTPServer = newValue
                            root?.let { screen ->
                                uiScope.launch {
                                    addEntries(screen)
                                    populateSettings()
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: NumberFormatException) {
        }
    }

    /**
     * Looks each preference up by its changed key, so only those on the current screen are
     * updated; with the switch off only the switch is found.
     */
    override fun populateSettings() {
        activity?.let {
            serviceConfiguration?.let {
                findPreference<CustomSwitchPreference>(customizeKey("PREF_KEY_SERVICE_FTP_SERVER"))?.isChecked = isFTPServer
                findPreference<CustomTextInputPreference>(customizeKey("PREF_KEY_SERVICE_FTP_SERVER_USERNAME"))?.editText = username
                findPreference<CustomTextInputPreference>(customizeKey("PREF_KEY_SERVICE_FTP_SERVER_PASSWORD"))?.editText = password
                findPreference<CustomTextInputPreference>(customizeKey("PREF_KEY_SERVICE_FTP_SERVER_PORT"))?.editText = port
                findPreference<CustomTextInputPreference>(customizeKey("PREF_KEY_SERVICE_FTP_SERVER_DIRECTORY"))?.editText = directory
            }
        }
    }

    companion object {
    }
}
