package com.elsavo.mdm

import android.content.Context
import android.content.RestrictionsManager
import android.os.Build
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.AppPreferences

// Reads managed app restrictions and turns them into values for the app's settings,
// services and camera and computer targets.
object MDMManager {
    val TAG = "MDMManager"
    val restrictionsManager: RestrictionsManager?

    init {
        // A null result from getSystemService is cast to the nullable type without throwing. Every
        // getter then returns its built-in default instead of reading restrictions.
        restrictionsManager = PhotoSyncApp.INSTANCE.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager?
    }

    val vppLicense: String?
        get() {
            if (restrictionsManager != null) {
                // The restrictions are fetched again on each access and nothing is cached here, so
                // each getter reads the set in force at the time of the call.
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                // Returns null both when no restrictions manager exists and when "vpp_id" is not
                // configured.
                return if (appRestrictions.containsKey("vpp_id")) appRestrictions.getString("vpp_id") else null
            }
            return null
        }

    /**
     * Returns null when the "general_settings" bundle or its "general_theme" entry is absent.
     */
    fun getTheme(): String? {
        if (restrictionsManager != null) {
            val appRestrictions = restrictionsManager!!.applicationRestrictions
            val generalSettingsBundle = appRestrictions.getBundle("general_settings")
            return generalSettingsBundle?.getString("general_theme")
        }
        return null
    }

    val isMediaManagementEnabled: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val generalSettingsBundle = appRestrictions.getBundle("general_settings")
                // Reported only on Android 12 (S) and later. On older versions the result is false
                // even if the key is set. A missing key also gives false through getBoolean's
                // default.
                if (generalSettingsBundle != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return generalSettingsBundle.getBoolean("general_media_management")
                }
            }
            return false
        }

    /**
     * Result is never null. With no manager, no "service_settings" bundle or no configured key,
     * the list is empty, so callers can iterate without checks.
     */
    val hiddenServices: ArrayList<String>
        get() {
            val configuredServices = arrayListOf<String>()
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val hiddenServicesBundle = appRestrictions.getBundle("service_settings") ?: return configuredServices
                if (hiddenServicesBundle.containsKey("settings_configure_hidden_services")) {
                // A key that is present but does not hold a string array also yields an empty
                // list.
                val hiddenServices = hiddenServicesBundle.getStringArray("settings_configure_hidden_services") ?: return arrayListOf()

                for (checkService in hiddenServices.toList()) {
                    // Each configured name passes through AppPreferences.checkServiceName before
                    // it is stored. Order follows the configured array and duplicates are kept.
                    // Entries must be non-null, because a null entry throws at the !! assertion.
                    configuredServices.add(AppPreferences.checkServiceName(checkService!!))
                }
            }
            }
            return configuredServices
        }

    /**
     * Same rules as hiddenServices, read from "settings_disabled_push_services" in the same
     * "service_settings" bundle.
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
                        // Names are normalised with checkServiceName, as for hidden services. A
                        // null entry throws at the !! assertion.
                        configuredServices.add(AppPreferences.checkServiceName(checkService!!))
                    }
                }
            }
            return configuredServices
        }

    /**
     * Same rules as hiddenServices, read from "settings_disabled_pull_services" in the same
     * "service_settings" bundle.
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
                        // Names are normalised with checkServiceName, as for hidden services. A
                        // null entry throws at the !! assertion.
                        configuredServices.add(AppPreferences.checkServiceName(checkService!!))
                    }
                }
            }
            return configuredServices
        }

    /**
     * The camera getters below all read the "photosync_camera" bundle. When the manager is
     * missing, the bundle is missing or the key is unset, each falls back to its own default.
     */
    val applyCameraSettings: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                // A missing bundle and a missing key both give false.
                return cameraSourceSettingsBundle?.getBoolean("camera_apply_settings", false) ?: false
            }
            return false
        }

    val cameraPhotoMode: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getBoolean("photosync_camera_photo_mode", true) ?: false
            }
            return true
        }

    val cameraVideoMode: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                // Defaults to true whether the manager, the bundle or the key is missing.
                return cameraSourceSettingsBundle?.getBoolean("photosync_camera_video_mode", true) ?: true
            }
            return true
        }

    val cameraSaveSelection: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getBoolean("photosync_camera_save_selection", false) ?: false
            }
            return false
        }

    val cameraOpenWithoutSettings: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getBoolean("photosync_camera_open_without_settings", false) ?: false
            }
            return false
        }

    val cameraAppShortcut: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getBoolean("photosync_camera_app_shortcut", false) ?: false
            }
            return false
        }

    val cameraShowGrid: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                return cameraSourceSettingsBundle?.getBoolean("photosync_camera_show_grid", true) ?: true
            }
            return true
        }

    val cameraLocalTarget: String?
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                // Has no default: null when the manager, the bundle or the key is absent.
                return cameraSourceSettingsBundle?.getString("photosync_camera_local_target")
            }
            return null
        }

    val cameraPhotoFormat: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                // getString with a default covers an absent key or a null value. The run block
                // covers a missing bundle. Together they guarantee a non-null "jpeg" fallback.
                return cameraSourceSettingsBundle?.getString("photosync_camera_photo_format", "jpeg") ?: run { return "jpeg" }
            }
            return "jpeg"
        }

    val cameraVideoFormat: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                // Same fallback pattern as the photo format, with "h264" as the default.
                return cameraSourceSettingsBundle?.getString("photosync_camera_video_format", "h264") ?: run { return "h264" }
            }
            return "h264"
        }

    val cameraVideoResolution: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                // Same fallback pattern, with "1080p" as the default.
                return cameraSourceSettingsBundle?.getString("photosync_camera_video_resolution", "1080p") ?: run { return "1080p" }
            }
            return "1080p"
        }

    val cameraLocalFilenamePrefix: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val cameraSourceSettingsBundle = appRestrictions.getBundle("photosync_camera")
                // Same fallback pattern, with "PhotoSync_" as the default prefix.
                return cameraSourceSettingsBundle?.getString("photosync_camera_local_filename_prefix", "PhotoSync_") ?: run { return "PhotoSync_" }
            }
            return "PhotoSync_"
        }

    /**
     * The computer getters below all read the "computer_target" bundle. The same default applies
     * whether the manager, the bundle or the key is missing.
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

    val computerCreateSubdirectories: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                // The pattern string is passed on as configured. "%DP/%FP" is only the fallback
                // when nothing is set.
                return computerSettingsBundle?.getString("computer_target_create_subdirectories", "%DP/%FP") ?: "%DP/%FP"
            }
            return "%DP/%FP"
        }

    val computerCreateSubdirectoriesCustom: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                // Returns an empty string rather than null when unset, so the result type can stay
                // non-null.
                return computerSettingsBundle?.getString("computer_target_create_subdirectories_custom", "") ?: ""
            }
            return ""
        }

    val computerSelectBeforeTransfer: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                return computerSettingsBundle?.getBoolean("computer_target_select_before_transfer", false) ?: false
            }
            return false
        }

    val computerFileNames: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                return computerSettingsBundle?.getString("computer_target_file_names", "original") ?: "original"
            }
            return "original"
        }

    val computerFileNamesCustom: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                return computerSettingsBundle?.getString("computer_target_file_names_custom", "") ?: ""
            }
            return ""
        }

    val computerDeleteAfterTransfer: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                // The value is a string, not a Boolean. "no" is the fallback when unset.
                return computerSettingsBundle?.getString("computer_target_delete_after_transfer", "no") ?: "no"
            }
            return "no"
        }

    val computerTransferPhotos: Boolean
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                // The key name is read exactly as written. Renaming it here would stop an existing
                // configuration from matching.
                return computerSettingsBundle?.getBoolean("computer_target_transfer_transfer_photos", true) ?: true
            }
            return true
        }

    val computerPhotoTransferQuality: String
        get() {
            if (restrictionsManager != null) {
                val appRestrictions = restrictionsManager!!.applicationRestrictions
                val computerSettingsBundle = appRestrictions.getBundle("computer_target")
                return computerSettingsBundle?.getString("computer_target_transfer_photo_transfer_quality", "full") ?: "full"
            }
            return "full"
        }

}
