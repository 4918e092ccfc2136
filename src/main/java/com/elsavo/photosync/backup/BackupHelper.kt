/*
 * Converts the app's settings, autotransfer setup, custom naming templates, manual devices,
 * transfer history and service configurations to org.json objects, and writes such objects back
 * into preferences and the database. For export, sharedPreferencesToJSON builds the flat settings
 * object, and toJSON(service) builds each service by calling toJSON(config) for every
 * configuration. Restore is split into two steps. restoreServices recreates the configurations and
 * records backup-id to new-id pairs in configurationMap. restoreSettings then translates every
 * configuration id in quick transfer, autotransfer, sent and received data through that map.
 * restoreSettings must therefore run after restoreServices on the same backup; otherwise those ids
 * are dropped or replaced by a default.
 */
package com.elsavo.photosync.backup

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.CustomFilename
import com.elsavo.photosync.data.CustomSubfolder
import com.elsavo.photosync.data.ManualDevice
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.Received
import com.elsavo.photosync.data.Schedule
import com.elsavo.photosync.data.Sent
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Date
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * As a singleton object, its only mutable state is configurationMap. That map lives for the whole
 * process and is shared by every caller of the two restore methods, so a restoreSettings call
 * reads whatever mapping the last restoreServices call left behind.
 */
object BackupHelper {

    /**
     * Logger name for the errors that sharedPreferencesToJSON logs when building the export fails.
     */
    val TAG = "BackupHelper"

    // global settings
    const val SETTINGS_O_SETTINGS = "o_settings"
    /**
     * Arrays of received and sent history entries. restoreSettings restores them only when the
     * UUID in the backup equals this device's UUID. The nested settings object that holds them is
     * read by restoreSettings under SETTINGS_O_SETTINGS; if the root has no such object, nothing
     * at all is restored.
     */
    const val SETTINGS_A_RECEIVED = "a_received"
    const val SETTINGS_A_SENT = "a_sent"
    /**
     * Array of manually added devices. Each element is an object keyed by the S_SERVICE_DEVICE_*
     * constants and I_SERVICE_DEVICE_PORT, as written by sharedPreferencesToJSON.
     */
    const val SETTINGS_A_MANUAL_DEVICES = "a_manual_devices"
    /**
     * Arrays of custom subfolder and filename templates. On restore, a present array replaces all
     * stored entries, even when the array is empty, while a missing array leaves the stored
     * entries as they are.
     */
    const val SETTINGS_A_CUSTOM_SUBDIRECTORIES = "a_custom_subdirectories"
    const val SETTINGS_A_CUSTOM_FILENAMES = "a_custom_filenames"
    /**
     * Placeholder texts for unknown photo metadata. On restore, a missing key does not keep the
     * current value; it falls back to the app's translated default string from resources.
     */
    const val SETTINGS_S_METADATA_UNKNOWN_RATING = "s_metadata_unknown_rating"
    const val SETTINGS_S_METADATA_UNKNOWN_CAPTION = "s_metadata_unknown_captionl"
    const val SETTINGS_S_METADATA_UNKNOWN_COPYRIGHT = "s_metadata_unknown_copyright"
    const val SETTINGS_S_METADATA_UNKNOWN_LENS_MODEL = "s_metadata_unknown_lens_model"
    const val SETTINGS_S_METADATA_UNKNOWN_FOCAL_LENGTH_35 = "s_metadata_unknown_focal_length_35"
    const val SETTINGS_S_METADATA_UNKNOWN_FOCAL_LENGTH = "s_metadata_unknown_focal_length"
    const val SETTINGS_S_METADATA_UNKNOWN_APERTURE = "s_metadata_unknown_aperture"
    const val SETTINGS_S_METADATA_UNKNOWN_SHUTTER_SPEED = "s_metadata_unknown_shutter_speed"
    const val SETTINGS_S_METADATA_UNKNOWN_ISO = "s_metadata_unknown_iso"
    const val SETTINGS_S_METADATA_UNKNOWN_MAKE = "s_metadata_unknown_make"
    const val SETTINGS_S_METADATA_UNKNOWN_MODEL = "s_metadata_unknown_model"
    /**
     * Device UUID written on export and compared on restore to decide whether the sent and
     * received history belongs to this device and should be restored.
     */
    const val SETTINGS_S_PHOTOSYNC_UUID = "s_photosync_uuid"
    const val SETTINGS_I_START_COUNTER = "i_start_counter"
    const val SETTINGS_I_SHOW_WHATS_NEW = "i_show_whats_new"
    const val SETTINGS_B_SHOW_QUICK_START = "b_show_quick_start"
    const val SETTINGS_S_SERVICE_LOG_LEVEL = "s_service_log_level"
    const val SETTINGS_B_SERVICE_ENABLE_LOGGING = "b_service_enable_logging"
    const val SETTINGS_S_EXPERTSETTINGS_MOUNTPOINT_EXTERNAL = "s_expertsettings_mountpoint_external"
    const val SETTINGS_S_EXPERTSETTINGS_MOUNTPOINT_INTERNAL = "s_expertsettings_mountpoint_internal"
    /**
     * WOL delay is carried as a string in both directions: exported with getStringPreference and
     * restored with optString, with "0" as the default.
     */
    const val SETTINGS_S_EXPERTSETTINGS_WOL_DELAY = "i_expertsettings_wol_delay"
    const val SETTINGS_S_PREF_STORAGE_DIRECTORY = "s_pref_storage_directory"
    const val SETTINGS_B_EXPERTSETTINGS_KEEP_WEBSERVER_ACTIVE = "b_expertsettings_keep_webserver_active"
    const val SETTINGS_B_EXPERTSETTINGS_DISABLE_OTG_DETECTION = "b_expertsettings_disable_otg_detection"
    const val SETTINGS_B_EXPERTSETTINGS_IGNORE_WIFI_CHECK = "b_expertsettings_ignore_wifi_check"
    const val SETTINGS_B_EXPERTSETTINGS_CREATE_THUMBNAILS_IN_BACKGROUND = "b_expertsettings_create_thumbnails_in_background"
    const val SETTINGS_B_EXPERTSETTINGS_AUTOTRANSFER_BACKGROUND = "b_expertsettings_autotransfer_background"
    const val SETTINGS_B_EXPERTSETTINGS_STORAGE_INTERNAL = "b_expertsettings_storage_internal"
    const val SETTINGS_B_EXPERTSETTINGS_DELETE_USE_TRASH = "b_expertsettings_delete_use_trash"
    const val SETTINGS_B_EXPERTSETTINGS_OVERWRITE_IMPORTS = "b_expertsettings_overwrite_imports"
    const val SETTINGS_B_EXPERTSETTINGS_KEEP_SELECTIONS = "b_expertsettings_keep_selections"
    const val SETTINGS_B_WEB_SHARING_SHOW_SELECTED_ONLY = "b_web_sharing_show_selected_only"
    const val SETTINGS_I_WEB_SHARING_PORT = "i_web_sharing_port"
    const val SETTINGS_S_WEB_SHARING_PASSWORD = "s_web_sharing_password"
    const val SETTINGS_S_WEB_SHARING_USERNAME = "s_web_sharing_username"
    const val SETTINGS_B_WEB_SHARING_AUTHENTICATION = "b_web_sharing_authentication"
    const val SETTINGS_B_WEB_SHARING_ENABLED = "b_web_sharing_enabled"
    const val SETTINGS_S_SHOWHIDE_FOLDERTYPE = "s_showhide_foldertype"
    const val SETTINGS_I_DISPLAY_FILTER = "i_display_filter"
    const val SETTINGS_S_DISPLAY_FILTER = "s_display_filter"
    const val SETTINGS_S_DISPLAY_VIEW_OPTIONS = "s_display_view_options"
    const val SETTINGS_S_DISPLAY_VIEW_MODE_PHONE = "s_display_view_mode_phone"
    const val SETTINGS_S_DISPLAY_VIEW_MODE_TABLET = "s_display_view_mode_tablet"
    const val SETTINGS_S_DISPLAY_SORT_ORDER = "s_display_sort_order"
    const val SETTINGS_I_DISPLAY_SORT_ORDER = "i_display_sort_order"
    const val SETTINGS_S_DISPLAY_THEME = "s_display_theme"
    const val SETTINGS_S_HIDDEN_ALBUMS = "s_hidden_albums"
    const val SETTINGS_B_DISPLAY_RAW_JPG_ASSETS = "b_display_raw_jpg_assets"
    const val SETTINGS_B_DISPLAY_NOTIFICATION_CHANNEL_AUTOTRANSFER = "b_display_notification_channel_autotransfer"
    const val SETTINGS_B_DISPLAY_NOTIFICATION_CHANNEL_RECEIVED = "b_display_notification_channel_received"
    const val SETTINGS_B_DISPLAY_NOTIFICATION_CHANNEL_SENT = "b_display_notification_channel_sent"
    const val SETTINGS_B_DISPLAY_NOTIFICATION_CHANNEL_DEFAULT = "b_display_notification_channel_default"
    const val SETTINGS_B_DISPLAY_RAW_SUPPORT = "b_display_raw_support"
    const val SETTINGS_B_DISPLAY_SMART_ALBUM_RAW_PHOTOS = "b_display_smart_album_raw_photos"
    const val SETTINGS_B_DISPLAY_SMART_ALBUM_VIDEOS = "b_display_smart_album_videos"
    const val SETTINGS_B_DISPLAY_SMART_ALBUM_SYNCED_FILES = "b_display_smart_album_synced_files"
    const val SETTINGS_B_DISPLAY_SMART_ALBUM_NEW_FILES = "b_display_smart_album_new_files"
    const val SETTINGS_B_DISPLAY_SMART_ALBUM_FAVORITES = "b_display_smart_album_synced_favorites"
    const val SETTINGS_B_DISPLAY_SMART_ALBUM_MOMENTS = "b_display_smart_album_moments"
    const val SETTINGS_B_DISPLAY_OPEN_DEFAULT_ALBUM = "b_display_open_default_album"
    const val SETTINGS_S_DISPLAY_DEFAULT_ALBUM = "s_display_default_album"
    const val SETTINGS_S_DISPLAY_OPEN_AFTER_STARTUP_ALBUM = "s_display_open_after_startup_album"
    const val SETTINGS_S_DISPLAY_CUSTOM_RAW_NAME = "s_display_custom_raw_name"
    const val SETTINGS_S_DISPLAY_CUSTOM_VIDEOS_NAME = "s_display_custom_videos_name"
    const val SETTINGS_S_DISPLAY_CUSTOM_PHOTOS_NAME = "s_display_custom_photos_name"
    const val SETTINGS_S_DISPLAY_DEVICE_NAME = "s_display_device_name"
    const val SETTINGS_S_DISPLAY_ORIGINAL_DEVICE_NAME = "s_display_original_device_name"
    /**
     * Last opened app version. It is exported from PhotoSyncPrefs.lastOpenedPhotoSyncVersion and
     * restored into the integer preference pref_key_photosync_version, with 0 as the default.
     */
    const val I_LASTVERSION = "i_lastversion"
    /**
     * Read with optBoolean on restore, defaulting to true, and written from
     * autotransfer.waitForWifi on export.
     */
    const val SETTINGS_B_AUTOTRANSFER_WAIT_FOR_WIFI = "s_autotransfer_wait_for_wifi"
    /**
     * Filled from autotransfer.title on export and passed back as the first argument of
     * addNewAutotransfer on restore.
     */
    const val SETTINGS_S_AUTOTRANSFER_MAC = "s_autotransfer_mac"
    const val SETTINGS_S_AUTOTRANSFER_NAME = "s_autotransfer_name"
    const val SETTINGS_S_AUTOTRANSFER_SYSTEM = "s_autotransfer_system"
    const val SETTINGS_S_AUTOTRANSFER_BASEURL = "s_autotransfer_baseurl"
    /**
     * Autotransfer configuration id as it was on the source device. restoreSettings translates it
     * through configurationMap before passing it on, and an unmapped id becomes an empty string.
     */
    const val SETTINGS_S_AUTOTRANSFER_CONFIGURATION = "s_autotransfer_configuration"
    const val SETTINGS_S_AUTOTRANSFER_ALBUM = "s_autotransfer_album"
    const val SETTINGS_S_AUTOTRANSFER_SERVICE = "s_autotransfer_service"
    const val SETTINGS_S_AUTOTRANSFER_CUSTOMPREFS = "s_autotransfer_customprefs"
    const val SETTINGS_B_AUTOTRANSFER_USES_VPN = "b_autotransfer_uses_vpn"
    const val SETTINGS_I_AUTOTRANSFER_CONNECTION = "i_autotransfer_connection"
    /**
     * Autotransfer start date in epoch milliseconds, as produced by Date.time on export. On
     * restore, a missing value means the current time.
     */
    const val SETTINGS_I_AUTOTRANSFER_STARTDATE = "i_autotransfer_startdate"
    /**
     * Trigger data for the autotransfer. Export writes only the times, locations or wifis array
     * that matches the transfer type, and restore reads only the array for the type it finds.
     */
    const val SETTINGS_A_AUTOTRANSFER_TIMES = "a_autotransfer_times"
    const val SETTINGS_D_AUTOTRANSFER_LOCATION_RESOLUTION = "d_autotransfer_location_resolution"
    const val SETTINGS_S_AUTOTRANSFER_LOCATION_TITLE = "s_autotransfer_location_title"
    const val SETTINGS_D_AUTOTRANSFER_LOCATION_LON = "d_autotransfer_location_lon"
    const val SETTINGS_D_AUTOTRANSFER_LOCATION_LAT = "d_autotransfer_location_lat"
    const val SETTINGS_A_AUTOTRANSFER_LOCATIONS = "a_autotransfer_locations"
    const val SETTINGS_A_AUTOTRANSFER_WIFIS = "a_autotransfer_wifis"
    const val SETTINGS_I_AUTOTRANSFER_TYPE = "i_autotransfer_type"
    const val SETTINGS_B_AUTOTRANSFER = "b_autotransfer"
    const val SETTINGS_B_QUICKTRANSFER = "b_quicktransfer"
    const val SETTINGS_S_QUICKTRANSFER_BASEURL = "s_quicktransfer_baseurl"
    const val SETTINGS_S_QUICKTRANSFER_SYSTEM = "s_quicktransfer_system"
    const val SETTINGS_S_QUICKTRANSFER_NAME = "s_quicktransfer_name"
    /**
     * Quick transfer configuration id. It is exported from a string preference and read back with
     * optLong, which in org.json parses numeric strings, so "17" becomes 17 before the
     * configurationMap lookup.
     */
    const val SETTINGS_S_QUICKTRANSFER_CONFIGURATION = "s_quicktransfer_configuration"
    const val SETTINGS_S_QUICKTRANSFER_SERVICE= "s_quicktransfer_service"
    /**
     * Root-level array of service objects, each shaped like the output of toJSON(service), which
     * restoreServices consumes.
     */
    const val SETTINGS_A_SERVICES = "a_services"
    const val SETTINGS_S_QUICKTRANSFER_MAC = "s_quicktransfer_mac"
    const val SETTINGS_B_ENABLE_LOGGING = "b_enable_logging"
    /**
     * Login type and name strings. On restore they are written only when non-empty, so an empty or
     * missing value keeps the current login preference.
     */
    const val S_ONEDRIVE_LOGIN_NAME = "s_onedrive_login_name"
    const val S_ONEDRIVE_LOGIN_TYPE = "s_onedrive_login_type"
    const val SETTINGS_S_CUSTOM_FILENAME = "s_custom_filename"
    const val SETTINGS_S_CUSTOM_FILENAME_TITLE = "s_custom_filename_title"
    const val SETTINGS_S_CUSTOM_SUBDIRECTORY_TITLE = "s_custom_subdirectory_title"
    const val SETTINGS_S_CUSTOM_SUBDIRECTORY= "s_custom_subdirectory"
    /**
     * Fields of one manual device object. On restore every string defaults to empty and the port
     * defaults to 8080.
     */
    const val S_SERVICE_DEVICE_TYPE = "s_service_device_type"
    const val S_SERVICE_DEVICE_SYSTEM = "s_service_device_system"
    const val S_SERVICE_DEVICE_ADDRESS = "s_service_device_address"
    const val S_SERVICE_DEVICE_NAME = "s_service_device_name"
    /**
     * Fields of one sent history entry. Times are epoch milliseconds. The identifier and
     * configuration are written as strings and read back with optLong, which parses them into
     * numbers again.
     */
    const val I_SENT_MODIFIED = "i_sent_modified"
    const val I_SENT_TIME = "i_sent_time"
    const val I_SENT_FILESIZE = "s_sent_filesize"
    const val B_SENT_DELETE = "b_sent_delete"
    const val S_SENT_FILEPATH = "s_sent_filepath"
    const val S_SENT_IDENTIFIER = "s_sent_identifier"
    const val S_SENT_CONFIGURATION = "s_sent_configuration"
    /**
     * Fields of one received history entry. The identifier stays a string, and the configuration
     * is read with optLong, mapped through configurationMap and stored as a string.
     */
    const val I_RECEIVED_TIME = "i_received_time"
    const val I_RECEIVED_FILESIZE = "i_received_filesize"
    const val S_RECEIVED_IDENTIFIER = "s_received_identifier"
    const val S_RECEIVED_CONFIGURATION = "s_received_configuration"
    const val I_SERVICE_DEVICE_PORT = "i_service_device_port"

    // Services
    const val SERVICE_S_ID = "s_id"
    /**
     * Array of configuration objects inside one service object, one element per toJSON(config)
     * call. SERVICE_S_ID is the key for the service title in a service object and for the old
     * configuration id in a configuration object.
     */
    const val SERVICE_A_CONFIGURATIONS = "a_configurations"

    /**
     * Holds the same key string as SERVICE_S_ID. Export and restore write and read the
     * configuration's id through SERVICE_S_ID.
     */
    const val CONFIG_S_ID = "s_id"
    const val CONFIG_S_IDENTIFIER = "s_identifier"
    /**
     * Keys for the sequence number and the configured flag. Only these string values are stored,
     * so changing any key here makes existing backups fall back to defaults for that value.
     */
    const val CONFIG_I_SEQUENCE = "i_identifier"
    const val CONFIG_B_ISCONFIGURED = "b_identifier"
    const val CONFIG_S_TARGETFOLDER = "s_targetfolder"
    const val CONFIG_S_SUBDIRECTORIES = "s_subdirectories"
    const val CONFIG_B_SELECTBEFORETRANSFER = "b_selectbeforetransfer"
    const val CONFIG_S_FILENAMETYPE = "s_filenametype"
    const val CONFIG_I_TRANSFERSIZE = "i_transfersize"
    const val CONFIG_B_TRANSFERVIDEO = "b_transfervideo"
    /**
     * Both RAW/JPG choices, for wifi and cellular, are exported from per-configuration preferences
     * rather than from ServiceConfiguration fields.
     */
    const val CONFIG_S_TRANSFERRAWJPG = "s_transferrawjpg"
    const val CONFIG_B_LOADTHUMBNAILS = "b_loadthumbnails"
    const val CONFIG_I_TRANSFERSIZECELLULAR = "i_transfersizecellular"
    const val CONFIG_B_TRANSFERVIDEOCELLULAR = "b_transfervideocellular"
    const val CONFIG_S_TRANSFERRAWJPGCELLULAR = "s_transferrawjpgcellular"
    const val CONFIG_B_LOADTHUMBNAILSCELLULAR = "b_loadthumbnailscellular"
    /**
     * Allow-overwrite, modification date method and preserve-file-date values are also read from
     * per-configuration preferences during export, not from configuration fields.
     */
    const val CONFIG_B_ALLOWOVERWRITE = "b_allowoverwrite"
    const val CONFIG_S_MODIFICATIONDATEMETHOD = "s_modificationdatemethod"
    const val CONFIG_B_PRESERVEFILEDATE = "b_preservefiledate"
    const val CONFIG_S_SORTFILES = "s_sortfiles"
    const val CONFIG_B_RESIZEVIDEO = "b_resizevideo"
    const val CONFIG_B_SUBDIRCREATE = "b_subdircreate"
    /**
     * The filter is exported as a string via toString and parsed back to an int on restore, with 0
     * for anything that is not numeric.
     */
    const val CONFIG_S_FILTER = "s_filter"
    const val CONFIG_S_CUSTOMPREFS = "s_customprefs"
    const val CONFIG_B_ROTATE = "b_rotate"
    const val CONFIG_S_VIEWMODE = "s_viewmode"
    const val CONFIG_S_REMOTEVIEWMODE = "s_remoteviewmode"
    const val CONFIG_S_PROTOCOL = "s_protocol"
    const val CONFIG_S_SERVER = "s_server"
    const val CONFIG_I_PORT = "i_port"
    const val CONFIG_S_USERNAME = "s_username"
    /**
     * The export writes the password after PhotoSyncApp.decrypt, and restoreServices passes the
     * read value through PhotoSyncApp.encrypt before storing it.
     */
    const val CONFIG_S_PASSWORD = "s_password"
    const val CONFIG_S_DIRECTORY = "s_directory"
    const val CONFIG_B_USESSL = "b_usessl"
    const val CONFIG_S_MODE = "s_mode"
    const val CONFIG_S_CHARSET = "s_charset"
    const val CONFIG_S_KEYFILE = "s_keyfile"
    const val CONFIG_S_PATHHISTORY = "s_pathhistory"
    const val CONFIG_I_CONNECTIONMODE = "i_connectionmode"
    const val CONFIG_B_ISDISABLED = "b_isdisabled"
    const val CONFIG_S_REMOTEPATHHISTORY = "s_remotepathhistory"

    // maps configuration ids from the backup to the ids of the restored configurations
    private var configurationMap = HashMap<Long, Long>()

    /**
     * Writes every value of the backup's settings object into preferences and the database. Most
     * scalar values are set unconditionally, with a default when the key is missing. Some strings
     * are written only when non-empty, so an absent key keeps the current value. The arrays for
     * custom filenames, subfolders and manual devices replace the stored entries only when
     * present. Configuration ids are translated through configurationMap, which restoreServices
     * must have filled for this same backup.
     */
    fun restoreSettings(json: JSONObject) {
        val settings = json.optJSONObject(SETTINGS_O_SETTINGS)
        // With no settings object, nothing below runs, so not even the defaults are written.
        settings?.let {
            PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", settings.optBoolean(
                SETTINGS_B_QUICKTRANSFER, false))
            PhotoSyncPrefs.setBoolPreference("pref_key_enable_logging", settings.optBoolean(
                SETTINGS_B_ENABLE_LOGGING, true))
            // The service is matched by title because that is what sharedPreferencesToJSON
            // exports. If no local service has that title, none of the quick transfer target
            // preferences are written and the current ones stay.
            var serviceTitle = settings.optString(SETTINGS_S_QUICKTRANSFER_SERVICE, "")
            var service = AppPreferences.serviceWithTitle(serviceTitle)
            service?.let {
                PhotoSyncPrefs.setStringPreference(
                    "pref_key_quick_transfer_service", it.id.toString()
                )
                // A missing id reads as -1. An id with no entry in configurationMap leaves the
                // configuration preference unchanged, while the name, system, base URL and MAC
                // below are still written.
                var configId = settings.optLong(SETTINGS_S_QUICKTRANSFER_CONFIGURATION, -1L)
                var newConfigId = configurationMap[configId]
                newConfigId?.let { it2 ->
                    PhotoSyncPrefs.setStringPreference(
                        "pref_key_quick_transfer_configuration", it2.toString()
                    )
                }
                PhotoSyncPrefs.setStringPreference(
                    "pref_key_quick_transfer_name", settings.optString(
                        SETTINGS_S_QUICKTRANSFER_NAME, "")
                )
                PhotoSyncPrefs.setStringPreference(
                    "pref_key_quick_transfer_system", settings.optString(
                        SETTINGS_S_QUICKTRANSFER_SYSTEM, "")
                )
                PhotoSyncPrefs.setStringPreference(
                    "pref_key_quick_transfer_baseurl", settings.optString(
                        SETTINGS_S_QUICKTRANSFER_BASEURL, "")
                )
                PhotoSyncPrefs.setStringPreference(
                    "pref_key_quick_transfer_mac", settings.optString(
                        SETTINGS_S_QUICKTRANSFER_MAC, "")
                )
            }
            PhotoSyncPrefs.setBoolPreference("pref_key_auto_transfer", settings.optBoolean(
                SETTINGS_B_AUTOTRANSFER, false))
            PhotoSyncPrefs.setIntPreference("pref_key_photosync_version", settings.optInt(
                I_LASTVERSION, 0))
            // The autotransfer is restored only if its service title exists on this device;
            // otherwise the existing autotransfer entries are left untouched.
            serviceTitle = settings.optString(SETTINGS_S_AUTOTRANSFER_SERVICE, "")
            service = AppPreferences.serviceWithTitle(serviceTitle)
            service?.let {
                val configId = settings.optLong(SETTINGS_S_AUTOTRANSFER_CONFIGURATION, -1L)
                val newConfigId = configurationMap[configId]
                // The backup's millisecond value replaces the fresh Date's time, so a missing
                // start date means the moment of restore.
                val dateValue = Date()
                dateValue.time = settings.optLong(SETTINGS_I_AUTOTRANSFER_STARTDATE, Date().time)
                // The box is cleared before the insert, so the restored autotransfer does not sit
                // beside entries that were already on the device.
                AppPreferences.autotransferBox.removeAll()
                // An unmapped configuration id is passed as an empty string. When keys are
                // missing, type defaults to 0, wait-for-wifi to true and connection to 1, and the
                // service id is the local id of the service matched by title.
                AppPreferences.addNewAutotransfer(
                    settings.optString(SETTINGS_S_AUTOTRANSFER_MAC, ""),
                    settings.optInt(SETTINGS_I_AUTOTRANSFER_TYPE, 0),
                    settings.optBoolean(SETTINGS_B_AUTOTRANSFER_WAIT_FOR_WIFI, true),
                    "",
                    dateValue,
                    it.id.toString(),
                    newConfigId?.toString() ?: "",
                    settings.optString(SETTINGS_S_AUTOTRANSFER_NAME, ""),
                    settings.optString(SETTINGS_S_AUTOTRANSFER_SYSTEM, ""),
                    settings.optString(SETTINGS_S_AUTOTRANSFER_BASEURL, ""),
                    settings.optString(SETTINGS_S_AUTOTRANSFER_ALBUM, ""),
                    settings.optString(SETTINGS_S_AUTOTRANSFER_CUSTOMPREFS, ""),
                    settings.optInt(SETTINGS_I_AUTOTRANSFER_CONNECTION, 1),
                    settings.optBoolean(SETTINGS_B_AUTOTRANSFER_USES_VPN, false)
                )
                // Trigger rows are attached to the autotransfer returned after the insert. A type
                // other than 1, 2 or 4, including the default 0, adds no triggers.
                AppPreferences.getAutotransfer()?.let { autotransfer ->
                    // 1 = wifi, 2 = location, 4 = daily schedule
                    when (settings.optInt(SETTINGS_I_AUTOTRANSFER_TYPE, 0)) {
                        1 -> {
                            // Each wifi element is read as a string, and empty SSIDs are skipped
                            // so no blank network is added.
                            val networks = settings.optJSONArray(SETTINGS_A_AUTOTRANSFER_WIFIS)
                            networks?.let { wifiArray ->
                                for (index2 in 0 until wifiArray.length()) {
                                    val ssid = wifiArray.optString(index2, "")
                                    if (ssid.isNotEmpty()) {
                                        PhotoSyncPrefs.addWifiNetworkToAutotransfer(ssid, autotransfer)
                                    }
                                }
                            }
                        }
                        2 -> {
                            // Each location is added through addLocationToAutotransfer in the
                            // order latitude, longitude, title and radius, matching how the export
                            // wrote them.
                            val locations = settings.optJSONArray(SETTINGS_A_AUTOTRANSFER_LOCATIONS)
                            locations?.let { locationArray ->
                                for (index2 in 0 until locationArray.length()) {
                                    val location = locationArray.optJSONObject(index2)
                                    // Elements that are not objects are skipped. Missing
                                    // coordinates or radius default to 0.0 and a missing title to
                                    // an empty string.
                                    location?.let {
                                        PhotoSyncPrefs.addLocationToAutotransfer(
                                            location.optDouble(SETTINGS_D_AUTOTRANSFER_LOCATION_LAT, 0.0),
                                            location.optDouble(SETTINGS_D_AUTOTRANSFER_LOCATION_LON, 0.0),
                                            location.optString(SETTINGS_S_AUTOTRANSFER_LOCATION_TITLE, ""),
                                            location.optDouble(SETTINGS_D_AUTOTRANSFER_LOCATION_RESOLUTION, 0.0),
                                            autotransfer
                                        )
                                    }
                                }
                            }
                        }
                        4 -> {
                            val daily = settings.optJSONArray(SETTINGS_A_AUTOTRANSFER_TIMES)
                            daily?.let {
                                for (index2 in 0 until daily.length()) {
                                    // Each schedule is filled from its JSON. Its id is then reset
                                    // to 0 and it is linked to the restored autotransfer, so the
                                    // schedule id and owner id from the source device are not
                                    // carried over.
                                    val schedule = Schedule()
                                    val item = daily.optJSONObject(index2)
                                    schedule.fromJSONObject(item)
                                    schedule.id = 0
                                    schedule.autotransferId = autotransfer.id
                                    schedule.save()
                                }
                            }
                        }
                    }
                }
            }
            // These display names are written only when the backup has a non-empty value, so an
            // empty or missing entry keeps the current name.
            if (settings.optString(SETTINGS_S_DISPLAY_CUSTOM_PHOTOS_NAME, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_custom_photos_name", settings.optString(
                    SETTINGS_S_DISPLAY_CUSTOM_PHOTOS_NAME, ""))
            }
            if (settings.optString(SETTINGS_S_DISPLAY_CUSTOM_VIDEOS_NAME, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_custom_videos_name", settings.optString(
                    SETTINGS_S_DISPLAY_CUSTOM_VIDEOS_NAME, ""))
            }
            if (settings.optString(SETTINGS_S_DISPLAY_CUSTOM_RAW_NAME, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_custom_raw_name", settings.optString(
                    SETTINGS_S_DISPLAY_CUSTOM_RAW_NAME, ""))
            }
            if (settings.optString(SETTINGS_S_DISPLAY_OPEN_AFTER_STARTUP_ALBUM, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_open_on_startup", settings.optString(
                    SETTINGS_S_DISPLAY_OPEN_AFTER_STARTUP_ALBUM, ""))
            }
            // These boolean display and notification flags are written unconditionally. A missing
            // key writes the default shown rather than keeping the current value.
            PhotoSyncPrefs.setBoolPreference("pref_key_open_default_album", settings.optBoolean(
                SETTINGS_B_DISPLAY_OPEN_DEFAULT_ALBUM, false))
            PhotoSyncPrefs.setBoolPreference("pref_key_smart_album_moments", settings.optBoolean(
                SETTINGS_B_DISPLAY_SMART_ALBUM_MOMENTS, true))
            PhotoSyncPrefs.setBoolPreference("pref_key_smart_album_new_files", settings.optBoolean(
                SETTINGS_B_DISPLAY_SMART_ALBUM_NEW_FILES, true))
            PhotoSyncPrefs.setBoolPreference("pref_key_smart_album_synced_files", settings.optBoolean(
                SETTINGS_B_DISPLAY_SMART_ALBUM_SYNCED_FILES, true))
            PhotoSyncPrefs.setBoolPreference("pref_key_smart_album_favorites", settings.optBoolean(
                SETTINGS_B_DISPLAY_SMART_ALBUM_FAVORITES, true))
            PhotoSyncPrefs.setBoolPreference("pref_key_smart_album_videos", settings.optBoolean(
                SETTINGS_B_DISPLAY_SMART_ALBUM_VIDEOS, true))
            PhotoSyncPrefs.setBoolPreference("pref_key_smart_album_raw_photos", settings.optBoolean(
                SETTINGS_B_DISPLAY_SMART_ALBUM_RAW_PHOTOS, true))
            PhotoSyncPrefs.setBoolPreference("pref_key_raw_support", settings.optBoolean(
                SETTINGS_B_DISPLAY_RAW_SUPPORT, false))
            // The notification channel preference keys are upper case. Export reads the same
            // spelling, so the two sides must change together.
            PhotoSyncPrefs.setBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_DEFAULT", settings.optBoolean(
                SETTINGS_B_DISPLAY_NOTIFICATION_CHANNEL_DEFAULT, true))
            PhotoSyncPrefs.setBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_SENT", settings.optBoolean(
                SETTINGS_B_DISPLAY_NOTIFICATION_CHANNEL_SENT, true))
            PhotoSyncPrefs.setBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_RECEIVED", settings.optBoolean(
                SETTINGS_B_DISPLAY_NOTIFICATION_CHANNEL_RECEIVED, true))
            PhotoSyncPrefs.setBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_AUTOTRANSFER", settings.optBoolean(
                SETTINGS_B_DISPLAY_NOTIFICATION_CHANNEL_AUTOTRANSFER, false))
            PhotoSyncPrefs.setBoolPreference("pref_key_raw_jpg_assets", settings.optBoolean(
                SETTINGS_B_DISPLAY_RAW_JPG_ASSETS, false))
            // Hidden albums are kept as one string, exported straight from the preference with
            // "[]" as its default.
            if (settings.optString(SETTINGS_S_HIDDEN_ALBUMS, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_hidden_albums", settings.optString(
                    SETTINGS_S_HIDDEN_ALBUMS, "[]"))
            }
            if (settings.optString(SETTINGS_S_DISPLAY_THEME, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_theme", settings.optString(
                    SETTINGS_S_DISPLAY_THEME, "theme_dark"))
            }
            // Sort order can come from two keys: a string name mapped to a number here, and the
            // integer that sharedPreferencesToJSON writes. The integer wins when present. For
            // example, "sort_order_name_desc" with no integer stores 6 twice, and adding
            // i_display_sort_order 11 stores 11. An unknown name maps to 4, and with neither key
            // present 4 is stored.
            var sortOrder = 4
            if (settings.optString(SETTINGS_S_DISPLAY_SORT_ORDER, "").isNotEmpty()) {
                val value = settings.optString(SETTINGS_S_DISPLAY_SORT_ORDER, "sort_order_date_desc")
                sortOrder = when(value) {
                    "sort_order_added_asc" -> 1
                    "sort_order_added_desc" -> 2
                    "sort_order_date_asc" -> 3
                    "sort_order_date_desc" -> 4
                    "sort_order_name_asc" -> 5
                    "sort_order_name_desc" -> 6
                    "sort_order_extension_asc" -> 7
                    "sort_order_extension_desc" -> 8
                    "sort_order_modified_asc" -> 11
                    "sort_order_modified_desc" -> 12
                    else -> 4
                }
                PhotoSyncPrefs.setIntPreference("pref_key_sort_order_value", sortOrder)
            }
            // This runs after the string mapping, so it overwrites whatever the mapping stored
            // whenever the integer key exists.
            PhotoSyncPrefs.setIntPreference("pref_key_sort_order_value", settings.optInt(
                SETTINGS_I_DISPLAY_SORT_ORDER, sortOrder))
            PhotoSyncPrefs.setStringPreference("pref_key_view_mode_tablet", settings.optString(
                SETTINGS_S_DISPLAY_VIEW_MODE_TABLET, "aspect"))
            PhotoSyncPrefs.setStringPreference("pref_key_view_mode_phone", settings.optString(
                SETTINGS_S_DISPLAY_VIEW_MODE_PHONE, "square"))
            if (settings.optString(SETTINGS_S_DISPLAY_VIEW_OPTIONS, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_view_options", settings.optString(
                    SETTINGS_S_DISPLAY_VIEW_OPTIONS, "grid_view"))
            }
            // The view filter integer defaults to 0. The folder show/hide type is written only
            // when the backup has a non-empty value.
            PhotoSyncPrefs.setIntPreference("pref_key_view_filter", settings.optInt(
                SETTINGS_I_DISPLAY_FILTER, 0))
            if (settings.optString(SETTINGS_S_SHOWHIDE_FOLDERTYPE, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_showhide_foldertype", settings.optString(
                    SETTINGS_S_SHOWHIDE_FOLDERTYPE, "showhide_folder_include"))
            }
            // The web sharing enabled and authentication flags are always written and default to
            // off.
            PhotoSyncPrefs.setBoolPreference("pref_key_web_sharing_enabled", settings.optBoolean(
                SETTINGS_B_WEB_SHARING_ENABLED, false))
            PhotoSyncPrefs.setBoolPreference("pref_key_web_sharing_authentication", settings.optBoolean(
                SETTINGS_B_WEB_SHARING_AUTHENTICATION, false))
            // Username and password are replaced only when the backup holds non-empty values, so a
            // backup without them keeps the current credentials.
            if (settings.optString(SETTINGS_S_WEB_SHARING_USERNAME, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_web_sharing_username", settings.optString(
                    SETTINGS_S_WEB_SHARING_USERNAME, ""))
            }
            if (settings.optString(SETTINGS_S_WEB_SHARING_PASSWORD, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_web_sharing_password", settings.optString(
                    SETTINGS_S_WEB_SHARING_PASSWORD, ""))
            }
            // The port defaults to 8080 when absent, the same default the export uses.
            PhotoSyncPrefs.setIntPreference("pref_key_web_sharing_port", settings.optInt(
                SETTINGS_I_WEB_SHARING_PORT, 8080))
            PhotoSyncPrefs.setBoolPreference("pref_key_web_selected_only", settings.optBoolean(
                SETTINGS_B_WEB_SHARING_SHOW_SELECTED_ONLY, false))
            // Expert flags are written unconditionally. Internal storage, background autotransfer
            // and keeping the web server active default to true, and the rest default to false.
            PhotoSyncPrefs.setBoolPreference("pref_key_keep_after_transfer", settings.optBoolean(
                SETTINGS_B_EXPERTSETTINGS_KEEP_SELECTIONS, false))
            PhotoSyncPrefs.setBoolPreference("pref_key_allow_import_overwrite", settings.optBoolean(
                SETTINGS_B_EXPERTSETTINGS_OVERWRITE_IMPORTS, false))
            PhotoSyncPrefs.setBoolPreference("PREF_KEY_DELETE_USE_TRASH", settings.optBoolean(
                SETTINGS_B_EXPERTSETTINGS_DELETE_USE_TRASH, false))
            PhotoSyncPrefs.setBoolPreference("pref_key_default_mountpoint_internal", settings.optBoolean(
                SETTINGS_B_EXPERTSETTINGS_STORAGE_INTERNAL, true))
            PhotoSyncPrefs.setBoolPreference("PREF_KEY_AUTOTRANSFER_BACKGROUND", settings.optBoolean(
                SETTINGS_B_EXPERTSETTINGS_AUTOTRANSFER_BACKGROUND, true))
            PhotoSyncPrefs.setBoolPreference("PREF_KEY_CREATE_THUMBNAILS_IN_BACKGROUND", settings.optBoolean(
                SETTINGS_B_EXPERTSETTINGS_CREATE_THUMBNAILS_IN_BACKGROUND, false))
            PhotoSyncPrefs.setBoolPreference("PREF_KEY_IGNORE_WIFI_CHECK", settings.optBoolean(
                SETTINGS_B_EXPERTSETTINGS_IGNORE_WIFI_CHECK, false))
            PhotoSyncPrefs.setBoolPreference("PREF_KEY_KEEP_WEBSERVER_ACTIVE", settings.optBoolean(
                SETTINGS_B_EXPERTSETTINGS_KEEP_WEBSERVER_ACTIVE, true))
            // WOL delay stays a string preference. Any string from the backup is stored as is,
            // without a numeric check.
            PhotoSyncPrefs.setStringPreference("pref_key_wol_delay", settings.optString(
                SETTINGS_S_EXPERTSETTINGS_WOL_DELAY, "0"))
            // Storage directory and mount point paths are written only when non-empty, so a backup
            // without them keeps this device's paths.
            if (settings.optString(SETTINGS_S_PREF_STORAGE_DIRECTORY, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_storage_dir", settings.optString(
                    SETTINGS_S_PREF_STORAGE_DIRECTORY, ""))
            }
            if (settings.optString(SETTINGS_S_EXPERTSETTINGS_MOUNTPOINT_INTERNAL, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_internal_mountpoint", settings.optString(
                    SETTINGS_S_EXPERTSETTINGS_MOUNTPOINT_INTERNAL, ""))
            }
            if (settings.optString(SETTINGS_S_EXPERTSETTINGS_MOUNTPOINT_EXTERNAL, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_external_mountpoint", settings.optString(
                    SETTINGS_S_EXPERTSETTINGS_MOUNTPOINT_EXTERNAL, ""))
            }
            // The log level is replaced only when present and non-empty.
            if (settings.optString(SETTINGS_S_SERVICE_LOG_LEVEL, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("pref_key_log_level", settings.optString(
                    SETTINGS_S_SERVICE_LOG_LEVEL, "level_error"))
            }
            // Help and start-counter state is restored too. Defaults are quick start off,
            // what's-new 0 and counter 1.
            PhotoSyncPrefs.setBoolPreference("pref_key_quick_start_help", settings.optBoolean(
                SETTINGS_B_SHOW_QUICK_START, false))
            PhotoSyncPrefs.setIntPreference("pref_key_whats_new_help", settings.optInt(
                SETTINGS_I_SHOW_WHATS_NEW, 0))
            PhotoSyncPrefs.setIntPreference("start_counter", settings.optInt(
                SETTINGS_I_START_COUNTER, 1))
            if (settings.optString(S_ONEDRIVE_LOGIN_TYPE, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("login_type", settings.optString(
                    S_ONEDRIVE_LOGIN_TYPE, ""))
            }
            if (settings.optString(S_ONEDRIVE_LOGIN_NAME, "").isNotEmpty()) {
                PhotoSyncPrefs.setStringPreference("login_name", settings.optString(
                    S_ONEDRIVE_LOGIN_NAME, ""))
            }
            // The UUID is read here and compared at the end to decide whether sent and received
            // history is restored.
            val uuid = settings.optString(SETTINGS_S_PHOTOSYNC_UUID, "")
            val customFilenames = settings.optJSONArray(SETTINGS_A_CUSTOM_FILENAMES)
            // A present array, even an empty one, deletes all custom filenames first. Entries
            // without a filename are dropped, and each new row is created with id 0 plus the title
            // and template.
            customFilenames?.let { jsonArray ->
                AppPreferences.deleteAllCustomFilenames()
                val length = jsonArray.length()
                for (index2 in 0 until length) {
                    val filenameObject = jsonArray.optJSONObject(index2)
                    filenameObject?.let {
                        val title = filenameObject.optString(SETTINGS_S_CUSTOM_FILENAME_TITLE, "")
                        val newFilename = filenameObject.optString(SETTINGS_S_CUSTOM_FILENAME, "")
                        if (newFilename.isNotEmpty()) {
                            val customFilename = CustomFilename(0, title, newFilename)
                            customFilename.save()
                        }
                    }
                }
            }
            val subDirectories = settings.optJSONArray(SETTINGS_A_CUSTOM_SUBDIRECTORIES)
            // Subfolders follow the same rule as filenames: a present array clears them all, and
            // only entries with a non-empty directory are saved.
            subDirectories?.let { jsonArray ->
                AppPreferences.deleteAllCustomSubfolders()
                val length = jsonArray.length()
                for (index2 in 0 until length) {
                    val subDirectoryObject = jsonArray.optJSONObject(index2)
                    subDirectoryObject?.let {
                        val title = subDirectoryObject.optString(SETTINGS_S_CUSTOM_SUBDIRECTORY_TITLE, "")
                        val directory = subDirectoryObject.optString(SETTINGS_S_CUSTOM_SUBDIRECTORY, "")
                        if (directory.isNotEmpty()) {
                            val customSubfolder = CustomSubfolder(0, title, directory)
                            customSubfolder.save()
                        }
                    }
                }
            }
            // Each metadata placeholder falls back to its translated resource string when the
            // backup lacks the key, so a restore can reset a customised text to the default.
            PhotoSyncPrefs.metadataUnknownModel = settings.optString(SETTINGS_S_METADATA_UNKNOWN_MODEL, resourceTranslation(R.string.metadata_unknown_model))
            PhotoSyncPrefs.metadataUnknownMake = settings.optString(SETTINGS_S_METADATA_UNKNOWN_MAKE, resourceTranslation(R.string.metadata_unknown_make))
            PhotoSyncPrefs.metadataUnknownISO = settings.optString(SETTINGS_S_METADATA_UNKNOWN_ISO, resourceTranslation(R.string.metadata_unknown_iso))
            PhotoSyncPrefs.metadataUnknownShutterSpeed = settings.optString(SETTINGS_S_METADATA_UNKNOWN_SHUTTER_SPEED, resourceTranslation(R.string.metadata_unknown_shutter_speed))
            PhotoSyncPrefs.metadataUnknownFNumber = settings.optString(SETTINGS_S_METADATA_UNKNOWN_APERTURE, resourceTranslation(R.string.metadata_unknown_aperture))
            PhotoSyncPrefs.metadataUnknownFocalLength = settings.optString(SETTINGS_S_METADATA_UNKNOWN_FOCAL_LENGTH, resourceTranslation(R.string.metadata_unknown_focal_length))
            PhotoSyncPrefs.metadataUnknownFocalLength35 = settings.optString(SETTINGS_S_METADATA_UNKNOWN_FOCAL_LENGTH_35, resourceTranslation(R.string.metadata_unknown_focal_length_35))
            PhotoSyncPrefs.metadataUnknownLensModel = settings.optString(SETTINGS_S_METADATA_UNKNOWN_LENS_MODEL, resourceTranslation(R.string.metadata_unknown_lens_model))
            PhotoSyncPrefs.metadataUnknownCopyright = settings.optString(SETTINGS_S_METADATA_UNKNOWN_COPYRIGHT, resourceTranslation(R.string.metadata_unknown_copyright))
            PhotoSyncPrefs.metadataUnknownCaption = settings.optString(SETTINGS_S_METADATA_UNKNOWN_CAPTION, resourceTranslation(R.string.metadata_unknown_caption))
            PhotoSyncPrefs.metadataUnknownRating = settings.optString(SETTINGS_S_METADATA_UNKNOWN_RATING, resourceTranslation(R.string.metadata_unknown_rating))
            val manualDevices = settings.optJSONArray(SETTINGS_A_MANUAL_DEVICES)
            // A present array deletes all manual devices first. Every object element is then saved
            // as a new device, with no check for an empty address or name.
            manualDevices?.let {
                AppPreferences.deleteAllManualDevices()
                for (index2 in 0 until it.length()) {
                    val manualDeviceObject = it.optJSONObject(index2)
                    manualDeviceObject?.let {
                        val address = manualDeviceObject.optString(S_SERVICE_DEVICE_ADDRESS, "")
                        val name = manualDeviceObject.optString(S_SERVICE_DEVICE_NAME, "")
                        val type = manualDeviceObject.optString(S_SERVICE_DEVICE_TYPE, "")
                        val system = manualDeviceObject.optString(S_SERVICE_DEVICE_SYSTEM, "")
                        // The port default matches the web sharing default port used elsewhere in
                        // this file.
                        val port = manualDeviceObject.optInt(I_SERVICE_DEVICE_PORT, 8080)
                        val manualDevice = ManualDevice(
                            0,
                            name,
                            system,
                            type,
                            address,
                            port
                        )
                        manualDevice.save()
                    }
                }
            }
            // sent and received history is only restored on the device that created the backup
            if (uuid == PhotoSyncPrefs.uuid.toString()) {
                // Sent history is cleared before its array is read, so a matching backup without a
                // sent array still empties the sent history.
                AppPreferences.deleteAllSentEntries()
                val sent = settings.optJSONArray(SETTINGS_A_SENT)
                sent?.let {
                    val length = it.length()
                    for (index2 in 0 until length) {
                        val sentObject = it.optJSONObject(index2)
                        sentObject?.let {
                            // The configuration id is mapped to the id restoreServices created,
                            // and unknown ids become 0. For example, an entry with configuration
                            // "17" is stored with 42 when restoreServices saved configuration 17
                            // as 42.
                            val newConfigId = configurationMap[sentObject.optLong(S_SENT_CONFIGURATION, -1L)] ?: 0L
                            // The identifier was exported as a string, and optLong parses it, with
                            // -1 when missing. A missing time means now, and a missing modified
                            // value becomes Date(0).
                            val identifier = sentObject.optLong(S_SENT_IDENTIFIER, -1)
                            val time = sentObject.optLong(I_SENT_TIME, Date().time)
                            val filepath = sentObject.optString(S_SENT_FILEPATH, "")
                            val filesize = sentObject.optLong(I_SENT_FILESIZE, 0L)
                            val modified = sentObject.optLong(I_SENT_MODIFIED, 0L)
                            val delete = sentObject.optBoolean(B_SENT_DELETE, false)
                            val sent = Sent(
                                0,
                                identifier,
                                filepath,
                                filesize,
                                Date(time),
                                newConfigId,
                                Date(modified),
                                delete
                            )
                            sent.save()
                        }
                    }
                }
                val received = settings.optJSONArray(SETTINGS_A_RECEIVED)
                received?.let {
                    val length = it.length()
                    for (index2 in 0 until length) {
                        val receivedObject = it.optJSONObject(index2)
                        receivedObject?.let {
                            // Same mapping as for sent entries, but the result is turned into a
                            // string, so an unknown configuration is stored as "0".
                            val newConfigId = (configurationMap[receivedObject.optLong(S_RECEIVED_CONFIGURATION, -1L)] ?: 0L).toString()
                            val identifier = receivedObject.optString(S_RECEIVED_IDENTIFIER, "")
                            val time = receivedObject.optLong(I_RECEIVED_TIME, Date().time)
                            val filesize = receivedObject.optLong(I_RECEIVED_FILESIZE, 0L)
                            val received2 = Received(
                                0,
                                identifier,
                                newConfigId,
                                filesize,
                                Date(time)
                            )
                            received2.save()
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the flat settings object that restoreSettings reads back, from preferences, the
     * autotransfer entity and database lists. Services are referenced by title and configurations
     * by their local id, which restoreServices later remaps. It returns null only on
     * OutOfMemoryError. On JSONException the error is logged and the partly filled object is
     * returned.
     */
    fun sharedPreferencesToJSON(): JSONObject? {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(SETTINGS_B_QUICKTRANSFER, PhotoSyncPrefs.getBoolPreference("pref_key_quick_transfer", false))
            jsonObject.put(SETTINGS_B_ENABLE_LOGGING, PhotoSyncPrefs.getBoolPreference("pref_key_enable_logging", true))
            // Both ids start at -1, so a missing or non-numeric preference still gives a value to
            // look up.
            var serviceId: Long = -1
            var quickId: Long = -1
            try {
                quickId = PhotoSyncPrefs.getStringPreference("pref_key_quick_transfer_service", "-1").toLong()
            } catch (ignored: NumberFormatException) {
            }

            // Quick transfer fields are exported only when the stored service id resolves to a
            // service. Its title is written instead of the id because restore matches services by
            // title.
            val service = AppPreferences.serviceWithId(quickId)
            service?.let {
                jsonObject.put(SETTINGS_S_QUICKTRANSFER_SERVICE, service.title)
                jsonObject.put(SETTINGS_S_QUICKTRANSFER_CONFIGURATION, PhotoSyncPrefs.getStringPreference("pref_key_quick_transfer_configuration", "-1"))
                jsonObject.put(SETTINGS_S_QUICKTRANSFER_NAME, PhotoSyncPrefs.getStringPreference("pref_key_quick_transfer_name", ""))
                jsonObject.put(SETTINGS_S_QUICKTRANSFER_SYSTEM, PhotoSyncPrefs.getStringPreference("pref_key_quick_transfer_system", ""))
                jsonObject.put(SETTINGS_S_QUICKTRANSFER_BASEURL, PhotoSyncPrefs.getStringPreference("pref_key_quick_transfer_baseurl", ""))
                jsonObject.put(SETTINGS_S_QUICKTRANSFER_MAC, PhotoSyncPrefs.getStringPreference("pref_key_quick_transfer_mac", ""))
            }
            jsonObject.put(SETTINGS_B_AUTOTRANSFER, PhotoSyncPrefs.getBoolPreference("pref_key_auto_transfer", false))
            jsonObject.put(I_LASTVERSION, PhotoSyncPrefs.lastOpenedPhotoSyncVersion)
            // Autotransfer data is exported only when its target is a non-empty string that
            // resolves to a service. A non-numeric target is looked up as -1.
            val autotransfer = AppPreferences.getAutotransfer()
            autotransfer?.let {
                // The target string holds the service id, and targetConfiguration holds the
                // configuration id that restoreSettings later maps through configurationMap.
                if (autotransfer.target.isNotEmpty()) {
                    serviceId = try {
                        autotransfer.target.toLong()
                    } catch (ignored: NumberFormatException) {
                        -1
                    }
                    val service2 = AppPreferences.serviceWithId(serviceId)
                    service2?.let {
                        jsonObject.put(SETTINGS_S_AUTOTRANSFER_SERVICE, service2.title)
                        jsonObject.put(SETTINGS_S_AUTOTRANSFER_CONFIGURATION, autotransfer.targetConfiguration)
                        jsonObject.put(SETTINGS_S_AUTOTRANSFER_NAME, autotransfer.targetName)
                        jsonObject.put(SETTINGS_S_AUTOTRANSFER_SYSTEM, autotransfer.targetSystem)
                        jsonObject.put(SETTINGS_S_AUTOTRANSFER_BASEURL, autotransfer.targetBaseUrl)
                        // The autotransfer title is stored under the MAC key, which is the value
                        // restoreSettings passes back as the first argument of addNewAutotransfer.
                        jsonObject.put(SETTINGS_S_AUTOTRANSFER_MAC, autotransfer.title)
                        jsonObject.put(SETTINGS_B_AUTOTRANSFER_WAIT_FOR_WIFI, autotransfer.waitForWifi)
                        jsonObject.put(SETTINGS_S_AUTOTRANSFER_ALBUM, autotransfer.defaultAlbum)
                        jsonObject.put(SETTINGS_I_AUTOTRANSFER_STARTDATE, autotransfer.startDate.time)
                        jsonObject.put(SETTINGS_I_AUTOTRANSFER_TYPE, autotransfer.transfertype)
                        jsonObject.put(SETTINGS_S_AUTOTRANSFER_CUSTOMPREFS, autotransfer.customPrefs)
                        jsonObject.put(SETTINGS_I_AUTOTRANSFER_CONNECTION, autotransfer.connection)
                        jsonObject.put(SETTINGS_I_AUTOTRANSFER_CONNECTION, autotransfer.connection)

                        // 1 = wifi, 2 = location, 4 = daily schedule
                        when (autotransfer.transfertype) {
                            2 -> {
                                val locations = JSONArray()
                                for (location in AppPreferences.getLocations()) {
                                    // Destructuring skips the first component and takes latitude,
                                    // longitude, accuracy and title in that order. The accuracy
                                    // goes out under the resolution key.
                                    val (_, lat, lon, accuracy, title) = location
                                    val locationObject = JSONObject()
                                    locationObject.put(SETTINGS_D_AUTOTRANSFER_LOCATION_LAT, lat)
                                    locationObject.put(SETTINGS_D_AUTOTRANSFER_LOCATION_LON, lon)
                                    locationObject.put(SETTINGS_D_AUTOTRANSFER_LOCATION_RESOLUTION, accuracy)
                                    locationObject.put(SETTINGS_S_AUTOTRANSFER_LOCATION_TITLE, title)
                                    locations.put(locationObject)
                                }
                                jsonObject.put(SETTINGS_A_AUTOTRANSFER_LOCATIONS, locations)
                            }
                            1 -> {
                                val wifis = JSONArray()
                                // Each network is put into the array as a plain string, which
                                // restoreSettings reads back with optString.
                                for (wifi in autotransfer.getWifiNetworksForWifiAutotransfer()) {
                                    wifis.put(wifi)
                                }
                                jsonObject.put(SETTINGS_A_AUTOTRANSFER_WIFIS, wifis)
                            }
                            4 -> {
                                val times = JSONArray()
                                // Schedules are serialized through Schedule.toJSONObject, and
                                // restoreSettings rebuilds them with fromJSONObject.
                                for (schedule in PhotoSyncPrefs.getSchedulesForAutotransfer(autotransfer)) {
                                    times.put(schedule.toJSONObject())
                                }
                                jsonObject.put(SETTINGS_A_AUTOTRANSFER_TIMES, times)
                            }
                        }
                    }
                }
            }
            // Custom album names come from PhotoSyncPrefs properties rather than raw preference
            // reads, and they are exported even when empty. restoreSettings skips empty ones.
            jsonObject.put(SETTINGS_S_DISPLAY_CUSTOM_PHOTOS_NAME, PhotoSyncPrefs.customPhotosName)
            jsonObject.put(SETTINGS_S_DISPLAY_CUSTOM_VIDEOS_NAME, PhotoSyncPrefs.customVideosName)
            jsonObject.put(SETTINGS_S_DISPLAY_CUSTOM_RAW_NAME, PhotoSyncPrefs.customRAWName)
            jsonObject.put(SETTINGS_S_DISPLAY_OPEN_AFTER_STARTUP_ALBUM, PhotoSyncPrefs.getStringPreference("pref_key_open_on_startup", ""))
            jsonObject.put(SETTINGS_B_DISPLAY_OPEN_DEFAULT_ALBUM, PhotoSyncPrefs.getBoolPreference("pref_key_open_default_album", false))
            jsonObject.put(SETTINGS_B_DISPLAY_SMART_ALBUM_MOMENTS, PhotoSyncPrefs.getBoolPreference(
                "pref_key_smart_album_moments", true))
            jsonObject.put(SETTINGS_B_DISPLAY_SMART_ALBUM_NEW_FILES, PhotoSyncPrefs.getBoolPreference(
                "pref_key_smart_album_new_files", true))
            jsonObject.put(SETTINGS_B_DISPLAY_SMART_ALBUM_SYNCED_FILES, PhotoSyncPrefs.getBoolPreference(
                "pref_key_smart_album_synced_files", true))
            jsonObject.put(SETTINGS_B_DISPLAY_SMART_ALBUM_FAVORITES, PhotoSyncPrefs.getBoolPreference(
                "pref_key_smart_album_favorites", true))
            jsonObject.put(SETTINGS_B_DISPLAY_SMART_ALBUM_VIDEOS, PhotoSyncPrefs.getBoolPreference(
                "pref_key_smart_album_videos", true))
            jsonObject.put(SETTINGS_B_DISPLAY_SMART_ALBUM_RAW_PHOTOS, PhotoSyncPrefs.getBoolPreference(
                "pref_key_smart_album_raw_photos", true))
            jsonObject.put(SETTINGS_B_DISPLAY_RAW_SUPPORT, PhotoSyncPrefs.getBoolPreference(
                "pref_key_raw_support", false))
            jsonObject.put(SETTINGS_B_DISPLAY_NOTIFICATION_CHANNEL_DEFAULT, PhotoSyncPrefs.getBoolPreference(
                "PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_DEFAULT", true))
            jsonObject.put(SETTINGS_B_DISPLAY_NOTIFICATION_CHANNEL_SENT, PhotoSyncPrefs.getBoolPreference(
                "PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_SENT", true))
            jsonObject.put(SETTINGS_B_DISPLAY_NOTIFICATION_CHANNEL_RECEIVED, PhotoSyncPrefs.getBoolPreference(
                "PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_RECEIVED", true))
            jsonObject.put(SETTINGS_B_DISPLAY_NOTIFICATION_CHANNEL_AUTOTRANSFER, PhotoSyncPrefs.getBoolPreference(
                "PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_AUTOTRANSFER", false))
            jsonObject.put(SETTINGS_B_DISPLAY_RAW_JPG_ASSETS, PhotoSyncPrefs.getBoolPreference(
                "pref_key_raw_jpg_assets", false))
            // The remaining display values use the same keys and defaults as restoreSettings, so a
            // value that was never set exports its default.
            jsonObject.put(SETTINGS_S_HIDDEN_ALBUMS, PhotoSyncPrefs.getStringPreference("pref_key_hidden_albums", "[]"))
            jsonObject.put(SETTINGS_S_DISPLAY_THEME, PhotoSyncPrefs.getStringPreference("pref_key_theme", "theme_dark"))
            // Only the integer sort order is exported. restoreSettings prefers it over the string
            // form.
            jsonObject.put(SETTINGS_I_DISPLAY_SORT_ORDER, PhotoSyncPrefs.getIntPreference("pref_key_sort_order_value", 4))
            jsonObject.put(SETTINGS_S_DISPLAY_VIEW_OPTIONS, PhotoSyncPrefs.getStringPreference("pref_key_view_options", "grid_view"))
            jsonObject.put(SETTINGS_S_DISPLAY_VIEW_MODE_PHONE, PhotoSyncPrefs.getStringPreference("pref_key_view_mode_phone", "square"))
            jsonObject.put(SETTINGS_S_DISPLAY_VIEW_MODE_TABLET, PhotoSyncPrefs.getStringPreference("pref_key_view_mode_tablet", "aspect"))
            jsonObject.put(SETTINGS_I_DISPLAY_FILTER, PhotoSyncPrefs.getIntPreference("pref_key_view_filter", 0))
            jsonObject.put(SETTINGS_S_SHOWHIDE_FOLDERTYPE, PhotoSyncPrefs.getStringPreference("pref_key_showhide_foldertype", "showhide_folder_include"))
            jsonObject.put(SETTINGS_B_WEB_SHARING_ENABLED, PhotoSyncPrefs.getBoolPreference("pref_key_web_sharing_enabled", false))
            jsonObject.put(SETTINGS_B_WEB_SHARING_AUTHENTICATION, PhotoSyncPrefs.getBoolPreference("pref_key_web_sharing_authentication", false))
            jsonObject.put(SETTINGS_S_WEB_SHARING_USERNAME, PhotoSyncPrefs.getStringPreference("pref_key_web_sharing_username", ""))
            jsonObject.put(SETTINGS_S_WEB_SHARING_PASSWORD, PhotoSyncPrefs.getStringPreference("pref_key_web_sharing_password", ""))
            jsonObject.put(SETTINGS_I_WEB_SHARING_PORT, PhotoSyncPrefs.getIntPreference("pref_key_web_sharing_port", 8080))
            jsonObject.put(SETTINGS_B_WEB_SHARING_SHOW_SELECTED_ONLY, PhotoSyncPrefs.getBoolPreference("pref_key_web_selected_only", false))
            jsonObject.put(SETTINGS_B_EXPERTSETTINGS_KEEP_SELECTIONS, PhotoSyncPrefs.getBoolPreference("pref_key_keep_after_transfer", false))
            jsonObject.put(SETTINGS_B_EXPERTSETTINGS_OVERWRITE_IMPORTS, PhotoSyncPrefs.getBoolPreference("pref_key_allow_import_overwrite", false))
            jsonObject.put(SETTINGS_B_EXPERTSETTINGS_DELETE_USE_TRASH, PhotoSyncPrefs.getBoolPreference("PREF_KEY_DELETE_USE_TRASH", false))
            jsonObject.put(SETTINGS_B_EXPERTSETTINGS_STORAGE_INTERNAL, PhotoSyncPrefs.getBoolPreference("pref_key_default_mountpoint_internal", true))
            jsonObject.put(SETTINGS_B_EXPERTSETTINGS_AUTOTRANSFER_BACKGROUND, PhotoSyncPrefs.getBoolPreference("PREF_KEY_AUTOTRANSFER_BACKGROUND", true))
            jsonObject.put(SETTINGS_B_EXPERTSETTINGS_CREATE_THUMBNAILS_IN_BACKGROUND, PhotoSyncPrefs.getBoolPreference("PREF_KEY_CREATE_THUMBNAILS_IN_BACKGROUND", false))
            jsonObject.put(SETTINGS_B_EXPERTSETTINGS_IGNORE_WIFI_CHECK, PhotoSyncPrefs.getBoolPreference("PREF_KEY_IGNORE_WIFI_CHECK", false))
            jsonObject.put(SETTINGS_B_EXPERTSETTINGS_KEEP_WEBSERVER_ACTIVE, PhotoSyncPrefs.getBoolPreference("PREF_KEY_KEEP_WEBSERVER_ACTIVE", true))
            jsonObject.put(SETTINGS_S_EXPERTSETTINGS_WOL_DELAY, PhotoSyncPrefs.getStringPreference("pref_key_wol_delay", "0"))
            jsonObject.put(SETTINGS_S_PREF_STORAGE_DIRECTORY, PhotoSyncPrefs.getStringPreference("pref_storage_dir", ""))
            jsonObject.put(SETTINGS_S_EXPERTSETTINGS_MOUNTPOINT_INTERNAL, PhotoSyncPrefs.getStringPreference("pref_key_internal_mountpoint", ""))
            jsonObject.put(SETTINGS_S_EXPERTSETTINGS_MOUNTPOINT_EXTERNAL, PhotoSyncPrefs.getStringPreference("pref_key_external_mountpoint", ""))
            jsonObject.put(SETTINGS_B_SERVICE_ENABLE_LOGGING, true)
            jsonObject.put(SETTINGS_S_SERVICE_LOG_LEVEL, PhotoSyncPrefs.getStringPreference("pref_key_log_level", "level_error"))
            jsonObject.put(SETTINGS_B_SHOW_QUICK_START, PhotoSyncPrefs.getBoolPreference("pref_key_quick_start_help", false))
            jsonObject.put(SETTINGS_I_SHOW_WHATS_NEW, PhotoSyncPrefs.getIntPreference("pref_key_whats_new_help", 0))
            jsonObject.put(SETTINGS_I_START_COUNTER, PhotoSyncPrefs.getIntPreference("start_counter", 1))
            // Exports the stored photosync_uuid preference, falling back to PhotoSyncPrefs.uuid.
            // restoreSettings compares this value with PhotoSyncPrefs.uuid to decide whether
            // history is restored.
            jsonObject.put(SETTINGS_S_PHOTOSYNC_UUID, PhotoSyncPrefs.getStringPreference("photosync_uuid", PhotoSyncPrefs.uuid.toString()))
            jsonObject.put(S_ONEDRIVE_LOGIN_TYPE, PhotoSyncPrefs.getStringPreference("login_type", ""))
            jsonObject.put(S_ONEDRIVE_LOGIN_NAME, PhotoSyncPrefs.getStringPreference("login_name", ""))
            val customFilenames = JSONArray()
            // component2 and component3 are the title and the template, the same order the
            // CustomFilename constructor takes on restore.
            for (customFilename in AppPreferences.getCustomFilenames()) {
                val `title` = customFilename.component2()
                val `filename` = customFilename.component3()
                val customFilenameObject = JSONObject()
                customFilenameObject.put(SETTINGS_S_CUSTOM_FILENAME, `filename`)
                customFilenameObject.put(SETTINGS_S_CUSTOM_FILENAME_TITLE, `title`)
                customFilenames.put(customFilenameObject)
            }
            jsonObject.put(SETTINGS_A_CUSTOM_FILENAMES, customFilenames)
            val subdirectories = JSONArray()
            // The same title/value layout is used for subfolders. The loop variable name does not
            // change which repository is read.
            for (customFilename in AppPreferences.getCustomSubfolders()) {
                val `title` = customFilename.component2()
                val `subfolder` = customFilename.component3()
                val subdirectoryObject = JSONObject()
                subdirectoryObject.put(SETTINGS_S_CUSTOM_SUBDIRECTORY, `subfolder`)
                subdirectoryObject.put(SETTINGS_S_CUSTOM_SUBDIRECTORY_TITLE, `title`)
                subdirectories.put(subdirectoryObject)
            }
            jsonObject.put(SETTINGS_A_CUSTOM_SUBDIRECTORIES, subdirectories)
            jsonObject.put(SETTINGS_S_METADATA_UNKNOWN_MODEL, PhotoSyncPrefs.metadataUnknownModel)
            jsonObject.put(SETTINGS_S_METADATA_UNKNOWN_MAKE, PhotoSyncPrefs.metadataUnknownMake)
            jsonObject.put(SETTINGS_S_METADATA_UNKNOWN_ISO, PhotoSyncPrefs.metadataUnknownISO)
            jsonObject.put(SETTINGS_S_METADATA_UNKNOWN_SHUTTER_SPEED, PhotoSyncPrefs.metadataUnknownShutterSpeed)
            jsonObject.put(SETTINGS_S_METADATA_UNKNOWN_APERTURE, PhotoSyncPrefs.metadataUnknownFNumber)
            jsonObject.put(SETTINGS_S_METADATA_UNKNOWN_FOCAL_LENGTH, PhotoSyncPrefs.metadataUnknownFocalLength)
            jsonObject.put(SETTINGS_S_METADATA_UNKNOWN_FOCAL_LENGTH_35, PhotoSyncPrefs.metadataUnknownFocalLength35)
            jsonObject.put(SETTINGS_S_METADATA_UNKNOWN_LENS_MODEL, PhotoSyncPrefs.metadataUnknownLensModel)
            jsonObject.put(SETTINGS_S_METADATA_UNKNOWN_COPYRIGHT, PhotoSyncPrefs.metadataUnknownCopyright)
            jsonObject.put(SETTINGS_S_METADATA_UNKNOWN_CAPTION, PhotoSyncPrefs.metadataUnknownCaption)
            jsonObject.put(SETTINGS_S_METADATA_UNKNOWN_RATING, PhotoSyncPrefs.metadataUnknownRating)
            val manualDevices = JSONArray()
            // Components 2 to 6 are name, system, type, address and port, matching the order of
            // the ManualDevice constructor used by restoreSettings.
            for (manualDevice in AppPreferences.manualDevices) {
                val `name` = manualDevice.component2()
                val `system` = manualDevice.component3()
                val `type` = manualDevice.component4()
                val `address` = manualDevice.component5()
                val `port` = manualDevice.component6()
                val manualDeviceObject = JSONObject()
                manualDeviceObject.put(S_SERVICE_DEVICE_ADDRESS, `address`)
                manualDeviceObject.put(S_SERVICE_DEVICE_NAME, `name`)
                manualDeviceObject.put(S_SERVICE_DEVICE_TYPE, `type`)
                manualDeviceObject.put(S_SERVICE_DEVICE_SYSTEM, `system`)
                manualDeviceObject.put(I_SERVICE_DEVICE_PORT, `port`)
                manualDevices.put(manualDeviceObject)
            }
            jsonObject.put(SETTINGS_A_MANUAL_DEVICES, manualDevices)
            val sentEntries = JSONArray()
            // Sent components 2 to 8 follow the order of the Sent constructor. Configuration and
            // identifier go out as strings, and dates as epoch milliseconds.
            for (sent in AppPreferences.getAllSent()) {
                val `identifier` = sent.component2()
                val `filepath` = sent.component3()
                val `filesize` = sent.component4()
                val `transferDate` = sent.component5()
                val `config` = sent.component6()
                val `modified` = sent.component7()
                val `delete` = sent.component8()
                val sentObject = JSONObject()
                sentObject.put(S_SENT_CONFIGURATION, `config`.toString())
                sentObject.put(S_SENT_IDENTIFIER, `identifier`.toString())
                sentObject.put(I_SENT_TIME, `transferDate`.time)
                sentObject.put(I_SENT_MODIFIED, `modified`.time)
                sentObject.put(S_SENT_FILEPATH, `filepath`)
                sentObject.put(I_SENT_FILESIZE, `filesize`)
                sentObject.put(B_SENT_DELETE, `delete`)
                sentEntries.put(sentObject)
            }
            jsonObject.put(SETTINGS_A_SENT, sentEntries)
            val receivedEntries = JSONArray()
            // Received components 2 to 5 are identifier, configuration, file size and date, the
            // order restoreSettings passes to the Received constructor.
            for (received in AppPreferences.getAllReceived()) {
                val `identifier` = received.component2()
                val `config` = received.component3()
                val `filesize` = received.component4()
                val `transferDate` = received.component5()
                val receivedObject = JSONObject()
                receivedObject.put(S_RECEIVED_CONFIGURATION, `config`)
                receivedObject.put(S_RECEIVED_IDENTIFIER, `identifier`)
                receivedObject.put(I_RECEIVED_TIME, `transferDate`.time)
                receivedObject.put(I_RECEIVED_FILESIZE, `filesize`)
                receivedEntries.put(receivedObject)
            }
            jsonObject.put(SETTINGS_A_RECEIVED, receivedEntries)

            // The complete object is returned from inside the try block. The return at the end is
            // reached only after a JSONException.
            return jsonObject
        } catch (e: JSONException) {
            // This path only logs the error. Control then falls through to the final return with
            // whatever keys were put before the failure.
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, ""))
        } catch (e: OutOfMemoryError) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getErrorMessage(e, ""))
            // An OutOfMemoryError, for example from very large history lists, yields null instead
            // of a partial object.
            return null
        }
        return jsonObject
    }

    /**
     * Serializes one service configuration into the object that restoreServices reads. The local
     * id goes under SERVICE_S_ID so the restore can map it to the new id. Some values come from
     * per-configuration preferences rather than fields, and allow-overwrite and modification date
     * method fall back to the global preference. A JSONException only prints a stack trace, and
     * the object built so far is returned.
     */
    fun toJSON(config: ServiceConfiguration): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(SERVICE_S_ID, config.id.toString())

            jsonObject.put(CONFIG_S_IDENTIFIER, config.configurationIdentifier)
            jsonObject.put(CONFIG_I_SEQUENCE, config.sequence)
            jsonObject.put(CONFIG_B_ISCONFIGURED, config.isConfigured)
            jsonObject.put(CONFIG_S_TARGETFOLDER, config.targetFolder)
            jsonObject.put(CONFIG_S_SUBDIRECTORIES, config.subdirectories)
            jsonObject.put(CONFIG_B_SELECTBEFORETRANSFER, config.selectFolder)
            jsonObject.put(CONFIG_S_FILENAMETYPE, config.filenameType)
            jsonObject.put(CONFIG_I_TRANSFERSIZE, config.transferSize)
            jsonObject.put(CONFIG_B_TRANSFERVIDEO, config.transferVideo)
            // RAW/JPG handling for wifi and cellular is read from per-configuration preference
            // keys, each defaulting to rawjpg_both.
            jsonObject.put(CONFIG_S_TRANSFERRAWJPG, PhotoSyncPrefs.getStringPreference(config, "pref_key_service_wifi_rawjpg", "rawjpg_both"))
            jsonObject.put(CONFIG_B_LOADTHUMBNAILS, config.loadThumbnails)

            jsonObject.put(CONFIG_I_TRANSFERSIZECELLULAR, config.transferSizeCellular)
            jsonObject.put(CONFIG_B_TRANSFERVIDEOCELLULAR, config.transferVideoCellular)
            jsonObject.put(CONFIG_S_TRANSFERRAWJPGCELLULAR, PhotoSyncPrefs.getStringPreference(config, "pref_key_service_callular_rawjpg", "rawjpg_both"))
            jsonObject.put(CONFIG_B_LOADTHUMBNAILSCELLULAR, config.loadThumbnailsCellular)

            // The per-configuration allow-overwrite value falls back to the global preference,
            // which itself defaults to true.
            val allowOverwrite = PhotoSyncPrefs.getBooleanPreference(
                config,
                "pref_key_allow_overwrite",
                PhotoSyncPrefs.getBoolPreference("pref_key_allow_overwrite", true)
            )
            jsonObject.put(CONFIG_B_ALLOWOVERWRITE, allowOverwrite)
            // The modification date method uses the same two-level lookup: configuration first,
            // then the global preference, then set_modification_date_s.
            val modificationType = PhotoSyncPrefs.getStringPreference(
                config,
                "pref_key_modification_date_method",
                PhotoSyncPrefs.getStringPreference(
                    "pref_key_modification_date_method",
                    "set_modification_date_s"
                )
            )
            jsonObject.put(CONFIG_S_MODIFICATIONDATEMETHOD, modificationType)
            // Preserving file dates has no global fallback and defaults to false.
            val preserveFileDates = PhotoSyncPrefs.getBooleanPreference(
                config,
                "pref_key_preserve_file_dates",
                false
            )
            jsonObject.put(CONFIG_B_PRESERVEFILEDATE, preserveFileDates)

            jsonObject.put(CONFIG_S_SORTFILES, config.sortFiles)
            jsonObject.put(CONFIG_B_RESIZEVIDEO, config.resizeVideo)
            jsonObject.put(CONFIG_B_SUBDIRCREATE, config.subDirCreate)
            jsonObject.put(CONFIG_S_CUSTOMPREFS, config.customPrefs)
            jsonObject.put(CONFIG_B_ROTATE, config.rotate)
            // View mode and filter are exported through toString, and restoreServices parses the
            // filter back into an int.
            jsonObject.put(CONFIG_S_VIEWMODE, config.viewMode.toString())
            jsonObject.put(CONFIG_S_REMOTEVIEWMODE, config.remoteViewMode)
            jsonObject.put(CONFIG_S_FILTER, config.filter.toString())
            jsonObject.put(CONFIG_S_PROTOCOL, config.protocol)
            jsonObject.put(CONFIG_S_SERVER, config.server)
            jsonObject.put(CONFIG_I_PORT, config.port)
            jsonObject.put(CONFIG_S_USERNAME, config.username)
            // A null password writes no key. Otherwise the stored value is decrypted with
            // PhotoSyncApp.decrypt before export.
            config.password?.let {
                val decrypted = PhotoSyncApp.decrypt(it)
                jsonObject.put(CONFIG_S_PASSWORD, decrypted)
            }
            jsonObject.put(CONFIG_S_DIRECTORY, config.directory)
            jsonObject.put(CONFIG_B_USESSL, config.usessl)
            jsonObject.put(CONFIG_S_MODE, config.mode)
            jsonObject.put(CONFIG_S_CHARSET, config.charset)
            jsonObject.put(CONFIG_S_KEYFILE, config.keyFile)
            jsonObject.put(CONFIG_S_PATHHISTORY, config.pathHistory)
            jsonObject.put(CONFIG_I_CONNECTIONMODE, config.connectionMode)
            jsonObject.put(CONFIG_B_ISDISABLED, config.isDisabled)
            jsonObject.put(CONFIG_S_REMOTEPATHHISTORY, config.remotePathHistory)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonObject
    }

    /**
     * Wraps a service's configurations under its title. The title, not a numeric id, is the
     * service key because restoreServices and restoreSettings both look services up with
     * serviceWithTitle. Each configuration goes through toJSON(config), so every element carries
     * its old id for the id mapping.
     */
    fun toJSON(service: PhotoSyncService): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(SERVICE_S_ID, service.title)
            val array = JSONArray()
            for (configuration in service.configurations) {
                array.put(toJSON(configuration))
            }
            jsonObject.put(SERVICE_A_CONFIGURATIONS, array)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }

    /**
     * Recreates service configurations from the root's services array and records old-to-new
     * configuration ids in configurationMap. Services unknown on this device are skipped. For a
     * known service whose backup has at least one configuration, all its existing configurations
     * are deleted before the backup's are inserted; with an empty array they are kept.
     */
    fun restoreServices(json: JSONObject) {
        // The map is rebuilt from scratch on each call, so afterwards only ids from this backup
        // are translated.
        configurationMap = HashMap()
        val services = json.optJSONArray(SETTINGS_A_SERVICES)
        services?.let {
            for (index in 0 until services.length()) {
                val serviceObject = services.optJSONObject(index)
                serviceObject?.let {
                    val title = serviceObject.optString(SERVICE_S_ID)
                    // The service is matched by the title written by toJSON(service). If no local
                    // service has that title, that service's configurations are not restored and
                    // get no map entries.
                    val service = AppPreferences.serviceWithTitle(title)
                    service?.let {
                        // Each matched service object is expected to carry a configurations array,
                        // since its length is read directly.
                        val configurations = serviceObject.optJSONArray(SERVICE_A_CONFIGURATIONS)
                        if (configurations.length() > 0) {
                            val existingConfigurations = AppPreferences.configurationsForService(service)
                            for (existing in existingConfigurations) {
                                AppPreferences.deleteServiceConfiguration(existing)
                            }
                            val length = configurations.length()
                            for (index in 0 until length) {
                                val configurationObject = configurations.optJSONObject(index)
                                // Built with positional defaults and linked to the service before
                                // the values from the JSON are copied over it.
                                val configuration = ServiceConfiguration(
                                    0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, true, false,
                                    "%1\$s.%2\$s", 0, 0, "", 0, "", "", "", false, "name_asc", "", "", "", "", "", "",
                                    1, "", 0, "", "", "", ""
                                )
                                configuration.service.target = service

                                configuration.configurationIdentifier = configurationObject.optString(CONFIG_S_IDENTIFIER, "")
                                configuration.sequence = configurationObject.optInt(CONFIG_I_SEQUENCE, 0)
                                configuration.isConfigured = configurationObject.optBoolean(CONFIG_B_ISCONFIGURED, false)
                                configuration.targetFolder = configurationObject.optString(CONFIG_S_TARGETFOLDER, "")
                                configuration.subdirectories = configurationObject.optString(CONFIG_S_SUBDIRECTORIES, "")
                                configuration.selectFolder = configurationObject.optBoolean(CONFIG_B_SELECTBEFORETRANSFER, false)
                                configuration.filenameType = configurationObject.optString(CONFIG_S_FILENAMETYPE, "")
                                configuration.transferSize = configurationObject.optInt(CONFIG_I_TRANSFERSIZE, 0)
                                configuration.transferVideo = configurationObject.optBoolean(CONFIG_B_TRANSFERVIDEO, false)
                                configuration.customPrefs = configurationObject.optString(CONFIG_S_CUSTOMPREFS, "")
                                configuration.loadThumbnails = configurationObject.optBoolean(CONFIG_B_LOADTHUMBNAILS, false)
                                configuration.transferSizeCellular = configurationObject.optInt(CONFIG_I_TRANSFERSIZECELLULAR, 0)
                                configuration.transferVideoCellular = configurationObject.optBoolean(CONFIG_B_TRANSFERVIDEOCELLULAR, false)
                                configuration.loadThumbnailsCellular = configurationObject.optBoolean(CONFIG_B_LOADTHUMBNAILSCELLULAR, false)
                                configuration.sortFiles = configurationObject.optString(CONFIG_S_SORTFILES, "")
                                configuration.resizeVideo = configurationObject.optBoolean(CONFIG_B_RESIZEVIDEO, false)
                                configuration.subDirCreate = configurationObject.optBoolean(CONFIG_B_SUBDIRCREATE, false)
                                configuration.rotate = configurationObject.optBoolean(CONFIG_B_ROTATE, false)
                                // The filter was exported as a string. "3" becomes 3, and a
                                // non-numeric string becomes 0 through the catch.
                                try {
                                    val value = Integer.parseInt(configurationObject.optString(CONFIG_S_FILTER, "0"))
                                    configuration.filter = value
                                } catch (ex: NumberFormatException) {
                                    configuration.filter = 0
                                }
                                configuration.protocol = configurationObject.optString(CONFIG_S_PROTOCOL, "")
                                configuration.server = configurationObject.optString(CONFIG_S_SERVER, "")
                                configuration.port = configurationObject.optInt(CONFIG_I_PORT, 0)
                                configuration.username = configurationObject.optString(CONFIG_S_USERNAME, "")
                                // The password read from the backup is encrypted with
                                // PhotoSyncApp.encrypt before it is assigned.
                                val password = configurationObject.optString(CONFIG_S_PASSWORD, "")
                                val encrypted = PhotoSyncApp.encrypt(password)
                                configuration.password = encrypted
                                configuration.directory = configurationObject.optString(CONFIG_S_DIRECTORY, "")
                                configuration.usessl = configurationObject.optBoolean(CONFIG_B_USESSL, false)
                                configuration.mode = configurationObject.optString(CONFIG_S_MODE, "")
                                configuration.charset = configurationObject.optString(CONFIG_S_CHARSET, "")
                                configuration.keyFile = configurationObject.optString(CONFIG_S_KEYFILE, "")
                                configuration.pathHistory = configurationObject.optString(CONFIG_S_PATHHISTORY, "")
                                configuration.remotePathHistory = configurationObject.optString(CONFIG_S_REMOTEPATHHISTORY, "")
                                configuration.connectionMode = configurationObject.optInt(CONFIG_I_CONNECTIONMODE, 0)
                                configuration.isDisabled = configurationObject.optBoolean(CONFIG_B_ISDISABLED, false)

                                // save returns the new id, and it is mapped from the old id in the
                                // backup. For example, a configuration exported with id "17" and
                                // saved here as 42 adds 17 to 42, which restoreSettings then uses
                                // for quick transfer, autotransfer, sent and received entries.
                                val configId = configuration.save()
                                val oldId = configurationObject.optString(SERVICE_S_ID, "")
                                // parseLong needs the old id to be a numeric string. A later
                                // duplicate old id overwrites the earlier map entry.
                                val oldIdLong =  java.lang.Long.parseLong(oldId)
                                configurationMap.put(oldIdLong, configId)
                            }
                        }
                    }
                }
            }
        }
    }
}
