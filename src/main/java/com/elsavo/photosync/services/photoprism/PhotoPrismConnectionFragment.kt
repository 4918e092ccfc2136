/*
 * Shows and edits the connection settings for one PhotoPrism server profile, then checks them
 * against the server before saving. onCreate loads or creates a ServiceConfiguration and copies
 * its values into the plain fields. addEntries builds one input preference per field, and
 * focus-loss listeners copy typed text back into those fields. Pressing the connect button runs
 * loginToClient, which validates the input and probes the server with a PropFind request. Only on
 * success does storeSettings write the fields back to the configuration on a background thread and
 * leave the screen. The fields are the shared state between the views, the network callback and
 * the store thread.
 */
package com.elsavo.photosync.services.photoprism

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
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
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.networking.WakeOnLAN
import com.elsavo.photosync.services.webdav.WebDAVRESTClient
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.net.MalformedURLException
import java.net.URL
import kotlin.math.roundToInt

/**
 * Acts as the settings page and as a SharedPreferences listener, but the listener callback takes
 * no action.
 */
class PhotoPrismConnectionFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        val TAG: String = "PhotoPrismConnectionFragment"
    }

    /**
     * These stay null until addEntries creates them, so every use goes through safe calls or a
     * null check.
     */
    protected var serverPref: CustomTextInputPreference? = null
    protected var portPref: CustomTextInputPreference? = null
    protected var usernamePref: CustomTextInputPreference? = null
    protected var passwordPref: CustomTextInputPreference? = null
    protected var directoryPref: CustomTextInputPreference? = null
    protected var useSSLPref: CustomSwitchPreference? = null
    protected var macAddressPref: CustomTextInputPreference? = null

    /**
     * Written by three paths: the SSL switch, the scheme of a pasted URL in the server field, and
     * the scheme of a redirect location after a successful probe.
     */
    protected var useSSL: Boolean = false

    /**
     * Both are registered in onCreate, so setServerError and setPortError need onCreate to have
     * run first, or the lateinit access throws.
     */
    lateinit var serverErrorContract : ActivityResultLauncher<Intent>
    lateinit var portErrorContract : ActivityResultLauncher<Intent>

    /**
     * Each assignment schedules setSaveButtonState on uiScope. The same happens for port but not
     * for the other text fields, because only server and port decide canSave.
     */
    protected var server: String = ""
        set(value) {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }

    /**
     * Kept as the raw typed text, and converted to an Int only in loginToClient after validation
     * and in storeSettings.
     */
    protected var port: String = ""
        set(value) {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }

    protected var username: String = ""
    protected var password: String = ""
    protected var directory: String = ""
    protected var macAddress: String = ""

    /**
     * Reads the text currently in the server and port views, not the server and port fields. It
     * reports false while either view is null, which is the case before addEntries has run.
     */
    protected val canSave: Boolean
        get() {
            return (serverPref != null && portPref != null
                    && serverPref?.editText?.length!! > 0
                    && portPref?.editText?.length!! > 0)
        }

    /**
     * Called from the server and port setters and from every text watcher, so the connect button
     * follows each keystroke.
     */
    protected fun setSaveButtonState() {
        if (canSave) {
            enableCommandButton()
        } else {
            disableCommandButton()
        }
    }

    /**
     * Order matters here: the configuration must exist before the fields are read, and the fields
     * must be set before createPreferenceHierarchy copies them into the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration

        // With no configuration being edited, a new one is built from positional defaults. Its
        // title is the PhotoPrism label plus the next configuration number, e.g. " 3" when two
        // configurations exist.
        if (serviceConfiguration == null) {
            // Default configuration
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
                2342,
                "admin",
                "",
                "/originals",
                false,
                "name_asc",
                "",
                "",
                "",
                "",
                "",
                PhotoSyncApp.getAppContext().resources.getString(R.string.photoprism) + " " + (service.configurationCount + 1),
                service.configurationCount + 1,
                "http",
                0,
                "",
                "",
                "",
                ""
            )

            // The new configuration is saved before it is added to the service's list, and then
            // the service itself is saved, so both the entry and the list are stored.
            serviceConfiguration?.save()

            // Replaces the service with the stored service named "photoprism" when one is found,
            // so the new configuration is added to that stored list.
            val s = AppPreferences.serviceWithName("photoprism")
            if (s != null) {
                service = s
            }

            service.configurations.add(serviceConfiguration!!)

            service.save()

            // Publishing it back means a later onCreate of this screen edits the same entry
            // instead of creating another one.
            PhotoSyncApp.settingsServiceConfiguration = serviceConfiguration
        }

        server = serviceConfiguration?.server ?: ""
        port = serviceConfiguration?.port?.toString() ?: ""
        username = serviceConfiguration?.username ?: ""
        // The password is kept encrypted in the configuration and decrypted only into this field;
        // storeSettings encrypts it again.
        password = serviceConfiguration?.let { PhotoSyncApp.decrypt(it.password) } ?: ""
        directory = serviceConfiguration?.directory ?: ""
        useSSL = serviceConfiguration?.usessl ?: false
        // The wake-on-LAN MAC address is not a configuration field; it is read from PhotoSyncPrefs
        // under the key "MAC" for this configuration.
        macAddress = serviceConfiguration?.let{ PhotoSyncPrefs.getStringPreference(it, "MAC", "") } ?: ""

        preferenceScreen = createPreferenceHierarchy()

        val fragment = this

        // When the error dialog started by setServerError finishes with result code 10, focus goes
        // back to the server input so the user can correct it. Other result codes do nothing.
        serverErrorContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == 10) {
                    uiScope.launch {
                        fragment.serverPref?.textInputEditText?.requestFocus()
                    }
                }
            };

        // Same as above for the port dialog started by setPortError, returning focus to the port
        // input.
        portErrorContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == 10) {
                    uiScope.launch {
                        fragment.portPref?.textInputEditText?.requestFocus()
                    }
                }
            };
    }

    // Store the connection settings on a background thread
    protected fun storeSettings(listener: PhotoPrismSettingsFragment.StoreLoginListener?) {
        // Runs off the UI thread. The listener is therefore called on this thread, which is why
        // the caller wraps its UI work in runOnUiThread.
        val storeThread = Thread {
            if (serviceConfiguration != null) {
                serviceConfiguration?.directory = directory
                serviceConfiguration?.username = username
                serviceConfiguration?.password = PhotoSyncApp.encrypt(password)
                // toInt is reached only after loginToClient has validated the port or the redirect
                // handler has set it from a parsed URL port.
                serviceConfiguration?.port = port.toInt()
                serviceConfiguration?.usessl = useSSL
                serviceConfiguration?.let{ PhotoSyncPrefs.setPreference(it, "MAC", macAddress) }
                serviceConfiguration?.server = server
                // Clearing the target folder and path history makes earlier browsing state start
                // over for the new connection settings.
                serviceConfiguration?.targetFolder = ""
                serviceConfiguration?.pathHistory = ""
                serviceConfiguration?.isConfigured = true
                // The raw value written above is replaced here. An accepted address has dashes
                // turned into colons, e.g. "AA-BB-CC-DD-EE-FF" becomes "AA:BB:CC:DD:EE:FF", and
                // any other value is stored as an empty string.
                if (WakeOnLAN.validMAC(macAddress)) {
                    val value = macAddress.replace("-", ":")
                    serviceConfiguration?.let{ PhotoSyncPrefs.setPreference(it, "MAC", value) }
                } else {
                    serviceConfiguration?.let{ PhotoSyncPrefs.setPreference(it, "MAC", "") }
                }

                // Save the configuration
                serviceConfiguration?.save()

                // The listener is called only when a configuration existed and was saved; with a
                // null configuration the thread does nothing at all.
                if (listener != null) {
                    listener.onStoreSuccess()
                }
            }
        }
        storeThread.start()
    }

    /**
     * The command button is hidden before the base class tears down.
     */
    override fun onDestroy() {
        hideCommandButton()
        super.onDestroy()
    }

    /**
     * The base class calls this hook to place the screen's own action button, here the connect
     * button.
     */
    override fun addCustomButton() {
        addSaveButton()
    }

    // Add the connect button
    protected fun addSaveButton() {
        // The resources lookup throws IllegalStateException when the fragment is not attached, so
        // the whole setup is skipped in that case. setSaveButtonState runs last so a new button
        // starts enabled or disabled according to the current inputs.
        try {
            val saveTitle = resources.getString(R.string.connect)
            addCommandButtonWithTitle(saveTitle, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    loginToClient()
                }
            })
            showCommandButton()
            setSaveButtonState()
        } catch (ex: IllegalStateException) {
            // Fragment not attached; nothing to show
        }
    }

    /**
     * Builds the argument bundle for the shared alert dialog with a translated error title, the
     * given message and a cancel button. The result goes to serverErrorContract, which refocuses
     * the server field.
     */
    protected fun setServerError(message: String) {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.error.resourceTranslation())
        bundle.putString("tmessage", message)
        bundle.putString("tpositive", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 2)

        activity?.let{ it.startAlertDialogFor(serverErrorContract, bundle) }
    }

    /**
     * Same dialog as setServerError, but routed through portErrorContract so that closing it
     * refocuses the port field.
     */
    protected fun setPortError(message: String) {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.error.resourceTranslation())
        bundle.putString("tmessage", message)
        bundle.putString("tpositive", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 2)

        activity?.let{ it.startAlertDialogFor(portErrorContract, bundle) }
    }


    /**
     * Text is pulled from each view first because a field may still be focused, and its focus-loss
     * listener would not yet have copied the text. The SSL flag needs no pull, since the switch
     * writes it at once.
     */
    protected fun loginToClient() {
        if (serverPref != null) {
            server = serverPref!!.editText
        }
        if (portPref != null) {
            port = portPref!!.editText
        }
        if (usernamePref != null) {
            username = usernamePref!!.editText
        }
        if (passwordPref != null) {
            password = passwordPref!!.editText
        }
        if (directoryPref != null) {
            directory = directoryPref!!.editText
        }
        if (macAddressPref != null) {
            macAddress = macAddressPref!!.editText
        }

        // A server value must pass either the IP address check or the hostname check; failing both
        // stops here before any network call.
        if (!server.isValidIPAddress() && !server.isValidHostname()) {
            val message = resources.getString(R.string.error_no_address_or_hostname)
            setServerError(message)
            return
        }
        // An empty port and a non-numeric port, e.g. "abc" throwing NumberFormatException, both
        // show the same "no port" error.
        var parsedPort = -1
        if (port.isEmpty()) {
            val message = resources.getString(R.string.error_no_port)
            setPortError(message)
            return
        } else {
            try {
                parsedPort = port.toInt()
            } catch (e: NumberFormatException) {
                val message = resources.getString(R.string.error_no_port)
                setPortError(message)
                return
            }
        }

        // Accepts 1 to 65535 only, e.g. "0" and "65536" are rejected, and the message is formatted
        // with those two bounds.
        if (parsedPort <= 0 || parsedPort >= 65536) {
            val message = resources.getString(R.string.error_port_number)
            val s = String.format(message, 1, 65535)
            setPortError(s)
            return
        }
        // The progress view takes the command button's place while the probe runs; the failure
        // path adds the button back.
        hideCommandButton()
        val message = resources.getString(R.string.connecting)
        showProgress(message)

        if (serviceConfiguration != null && activity != null) {
            val activity = activity

            // The client is built from the values validated above and probes the server with an
            // empty path.
            val webDavRESTClient =
                PhotoPrismRESTClient(server, port.toInt(), username, password, useSSL, directory, "", "")
            val fragment: PhotoPrismConnectionFragment = this
            webDavRESTClient.propFind(
                "",
                object : WebDAVRESTClient.PropFindListener {
                    override fun onPropFindSuccess(localPath: String?, redirectLocation: String?) {
                        // When no directory was entered, the path reported by the server becomes
                        // the directory with a leading slash, e.g. "originals" becomes
                        // "/originals".
                        if (directory.isEmpty() && localPath != null && localPath.isNotEmpty()) {
                            directory = "/$localPath"
                        }

                        if (redirectLocation != null && redirectLocation.isNotEmpty()) {
                            val photoPrismURI = redirectLocation.toHttpUrlOrNull()
                            if (photoPrismURI != null) {
                                if (photoPrismURI.host != null) {
                                    server = photoPrismURI.host
                                }
                                if (photoPrismURI.port > 0) {
                                    port = photoPrismURI.port.toString()
                                }
                                if (photoPrismURI.scheme != null) {
                                    useSSL = photoPrismURI.scheme.lowercase() == "https"
                                }
                            }
                        }

                        hideProgress()

                        // When the activity is gone, null is passed and the settings are still
                        // stored, but the screen is not closed. Otherwise the screen closes after
                        // the store thread finishes.
                        storeSettings(activity?.let { attachedActivity ->
                            object : PhotoPrismSettingsFragment.StoreLoginListener {
                                override fun onStoreSuccess() {
                                    attachedActivity.runOnUiThread {
                                        attachedActivity.onBackPressed()
                                    }
                                }
                            }
                        })
                    }

                    // The callback may arrive off the UI thread, so all view work is moved onto
                    // uiScope. The server's status text becomes the error message, or an empty
                    // string when it is null.
                    override fun onPropFindFailure(statusCode: Int, statusText: String?) {
                        uiScope.launch {
                            fragment.hideProgress()
                            // the progress view took the button's place in the action bar: add it again
                            fragment.addSaveButton()
                            fragment.setServerError(statusText ?: "")
                        }
                    }
                }
            )
        }
    }

    /**
     * The screen is built only once and cached in root; later calls return it unchanged. With no
     * activity, root stays as it was, which may be null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        if (root == null) {
            val activity = activity
            if (activity != null) {
                root = preferenceManager.createPreferenceScreen(activity)
                if (root != null) {
                    addEntries(root!!)
                    populateSettings()
                }
            }
        }

        return root
    }

    /**
     * Builds nothing unless both an activity and a configuration exist.
     */
    override fun addEntries(screen: PreferenceScreen) {
        val activity = activity
        if (activity != null && serviceConfiguration != null) {
            // Clearing the screen first means a repeated call replaces the entries instead of
            // adding duplicates.
            screen.removeAll()

            // Set up a preference for the server
            serverPref = CustomTextInputPreference(activity)
            serverPref?.setTitle(R.string.server)
            // Each title column is 40% of the visible width, e.g. 1080 px gives 432 px.
            serverPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
            serverPref?.editText = server
            serverPref?.hint = resources.getString(R.string.required)
            serverPref?.setOnClickClistener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    serverPref?.textInputEditText?.requestFocus()
                    serverPref?.textInputEditText?.let{ showSoftKeyboard(it) }
                }
            })
            // Focus loss is where typed server text is parsed into the fields. Focus gain moves
            // the cursor to the end and opens the keyboard.
            serverPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    if (!hasFocus) {
                        // Store value on datasource
                        val textInputEditText = v as TextInputEditText?
                        var s = textInputEditText?.text.toString()

                        try {
                            // A full URL in the server field is split into scheme, host, port,
                            // user, password and path.
                            if (s.startsWith("https://") || s.startsWith("http://")) {
                                val scheme = if (s.startsWith("https://")) "https" else "http"

                                // Both schemes are rewritten to http before parsing, so
                                // java.net.URL sees the same form for either; the real scheme
                                // survives only in useSSL.
                                s = s.replace("$scheme://", "http://")

                                val u = URL(s)

                                useSSL = scheme == "https"
                                server = u.host
                                if (u.port > -1) {
                                    port = u.port.toString()
                                } else {
                                    port = "2342"
                                }

                                if (u.userInfo != null && u.userInfo.isNotEmpty()) {
                                    val userInfo = u.userInfo
                                    if (userInfo.contains(":")) {
                                        val userPassTokens = userInfo.split(":".toRegex()).toTypedArray()
                                        username = userPassTokens[0]
                                        password = userPassTokens[1]
                                    } else {
                                        if (u.userInfo != null && u.userInfo.isNotEmpty()) {
                                            username = u.userInfo
                                        }
                                    }
                                }

                                directory = u.path

                                // The parsed values are written back into all views, replacing the
                                // pasted URL in the server field with just the host.
                                uiScope.launch {
                                    this@PhotoPrismConnectionFragment.populateSettings()
                                }

                                // Returns so the slash split below does not run on a URL that was
                                // already parsed.
                                return
                            }
                        } catch (mfue: MalformedURLException) {
                            // Do nothing here
                        }

                        // Without a scheme, the text before the first slash is the server and the
                        // rest is the directory with no leading slash, e.g. "nas.local/photos"
                        // gives "nas.local" and "photos".
                        if (s.contains("/")) {
                            server = s.substring(0, s.indexOf("/"))
                            directory = s.substring(s.indexOf("/") + 1)

                            uiScope.launch {
                                this@PhotoPrismConnectionFragment.populateSettings()
                            }
                        } else {
                            server = s
                        }
                    } else {
                        // The cursor is placed using the stored field length. That can exceed the
                        // current text, and setSelection then throws, which is caught and ignored.
                        try {
                            (v as TextInputEditText?)?.setSelection(server.length)
                        } catch (e: IndexOutOfBoundsException) {
                            // Don't set the selection to anything
                        }

                        uiScope.launch {
                            this@PhotoPrismConnectionFragment.showSoftKeyboard(v)
                        }
                    }
                }
            })
            serverPref?.setTextChangeListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    setSaveButtonState()
                }
            })
            // The Done key only closes the keyboard; it does not start a connection. The same
            // handler is repeated for every text input.
            serverPref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(v!!)
                        return true
                    }
                    return false
                }
            })
            serverPref?.setFocusableInTouchMode(true)
            screen.addPreference(serverPref!!)

            // Set up a preference for the port
            portPref = CustomTextInputPreference(activity)
            portPref?.setTitle(R.string.port)
            // The hint shows the same default port that a pasted URL without a port receives.
            portPref?.hint = "2342"
            portPref?.setNumericInput(true)
            portPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
            portPref?.editText = port
            portPref?.showTrailingIcon = false
            portPref?.trailingIconResource = 0
            portPref?.setOnClickClistener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    portPref?.textInputEditText?.requestFocus()

                    portPref?.textInputEditText?.let{ showSoftKeyboard(it) }
                }
            })
            portPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    // Focus loss copies the text as typed; its range is checked only in
                    // loginToClient. Assigning port also refreshes the connect button.
                    if (!hasFocus) {
                        // Store value on datasource
                        port = (v as TextInputEditText?)?.text.toString()
                    } else {
                        try {
                            (v as TextInputEditText?)?.setSelection(port.length)
                        } catch (e: IndexOutOfBoundsException) {
                            // Don't set the selection to anything
                        }

                        uiScope.launch {
                            this@PhotoPrismConnectionFragment.showSoftKeyboard(v)
                        }
                    }
                }
            })
            portPref?.setTextChangeListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    setSaveButtonState()
                }
            })
            portPref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(v!!)
                        return true
                    }
                    return false
                }
            })
            portPref?.setFocusableInTouchMode(true)
            screen.addPreference(portPref!!)

            // Set up a preference for the username
            usernamePref = CustomTextInputPreference(activity)
            usernamePref?.setTitle(R.string.login)
            usernamePref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
            usernamePref?.hint = resources.getString(R.string.optional)
            usernamePref?.editText = username
            usernamePref?.setOnClickClistener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    usernamePref?.textInputEditText?.requestFocus()

                    usernamePref?.textInputEditText?.let{ showSoftKeyboard(it) }
                }
            })
            usernamePref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    if (!hasFocus) {
                        // Store value on datasource
                        username = (v as TextInputEditText?)?.text.toString()
                    } else {
                        try {
                            (v as TextInputEditText?)?.setSelection(username.length)
                        } catch (e: IndexOutOfBoundsException) {
                            // Don't set the selection to anything
                        }
                        uiScope.launch {
                            this@PhotoPrismConnectionFragment.showSoftKeyboard(v)
                        }
                    }
                }
            })
            usernamePref?.setTextChangeListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    setSaveButtonState()
                }
            })
            usernamePref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(v!!)
                        return true
                    }
                    return false
                }
            })
            usernamePref?.setFocusableInTouchMode(true)
            screen.addPreference(usernamePref!!)

            // Set up a preference for the password
            passwordPref = CustomTextInputPreference(activity)
            passwordPref?.setTitle(R.string.password)
            passwordPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
            // Masked input. Unlike the other fields, gaining focus here does not open the
            // keyboard; only a click on the row does.
            passwordPref?.setPasswordInput(true)
            passwordPref?.hint = resources.getString(R.string.optional)
            passwordPref?.editText = password
            passwordPref?.setTextChangeListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable) {
                    setSaveButtonState()
                }
            })
            passwordPref?.setOnClickClistener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    passwordPref?.textInputEditText?.requestFocus()

                    passwordPref?.textInputEditText?.let{ showSoftKeyboard(it) }
                }
            })
            // Stores the plain password in the field; encryption happens only in storeSettings.
            passwordPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    if (!hasFocus) {
                        // Store value on datasource
                        password = (v as TextInputEditText?)?.text.toString()
                    } else {
                        try {
                            (v as TextInputEditText?)?.setSelection(password.length)
                        } catch (e: IndexOutOfBoundsException) {
                            // Don't set the selection to anything
                        }
                    }
                }
            })
            passwordPref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(v!!)
                        return true
                    }
                    return false
                }
            })
            passwordPref?.setFocusableInTouchMode(true)
            screen.addPreference(passwordPref!!)

            // Set up a preference for the directory
            directoryPref = CustomTextInputPreference(activity)
            directoryPref?.setTitle(R.string.directory)
            directoryPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
            directoryPref?.editText = directory
            directoryPref?.hint = resources.getString(R.string.optional)
            directoryPref?.setOnClickClistener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    directoryPref?.textInputEditText?.requestFocus()
                    directoryPref?.textInputEditText?.let{ showSoftKeyboard(it) }
                }
            })
            // As with the password, focus gain only moves the cursor, and focus loss stores the
            // directory exactly as typed.
            directoryPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    if (!hasFocus) {
                        // Store value on datasource
                        directory = (v as TextInputEditText?)?.text.toString()
                    } else {
                        try {
                            (v as TextInputEditText?)?.setSelection(directory.length)
                        } catch (e: IndexOutOfBoundsException) {
                            // Don't set the selection to anything
                        }
                    }
                }
            })
            directoryPref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(v!!)
                        return true
                    }
                    return false
                }
            })
            directoryPref?.setFocusableInTouchMode(true)
            screen.addPreference(directoryPref!!)

            // Set up a preference for SSL
            val sslSwitch = CustomSwitchPreference(activity)

            sslSwitch.setTitle(R.string.use_ssl)
            // The switch writes useSSL at once on each change, so no pull step is needed in
            // loginToClient.
            sslSwitch.setChecked(useSSL)
            sslSwitch.setOnSwitchChangeListener(
                object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                        useSSL = isChecked
                    }
                }
            )
            useSSLPref = sslSwitch
            screen.addPreference(sslSwitch)

            // Set up a preference for the MAC address
            macAddressPref = CustomTextInputPreference(activity)
            macAddressPref?.setTitle(R.string.mac_wol)
            macAddressPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
            macAddressPref?.editText = macAddress
            // Marks this input as a MAC address field. The value is normalised or cleared only
            // when stored.
            macAddressPref?.setMACAddress(true)
            macAddressPref?.hint = resources.getString(R.string.optional_for_wol)
            macAddressPref?.setOnClickClistener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    macAddressPref?.textInputEditText?.requestFocus()
                    macAddressPref?.textInputEditText?.let{ showSoftKeyboard(it) }
                }
            })
            macAddressPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    if (!hasFocus) {
                        // Store value on datasource
                        macAddress = (v as TextInputEditText?)?.text.toString()
                    } else {
                        try {
                            (v as TextInputEditText?)?.setSelection(macAddress.length)
                        } catch (e: IndexOutOfBoundsException) {
                            // Don't set the selection to anything
                        }

                        uiScope.launch {
                            this@PhotoPrismConnectionFragment.showSoftKeyboard(v)
                        }
                    }
                }
            })
            macAddressPref?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideSoftKeyboard(v!!)
                        return true
                    }
                    return false
                }
            })
            macAddressPref?.setFocusableInTouchMode(true)
            screen.addPreference(macAddressPref!!)
        }
    }

    /**
     * Copies every field into its view. It is used after URL parsing and on resume, so views show
     * values that code has changed and not only what was typed.
     */
    override fun populateSettings() {
        serverPref?.editText = server
        portPref?.editText = port
        usernamePref?.editText = username
        passwordPref?.editText = password
        directoryPref?.editText = directory
        useSSLPref?.setChecked(useSSL)
        macAddressPref?.editText = macAddress
    }

    /**
     * Repopulating here brings back field values after the screen is shown again, since the views
     * may have been rebuilt or edited.
     */
    override fun onResume() {
        super.onResume()
        setActionBar(R.string.photoprism_settings.resourceTranslation(), true, false)
        populateSettings()
    }

    /**
     * Required by the listener interface; no preference change triggers any action in this screen.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }
}
