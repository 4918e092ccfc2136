package com.elsavo.mdm

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle

/**
 * Reads the "service_2" settings from the app restrictions bundle, with defaults when the
 * restrictions or the target bundle are absent.
 */
class MDMManager(private val context: Context) {

    /**
     * Only the string values are looked up in the restrictions bundle. Renaming a constant is
     * harmless, but changing a string makes any value already configured under the old key go
     * unread.
     */
    companion object {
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
        /**
         * The key is "service_2_temp_file", not "service_2_write_to_temp_file", so it does not
         * follow the constant's name.
         */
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
         * Every setting is read from inside this nested bundle, never from the top level of the
         * restrictions. A key placed at the top level is ignored.
         */
        private const val KEY_SERVICE_2_TARGET = "service_2_target"

        /**
         * When this is null, every getter returns its default without touching any bundle.
         */
        private var restrictionsManager: RestrictionsManager? = null
    }

    // ---- Service [2] ----

    fun getService2Type(): String {
        // Each getter fetches applicationRestrictions again, so a policy change shows up on the
        // next call. Two getters called in a row may also read different snapshots.
        val rm = restrictionsManager ?: return ""
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        // The Bundle default covers a missing key, and the elvis covers a missing target bundle.
        // Both must stay, or a missing bundle would turn the non-null String into null.
        return targetSettings?.getString(SERVICE_2_TYPE, "") ?: ""
    }

    fun getService2Server(): String {
        val rm = restrictionsManager ?: return ""
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_SERVER, "") ?: ""
    }

    /**
     * Unlike the other string getters, this one returns null, not "", when nothing is set. Callers
     * can then tell an unset login from a configured empty one.
     */
    fun getService2Login(): String? {
        val rm = restrictionsManager ?: return null
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_LOGIN, null)
    }

    fun getService2Password(): String? {
        val rm = restrictionsManager ?: return null
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_PASSWORD, null)
    }

    fun getService2Directory(): String {
        val rm = restrictionsManager ?: return ""
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_DIRECTORY, "") ?: ""
    }

    /**
     * 0 is the "not set" value here. A configured port of 0 cannot be told apart from no port at
     * all.
     */
    fun getService2Port(): Int {
        val rm = restrictionsManager ?: return 0
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        // getInt also returns the default 0 when the key holds a non-int value, such as the port
        // stored as a string.
        return targetSettings?.getInt(SERVICE_2_PORT, 0) ?: 0
    }

    fun getService2FTPServerType(): String {
        val rm = restrictionsManager ?: return ""
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_FTP_SERVER_TYPE, "") ?: ""
    }

    fun getService2FTPMode(): String {
        val rm = restrictionsManager ?: return ""
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_FTP_MODE, "") ?: ""
    }

    /**
     * getBoolean falls back to false for a missing key or a value of another type. Only a real
     * boolean true enables this.
     */
    fun getService2WebDAVSSL(): Boolean {
        val rm = restrictionsManager ?: return false
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getBoolean(SERVICE_2_WEBDAV_SSL, false) ?: false
    }

    fun getService2SMBVersion(): String {
        val rm = restrictionsManager ?: return ""
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_SMB_VERSION, "") ?: ""
    }

    fun getService2S3Region(): String {
        val rm = restrictionsManager ?: return ""
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_S3_REGION, "") ?: ""
    }

    fun getService2S3OptionalURL(): String {
        val rm = restrictionsManager ?: return ""
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_S3_OPTIONAL_URL, "") ?: ""
    }

    fun getService2DestinationFolder(): String {
        val rm = restrictionsManager ?: return ""
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_DESTINATION_FOLDER, "") ?: ""
    }

    /**
     * The default "%DP/%FP" is written twice, once for a null manager and once for an absent key.
     * Both must change together, or the result will depend on which case applies.
     */
    fun getService2CreateSubdirectories(): String {
        val rm = restrictionsManager ?: return "%DP/%FP"
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_CREATE_SUBDIRECTORIES, "%DP/%FP") ?: "%DP/%FP"
    }

    fun getService2CreateSubdirectoriesCustom(): String {
        val rm = restrictionsManager ?: return ""
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_CREATE_SUBDIRECTORIES_CUSTOM, "") ?: ""
    }

    fun getService2SelectBeforeTransfer(): Boolean {
        val rm = restrictionsManager ?: return false
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getBoolean(SERVICE_2_SELECT_BEFORE_TRANSFER, false) ?: false
    }

    /**
     * "original" is the default in both fallback paths, and both must be kept in step.
     */
    fun getService2FileNames(): String {
        val rm = restrictionsManager ?: return "original"
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_FILE_NAMES, "original") ?: "original"
    }

    fun getService2FileNamesCustom(): String {
        val rm = restrictionsManager ?: return ""
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_FILE_NAMES_CUSTOM, "") ?: ""
    }

    /**
     * This is a String setting, not a Boolean, with "no" as its default. Any other configured text
     * passes through unchecked.
     */
    fun getService2DeleteAfterTransfer(): String {
        val rm = restrictionsManager ?: return "no"
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_DELETE_AFTER_TRANSFER, "no") ?: "no"
    }

    /**
     * This defaults to true, unlike most Boolean settings here, so overwriting is allowed unless
     * it is explicitly set to false.
     */
    fun getService2AllowOverwrite(): Boolean {
        val rm = restrictionsManager ?: return true
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getBoolean(SERVICE_2_ALLOW_OVERWRITE, true) ?: true
    }

    fun getService2PreserveFileDates(): Boolean {
        val rm = restrictionsManager ?: return false
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getBoolean(SERVICE_2_PRESERVE_FILE_DATES, false) ?: false
    }

    /**
     * This also defaults to true, so a temp file is written unless policy sets this to false.
     */
    fun getService2WriteToTempFile(): Boolean {
        val rm = restrictionsManager ?: return true
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getBoolean(SERVICE_2_WRITE_TO_TEMP_FILE, true) ?: true
    }

    /**
     * The default prefix is ".". A configured "" is returned as "", since the default applies only
     * when the key is absent.
     */
    fun getService2TempFilePrefix(): String {
        val rm = restrictionsManager ?: return "."
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_TEMP_FILE_PREFIX, ".") ?: "."
    }

    fun getService2QuicktransferAppShortcut(): Boolean {
        val rm = restrictionsManager ?: return false
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getBoolean(SERVICE_2_QUICKTRANSFER_APP_SHORTCUT, false) ?: false
    }

    fun getService2ReceiveFromAppShortcut(): Boolean {
        val rm = restrictionsManager ?: return false
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getBoolean(SERVICE_2_RECEIVE_FROM_APP_SHORTCUT, false) ?: false
    }

    fun getService2WifiTransferPhotos(): Boolean {
        val rm = restrictionsManager ?: return true
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getBoolean(SERVICE_2_WIFI_TRANSFER_TRANSFER_PHOTOS, true) ?: true
    }

    /**
     * The key is "service_2_wifi_transfer_photo_transfer_quality", which differs from the
     * constant's name. "full" is the default in both fallback paths.
     */
    fun getService2WifiPhotoTransferQuality(): String {
        val rm = restrictionsManager ?: return "full"
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_WIFI_PHOTO_TRANSFER_QUALITY, "full") ?: "full"
    }

    fun getService2WifiPhotoTransferAutoRotateImages(): Boolean {
        val rm = restrictionsManager ?: return false
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getBoolean(SERVICE_2_WIFI_TRANSFER_AUTO_ROTATE_IMAGES, false) ?: false
    }

    fun getService2WifiTransferScreenshots(): Boolean {
        val rm = restrictionsManager ?: return true
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getBoolean(SERVICE_2_WIFI_TRANSFER_SCREENSHOTS, true) ?: true
    }

    /**
     * "both" is the default in both fallback paths, and any other string is returned as
     * configured.
     */
    fun getService2WifiTransferRAWJPEG(): String {
        val rm = restrictionsManager ?: return "both"
        val restrictions: Bundle = rm.applicationRestrictions
        val targetSettings: Bundle? = restrictions.getBundle(KEY_SERVICE_2_TARGET)
        return targetSettings?.getString(SERVICE_2_WIFI_TRANSFER_RAW_JPEG, "both") ?: "both"
    }

}
