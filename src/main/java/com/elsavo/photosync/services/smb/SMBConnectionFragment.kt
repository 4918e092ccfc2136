/*
 * Lets the user enter and test the connection settings of an SMB server: host, login, password,
 * domain, share, port, protocol version and a MAC address for wake-on-LAN. onCreate takes the
 * shared configuration object, or creates and saves a new one if none is set, and copies its
 * values into string fields. It then builds a preference screen of input rows that read and write
 * those fields through focus, text and editor-action listeners. The Connect command button is
 * enabled only while the server and port rows hold text. Pressing it validates server and port,
 * logs in through SMBRESTClient on the network scope, and on success writes the fields back into
 * the configuration on a background thread. Choosing a share or a protocol version pushes a child
 * fragment, and the bundle it returns updates the fields and brings the button back.
 */
package com.elsavo.photosync.services.smb

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.extensions.isValidHostname
import com.elsavo.extensions.isValidIPAddress
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.networking.WakeOnLAN
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener
import com.elsavo.photosync.settings.views.Custom2ColumnPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import java.net.MalformedURLException
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

/**
 * Each value lives twice: the string fields hold the working value, and the rows show what is on
 * screen. Focus loss or assignFieldContents copies row text into the fields, and populateSettings
 * copies fields back into rows.
 */
class SMBConnectionFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener, ReturnFromPreferenceFragmentListener {
    companion object {
        /**
         * Used as the logger name when pushing a child fragment fails.
         */
        val TAG = "SMBConnectionFragment"
    }

    //region Member variables
    var serverPref: CustomTextInputPreference? = null
    /**
     * Every row is created in addEntries and stays null until the screen is built, so each access
     * goes through a safe call.
     */
    protected var usernamePref: CustomTextInputPreference? = null
    protected var domainPref: CustomTextInputPreference? = null
    protected var passwordPref: CustomTextInputPreference? = null
    protected var sharePref: CustomTextInputPreference? = null
    var portPref: CustomTextInputPreference? = null
    protected var versionPref: Custom2ColumnPreference? = null
    protected var macAddressPref: CustomTextInputPreference? = null

    /**
     * Any assignment, even from onCreate before the rows exist, queues setSaveButtonState on
     * uiScope instead of running it inline. The port field does the same; the other fields have
     * plain setters.
     */
    protected var server: String = ""
        get() = field
        set(v) {
            field = v
            uiScope.launch {
                setSaveButtonState()
            }
        }
    protected var username: String = ""
        get() = field
        set(v) {
            field = v
        }
    protected var password: String = ""
        get() = field
        set(v) {
            field = v
        }
    protected var share: String = ""
        get() = field
        set(v) {
            field = v
        }
    protected var port: String = ""
        get() = field
        set(v) {
            field = v
            uiScope.launch {
                setSaveButtonState()
            }
        }
    protected var macAddress: String = ""
        get() = field
        set(v) {
            field = v
        }
    /**
     * Holds a version key such as "automatic". It is read from the "smbversion" preference and
     * shown in populateSettings through translationForResourceName.
     */
    protected var smbVersion: String = ""
        get() = field
        set(v) {
            field = v
        }
    protected var domain: String = ""
        get() = field
        set(v) {
            field = v
        }

    //endregion

    //region Activity Result recipients
    lateinit var serverErrorContract : ActivityResultLauncher<Intent>
    /**
     * Both launchers are registered in onCreate. Each opens the error dialog for its own field, so
     * the dialog's result can move focus back to that row.
     */
    lateinit var portErrorContract : ActivityResultLauncher<Intent>
    //endregion

    protected val canSave: Boolean
        get() {
            // Reads the row widgets' text rather than the server and port fields, so it follows
            // unsaved typing. It is false until addEntries has created both rows.
            return serverPref != null && portPref != null &&
                    serverPref?.editText?.isNotEmpty() ?: false && portPref?.editText?.isNotEmpty()  ?: false
        }

    //region Lifecycle methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The configuration is shared through PhotoSyncApp.settingsServiceConfiguration, so an
        // existing one is edited in place rather than copied.
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration

        if (serviceConfiguration == null) {
            // The display name is the smb string resource followed by the configuration count plus
            // one, and that same number is also passed just after it. With two existing
            // configurations, both become 3.
            val smbServiceConfiguration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 445, "", "", "", false, "name_asc", "", "", "", "", "", PhotoSyncApp.appContext.resources.getString(R.string.smb)+" "+(service.getConfigurationCount()+1), (service.getConfigurationCount() + 1), "automatic", 0, "", "", "", "")
            serviceConfiguration = smbServiceConfiguration
            smbServiceConfiguration.save()
            // The count above came from the service held before this lookup. The lookup by the
            // name "smb" replaces service only when it returns non-null.
            AppPreferences.serviceWithName("smb")?.let {
                service = it
            }
            service.configurations.add(smbServiceConfiguration)
            service.save()
            // Publishing the new object means later creations of this screen edit it instead of
            // making another one.
            PhotoSyncApp.settingsServiceConfiguration = smbServiceConfiguration
        }

        server = serviceConfiguration?.server ?: ""
        username = serviceConfiguration?.username ?: ""
        // The password is kept encrypted in the configuration; it is decrypted here and encrypted
        // again in storeSettings. Domain, MAC and version are not configuration fields but
        // PhotoSyncPrefs entries keyed by the configuration, and the version falls back to
        // "automatic".
        password = serviceConfiguration?.password?.let { PhotoSyncApp.decrypt(it) } ?: ""
        domain = serviceConfiguration?.let { PhotoSyncPrefs.getStringPreference(it,"domain",  "") } ?: ""
        share = serviceConfiguration?.directory ?: ""
        port = serviceConfiguration?.port?.toString() ?: ""
        macAddress = serviceConfiguration?.let { PhotoSyncPrefs.getStringPreference(it, "MAC", "") } ?: ""
        smbVersion = serviceConfiguration?.let { PhotoSyncPrefs.getStringPreference(it,"smbversion", "automatic") } ?: "automatic"

        // This must run after the fields are set, because addEntries seeds every row from them.
        preferenceScreen = createPreferenceHierarchy()

        // AndroidX requires registerForActivityResult to be called before the fragment is started,
        // which is why it happens here. Only result code 10 moves focus back to the field; any
        // other code does nothing.
        serverErrorContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                result: ActivityResult ->
            if (result.resultCode == 10) {
                uiScope.launch {
                    serverPref?.textInputEditText?.requestFocus()
                }
            }
        }

        portErrorContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                result: ActivityResult ->
            if (result.resultCode == 10) {
                uiScope.launch {
                    portPref?.textInputEditText?.requestFocus()
                }
            }
        }
    }
    //endregion

    //region Helper methods
    protected fun setSaveButtonState() {
        if (canSave) {
            enableCommandButton()
        } else {
            disableCommandButton()
        }
    }

    protected fun storeSettings(listener: SMBSettingsFragment.StoreLoginListener?) {
        // Runs on a new thread so that save() stays off the calling thread. The listener is called
        // on that worker thread after the save, and not at all when serviceConfiguration is null.
        Thread {
            serviceConfiguration?.let {
                it.directory = share
                it.username = username
                it.password = PhotoSyncApp.encrypt(password)

                PhotoSyncPrefs.setPreference(it, "domain", domain)
                // toInt relies on the port having been checked. The only caller is onLoginSuccess,
                // which runs after loginToClient has validated the port.
                it.port = port.toInt()
                it.server = server
                // Target folder and path history are cleared on every store, so a saved connection
                // starts with no folder chosen.
                it.targetFolder = ""
                it.pathHistory =""
                it.isConfigured = true
                PhotoSyncPrefs.setPreference(it, "smbversion", smbVersion)

                // When WakeOnLAN.validMAC accepts the text, dashes become colons, so
                // "AA-BB-CC-DD-EE-FF" is stored as "AA:BB:CC:DD:EE:FF". Otherwise an empty MAC is
                // stored, which also erases any earlier value.
                if (WakeOnLAN.validMAC(macAddress))
                PhotoSyncPrefs.setPreference(it, "MAC", macAddress.replace("-", ":"))
                else
                    PhotoSyncPrefs.setPreference(it, "MAC", "")
                it.save()

                listener?.onStoreSuccess()
            }
        }.start()
    }
    //endregion

    //region Lifecycle methods (cont'd)
    override fun onDestroy() {
        hideCommandButton()
        super.onDestroy()
    }
    //endregion

    //region Command button methods
    override fun addCustomButton() {
        addSaveButton()
    }

    protected fun addSaveButton() {
        // Fragment.getResources throws IllegalStateException when the fragment is not attached to
        // a context. That case is swallowed, and no button is added.
        try {
            val buttonTitle = resources.getString(R.string.connect)
            addCommandButtonWithTitle(buttonTitle) { loginToClient() }
            showCommandButton()
            setSaveButtonState()
        } catch (ise: IllegalStateException) {}
    }
    //endregion

    //region Network Login context
    protected fun setServerError(message: String) {
        // Builds the bundle for the error dialog. setPortError builds the same bundle; only the
        // launcher differs, and the launcher decides which row gets focus back after result code
        // 10.
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.error.resourceTranslation())
        bundle.putString("tmessage", message)
        bundle.putString("tpositive", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 2)
        activity?.let { a -> a.startAlertDialogFor(serverErrorContract, bundle) }
    }

    protected fun setPortError(message: String) {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.error.resourceTranslation())
        bundle.putString("tmessage", message)
        bundle.putString("tpositive", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 2)
        activity?.let { a -> a.startAlertDialogFor(portErrorContract, bundle) }
    }

    private fun assignFieldContents() {
        // Fields are otherwise updated only on focus loss, so this must run before login and
        // before a child fragment is pushed. The server and port assignments also queue a button
        // update.
        serverPref?.let { server = it.editText }
        usernamePref?.let { username = it.editText }
        passwordPref?.let { password = it.editText }
        domainPref?.let { domain = it.editText }
        sharePref?.let { share = it.editText }
        portPref?.let { port = it.editText }
        macAddressPref?.let { macAddress = it.editText }
    }

    protected fun loginToClient() {
        assignFieldContents()
        // The server must pass the IP-address check or the hostname check. Each failed check here
        // opens an error dialog and returns before the button is hidden or anything is stored.
        if (! (server.isValidIPAddress() || server.isValidHostname())) {
            val errorMessage = resources.getString(R.string.error_no_address_or_hostname)
            setServerError(errorMessage)
            return
        }

        if (port.isEmpty()) {
            val errorMessage = resources.getString(R.string.error_no_port)
            setPortError(errorMessage)
            return
        }

        try {
            // Text that is not a number, such as "abc", throws NumberFormatException and gets the
            // same message as an empty port. A number such as 70000 gets the range message,
            // formatted with 1 and 65535.
            val portNumber = port.toInt()

            // Port numbers must lie between 1 and 65535
            if (portNumber <= 0 || portNumber >= 65536) {
                val errorMessage = String.format(resources.getString(R.string.error_port_number), 1, 65535)
                setPortError(errorMessage)
                return
            }
        } catch (e: NumberFormatException) {
            val errorMessage = resources.getString(R.string.error_no_port)
            setPortError(errorMessage)
            return
        }

        // Let's try to log in to the client asynchronously
        hideCommandButton()
        val message = resources.getString(R.string.connecting)
        showProgress(message)
        // The login is started only when both a configuration and an activity are present.
        serviceConfiguration?.let { config ->
            activity?.let { a ->
                var portNumber = 445
                // The port is parsed again in this scope. The default of 445 would apply only if
                // parsing failed, and the checks above have already returned for text that does
                // not parse.
                try {
                    portNumber = port.toInt()
                }
                catch (nfe: NumberFormatException) {}

                networkScope.launch {
                    // The client is built from the field values that assignFieldContents has just
                    // refreshed.
                    val client = SMBRESTClient(domain,
                        server,
                        portNumber,
                        username,
                        password,
                        share, smbVersion, -1)
                    client.login(object : SMBRESTClient.LoginListener {
                        override fun onLoginSuccess() {
                            // Settings are stored only after a successful login, with no listener,
                            // so nothing is called back after the save. Every view change in both
                            // callbacks goes through uiScope.
                            storeSettings(null)
                            uiScope.launch {
                                hideProgress()
                                showCommandButton()
                            }
                        }

                        override fun onLoginFailure(message: String) {
                            uiScope.launch {
                                hideProgress()
                                // the progress view took the button's place in the action bar: add it again
                                addSaveButton()
                                // The failure message is shown in the server error dialog, so
                                // result code 10 returns focus to the server row.
                                setServerError(message)
                            }
                        }
                    })
                }
            }
        }
    }

    //endregion

    //region Preference Hierarchy
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        // root is cached, so the screen is built only once and the same instance is returned
        // afterwards. The result is null while no activity is attached.
        if (root == null) {
            activity?.let {
                root = preferenceManager.createPreferenceScreen(it)
                root?.let { r ->
                    addEntries(r)
                    populateSettings()
                }
            }
        }
        return root
    }

    override fun addEntries(screen: PreferenceScreen) {
        val attachedActivity = activity
        // removeAll clears the screen so that a rebuild does not add every row a second time.
        if (attachedActivity == null || serviceConfiguration == null) return
        screen.removeAll()

        //region server
        serverPref = CustomTextInputPreference(activity as Context).apply { setTitle(R.string.server) }
        // The title column is 40% of the visible screen width, for example 432 px on a 1080 px
        // screen. Every row uses the same width.
        serverPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx()*0.4f).roundToInt()
        serverPref?.editText = server
        serverPref?.hint = resources.getString(R.string.required)
        // Tapping anywhere on the row focuses its text field and opens the keyboard. The other
        // rows repeat this pattern.
        serverPref?.setOnClickClistener { v: View ->
            serverPref?.textInputEditText?.requestFocus()
            serverPref?.textInputEditText?.let { showSoftKeyboard(it) }
        }
        serverPref?.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (!hasFocus) {
                // On focus loss the text is read in one of three forms: an smb URL, "host/share",
                // or a plain host.
                val editText = (v as TextInputEditText?)?.text.toString()
                try {
                    if (editText.startsWith("smb://")) {
                        val smbUrl =
                            URL(editText.replace("smb://", "ftp://"))
                        server = smbUrl.host
                        if (smbUrl.port > -1)
                            port = smbUrl.port.toString()
                        else
                            port = "445"

                        // userInfo is split at the first ":" into login and password. A "DOMAIN;user" login
                        // is split at ";" into domain and username. For example, "WORK;anna:pw"
                        // gives domain "WORK", username "anna" and password "pw".
                        if (!smbUrl.userInfo.isNullOrEmpty() && smbUrl.userInfo.contains(":")) {
                            val userInfo: List<String> = smbUrl.userInfo.split(":", limit = 2)
                            username = userInfo[0]
                            if (username.contains(";")) {
                                val userDomain = username.split(";")
                                domain = userDomain[0]
                                username = userDomain[1]
                            }
                            password = userInfo[1]
                        }
                        else if (!smbUrl.userInfo.isNullOrEmpty()) {
                            username = smbUrl.userInfo
                            if (username.contains(";")) {
                                val userDomain = username.split(";")
                                domain = userDomain[0]
                                username = userDomain[1]
                            }
                        }
                        share = smbUrl.path
                        // populateSettings writes every derived field back into its row. The
                        // return skips the plain-text parsing below.
                        uiScope.launch {
                            populateSettings()
                        }
                        return@setOnFocusChangeListener
                    }
                } catch (e: MalformedURLException) {
                }

                // The text is split at the first slash, so "nas/photos/trip" gives server "nas"
                // and share "photos/trip". Unlike the URL path, the share has no leading slash.
                if (editText.contains("/")) {
                    server = editText.substring(0, editText.indexOf("/"))
                    share = editText.substring(editText.indexOf("/") + 1)
                    uiScope.launch {
                        populateSettings()
                    }
                } else {
                    // Plain text becomes the server as typed, and the share is left unchanged.
                    server = editText
                }
            } else {
                // server holds the last committed value. If it is longer than the widget's current
                // text, setSelection throws IndexOutOfBoundsException, which is caught and leaves
                // the cursor where it is.
                try {
                    (v as TextInputEditText?)?.setSelection(server.length)
                } catch (e: IndexOutOfBoundsException) { }
                uiScope.launch {
                    showSoftKeyboard(v)
                }
            }
        }
        serverPref?.setTextChangeListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Only the server, password and port rows re-evaluate the button while the user
                // types.
                setSaveButtonState()
            }
        })
        serverPref?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // The Done action closes the keyboard and consumes the event. Any other action
                // returns false so the default handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(v)
                    return true
                }
                return false
            }
        })
        serverPref?.setFocusableInTouchMode(true)

        serverPref?.let { screen.addPreference(it) }

                //endregion

                //region username
        usernamePref = CustomTextInputPreference(activity as Context).apply { setTitle(R.string.login) }
        usernamePref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        usernamePref?.hint = resources.getString(R.string.optional)
        usernamePref?.editText = username
        usernamePref?.setOnClickClistener{ v: View ->
            usernamePref?.textInputEditText?.requestFocus()
            usernamePref?.textInputEditText?.let { showSoftKeyboard(it) }
        }
        usernamePref?.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
                if (!hasFocus) {
                    // The username row, like the domain, share, port and MAC rows, commits its
                    // text to its field only when focus is lost.
                    username = (v as TextInputEditText?)?.text.toString()
                } else {
                    try {
                        (v as TextInputEditText?)?.setSelection(username.length)
                    } catch (e: IndexOutOfBoundsException) { }
                    uiScope.launch {
                        showSoftKeyboard(v)
                    }
                }
            }
        usernamePref?.setTextChangeListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        usernamePref?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(v)
                    return true
                }
                return false
            }
        })
        usernamePref?.setFocusableInTouchMode(true)

        usernamePref?.let { screen.addPreference(it) }
        //endregion

                //region password
        passwordPref = CustomTextInputPreference(activity as Context).apply { setTitle(R.string.password) }
        passwordPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        // Unlike the other rows, the password row opens the keyboard only from the row click
        // listener, not on focus gain.
        passwordPref?.setPasswordInput(true)
        passwordPref?.hint = resources.getString(R.string.optional)
        passwordPref?.editText = password
        passwordPref?.setTextChangeListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                setSaveButtonState()
            }
        })
        passwordPref?.setOnClickClistener{ v: View ->
            passwordPref?.textInputEditText?.requestFocus()
            passwordPref?.textInputEditText?.let { showSoftKeyboard(it) }
        }
        passwordPref?.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (!hasFocus) {
                password = (v as TextInputEditText?)?.text.toString()
            } else {
                try {
                        (v as TextInputEditText?)?.setSelection(password.length)
                } catch (e: IndexOutOfBoundsException) { }
            }
        }
        passwordPref?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(v)
                    return true
                }
                return false
            }
        })
        passwordPref?.setFocusableInTouchMode(true)

        passwordPref?.let { screen.addPreference(it) }
        //endregion

                //region domain
        domainPref = CustomTextInputPreference(activity as Context).apply { setTitle(R.string.domain) }
        domainPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        domainPref?.hint = resources.getString(R.string.optional)
        domainPref?.editText = domain
        domainPref?.setOnClickClistener{ v: View ->
            domainPref?.textInputEditText?.requestFocus()
            domainPref?.textInputEditText?.let { showSoftKeyboard(it) }
        }
        domainPref?.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
                if (!hasFocus) {
                    domain = (v as TextInputEditText?)?.text.toString()
                } else {
                    try {
                        (v as TextInputEditText?)?.setSelection(domain.length)
                    } catch (e: IndexOutOfBoundsException) { }
                    uiScope.launch {
                        showSoftKeyboard(v)
                    }
                }
            }
        domainPref?.setTextChangeListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        domainPref?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(v)
                    return true
                }
                return false
            }
        })
        domainPref?.setFocusableInTouchMode(true)

        domainPref?.let { screen.addPreference(it) }
        //endregion

                //region share
        sharePref = CustomTextInputPreference(activity as Context).apply { setTitle(R.string.directory) }
        sharePref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        sharePref?.editText = share
        sharePref?.showTrailingIcon = true
        sharePref?.hint = resources.getString(R.string.optional)
        // The search icon is chosen for the current theme, from a light and a dark drawable.
        sharePref?.trailingIconResource = PhotoSyncApp.getResourceForTheme(R.drawable.icon_search_light, R.drawable.icon_search_dark)
        sharePref?.setTrailingIconClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    // We need to first save our input data of this frame before we switch to a next frame
                    assignFieldContents()

                    // While on new frame we need to hide command button. When returning, the action should re-display it
                    hideCommandButton()

                    val bundle = Bundle()
                    // The bundle is built from the row widgets directly; the share itself is not
                    // sent, and the version comes from the field. This fragment is passed as the
                    // listener, so the chosen share arrives in onReturnFromPreferenceFragment.
                    serverPref?.let { bundle.putString(SMBConnectionSharesFragment.SMB_CLIENT_SERVER, it.editText) }
                    usernamePref?.let { bundle.putString(SMBConnectionSharesFragment.SMB_CLIENT_LOGIN, it.editText) }
                    passwordPref?.let { bundle.putString(SMBConnectionSharesFragment.SMB_CLIENT_PASSWORD, it.editText) }
                    domainPref?.let { bundle.putString(SMBConnectionSharesFragment.SMB_CLIENT_DOMAIN, it.editText) }
                    portPref?.let { bundle.putString(SMBConnectionSharesFragment.SMB_CLIENT_PORT, it.editText) }
                    bundle.putString(SMBConnectionSharesFragment.SMB_CLIENT_VERSION, smbVersion)
                    (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(SMBConnectionSharesFragment::class.java.name, bundle, this@SMBConnectionFragment)
                } catch (npe: NullPointerException) {
                    // When the push fails, the error is logged and the command button stays
                    // hidden.
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Cannot open fragment SMBConnectionSharesFragment: "))
                }
            }
        })
        sharePref?.setOnClickClistener{ v: View ->
            sharePref?.textInputEditText?.requestFocus()
            sharePref?.textInputEditText?.let { showSoftKeyboard(it) }
        }
        sharePref?.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (!hasFocus) {
                share = (v as TextInputEditText?)?.text.toString()
            } else {
                try {
                    (v as TextInputEditText?)?.setSelection(share.length)
                } catch (e: IndexOutOfBoundsException) { }
            }
        }
        sharePref?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(v)
                    return true
                }
                return false
            }
        })
        sharePref?.setFocusableInTouchMode(true)

        sharePref?.let { screen.addPreference(it) }
        //endregion

                //region port
        portPref = CustomTextInputPreference(activity as Context).apply { setTitle(R.string.port) }
        portPref?.setNumericInput(true)
        portPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        portPref?.editText = port
        // The hint shows 445, but an empty port is not filled in with it: loginToClient still
        // rejects the empty field.
        portPref?.hint = 445.toString()
        portPref?.showTrailingIcon = false
        portPref?.trailingIconResource = 0
        portPref?.setOnClickClistener{ v: View ->
            portPref?.textInputEditText?.requestFocus()
            portPref?.textInputEditText?.let { showSoftKeyboard(it) }
        }
        portPref?.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
                if (!hasFocus) {
                    port = (v as TextInputEditText?)?.text.toString()
                } else {
                    try {
                        (v as TextInputEditText?)?.setSelection(port.length)
                    } catch (e: IndexOutOfBoundsException) { }
                    uiScope.launch {
                        showSoftKeyboard(v)
                    }
                }
            }
        portPref?.setTextChangeListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                setSaveButtonState()
            }
        })
        portPref?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(v)
                    return true
                }
                return false
            }
        })
        portPref?.setFocusableInTouchMode(true)

        portPref?.let { screen.addPreference(it) }
        //endregion

                //region SMB version
        versionPref = Custom2ColumnPreference(activity as Context).apply { setTitle(R.string.smb_version) }
        versionPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        versionPref?.hasChildren = true
        versionPref?.setOnClickClistener(object: View.OnClickListener {
            override fun onClick(v: View?) {  // the two-column row hands on a null view
                assignFieldContents()
                hideCommandButton()

                val bundle = Bundle()
                bundle.putString("smb_version", smbVersion)

                try {
                    (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(SMBConnectionVersionsFragment::class.java.name, bundle, object : ReturnFromPreferenceFragmentListener {
                        override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
                            bundle?.let {
                                smbVersion = it.getString("smb_version", smbVersion)
                                uiScope.launch {
                                    showCommandButton()
                                    setSaveButtonState()
                                    populateSettings()
                                }
                            }
                        }
                    })
                } catch (npe: NullPointerException) {
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Cannot open fragment SMBConnectionVersionsFragment: "))
                }
            }
        })
        versionPref?.let { screen.addPreference(it) }
        //endregion

                //region MAC
        macAddressPref = CustomTextInputPreference(activity as Context).apply { setTitle(R.string.mac_wol) }
        macAddressPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        macAddressPref?.editText = macAddress
        macAddressPref?.hint = resources.getString(R.string.optional_for_wol)
        macAddressPref?.setMACAddress(true)
        macAddressPref?.setOnClickClistener{ v: View ->
            macAddressPref?.textInputEditText?.requestFocus()
            macAddressPref?.textInputEditText?.let { showSoftKeyboard(it) }
        }
        macAddressPref?.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
                if (!hasFocus) {
                    // The MAC is kept exactly as typed; storeSettings checks and normalises it.
                    macAddress = (v as TextInputEditText?)?.text.toString()
                } else {
                    try {
                        (v as TextInputEditText?)?.setSelection(macAddress.length)
                    } catch (e: IndexOutOfBoundsException) { }
                    uiScope.launch {
                        showSoftKeyboard(v)
                    }
                }
            }
        macAddressPref?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(v)
                    return true
                }
                return false
            }
        })
        macAddressPref?.setFocusableInTouchMode(true)

        macAddressPref?.let { screen.addPreference(it) }
        //endregion
    }

    override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
        bundle?.let {
            // A missing share key sets the share to an empty string. With a null bundle nothing
            // runs, and the button hidden before the push stays hidden until onResume shows it.
            share = it.getString(SMBConnectionSharesFragment.PARAM_SMB_SHARE, "")
            uiScope.launch {
                showCommandButton()
                setSaveButtonState()
                populateSettings()
            }
        }
    }
    //endregion

    //region Lifecycle methods (cont'd)
    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from a child fragment. It restores the
        // command button and its enabled state, then refreshes the rows.
        setActionBar(R.string.smb_settings.resourceTranslation(), true, true)
        showCommandButton()
        setSaveButtonState()
        populateSettings()
    }
    //endregion

    //region Settings methods
    override fun populateSettings() {
        serviceConfiguration?.let {
            activity?.let {
                // Rows are refreshed only when both a configuration and an activity exist. The
                // version summary uses the activity as context to translate the version key as a
                // resource name.
                serverPref?.setEditTextWhenNotFocused(server)
                usernamePref?.setEditTextWhenNotFocused(username)
                passwordPref?.setEditTextWhenNotFocused(password)
                domainPref?.setEditTextWhenNotFocused(domain)
                sharePref?.setEditTextWhenNotFocused(share)
                portPref?.setEditTextWhenNotFocused(port)
                versionPref?.setSummary(smbVersion.translationForResourceName(it))
                macAddressPref?.setEditTextWhenNotFocused(macAddress)
            }
        }
    }
    //endregion

    //region Shared preferences
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }
    //endregion
}
