/*
 * Builds and runs the connection settings screen for FTP, FTPS and SFTP. The screen is a
 * preference screen of editable rows for protocol, server, port, login, password or SFTP key file,
 * directory, transfer mode, TLS mode, encoding and Wake-on-LAN MAC address. Row text is copied
 * into the fragment's string fields when a row loses focus or when assignFieldContents runs, and
 * populateSettings copies the fields back into the rows. Connect validates server and port, builds
 * an FTPRESTClient and tests the login on networkScope. On success, storeSettings writes every
 * field into the shared ServiceConfiguration on a background thread. Dialogs and pickers report
 * back through ActivityResultLaunchers, and most follow-up UI work is handed to
 * FTPConnectionFragmentHelper on uiScope.
 */
package com.elsavo.photosync.services.ftp

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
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
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.networking.WakeOnLAN
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.fragments.ServiceSettingsFragment
import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener
import com.elsavo.photosync.settings.views.Custom2ColumnPreference
import com.elsavo.photosync.settings.views.CustomTextInputPreference
import com.elsavo.util.FileUtil
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.roundToInt
import kotlin.text.Charsets
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

/**
 * Edits a single ServiceConfiguration: the one held in PhotoSyncApp.settingsServiceConfiguration,
 * or a new one that onCreate creates and publishes there. The string fields below are the working
 * copy of its values. Nothing is written back to the configuration except by storeSettings and the
 * two fingerprint launchers.
 */
class FTPConnectionFragment : ServiceSettingsFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        val TAG = "FTPConnectionFragment"

        val PROTOCOL_FTP = "ftp"
        val PROTOCOL_SFTP = "sftp"
        val PROTOCOL_FTPS = "ftps"
        /**
         * TLS_MODE is the key under which the TLS mode is stored through PhotoSyncPrefs. The two
         * values below are what it holds, and explicit is used when nothing is stored.
         */
        val TLS_MODE = "tls"
        val TLS_MODE_EXPLICIT = "explicit"
        val TLS_MODE_IMPLICIT = "implicit"
    }

    /**
     * These are the rows of the screen, and all of them stay null until addEntries runs.
     * ftpmodePref and tlsmodePref are only created for protocols that show those rows, so every
     * access goes through a null-safe call.
     */
    protected var protocolPref: Custom2ColumnPreference? = null
    var serverPref: CustomTextInputPreference? = null
    var portPref: CustomTextInputPreference? = null
    var usernamePref: CustomTextInputPreference? = null
    protected var passwordPref: CustomTextInputPreference? = null
    var directoryPref: CustomTextInputPreference? = null
    protected var ftpmodePref: Custom2ColumnPreference? = null
    protected var tlsmodePref: Custom2ColumnPreference? = null
    protected var encodingPref: Custom2ColumnPreference? = null
    protected var macAddressPref: CustomTextInputPreference? = null

    /**
     * This starts as FTP but is overwritten in onCreate from the configuration. It may also be
     * changed later by the protocol chooser or by a URL typed into the server row.
     */
    protected var protocol = PROTOCOL_FTP
    /**
     * Setting server or port re-evaluates the connect button on uiScope. canSave reads the row
     * text, not this field, so the outcome depends on what the rows show when the coroutine runs.
     */
    protected var server = ""
        set(value) {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }
    protected var port = ""
        set(value) {
            field = value
            uiScope.launch {
                setSaveButtonState()
            }
        }
    protected var username = ""
    /**
     * Holds the password in plain form. When an SFTP key file is in use, it is replaced by a fixed
     * mask string so that the row shows a filled value.
     */
    protected var password = ""
    var directory = ""
    protected var ftpmode = ""
    protected var tlsmode = ""
    protected var encoding = ""
    protected var macAddress = ""
    /**
     * Holds the plain text of the private key block taken from the picked file. It is decrypted on
     * load and encrypted again only in storeSettings. An empty value means no key is loaded.
     */
    protected var keyfile = ""
    /**
     * This value is stored as the accepted fingerprint when either fingerprint dialog returns
     * result code 10.
     */
    var fingerprint = ""

    /**
     * True only when both the server row and the port row exist and contain text. For example,
     * server "nas" with an empty port row gives false, and the button is disabled.
     */
    protected val canSave: Boolean
        get() = !(serverPref == null || serverPref!!.editText.isEmpty() || portPref == null || portPref!!.editText.isEmpty())

    /**
     * Called from the server and port setters, from the server, port and password watchers, and
     * from addSaveButton, so the button follows the rows as they change.
     */
    protected fun setSaveButtonState() {
        if (canSave) enableCommandButton() else disableCommandButton()
    }

    /**
     * These launchers are assigned in onCreate because launchers have to be registered while the
     * fragment is being created. Reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var removeKeyfileResultContract: ActivityResultLauncher<Intent>

    lateinit var newFingerprintResultContract: ActivityResultLauncher<Intent>
    lateinit var differentFingerprintsResultContract: ActivityResultLauncher<Intent>

    lateinit var serverErrorContract: ActivityResultLauncher<Intent>
    lateinit var portErrorContract: ActivityResultLauncher<Intent>
    lateinit var directoryErrorContract: ActivityResultLauncher<Intent>
    lateinit var usernameErrorContract: ActivityResultLauncher<Intent>

    /**
     * Resolves which configuration to edit, loads its values into the fields, builds the screen
     * and then registers the result launchers. When no configuration is shared yet, a new one is
     * created with default values and named after the FTP string plus the next number; for
     * example, the third one is created when two exist. It is then saved, attached to the service
     * and published as the shared configuration.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serviceConfiguration = PhotoSyncApp.settingsServiceConfiguration
        if (serviceConfiguration == null) {
            serviceConfiguration = ServiceConfiguration(
                0L, -1, true, true, -1, true, true, false, true, "%DP/%FP",
                "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 21, "", "", "", false, "name_asc", "", "", "", "",
                "",
                R.string.ftp.resourceTranslation() + " " + (service.configurationCount + 1),
                service.configurationCount + 1, "ftp", 0,
                "", "", "automatic", "UTF-8"
            )
            serviceConfiguration?.save()
            // If a service is registered under "ftp", it replaces the inherited service. The new
            // configuration is added to that service's list, and the service is saved.
            val ftpService: PhotoSyncService? = AppPreferences.serviceWithName("ftp")
            if (ftpService != null) service = ftpService
            service.configurations.add(serviceConfiguration)
            service.save()
            PhotoSyncApp.settingsServiceConfiguration = serviceConfiguration
        }
        protocol = serviceConfiguration?.protocol ?: ""
        server = serviceConfiguration?.server ?: ""
        port = serviceConfiguration?.port?.toString() ?: ""
        username = serviceConfiguration?.username ?: ""
        // Password and key file are stored encrypted and are decrypted here. With a null
        // configuration every field stays empty except the TLS mode, which falls back to explicit.
        password = serviceConfiguration?.let { PhotoSyncApp.decrypt(it.password) } ?: ""
        directory = serviceConfiguration?.directory ?: ""
        ftpmode = serviceConfiguration?.mode ?: ""
        tlsmode = serviceConfiguration?.let { PhotoSyncPrefs.getStringPreference(it, TLS_MODE, TLS_MODE_EXPLICIT) } ?: TLS_MODE_EXPLICIT
        encoding = serviceConfiguration?.charset ?: ""
        macAddress = serviceConfiguration?.let { PhotoSyncPrefs.getStringPreference(it, "MAC", "") } ?: ""
        keyfile = serviceConfiguration?.let { PhotoSyncApp.decrypt(it.keyFile) } ?: ""
        // The mask is set before the screen is built so that the password row shows it. addEntries
        // repeats the same step because it also runs when the screen is rebuilt.
        if (usesKeyFile) password = "********"
        // The rows are built only after every field is loaded, because addEntries copies the field
        // values into the new rows.
        preferenceScreen = createPreferenceHierarchy()

        // Handles the answer to the remove-key-file question. Only result code 10 clears keyfile
        // and lets the helper refresh the screen; any other code keeps the key.
        removeKeyfileResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != 10) return@registerForActivityResult
            keyfile = ""
            uiScope.launch {
                FTPConnectionFragmentHelper.onKeyfileRemoved(this@FTPConnectionFragment)
            }
        }
        // For result code 10, the current fingerprint is stored as accepted, the failure flag is
        // cleared and the configuration is saved. A new client is then built from the current
        // fields and connected. If getInstance returns null, nothing more happens.
        newFingerprintResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                serviceConfiguration?.let {
                    PhotoSyncPrefs.setPreference(it, "fingerprint", fingerprint)
                    PhotoSyncPrefs.setPreference(it, "fingerprintcheckfailed", false)
                    it.save()
                    val ftpClient = FTPRESTClient.getInstance(server, port.toInt(), username, password, protocol, directory, "", keyfile, ftpmode, tlsmode)
                    if (ftpClient != null) connectToHost(ftpClient)
                }
            }
        }
        // Handles this dialog the same way as the new-fingerprint dialog: code 10 stores the
        // fingerprint, clears the flag, saves and reconnects.
        differentFingerprintsResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                serviceConfiguration?.let {
                    PhotoSyncPrefs.setPreference(it, "fingerprint", fingerprint)
                    PhotoSyncPrefs.setPreference(it, "fingerprintcheckfailed", false)
                    it.save()
                    val ftpClient = FTPRESTClient.getInstance(server, port.toInt(), username, password, protocol, directory, "", keyfile, ftpmode, tlsmode)
                    if (ftpClient != null) connectToHost(ftpClient)
                }
            }
        }
        // Each error dialog has its own launcher, so closing it with code 10 reaches the helper
        // callback for the matching row.
        serverErrorContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                uiScope.launch {
                    FTPConnectionFragmentHelper.onServerErrorDismissed(this@FTPConnectionFragment)
                }
            }
        }
        portErrorContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                uiScope.launch {
                    FTPConnectionFragmentHelper.onPortErrorDismissed(this@FTPConnectionFragment)
                }
            }
        }
        directoryErrorContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                uiScope.launch {
                    FTPConnectionFragmentHelper.onDirectoryErrorDismissed(this@FTPConnectionFragment)
                }
            }
        }
        usernameErrorContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                uiScope.launch {
                    FTPConnectionFragmentHelper.onUsernameErrorDismissed(this@FTPConnectionFragment)
                }
            }
        }
    }

    /**
     * Writes every working field into the configuration and saves it on a new thread. The caller
     * returns at once, and onStoreSuccess is called on that thread, not on the UI thread. If there
     * is no configuration, nothing is written and the listener is never called. The target folder
     * and the path history are reset to empty each time.
     */
    fun storeSettings(systemroot: String?, listener: FTPSettingsFragment.StoreLoginListener?) {
        val storeSettingsThread = Thread {
            serviceConfiguration?.let {
                it.directory = directory
                it.username = username
                it.password = PhotoSyncApp.encrypt(password)
                // Precondition: port must parse as an integer. loginToClient checks this before
                // the login that leads here.
                it.port = port.toInt()
                PhotoSyncPrefs.setPreference(it, "MAC", macAddress)
                it.protocol = protocol
                it.server = server
                it.mode = ftpmode
                it.systemRoot = systemroot ?: ""
                PhotoSyncPrefs.setPreference(it, TLS_MODE, tlsmode)
                it.charset = encoding
                it.targetFolder = ""
                it.pathHistory = ""
                it.isConfigured = true
                // The last MAC value written is the one that counts. If WakeOnLAN.validMAC accepts
                // the address, dashes are turned into colons, so aa-bb-cc-dd-ee-ff is stored as
                // aa:bb:cc:dd:ee:ff. Anything it rejects is stored as an empty string.
                if (WakeOnLAN.validMAC(macAddress)) {
                    PhotoSyncPrefs.setPreference(it, "MAC", macAddress.replace("-", ":"))
                } else {
                    PhotoSyncPrefs.setPreference(it, "MAC", "")
                }
                // An empty key file is stored as an empty string rather than encrypted, so an
                // empty stored value means password authentication.
                if (keyfile.isNotEmpty()) {
                    it.keyFile = PhotoSyncApp.encrypt(keyfile)
                } else {
                    it.keyFile = ""
                }
                it.save()
                listener?.onStoreSuccess()
            }
        }
        storeSettingsThread.start()
    }

    override fun onDestroy() {
        // Hides the command button before the base class tears the fragment down.
        this.hideCommandButton()
        super.onDestroy()
    }

    override fun addCustomButton() {
        this.addSaveButton()
    }

    /**
     * Adds the Connect command, which runs loginToClient, and sets whether it is enabled from
     * canSave. Reading resources throws IllegalStateException when the fragment is not attached to
     * a context, and then no button is added.
     */
    fun addSaveButton() {
        try {
            val connectButtonText = this.resources.getString(R.string.connect)
            addCommandButtonWithTitle(connectButtonText) { loginToClient() }
            showCommandButton()
            setSaveButtonState()
        } catch (e: IllegalStateException) {}
    }

    /**
     * True only for SFTP with a loaded key. A key that is kept while FTP or FTPS is selected does
     * not count, so the password row is not masked in that case.
     */
    protected val usesKeyFile: Boolean
        get() = protocol == PROTOCOL_SFTP && keyfile.isNotEmpty()

    /**
     * All four error methods build the same dialog bundle. They differ only in the launcher that
     * receives the dismissal, which decides the helper callback that runs.
     */
    fun setServerError(message: String) {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.error.resourceTranslation())
        bundle.putString("tmessage", message)
        bundle.putString("tpositive", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 2)
        activity?.startAlertDialogFor(serverErrorContract, bundle)
    }

    protected fun setPortError(s: String) {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.error.resourceTranslation())
        bundle.putString("tmessage", s)
        bundle.putString("tpositive", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 2)
        activity?.startAlertDialogFor(portErrorContract, bundle)
    }

    fun setDirectoryError(message: String) {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.error.resourceTranslation())
        bundle.putString("tmessage", message)
        bundle.putString("tpositive", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 2)
        activity?.startAlertDialogFor(directoryErrorContract, bundle)
    }

    fun setUsernameError(s: String) {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.error.resourceTranslation())
        bundle.putString("tmessage", s)
        bundle.putString("tpositive", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 2)
        activity?.startAlertDialogFor(usernameErrorContract, bundle)
    }

    /**
     * Focus-loss listeners copy text into the fields only when a row loses focus, so this reads
     * the rows directly to include the one still being edited.
     */
    private fun assignFieldContents() {
        if (serverPref != null) server = serverPref!!.editText
        if (portPref != null) port = portPref!!.editText
        if (usernamePref != null) username = usernamePref!!.editText
        if (passwordPref != null) password = passwordPref!!.editText
        if (directoryPref != null) directory = directoryPref!!.editText
        if (macAddressPref != null) macAddress = macAddressPref!!.editText
    }

    /**
     * Validates the typed values and then starts the login test. The steps run in order: the rows
     * are read, the server must be an IP address or a hostname, and the port must be a whole
     * number from 1 to 65535. Each failure shows its own dialog and stops. For example, port "0"
     * or "70000" shows the range message filled with 1 and 65535, while "abc" throws
     * NumberFormatException and shows the no-port message.
     */
    protected fun loginToClient() {
        assignFieldContents()
        if (macAddressPref != null) macAddress = macAddressPref!!.editText

        if (!server.isValidIPAddress() && !server.isValidHostname()) {
            setServerError(resources.getString(R.string.error_no_address_or_hostname))
            return
        }
        if (port.isEmpty()) {
            setPortError(resources.getString(R.string.error_no_port))
            return
        } else {
            try {
                val portInt = port.toInt()
                if (portInt <= 0 || portInt >= 65536) {
                    val error = resources.getString(R.string.error_port_number)
                    val formattedError = String.format(error, 1, 65535)
                    setPortError(formattedError)
                    return
                }
            } catch (e: NumberFormatException) {
                setPortError(resources.getString(R.string.error_no_port))
                return
            }
        }

        // Once validation passes, the Connect button is hidden and a progress message is shown
        // before any network work starts.
        hideCommandButton()

        val connectingMessage = resources.getString(R.string.connecting)
        this.showProgress(connectingMessage)

        if (serviceConfiguration == null || activity == null) return
        // The client is built from the current fields, with an empty string as the seventh
        // argument. If getInstance returns null, the method returns without starting a login.
        val ftpClient = FTPRESTClient.getInstance(
            server,
            port.toInt(),
            username,
            password,
            protocol,
            directory,
            "",
            keyfile,
            ftpmode,
            tlsmode
        )
        if (ftpClient == null) return
        ftpClient.setUseCache(false)
        // SFTP logins go through the helper, while FTP and FTPS use checkLogin. Both run on
        // networkScope, off the UI thread.
        if (protocol == PROTOCOL_SFTP) {
            networkScope.launch {
                FTPConnectionFragmentHelper.loginSftp(ftpClient, this@FTPConnectionFragment)
            }
        } else {
            networkScope.launch {
                checkLogin(ftpClient)
            }
        }
    }

    /**
     * Asks the client to verify the login. The success listener is created first and needs the
     * activity, so a detached fragment returns here. On success, the progress is hidden, the
     * rename capability is stored under pref-can-rename, and storeSettings saves with an empty
     * system root and then notifies that listener. On failure, the status text is passed to the
     * helper on uiScope.
     */
    private fun checkLogin(client: FTPRESTClient) {
        val listener = CheckLoginSuccessListener(activity ?: return, this)
        client.checkLogin(object: AbstractFTPRESTClient.CheckLoginListener {

            override fun onCheckLoginSuccess(canRename: Boolean, working_directory: String) {
                this@FTPConnectionFragment.hideProgress()
                PhotoSyncPrefs.setPreference(serviceConfiguration, "pref-can-rename", canRename)
                this@FTPConnectionFragment.storeSettings("", listener)
            }

            override fun onCheckLoginFailure(statusCode: Int, statusText: String) {
                uiScope.launch {
                    FTPConnectionFragmentHelper.onLoginFailure(this@FTPConnectionFragment, statusText)
                }
            }
        })
    }

    /**
     * Captures the activity on the calling thread and returns if the fragment is detached. This
     * gives the helper a non-null activity when it connects on networkScope.
     */
    internal fun connectToHost(client: FTPRESTClient) {
        val a = activity ?: return
        networkScope.launch {
            FTPConnectionFragmentHelper.connectToHostInBackground(client, this@FTPConnectionFragment, a)
        }
    }

    /**
     * Receives the key file chosen from the password row's icon. The picked content is copied into
     * a temporary file, and the file is rejected if it is too large. Otherwise the first PEM
     * private key block is extracted and stored in keyfile, and then the temporary file is
     * deleted. The launcher is registered while the fragment is constructed, which meets the rule
     * that launchers exist before the fragment starts.
     */
    val startForResultKeyFileContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (this@FTPConnectionFragment.activity == null) return@registerForActivityResult
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult

        // errorMsg holds a string resource id. It starts as file-not-found and is cleared to 0
        // only when the copy block finishes without an exception.
        var errorMsg = R.string.file_not_found

        var total: Long = 0
        val tempPkFile = TemporaryDataManager.getTemporaryFile("~tmp")

        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        try {
            val data: Intent? = result.data
            if (data != null) {
                val uri: Uri? = data.data
                if (uri != null) {
                    inputStream = PhotoSyncApp.appContext.contentResolver.openInputStream(uri)

                    outputStream = FileOutputStream(tempPkFile)
                    // Reading stops at the end of the stream or once total has reached 4096 bytes,
                    // and the limit is checked before each write. So any file of 4096 bytes or
                    // more ends with total at or above 4096 and is rejected below. For example, a
                    // 5000-byte file read as 4096 and then 904 bytes stops with total at 4096.
                    val buf = ByteArray(4 * 1024)
                    var len: Int
                    while (true) {
                        len = inputStream!!.read(buf)
                        if (len == -1) break
                        if (total >= 4 * 1024L) break
                        outputStream.write(buf, 0, len)
                        total += len.toLong()
                    }
                    // The streams are closed here when the copy succeeds. The finally block closes
                    // them again, which also covers the exception path.
                    outputStream.flush()
                    outputStream.close()
                    inputStream.close()
                }
            }
            errorMsg = 0 // empty message when no exception has occurred
        } catch (e: Exception) {
            // no-op
        } finally {
            try { outputStream?.close() } catch (e: IOException) {}
            try { inputStream?.close() } catch (e: IOException) {}
        }

        // Size is checked first, so an oversized file is never searched for a key, even if it
        // contains one.
        if (total >= 4096) {
            errorMsg = R.string.file_too_large_for_pk
        } else if (tempPkFile != null) {
            if (tempPkFile.exists()) {
                try {
                    // ISO-8859-1 maps each byte to exactly one character, so any file content can
                    // be read without a decoding error, and the regex sees the bytes unchanged.
                    val fileContents: String = FileUtil.readFileToString(tempPkFile, Charsets.ISO_8859_1)

                    // DOTALL lets the lazy .*? span line breaks. As a result, group 1 runs from
                    // the first BEGIN ... PRIVATE KEY marker through the nearest END marker plus
                    // at most one newline. CASE_INSENSITIVE also accepts lowercase markers, and
                    // the outer .* allows any text before and after the block.
                    val pattern: Pattern = Pattern.compile(
                        ".*?(-----BEGIN (RSA|DSA|OPENSSH) PRIVATE KEY-----.*?-----END (RSA|DSA|OPENSSH) PRIVATE KEY-----[\\n\\r]{0,1}).*",
                        Pattern.UNIX_LINES or Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL
                    )
                    val matcher: Matcher = pattern.matcher(fileContents)
                    if (matcher.matches()) {
                        // Only the key block is kept, not the rest of the file. The helper then
                        // refreshes the screen on uiScope.
                        keyfile = matcher.group(1)

                        uiScope.launch {
                            FTPConnectionFragmentHelper.onKeyfileLoaded(this@FTPConnectionFragment)
                        }
                    } else {
                        errorMsg = R.string.file_no_pk
                    }
                } catch (e: IOException) {
                    errorMsg = R.string.file_read_error
                }
            } else {
                errorMsg = R.string.file_not_found
            }
        }
        // The temporary file is deleted in every case. If deletion fails, a warning dialog is
        // shown in addition to any error dialog.
        if (tempPkFile != null && !tempPkFile.delete()) {
            val warningBundle = Bundle()
            warningBundle.putString("ttitle", R.string.warning.resourceTranslation())
            warningBundle.putString("tmessage", R.string.could_not_delete_pk.resourceTranslation())
            warningBundle.putString("tpositive", R.string.ok.resourceTranslation())
            warningBundle.putInt("dialogtype", 0)
            val activity: Activity? = this@FTPConnectionFragment.activity
            if (activity != null) activity.startAlertDialogFor(emptyResultContract, warningBundle)
        }

        // A non-zero errorMsg means a step failed. Its resource id is turned into the message text
        // of an error dialog.
        if (errorMsg != 0) {
            val errorBundle = Bundle()
            errorBundle.putString("ttitle", R.string.error.resourceTranslation())
            errorBundle.putString("tmessage", errorMsg.resourceTranslation())
            errorBundle.putString("tpositive", R.string.cancel.resourceTranslation())
            errorBundle.putInt("dialogtype", 2)
            val activity: Activity? = this@FTPConnectionFragment.activity
            if (activity != null) activity.startAlertDialogFor(emptyResultContract, errorBundle)
        }
    }

    /**
     * Builds the screen only once; later calls return the cached root. Without an attached
     * activity, root stays null and null is returned.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        if (root == null) {
            val context = activity
            if (context != null) {
                root = preferenceManager.createPreferenceScreen(context)
                val rootScreen = root
                if (rootScreen != null) {
                    addEntries(rootScreen)
                    populateSettings()
                }
            }
        }
        return root
    }

    /**
     * Rebuilds all rows from the current fields, and removeAll runs first so that a rebuild
     * replaces the rows instead of adding duplicates. The rows are added in this order: protocol,
     * server, port, login, password, directory, FTP mode (for FTP and FTPS), TLS mode (for FTPS
     * only), encoding and MAC address. Nothing is built without an attached activity or a
     * configuration.
     */
    public override fun addEntries(rootScreen: PreferenceScreen) {
        val attachedActivity = activity ?: return
        if (serviceConfiguration == null) return
        rootScreen.removeAll()

        protocolPref = Custom2ColumnPreference(attachedActivity)
        protocolPref?.setTitle(R.string.protocol)
        // Each title column is 40% of the visible screen width, rounded. For example, it is 432 px
        // on a screen 1080 px wide.
        protocolPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.400f).roundToInt()
        protocolPref?.hasChildren = true
        // Typed text is saved to the fields before the protocol screen is pushed, because the rows
        // are refilled from the fields when that screen returns. The activity is cast to
        // SettingsActivity, and a NullPointerException while pushing is logged instead of
        // propagating.
        protocolPref?.setOnClickClistener { try {
            assignFieldContents()
            val bundle = Bundle()
            bundle.putString("ftp_protocol", protocol)
            (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
                FTPConnectionProtocolFragment::class.java.name,
                bundle,
                object: ReturnFromPreferenceFragmentListener {
                    override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
                        // If the bundle or its value is missing, the current protocol is kept. The
                        // helper also receives rootScreen.
                        bundle?.getString("ftp_protocol")?.let { protocol = it }
                        FTPConnectionFragmentHelper.onProtocolReturned(this@FTPConnectionFragment, rootScreen)
                    }
                }
            )
        } catch (e: NullPointerException) {
            val msg = PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment FTPConnectionProtocolFragment: ")
            Logger.getLogger(TAG).error(msg)
        }
        }
        protocolPref?.let { rootScreen.addPreference(it) }

        serverPref = CustomTextInputPreference(attachedActivity)
        serverPref?.setTitle(R.string.server)
        serverPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.400f).roundToInt()
        serverPref?.hint = resources.getString(R.string.required)
        serverPref?.editText = server
        // Tapping anywhere on the row focuses its text field and opens the soft keyboard. The
        // other text rows work the same way.
        serverPref?.setOnClickClistener {
            serverPref?.textInputEditText?.requestFocus()
            serverPref?.textInputEditText?.let { showSoftKeyboard(it) }
        }
        // When the row loses focus, the raw text is interpreted. A URL with an ftp, ftps or sftp
        // scheme fills protocol, server, port, login, password and directory at once; otherwise,
        // any text after the first slash becomes the directory. When the row gains focus, the
        // cursor moves to the end and the helper is called.
        serverPref?.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val textView = view as TextInputEditText?
                var rawServer = textView?.text.toString()

                try {
                    if (rawServer.startsWith("ftp://") || rawServer.startsWith("sftp://") || rawServer.startsWith("ftps://")) {
                        val protocol: String
                        if (rawServer.startsWith("ftp://")) protocol = PROTOCOL_FTP
                        else if (rawServer.startsWith("ftps://")) protocol = PROTOCOL_FTPS
                        else protocol = PROTOCOL_SFTP

                        rawServer = rawServer.replace("${protocol}://", "ftp://")
                        val url = URL(rawServer)

                        this.protocol = protocol
                        this.server = url.host

                        if (url.port > -1) {
                            this.port = url.port.toString()
                        } else {
                            // url.port is -1 when the URL has no port, so the protocol's default
                            // is filled in: 21 for FTP, 22 for SFTP, and 21 for FTPS (990 with
                            // implicit TLS).
                            if (protocol == PROTOCOL_FTP) this.port = "21"
                            if (protocol == PROTOCOL_SFTP) this.port = "22"
                            if (protocol == PROTOCOL_FTPS) this.port = if (tlsmode == TLS_MODE_IMPLICIT) "990" else "21"
                        }

                        val userInfo: String? = url.userInfo
                        // The text is split at the first colon, so "u:a:b" yields password "a:b".
                        // userInfo without a colon sets only the username and leaves the password
                        // as it was.
                        if (!userInfo.isNullOrEmpty() && userInfo.contains(":")) {
                            val userStr = userInfo.split(":", limit = 2).toTypedArray()
                            this.username = userStr[0]
                            this.password = userStr[1]
                        } else if (!userInfo.isNullOrEmpty()) {
                            this.username = userInfo
                        }

                        // url.path keeps its leading slash, unlike the plain-text case below.
                        this.directory = url.path

                        uiScope.launch {
                            FTPConnectionFragmentHelper.onServerUrlParsed(this@FTPConnectionFragment)
                        }
                        return@setOnFocusChangeListener
                    }
                } catch (ignored: MalformedURLException) {}

                // If there was a pathname in the hostname, strip it and set it as the path
                if (rawServer.contains("/")) {
                    // For example, nas/photos/2020 gives server nas and directory photos/2020,
                    // without a leading slash. Text that fails to parse as a URL above also
                    // reaches this branch.
                    this.server = rawServer.substring(0, rawServer.indexOf("/"))
                    this.directory = rawServer.substring(rawServer.indexOf("/") + 1)
                    uiScope.launch {
                        FTPConnectionFragmentHelper.onServerPathParsed(this@FTPConnectionFragment)
                    }
                } else {
                    server = rawServer
                }
            } else {
                try {
                    // setSelection throws IndexOutOfBoundsException when the stored value is
                    // longer than the text shown. The exception is ignored, so the focus handling
                    // still reaches the helper.
                    val textView = view as TextInputEditText?
                    textView?.setSelection(server.length)
                } catch (ignored: IndexOutOfBoundsException) {}
                uiScope.launch {
                    FTPConnectionFragmentHelper.onServerFocused(view, this@FTPConnectionFragment)
                }
            }
        }
        // The server, port and password rows re-evaluate the connect button on every edit, so it
        // is enabled as soon as both server and port have text.
        serverPref?.setTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                this@FTPConnectionFragment.setSaveButtonState()
            }
        })
        // The Done key hides the keyboard and consumes the event. Any other action returns false
        // so that the default handling runs.
        serverPref?.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideSoftKeyboard(textView!!)
                return@setOnEditorActionListener true
            }
            false
        }
        serverPref?.isFocusableInTouchMode = true
        serverPref?.let { rootScreen.addPreference(it) }

        portPref = CustomTextInputPreference(attachedActivity)
        portPref?.setTitle(R.string.port)
        // The hint shows the usual port, 22 for SFTP and 21 otherwise. It is only a hint: the
        // field stays empty until a port is typed or parsed from a URL.
        if (protocol != PROTOCOL_SFTP) portPref?.hint = "21"
        else portPref?.hint = "22"
        portPref?.setNumericInput(true)
        portPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.400f).roundToInt()
        portPref?.editText = port
        portPref?.showTrailingIcon = false
        portPref?.trailingIconResource = 0
        portPref?.setOnClickClistener {
            portPref?.textInputEditText?.requestFocus()
            portPref?.textInputEditText?.let { showSoftKeyboard(it) }
        }
        portPref?.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                // Losing focus copies the row text into port, whose setter also refreshes the
                // button.
                val textView = view as TextInputEditText?
                port = textView?.text.toString()
            } else {
                try {
                    val textView = view as TextInputEditText?
                    textView?.setSelection(port.length)
                } catch (ignored: IndexOutOfBoundsException) {}
                uiScope.launch {
                    FTPConnectionFragmentHelper.onPortFocused(view, this@FTPConnectionFragment)
                }
            }
        }
        portPref?.setTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                this@FTPConnectionFragment.setSaveButtonState()
            }
        })
        portPref?.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideSoftKeyboard(textView!!)
                return@setOnEditorActionListener true
            }
            false
        }
        portPref?.isFocusableInTouchMode = true
        portPref?.let { rootScreen.addPreference(it) }

        usernamePref = CustomTextInputPreference(attachedActivity)
        usernamePref?.setTitle(R.string.login)
        usernamePref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.400f).roundToInt()
        usernamePref?.hint = resources.getString(R.string.optional)
        usernamePref?.editText = username
        usernamePref?.setOnClickClistener {
            usernamePref?.textInputEditText?.requestFocus()
            usernamePref?.textInputEditText?.let { showSoftKeyboard(it) }
        }
        usernamePref?.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val textView = view as TextInputEditText?
                username = textView?.text.toString()
            } else {
                try {
                    val textView = view as TextInputEditText?
                    textView?.setSelection(username.length)
                } catch (ignored: IndexOutOfBoundsException) {}
                uiScope.launch {
                    FTPConnectionFragmentHelper.onUsernameFocused(view, this@FTPConnectionFragment)
                }
            }
        }
        // The login row plays no part in enabling the button, so its watcher does nothing.
        usernamePref?.setTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
        usernamePref?.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideSoftKeyboard(textView!!)
                return@setOnEditorActionListener true
            }
            false
        }
        usernamePref?.isFocusableInTouchMode = true
        usernamePref?.let { rootScreen.addPreference(it) }

        passwordPref = CustomTextInputPreference(attachedActivity)
        passwordPref?.setTitle(R.string.password)
        passwordPref?.hint = resources.getString(R.string.optional)
        passwordPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.400f).roundToInt()
        passwordPref?.setPasswordInput(true)
        // Repeated here because addEntries also runs when the screen is rebuilt, after onCreate.
        if (usesKeyFile) password = "********"
        passwordPref?.editText = password
        // Only SFTP shows the key icon. Its image shows whether a key is loaded, with separate
        // light and dark theme variants.
        if (protocol == PROTOCOL_SFTP) {
            passwordPref?.showTrailingIcon = true
            if (usesKeyFile) passwordPref?.trailingIconResource = PhotoSyncApp.getResourceForTheme(R.drawable.settings_keyauthbutton_on_light, R.drawable.settings_keyauthbutton_on_dark)
            else passwordPref?.trailingIconResource = PhotoSyncApp.getResourceForTheme(R.drawable.settings_keyauthbutton_off_light, R.drawable.settings_keyauthbutton_off_dark)
            passwordPref?.setTrailingIconClickListener{
                // Typed values are saved into the fields first: the screen is rebuilt from them
                // once the key file is loaded or removed.
                assignFieldContents()
                // With a key loaded, the icon asks whether to remove it, through
                // removeKeyfileResultContract. Without a key, it opens a picker for any openable
                // file type, and the result goes to startForResultKeyFileContract.
                if (keyfile.isNotEmpty()) {
                    val removeBundle = Bundle()
                    removeBundle.putString("ttitle", R.string.warning.resourceTranslation())
                    removeBundle.putString("tmessage", R.string.ask_remove_keyfile.resourceTranslation())
                    removeBundle.putString("tpositive", R.string.yes.resourceTranslation())
                    removeBundle.putString("tnegative", R.string.no.resourceTranslation())
                    removeBundle.putInt("dialogtype", 0)
                    val activity: Activity? = this@FTPConnectionFragment.activity
                    if (activity != null) activity.startAlertDialogFor(removeKeyfileResultContract, removeBundle)
                } else {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.setType("*/*")
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    startForResultKeyFileContract.launch(intent)
                }
            }
        }

        passwordPref?.setTextChangeListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                this@FTPConnectionFragment.setSaveButtonState()
            }
        })
        passwordPref?.setOnClickClistener {
            passwordPref?.textInputEditText?.requestFocus()
            passwordPref?.textInputEditText?.let { showSoftKeyboard(it) }
        }
        passwordPref?.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val textView = view as TextInputEditText?
                password = textView?.text.toString()
            } else {
                try {
                    val textView = view as TextInputEditText?
                    textView?.setSelection(password.length)
                } catch (ignored: IndexOutOfBoundsException) {}
            }
        }
        passwordPref?.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideSoftKeyboard(textView!!)
                return@setOnEditorActionListener true
            }
            false
        }
        passwordPref?.isFocusableInTouchMode = true
        passwordPref?.let { rootScreen.addPreference(it) }

        directoryPref = CustomTextInputPreference(attachedActivity)
        directoryPref?.setTitle(R.string.directory)
        directoryPref?.hint = resources.getString(R.string.optional)
        directoryPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.400f).roundToInt()
        directoryPref?.editText = directory
        directoryPref?.setOnClickClistener {
            directoryPref?.textInputEditText?.requestFocus()
            directoryPref?.textInputEditText?.let { showSoftKeyboard(it) }
        }
        directoryPref?.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val textView = view as TextInputEditText?
                directory = textView?.text.toString()
            } else {
                try {
                    val textView = view as TextInputEditText?
                    textView?.setSelection(directory.length)
                } catch (ignored: IndexOutOfBoundsException) {}
            }
        }
        directoryPref?.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideSoftKeyboard(textView!!)
                return@setOnEditorActionListener true
            }
            false
        }
        directoryPref?.isFocusableInTouchMode = true
        directoryPref?.let { rootScreen.addPreference(it) }

        // The FTP mode row is shown for FTP and FTPS, and the TLS mode row only for FTPS.
        if (protocol != PROTOCOL_SFTP) {
            ftpmodePref = Custom2ColumnPreference(attachedActivity)
            ftpmodePref?.setTitle(R.string.ftp_mode)
            ftpmodePref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.400f).roundToInt()
            ftpmodePref?.hasChildren = true
            ftpmodePref?.setOnClickClistener { try {
                assignFieldContents()
                val bundle = Bundle()
                bundle.putString("ftp_mode", ftpmode)
                (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
                    FTPConnectionModeFragment::class.java.name,
                    bundle,
                    object: ReturnFromPreferenceFragmentListener {
                        override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
                            // Each chooser returns its value under the same key it was sent with.
                            // A missing value keeps the current one, and the helper then refreshes
                            // the screen.
                            bundle?.getString("ftp_mode")?.let { ftpmode = it }
                            FTPConnectionFragmentHelper.onModeReturned(this@FTPConnectionFragment)
                        }
                    }
                )
            } catch (e: NullPointerException) {
                val msg = PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment FTPConnectionModeFragment: ")
                Logger.getLogger(TAG).error(msg)
            }
            }
            ftpmodePref?.let { rootScreen.addPreference(it) }

            if (protocol == PROTOCOL_FTPS) {
                tlsmodePref = Custom2ColumnPreference(attachedActivity)
                tlsmodePref?.setTitle(R.string.tls_mode)
                tlsmodePref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.400f).roundToInt()
                tlsmodePref?.hasChildren = true
                tlsmodePref?.setOnClickClistener { try {
                    assignFieldContents()
                    val bundle = Bundle()
                    bundle.putString("tls_mode", tlsmode)
                    (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
                        FTPConnectionTLSFragment::class.java.name,
                        bundle,
                        object: ReturnFromPreferenceFragmentListener {
                            override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
                                bundle?.getString("tls_mode")?.let { tlsmode = it }
                                FTPConnectionFragmentHelper.onTlsReturned(this@FTPConnectionFragment)
                            }
                        }
                    )
                } catch (e: NullPointerException) {
                    val msg = PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment FTPConnectionTLSFragment: ")
                    Logger.getLogger(TAG).error(msg)
                }
                }
                tlsmodePref?.let { rootScreen.addPreference(it) }
            }
        }

        encodingPref = Custom2ColumnPreference(attachedActivity)
        encodingPref?.setTitle(R.string.character_encoding)
        encodingPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.400f).roundToInt()
        encodingPref?.hasChildren = true
        encodingPref?.setOnClickClistener { try {
            assignFieldContents()
            val bundle = Bundle()
            bundle.putString("ftp_encoding", encoding)
            (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
                FTPConnectionEncodingFragment::class.java.name,
                bundle,
                object: ReturnFromPreferenceFragmentListener {
                    override fun onReturnFromPreferenceFragment(bundle: Bundle?) {
                        bundle?.getString("ftp_encoding")?.let { encoding = it }
                        FTPConnectionFragmentHelper.onEncodingReturned(this@FTPConnectionFragment)
                    }
                }
            )
        } catch (e: NullPointerException) {
            val msg = PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment FTPConnectionEncodingFragment: ")
            Logger.getLogger(TAG).error(msg)
        }
        }
        encodingPref?.let { rootScreen.addPreference(it) }


        macAddressPref = CustomTextInputPreference(attachedActivity)
        macAddressPref?.setTitle(R.string.mac_wol)
        macAddressPref?.titleColumnWidth = (PhotoSyncApp.visibleScreenWidthPx() * 0.400f).roundToInt()
        macAddressPref?.hint = resources.getString(R.string.optional_for_wol)
        macAddressPref?.editText = macAddress
        // The MAC address is only validated, and its dashes turned into colons, when storeSettings
        // runs.
        macAddressPref?.setMACAddress(true)
        macAddressPref?.setOnClickClistener {
            macAddressPref?.textInputEditText?.requestFocus()
            macAddressPref?.textInputEditText?.let { showSoftKeyboard(it) }
        }
        macAddressPref?.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val textView = view as TextInputEditText?
                macAddress = textView?.text.toString()
            } else {
                try {
                    val textView = view as TextInputEditText?
                    textView?.setSelection(macAddress.length)
                } catch (ignored: IndexOutOfBoundsException) {}
                uiScope.launch {
                    FTPConnectionFragmentHelper.onMacFocused(view, this@FTPConnectionFragment)
                }
            }
        }
        macAddressPref?.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideSoftKeyboard(textView!!)
                return@setOnEditorActionListener true
            }
            false
        }
        macAddressPref?.isFocusableInTouchMode = true
        macAddressPref?.let { rootScreen.addPreference(it) }
    }

    override fun onResume() {
        super.onResume()
        setActionBar(R.string.ftp_settings.resourceTranslation(), true, true)
        // Refreshes the rows when the screen resumes. The protocol, mode, TLS and encoding screens are added over it (it
        // stays resumed), so their returns refill the rows in FTPConnectionFragmentHelper.
        populateSettings()
    }

    /**
     * Copies the fields back into the rows: summaries for the choice rows and text for the input
     * rows. Any protocol other than ftp or ftps is shown as SFTP, any FTP mode other than active
     * or passive is shown as automatic, and any TLS mode other than implicit is shown as explicit.
     * The encoding is shown as stored, for example UTF-8.
     */
    override fun populateSettings() {
        when (protocol) {
            PROTOCOL_FTP -> protocolPref?.summary = R.string.ftp.resourceTranslation()
            PROTOCOL_FTPS -> protocolPref?.summary = R.string.ftps.resourceTranslation()
            else -> protocolPref?.summary = R.string.sftp.resourceTranslation()
        }

        serverPref?.setEditTextWhenNotFocused(server)
        portPref?.setEditTextWhenNotFocused(port)
        usernamePref?.setEditTextWhenNotFocused(username)
        passwordPref?.setEditTextWhenNotFocused(password)
        directoryPref?.setEditTextWhenNotFocused(directory)

        when (ftpmode) {
            "active" -> ftpmodePref?.summary = R.string.ftp_mode_active.resourceTranslation()
            "passive" -> ftpmodePref?.summary = R.string.ftp_mode_passive.resourceTranslation()
            else -> ftpmodePref?.summary = R.string.ftp_mode_automatic.resourceTranslation()
        }

        if (tlsmode == TLS_MODE_IMPLICIT) tlsmodePref?.summary = R.string.tls_mode_implicit_short.resourceTranslation()
        else tlsmodePref?.summary = R.string.tls_mode_explicit_short.resourceTranslation()

        encodingPref?.summary = encoding

        macAddressPref?.setEditTextWhenNotFocused(macAddress)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }
}
