/*
 * Holds the service and the configuration that one settings page edits, and supplies the behaviour
 * that such pages share. onCreate takes the service from PhotoSyncApp.settingsService and
 * registers the passcode launcher, so both are ready before a page uses them. This class assigns
 * serviceConfiguration only through its setters. Keys are scoped per configuration by
 * customizeKey. connectButton is disabled while progress shows and enabled again when it hides,
 * with both changes posted to uiScope.
 */
package com.elsavo.photosync.settings.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.clientSideEncryptionStatus
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomSwitchPreference
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

/**
 * Base of the settings screens of one service configuration. The fooAdd helpers build the rows
 * that many services share: each creates the preference, posts adding it to the screen on uiScope
 * and returns it, so the caller can fill in the summary later in populateSettings.
 */
open class ServiceSettingsFragment : PhotoSyncPreferenceFragment() {

    /**
     * Reading service before it is assigned throws UninitializedPropertyAccessException. The
     * JvmName accessors keep the property's generated getter and setter from clashing with the
     * explicit getService and setService below.
     */
    lateinit var service: PhotoSyncService
        @JvmName("serviceValue") get
        @JvmName("assignServiceValue") set
    /**
     * Null until a page assigns it. The JvmName accessors avoid a clash with
     * getServiceConfiguration and setServiceConfiguration.
     */
    var serviceConfiguration: ServiceConfiguration? = null
        @JvmName("serviceConfigurationValue") get
        @JvmName("assignServiceConfigurationValue") set

    // Accessor forms for the callers that use them.
    fun getService(): PhotoSyncService = service
    /**
     * Same effect as assigning the property directly.
     */
    fun setService(value: PhotoSyncService) {
        service = value
    }
    fun getServiceConfiguration(): ServiceConfiguration? = serviceConfiguration
    fun setServiceConfiguration(value: ServiceConfiguration?) {
        serviceConfiguration = value
    }

    /**
     * The row that started a login; it is disabled while progress is shown.
     */
    var connectButton: Preference? = null
        /**
         * Renamed so the generated setter does not clash with setConnectButton, which has the same
         * JVM signature.
         */
        @JvmName("assignConnectButton") set

    /**
     * Assigned in onCreate. Launching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var enterPasscodeContract: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If settingsService is null, service stays unassigned, and later reads of it throw.
        PhotoSyncApp.settingsService?.let { service = it }
        // The passcode screen (mode 5) hands back the entered passcode only when it was correct;
        // the encryption settings of the configuration then open.
        enterPasscodeContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A missing intent or extra gives null, which the check below treats as no
                // passcode.
                val passcode = result.data?.getStringExtra("passcode")
                val config = serviceConfiguration
                // An empty passcode or a missing configuration closes the passcode screen without
                // opening any page.
                if (!passcode.isNullOrEmpty() && config != null) {
                    // A status of 2 opens the OpenSSL page; any other value opens the rclone page.
                    val fragmentName = if (config.clientSideEncryptionStatus() == 2) {
                        ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment::class.java.name
                    } else {
                        ServiceSettingsClientSideEncryptionRcloneConfigurationFragment::class.java.name
                    }
                    // Casting a null activity throws NullPointerException, which is caught and
                    // logged. An activity of another type would throw ClassCastException, which
                    // this catch does not handle.
                    try {
                        (activity as SettingsActivity).pushPreferenceFragmentWithClassname(fragmentName, null)
                    } catch (e: NullPointerException) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment $fragmentName: "))
                    }
                }
            }
        }
    }

    /**
     * Scopes a key to the current configuration, e.g. id 12 and "PREF_KEY_X" give "12_PREF_KEY_X".
     */
    fun customizeKey(key: String?): String {
        // A null configuration formats its id as "null", so the key becomes "null_PREF_KEY_X".
        return String.format("%1\$d_%2\$s", serviceConfiguration?.id, key)
    }

    /**
     * On the JVM the extension compiles to customizeKey(String), the same signature as the member
     * above, so it needs another name.
     */
    @JvmName("customizeThisKey")
    fun String.customizeKey(): String = customizeKey(this)

    /**
     * Same effect as assigning connectButton directly.
     */
    fun setConnectButton(button: Preference?) {
        connectButton = button
    }

    /**
     * The row is disabled through a coroutine posted to uiScope, so the change may take effect
     * after super.showProgress has run.
     */
    public override fun showProgress(progressInfo: String) {
        uiScope.launch {
            connectButton?.isEnabled = false
        }
        super.showProgress(progressInfo)
    }

    /**
     * Re-enables the row that showProgress disabled, again posted to uiScope.
     */
    override fun hideProgress() {
        uiScope.launch {
            connectButton?.isEnabled = true
        }
        super.hideProgress()
    }

    /**
     * The camera Wi-Fi is usable once an SSID is stored, and a password unless the network is open
     * (the same rules the Wi-Fi configuration screen applies before it saves).
     */
    fun hasCompleteCameraWiFiSettings(config: ServiceConfiguration?): Boolean {
        if (config == null) return false
        val ssid = PhotoSyncPrefs.getStringPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI_SSID", "")
        val password = PhotoSyncPrefs.getStringPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI_PASSWORD", "")
        // A stored encryption value is required to skip the password. When nothing is stored, the
        // default "wpa" applies.
        val encryption = PhotoSyncPrefs.getStringPreference(config, "PREF_KEY_SERVICE_CAMERA_WIFI_ENCRYPTION", "wpa")
        // SSID "Cam" with encryption "none" and an empty password gives true. The same SSID with
        // encryption "wpa" and an empty password gives false. An empty SSID always gives false.
        return ssid.isNotEmpty() && (encryption == "none" || password.isNotEmpty())
    }

    // Folder settings

    fun destinationFolderAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration, folderbrowserFragment: String): CustomPreference {
        val destinationFolder = CustomPreference(context)
        destinationFolder.key = key
        destinationFolder.setTitle(R.string.destination_folder)
        destinationFolder.hasChildren = true
        // The listener receives this fragment as well as the name of the folder browser page it
        // pushes.
        destinationFolder.setOnClickListener(DestinationFolderAddClickListener(folderbrowserFragment, this))
        // Adding the row is posted to uiScope, so the row is not on the screen yet when this
        // method returns.
        uiScope.launch { DestinationFolderAddPreferenceAdder(screen, destinationFolder).run() }
        return destinationFolder
    }

    fun destinationGalleryAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration, folderbrowserFragment: String): CustomPreference {
        val destinationFolder = CustomPreference(context)
        destinationFolder.key = key
        destinationFolder.setTitle(R.string.destination_album)
        destinationFolder.hasChildren = true
        // Same flow as destinationFolderAdd, but with the album title and its own click listener.
        destinationFolder.setOnClickListener(DestinationGalleryAddClickListener(folderbrowserFragment, this))
        uiScope.launch { DestinationGalleryAddPreferenceAdder(screen, destinationFolder).run() }
        return destinationFolder
    }

    fun createSubdirectoriesAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration, subfolderFragment: String): CustomPreference {
        val subfolderScreen = CustomPreference(context)
        subfolderScreen.key = key
        subfolderScreen.setTitle(R.string.create_subdirectories)
        subfolderScreen.hasChildren = true
        // The listener captures activity as it is now, which is null if the fragment is not
        // attached when the row is built.
        subfolderScreen.setOnClickListener(CreateSubdirectoriesAddClickListener(activity, subfolderFragment))
        uiScope.launch { CreateSubdirectoriesAddPreferenceAdder(screen, subfolderScreen).run() }
        return subfolderScreen
    }

    fun selectBeforeTransferAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        // The switch is returned as CustomPreference, so a caller that needs switch members has to
        // cast it.
        val selectBeforeTransfer = CustomSwitchPreference(context)
        selectBeforeTransfer.key = key
        selectBeforeTransfer.setTitle(R.string.select_before_transfer)
        uiScope.launch { addSelectBeforeTransfer(screen, selectBeforeTransfer) }
        return selectBeforeTransfer
    }

    fun memorizeRecentFolderAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val memorizeRecentFolder = CustomSwitchPreference(context)
        memorizeRecentFolder.key = key
        memorizeRecentFolder.setTitle(R.string.memorize_recent_folder)
        uiScope.launch { addMemorizeRecentFolder(screen, memorizeRecentFolder) }
        return memorizeRecentFolder
    }

    // Transfer settings

    fun fileNamesAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val filenames = CustomPreference(context)
        filenames.key = key
        filenames.setTitle(R.string.file_names)
        filenames.hasChildren = true
        // Captures the current activity, so a detached fragment hands null to the listener.
        filenames.setOnClickListener(FileNamesAddClickListener(activity))
        uiScope.launch { addFileNames(screen, filenames) }
        return filenames
    }

    fun filenameAsDescriptionAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val nameAsDescription = CustomSwitchPreference(context)
        nameAsDescription.key = key
        nameAsDescription.setTitle(R.string.filename_as_description)
        uiScope.launch { addFilenameAsDescription(screen, nameAsDescription) }
        return nameAsDescription
    }

    fun wifiSettingsAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val wifiSettings = CustomPreference(context)
        wifiSettings.key = key
        wifiSettings.setTitle(R.string.wifi)
        wifiSettings.hasChildren = true
        wifiSettings.setOnClickListener(WifiSettingsAddClickListener(activity))
        // The action object is created and then invoked inside the coroutine, so it runs on
        // uiScope.
        uiScope.launch { WifiSettingsAddAction(screen, wifiSettings)() }
        return wifiSettings
    }

    /**
     * The single "Transfer" row of services that have no cellular page; it opens the Wi-Fi page
     * under that title.
     */
    fun transferSettingsAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val wifiSettings = CustomPreference(context)
        wifiSettings.key = key
        wifiSettings.setTitle(R.string.transfer)
        wifiSettings.hasChildren = true
        // The title differs from wifiSettingsAdd, and the click goes through
        // TransferSettingsAddClickListener.
        wifiSettings.setOnClickListener(TransferSettingsAddClickListener(activity))
        uiScope.launch { TransferSettingsAddAction(screen, wifiSettings)() }
        return wifiSettings
    }

    fun cellularSettingsAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val cellularSettings = CustomPreference(context)
        cellularSettings.key = key
        cellularSettings.setTitle(R.string.cellular)
        cellularSettings.hasChildren = true
        cellularSettings.setOnClickListener(ServiceSettingsCellularClickListener(activity))
        // The object is passed directly as the launch block, so it runs with uiScope's
        // CoroutineScope as its receiver.
        uiScope.launch(block = ServiceSettingsCellularSettingsAdd(screen, cellularSettings))
        return cellularSettings
    }

    fun clientSideEncryptionAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val clientSideEncryptionSettings = CustomPreference(context)
        clientSideEncryptionSettings.key = key
        clientSideEncryptionSettings.setTitle(R.string.client_side_encryption)
        clientSideEncryptionSettings.hasChildren = true
        // The listener gets the configuration this row was built for, together with the fragment
        // and the current activity.
        clientSideEncryptionSettings.setOnClickListener(ClientSideEncryptionAddClickListener(config, this, activity))
        uiScope.launch { ClientSideEncryptionAddPreferenceAdder(screen, clientSideEncryptionSettings).run() }
        return clientSideEncryptionSettings
    }

    fun chunkedUploadAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val useChunkedUploads = CustomPreference(context)
        useChunkedUploads.key = key
        useChunkedUploads.setTitle(R.string.chunked_upload_for_large_files)
        useChunkedUploads.hasChildren = true
        useChunkedUploads.setOnClickListener(ServiceSettingsChunkedUploadClickListener(activity))
        // Passed directly as the launch block, like the cellular row.
        uiScope.launch(block = ServiceSettingsChunkedUploadAdd(screen, useChunkedUploads))
        return useChunkedUploads
    }

    fun temporaryFileAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val transferToTemporaryFile = CustomPreference(context)
        transferToTemporaryFile.key = key
        transferToTemporaryFile.setTitle(R.string.transfer_to_temporary_file)
        transferToTemporaryFile.hasChildren = true
        transferToTemporaryFile.setOnClickListener(TemporaryFileOnClick(activity))
        // The click handler gets the activity as it is when the row is built.
        uiScope.launch { addTemporaryFile(screen, transferToTemporaryFile) }
        return transferToTemporaryFile
    }

    fun deleteAfterTransferAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val deleteAfterTransfer = CustomPreference(context)
        deleteAfterTransfer.key = key
        deleteAfterTransfer.setTitle(R.string.delete_after_transfer)
        deleteAfterTransfer.hasChildren = true
        deleteAfterTransfer.setOnClickListener(DeleteAfterTransferAddClickListener(activity))
        // Added through its own adder object, like the destination folder row.
        uiScope.launch { DeleteAfterTransferAddPreferenceAdder(screen, deleteAfterTransfer).run() }
        return deleteAfterTransfer
    }

    fun allowOverwriteAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val allowOverwrite = CustomSwitchPreference(context)
        allowOverwrite.key = key
        allowOverwrite.setTitle(R.string.allow_overwrite)
        // The only helper here that sets a summary itself, so callers need not fill one in.
        allowOverwrite.setSummary(R.string.allow_overwrite_desc)
        uiScope.launch(block = ServiceSettingsAllowOverwriteAdd(screen, allowOverwrite))
        return allowOverwrite
    }

    /**
     * configKey, default and selectionType are handed on to the caption page, which stores the
     * choice in the configuration under configKey.
     */
    fun transferSettingsCaptionTypeAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration, configKey: String, default: String, selectionType: Int): CustomPreference {
        val captionTarget = CustomPreference(context)
        captionTarget.key = key
        captionTarget.setTitle(R.string.save_caption_as)
        captionTarget.hasChildren = true
        // The three values are only forwarded to the listener. This method does not read or store
        // them.
        captionTarget.setOnClickListener(TransferSettingsCaptionTypeAddClickListener(configKey, default, selectionType, activity))
        uiScope.launch { TransferSettingsCaptionTypeAddAction(screen, captionTarget)() }
        return captionTarget
    }

    // View settings

    fun viewSettingsSortFilesAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val sortFiles = CustomPreference(context)
        sortFiles.key = key
        sortFiles.setTitle(R.string.sort_files)
        sortFiles.hasChildren = true
        sortFiles.setOnClickListener(ViewSettingsSortFilesAddClickListener(activity))
        // Invoked inside the coroutine, like the Wi-Fi and transfer rows.
        uiScope.launch { ViewSettingsSortFilesAddAction(screen, sortFiles)() }
        return sortFiles
    }

    // Cameras

    fun setupCameraAdd(context: Context, screen: PreferenceScreen, key: String, url: String): CustomPreference {
        val setupCamera = CustomPreference(context)
        setupCamera.key = key
        setupCamera.setTitle(R.string.how_to_setup_your_camera)
        setupCamera.hasChildren = true
        setupCamera.setOnClickListener(SetupCameraOnClick(url))
        uiScope.launch { addSetupCamera(screen, setupCamera) }
        return setupCamera
    }

    /**
     * Same pattern as setupCameraAdd, with its own title and click handler.
     */
    fun supportedCamerasAdd(context: Context, screen: PreferenceScreen, key: String, url: String): CustomPreference {
        val supportedCameras = CustomPreference(context)
        supportedCameras.key = key
        supportedCameras.setTitle(R.string.which_cameras_are_supported)
        supportedCameras.hasChildren = true
        supportedCameras.setOnClickListener(SupportedCamerasOnClick(url))
        uiScope.launch { addSupportedCameras(screen, supportedCameras) }
        return supportedCameras
    }

    /**
     * Same pattern as setupCameraAdd, for the internet connection help row.
     */
    fun howtoInternetConnectionAdd(context: Context, screen: PreferenceScreen, key: String, url: String): CustomPreference {
        val howtoInternetConnection = CustomPreference(context)
        howtoInternetConnection.key = key
        howtoInternetConnection.setTitle(R.string.howto_get_internet_access)
        howtoInternetConnection.hasChildren = true
        howtoInternetConnection.setOnClickListener(HowtoInternetConnectionOnClick(url))
        uiScope.launch { addHowtoInternetConnection(screen, howtoInternetConnection) }
        return howtoInternetConnection
    }

    fun ftpServerAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val ftpServer = CustomPreference(context)
        ftpServer.key = key
        ftpServer.setTitle(R.string.ftp_server)
        ftpServer.hasChildren = true
        // The click is handled inline by pushFragment and does not go through a listener class.
        ftpServer.setOnClickListener(View.OnClickListener {
            pushFragment(ServiceSettingsFTPServerFragment::class.java.name)
        })
        uiScope.launch { addFtpServer(screen, ftpServer) }
        return ftpServer
    }

    fun autoconnectWithCameraWifiAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val connectWithWifiCamera = CustomSwitchPreference(context)
        connectWithWifiCamera.key = key
        connectWithWifiCamera.setTitle(R.string.connect_with_camera_wifi)
        // Passed directly as the launch block, so it runs with uiScope as its receiver.
        uiScope.launch(block = ServiceSettingsAutoconnectWithCameraWifiAdd(screen, connectWithWifiCamera))
        return connectWithWifiCamera
    }

    fun cameraWifiSSIDAdd(context: Context, screen: PreferenceScreen, key: String, config: ServiceConfiguration): CustomPreference {
        val cameraWifiSSID = CustomPreference(context)
        cameraWifiSSID.key = key
        cameraWifiSSID.setTitle(R.string.wifi_network)
        cameraWifiSSID.hasChildren = true
        // Opens the camera Wi-Fi page through pushFragment.
        cameraWifiSSID.setOnClickListener(View.OnClickListener {
            pushFragment(ServiceSettingsCameraWifiConfigurationFragment::class.java.name)
        })
        uiScope.launch(block = ServiceSettingsCameraWifiSSIDAdd(screen, cameraWifiSSID))
        return cameraWifiSSID
    }

    /**
     * Shared by the inline click handlers. A null activity is logged instead of crashing, as in
     * the passcode result path.
     */
    private fun pushFragment(fragmentName: String) {
        try {
            (activity as SettingsActivity).pushPreferenceFragmentWithClassname(fragmentName, null)
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment $fragmentName: "))
        }
    }

    companion object {
        /**
         * Logger name used by this class and its subclasses for their log4j messages.
         */
        const val TAG = "ServiceSettingsFragment"
    }
}
