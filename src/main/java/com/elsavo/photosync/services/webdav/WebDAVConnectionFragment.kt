/*
 * Drives the settings screen for one WebDAV server configuration: it builds text and switch
 * preferences for server, port, login, password, client-certificate passphrase, directory, SSL and
 * a MAC address, and keeps their values in plain fields. The fields are filled from the stored
 * ServiceConfiguration in onCreate, or from a new configuration created there, and are pushed back
 * into the preferences by populateSettings. Focus-loss listeners and assignFieldContents copy
 * edited text back into the fields. The Connect button validates server and port, then tests the
 * server with a PROPFIND and, only on success, writes the fields to the configuration on a
 * background thread and closes the screen. A picked PKCS#12 file is stored as Base64 text, with a
 * passphrase prompt when it cannot be opened without one.
 */
package com.elsavo.photosync.services.webdav

import android.app.Activity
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
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceScreen
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.api.client.util.Base64
import com.elsavo.extensions.isValidHostname
import com.elsavo.extensions.isValidIPAddress
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.dialogs.TextInputDialogFragment
import com.elsavo.photosync.networking.WakeOnLAN
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import kotlin.math.roundToInt

/**
 * Also registers as a SharedPreferences listener, but its callback is empty, so shared preference
 * changes have no effect here.
 */
class WebDAVConnectionFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Shown with error dialogs from setServerError; a result code of 10 moves focus back to the
     * server field.
     */
    lateinit var serverErrorContract: ActivityResultLauncher<Intent>
    /**
     * Same as serverErrorContract, but a result of 10 focuses the port field.
     */
    lateinit var portErrorContract: ActivityResultLauncher<Intent>
    /**
     * Answers the "remove certificate?" dialog; a result code of 10 clears the certificate and
     * passphrase and rebuilds the preference entries.
     */
    lateinit var removeCertFileResultContract: ActivityResultLauncher<Intent>

    // Copies the picked client certificate into a temporary file and loads it
    val startForResultKeyFileContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (activity != null && result.resultCode == Activity.RESULT_OK) {
                // Registered as a property initializer, so the launcher exists before the fragment
                // starts, as the Activity Result API needs. The picked content is copied into a
                // temporary file before anything else, and that file is deleted afterwards
                // whatever the outcome. errorResource starts as "file not found", and copyError
                // becomes 0 when copying finishes without an exception.
                val temporaryFile = TemporaryDataManager.getTemporaryFile("~tmp")
                if (temporaryFile != null) {
                    var errorResource = R.string.file_not_found
                    var bytesRead = 0L
                    val copyError = try {
                        val uri = result.data?.data
                        if (uri != null) {
                            val inputStream = PhotoSyncApp.appContext.contentResolver.openInputStream(uri)
                            val outputStream = FileOutputStream(temporaryFile)
                            // The buffer size equals the size limit, so a single read can fill the
                            // whole allowance.
                            val buffer = ByteArray(16184)
                            while (true) {
                                val read = inputStream!!.read(buffer)
                                // The limit is checked before each write, so copying stops at the
                                // first read after the total reaches 16184 bytes. A total of 16184
                                // or more is treated as too large by the when below.
                                if (read == -1 || bytesRead >= 16184L) {
                                    break
                                }
                                outputStream.write(buffer, 0, read)
                                bytesRead += read.toLong()
                            }
                            outputStream.flush()
                            outputStream.close()
                            inputStream!!.close()
                        }
                        // A null Uri also yields 0 with nothing read, which falls through to the
                        // else branch, so no error dialog is shown.
                        0
                    } catch (e: Exception) {
                        R.string.file_not_found
                    }
                    when {
                        bytesRead >= 16184L -> errorResource = R.string.file_too_large_for_cert
                        bytesRead > 0L && !temporaryFile.exists() -> {
                            // The error stays "file not found"
                        }
                        bytesRead > 0L -> errorResource = try {
                            // The whole certificate is held in memory as Base64 text in
                            // client_certificate, and storeSettings later saves it as the
                            // configuration's key file.
                            val encoded = Base64.encodeBase64(temporaryFile.readBytes())
                            client_certificate = String(encoded, Charsets.UTF_8)
                            var passphraseRequired = false
                            try {
                                val certKey = KeyStore.getInstance("PKCS12")
                                val iStream = ByteArrayInputStream(Base64.decodeBase64(client_certificate))
                                // A trial load with an empty passphrase. Only an IOException is
                                // taken to mean that a passphrase is needed; the other exceptions
                                // are printed and the certificate is kept as a certificate without
                                // a passphrase.
                                certKey.load(iStream, "".toCharArray())
                            } catch (e: KeyStoreException) {
                                e.printStackTrace()
                            } catch (e: CertificateException) {
                                e.printStackTrace()
                            } catch (e: NoSuchAlgorithmException) {
                                e.printStackTrace()
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                // The certificate is protected by a passphrase
                                e.printStackTrace()
                                // The dialog runs asynchronously, so this handler carries on and
                                // deletes the temporary file; the dialog later reads the
                                // certificate from client_certificate, not from the file.
                                enterPassphraseDialog()
                                passphraseRequired = true
                            }
                            if (!passphraseRequired) {
                                // A certificate that loaded without a passphrase clears any
                                // earlier passphrase, and the key icon is switched on from the UI
                                // scope.
                                passPhrase = ""
                                uiScope.launch {
                                    certificatePref?.setTrailingIconResource(
                                        PhotoSyncApp.getResourceForTheme(
                                            R.drawable.settings_keyauthbutton_on_light,
                                            R.drawable.settings_keyauthbutton_on_dark
                                        )
                                    )
                                }
                            }
                            // On success the branch's result is the copy result, normally 0, so no
                            // error dialog follows.
                            copyError
                        } catch (e: IOException) {
                            // Reading the temporary file failed after the copy, so the read error
                            // replaces the copy result.
                            R.string.file_read_error
                        }
                        else -> errorResource = copyError
                    }
                    // A leftover temporary file only produces a warning dialog. Certificate
                    // processing and any error dialog below still go ahead.
                    if (!temporaryFile.delete()) {
                        val bundle = Bundle().apply {
                            putString("ttitle", R.string.warning.resourceTranslation())
                            putString("tmessage", R.string.could_not_delete_cert.resourceTranslation())
                            putString("tpositive", R.string.ok.resourceTranslation())
                            putInt("dialogtype", 0)
                        }
                        activity?.startAlertDialogFor(emptyResultContract, bundle)
                    }
                    // Every non-zero value here is a string resource id from the branches above,
                    // shown as an error dialog.
                    if (errorResource != 0) {
                        val bundle = Bundle().apply {
                            putString("ttitle", R.string.error.resourceTranslation())
                            putString("tmessage", errorResource.resourceTranslation())
                            putString("tpositive", R.string.cancel.resourceTranslation())
                            putInt("dialogtype", 2)
                        }
                        activity?.startAlertDialogFor(emptyResultContract, bundle)
                    }
                }
            }
        }

    /**
     * Assigning this refreshes the Connect button from the UI scope. canSave reads the
     * preference's text, not this field, so the refresh shows what the server preference currently
     * holds.
     */
    protected var server: String = ""
        set(value) {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }
    var serverPref: CustomTextInputPreference? = null
    /**
     * Like server, every assignment schedules a Connect-button refresh. The port is kept as text
     * and is only parsed in loginToClient and storeSettings.
     */
    protected var port: String = ""
        set(value) {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }
    var portPref: CustomTextInputPreference? = null
    protected var username: String = ""
    protected var usernamePref: CustomTextInputPreference? = null
    protected var password: String = ""
    protected var passwordPref: CustomTextInputPreference? = null
    protected var directory: String = ""
    protected var directoryPref: CustomTextInputPreference? = null
    /**
     * Never read or written in this class.
     */
    protected var ftpmode: String = ""
    protected var macAddress: String = ""
    protected var macAddressPref: CustomTextInputPreference? = null
    /**
     * Base64 text of the picked PKCS#12 file; empty means no certificate.
     */
    protected var client_certificate: String = ""
    /**
     * The certificate passphrase. The certificate preference's text field shows and edits this
     * value, not the certificate itself.
     */
    protected var passPhrase: String = ""
    protected var useSSLPref: CustomSwitchPreference? = null
    protected var useSSL: Boolean = false

    protected var certificatePref: CustomTextInputPreference? = null

    /**
     * Decides which key icon addEntries shows on the certificate preference.
     */
    protected val usesKeyFile: Boolean
        get() = this.client_certificate.isNotEmpty()

    companion object {
        val TAG: String = "WebDAVConnectionFragment"
    }

    /**
     * Asks for the passphrase of the certificate now held in client_certificate. OK tries to load
     * the PKCS#12 data with the typed text; any failure, or an empty entry, falls through to the
     * "wrong passphrase" error on the input layout. Cancel drops both the certificate and the
     * passphrase and switches the icon off. Nothing is shown when the fragment has no activity.
     */
    private fun enterPassphraseDialog() {
        val fragment = this@WebDAVConnectionFragment
        activity?.let {
            TextInputDialogFragment(
                R.string.enter_passphrase.resourceTranslation(), null,
                R.string.enter_passphrase.resourceTranslation(), null,
                R.string.ok.resourceTranslation(),
                passphraseOk@{ dialog, _ ->
                    var textInputLayout =
                        (dialog as AlertDialog).findViewById<TextInputLayout>(
                            R.id.textinput
                        ) ?: return@passphraseOk
                    // Every catch below leaves only this let block, so control reaches the "wrong
                    // passphrase" error. Only a successful load returns from the whole handler
                    // before that line.
                    textInputLayout.editText?.text?.let { text ->
                        if (text.isNotEmpty()) {
                            try {
                                val certKey = KeyStore.getInstance("PKCS12")
                                val iStream = ByteArrayInputStream(Base64.decodeBase64(client_certificate))
                                certKey.load(iStream, text.toString().toCharArray())
                                iStream.close()
                                // The passphrase is kept only after the keystore accepted it, so a
                                // stored passphrase always opened the current certificate at the
                                // time it was entered.
                                this.passPhrase = text.toString()
                            } catch (e: KeyStoreException) {
                                e.printStackTrace()
                                return@let
                            } catch (e: CertificateException) {
                                e.printStackTrace()
                                return@let
                            } catch (e: NoSuchAlgorithmException) {
                                e.printStackTrace()
                                return@let
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                                return@let
                            } catch (e: IOException) {
                                e.printStackTrace()
                                return@let
                            }
                            dialog.dismiss()
                            uiScope.launch {
                                // the field holds the passphrase that Connect reads (assignFieldContents)
                                fragment.certificatePref?.editText = fragment.passPhrase
                                fragment.certificatePref?.setTrailingIconResource(
                                    PhotoSyncApp.getResourceForTheme(
                                        R.drawable.settings_keyauthbutton_on_light,
                                        R.drawable.settings_keyauthbutton_on_dark
                                    )
                                )
                            }
                            return@passphraseOk
                        }
                    }
                    textInputLayout.error = R.string.wrong_passphrase.resourceTranslation()
                },
                R.string.cancel.resourceTranslation(),
                { dialog, _ ->
                    dialog.dismiss()
                    // Cancel removes the certificate as well, so a certificate that needs a
                    // passphrase is never kept without one.
                    this.passPhrase = ""
                    this.client_certificate = ""
                    uiScope.launch {
                        fragment.certificatePref?.setTrailingIconResource(
                            PhotoSyncApp.getResourceForTheme(
                                R.drawable.settings_keyauthbutton_off_light,
                                R.drawable.settings_keyauthbutton_off_dark
                            )
                        )
                    }
                }
            ).show(it.supportFragmentManager, "TextInputDialogFragment")
        }
    }

    /**
     * The configuration has to be settled before the fields are loaded and the screen is built,
     * because addEntries returns early while serviceConfiguration is null. The three result
     * launchers are registered here, still before the fragment starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null global means an existing configuration is being edited; null means a new one
        // is created below.
        this.serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        if (this.serviceConfiguration == null) {
            val serviceName = PhotoSyncApp.appContext.resources.getString(R.string.webdav)
            // Numbering counts the service's current configurations, so with two configurations
            // the new title is the WebDAV name followed by " 3".
            val title = serviceName + " " + (service!!.configurationCount + 1)
            val serviceNumber = service!!.configurationCount + 1
            this.serviceConfiguration = ServiceConfiguration(
                0L, -1, true, true, -1, true, true, false, true,
                "%DP/%FP", "", false, false, false, "%1\$s.%2\$s",
                0, 0, "", 80, "", "", "", false, "name_asc",
                "", "", "", "", "", title, serviceNumber, "http",
                0, "", "", "", ""
            )
            // The new configuration is saved before it is added to the service and the service is
            // saved.
            this.serviceConfiguration?.save()
            // The service is looked up by name and replaces the inherited service when found. The
            // configuration count above was read from the inherited service, before this
            // replacement.
            val currentService = AppPreferences.serviceWithName("webdav")
            if (currentService != null) {
                this.service = currentService
            }
            this.service.configurations.add(this.serviceConfiguration)
            this.service.save()
            // Publishing the new configuration makes a later onCreate edit it instead of creating
            // yet another one.
            PhotoSyncApp.settingsServiceConfiguration = this.serviceConfiguration
        }
        this.server = this.serviceConfiguration?.server ?: ""
        this.port = this.serviceConfiguration?.port?.toString() ?: ""
        this.username = this.serviceConfiguration?.username ?: ""
        // The password and the passphrase are stored encrypted and decrypted here. The MAC address
        // and the passphrase live in per-configuration preferences, not in configuration fields.
        this.password = this.serviceConfiguration?.let { PhotoSyncApp.decrypt(it.password) } ?: ""
        this.directory = this.serviceConfiguration?.directory ?: ""
        this.client_certificate = this.serviceConfiguration?.keyFile ?: ""
        this.useSSL = this.serviceConfiguration?.usessl ?: false
        this.macAddress =
            this.serviceConfiguration?.let { PhotoSyncPrefs.getStringPreference(it, "MAC", "") } ?: ""
        this.passPhrase = this.serviceConfiguration?.let {
            PhotoSyncApp.decrypt(
                PhotoSyncPrefs.getStringPreference(
                    it,
                    "Passphrase",
                    ""
                )
            )
        } ?: ""
        // createPreferenceHierarchy builds entries from the fields, so they must be loaded first.
        this.preferenceScreen = createPreferenceHierarchy()
        removeCertFileResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                client_certificate = ""
                passPhrase = ""
                // The entries are rebuilt from the fields, so the now-empty certificate shows the
                // "off" icon and an empty passphrase.
                val preferenceFrag = root
                if (preferenceFrag != null) {
                    uiScope.launch {
                        addEntries(preferenceFrag)
                    }
                }
            }
        }
        serverErrorContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                uiScope.launch {
                    serverPref?.textInputEditText?.requestFocus()
                }
            }
        }
        portErrorContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                uiScope.launch {
                    portPref?.textInputEditText?.requestFocus()
                }
            }
        }
    }

    /**
     * True only when both the server and the port preferences exist and their text is not empty.
     * Login, password and the other fields do not affect it.
     */
    protected val canSave: Boolean
        get() {
            val server = this.serverPref
            val port = this.portPref
            return !(server == null || port == null || server.editText.isNullOrEmpty() || port.editText.isNullOrEmpty())
        }

    protected fun setSaveButtonState() {
        if (canSave)
            enableCommandButton()
        else
            disableCommandButton()
    }


    /**
     * The command button is hidden before the fragment is torn down, so it does not stay visible
     * after the screen closes.
     */
    override fun onDestroy() {
        // Hide the command button
        hideCommandButton()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    /**
     * The inherited custom-button hook adds the Connect button.
     */
    override fun addCustomButton() {
        addSaveButton()
    }

    // Add a save button
    protected fun addSaveButton() {
        try {
            addCommandButtonWithTitle(resources.getString(R.string.connect), object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Test the connection
                    loginToClient()
                }
            })
            // Set save button visible
            showCommandButton()

            setSaveButtonState()
        } catch (exc: IllegalStateException) {

        }
    }

    /**
     * Copies every text preference into its field; the server and port assignments also refresh
     * the button. The SSL switch is left out because its listener writes useSSL directly. The
     * certificate preference's text becomes the passphrase.
     */
    protected fun assignFieldContents() {
        serverPref?.let {
            this.server = it.editText
        }
        portPref?.let {
            this.port = it.editText
        }
        usernamePref?.let {
            this.username = it.editText
        }
        passwordPref?.let {
            this.password = it.editText
        }
        directoryPref?.let {
            this.directory = it.editText
        }
        macAddressPref?.let {
            this.macAddress = it.editText
        }
        certificatePref?.let {
            this.passPhrase = it.editText
        }
    }

    // Try to connect to the WebDAV server
    protected fun loginToClient() {
        // Typed values that never lost focus are picked up here, so the checks below see what is
        // on screen.
        assignFieldContents()

        // The server must pass either the IP-address or the hostname check. A scheme or path left
        // in the text, as typed, fails both unless the focus listener already split it.
        if (!server.isValidIPAddress() && !server.isValidHostname()) {
            val errorString = resources.getString(R.string.error_no_address_or_hostname)
            setServerError(errorString)
            return
        }

        if (port.isEmpty()) {
            val errorString = resources.getString(R.string.error_no_port)
            setPortError(errorString)
            return
        }
        // Non-numeric text such as "80a" fails parsing and gets the same "no port" message as an
        // empty field.
        val intPort = try {
            port.toInt()
        } catch (ex: NumberFormatException) {
            val errorString = resources.getString(R.string.error_no_port)
            setPortError(errorString)
            return
        }
        // Accepts 1 through 65535; "0" or "70000" show the port-range message filled with 1 and
        // 65535.
        if (intPort <= 0 || intPort >= 65536) {
            val errorString = resources.getString(R.string.error_port_number)
            setPortError(String.format(errorString, 1, 65535))
            return
        }

        // The button is hidden while the request runs; onPropFindFailure adds it back.
        hideCommandButton()

        // Show a progress dialog
        val progressMessage = resources.getString(R.string.connecting)
        showProgress(progressMessage)

        // Without a configuration nothing happens, and the progress shown above stays up.
        this.serviceConfiguration?.let {
            // The activity is captured now because the success callback later needs it to close
            // the screen.
            val attachedActivity = activity ?: return
            // A PROPFIND on the relative path "" serves as the connection test with the fields as
            // entered, including the Base64 certificate and the passphrase.
            WebDAVRESTClient(
                server,
                port.toInt(),
                username,
                password,
                useSSL,
                directory,
                client_certificate,
                passPhrase
            ).propFind("", object : WebDAVRESTClient.PropFindListener {
                // The server may report the path it resolved and a final location. These are
                // folded into the fields before saving.
                override fun onPropFindSuccess(pathString: String?, finalLocation: String?) {
                    // A server-reported path is used only when the user left the directory empty.
                    // For example "dav" becomes "/dav".
                    if (this@WebDAVConnectionFragment.directory.isEmpty()
                        && pathString != null && pathString.isNotEmpty()
                    ) {
                        this@WebDAVConnectionFragment.directory = "/$pathString"
                    }
                    if (finalLocation != null && finalLocation.isNotEmpty()) {
                        // OkHttp's HttpUrl reports the scheme's default port when none is given,
                        // so a final https location without a port yields port 443 and useSSL
                        // true.
                        val httpUrl = finalLocation.toHttpUrlOrNull()
                        if (httpUrl != null) {
                            this@WebDAVConnectionFragment.server = httpUrl.host
                            if (httpUrl.port > 0) {
                                this@WebDAVConnectionFragment.port = httpUrl.port.toString()
                            }
                            this@WebDAVConnectionFragment.useSSL = httpUrl.scheme.lowercase() == "https"
                        }
                    }
                    hideProgress()
                    // Settings are stored only after a successful test, and the screen closes only
                    // after the store finishes.
                    storeSettings(object : WebDAVSettingsFragment.StoreLoginListener {
                        override fun onStoreSuccess() {
                            // The store listener runs on the storage thread, so the screen is
                            // closed on the UI thread.
                            attachedActivity.runOnUiThread {
                                (attachedActivity as CustomSettingsActivity).popOrClose()
                            }
                        }
                    })
                }

                // All UI work is moved to the UI scope. The error text from the client goes into
                // the server error dialog, whose result 10 focuses the server field.
                override fun onPropFindFailure(resultCode: Int, errorMessage: String?) {
                    uiScope.launch {
                        hideProgress()
                        // the progress view took the button's place in the action bar: add it again
                        addSaveButton()
                        setServerError(errorMessage ?: "")
                    }
                }
            })
        }
    }

    /**
     * Runs on a new thread and writes every field into the configuration before saving it once.
     * The password and passphrase are encrypted first. The listener is called on that same thread,
     * after save.
     */
    protected fun storeSettings(listener: WebDAVSettingsFragment.StoreLoginListener?) {
        Thread {
            this.serviceConfiguration?.let {
                it.directory = this.directory
                it.username = this.username
                it.password = PhotoSyncApp.encrypt(password)
                // Assumes the port text parses; loginToClient has validated it on the path shown
                // here.
                it.port = port.toInt()
                it.usessl = useSSL
                PhotoSyncPrefs.setPreference(
                    it,
                    "MAC",
                    this.macAddress
                )
                it.server = this.server
                // The stored target folder and path history are cleared on every save.
                it.targetFolder = ""
                it.pathHistory = ""
                it.isConfigured = true

                // The raw MAC written just above is then replaced: a valid dash form such as
                // "AA-BB-CC-DD-EE-FF" becomes "AA:BB:CC:DD:EE:FF", and an invalid or empty value
                // is stored as "".
                if (WakeOnLAN.validMAC(this.macAddress)) {
                    val MACString = this.macAddress.replace("-", ":")
                    PhotoSyncPrefs.setPreference(it, "MAC", MACString)
                } else {
                    PhotoSyncPrefs.setPreference(it, "MAC", "")
                }

                if (this.client_certificate.isNotEmpty()) {
                    it.keyFile = this.client_certificate
                } else {
                    it.keyFile = ""
                }
                // An empty passphrase is stored as an empty string, not encrypted.
                if (this.passPhrase.isNotEmpty()) {
                    PhotoSyncPrefs.setPreference(
                        it,
                        "Passphrase",
                        PhotoSyncApp.encrypt(this.passPhrase)
                    )
                } else {
                    PhotoSyncPrefs.setPreference(it, "Passphrase", "")
                }
                it.save()
                listener?.onStoreSuccess()
            }
        }.start()
    }

    /**
     * The error dialog goes through serverErrorContract, whose handler refocuses the server field
     * when the dialog returns result 10.
     */
    protected fun setServerError(message: String) {
        val bundle = Bundle().apply {
            putString("ttitle", R.string.error.resourceTranslation())
            putString("tmessage", message)
            putString("tpositive", R.string.cancel.resourceTranslation())
            putInt("dialogtype", 2)
        }
        activity?.startAlertDialogFor(serverErrorContract, bundle)
    }

    /**
     * Same as setServerError, but through portErrorContract, so the port field gets focus.
     */
    protected fun setPortError(message: String) {
        val bundle = Bundle().apply {
            putString("ttitle", R.string.error.resourceTranslation())
            putString("tmessage", message)
            putString("tpositive", R.string.cancel.resourceTranslation())
            putInt("dialogtype", 2)
        }
        activity?.startAlertDialogFor(portErrorContract, bundle)
    }

    /**
     * Builds the screen only once; later calls return the cached root. Without an activity it
     * returns the current root, which may be null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        if (root == null) {
            val context = activity
            if (context != null) {
                root = preferenceManager.createPreferenceScreen(context)
                root?.also {
                    addEntries(it)
                    populateSettings()
                }
            }
        }
        return root
    }

    /**
     * Clears and rebuilds every preference from the current fields, so fields must be up to date
     * before any rebuild. It does nothing without an activity or a configuration.
     */
    public override fun addEntries(screen: PreferenceScreen) {
        val context = activity ?: return
        if (this.serviceConfiguration == null)
            return
        screen.removeAll()

        // Server
        serverPref = CustomTextInputPreference(context).apply {
            setTitle(R.string.server)
        }
        // Titles take 40% of the visible width; on a 1080 px wide screen the column is 432 px.
        serverPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        serverPref?.editText = this.server
        serverPref?.hint = resources.getString(R.string.required)
        // Tapping the row focuses its edit text and shows the keyboard. Each text preference below
        // has the same handler.
        serverPref?.setOnClickClistener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@WebDAVConnectionFragment.serverPref?.textInputEditText?.requestFocus()
                this@WebDAVConnectionFragment.serverPref?.textInputEditText?.let { it1 ->
                    this@WebDAVConnectionFragment.showSoftKeyboard(
                        it1
                    )
                }
            }
        })
        serverPref?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (!hasFocus) {
                    var newValue = (v as TextInputEditText?)?.text.toString()
                    try {
                        if (newValue.startsWith("https://") || newValue.startsWith("http://")) {
                            val protocol =
                                if (newValue.startsWith("https://")) "https" else "http"
                            // The scheme is rewritten to http before java.net.URL parses it; the
                            // original scheme is kept in protocol and only sets useSSL and the
                            // default port.
                            newValue = newValue.replace("$protocol://", "http://")
                            val url = URL(newValue)
                            useSSL = protocol == "https"
                            server = url.host
                            // URL.port is -1 when no port is given, so https then gets "443" and
                            // http gets "80".
                            if (url.port > -1) {
                                port = url.port.toString()
                            } else {
                                if (protocol == "https") {
                                    port = "443"
                                }
                                if (protocol == "http") {
                                    port = "80"
                                }
                            }
                            if (url.userInfo != null && url.userInfo.isNotEmpty()) {
                                if (url.userInfo.contains(":")) {
                                    // Split at the first colon: "a:b:c" gives username a and
                                    // password b:c.
                                    val authInfo = url.userInfo.split(":", limit = 2).toTypedArray()
                                    username = authInfo[0]
                                    password = authInfo[1]
                                } else {
                                    username = url.userInfo
                                }
                            }
                            // populateSettings runs afterwards to spread the parsed parts into the
                            // other preferences.
                            directory = url.path ?: ""
                            uiScope.launch {
                                populateSettings()
                            }
                            // Leaving here skips the plain-text handling below. A
                            // MalformedURLException falls through to that handling instead.
                            return
                        }
                    } catch (e: MalformedURLException) {

                    }
                    // Text without a scheme is split at the first slash: "host/dav/photos" gives
                    // server "host" and directory "dav/photos", with no leading slash.
                    if (newValue.contains("/")) {
                        server = newValue.substring(0, newValue.indexOf("/"))
                        directory = newValue.substring(newValue.indexOf("/") + 1)
                        uiScope.launch {
                            populateSettings()
                        }
                    } else {
                        server = newValue
                    }
                } else {
                    // On focus the cursor goes to the end of the stored server text. An
                    // IndexOutOfBoundsException, when the shown text is shorter, is ignored.
                    try {
                        (v as TextInputEditText?)?.setSelection(server.length)
                    } catch (e: IndexOutOfBoundsException) {
                    }
                    uiScope.launch {
                        v?.let { showSoftKeyboard(it) }
                    }
                }
            }
        })
        serverPref?.setTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i2: Int,
                i3: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i2: Int,
                i3: Int
            ) {
            }

            // Refreshing on every edit keeps Connect in step with typing, before any focus change.
            override fun afterTextChanged(editable: Editable?) {
                setSaveButtonState()
            }
        })
        // Done on the keyboard only hides it; other actions are not consumed. The other text
        // preferences handle Done the same way.
        serverPref?.setOnEditorActionListener { view: TextView?, action: Int, keyEvent: KeyEvent? ->
            when (action) {
                EditorInfo.IME_ACTION_DONE -> {
                    this@WebDAVConnectionFragment.hideSoftKeyboard(view!!)
                    true
                }
                else -> false
            }
        }
        serverPref?.isFocusableInTouchMode = true
        serverPref?.let {
            screen.addPreference(it)
        }

        // Add a Port preference
        portPref = CustomTextInputPreference(context).apply {
            setTitle(R.string.port)
        }
        // The hint only suggests 80. An empty port still disables Connect and fails validation.
        portPref?.hint = "80"
        portPref?.setNumericInput(true)
        portPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        portPref?.editText = this.port
        portPref?.showTrailingIcon = false
        portPref?.trailingIconResource = 0

        portPref?.setOnClickClistener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@WebDAVConnectionFragment.portPref?.textInputEditText?.requestFocus();
                this@WebDAVConnectionFragment.portPref?.textInputEditText?.let { it1 ->
                    this@WebDAVConnectionFragment.showSoftKeyboard(
                        it1
                    )
                };
            }
        });
        // The port setter on focus loss also refreshes the Connect button.
        portPref?.setOnFocusChangeListener { view: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                port = (view as TextInputEditText?)?.text.toString()
            } else {
                try {
                    (view as TextInputEditText?)?.setSelection(port.length)
                } catch (e: IndexOutOfBoundsException) {
                }
                uiScope.launch {
                    view?.let { showSoftKeyboard(it) }
                }
            }
        };
        portPref?.setTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // As for the server, edits to the port re-evaluate canSave at once.
            override fun afterTextChanged(s: Editable?) {
                setSaveButtonState()
            }
        });
        portPref?.setOnEditorActionListener { view: TextView?, action: Int, keyEvent: KeyEvent? ->
            when (action) {
                EditorInfo.IME_ACTION_DONE -> {
                    this@WebDAVConnectionFragment.hideSoftKeyboard(view!!)
                    true
                }
                else -> false
            }
        }
        portPref?.isFocusableInTouchMode = true
        portPref?.let {
            screen.addPreference(it)
        }
        // Add a Username preference
        usernamePref = CustomTextInputPreference(context).apply {
            setTitle(R.string.login)
        }
        usernamePref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        usernamePref?.hint = resources.getString(R.string.optional)
        usernamePref?.editText = this.username
        usernamePref?.setOnClickClistener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@WebDAVConnectionFragment.usernamePref?.textInputEditText?.requestFocus();
                this@WebDAVConnectionFragment.usernamePref?.textInputEditText?.let { it1 ->
                    this@WebDAVConnectionFragment.showSoftKeyboard(
                        it1
                    )
                };
            }
        });
        // Focus loss stores the login. Focus gain puts the cursor at the end and shows the
        // keyboard.
        usernamePref?.setOnFocusChangeListener { view: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                username = (view as TextInputEditText?)?.text.toString()
            } else {
                try {
                    (view as TextInputEditText?)?.setSelection(username.length)
                } catch (e: IndexOutOfBoundsException) {
                }
                uiScope.launch {
                    view?.let { showSoftKeyboard(it) }
                }
            }
        };
        usernamePref?.setTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // The login is optional, so this refresh only reacts to the server and port
            // preferences.
            override fun afterTextChanged(s: Editable?) {
                setSaveButtonState()
            }
        });
        usernamePref?.setOnEditorActionListener { view: TextView?, action: Int, keyEvent: KeyEvent? ->
            when (action) {
                EditorInfo.IME_ACTION_DONE -> {
                    this@WebDAVConnectionFragment.hideSoftKeyboard(view!!)
                    true
                }
                else -> false
            }
        }
        usernamePref?.isFocusableInTouchMode = true
        usernamePref?.let {
            screen.addPreference(it)
        }
        // Add a Password preference
        passwordPref = CustomTextInputPreference(context).apply {
            setTitle(R.string.password)
        }
        passwordPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        passwordPref?.setPasswordInput(true)
        passwordPref?.hint = resources.getString(R.string.optional)
        passwordPref?.editText = this.password
        passwordPref?.setTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {
                setSaveButtonState()
            }
        })
        passwordPref?.setOnClickClistener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@WebDAVConnectionFragment.passwordPref?.textInputEditText?.requestFocus();
                this@WebDAVConnectionFragment.passwordPref?.textInputEditText?.let { it1 ->
                    this@WebDAVConnectionFragment.showSoftKeyboard(
                        it1
                    )
                };
            }
        });
        // Unlike the other text preferences, gaining focus here only places the cursor and does
        // not show the keyboard.
        passwordPref?.setOnFocusChangeListener { view: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                password = (view as TextInputEditText?)?.text.toString()
            } else {
                try {
                    (view as TextInputEditText?)?.setSelection(password.length)
                } catch (e: IndexOutOfBoundsException) {
                }
            }
        };
        passwordPref?.setOnEditorActionListener { view: TextView?, action: Int, keyEvent: KeyEvent? ->
            when (action) {
                EditorInfo.IME_ACTION_DONE -> {
                    this@WebDAVConnectionFragment.hideSoftKeyboard(view!!)
                    true
                }
                else -> false
            }
        }
        passwordPref?.isFocusableInTouchMode = true
        passwordPref?.let {
            screen.addPreference(it)
        }
        // Add a PKCS#12 client certificate selection preference
        certificatePref = CustomTextInputPreference(context).apply {
            setTitle(R.string.clientcertificate)
        }
        certificatePref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        // Password-style input, because this field edits the certificate passphrase.
        certificatePref?.setPasswordInput(true)
        certificatePref?.editText = this.passPhrase
        certificatePref?.showTrailingIcon = true
        if (this.usesKeyFile) {
            certificatePref?.setTrailingIconResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.settings_keyauthbutton_on_light,
                    R.drawable.settings_keyauthbutton_on_dark
                )
            )
        } else {
            certificatePref?.setTrailingIconResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.settings_keyauthbutton_off_light,
                    R.drawable.settings_keyauthbutton_off_dark
                )
            )
        }
        // The key icon either offers removal of the current certificate through a yes/no dialog,
        // or opens a picker for a new one.
        certificatePref?.setTrailingIconClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Fields are saved first because a confirmed removal rebuilds the entries from the
                // fields, which would otherwise drop unsaved typing.
                assignFieldContents()
                if (client_certificate.isNotEmpty()) {
                    val bundle = Bundle().apply {
                        putString("ttitle", R.string.warning.resourceTranslation())
                        putString("tmessage", R.string.ask_remove_certfile.resourceTranslation())
                        putString("tpositive", R.string.yes.resourceTranslation())
                        putString("tnegative", R.string.no.resourceTranslation())
                        putInt("dialogtype", 0)
                    }
                    activity?.startAlertDialogFor(removeCertFileResultContract, bundle)
                    return
                } else {
                    // Any openable content type can be picked; the result handler then checks the
                    // size and whether it loads as PKCS#12.
                    val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                        type = "*/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }
                    startForResultKeyFileContract.launch(intent)
                }
            }
        })
        certificatePref?.isFocusableInTouchMode = true
        certificatePref?.let {
            screen.addPreference(it)
        }
        // Add a directory preference
        directoryPref = CustomTextInputPreference(context).apply {
            setTitle(R.string.directory)
        }
        directoryPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        directoryPref?.editText = this.directory
        directoryPref?.hint = resources.getString(R.string.optional)
        directoryPref?.setOnClickClistener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@WebDAVConnectionFragment.directoryPref?.textInputEditText?.requestFocus();
                this@WebDAVConnectionFragment.directoryPref?.textInputEditText?.let { it1 ->
                    this@WebDAVConnectionFragment.showSoftKeyboard(
                        it1
                    )
                };
            }
        });
        // Focus loss stores the directory as typed; gaining focus only places the cursor.
        directoryPref?.setOnFocusChangeListener { view: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                directory = (view as TextInputEditText?)?.text.toString()
            } else {
                try {
                    (view as TextInputEditText?)?.setSelection(directory.length)
                } catch (e: IndexOutOfBoundsException) {
                }
            }
        };
        directoryPref?.setOnEditorActionListener { view: TextView?, action: Int, keyEvent: KeyEvent? ->
            when (action) {
                EditorInfo.IME_ACTION_DONE -> {
                    this@WebDAVConnectionFragment.hideSoftKeyboard(view!!)
                    true
                }
                else -> false
            }
        }
        directoryPref?.isFocusableInTouchMode = true
        directoryPref?.let {
            screen.addPreference(it)
        }
        // Add SSL
        val sslPref = CustomSwitchPreference(context).apply {
            setTitle(R.string.use_ssl)
            setChecked(this@WebDAVConnectionFragment.useSSL)
            setOnSwitchChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    useSSL = isChecked
                    // Only the default ports are swapped. Turning SSL on with port "80" gives
                    // "443" and turning it off with "443" gives "80"; a port such as "8080" stays
                    // unchanged.
                    if (useSSL && port.toIntOrNull() == 80) {
                        port = "443"
                        uiScope.launch {
                            portPref?.editText = port
                        }
                    }
                    if (!useSSL && port.toIntOrNull() == 443) {
                        port = "80"
                        uiScope.launch {
                            portPref?.editText = port
                        }
                    }
                }
            })
        }
        useSSLPref = sslPref
        screen.addPreference(sslPref)

        // Add a MAC address preference
        macAddressPref = CustomTextInputPreference(context).apply {
            setTitle(R.string.mac_wol)
        }
        macAddressPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.4f).roundToInt()
        macAddressPref?.editText = this.macAddress
        macAddressPref?.setMACAddress(true)
        macAddressPref?.hint = resources.getString(R.string.optional_for_wol)
        macAddressPref?.setOnClickClistener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@WebDAVConnectionFragment.macAddressPref?.textInputEditText?.requestFocus();
                this@WebDAVConnectionFragment.macAddressPref?.textInputEditText?.let { it1 ->
                    this@WebDAVConnectionFragment.showSoftKeyboard(
                        it1
                    )
                };
            }
        });
        // Focus loss stores the MAC as typed; storeSettings later normalizes it or stores "" when
        // invalid.
        macAddressPref?.setOnFocusChangeListener { view: View?, hasFocus: Boolean ->
            if (!hasFocus) {
                macAddress = (view as TextInputEditText?)?.text.toString()
            } else {
                try {
                    (view as TextInputEditText?)?.setSelection(macAddress.length)
                } catch (e: IndexOutOfBoundsException) {
                }
                uiScope.launch {
                    view?.let { showSoftKeyboard(it) }
                }
            }
        };
        macAddressPref?.setOnEditorActionListener { view: TextView?, action: Int, keyEvent: KeyEvent? ->
            when (action) {
                EditorInfo.IME_ACTION_DONE -> {
                    this@WebDAVConnectionFragment.hideSoftKeyboard(view!!)
                    true
                }
                else -> false
            }
        }
        macAddressPref?.isFocusableInTouchMode = true
        macAddressPref?.let {
            screen.addPreference(it)
        }
    }

    /**
     * The action bar title is set and the preferences are refilled from the fields each time the
     * screen resumes.
     */
    override fun onResume() {
        super.onResume()
        setActionBar(R.string.webdav_settings.resourceTranslation()!!, true, true)
        populateSettings()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    /**
     * Pushes every field back into its preference, including the SSL switch. It runs on resume and
     * after the server field splits a URL into its parts.
     */
    override fun populateSettings() {
        serverPref?.setEditTextWhenNotFocused(this.server)
        portPref?.setEditTextWhenNotFocused(this.port)
        usernamePref?.setEditTextWhenNotFocused(this.username)
        passwordPref?.setEditTextWhenNotFocused(this.password)
        directoryPref?.setEditTextWhenNotFocused(this.directory)
        certificatePref?.setEditTextWhenNotFocused(this.passPhrase)
        useSSLPref?.setChecked(this.useSSL)
        macAddressPref?.setEditTextWhenNotFocused(this.macAddress)
    }
}
