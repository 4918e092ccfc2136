package com.elsavo.mdm

import android.content.RestrictionsManager

// Reads managed app settings for the computer transfer and service 1 targets
// from the system restrictions.
object MDMManager {
    /**
     * Every getter checks this for null first. When it is null, the getter returns the same
     * fallback it uses for a missing bundle or key.
     */
    private val restrictionsManager: RestrictionsManager? = null

    /**
     * All computer-transfer getters read from the "computer_target" bundle, and all service 1
     * getters read from "service_1_target". Renaming a bundle key means changing every getter for
     * that group.
     */
    fun getComputerMediaSkippedWarning(): Boolean {
         restrictionsManager?.let { manager ->
            val appRestrictions = manager.applicationRestrictions
            val value = appRestrictions.getBundle("computer_target")
            if (value != null) {
                // A missing bundle, a missing key and a value of the wrong type all give true. The
                // caller therefore cannot tell an admin setting of true from no setting at all.
                return value.getBoolean("computer_target_transfer_media_skipped_warning", true)
            } else {
                return true
            }
        }
        return true
    }

    /**
     * Nothing here gates the other service 1 getters on this flag. They return their stored values
     * or fallbacks whether it is true or false.
     */
    fun getApplyService1Settings(): Boolean {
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

    fun getService1Title(): String {
        restrictionsManager?.let { manager ->
            val appRestrictions = manager.applicationRestrictions
            val value = appRestrictions.getBundle("service_1_target")
            if (value != null) {
                // getString with a default returns that default both when the key is missing and
                // when it is explicitly null. That is why the String return type holds without a
                // null check.
                return value.getString("service_1_title", "")
            } else {
                return ""
            }
        }
        return ""
    }

    fun getService1Type(): String {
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

    fun getService1Server(): String {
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

    fun getService1Login(): String? {
        restrictionsManager?.let { manager ->
            val appRestrictions = manager.applicationRestrictions
            val value = appRestrictions.getBundle("service_1_target")
            if (value != null) {
                // Unlike the other string getters, the fallback here is null rather than "", so
                // callers can tell an absent login from an empty one. getString also returns null
                // when the key is explicitly mapped to null.
                return value.getString("service_1_login", null)
            } else {
                return null
            }
        }
        return null
    }

    fun getService1Password(): String? {
        restrictionsManager?.let { manager ->
            val appRestrictions = manager.applicationRestrictions
            val value = appRestrictions.getBundle("service_1_target")
            if (value != null) {
                // Uses the same null fallback as the login.
                return value.getString("service_1_password", null)
            } else {
                return null
            }
        }
        return null
    }

    fun getService1Directory(): String {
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

    fun getService1Port(): Int {
        restrictionsManager?.let { manager ->
            val appRestrictions = manager.applicationRestrictions
            val value = appRestrictions.getBundle("service_1_target")
            if (value != null) {
                // Bundle.getInt yields 0 when the key is absent or holds a non-int value, such as
                // a port stored as a string. So 0 means no usable port was configured.
                return value.getInt("service_1_port", 0)
            } else {
                return 0
            }
        }
        return 0
    }

    fun getService1FTPServerType(): String {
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

    fun getService1FTPMode(): String {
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

    fun getService1WebDAVSSL(): Boolean {
        restrictionsManager?.let { manager ->
            val appRestrictions = manager.applicationRestrictions
            val value = appRestrictions.getBundle("service_1_target")
            if (value != null) {
                // Every service 1 boolean falls back to false: apply settings, WebDAV SSL and
                // select before transfer.
                return value.getBoolean("service_1_webdav_ssl", false)
            } else {
                return false
            }
        }
        return false
    }

    fun getService1SMBVersion(): String {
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

    fun getService1S3Region(): String {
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

    fun getService1S3OptionalURL(): String {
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

    fun getService1CreateSubdirectories(): String {
        restrictionsManager?.let { manager ->
            val appRestrictions = manager.applicationRestrictions
            val value = appRestrictions.getBundle("service_1_target")
            if (value != null) {
                // The fallback pattern is returned as is; its placeholders are not expanded in
                // this object.
                return value.getString("service_1_create_subdirectories", "%DP/%FP")
            } else {
                return "%DP/%FP"
            }
        }
        return "%DP/%FP"
    }

    fun getService1DestinationFolder(): String {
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

    fun getService1CreateSubdirectoriesCustom(): String {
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

    fun getService1SelectBeforeTransfer(): Boolean {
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

    fun getService1FileNames(): String {
        restrictionsManager?.let { manager ->
            val appRestrictions = manager.applicationRestrictions
            val value = appRestrictions.getBundle("service_1_target")
            if (value != null) {
                // File naming is a string mode, and "original" is returned when it is unset.
                return value.getString("service_1_file_names", "original")
            } else {
                return "original"
            }
        }
        return "original"
    }

    fun getService1FileNamesCustom(): String {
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

    fun getService1DeleteAfterTransfer(): String {
        restrictionsManager?.let { manager ->
            val appRestrictions = manager.applicationRestrictions
            val value = appRestrictions.getBundle("service_1_target")
            if (value != null) {
                // Delete-after-transfer is a string mode rather than a boolean, and "no" is
                // returned when it is unset.
                return value.getString("service_1_delete_after_transfer", "no")
            } else {
                return "no"
            }
        }
        return "no"
    }

    fun getComputerTransferRAWJPEG(): String {
        restrictionsManager?.let { manager ->
            val appRestrictions = manager.applicationRestrictions
            val value = appRestrictions.getBundle("computer_target")
            if (value != null) {
                // RAW/JPEG handling is a string mode, and "both" is returned when it is unset.
                return value.getString("computer_target_transfer_raw_jpeg", "both")
            } else {
                return "both"
            }
        }
        return "both"
    }

    fun getComputerTransferHEICToJPEG(): String {
        restrictionsManager?.let { manager ->
            val appRestrictions = manager.applicationRestrictions
            val value = appRestrictions.getBundle("computer_target")
            if (value != null) {
                // HEIC conversion is a string mode, and "off" is returned when it is unset.
                return value.getString("computer_target_transfer_heic_jpeg", "off")
            } else {
                return "off"
            }
        }
        return "off"
    }

    fun getComputerTransferJPEGQuality(): String {
        restrictionsManager?.let { manager ->
            val appRestrictions = manager.applicationRestrictions
            val value = appRestrictions.getBundle("computer_target")
            if (value != null) {
                // JPEG quality is a named level string rather than a number, and "very_high" is
                // returned when it is unset.
                return value.getString("computer_target_transfer_jpeg_quality", "very_high")
            } else {
                return "very_high"
            }
        }
        return "very_high"
    }

    fun getComputerTransferVideos(): Boolean {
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

    fun getComputerTransferScreenshots(): Boolean {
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

    fun getComputerPhotoTransferAutoRotateImages(): Boolean {
        restrictionsManager?.let { manager ->
            val appRestrictions = manager.applicationRestrictions
            val value = appRestrictions.getBundle("computer_target")
            if (value != null) {
                // Auto-rotate is the only computer-transfer flag that falls back to false. The
                // warning, videos, screenshots, WhatsApp and location flags all fall back to true.
                return value.getBoolean("computer_target_transfer_auto_rotate_images", false)
            } else {
                return false
            }
        }
        return false
    }

    fun getComputerTransferWhatsApp(): Boolean {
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

    fun getComputerTransferLocation(): Boolean {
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

}
