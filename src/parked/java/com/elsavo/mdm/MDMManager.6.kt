package com.elsavo.mdm

import android.content.Intent
import android.content.RestrictionsManager

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.data.CustomFilename
import com.elsavo.photosync.data.CustomSubfolder
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.data.Shortcut
import com.elsavo.photosync.services.ftp.FTPConnectionFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.util.Locale

import org.apache.log4j.Logger

/**
 * Reads the managed app configuration and writes it into services, configurations, shortcuts and
 * preferences.
 */
object MDMManager {

    private val TAG: String

    /**
     * May be null. Only the logging of restriction keys depends on it.
     */
    private val restrictionsManager: RestrictionsManager?

    /**
     * Applies the managed configuration values to the computer, service 1, service 2, camera,
     * quick transfer and autotransfer settings and to the app shortcuts.
     */
    fun handleManagedConfigurations() {
        // Locks on the object so overlapping calls cannot interleave their writes to services,
        // configurations, shortcuts and preferences.
        synchronized(this) {
            Logger.getLogger(TAG).debug("handle managed configurations")

            // Only logs which restriction keys are present. With no restrictions manager, this
            // step is skipped.
            restrictionsManager?.apply {
                applicationRestrictions.apply {
                    Logger.getLogger(TAG).debug("MDM app restrictions: ${this.keySet().joinToString(",")}")
                }
            }

            // The license is checked only when the value is non-empty and the app is not already
            // marked as licensed, so repeated calls do not re-run the check.
            vppLicense?.let {
                if (it.isNotEmpty() && !PhotoSyncPrefs.isVPPLicense) {
                    Logger.getLogger(TAG).debug("checking vpp license")
                    PhotoSyncPrefs.checkVPPLicense(it)
                }
            }

            // Any value other than "theme_dark" or "theme_light" selects "theme_default". The
            // night mode is re-applied only when the stored value actually changes.
            theme?.let {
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

            var changedShortcuts = false

            // Each pass re-enables and stores every service before disabling the named one. A name
            // with no matching service only triggers the re-enable.
            for (s in hiddenServices) {
                AppPreferences.allservices.forEach {
                    it.enabled = true
                }
                AppPreferences.servicesBox.put(AppPreferences.allservices)

                val service = AppPreferences.serviceWithName(s)
                if (service != null) {
                    service.enabled = false
                    service.save()
                }
            }

            if (applyComputerSettings) {
                val computerService = AppPreferences.serviceWithName("computer")
                if (computerService != null) {
                    // last() throws NoSuchElementException on an empty list, so the computer
                    // service needs at least one configured configuration here.
                    val computerConfiguration = computerService.configuredConfigurations.last()
                    // "custom" with an empty custom value leaves the subdirectory pattern
                    // unchanged. "none" clears it. Any other value is stored as the pattern
                    // verbatim.
                    if (computerCreateSubdirectories.equals("custom")) {
                        if (computerCreateSubdirectoriesCustom.isNotEmpty()) {
                            var customSubfolderAlreadyExists: CustomSubfolder ?= null
                            // Only the existence of a matching entry matters. When none matches,
                            // the value is added to the stored custom subfolders under the
                            // translated custom label, so it appears among the saved choices.
                            // Either way the configuration uses the custom value.
                            for (customSubfolder in AppPreferences.customSubfolders) {
                                if (customSubfolder.value.equals(computerCreateSubdirectoriesCustom)) {
                                    customSubfolderAlreadyExists = customSubfolder
                                }
                            }
                            if (customSubfolderAlreadyExists != null) {
                                computerConfiguration.subdirectories = computerCreateSubdirectoriesCustom
                            } else {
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
                    // Set after the subdirectory choice. Both land in the store only with the save
                    // at the end of this block.
                    computerConfiguration.selectFolder = computerSelectBeforeTransfer

                    if (computerFileNames.equals("custom")) {
                        if (computerFileNamesCustom.isNotEmpty()) {
                            var customFilenameAlreadyExists: CustomFilename?= null
                            // Only the existence of a matching entry matters. When none matches,
                            // the value is added to the stored custom filenames under the
                            // translated custom label. Either way the configuration uses the
                            // custom value.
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
                        // Positional format patterns. Arguments 1 and 2 are joined by a dot, so
                        // "a" and "jpg" give "a.jpg". "recorded" formats argument 3 as
                        // year-month-day_hour-minute-second before the dot, and "recorded_name"
                        // adds "_" and argument 1 after the time. Any value other than these two
                        // uses the plain pattern.
                        when (computerFileNames) {
                            "recorded" -> computerConfiguration.filenameType = "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS.%2\$s"
                            "recorded_name" -> computerConfiguration.filenameType = "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS_%1\$s.%2\$s"
                            else -> computerConfiguration.filenameType = "%1\$s.%2\$s"
                        }
                    }

                    // "photos" is stored as "photos_only". An unknown or missing value falls to
                    // "videos_only", not to "no".
                    when (computerDeleteAfterTransfer) {
                        "photos" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_del_after_transfer", "photos_only")
                        "photos_videos" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_del_after_transfer", "photos_videos")
                        "no" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_del_after_transfer", "no")
                        else -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_del_after_transfer", "videos_only")
                    }

                    PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_transfer_photos", computerTransferPhotos)
                    // Sizes come from the service's own small, medium and large values. Any other
                    // value stores -1.
                    when (computerPhotoTransferQuality) {
                        "medium" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_transfer_photos", computerService.transferSizeMedium)
                        "large" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_transfer_photos", computerService.transferSizeLarge)
                        "small" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_transfer_photos", computerService.transferSizeSmall)
                        else -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_transfer_photos", -1)
                    }
                    PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_auto_rotate_wifi", computerPhotoTransferAutoRotateImages)
                    PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_screenshots", computerTransferScreenshots)
                    // Any value other than "raw" or "jpeg" keeps both formats.
                    when (computerTransferRAWJPEG) {
                        "raw" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_rawjpg", "rawjpg_raw_only")
                        "jpeg" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_rawjpg", "rawjpg_jpg_only")
                        else -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_rawjpg", "rawjpg_both")
                    }
                    // "heic_jpeg" is stored as "both". Anything other than "on" stores "off".
                    when (computerTransferHEICToJPEG) {
                        "on" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_heifjpeg", "on")
                        "heic_jpeg" -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_heifjpeg", "both")
                        else -> PhotoSyncPrefs.setPreference(computerConfiguration, "pref_key_service_wifi_heifjpeg", "off")
                    }
                    // very_high 3, high 2, medium 1, low 0. Any other value stores 4.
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
                    // The field changes above take effect in the store only through this save.
                    computerConfiguration.save()
                }
            }

            if (applyService1Settings) {
                val service = AppPreferences.serviceWithName(service1Type)
                if (service != null) {

                    var service1Configuration: ServiceConfiguration ?= null
                    // Finds the configuration whose identifier equals the managed title. If
                    // several match, the last one wins. If none match, the when below builds a new
                    // one.
                    for (configuration in service.configurations) {
                        if (configuration.configurationIdentifier.equals(service1Title)) {
                            service1Configuration = configuration
                        }
                    }

                    // Default port by type: wasabi, s3 and backblaze 443, webdav 80, photoprism
                    // 2342, ftp 21. Any other title falls to the last branch with port 445. With
                    // an empty managed title the new configuration is named after the service plus
                    // a running number: with configurationCount 2 it gets the localized service
                    // name followed by " 3", and 3 as its number.
                    val service1Configuration2 = when (service.title.lowercase(Locale.ROOT)) {
                        "wasabi" -> {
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

                    // A new configuration is saved and linked to its service before any field is
                    // set, so it is in the store before the service refers to it. The save at the
                    // end of this block then persists the managed values. An existing
                    // configuration skips this step.
                    if (service1Configuration == null) {
                        service1Configuration2.save()
                        service.configurations.add(service1Configuration2)
                        service.save()
                    }

                    service1Configuration2.server = service1Server
                    // Port 0 means no managed port, so the default from the constructor, or the
                    // value already stored, stays.
                    if (service1Port != 0) {
                        service1Configuration2.port = service1Port
                    }
                    // A null managed login stores an empty username.
                    service1Configuration2.username = service1Login ?: ""
                    if (service1Configuration == null) {
                        // A new configuration always takes the managed password, encrypted. An
                        // existing one takes it only when its stored password is empty, so a
                        // password already saved on the device is never overwritten by a later
                        // push. A null managed password stores an empty string.
                        service1Configuration2.password = service1Password?.let { PhotoSyncApp.encrypt(it) } ?: ""
                    } else {
                        if (service1Configuration2.password.isEmpty()) {
                            service1Configuration2.password = service1Password?.let { PhotoSyncApp.encrypt(it) } ?: ""
                        }
                    }
                    service1Configuration2.directory = service1Directory
                    // Marks this configuration as written from managed configuration.
                    PhotoSyncPrefs.setPreference(service1Configuration2, "PREF_KEY_MDM_CONFIG", true)
                    // Type-specific settings are keyed on the lowercased service title. Titles
                    // without a branch get none of them.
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
                            // Any server type other than "ftps" or "sftp" selects plain FTP.
                            when (service1FTPServerType) {
                                "ftps" -> service1Configuration2.protocol = FTPConnectionFragment.PROTOCOL_FTPS
                                "sftp" -> service1Configuration2.protocol = FTPConnectionFragment.PROTOCOL_SFTP
                                else -> service1Configuration2.protocol = FTPConnectionFragment.PROTOCOL_FTP
                            }
                            // An unknown mode leaves the existing or default mode unchanged.
                            when (service1FTPMode) {
                                "active" -> service1Configuration2.mode = "active"
                                "passive" -> service1Configuration2.mode = "passive"
                                "automatic" -> service1Configuration2.mode = "automatic"
                            }
                            PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_preserve_file_dates", service1PreserveFileDates)
                        }
                        "smb" -> {
                            // "smb3encrypted" is stored as "smb3enc". Any other value selects
                            // "automatic".
                            when (service1SMBVersion) {
                                "smb1" -> PhotoSyncPrefs.setPreference(service1Configuration2, "smbversion", "smb1")
                                "smb2" -> PhotoSyncPrefs.setPreference(service1Configuration2, "smbversion", "smb2")
                                "smb3" -> PhotoSyncPrefs.setPreference(service1Configuration2, "smbversion", "smb3")
                                "smb3encrypted" -> PhotoSyncPrefs.setPreference(service1Configuration2, "smbversion", "smb3enc")
                                else -> PhotoSyncPrefs.setPreference(service1Configuration2, "smbversion", "automatic")
                            }
                        }
                    }
                    // The destination folder is set only on a newly created configuration, so a
                    // folder changed on the device survives later managed pushes.
                    if (service1Configuration == null) {
                        service1Configuration2.targetFolder = service1DestinationFolder
                    }
                    // Same subdirectory rules as for the computer service: "custom" with an empty
                    // value leaves the pattern, "none" clears it, and anything else is stored
                    // verbatim.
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
                    // Same filename rules as for the computer service. "custom" with an empty
                    // value leaves the pattern unchanged.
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
                    // An unknown or missing value falls to "videos_only".
                    when (service1DeleteAfterTransfer) {
                        "photos" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_del_after_transfer", "photos_only")
                        "photos_videos" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_del_after_transfer", "photos_videos")
                        "no" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_del_after_transfer", "no")
                        else -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_del_after_transfer", "videos_only")
                    }
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_allow_overwrite", service1AllowOverwrite)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_transfer_to_tempfile", service1WriteToTempFile)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_tempfile_prefix", service1TempFilePrefix)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_transfer_photos", service1WifiTransferPhotos)
                    // Sizes come from this service's small, medium and large values. Any other
                    // value stores -1.
                    when (service1WifiPhotoTransferQuality) {
                        "medium" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_transfer_photos", service.transferSizeMedium)
                        "large" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_transfer_photos", service.transferSizeLarge)
                        "small" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_transfer_photos", service.transferSizeSmall)
                        else -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_wifi_transfer_photos", -1)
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
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_transfer_photos", service1CellularTransferPhotos)
                    // Cellular settings use separate keys and mirror the Wi-Fi mapping: sizes from
                    // the service, otherwise -1.
                    when (service1CellularPhotoTransferQuality) {
                        "medium" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_transfer_photos", service.transferSizeMedium)
                        "large" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_transfer_photos", service.transferSizeLarge)
                        "small" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_transfer_photos", service.transferSizeSmall)
                        else -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_transfer_photos", -1)
                    }
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_auto_rotate_cellular", service1CellularPhotoTransferAutoRotateImages)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_screenshots", service1CellularTransferScreenshots)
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
                    // very_high 3, high 2, medium 1, low 0. Any other value stores 4.
                    when (service1CellularTransferJPEGQuality) {
                        "very_high" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_photos_photo_quality", 3)
                        "high" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_photos_photo_quality", 2)
                        "medium" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_photos_photo_quality", 1)
                        "low" -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_photos_photo_quality", 0)
                        else -> PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_photos_photo_quality", 4)
                    }
                    service1Configuration2.transferVideoCellular = service1CellularTransferVideos
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_whatsapp", service1CellularTransferWhatsApp)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_location_data", service1CellularTransferLocation)
                    PhotoSyncPrefs.setPreference(service1Configuration2, "pref_key_service_cellular_media_skipped_warning", service1CellularMediaSkippedWarning)
                    // Marked configured before the single save that persists every field set
                    // above.
                    service1Configuration2.configured = true
                    service1Configuration2.save()

                    var quicktransferShortcut: Shortcut ?= null
                    // If several quick transfer shortcuts belong to this service, the last one
                    // found is the one handled below.
                    for (shortcut in AppPreferences.quicktransferShortcuts()) {
                        if (shortcut.serviceIdentifier == service.id) {
                            quicktransferShortcut = shortcut
                        }
                    }
                    // A quick transfer shortcut is created only when no quick transfer shortcut
                    // exists for any service, so there is never more than one. Creating it also
                    // points the quick transfer preferences at this configuration and turns quick
                    // transfer on.
                    if (service1QuicktransferAppShortcut) {
                        if (AppPreferences.quicktransferShortcuts().size == 0) {
                            PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_configuration", service1Configuration2.id.toString())
                            PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_service", service.id.toString())
                            PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer_enabled", true)
                            PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", true)

                            val quickTransferShortcut = Shortcut(0)
                            quickTransferShortcut.order = AppPreferences.shortcuts().size
                            // Type 0 is used here for quick transfer shortcuts and type 1 for
                            // receive shortcuts.
                            quickTransferShortcut.type = 0
                            quickTransferShortcut.serviceIdentifier = service.id
                            quickTransferShortcut.serviceConfigurationIdentifier = service1Configuration2.id
                            AppPreferences.shortcutBox.put(quickTransferShortcut)
                        }
                    } else {
                        // When the managed flag is off, only the quick transfer shortcut of this
                        // service is removed. Shortcuts of other services are left alone.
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
                    // Receive shortcuts are capped at three across all services, and each service
                    // gets at most one. When three already exist, the request is ignored.
                    if (service1ReceiveFromAppShortcut) {
                        if (receiveShortcut == null) {
                            if (AppPreferences.receiveShortcuts().size < 3) {
                                val receiveShortcut = Shortcut(0)
                                // Order is the current number of shortcuts, so the new shortcut
                                // goes after all existing ones. With 4 shortcuts it gets order 4.
                                receiveShortcut.order = AppPreferences.shortcuts().size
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
            // Same steps as service 1, applied to the second managed service. A change to one
            // block usually needs the same change in the other.
            if (applyService2Settings) {
                val service = AppPreferences.serviceWithName(service2Type)
                if (service != null) {

                    var service2Configuration: ServiceConfiguration ?= null
                    for (configuration in service.configurations) {
                        if (configuration.configurationIdentifier.equals(service2Title)) {
                            service2Configuration = configuration
                        }
                    }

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

                    if (service2Configuration == null) {
                        service2Configuration2.save()
                        service.configurations.add(service2Configuration2)
                        service.save()
                    }

                    service2Configuration2.server = service2Server
                    if (service2Port != 0) {
                        service2Configuration2.port = service2Port
                    }
                    service2Configuration2.username = service2Login ?: ""
                    // As for service 1, an existing configuration keeps a non-empty stored
                    // password.
                    if (service2Configuration == null) {
                        service2Configuration2.password = service2Password?.let { PhotoSyncApp.encrypt(it) } ?: ""
                    } else {
                        if (service2Configuration2.password.isEmpty()) {
                            service2Configuration2.password = service2Password?.let { PhotoSyncApp.encrypt(it) } ?: ""
                        }
                    }
                    service2Configuration2.directory = service2Directory
                    PhotoSyncPrefs.setPreference(service2Configuration2, "PREF_KEY_MDM_CONFIG", true)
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
                    // As for service 1, only a new configuration takes the managed destination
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
                        "medium" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_transfer_photos", service.transferSizeMedium)
                        "large" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_transfer_photos", service.transferSizeLarge)
                        "small" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_transfer_photos", service.transferSizeSmall)
                        else -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_wifi_transfer_photos", -1)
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
                        "medium" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_transfer_photos", service.transferSizeMedium)
                        "large" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_transfer_photos", service.transferSizeLarge)
                        "small" -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_transfer_photos", service.transferSizeSmall)
                        else -> PhotoSyncPrefs.setPreference(service2Configuration2, "pref_key_service_cellular_transfer_photos", -1)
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
                    service2Configuration2.configured = true
                    service2Configuration2.save()

                    var quicktransferShortcut: Shortcut ?= null
                    for (shortcut in AppPreferences.quicktransferShortcuts()) {
                        if (shortcut.serviceIdentifier == service.id) {
                            quicktransferShortcut = shortcut
                        }
                    }
                    if (service2QuicktransferAppShortcut) {
                        // The quick transfer shortcut stays unique across all services, so if
                        // service 1 just created one, none is created here.
                        if (AppPreferences.quicktransferShortcuts().size == 0) {
                            PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_configuration", service2Configuration2.id.toString())
                            PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_service", service.id.toString())
                            PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer_enabled", true)
                            PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", true)

                            val quickTransferShortcut = Shortcut(0)
                            quickTransferShortcut.order = AppPreferences.shortcuts().size
                            quickTransferShortcut.type = 0
                            quickTransferShortcut.serviceIdentifier = service.id
                            quickTransferShortcut.serviceConfigurationIdentifier = service2Configuration2.id
                            AppPreferences.shortcutBox.put(quickTransferShortcut)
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
                    if (service2ReceiveFromAppShortcut) {
                        if (receiveShortcut == null) {
                            // Shares the limit of three receive shortcuts with service 1 and the
                            // camera.
                            if (AppPreferences.receiveShortcuts().size < 3) {
                                val receiveShortcut = Shortcut(0)
                                receiveShortcut.order = AppPreferences.shortcuts().size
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
            if (applyCameraSettings) {
                val service = AppPreferences.serviceWithName("camera")
                if (service != null) {
                    // Camera settings go to the first configuration only. A camera service with no
                    // configurations gets no settings and no shortcut.
                    if (service.configurationCount > 0) {
                        val cameraConfiguration = service.configurations.first()
                        PhotoSyncPrefs.setPreference(cameraConfiguration, "pref_key_camera_open_without_settings", this.cameraOpenWithoutSettings)
                        PhotoSyncPrefs.setPreference(cameraConfiguration, "pref_key_camera_save_mode_selection", this.cameraSaveSelection)
                        PhotoSyncPrefs.setPreference(cameraConfiguration, "pref_key_camera_show_grid", this.cameraShowGrid)
                        PhotoSyncPrefs.setPreference(cameraConfiguration, "pref_key_camera_name_prefix", this.cameraLocalFilenamePrefix)
                        var receiveShortcut: Shortcut ?= null
                        for (shortcut in AppPreferences.receiveShortcuts()) {
                            if (shortcut.serviceIdentifier == service.id) {
                                receiveShortcut = shortcut
                            }
                        }
                        if (cameraAppShortcut) {
                            if (receiveShortcut == null) {
                                // The camera receive shortcut counts against the same limit of
                                // three.
                                if (AppPreferences.receiveShortcuts().size < 3) {
                                    val receiveShortcut = Shortcut(0)
                                    receiveShortcut.order = AppPreferences.shortcuts().size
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
                // Everything in this block, including the photo and video formats, runs only when
                // a local target is given.
                cameraLocalTarget?.let {
                    // A bucket with this name supplies both its display name and identifier. When
                    // none is found, the name is kept and "new" is stored as the target.
                    val visualMediaBucket = VisualMediaStore.bucketWithName(it)
                    var displayName = visualMediaBucket?.displayName
                    var newBucketIdentifier = visualMediaBucket?.identifier
                    if (displayName != null && newBucketIdentifier != null) {
                        PhotoSyncPrefs.setCameraLocalTargetName(displayName)
                        PhotoSyncPrefs.setCameraLocalTarget(newBucketIdentifier)
                    } else {
                        PhotoSyncPrefs.setCameraLocalTargetName(it)
                        PhotoSyncPrefs.setCameraLocalTarget("new")
                    }
                    // jpeg selects 0 and raw 1. Any other value leaves the stored format
                    // unchanged.
                    when (this.cameraPhotoFormat) {
                        "jpeg" -> PhotoSyncPrefs.setCameraPhotoFormat(0)
                        "raw" -> PhotoSyncPrefs.setCameraPhotoFormat(1)
                    }
                    // h264 selects 2. Every other value, including none, selects 0.
                    if (this.cameraVideoFormat == "h264") {
                        PhotoSyncPrefs.setCameraVideoFormat(2)
                    } else {
                        PhotoSyncPrefs.setCameraVideoFormat(0)
                    }
                    when (this.cameraVideoResolution) {
                        "480p" -> PhotoSyncPrefs.setCameraPhotoFormat(480)
                        "720p" -> PhotoSyncPrefs.setCameraPhotoFormat(720)
                        "1080p" -> PhotoSyncPrefs.setCameraPhotoFormat(1080)
                    }
                }
            }

            if (applyQuicktransferSettings) {
                quickTransferTarget?.let {
                    // The configuration must be linked to a service, or the cast fails.
                    val service = it.service.target as PhotoSyncService
                    PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_configuration", it.id.toString())
                    PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_service", service.id.toString())
                    PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer_enabled", true)
                    PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", true)
                }
            }
            if (applyAutotransferSettings) {
                // A new autotransfer named "MDM Autotransfer" is added on each call with this
                // setting on. It uses the target's service and configuration identifiers and
                // leaves the remaining string fields empty.
                autoTransferTarget?.let {
                    val service = it.service.target as PhotoSyncService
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
                        newAutotransfer.setWifiNetworksForWifiAutotransfer(autoTransferWifiSSID)
                        newAutotransfer.save()
                    }
                    // Turns autotransfer on whenever an entry was added.
                    PhotoSyncPrefs.setBoolPreference("pref_key_auto_transfer", true)
                }
            }

            // A single broadcast after all changes tells listeners to rebuild the shortcuts,
            // rather than one broadcast per change.
            if (changedShortcuts) {
                val shortcutIntent = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
                PhotoSyncApp.appContext.sendBroadcast(shortcutIntent)
            }
        }
    }
}
