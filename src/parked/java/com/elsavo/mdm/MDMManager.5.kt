package com.elsavo.mdm

import android.content.RestrictionsManager
import com.elsavo.extensions.asDate
import com.elsavo.extensions.asList
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.settings.AppPreferences
import java.util.ArrayList
import java.util.Date

// Readers that pull managed app restrictions for the service 2 targets,
// quick transfer and auto transfer settings, and convert them into app
// values with defaults.
object MDMManager {

    /**
     * When this is null, every getter below returns its own default instead of failing.
     */
    private val restrictionsManager: RestrictionsManager?

    // Service 2 Target Restrictions
    val service2WifiTransferHEICToJPEG: String
        get() {
            // Each getter reads applicationRestrictions again, so it reflects the current managed
            // config, and two getters may see different snapshots. A missing service_2_target
            // bundle and a missing key both give the same default.
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "off"
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return "off"
            return serviceTarget.getString("service_2_wifi_transfer_heic_jpeg", "off")
        }

    val service2WifiTransferJPEGQuality: String
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "very_high"
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return "very_high"
            return serviceTarget.getString("service_2_wifi_transfer_jpeg_quality", "very_high")
        }

    val service2WifiTransferVideos: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_wifi_transfer_videos", true)
        }

    val service2WifiTransferWhatsApp: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_wifi_transfer_whatsapp", true)
        }

    val service2WifiTransferLocation: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_wifi_transfer_location", true)
        }

    val service2WifiMediaSkippedWarning: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_wifi_transfer_media_skipped_warning", true)
        }

    val service2CellularTransferPhotos: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_cellular_transfer_transfer_photos", true)
        }

    val service2CellularPhotoTransferQuality: String
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "full"
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return "full"
            return serviceTarget.getString("service_2_cellular_transfer_photo_transfer_quality", "full")
        }

    val service2CellularPhotoTransferAutoRotateImages: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return false
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return false
            // Unlike the other cellular and WiFi flags, auto rotate defaults to false.
            return serviceTarget.getBoolean("service_2_cellular_transfer_auto_rotate_images", false)
        }

    val service2CellularTransferScreenshots: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_cellular_transfer_screenshots", true)
        }

    val service2CellularTransferRAWJPEG: String
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "both"
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return "both"
            return serviceTarget.getString("service_2_cellular_transfer_raw_jpeg", "both")
        }

    val service2CellularTransferHEICToJPEG: String
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "off"
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return "off"
            return serviceTarget.getString("service_2_cellular_transfer_heic_jpeg", "off")
        }

    val service2CellularTransferJPEGQuality: String
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "very_high"
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return "very_high"
            return serviceTarget.getString("service_2_cellular_transfer_jpeg_quality", "very_high")
        }

    val service2CellularTransferVideos: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_cellular_transfer_videos", true)
        }

    val service2CellularTransferWhatsApp: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_cellular_transfer_whatsapp", true)
        }

    val service2CellularTransferLocation: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_cellular_transfer_location", true)
        }

    val service2CellularMediaSkippedWarning: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return true
            val serviceTarget = managedConfig.getBundle("service_2_target") ?: return true
            return serviceTarget.getBoolean("service_2_cellular_transfer_media_skipped_warning", true)
        }

    // Quick Transfer Settings
    val applyQuicktransferSettings: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return false
            val bundle = managedConfig.getBundle("quicktransfer_settings") ?: return false
            // Settings apply only when an admin sets this flag true. A missing bundle or key
            // leaves them off.
            return bundle.getBoolean("quicktransfer_apply_settings", false)
        }

    val quickTransferTarget: ServiceConfiguration?
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return null
            val bundle = managedConfig.getBundle("quicktransfer_settings") ?: return null
            // A missing target key passes "" to the lookup. A name with no matching configuration,
            // like an absent bundle, makes this getter return null.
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
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return false
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return false
            // Settings apply only when an admin sets this flag true. A missing bundle or key
            // leaves them off.
            return bundle.getBoolean("autotransfer_apply_settings", false)
        }

    val autoTransferTarget: ServiceConfiguration?
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return null
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return null
            // A missing target key passes "" to the lookup. A name with no matching configuration,
            // like an absent bundle, makes this getter return null.
            val targetName = bundle.getString("autotransfer_target", "")
            val serviceConfiguration = AppPreferences.configurationWithName(targetName)
            if (serviceConfiguration != null) {
                return serviceConfiguration
            }
            return null
        }

    val autoTransferStartDate: Date
        get() {
            // With no restrictions or no settings bundle, the start date is the current time of
            // each call. A bundle without the key hands "" to asDate instead.
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return Date()
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return Date()
            val dateString = bundle.getString("autotransfer_start_date", "")
            return dateString.asDate()
        }

    val autoTransferTrigger: String
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return "instant"
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return "instant"
            // The default "instant" matches the early returns, so an unconfigured device maps to
            // type 0.
            val triggerString = bundle.getString("autotransfer_trigger", "instant")
            return triggerString
        }

    val autoTransferType: Int
        get() {
            // Only these three trigger strings map to known codes, and 2 is never produced here;
            // any other string, such as a misspelled trigger, yields 99, so callers must handle
            // 99.
            return when (autoTransferTrigger) {
                "instant" -> 0
                "wifi" -> 1
                "charging" -> 3
                else -> 99
            }
        }

    val autoTransferConnection: ArrayList<String>
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return arrayListOf()
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return arrayListOf()
            // The list is a fresh copy on every call, so callers may change it without touching
            // the managed config.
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

    val autoTransferConnectionType: Int
        get() {
            // Each connection name is checked once and its flag added at most once, so listing
            // "wifi" twice still counts it once. An empty or missing list gives 0.
            var types = 0
            // Every read of autoTransferConnection fetches the restrictions again, so this getter
            // reads them three times.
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

    val autoTransferVPN: Boolean
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return false
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return false
            // A missing bundle or key means a VPN is not required.
            return bundle.getBoolean("autotransfer_vpn_required", false)
        }

    val autotransferConfigured: Boolean
        get() {
            // Both checks are needed. The apply flag alone is not enough if the target name
            // matches no configuration in AppPreferences.
            if (applyAutotransferSettings && this.autoTransferTarget != null) {
                return true
            }
            return false
        }

    val autoTransferWifiSSID: ArrayList<String>
        get() {
            val managedConfig = restrictionsManager?.applicationRestrictions ?: return arrayListOf()
            val bundle = managedConfig.getBundle("autotransfer_settings") ?: return arrayListOf()
            // The SSIDs arrive as one string and asList splits it. A missing key passes "" through
            // the same conversion.
            val ssids = bundle.getString("autotransfer_wifi_ssid", "")
            return ssids.asList()
        }

}
