/*
 * Turns the managed app restrictions delivered through Android's RestrictionsManager into typed
 * values with defaults, then copies them into the app's stored services, configurations,
 * preferences and shortcuts. Most getters fetch the current restrictions bundle afresh and read
 * one key, usually from a nested bundle such as "computer_target", "service_1_target",
 * "service_2_target", "photosync_camera", "quicktransfer_settings" or "autotransfer_settings".
 * Each getter returns a fixed default when the manager, the nested bundle or the key is absent.
 * handleManagedConfigurations is the one method: under the object's lock it reads these getters in
 * a fixed order and writes the results through AppPreferences, PhotoSyncPrefs and the
 * configuration objects. The order is license, theme, hidden services, computer, service 1,
 * service 2, camera, quick transfer and then autotransfer. Shortcut changes are collected in one
 * flag and announced by a single broadcast at the end.
 */
package com.elsavo.mdm

import android.content.Context
import android.content.Intent
import android.content.RestrictionsManager
import android.os.Build
import android.os.Bundle
import com.elsavo.extensions.asDate
import com.elsavo.extensions.asList
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.data.CustomFilename
import com.elsavo.photosync.data.CustomSubfolder
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.data.Shortcut
import com.elsavo.photosync.services.ftp.FTPConnectionFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.checkVPPLicense
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import org.apache.log4j.Logger

// Reads managed app restrictions and turns them into values for the app's settings,
// services and camera and computer targets.
object MDMManager {
    /**
     * Logger name that handleManagedConfigurations uses for its debug messages.
     */
    val TAG = "MDMManager"
    /**
     * Null when the system returns no restrictions service. Every reader below then skips the
     * bundle lookup and falls back to its default.
     */
    val restrictionsManager: RestrictionsManager?

    init {
        // Runs once, on the object's first access, so PhotoSyncApp.INSTANCE must already be usable
        // at that point. The cast to a nullable type lets a null from getSystemService pass
        // through as null.
        restrictionsManager = PhotoSyncApp.INSTANCE.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager?
    }

    /**
     * Reads the top-level "vpp_id" string. An absent key gives null through containsKey, and a key
     * holding null also gives null. handleManagedConfigurations acts only on a non-empty value.
     */
    val vppLicense: String?
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                return if (appRestrictions.containsKey("vpp_id")) appRestrictions.getString("vpp_id") else null
            }
            return null
        }

    /**
     * Reads "general_theme" inside "general_settings" and gives null if either is missing.
     * handleManagedConfigurations keeps "theme_dark" and "theme_light" as given and maps any other
     * non-null value to "theme_default".
     */
    val theme: String?
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val generalSettingsBundle = appRestrictions.getBundle("general_settings")
                return generalSettingsBundle?.getString("general_theme")
            }
            return null
        }

    /**
     * True only when the "general_settings" bundle exists, the device runs API level 31 (Android
     * 12, S) or newer, and "general_media_management" is true. The one-argument getBoolean returns
     * false for a missing key.
     */
    val isMediaManagementEnabled: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val generalSettingsBundle = appRestrictions.getBundle("general_settings")
                if (generalSettingsBundle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return generalSettingsBundle.getBoolean("general_media_management")
                }
            }
            return false
        }

    /**
     * Builds a new list from the "settings_configure_hidden_services" string array inside
     * "service_settings", passing each entry through AppPreferences.checkServiceName. Order and
     * duplicates are kept, and any missing level gives an empty list. handleManagedConfigurations
     * disables the services named here.
     */
    val hiddenServices: ArrayList<String>
        get() {
            val configuredServices = arrayListOf<String>()
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val hiddenServicesBundle = appRestrictions.getBundle("service_settings") ?: return configuredServices
                if (hiddenServicesBundle.containsKey("settings_configure_hidden_services")) {
                val hiddenServices = hiddenServicesBundle.getStringArray("settings_configure_hidden_services") ?: return arrayListOf()

                for (checkService in hiddenServices.toList()) {
                    configuredServices.add(AppPreferences.checkServiceName(checkService!!))
                }
            }
            }
            return configuredServices
        }

    /**
     * Same shape as hiddenServices, but reads "settings_disabled_push_services". Each call returns
     * a new list, so a caller that changes the result does not affect later reads.
     */
    val disabledPushServices: ArrayList<String>
        get() {
            val configuredServices = arrayListOf<String>()
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                var disabledPushServicesBundle = appRestrictions.getBundle("service_settings") ?: return configuredServices
                if (disabledPushServicesBundle.containsKey("settings_disabled_push_services")) {
                    val disabledPushServices = disabledPushServicesBundle.getStringArray("settings_disabled_push_services") ?: return arrayListOf()
                    for (checkService in disabledPushServices.toList()) {
                        configuredServices.add(AppPreferences.checkServiceName(checkService!!))
                    }
                }
            }
            return configuredServices
        }

    /**
     * Mirrors disabledPushServices for the "settings_disabled_pull_services" array in the same
     * "service_settings" bundle, with an empty list at each missing level.
     */
    val disabledPullServices: ArrayList<String>
        get() {
            val configuredServices = arrayListOf<String>()
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                var disabledPullServicesBundle = appRestrictions.getBundle("service_settings") ?: return configuredServices
                if (disabledPullServicesBundle.containsKey("settings_disabled_pull_services")) {
                    val disabledPullServices = disabledPullServicesBundle.getStringArray("settings_disabled_pull_services") ?: return arrayListOf()
                    for (checkService in disabledPullServices.toList()) {
                        configuredServices.add(AppPreferences.checkServiceName(checkService!!))
                    }
                }
            }
            return configuredServices
        }

    /**
     * Gate for the camera block of handleManagedConfigurations. It reads "camera_apply_settings"
     * in "photosync_camera" and defaults to false, so no camera setting is written unless the flag
     * is set.
     */
    val applyCameraSettings: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getBoolean("camera_apply_settings", false) ?: false
            }
            return false
        }

    /**
     * Reads "photosync_camera_photo_mode". It defaults to true when the manager, the camera bundle
     * or the key is absent.
     */
    val cameraPhotoMode: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getBoolean("photosync_camera_photo_mode", true) ?: true
            }
            return true
        }

    /**
     * Reads "photosync_camera_video_mode" with the same default of true at every missing level as
     * cameraPhotoMode.
     */
    val cameraVideoMode: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getBoolean("photosync_camera_video_mode", true) ?: true
            }
            return true
        }

    /**
     * Defaults to false. handleManagedConfigurations writes it to the first camera configuration
     * as "pref_key_camera_save_mode_selection".
     */
    val cameraSaveSelection: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getBoolean("photosync_camera_save_selection", false) ?: false
            }
            return false
        }

    /**
     * Defaults to false. It is written to the first camera configuration as
     * "pref_key_camera_open_without_settings".
     */
    val cameraOpenWithoutSettings: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getBoolean("photosync_camera_open_without_settings", false) ?: false
            }
            return false
        }

    /**
     * Decides whether handleManagedConfigurations adds or removes the camera's receive shortcut.
     * The default is false, so a missing key deletes an existing camera shortcut whenever the
     * camera settings are applied.
     */
    val cameraAppShortcut: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getBoolean("photosync_camera_app_shortcut", false) ?: false
            }
            return false
        }

    /**
     * Defaults to true and is written as "pref_key_camera_show_grid". A missing bundle therefore
     * turns the grid on rather than leaving the stored value alone.
     */
    val cameraShowGrid: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getBoolean("photosync_camera_show_grid", true) ?: true
            }
            return true
        }

    /**
     * Local album name, or null. When it is non-null, handleManagedConfigurations looks it up as a
     * media bucket and also applies photo format, video format and resolution, so those three take
     * effect only when a target is set.
     */
    val cameraLocalTarget: String?
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getString("photosync_camera_local_target")
            }
            return null
        }

    /**
     * The two-argument getString returns "jpeg" for a missing key, and the elvis covers a missing
     * bundle. Downstream, "jpeg" stores 0, "raw" stores 1, and any other string leaves the stored
     * photo format unchanged.
     */
    val cameraPhotoFormat: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getString("photosync_camera_photo_format", "jpeg") ?: run { return "jpeg" }
            }
            return "jpeg"
        }

    /**
     * Defaults to "h264". handleManagedConfigurations stores 2 for "h264" and 0 for every other
     * string, so "hevc", for example, stores 0.
     */
    val cameraVideoFormat: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getString("photosync_camera_video_format", "h264") ?: run { return "h264" }
            }
            return "h264"
        }

    /**
     * Defaults to "1080p". Only "480p", "720p" and "1080p" are stored downstream; any other value
     * leaves the current resolution as it is.
     */
    val cameraVideoResolution: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getString("photosync_camera_video_resolution", "1080p") ?: run { return "1080p" }
            }
            return "1080p"
        }

    /**
     * Defaults to the literal prefix shown and is written as "pref_key_camera_name_prefix" on the
     * first camera configuration.
     */
    val cameraLocalFilenamePrefix: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getString("photosync_camera_local_filename_prefix", "PhotoSync_") ?: run { return "PhotoSync_" }
            }
            return "PhotoSync_"
        }

    /**
     * Gate for the computer block. It defaults to false, so without
     * "computer_target_apply_settings" no computer setting is touched.
     */
    val applyComputerSettings: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                return computerSettingsBundle?.getBoolean("computer_target_apply_settings", false) ?: false
            }
            return false
        }

    /**
     * Defaults to the pattern "%DP/%FP". handleManagedConfigurations treats "custom" (use
     * computerCreateSubdirectoriesCustom) and "none" (empty subdirectories) specially, and stores
     * any other string verbatim as the subdirectory pattern.
     */
    val computerCreateSubdirectories: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                return computerSettingsBundle?.getString("computer_target_create_subdirectories", "%DP/%FP") ?: "%DP/%FP"
            }
            return "%DP/%FP"
        }

    /**
     * Used only when computerCreateSubdirectories is "custom". An empty value here leaves the
     * configuration's subdirectories as they were.
     */
    val computerCreateSubdirectoriesCustom: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                return computerSettingsBundle?.getString("computer_target_create_subdirectories_custom", "") ?: ""
            }
            return ""
        }

    /**
     * Defaults to false and is assigned directly to the computer configuration's selectFolder.
     */
    val computerSelectBeforeTransfer: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                return computerSettingsBundle?.getBoolean("computer_target_select_before_transfer", false) ?: false
            }
            return false
        }

    /**
     * Defaults to "original". Downstream, "recorded", "recorded_name" and "custom" are recognized;
     * every other value, "original" included, produces the pattern "%1$s.%2$s".
     */
    val computerFileNames: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                return computerSettingsBundle?.getString("computer_target_file_names", "original") ?: "original"
            }
            return "original"
        }

    /**
     * Used only when computerFileNames is "custom". An empty value leaves the filename type
     * unchanged.
     */
    val computerFileNamesCustom: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                return computerSettingsBundle?.getString("computer_target_file_names_custom", "") ?: ""
            }
            return ""
        }

    /**
     * Defaults to "no". The mapping downstream is "photos" to "photos_only", "photos_videos"
     * unchanged, and "no" unchanged; anything else, such as "videos", becomes "videos_only".
     */
    val computerDeleteAfterTransfer: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                return computerSettingsBundle?.getString("computer_target_delete_after_transfer", "no") ?: "no"
            }
            return "no"
        }

    /**
     * Reads the key with the doubled "transfer" in its name and defaults to true. It becomes
     * "pref_key_service_wifi_transfer_photos".
     */
    val computerTransferPhotos: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                return computerSettingsBundle?.getBoolean("computer_target_transfer_transfer_photos", true) ?: true
            }
            return true
        }

    /**
     * Defaults to "full". Downstream only "small", "medium" and "large" pick a size from the
     * computer service; "full" and unknown values set transferSize to -1.
     */
    val computerPhotoTransferQuality: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                return computerSettingsBundle?.getString("computer_target_transfer_photo_transfer_quality", "full") ?: "full"
            }
            return "full"
        }


    // Reads managed app settings for the computer transfer and service 1 targets
    // from the system restrictions.
    val computerMediaSkippedWarning: Boolean
        get() {
             // The return inside let leaves the getter itself, so the trailing return true is
             // reached only when the manager is null. Both a missing bundle and a missing key also
             // give true. The result is written as "pref_key_service_wifi_media_skipped_warning".
             restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("computer_target")
                if (value != null) {
                    return value.getBoolean("computer_target_transfer_media_skipped_warning", true)
                } else {
                    return true
                }
            }
            return true
        }

    /**
     * Gate for the whole service 1 block. It is false when the manager, the "service_1_target"
     * bundle or the key is absent.
     */
    val applyService1Settings: Boolean
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getBoolean("service_1_target_apply_settings", false)
                } else {
                    return false
                }
            }
            return false
        }

    /**
     * Matched against each configuration's configurationIdentifier to find the one to update. When
     * it is empty, a newly built configuration is named from a string resource plus a running
     * number.
     */
    val service1Title: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_title", "")
                } else {
                    return ""
                }
            }
            return ""
        }

    /**
     * Service name passed to AppPreferences.serviceWithName, and the default empty string is
     * passed the same way. A null lookup result skips the rest of the service 1 block.
     */
    val service1Type: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_type", "")
                } else {
                    return ""
                }
            }
            return ""
        }

    /**
     * Defaults to an empty string and is assigned unconditionally. An absent key therefore clears
     * the server of an existing service 1 configuration.
     */
    val service1Server: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_server", "")
                } else {
                    return ""
                }
            }
            return ""
        }

    /**
     * Null when absent at any level. handleManagedConfigurations stores null as an empty username.
     */
    val service1Login: String?
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_login", null)
                } else {
                    return null
                }
            }
            return null
        }

    /**
     * Null when absent. A non-null value is passed through PhotoSyncApp.encrypt before being
     * stored. An existing configuration receives it only if its stored password is empty.
     */
    val service1Password: String?
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_password", null)
                } else {
                    return null
                }
            }
            return null
        }

    /**
     * Defaults to an empty string and, like the server, is assigned on every run whether or not
     * the key exists.
     */
    val service1Directory: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_directory", "")
                } else {
                    return ""
                }
            }
            return ""
        }

    /**
     * Defaults to 0, which handleManagedConfigurations treats as "keep the current port". For
     * example, a new "ftp" configuration keeps the 21 it was built with.
     */
    val service1Port: Int
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getInt("service_1_port", 0)
                } else {
                    return 0
                }
            }
            return 0
        }

    /**
     * Defaults to an empty string. Only "ftps" and "sftp" are recognized; everything else, the
     * default included, selects PROTOCOL_FTP for an "ftp" service.
     */
    val service1FTPServerType: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_ftp_server_type", "")
                } else {
                    return ""
                }
            }
            return ""
        }

    /**
     * Defaults to an empty string. Only "active", "passive" and "automatic" change the mode, so
     * the default leaves the configuration's mode untouched.
     */
    val service1FTPMode: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_ftp_mode", "")
                } else {
                    return ""
                }
            }
            return ""
        }

    /**
     * Used as usessl for services titled "webdav" and "photoprism". It defaults to false, so a
     * missing key switches that flag off.
     */
    val service1WebDAVSSL: Boolean
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getBoolean("service_1_webdav_ssl", false)
                } else {
                    return false
                }
            }
            return false
        }

    /**
     * Defaults to an empty string. Downstream, "smb3encrypted" is stored as "smb3enc", the three
     * plain versions as given, and anything else as "automatic".
     */
    val service1SMBVersion: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_smb_version", "")
                } else {
                    return ""
                }
            }
            return ""
        }

    /**
     * Defaults to an empty string. For "amazons3" and "wasabi" titles it is written twice, as both
     * "region" and "region-name".
     */
    val service1S3Region: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_s3_region", "")
                } else {
                    return ""
                }
            }
            return ""
        }

    /**
     * Written as "optional_api_url" only when the service title is "amazons3". Other titles ignore
     * it.
     */
    val service1S3OptionalURL: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_s3_optional_url", "")
                } else {
                    return ""
                }
            }
            return ""
        }

    /**
     * Defaults to "%DP/%FP". Like the computer setting, "custom" and "none" are handled specially
     * and other strings are stored as the pattern.
     */
    val service1CreateSubdirectories: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_create_subdirectories", "%DP/%FP")
                } else {
                    return "%DP/%FP"
                }
            }
            return "%DP/%FP"
        }

    /**
     * Applied only when handleManagedConfigurations creates a new configuration. An existing
     * configuration keeps its targetFolder.
     */
    val service1DestinationFolder: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_destination_folder", "")
                } else {
                    return ""
                }
            }
            return ""
        }

    /**
     * Used only when service1CreateSubdirectories is "custom". Empty means the subdirectories stay
     * as they are.
     */
    val service1CreateSubdirectoriesCustom: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_create_subdirectories_custom", "")
                } else {
                    return ""
                }
            }
            return ""
        }

    /**
     * Defaults to false and becomes the configuration's selectFolder.
     */
    val service1SelectBeforeTransfer: Boolean
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getBoolean("service_1_select_before_transfer", false)
                } else {
                    return false
                }
            }
            return false
        }

    /**
     * Defaults to "original", which falls to the plain "%1$s.%2$s" pattern in
     * handleManagedConfigurations.
     */
    val service1FileNames: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_file_names", "original")
                } else {
                    return "original"
                }
            }
            return "original"
        }

    /**
     * Used only with "custom". A non-empty value also registers a CustomFilename when none with
     * that value exists yet.
     */
    val service1FileNamesCustom: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_file_names_custom", "")
                } else {
                    return ""
                }
            }
            return ""
        }

    /**
     * Defaults to "no". Any unrecognized value maps to "videos_only", as on the computer target.
     */
    val service1DeleteAfterTransfer: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("service_1_target")
                if (value != null) {
                    return value.getString("service_1_delete_after_transfer", "no")
                } else {
                    return "no"
                }
            }
            return "no"
        }

    /**
     * Defaults to "both". Downstream, "raw" maps to "rawjpg_raw_only", "jpeg" to
     * "rawjpg_jpg_only", and every other value to "rawjpg_both".
     */
    val computerTransferRAWJPEG: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("computer_target")
                if (value != null) {
                    return value.getString("computer_target_transfer_raw_jpeg", "both")
                } else {
                    return "both"
                }
            }
            return "both"
        }

    /**
     * Defaults to "off". "on" is stored as "on", "heic_jpeg" as "both", and any other string as
     * "off".
     */
    val computerTransferHEICToJPEG: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("computer_target")
                if (value != null) {
                    return value.getString("computer_target_transfer_heic_jpeg", "off")
                } else {
                    return "off"
                }
            }
            return "off"
        }

    /**
     * Defaults to "very_high", which stores 3. Downstream, "high" stores 2, "medium" 1 and "low"
     * 0, and an unknown value stores 4.
     */
    val computerTransferJPEGQuality: String
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("computer_target")
                if (value != null) {
                    return value.getString("computer_target_transfer_jpeg_quality", "very_high")
                } else {
                    return "very_high"
                }
            }
            return "very_high"
        }

    /**
     * Defaults to true and is assigned to the configuration's transferVideo field, which is
     * persisted by the save() that ends the computer block.
     */
    val computerTransferVideos: Boolean
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("computer_target")
                if (value != null) {
                    return value.getBoolean("computer_target_transfer_videos", true)
                } else {
                    return true
                }
            }
            return true
        }

    /**
     * Defaults to true and is written as "pref_key_service_wifi_screenshots" on the computer
     * configuration.
     */
    val computerTransferScreenshots: Boolean
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("computer_target")
                if (value != null) {
                    return value.getBoolean("computer_target_transfer_screenshots", true)
                } else {
                    return true
                }
            }
            return true
        }

    /**
     * Defaults to false and is written as "pref_key_auto_rotate_wifi".
     */
    val computerPhotoTransferAutoRotateImages: Boolean
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("computer_target")
                if (value != null) {
                    return value.getBoolean("computer_target_transfer_auto_rotate_images", false)
                } else {
                    return false
                }
            }
            return false
        }

    /**
     * Defaults to true and is written as "pref_key_service_wifi_whatsapp".
     */
    val computerTransferWhatsApp: Boolean
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("computer_target")
                if (value != null) {
                    return value.getBoolean("computer_target_transfer_whatsapp", true)
                } else {
                    return true
                }
            }
            return true
        }

    /**
     * Defaults to true and is written as "pref_key_service_wifi_location_data".
     */
    val computerTransferLocation: Boolean
        get() {
            restrictionsManager?.let { manager ->
                val appRestrictions = manager.applicationRestrictions
                val value = appRestrictions.getBundle("computer_target")
                if (value != null) {
                    return value.getBoolean("computer_target_transfer_location", true)
                } else {
                    return true
                }
            }
            return true
        }

    // Read-only properties that report the managed app restrictions for the first and second service targets.
	val service1AllowOverwrite:Boolean
		get() {
			// The return inside the inner let leaves the getter, so the final return true runs
			// only when the manager or the "service_1_target" bundle is null. A missing key also
			// gives true through getBoolean's default.
			restrictionsManager?.let {	
				val myRestrictionsBundle = it.applicationRestrictions
				val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
				targetBundle?.let {
					return it.getBoolean("service_1_allow_overwrite", true)
				}
			}
			return true
		}
		
	/**
	 * Defaults to false. handleManagedConfigurations writes it only for a service titled "ftp".
	 */
	val service1PreserveFileDates:Boolean
		get() {
			restrictionsManager?.let {	
				val myRestrictionsBundle = it.applicationRestrictions
				val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
				targetBundle?.let {
					return it.getBoolean("service_1_preserve_file_dates", false)
				}
			}
			return false
		}
		
    /**
     * Read from the key "service_1_temp_file" and defaulting to true. It becomes
     * "pref_key_transfer_to_tempfile".
     */
    val service1WriteToTempFile:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_temp_file", true)
                }
            }
            return true
        }
		
	/**
	 * Defaults to "." and becomes "pref_key_tempfile_prefix" regardless of service type.
	 */
	val service1TempFilePrefix:String
		get() {
			restrictionsManager?.let {	
				val myRestrictionsBundle = it.applicationRestrictions
				val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
				targetBundle?.let {
					return it.getString("service_1_temp_file_prefix", ".")
				}
			}
			return "."
		}
		
	/**
	 * When true, a quick transfer shortcut is created only if no quick transfer shortcut exists
	 * yet. When false, this service's existing one is deleted.
	 */
	val service1QuicktransferAppShortcut:Boolean
		get() {
			restrictionsManager?.let {	
				val myRestrictionsBundle = it.applicationRestrictions
				val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
				targetBundle?.let {
					return it.getBoolean("service_1_quicktransfer_app_shortcut", false)
				}
			}
			return false
		}
		
    /**
     * When true, a receive shortcut is added if this service has none and fewer than three exist
     * in total. When false, this service's receive shortcut is deleted.
     */
    val service1ReceiveFromAppShortcut:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_receive_from_app_shortcut", false)
                }
            }
            return false
        }

    /**
     * Wi-Fi counterpart of the photo switch, defaulting to true. It is written as
     * "pref_key_service_wifi_transfer_photos".
     */
    val service1WifiTransferPhotos:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_wifi_transfer_transfer_photos", true)
                }
            }
            return true
        }

    /**
     * Defaults to "full", which sets transferSize to -1. "small", "medium" and "large" take the
     * matching size from the service.
     */
    val service1WifiPhotoTransferQuality: String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_wifi_transfer_photo_transfer_quality", "full")
                }
            }
            return "full"
        }

    /**
     * Defaults to false and becomes "pref_key_auto_rotate_wifi".
     */
    val service1WifiPhotoTransferAutoRotateImages:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_wifi_transfer_auto_rotate_images", false)
                }
            }
            return false
        }

    /**
     * Defaults to true and becomes "pref_key_service_wifi_screenshots".
     */
    val service1WifiTransferScreenshots:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_wifi_transfer_screenshots", true)
                }
            }
            return true
        }

    /**
     * Defaults to "both", which is stored as "rawjpg_both".
     */
    val service1WifiTransferRAWJPEG:String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_wifi_transfer_raw_jpeg", "both")
                }
            }
            return "both"
        }

    /**
     * Defaults to "off". "heic_jpeg" is stored as "both".
     */
    val service1WifiTransferHEICToJPEG:String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_wifi_transfer_heic_jpeg", "off")
                }
            }
            return "off"
        }

    /**
     * Defaults to "very_high", stored as 3. An unrecognized value stores 4.
     */
    val service1WifiTransferJPEGQuality:String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_wifi_transfer_jpeg_quality", "very_high")
                }
            }
            return "very_high"
        }

    /**
     * Defaults to true and is assigned to the transferVideo field rather than written as a
     * preference.
     */
    val service1WifiTransferVideos:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_wifi_transfer_videos", true)
                }
            }
            return true
        }

    /**
     * Defaults to true and becomes "pref_key_service_wifi_whatsapp".
     */
    val service1WifiTransferWhatsApp:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_wifi_transfer_whatsapp", true)
                }
            }
            return true
        }

    /**
     * Defaults to true and becomes "pref_key_service_wifi_location_data".
     */
    val service1WifiTransferLocation:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_wifi_transfer_location", true)
                }
            }
            return true
        }

    /**
     * Defaults to true and becomes "pref_key_service_wifi_media_skipped_warning".
     */
    val service1WifiMediaSkippedWarning:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_wifi_transfer_media_skipped_warning", true)
                }
            }
            return true
        }

    /**
     * Cellular photo switch, defaulting to true. It is written as
     * "pref_key_service_cellular_transfer_photos".
     */
    val service1CellularTransferPhotos:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_transfer_photos", true)
                }
            }
            return true
        }

    /**
     * Defaults to "full". Only "small", "medium" and "large" pick one of the service's cellular
     * sizes; everything else sets transferSizeCellular to -1.
     */
    val service1CellularPhotoTransferQuality: String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_cellular_transfer_photo_transfer_quality", "full")
                }
            }
            return "full"
        }

    /**
     * Defaults to false and becomes "pref_key_auto_rotate_cellular".
     */
    val service1CellularPhotoTransferAutoRotateImages:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_auto_rotate_images", false)
                }
            }
            return false
        }

    /**
     * Defaults to true and becomes "pref_key_service_cellular_screenshots".
     */
    val service1CellularTransferScreenshots:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_screenshots", true)
                }
            }
            return true
        }

    /**
     * Defaults to "both". The same three-way mapping as Wi-Fi applies, written under the cellular
     * RAW/JPEG key.
     */
    val service1CellularTransferRAWJPEG:String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_cellular_transfer_raw_jpeg", "both")
                }
            }
            return "both"
        }

    /**
     * Defaults to "off". "on" and "heic_jpeg" are stored as "on" and "both".
     */
    val service1CellularTransferHEICToJPEG:String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_cellular_transfer_heic_jpeg", "off")
                }
            }
            return "off"
        }

    /**
     * Defaults to "very_high". The mapping 3, 2, 1, 0, with 4 for unknown values, goes to
     * "pref_key_service_cellular_photos_photo_quality".
     */
    val service1CellularTransferJPEGQuality:String
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getString("service_1_cellular_transfer_jpeg_quality", "very_high")
                }
            }
            return "very_high"
        }

    /**
     * Defaults to true and is assigned to transferVideoCellular.
     */
    val service1CellularTransferVideos:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_videos", true)
                }
            }
            return true
        }

    /**
     * Defaults to true and becomes "pref_key_service_cellular_whatsapp".
     */
    val service1CellularTransferWhatsApp:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_whatsapp", true)
                }
            }
            return true
        }

    /**
     * Defaults to true and becomes "pref_key_service_cellular_location_data".
     */
    val service1CellularTransferLocation:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_location", true)
                }
            }
            return true
        }

    /**
     * Defaults to true and becomes "pref_key_service_cellular_media_skipped_warning".
     */
    val service1CellularMediaSkippedWarning:Boolean
        get() {
            restrictionsManager?.let {
                val myRestrictionsBundle = it.applicationRestrictions
                val targetBundle = myRestrictionsBundle.getBundle("service_1_target")
                targetBundle?.let {
                    return it.getBoolean("service_1_cellular_transfer_media_skipped_warning", true)
                }
            }
            return true
        }
		
	/**
	 * Gate for the service 2 block. The inner return leaves the getter, and false results only
	 * when the manager or bundle is missing or the key is absent.
	 */
	val applyService2Settings:Boolean
		get() {
		    restrictionsManager?.let {	
				val myRestrictionsBundle = it.applicationRestrictions
				val service2Bundle = myRestrictionsBundle.getBundle("service_2_target")
				service2Bundle?.let {
					return it.getBoolean("service_2_target_apply_settings", false)
				}
			}
			return false
		}
		
	/**
	 * Matched against configurationIdentifier exactly as service1Title is, so both titles can
	 * select the same configuration if the service types also match.
	 */
	val service2Title:String
		get() {
		    restrictionsManager?.let {	
				val myRestrictionsBundle = it.applicationRestrictions
				val service2Bundle = myRestrictionsBundle.getBundle("service_2_target")
				service2Bundle?.let {
					return it.getString("service_2_title", "")
				}
			}
			return ""
		}

    /**
     * Reads the "service_2" settings from the app restrictions bundle, with defaults when the
     * restrictions or the target bundle are absent.
     */
    /**
     * Only the string values are looked up in the restrictions bundle. Renaming a constant is
     * harmless, but changing a string makes any value already configured under the old key go
     * unread.
     */
    // ---- Setting Names: Service [2] ----
    private const val SERVICE_2_TYPE = "service_2_type"
    private const val SERVICE_2_SERVER = "service_2_server"
    private const val SERVICE_2_LOGIN = "service_2_login"
    private const val SERVICE_2_PASSWORD = "service_2_password"
    private const val SERVICE_2_DIRECTORY = "service_2_directory"
    private const val SERVICE_2_PORT = "service_2_port"
    private const val SERVICE_2_FTP_SERVER_TYPE = "service_2_ftp_server_type"
    private const val SERVICE_2_FTP_MODE = "service_2_ftp_mode"
    private const val SERVICE_2_WEBDAV_SSL = "service_2_webdav_ssl"
    private const val SERVICE_2_SMB_VERSION = "service_2_smb_version"
    private const val SERVICE_2_S3_REGION = "service_2_s3_region"
    private const val SERVICE_2_S3_OPTIONAL_URL = "service_2_s3_optional_url"
    private const val SERVICE_2_DESTINATION_FOLDER = "service_2_destination_folder"
    private const val SERVICE_2_CREATE_SUBDIRECTORIES = "service_2_create_subdirectories"
    private const val SERVICE_2_CREATE_SUBDIRECTORIES_CUSTOM = "service_2_create_subdirectories_custom"
    private const val SERVICE_2_SELECT_BEFORE_TRANSFER = "service_2_select_before_transfer"
    private const val SERVICE_2_FILE_NAMES = "service_2_file_names"
    private const val SERVICE_2_FILE_NAMES_CUSTOM = "service_2_file_names_custom"
    private const val SERVICE_2_DELETE_AFTER_TRANSFER = "service_2_delete_after_transfer"
    private const val SERVICE_2_ALLOW_OVERWRITE = "service_2_allow_overwrite"
    private const val SERVICE_2_PRESERVE_FILE_DATES = "service_2_preserve_file_dates"
    private const val SERVICE_2_WRITE_TO_TEMP_FILE = "service_2_temp_file"
    private const val SERVICE_2_TEMP_FILE_PREFIX = "service_2_temp_file_prefix"
    private const val SERVICE_2_QUICKTRANSFER_APP_SHORTCUT = "service_2_quicktransfer_app_shortcut"
    private const val SERVICE_2_RECEIVE_FROM_APP_SHORTCUT = "service_2_receive_from_app_shortcut"
    private const val SERVICE_2_WIFI_TRANSFER_TRANSFER_PHOTOS = "service_2_wifi_transfer_transfer_photos"
    private const val SERVICE_2_WIFI_PHOTO_TRANSFER_QUALITY = "service_2_wifi_transfer_photo_transfer_quality"
    private const val SERVICE_2_WIFI_TRANSFER_AUTO_ROTATE_IMAGES = "service_2_wifi_transfer_auto_rotate_images"
    private const val SERVICE_2_WIFI_TRANSFER_SCREENSHOTS = "service_2_wifi_transfer_screenshots"
    private const val SERVICE_2_WIFI_TRANSFER_RAW_JPEG = "service_2_wifi_transfer_raw_jpeg"

    /**
     * Name of the nested bundle that the getters using these constants read. The later service 2
     * getters spell "service_2_target" and their keys as literals, so a change here does not reach
     * them.
     */
    private const val KEY_SERVICE_2_TARGET = "service_2_target"

    // ---- Service [2] ----

    val service2Type: String
        get() {
            // The first elvis ends the getter with "" when there is no manager. The trailing elvis
            // covers a missing "service_2_target" bundle.
            val rm = restrictionsManager ?: return ""
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_TYPE, "") ?: ""
        }

    /**
     * Defaults to an empty string and is assigned unconditionally to the service 2 configuration's
     * server.
     */
    val service2Server: String
        get() {
            val rm = restrictionsManager ?: return ""
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_SERVER, "") ?: ""
        }

    /**
     * Null at every missing level. It becomes an empty username downstream.
     */
    val service2Login: String?
        get() {
            val rm = restrictionsManager ?: return null
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_LOGIN, null)
        }

    /**
     * Null at every missing level. A non-null value goes through PhotoSyncApp.encrypt. An existing
     * configuration takes it only if its password is empty.
     */
    val service2Password: String?
        get() {
            val rm = restrictionsManager ?: return null
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_PASSWORD, null)
        }

    /**
     * Defaults to an empty string and is assigned on every run.
     */
    val service2Directory: String
        get() {
            val rm = restrictionsManager ?: return ""
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_DIRECTORY, "") ?: ""
        }

    /**
     * Defaults to 0, which leaves the configuration's port as built or stored.
     */
    val service2Port: Int
        get() {
            val rm = restrictionsManager ?: return 0
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getInt(SERVICE_2_PORT, 0) ?: 0
        }

    /**
     * Defaults to an empty string, which selects PROTOCOL_FTP for an "ftp" service.
     */
    val service2FTPServerType: String
        get() {
            val rm = restrictionsManager ?: return ""
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_FTP_SERVER_TYPE, "") ?: ""
        }

    /**
     * Defaults to an empty string, which leaves the FTP mode unchanged.
     */
    val service2FTPMode: String
        get() {
            val rm = restrictionsManager ?: return ""
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_FTP_MODE, "") ?: ""
        }

    /**
     * Defaults to false. It is used for "webdav" and "photoprism" titles.
     */
    val service2WebDAVSSL: Boolean
        get() {
            val rm = restrictionsManager ?: return false
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getBoolean(SERVICE_2_WEBDAV_SSL, false) ?: false
        }

    /**
     * Defaults to an empty string, which is stored as "automatic".
     */
    val service2SMBVersion: String
        get() {
            val rm = restrictionsManager ?: return ""
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_SMB_VERSION, "") ?: ""
        }

    /**
     * Defaults to an empty string and is written to both "region" and "region-name" for "amazons3"
     * and "wasabi".
     */
    val service2S3Region: String
        get() {
            val rm = restrictionsManager ?: return ""
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_S3_REGION, "") ?: ""
        }

    /**
     * Written as "optional_api_url" only for the "amazons3" title.
     */
    val service2S3OptionalURL: String
        get() {
            val rm = restrictionsManager ?: return ""
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_S3_OPTIONAL_URL, "") ?: ""
        }

    /**
     * Applied only to a configuration created in this run.
     */
    val service2DestinationFolder: String
        get() {
            val rm = restrictionsManager ?: return ""
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_DESTINATION_FOLDER, "") ?: ""
        }

    /**
     * Defaults to "%DP/%FP". "custom" and "none" are special cases downstream.
     */
    val service2CreateSubdirectories: String
        get() {
            val rm = restrictionsManager ?: return "%DP/%FP"
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_CREATE_SUBDIRECTORIES, "%DP/%FP") ?: "%DP/%FP"
        }

    /**
     * Used only with "custom", and ignored when empty.
     */
    val service2CreateSubdirectoriesCustom: String
        get() {
            val rm = restrictionsManager ?: return ""
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_CREATE_SUBDIRECTORIES_CUSTOM, "") ?: ""
        }

    /**
     * Defaults to false and becomes selectFolder.
     */
    val service2SelectBeforeTransfer: Boolean
        get() {
            val rm = restrictionsManager ?: return false
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getBoolean(SERVICE_2_SELECT_BEFORE_TRANSFER, false) ?: false
        }

    /**
     * Defaults to "original", which produces "%1$s.%2$s".
     */
    val service2FileNames: String
        get() {
            val rm = restrictionsManager ?: return "original"
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_FILE_NAMES, "original") ?: "original"
        }

    /**
     * Used only with "custom". A new CustomFilename is saved if none has this value.
     */
    val service2FileNamesCustom: String
        get() {
            val rm = restrictionsManager ?: return ""
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_FILE_NAMES_CUSTOM, "") ?: ""
        }

    /**
     * Defaults to "no". Unknown values map to "videos_only".
     */
    val service2DeleteAfterTransfer: String
        get() {
            val rm = restrictionsManager ?: return "no"
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_DELETE_AFTER_TRANSFER, "no") ?: "no"
        }

    /**
     * Defaults to true and becomes "pref_key_allow_overwrite".
     */
    val service2AllowOverwrite: Boolean
        get() {
            val rm = restrictionsManager ?: return true
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getBoolean(SERVICE_2_ALLOW_OVERWRITE, true) ?: true
        }

    /**
     * Defaults to false and is written only for an "ftp" service.
     */
    val service2PreserveFileDates: Boolean
        get() {
            val rm = restrictionsManager ?: return false
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getBoolean(SERVICE_2_PRESERVE_FILE_DATES, false) ?: false
        }

    /**
     * Reads "service_2_temp_file", defaulting to true, and becomes
     * "pref_key_transfer_to_tempfile".
     */
    val service2WriteToTempFile: Boolean
        get() {
            val rm = restrictionsManager ?: return true
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getBoolean(SERVICE_2_WRITE_TO_TEMP_FILE, true) ?: true
        }

    /**
     * Defaults to "." and becomes "pref_key_tempfile_prefix".
     */
    val service2TempFilePrefix: String
        get() {
            val rm = restrictionsManager ?: return "."
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_TEMP_FILE_PREFIX, ".") ?: "."
        }

    /**
     * When true, a quick transfer shortcut is made only if none exists at all, so one created for
     * service 1 in the same run blocks this one.
     */
    val service2QuicktransferAppShortcut: Boolean
        get() {
            val rm = restrictionsManager ?: return false
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getBoolean(SERVICE_2_QUICKTRANSFER_APP_SHORTCUT, false) ?: false
        }

    /**
     * When true, a receive shortcut is added only while fewer than three exist. Service 1 runs
     * first and may take a slot.
     */
    val service2ReceiveFromAppShortcut: Boolean
        get() {
            val rm = restrictionsManager ?: return false
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getBoolean(SERVICE_2_RECEIVE_FROM_APP_SHORTCUT, false) ?: false
        }

    /**
     * Defaults to true and becomes "pref_key_service_wifi_transfer_photos".
     */
    val service2WifiTransferPhotos: Boolean
        get() {
            val rm = restrictionsManager ?: return true
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getBoolean(SERVICE_2_WIFI_TRANSFER_TRANSFER_PHOTOS, true) ?: true
        }

    /**
     * Defaults to "full", giving transferSize -1.
     */
    val service2WifiPhotoTransferQuality: String
        get() {
            val rm = restrictionsManager ?: return "full"
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_WIFI_PHOTO_TRANSFER_QUALITY, "full") ?: "full"
        }

    /**
     * Defaults to false and becomes "pref_key_auto_rotate_wifi".
     */
    val service2WifiPhotoTransferAutoRotateImages: Boolean
        get() {
            val rm = restrictionsManager ?: return false
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getBoolean(SERVICE_2_WIFI_TRANSFER_AUTO_ROTATE_IMAGES, false) ?: false
        }

    /**
     * Defaults to true and becomes "pref_key_service_wifi_screenshots".
     */
    val service2WifiTransferScreenshots: Boolean
        get() {
            val rm = restrictionsManager ?: return true
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getBoolean(SERVICE_2_WIFI_TRANSFER_SCREENSHOTS, true) ?: true
        }

    /**
     * Defaults to "both", stored as "rawjpg_both".
     */
    val service2WifiTransferRAWJPEG: String
        get() {
            val rm = restrictionsManager ?: return "both"
            val restrictions: Bundle = rm.applicationRestrictions
            val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
            return targetSettings?.getString(SERVICE_2_WIFI_TRANSFER_RAW_JPEG, "both") ?: "both"
        }

    // Readers that pull managed app restrictions for the service 2 targets,
    // quick transfer and auto transfer settings, and convert them into app
    // values with defaults.
    // Service 2 Target Restrictions
    val service2WifiTransferHEICToJPEG: String
        get() {
            // Each elvis return ends the getter with "off" as soon as the manager or the
            // "service_2_target" bundle is missing. getString supplies "off" for a missing key.
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "off"
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return "off"
            return serviceTarget.getString("service_2_wifi_transfer_heic_jpeg", "off")
        }

    /**
     * Defaults to "very_high", stored as 3 in the Wi-Fi photo quality preference.
     */
    val service2WifiTransferJPEGQuality: String
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "very_high"
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return "very_high"
            return serviceTarget.getString("service_2_wifi_transfer_jpeg_quality", "very_high")
        }

    /**
     * Defaults to true and is assigned to transferVideo.
     */
    val service2WifiTransferVideos: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_wifi_transfer_videos", true)
        }

    /**
     * Defaults to true and becomes "pref_key_service_wifi_whatsapp".
     */
    val service2WifiTransferWhatsApp: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_wifi_transfer_whatsapp", true)
        }

    /**
     * Defaults to true and becomes "pref_key_service_wifi_location_data".
     */
    val service2WifiTransferLocation: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_wifi_transfer_location", true)
        }

    /**
     * Defaults to true and becomes "pref_key_service_wifi_media_skipped_warning".
     */
    val service2WifiMediaSkippedWarning: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_wifi_transfer_media_skipped_warning", true)
        }

    /**
     * Defaults to true and becomes "pref_key_service_cellular_transfer_photos".
     */
    val service2CellularTransferPhotos: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_cellular_transfer_transfer_photos", true)
        }

    /**
     * Defaults to "full", giving transferSizeCellular -1.
     */
    val service2CellularPhotoTransferQuality: String
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "full"
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return "full"
            return serviceTarget.getString("service_2_cellular_transfer_photo_transfer_quality", "full")
        }

    /**
     * Defaults to false and becomes "pref_key_auto_rotate_cellular".
     */
    val service2CellularPhotoTransferAutoRotateImages: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return false
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return false
            return serviceTarget.getBoolean("service_2_cellular_transfer_auto_rotate_images", false)
        }

    /**
     * Defaults to true and becomes "pref_key_service_cellular_screenshots".
     */
    val service2CellularTransferScreenshots: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_cellular_transfer_screenshots", true)
        }

    /**
     * Defaults to "both". The cellular RAW/JPEG preference receives "rawjpg_both".
     */
    val service2CellularTransferRAWJPEG: String
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "both"
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return "both"
            return serviceTarget.getString("service_2_cellular_transfer_raw_jpeg", "both")
        }

    /**
     * Defaults to "off". "heic_jpeg" is stored as "both".
     */
    val service2CellularTransferHEICToJPEG: String
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "off"
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return "off"
            return serviceTarget.getString("service_2_cellular_transfer_heic_jpeg", "off")
        }

    /**
     * Defaults to "very_high", stored as 3. Unknown values store 4.
     */
    val service2CellularTransferJPEGQuality: String
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "very_high"
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return "very_high"
            return serviceTarget.getString("service_2_cellular_transfer_jpeg_quality", "very_high")
        }

    /**
     * Defaults to true and is assigned to transferVideoCellular.
     */
    val service2CellularTransferVideos: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_cellular_transfer_videos", true)
        }

    /**
     * Defaults to true and becomes "pref_key_service_cellular_whatsapp".
     */
    val service2CellularTransferWhatsApp: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_cellular_transfer_whatsapp", true)
        }

    /**
     * Defaults to true and becomes "pref_key_service_cellular_location_data".
     */
    val service2CellularTransferLocation: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_cellular_transfer_location", true)
        }

    /**
     * Defaults to true and becomes "pref_key_service_cellular_media_skipped_warning".
     */
    val service2CellularMediaSkippedWarning: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_cellular_transfer_media_skipped_warning", true)
        }

    // Quick Transfer Settings
    val applyQuicktransferSettings: Boolean
        get() {
            // Gate for the quick transfer step near the end of handleManagedConfigurations. It is
            // false unless "quicktransfer_apply_settings" is set.
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return false
            val bundle = managedConfig.getBundle("quicktransfer_settings") ?: return false
            return bundle.getBoolean("quicktransfer_apply_settings", false)
        }

    /**
     * Looks up a stored configuration by the name in "quicktransfer_target" through
     * AppPreferences.configurationWithName. It gives null when the manager, bundle or matching
     * configuration is missing; an absent key passes "" to the lookup.
     */
    val quickTransferTarget: ServiceConfiguration?
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return null
            val bundle = managedConfig.getBundle("quicktransfer_settings") ?: return null
            val targetName = bundle.getString("quicktransfer_target", "")
            val serviceConfiguration = AppPreferences.configurationWithName(targetName)
            if (serviceConfiguration != null) {
                return serviceConfiguration
            }
            return null
        }

    // Auto Transfer Settings
    val applyAutotransferSettings: Boolean
        get() {
            // Gate for the autotransfer step. It is also half of the autotransferConfigured test.
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return false
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return false
            return bundle.getBoolean("autotransfer_apply_settings", false)
        }

    /**
     * Resolves "autotransfer_target" by name, the same way quickTransferTarget does. A null result
     * makes handleManagedConfigurations skip the autotransfer step.
     */
    val autoTransferTarget: ServiceConfiguration?
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return null
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return null
            val targetName = bundle.getString("autotransfer_target", "")
            val serviceConfiguration = AppPreferences.configurationWithName(targetName)
            if (serviceConfiguration != null) {
                return serviceConfiguration
            }
            return null
        }

    /**
     * Returns the current time when the manager or bundle is absent. Otherwise the
     * "autotransfer_start_date" string, or "" when the key is missing, is handed to the asDate
     * extension for parsing.
     */
    val autoTransferStartDate: Date
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return Date()
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return Date()
            val dateString = bundle.getString("autotransfer_start_date", "")
            return dateString.asDate()
        }

    /**
     * Defaults to "instant" at every missing level. autoTransferType turns it into a number.
     */
    val autoTransferTrigger: String
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "instant"
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return "instant"
            return bundle.getString("autotransfer_trigger", "instant")
        }

    /**
     * Maps the trigger string through autoTransferTrigger: "instant" gives 0, "wifi" 1 and
     * "charging" 3. Any other string gives 99; "weekly", for example, becomes 99. No trigger maps
     * to 2.
     */
    val autoTransferType: Int
        get() {
            return when (autoTransferTrigger) {
                "instant" -> 0
                "wifi" -> 1
                "charging" -> 3
                else -> 99
            }
        }

    /**
     * Copies the "autotransfer_connection" string array into a new list. A missing key or null
     * array gives an empty list, and duplicates and order are kept.
     */
    val autoTransferConnection: ArrayList<String>
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return arrayListOf()
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return arrayListOf()
            return if (bundle.containsKey("autotransfer_connection")) {
                val connection = bundle.getStringArray("autotransfer_connection")
                if (connection != null) {
                    ArrayList(connection.toList())
                } else {
                    arrayListOf()
                }
            } else {
                arrayListOf()
            }
        }

    /**
     * Each of the three checks runs once, so a duplicated entry is counted once. For example,
     * ["wifi", "ethernet"] gives CONNECTION_TYPE_WIFI + CONNECTION_TYPE_ETHERNET, and an empty
     * list gives 0. Each check reads the restrictions again through autoTransferConnection.
     */
    val autoTransferConnectionType: Int
        get() {
            var types = 0
            if (this.autoTransferConnection.contains("wifi")) {
                types += Autotransfer.CONNECTION_TYPE_WIFI
            }
            if (this.autoTransferConnection.contains("cellular")) {
                types += Autotransfer.CONNECTION_TYPE_CELLULAR
            }
            if (this.autoTransferConnection.contains("ethernet")) {
                types += Autotransfer.CONNECTION_TYPE_ETHERNET
            }
            return types
        }

    /**
     * Defaults to false. It is passed to AppPreferences.addNewAutotransfer as the VPN requirement.
     */
    val autoTransferVPN: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return false
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return false
            return bundle.getBoolean("autotransfer_vpn_required", false)
        }

    /**
     * True only when the apply flag is set and the target name resolves to a stored configuration.
     * Each call performs both restriction reads again.
     */
    val autotransferConfigured: Boolean
        get() {
            if (applyAutotransferSettings && this.autoTransferTarget != null) {
                return true
            }
            return false
        }

    /**
     * Reads "autotransfer_wifi_ssid" as one string and splits it with the asList extension. A
     * missing bundle or manager gives an empty list.
     */
    val autoTransferWifiSSID: ArrayList<String>
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return arrayListOf()
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return arrayListOf()
            val ssids = bundle.getString("autotransfer_wifi_ssid", "")
            return ssids.asList()
        }

    /**
     * Applies the managed configuration values to the computer, service 1, service 2, camera,
     * quick transfer and autotransfer settings and to the app shortcuts.
     */
    fun handleManagedConfigurations() {
        // Holding the MDMManager object's monitor means concurrent calls run one after another.
        // The getters themselves take no lock.
        synchronized(this) {
            Logger.getLogger(TAG).debug("handle managed configurations")

            restrictionsManager?.apply {
                applicationRestrictions.apply {
                    // Logs only the top-level key names, joined with commas. No values, passwords
                    // included, are written to the log.
                    Logger.getLogger(TAG).debug("MDM app restrictions: ${this.keySet().joinToString(",")}")
                }
            }

            // The license check runs only for a non-empty "vpp_id" while
            // PhotoSyncPrefs.isVPPLicense is false, so an install already marked as licensed is
            // not checked again.
            vppLicense?.let {
                if (it.isNotEmpty() && !PhotoSyncPrefs.isVPPLicense) {
                    Logger.getLogger(TAG).debug("checking vpp license")
                    PhotoSyncPrefs.checkVPPLicense(it)
                }
            }

            // Each branch writes and resets night mode only when the stored value differs. For
            // example, a managed "sepia" with a stored "theme_dark" stores "theme_default" and
            // calls setDefaultNightMode once; the next run writes nothing.
            theme?.let {
                // An unset preference reads as "theme_dark", so a managed "theme_dark" on a fresh
                // install writes nothing and triggers no night-mode call.
                val themeStr = PhotoSyncPrefs.getStringPreference("pref_key_theme", "theme_dark")
                if (it == "theme_dark") {
                    if (!themeStr.equals("theme_dark")) {
                        PhotoSyncPrefs.setStringPreference("pref_key_theme", "theme_dark")
                        PhotoSyncApp.setDefaultNightMode()
                    }
                } else if (it == "theme_light") {
                    if (!themeStr.equals("theme_light")) {
                        PhotoSyncPrefs.setStringPreference("pref_key_theme", "theme_light")
                        PhotoSyncApp.setDefaultNightMode()
                    }
                } else {
                    if (!themeStr.equals("theme_default")) {
                        PhotoSyncPrefs.setStringPreference("pref_key_theme", "theme_default")
                        PhotoSyncApp.setDefaultNightMode()
                    }
                }
            }

            // Set by any shortcut creation or deletion below, and checked at the end to decide
            // whether to send the update broadcast.
            var changedShortcuts = false

            // When any service is listed, every service is re-enabled and stored once, then each
            // named one is disabled. A name with no matching service is skipped.
            val hiddenServiceNames = hiddenServices
            // With an empty list nothing is re-enabled, so services disabled by an earlier run
            // stay disabled until at least one name is listed again.
            if (hiddenServiceNames.isNotEmpty()) {
                AppPreferences.allservices.forEach {
                    it.isEnabled = true
                }
                AppPreferences.servicesBox.put(AppPreferences.allservices)
            }
            // Each listed service is saved on its own after the bulk put above, so the disabled
            // flag is the last value written for it.
            for (s in hiddenServiceNames) {
                val service = AppPreferences.serviceWithName(s)
                if (service != null) {
                    service.isEnabled = false
                    service.save()
                }
            }

            // Runs only with the apply flag. Every computer getter below reads the restrictions
            // again, so changes made between reads would mix values from different snapshots.
            if (applyComputerSettings) {
                val computerService = AppPreferences.serviceWithName("computer")
                // Needs both the "computer" service and a non-empty list of configured
                // configurations. Otherwise the computer settings are skipped with no log.
                if (computerService != null && computerService.configuredConfigurations.isNotEmpty()) {
                    // last() throws NoSuchElementException on an empty list, so this block is
                    // skipped when the computer service has no configured configuration.
                    val computerConfiguration = computerService.configuredConfigurations.last()
                    // "custom" uses the custom pattern, "none" clears subdirectories, and anything
                    // else is stored as is. For example, the default "%DP/%FP" is stored
                    // unchanged, while "custom" with an empty custom value leaves the field
                    // untouched.
                    if (computerCreateSubdirectories.equals("custom")) {
                        if (computerCreateSubdirectoriesCustom.isNotEmpty()) {
                            var customSubfolderAlreadyExists: CustomSubfolder ?= null
                            // The scan only decides whether any stored CustomSubfolder already has
                            // this exact value. equals makes the match case-sensitive, and the
                            // last match is kept.
                            for (customSubfolder in AppPreferences.customSubfolders) {
                                if (customSubfolder.value.equals(computerCreateSubdirectoriesCustom)) {
                                    customSubfolderAlreadyExists = customSubfolder
                                }
                            }
                            if (customSubfolderAlreadyExists != null) {
                                computerConfiguration.subdirectories = computerCreateSubdirectoriesCustom
                            } else {
                                // A value not yet known is registered as a CustomSubfolder
                                // labelled with the translated custom_name string, so it is saved
                                // before the configuration refers to it.
                                val customSubfolder = CustomSubfolder(0, R.string.custom_name.resourceTranslation(), computerCreateSubdirectoriesCustom)
                                customSubfolder.save()
                                computerConfiguration.subdirectories = computerCreateSubdirectoriesCustom
                            }
                        }
                    } else if (computerCreateSubdirectories.equals("none")) {
                        computerConfiguration.subdirectories = ""
                    } else {
                        computerConfiguration.subdirectories = computerCreateSubdirectories
                    }
                    // Assigned on every run, so a missing key resets selectFolder to false.
                    computerConfiguration.selectFolder = computerSelectBeforeTransfer

                    // Mirrors the subdirectory handling: an unseen custom pattern is saved as a
                    // CustomFilename first, and an empty custom value leaves filenameType
                    // unchanged.
                    if (computerFileNames.equals("custom")) {
                        if (computerFileNamesCustom.isNotEmpty()) {
                            var customFilenameAlreadyExists: CustomFilename?= null
                            for (customFilename in AppPreferences.customFilenames) {
                                if (customFilename.value.equals(computerFileNamesCustom)) {
                                    customFilenameAlreadyExists = customFilename
                                }
                            }
                            if (customFilenameAlreadyExists != null) {
                                computerConfiguration.filenameType = computerFileNamesCustom
                            } else {
                                val customFilename = CustomFilename(0, R.string.custom_name.resourceTranslation(), computerFileNamesCustom)
                                customFilename.save()
                                computerConfiguration.filenameType = computerFileNamesCustom
                            }
                        }
                    } else {
                        // These are java.util.Formatter patterns with positional arguments.
                        // "recorded" turns argument 3, which must be a date/time value for %t,
                        // into year-month-day_hour-minute-second, followed by a dot and argument
                        // 2. "recorded_name" inserts "_" and argument 1 before the dot, and every
                        // other value gives argument 1, a dot, argument 2.
                        when (computerFileNames) {
                            "recorded" -> computerConfiguration.filenameType = "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS.%2\$s"
                            "recorded_name" -> computerConfiguration.filenameType = "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS_%1\$s.%2\$s"
                            else -> computerConfiguration.filenameType = "%1\$s.%2\$s"
                        }
                    }

                    // Only three inputs keep their own meaning. For example, "videos" or a
                    // mistyped "yes" both fall to the else branch and store "videos_only".
                    when (computerDeleteAfterTransfer) {
                        "photos" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_del_after_transfer", "photos_only")
                        "photos_videos" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_del_after_transfer", "photos_videos")
                        "no" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_del_after_transfer", "no")
                        else -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_del_after_transfer", "videos_only")
                    }

                    PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_transfer_photos", computerTransferPhotos)
                    // Sizes come from the computer service's own small, medium and large values.
                    // "full", the default, and unknown strings store -1.
                    when (computerPhotoTransferQuality) {
                        "medium" -> computerConfiguration.transferSize = computerService.transferSizeMedium
                        "large" -> computerConfiguration.transferSize = computerService.transferSizeLarge
                        "small" -> computerConfiguration.transferSize = computerService.transferSizeSmall
                        else -> computerConfiguration.transferSize = -1
                    }
                    PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_auto_rotate_wifi", computerPhotoTransferAutoRotateImages)
                    PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_screenshots", computerTransferScreenshots)
                    // The default "both" and unknown values fall to "rawjpg_both". Only "raw" and
                    // "jpeg" narrow the selection.
                    when (computerTransferRAWJPEG) {
                        "raw" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_rawjpg", "rawjpg_raw_only")
                        "jpeg" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_rawjpg", "rawjpg_jpg_only")
                        else -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_rawjpg", "rawjpg_both")
                    }
                    // The managed value "heic_jpeg" is stored under the different value "both".
                    // Only "on" passes through unchanged.
                    when (computerTransferHEICToJPEG) {
                        "on" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_heifjpeg", "on")
                        "heic_jpeg" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_heifjpeg", "both")
                        else -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_heifjpeg", "off")
                    }
                    // With the default "very_high" this stores 3. A typo such as "veryhigh"
                    // reaches the else branch and stores 4, not 3.
                    when (computerTransferJPEGQuality) {
                        "very_high" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_photos_photo_quality", 3)
                        "high" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_photos_photo_quality", 2)
                        "medium" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_photos_photo_quality", 1)
                        "low" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_photos_photo_quality", 0)
                        else -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_photos_photo_quality", 4)
                    }
                    computerConfiguration.transferVideo = computerTransferVideos
                    PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_whatsapp", computerTransferWhatsApp)
                    PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_location_data", computerTransferLocation)
                    PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_media_skipped_warning", computerMediaSkippedWarning)
                    // Persists the fields assigned above (subdirectories, selectFolder,
                    // filenameType, transferSize and transferVideo) in one save.
                    computerConfiguration.save()
                }
            }

            if (applyService1Settings) {
                // The service is found by the managed type name. When nothing matches, service 1
                // is skipped entirely, shortcuts included.
                val service = AppPreferences.serviceWithName(service1Type)
                if (service != null) {

                    var service1Configuration: ServiceConfiguration ?= null
                    // Finds the configuration to update by exact title. If several share the
                    // title, the loop keeps the last one.
                    for (configuration in service.configurations) {
                        if (configuration.configurationIdentifier.equals(service1Title)) {
                            service1Configuration = configuration
                        }
                    }

                    // Locale.ROOT keeps the lowercase match independent of the device language.
                    // The branch only matters when no configuration matched, because the elvis
                    // keeps an existing match.
                    val service1Configuration2 = when (service.title.lowercase(Locale.ROOT)) {
                        "wasabi" -> {
                            // A new configuration takes the translated service name plus
                            // configurationCount + 1 when no title is given. For example, with two
                            // configurations present the title ends in " 3", and the same count +
                            // 1 is passed as the following argument.
                            service1Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0, 0,"",
                                443,"","","",
                                false, "name_asc", "","","","","",
                                if (service1Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.wasabi) + " " + (service.configurationCount + 1) else service1Title,
                                service.configurationCount + 1,"wasabi", 0,"", "","passive", "UTF-8"
                            )
                        }
                        "webdav" -> {
                            service1Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0,0, "",
                                80,"","","",
                                false, "name_asc", "","","","","",
                                if (service1Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.webdav) + " " + (service.configurationCount + 1) else service1Title,
                                service.configurationCount + 1, "http", 0, "","", "", ""
                            )
                        }
                        "photoprism" -> {
                            service1Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0,0, "",
                                2342,"admin","","/originals",
                                false, "name_asc", "","","","","",
                                if (service1Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.photoprism) + " " + (service.configurationCount + 1) else service1Title,
                                service.configurationCount + 1, "http", 0, "", "","", ""
                            )
                        }
                        "s3" -> {
                            service1Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0,0, "",
                                443,"","","",
                                false, "name_asc", "","","","","",
                                if (service1Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.amazons3) + " " + (service.configurationCount + 1) else service1Title,
                                service.configurationCount + 1, "s3", 0,"", "","passive","UTF-8"
                            )
                        }
                        "ftp" -> {
                            service1Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0,0, "",
                                21,"","","",
                                false, "name_asc", "","","","","",
                                if (service1Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.ftp) + " " + (service.configurationCount + 1) else service1Title,
                                service.configurationCount + 1, "ftp", 0, "", "","automatic","UTF-8"
                            )
                        }
                        "backblaze" -> {
                            service1Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0,0, "",
                                443,"","","",
                                false, "name_asc", "","","","","",
                                if (service1Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.backblaze) + " " + (service.configurationCount + 1) else service1Title,
                                service.configurationCount + 1, "backblaze", 0, "", "", "passive", "UTF-8"
                            )
                        }
                        else -> {
                            // Every title not listed above, including "smb", falls to this branch.
                            // It builds the new configuration with 445 in the port position and
                            // the smb string resource for its name.
                            service1Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0,0, "",
                                445,"","","",
                                false, "name_asc", "","","","","",
                                if (service1Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.smb) + " " + (service.configurationCount + 1) else service1Title,
                                service.configurationCount + 1, "automatic", 0, "", "", "", ""
                            )
                        }
                    }

                    // A new configuration is saved, attached to the service, and the service saved
                    // before any managed field is set. The final save() of this block persists the
                    // values assigned afterwards.
                    if (service1Configuration == null) {
                        service1Configuration2.save()
                        service.configurations.add(service1Configuration2)
                        service.save()
                    }

                    // Server and directory are overwritten on every run, while targetFolder below
                    // is set only for a new configuration.
                    service1Configuration2.server = service1Server
                    // A port of 0, the getter's default, keeps the existing or built-in port. For
                    // example, a new "webdav" configuration keeps 80.
                    if (service1Port != 0) {
                        service1Configuration2.port = service1Port
                    }
                    service1Configuration2.username = service1Login ?: ""
                    // A new configuration always receives the managed password, or an empty
                    // string. An existing one receives it only while its stored password is empty,
                    // so a stored password is kept even if the managed value changes.
                    if (service1Configuration == null) {
                        service1Configuration2.password = service1Password?.let { PhotoSyncApp.encrypt(it) } ?: ""
                    } else {
                        if (service1Configuration2.password.isEmpty()) {
                            service1Configuration2.password = service1Password?.let { PhotoSyncApp.encrypt(it) } ?: ""
                        }
                    }
                    service1Configuration2.directory = service1Directory
                    // Flags the configuration through PhotoSyncPrefs with "PREF_KEY_MDM_CONFIG"
                    // set to true on every run.
                    PhotoSyncPrefs.setPreference(service1Configuration2, "PREF_KEY_MDM_CONFIG", true)
                    // This switch matches "amazons3", whereas the construction switch above has an
                    // "s3" branch. Each branch writes only the options that apply to that title.
                    when (service.title.lowercase(Locale.ROOT)) {
                        "amazons3" -> {
                            PhotoSyncPrefs.setPreference(service1Configuration2, "region", service1S3Region)
                            PhotoSyncPrefs.setPreference(service1Configuration2, "region-name", service1S3Region)
                            PhotoSyncPrefs.setPreference(service1Configuration2, "optional_api_url", service1S3OptionalURL)
                        }
                        "wasabi" -> {
                            PhotoSyncPrefs.setPreference(service1Configuration2, "region", service1S3Region)
                            PhotoSyncPrefs.setPreference(service1Configuration2, "region-name", service1S3Region)
                        }
                        "webdav" -> {
                            service1Configuration2.usessl = service1WebDAVSSL
                        }
                        "photoprism" -> {
                            service1Configuration2.usessl = service1WebDAVSSL
                        }
                        "ftp" -> {
                            // "ftps" and "sftp" select their protocol constants, and every other
                            // value, the empty default included, selects plain FTP.
                            when (service1FTPServerType) {
                                "ftps" -> service1Configuration2.protocol = FTPConnectionFragment.PROTOCOL_FTPS
                                "sftp" -> service1Configuration2.protocol = FTPConnectionFragment.PROTOCOL_SFTP
                                else -> service1Configuration2.protocol = FTPConnectionFragment.PROTOCOL_FTP
                            }
                            // No else branch: an empty or unknown mode leaves the configuration's
                            // mode as built or stored.
                            when (service1FTPMode) {
                                "active" -> service1Configuration2.mode = "active"
                                "passive" -> service1Configuration2.mode = "passive"
                                "automatic" -> service1Configuration2.mode = "automatic"
                            }
                            PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_preserve_file_dates", service1PreserveFileDates)
                        }
                        "smb" -> {
                            // The managed value "smb3encrypted" is stored as "smb3enc". Anything
                            // unrecognized, including the empty default, stores "automatic".
                            when (service1SMBVersion) {
                                "smb1" -> PhotoSyncPrefs.setPreference(service1Configuration2, "smbversion", "smb1")
                                "smb2" -> PhotoSyncPrefs.setPreference(service1Configuration2, "smbversion", "smb2")
                                "smb3" -> PhotoSyncPrefs.setPreference(service1Configuration2, "smbversion", "smb3")
                                "smb3encrypted" -> PhotoSyncPrefs.setPreference(service1Configuration2, "smbversion", "smb3enc")
                                else -> PhotoSyncPrefs.setPreference(service1Configuration2, "smbversion", "automatic")
                            }
                        }
                    }
                    // An existing configuration keeps its target folder, so changing the managed
                    // destination only affects configurations created later.
                    if (service1Configuration == null) {
                        service1Configuration2.targetFolder = service1DestinationFolder
                    }
                    // Same rules as the computer target: "custom" with a non-empty value registers
                    // the pattern if needed, "none" clears it, and other strings are stored
                    // directly.
                    if (service1CreateSubdirectories.equals("custom")) {
                        if (service1CreateSubdirectoriesCustom.isNotEmpty()) {
                            var customSubfolderAlreadyExists: CustomSubfolder ?= null
                            for (customSubfolder in AppPreferences.customSubfolders) {
                                if (customSubfolder.value.equals(service1CreateSubdirectoriesCustom)) {
                                    customSubfolderAlreadyExists = customSubfolder
                                }
                            }
                            if (customSubfolderAlreadyExists != null) {
                                service1Configuration2.subdirectories = service1CreateSubdirectoriesCustom
                            } else {
                                val customSubfolder = CustomSubfolder(0, R.string.custom_name.resourceTranslation(), service1CreateSubdirectoriesCustom)
                                customSubfolder.save()
                                service1Configuration2.subdirectories = service1CreateSubdirectoriesCustom
                            }
                        }
                    } else if (service1CreateSubdirectories.equals("none")) {
                        service1Configuration2.subdirectories = ""
                    } else {
                        service1Configuration2.subdirectories = service1CreateSubdirectories
                    }

                    service1Configuration2.selectFolder = service1SelectBeforeTransfer
                    // Same handling as the computer filenames. Only "custom" with a non-empty
                    // value bypasses the three fixed Formatter patterns.
                    if (service1FileNames.equals("custom")) {
                        if (service1FileNamesCustom.isNotEmpty()) {
                            var customFilenameAlreadyExists: CustomFilename?= null
                            for (customFilename in AppPreferences.customFilenames) {
                                if (customFilename.value.equals(service1FileNamesCustom)) {
                                    customFilenameAlreadyExists = customFilename
                                }
                            }
                            if (customFilenameAlreadyExists != null) {
                                service1Configuration2.filenameType = service1FileNamesCustom
                            } else {
                                val customFilename = CustomFilename(0, R.string.custom_name.resourceTranslation(), service1FileNamesCustom)
                                customFilename.save()
                                service1Configuration2.filenameType = service1FileNamesCustom
                            }
                        }
                    } else {
                        when (service1FileNames) {
                            "recorded" -> service1Configuration2.filenameType = "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS.%2\$s"
                            "recorded_name" -> service1Configuration2.filenameType = "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS_%1\$s.%2\$s"
                            else -> service1Configuration2.filenameType = "%1\$s.%2\$s"
                        }
                    }
                    // "photos", "photos_videos" and "no" map as on the computer target. Anything
                    // else stores "videos_only".
                    when (service1DeleteAfterTransfer) {
                        "photos" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_del_after_transfer", "photos_only")
                        "photos_videos" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_del_after_transfer", "photos_videos")
                        "no" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_del_after_transfer", "no")
                        else -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_del_after_transfer", "videos_only")
                    }
                    // These three preferences apply to every service type, unlike
                    // preserve-file-dates, which only the "ftp" branch writes.
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_allow_overwrite", service1AllowOverwrite)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_transfer_to_tempfile", service1WriteToTempFile)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_tempfile_prefix", service1TempFilePrefix)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_transfer_photos", service1WifiTransferPhotos)
                    // Sizes come from this service's transferSizeSmall, transferSizeMedium and
                    // transferSizeLarge. The default "full" stores -1.
                    when (service1WifiPhotoTransferQuality) {
                        "medium" -> service1Configuration2.transferSize = service.transferSizeMedium
                        "large" -> service1Configuration2.transferSize = service.transferSizeLarge
                        "small" -> service1Configuration2.transferSize = service.transferSizeSmall
                        else -> service1Configuration2.transferSize = -1
                    }
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_auto_rotate_wifi", service1WifiPhotoTransferAutoRotateImages)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_screenshots", service1WifiTransferScreenshots)
                    when (service1WifiTransferRAWJPEG) {
                        "raw" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_rawjpg", "rawjpg_raw_only")
                        "jpeg" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_rawjpg", "rawjpg_jpg_only")
                        else -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_rawjpg", "rawjpg_both")
                    }
                    when (service1WifiTransferHEICToJPEG) {
                        "on" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_heifjpeg", "on")
                        "heic_jpeg" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_heifjpeg", "both")
                        else -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_heifjpeg", "off")
                    }
                    when (service1WifiTransferJPEGQuality) {
                        "very_high" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_photos_photo_quality", 3)
                        "high" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_photos_photo_quality", 2)
                        "medium" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_photos_photo_quality", 1)
                        "low" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_photos_photo_quality", 0)
                        else -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_photos_photo_quality", 4)
                    }
                    service1Configuration2.transferVideo = service1WifiTransferVideos
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_whatsapp", service1WifiTransferWhatsApp)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_location_data", service1WifiTransferLocation)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_media_skipped_warning", service1WifiMediaSkippedWarning)
                    // From here on the cellular settings repeat the Wi-Fi mappings under cellular
                    // preference keys and fields.
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_transfer_photos", service1CellularTransferPhotos)
                    // Cellular settings mirror the Wi-Fi mapping with the service's cellular sizes,
                    // otherwise -1.
                    when (service1CellularPhotoTransferQuality) {
                        "medium" -> service1Configuration2.transferSizeCellular = service.cellularTransferSizeMedium
                        "large" -> service1Configuration2.transferSizeCellular = service.cellularTransferSizeLarge
                        "small" -> service1Configuration2.transferSizeCellular = service.cellularTransferSizeSmall
                        else -> service1Configuration2.transferSizeCellular = -1
                    }
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_auto_rotate_cellular", service1CellularPhotoTransferAutoRotateImages)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_screenshots", service1CellularTransferScreenshots)
                    // Same three-way RAW/JPEG mapping as Wi-Fi, written under the cellular key
                    // string used here. Readers must use that exact key.
                    when (service1CellularTransferRAWJPEG) {
                        "raw" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_callular_rawjpg", "rawjpg_raw_only")
                        "jpeg" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_callular_rawjpg", "rawjpg_jpg_only")
                        else -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_callular_rawjpg", "rawjpg_both")
                    }
                    when (service1CellularTransferHEICToJPEG) {
                        "on" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_heifjpeg", "on")
                        "heic_jpeg" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_heifjpeg", "both")
                        else -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_heifjpeg", "off")
                    }
                    // Same 3, 2, 1, 0 mapping with 4 for unknown values, written to the cellular
                    // photo quality preference.
                    when (service1CellularTransferJPEGQuality) {
                        "very_high" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_photos_photo_quality", 3)
                        "high" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_photos_photo_quality", 2)
                        "medium" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_photos_photo_quality", 1)
                        "low" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_photos_photo_quality", 0)
                        else -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_photos_photo_quality", 4)
                    }
                    // Assigned as a field and persisted by the save() two lines below.
                    service1Configuration2.transferVideoCellular = service1CellularTransferVideos
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_whatsapp", service1CellularTransferWhatsApp)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_location_data", service1CellularTransferLocation)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_media_skipped_warning", service1CellularMediaSkippedWarning)
                    // Marks the configuration as configured and saves every field assigned in this
                    // block in one write.
                    service1Configuration2.isConfigured = true
                    service1Configuration2.save()

                    // Picks this service's existing quick transfer shortcut by service id, not
                    // configuration id. A shortcut for another configuration of the same service
                    // therefore also counts, and the last match is kept.
                    var quicktransferShortcut: Shortcut ?= null
                    for (shortcut in AppPreferences.quicktransferShortcuts()) {
                        if (shortcut.serviceIdentifier == service.id) {
                            quicktransferShortcut = shortcut
                        }
                    }
                    if (service1QuicktransferAppShortcut) {
                        // Creation happens only when no quick transfer shortcut exists for any
                        // service. When one exists, even for another service, this branch neither
                        // changes the shortcut nor rewrites the four quick transfer preferences.
                        if (AppPreferences.quicktransferShortcuts().size == 0) {
                            PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_configuration", service1Configuration2.id.toString())
                            PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_service", service.id.toString())
                            PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer_enabled", true)
                            PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", true)

                            val quickTransferShortcut = Shortcut(0)
                            // The order is the current shortcut count. For example, with four
                            // shortcuts stored, the new one gets order 4.
                            quickTransferShortcut.order = AppPreferences.shortcuts().size.toLong()
                            quickTransferShortcut.type = 0
                            quickTransferShortcut.serviceIdentifier = service.id
                            quickTransferShortcut.serviceConfigurationIdentifier = service1Configuration2.id
                            AppPreferences.shortcutBox.put(quickTransferShortcut)
                            changedShortcuts = true
                        }
                    } else {
                        // With the flag off, only this service's shortcut is removed. Shortcuts
                        // for other services stay.
                        if (quicktransferShortcut != null) {
                            quicktransferShortcut.delete()
                            changedShortcuts = true
                        }
                    }

                    // Looks up this service's receive shortcut by service id, again keeping the
                    // last match.
                    var receiveShortcut: Shortcut ?= null
                    for (shortcut in AppPreferences.receiveShortcuts()) {
                        if (shortcut.serviceIdentifier == service.id) {
                            receiveShortcut = shortcut
                        }
                    }
                    if (service1ReceiveFromAppShortcut) {
                        if (receiveShortcut == null) {
                            // Three is the cap checked here. With three receive shortcuts already
                            // stored, the request is dropped silently and changedShortcuts stays
                            // as it was. Service 1, service 2 and the camera compete for the slots
                            // in that order.
                            if (AppPreferences.receiveShortcuts().size < 3) {
                                val receiveShortcut = Shortcut(0)
                                receiveShortcut.order = AppPreferences.shortcuts().size.toLong()
                                receiveShortcut.type = 1
                                receiveShortcut.serviceIdentifier = service.id
                                receiveShortcut.serviceConfigurationIdentifier = service1Configuration2.id
                                AppPreferences.shortcutBox.put(receiveShortcut)
                                changedShortcuts = true
                            }
                        }
                    } else {
                        if (receiveShortcut != null) {
                            receiveShortcut.delete()
                            changedShortcuts = true
                        }
                    }
                }
            }
            // Repeats the service 1 procedure with the service2 getters. Because it runs after
            // service 1, when both name the same service and title, these values overwrite service
            // 1's on the same configuration.
            if (applyService2Settings) {
                val service = AppPreferences.serviceWithName(service2Type)
                if (service != null) {

                    // Title match works as for service 1: exact equals, last match wins.
                    var service2Configuration: ServiceConfiguration ?= null
                    for (configuration in service.configurations) {
                        if (configuration.configurationIdentifier.equals(service2Title)) {
                            service2Configuration = configuration
                        }
                    }

                    // Same per-title defaults as the service 1 construction, used only when no
                    // configuration matched service2Title.
                    val service2Configuration2 = when (service.title.lowercase(Locale.ROOT)) {
                        "wasabi" -> {
                            service2Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0, 0,"",
                                443,"","","",
                                false, "name_asc", "","","","","",
                                if (service2Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.wasabi) + " " + (service.configurationCount + 1) else service2Title,
                                service.configurationCount + 1,"wasabi", 0,"","", "passive","UTF-8"
                            )
                        }
                        "webdav" -> {
                            service2Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0,0, "",
                                80,"","","",
                                false, "name_asc", "","","","","",
                                if (service2Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.webdav) + " " + (service.configurationCount + 1) else service2Title,
                                service.configurationCount + 1, "http", 0, "", "","", ""
                            )
                        }
                        "photoprism" -> {
                            service2Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0,0, "",
                                2342,"admin","","/originals",
                                false, "name_asc", "","","","","",
                                if (service2Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.photoprism) + " " + (service.configurationCount + 1) else service2Title,
                                service.configurationCount + 1, "http", 0, "", "","", ""
                            )
                        }
                        "s3" -> {
                            service2Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0,0, "",
                                443,"","","",
                                false, "name_asc", "","","","","",
                                if (service2Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.amazons3) + " " + (service.configurationCount + 1) else service2Title,
                                service.configurationCount + 1, "s3", 0,"", "","passive","UTF-8"
                            )
                        }
                        "ftp" -> {
                            service2Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0,0, "",
                                21,"","","",
                                false, "name_asc", "","","","","",
                                if (service2Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.ftp) + " " + (service.configurationCount + 1) else service2Title,
                                service.configurationCount + 1, "ftp", 0, "", "","automatic","UTF-8"
                            )
                        }
                        "backblaze" -> {
                            service2Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0,0, "",
                                443,"","","",
                                false, "name_asc", "","","","","",
                                if (service2Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.backblaze) + " " + (service.configurationCount + 1) else service2Title,
                                service.configurationCount + 1, "backblaze", 0, "", "", "passive", "UTF-8"
                            )
                        }
                        else -> {
                            service2Configuration ?: ServiceConfiguration(
                                0,-1,true,true,-1,true,true,false,true,
                                "%DP/%FP","",false,false,false,
                                "%1\$s.%2\$s", 0,0, "",
                                445,"","","",
                                false, "name_asc", "","","","","",
                                if (service2Title.isEmpty()) PhotoSyncApp.appContext.resources.getString(R.string.smb) + " " + (service.configurationCount + 1) else service2Title,
                                service.configurationCount + 1, "automatic", 0, "", "", "", ""
                            )
                        }
                    }

                    // Saved and attached before the fields are set, as for service 1. The save()
                    // at the end of the block persists the rest.
                    if (service2Configuration == null) {
                        service2Configuration2.save()
                        service.configurations.add(service2Configuration2)
                        service.save()
                    }

                    // Server and directory are overwritten each run. A zero port leaves the port
                    // alone.
                    service2Configuration2.server = service2Server
                    if (service2Port != 0) {
                        service2Configuration2.port = service2Port
                    }
                    service2Configuration2.username = service2Login ?: ""
                    // A stored non-empty password on an existing configuration is left in place. A
                    // new configuration takes the encrypted managed value or an empty string.
                    if (service2Configuration == null) {
                        service2Configuration2.password = service2Password?.let { PhotoSyncApp.encrypt(it) } ?: ""
                    } else {
                        if (service2Configuration2.password.isEmpty()) {
                            service2Configuration2.password = service2Password?.let { PhotoSyncApp.encrypt(it) } ?: ""
                        }
                    }
                    service2Configuration2.directory = service2Directory
                    PhotoSyncPrefs.setPreference(service2Configuration2, "PREF_KEY_MDM_CONFIG", true)
                    // Same title-specific options as service 1, read from the service 2 getters.
                    when (service.title.lowercase(Locale.ROOT)) {
                        "amazons3" -> {
                            PhotoSyncPrefs.setPreference(service2Configuration2, "region", service2S3Region)
                            PhotoSyncPrefs.setPreference(service2Configuration2, "region-name", service2S3Region)
                            PhotoSyncPrefs.setPreference(service2Configuration2, "optional_api_url", service2S3OptionalURL)
                        }
                        "wasabi" -> {
                            PhotoSyncPrefs.setPreference(service2Configuration2, "region", service2S3Region)
                            PhotoSyncPrefs.setPreference(service2Configuration2, "region-name", service2S3Region)
                        }
                        "webdav" -> {
                            service2Configuration2.usessl = service2WebDAVSSL
                        }
                        "photoprism" -> {
                            service2Configuration2.usessl = service2WebDAVSSL
                        }
                        "ftp" -> {
                            when (service2FTPServerType) {
                                "ftps" -> service2Configuration2.protocol = FTPConnectionFragment.PROTOCOL_FTPS
                                "sftp" -> service2Configuration2.protocol = FTPConnectionFragment.PROTOCOL_SFTP
                                else -> service2Configuration2.protocol = FTPConnectionFragment.PROTOCOL_FTP
                            }
                            when (service2FTPMode) {
                                "active" -> service2Configuration2.mode = "active"
                                "passive" -> service2Configuration2.mode = "passive"
                                "automatic" -> service2Configuration2.mode = "automatic"
                            }
                            PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_preserve_file_dates", service2PreserveFileDates)
                        }
                        "smb" -> {
                            when (service2SMBVersion) {
                                "smb1" -> PhotoSyncPrefs.setPreference(service2Configuration2, "smbversion", "smb1")
                                "smb2" -> PhotoSyncPrefs.setPreference(service2Configuration2, "smbversion", "smb2")
                                "smb3" -> PhotoSyncPrefs.setPreference(service2Configuration2, "smbversion", "smb3")
                                "smb3encrypted" -> PhotoSyncPrefs.setPreference(service2Configuration2, "smbversion", "smb3enc")
                                else -> PhotoSyncPrefs.setPreference(service2Configuration2, "smbversion", "automatic")
                            }
                        }
                    }
                    // Only a configuration created in this run gets the managed destination
                    // folder.
                    if (service2Configuration == null) {
                        service2Configuration2.targetFolder = service2DestinationFolder
                    }
                    if (service2CreateSubdirectories.equals("custom")) {
                        if (service2CreateSubdirectoriesCustom.isNotEmpty()) {
                            var customSubfolderAlreadyExists: CustomSubfolder ?= null
                            for (customSubfolder in AppPreferences.customSubfolders) {
                                if (customSubfolder.value.equals(service2CreateSubdirectoriesCustom)) {
                                    customSubfolderAlreadyExists = customSubfolder
                                }
                            }
                            if (customSubfolderAlreadyExists != null) {
                                service2Configuration2.subdirectories = service2CreateSubdirectoriesCustom
                            } else {
                                val customSubfolder = CustomSubfolder(0, R.string.custom_name.resourceTranslation(), service2CreateSubdirectoriesCustom)
                                customSubfolder.save()
                                service2Configuration2.subdirectories = service2CreateSubdirectoriesCustom
                            }
                        }
                    } else if (service2CreateSubdirectories.equals("none")) {
                        service2Configuration2.subdirectories = ""
                    } else {
                        service2Configuration2.subdirectories = service2CreateSubdirectories
                    }

                    service2Configuration2.selectFolder = service2SelectBeforeTransfer
                    if (service2FileNames.equals("custom")) {
                        if (service2FileNamesCustom.isNotEmpty()) {
                            var customFilenameAlreadyExists: CustomFilename?= null
                            for (customFilename in AppPreferences.customFilenames) {
                                if (customFilename.value.equals(service2FileNamesCustom)) {
                                    customFilenameAlreadyExists = customFilename
                                }
                            }
                            if (customFilenameAlreadyExists != null) {
                                service2Configuration2.filenameType = service2FileNamesCustom
                            } else {
                                val customFilename = CustomFilename(0, R.string.custom_name.resourceTranslation(), service2FileNamesCustom)
                                customFilename.save()
                                service2Configuration2.filenameType = service2FileNamesCustom
                            }
                        }
                    } else {
                        when (service2FileNames) {
                            "recorded" -> service2Configuration2.filenameType = "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS.%2\$s"
                            "recorded_name" -> service2Configuration2.filenameType = "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS_%1\$s.%2\$s"
                            else -> service2Configuration2.filenameType = "%1\$s.%2\$s"
                        }
                    }
                    when (service2DeleteAfterTransfer) {
                        "photos" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_del_after_transfer", "photos_only")
                        "photos_videos" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_del_after_transfer", "photos_videos")
                        "no" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_del_after_transfer", "no")
                        else -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_del_after_transfer", "videos_only")
                    }
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_allow_overwrite", service2AllowOverwrite)
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_transfer_to_tempfile", service2WriteToTempFile)
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_tempfile_prefix", service2TempFilePrefix)
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_transfer_photos", service2WifiTransferPhotos)
                    when (service2WifiPhotoTransferQuality) {
                        "medium" -> service2Configuration2.transferSize = service.transferSizeMedium
                        "large" -> service2Configuration2.transferSize = service.transferSizeLarge
                        "small" -> service2Configuration2.transferSize = service.transferSizeSmall
                        else -> service2Configuration2.transferSize = -1
                    }
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_auto_rotate_wifi", service2WifiPhotoTransferAutoRotateImages)
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_screenshots", service2WifiTransferScreenshots)
                    when (service2WifiTransferRAWJPEG) {
                        "raw" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_rawjpg", "rawjpg_raw_only")
                        "jpeg" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_rawjpg", "rawjpg_jpg_only")
                        else -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_rawjpg", "rawjpg_both")
                    }
                    when (service2WifiTransferHEICToJPEG) {
                        "on" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_heifjpeg", "on")
                        "heic_jpeg" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_heifjpeg", "both")
                        else -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_heifjpeg", "off")
                    }
                    when (service2WifiTransferJPEGQuality) {
                        "very_high" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_photos_photo_quality", 3)
                        "high" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_photos_photo_quality", 2)
                        "medium" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_photos_photo_quality", 1)
                        "low" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_photos_photo_quality", 0)
                        else -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_photos_photo_quality", 4)
                    }
                    service2Configuration2.transferVideo = service2WifiTransferVideos
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_whatsapp", service2WifiTransferWhatsApp)
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_location_data", service2WifiTransferLocation)
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_media_skipped_warning", service2WifiMediaSkippedWarning)
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_transfer_photos", service2CellularTransferPhotos)
                    when (service2CellularPhotoTransferQuality) {
                        "medium" -> service2Configuration2.transferSizeCellular = service.cellularTransferSizeMedium
                        "large" -> service2Configuration2.transferSizeCellular = service.cellularTransferSizeLarge
                        "small" -> service2Configuration2.transferSizeCellular = service.cellularTransferSizeSmall
                        else -> service2Configuration2.transferSizeCellular = -1
                    }
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_auto_rotate_cellular", service2CellularPhotoTransferAutoRotateImages)
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_screenshots", service2CellularTransferScreenshots)
                    when (service2CellularTransferRAWJPEG) {
                        "raw" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_callular_rawjpg", "rawjpg_raw_only")
                        "jpeg" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_callular_rawjpg", "rawjpg_jpg_only")
                        else -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_callular_rawjpg", "rawjpg_both")
                    }
                    when (service2CellularTransferHEICToJPEG) {
                        "on" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_heifjpeg", "on")
                        "heic_jpeg" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_heifjpeg", "both")
                        else -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_heifjpeg", "off")
                    }
                    when (service2CellularTransferJPEGQuality) {
                        "very_high" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_photos_photo_quality", 3)
                        "high" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_photos_photo_quality", 2)
                        "medium" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_photos_photo_quality", 1)
                        "low" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_photos_photo_quality", 0)
                        else -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_photos_photo_quality", 4)
                    }
                    service2Configuration2.transferVideoCellular = service2CellularTransferVideos
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_whatsapp", service2CellularTransferWhatsApp)
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_location_data", service2CellularTransferLocation)
                    PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_media_skipped_warning", service2CellularMediaSkippedWarning)
                    service2Configuration2.isConfigured = true
                    service2Configuration2.save()

                    // Shortcut handling matches service 1. A quick transfer shortcut made for
                    // service 1 in the same run means none is made here.
                    var quicktransferShortcut: Shortcut ?= null
                    for (shortcut in AppPreferences.quicktransferShortcuts()) {
                        if (shortcut.serviceIdentifier == service.id) {
                            quicktransferShortcut = shortcut
                        }
                    }
                    if (service2QuicktransferAppShortcut) {
                        if (AppPreferences.quicktransferShortcuts().size == 0) {
                            PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_configuration", service2Configuration2.id.toString())
                            PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_service", service.id.toString())
                            PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer_enabled", true)
                            PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", true)

                            val quickTransferShortcut = Shortcut(0)
                            quickTransferShortcut.order = AppPreferences.shortcuts().size.toLong()
                            quickTransferShortcut.type = 0
                            quickTransferShortcut.serviceIdentifier = service.id
                            quickTransferShortcut.serviceConfigurationIdentifier = service2Configuration2.id
                            AppPreferences.shortcutBox.put(quickTransferShortcut)
                            changedShortcuts = true
                        }
                    } else {
                        if (quicktransferShortcut != null) {
                            quicktransferShortcut.delete()
                            changedShortcuts = true
                        }
                    }

                    var receiveShortcut: Shortcut ?= null
                    for (shortcut in AppPreferences.receiveShortcuts()) {
                        if (shortcut.serviceIdentifier == service.id) {
                            receiveShortcut = shortcut
                        }
                    }
                    // Receive shortcuts share the three-slot cap with service 1 and the camera, so
                    // service 2 may find it already full.
                    if (service2ReceiveFromAppShortcut) {
                        if (receiveShortcut == null) {
                            if (AppPreferences.receiveShortcuts().size < 3) {
                                val receiveShortcut = Shortcut(0)
                                receiveShortcut.order = AppPreferences.shortcuts().size.toLong()
                                receiveShortcut.type = 1
                                receiveShortcut.serviceIdentifier = service.id
                                receiveShortcut.serviceConfigurationIdentifier = service2Configuration2.id
                                AppPreferences.shortcutBox.put(receiveShortcut)
                                changedShortcuts = true
                            }
                        }
                    } else {
                        if (receiveShortcut != null) {
                            receiveShortcut.delete()
                            changedShortcuts = true
                        }
                    }
                }
            }
            // Camera preferences go to the first configuration of the "camera" service, and only
            // when it has one. cameraLocalTarget is handled outside that check, so it applies even
            // when the camera service is missing.
            if (applyCameraSettings) {
                val service = AppPreferences.serviceWithName("camera")
                if (service != null) {
                    if (service.configurationCount > 0) {
                        val cameraConfiguration = service.configurations.first()
                        PhotoSyncPrefs.setPreference(cameraConfiguration, "pref_key_camera_open_without_settings", this.cameraOpenWithoutSettings)
                        PhotoSyncPrefs.setPreference(cameraConfiguration, "pref_key_camera_save_mode_selection", this.cameraSaveSelection)
                        PhotoSyncPrefs.setPreference(cameraConfiguration, "pref_key_camera_show_grid", this.cameraShowGrid)
                        PhotoSyncPrefs.setPreference(cameraConfiguration, "pref_key_camera_name_prefix", this.cameraLocalFilenamePrefix)
                        // The camera receive shortcut follows the same lookup, cap and delete
                        // rules as the service shortcuts, and is checked last, after services 1
                        // and 2 have taken their slots.
                        var receiveShortcut: Shortcut ?= null
                        for (shortcut in AppPreferences.receiveShortcuts()) {
                            if (shortcut.serviceIdentifier == service.id) {
                                receiveShortcut = shortcut
                            }
                        }
                        if (cameraAppShortcut) {
                            if (receiveShortcut == null) {
                                if (AppPreferences.receiveShortcuts().size < 3) {
                                    val receiveShortcut = Shortcut(0)
                                    receiveShortcut.order = AppPreferences.shortcuts().size.toLong()
                                    receiveShortcut.type = 1
                                    receiveShortcut.serviceIdentifier = service.id
                                    receiveShortcut.serviceConfigurationIdentifier = cameraConfiguration.id
                                    AppPreferences.shortcutBox.put(receiveShortcut)
                                    changedShortcuts = true
                                }
                            }
                        } else {
                            if (receiveShortcut != null) {
                                receiveShortcut.delete()
                                changedShortcuts = true
                            }
                        }
                    }
                }
                // The local target and the format, video and resolution settings below apply only
                // when a target name is configured.
                cameraLocalTarget?.let {
                    val visualMediaBucket = VisualMediaStore.bucketWithName(it)
                    var displayName = visualMediaBucket?.displayName
                    var newBucketIdentifier = visualMediaBucket?.identifier
                    // When a bucket with that name exists, its display name and identifier are
                    // stored. Otherwise the configured name is stored with the identifier "new".
                    if (displayName != null && newBucketIdentifier != null) {
                        PhotoSyncPrefs.setCameraLocalTargetName(displayName)
                        PhotoSyncPrefs.setCameraLocalTarget(newBucketIdentifier)
                    } else {
                        PhotoSyncPrefs.setCameraLocalTargetName(it)
                        PhotoSyncPrefs.setCameraLocalTarget("new")
                    }
                    // Only "jpeg" and "raw" are stored. A value such as "heif" matches neither and
                    // leaves the stored photo format as it was.
                    when (this.cameraPhotoFormat) {
                        "jpeg" -> PhotoSyncPrefs.setCameraPhotoFormat(0)
                        "raw" -> PhotoSyncPrefs.setCameraPhotoFormat(1)
                    }
                    // Any string other than "h264" stores 0. For example, "hevc" stores 0, while
                    // the getter's default "h264" stores 2.
                    if (this.cameraVideoFormat == "h264") {
                        PhotoSyncPrefs.setCameraVideoFormat(2)
                    } else {
                        PhotoSyncPrefs.setCameraVideoFormat(0)
                    }
                    // Values outside the three listed fall to the empty branch, so the current
                    // resolution is kept.
                    when (this.cameraVideoResolution) {
                        "480p" -> PhotoSyncPrefs.setCameraVideoResolution("480p")
                        "720p" -> PhotoSyncPrefs.setCameraVideoResolution("720p")
                        "1080p" -> PhotoSyncPrefs.setCameraVideoResolution("1080p")
                        else -> {}
                    }
                }
            }

            // Runs after the service blocks, so a quick transfer target named here replaces
            // whatever configuration and service the shortcut code above stored. Nothing changes
            // when no configuration has that name.
            if (applyQuicktransferSettings) {
                quickTransferTarget?.let {
                    // The configuration's owning service supplies the service id for the
                    // preferences. The cast expects that target to be a PhotoSyncService.
                    val service = it.service.target as PhotoSyncService
                    PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_configuration", it.id.toString())
                    PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_service", service.id.toString())
                    PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer_enabled", true)
                    PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", true)
                }
            }
            // Uses the same target resolution as autotransferConfigured. Without a matching
            // configuration nothing is added and the auto transfer preference is left alone.
            if (applyAutotransferSettings) {
                autoTransferTarget?.let {
                    val service = it.service.target as PhotoSyncService
                    // Arguments in order: fixed name, trigger type, the literal "ssid", start
                    // date, service and configuration ids as strings, five empty strings, summed
                    // connection types, VPN flag and SSID list.
                    val newAutotransfer = AppPreferences.addNewAutotransfer(
                        "MDM Autotransfer",
                        autoTransferType,
                        "ssid",
                        autoTransferStartDate,
                        service.id.toString(),
                        it.id.toString(),
                        "",
                        "",
                        "",
                        "",
                        "",
                        autoTransferConnectionType,
                        autoTransferVPN,
                        autoTransferWifiSSID
                    )

                    // Type 1 is the Wi-Fi autotransfer, which also needs its network list stored
                    if (autoTransferType == 1) {
                        // Each SSID read here comes from a fresh restrictions read, and the extra
                        // save persists the network list set on the returned object.
                        newAutotransfer.setWifiNetworksForWifiAutotransfer(autoTransferWifiSSID)
                        newAutotransfer.save()
                    }
                    // Set after the autotransfer is created, and only when the target resolved.
                    PhotoSyncPrefs.setBoolPreference("pref_key_auto_transfer", true)
                }
            }

            // Sent at most once per run, after every shortcut change, so receivers refresh once
            // rather than per shortcut.
            if (changedShortcuts) {
                // Only the action string identifies the broadcast, so it must match the receiver's
                // intent filter exactly.
                val shortcutIntent = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
                PhotoSyncApp.appContext.sendBroadcast(shortcutIntent)
            }
        }
    }
}
