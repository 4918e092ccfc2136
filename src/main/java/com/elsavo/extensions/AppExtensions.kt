/*
 * Provides extension helpers that map service records and sync services to themed drawable and
 * string resources, build an rclone configuration text with a crypt remote for a service
 * configuration, and read per-configuration settings through PhotoSyncPrefs. Icon and title
 * lookups first match the lowercased service title against a fixed table. Titles outside the table
 * fall back to a resource name built at runtime from icon and PhotoSyncApp.themeSuffix. The rclone
 * builder draws on webDAVPath and on the client-side encryption readers, which branch on the
 * integer stored under pref_key_client_side_encryption. The remaining functions are small wrappers
 * for reflection, package info, parcelable extras and log4j logging.
 */
package com.elsavo.extensions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.hardware.usb.UsbDevice
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.RCloneConfigCryptor
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.zeroconf.ServiceRecord
import java.io.UnsupportedEncodingException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.crypto.NoSuchPaddingException
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException

/**
 * Resolves the device picker icon from the zeroconf TXT values "system" and "devicetype". Both are
 * lowercased, normalised to a small set of icon names, and then looked up by name as picker_ plus
 * the name plus the theme suffix. For example, system "Mac" with no devicetype becomes "computer",
 * so with themeSuffix "_dark" the lookup is picker_computer_dark. With no TXT record and no USB
 * device, system stays null and the name built is picker_null plus the suffix, which takes the
 * iPhone fallback unless a drawable of that name exists.
 */
fun ServiceRecord.systemPickerIconResource(): Int {
  var system: String? = null
  var devicetype: String? = null
  // The block runs only when a TXT record is present. A missing key becomes an empty string rather
  // than null, so the later comparisons see "" instead of null.
  this.txtRecord?.also { txtRecord ->
    system = txtRecord.getValueAsString("system") ?: ""
    system = system?.lowercase()
    devicetype = txtRecord.getValueAsString("devicetype") ?: ""
    devicetype = devicetype?.lowercase()
  }
  // A USB device attached as additionalData overrides whatever the TXT record said, and the when
  // below then turns usb_camera into the camera icon.
  if (this.additionalData is UsbDevice) {
    devicetype = "usb_camera"
  }
  // Simulator, Android and desktop system names are collapsed onto icon names used by the picker
  // drawables. Both simulators drop their suffix, android reuses the iphone picker, and mac and
  // win share computer.
  if (system == "iphone simulator") system = "iphone"
  if (system == "ipad simulator") system = "ipad"
  if (system == "android") system = "iphone"
  if (system == "mac") system = "computer"
  if (system == "win") system = "computer"
  // devicetype is applied after the system normalisation, so it wins. A record with system "win"
  // and devicetype "tablet" ends up as ipad, not computer.
  when (devicetype) {
    "phone" -> system = "iphone"
    "tablet" -> system = "ipad"
    "usb_camera" -> system = "camera"
  }
  // getIdentifier returns 0 when no drawable of that name exists in the app package, which is what
  // the check below relies on.
  val resId: Int = PhotoSyncApp.appContext.resources.getIdentifier("picker_" + system + PhotoSyncApp.themeSuffix, "drawable", PhotoSyncApp.appContext.packageName)
  if (resId != 0) return resId
  // no picker drawable for this system, fall back to the iPhone icon
  return PhotoSyncApp.appContext.resources.getIdentifier("picker_iphone" + PhotoSyncApp.themeSuffix, "drawable", PhotoSyncApp.appContext.packageName)
}

/**
 * Opens the system app-details screen for this app's own package. The package name goes in as a
 * package: URI, which is how that settings action selects the app.
 */
fun Context.openAppSystemSettings() {
  try {
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    intent.data = Uri.fromParts("package", packageName, null)
    // NEW_TASK is required when this Context is not an Activity, such as an application or service
    // context. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack
    // and the recents list.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    // A SecurityException from starting the activity is swallowed, so the call simply does
    // nothing. Other exceptions from startActivity are not caught here.
    startActivity(intent)
  }
  catch (e: SecurityException) {
  }
}

/**
 * Picks the settings-screen icon for a service by its lowercased title. Each table entry returns
 * the _dark drawable only when themeSuffix is exactly "_dark" and the _light one for any other
 * suffix. Several titles map to differently named drawables: amazons3 to s3, googleplus to
 * googlephotos, filesservice to files and ios to mobile.
 */
fun PhotoSyncService.settingsIconResource(): Int? {
  when (title.lowercase()) {
    "smugmug" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_smugmug_dark else R.drawable.settings_smugmug_light
    }
    "amazons3" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_s3_dark else R.drawable.settings_s3_light
    }
    "googleplus" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_googlephotos_dark else R.drawable.settings_googlephotos_light
    }
    "camera" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_camera_dark else R.drawable.settings_camera_light
    }
    "canvio" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_canvio_dark else R.drawable.settings_canvio_light
    }
    "olympus" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_olympus_dark else R.drawable.settings_olympus_light
    }
    "flickr" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_flickr_dark else R.drawable.settings_flickr_light
    }
    "pcloud" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_pcloud_dark else R.drawable.settings_pcloud_light
    }
    "wasabi" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_wasabi_dark else R.drawable.settings_wasabi_light
    }
    "webdav" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_webdav_dark else R.drawable.settings_webdav_light
    }
    "filesservice" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_files_dark else R.drawable.settings_files_light
    }
    "computer" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_computer_dark else R.drawable.settings_computer_light
    }
    "photoprism" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_photoprism_dark else R.drawable.settings_photoprism_light
    }
    "googledrive" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_googledrive_dark else R.drawable.settings_googledrive_light
    }
    "box" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_box_dark else R.drawable.settings_box_light
    }
    "ftp" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_ftp_dark else R.drawable.settings_ftp_light
    }
    "ios" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_mobile_dark else R.drawable.settings_mobile_light
    }
    "smb" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_smb_dark else R.drawable.settings_smb_light
    }
    "fuji" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_fuji_dark else R.drawable.settings_fuji_light
    }
    "sony" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_sony_dark else R.drawable.settings_sony_light
    }
    "canon" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_canon_dark else R.drawable.settings_canon_light
    }
    "lumix" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_lumix_dark else R.drawable.settings_lumix_light
    }
    "nikon" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_nikon_dark else R.drawable.settings_nikon_light
    }
    "zenfolio" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_zenfolio_dark else R.drawable.settings_zenfolio_light
    }
    "transcend" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_transcend_dark else R.drawable.settings_transcend_light
    }
    "backblaze" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_backblaze_dark else R.drawable.settings_backblaze_light
    }
    "usb_camera" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_usb_camera_dark else R.drawable.settings_usb_camera_light
    }
    "flashair" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_flashair_dark else R.drawable.settings_flashair_light
    }
    "teracloud" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_teracloud_dark else R.drawable.settings_teracloud_light
    }
    "dropbox" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_dropbox_dark else R.drawable.settings_dropbox_light
    }
    "adobecloud" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.settings_adobecloud_dark else R.drawable.settings_adobecloud_light
    }
  }
  // Titles outside the table resolve by name from the service's icon field. For example, icon
  // "foo" with suffix "_light" looks up settings_foo_light. The function returns null rather than
  // 0 when nothing matches, so callers must handle a missing icon.
  val resId: Int = PhotoSyncApp.resources.getIdentifier("settings_" + icon + PhotoSyncApp.themeSuffix, "drawable", PhotoSyncApp.packageName)
  if (resId != 0) return resId
  return null
}

/**
 * Same scheme as settingsIconResource but for action-button drawables, with actionbutton_ as the
 * prefix. This table additionally knows photoslibrary, which the settings table sends through the
 * name-based fallback instead.
 */
fun PhotoSyncService.actionButtonIconResource(): Int? {
  when (title.lowercase()) {
    "smugmug" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_smugmug_dark else R.drawable.actionbutton_smugmug_light
    }
    "amazons3" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_s3_dark else R.drawable.actionbutton_s3_light
    }
    "googleplus" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_googlephotos_dark else R.drawable.actionbutton_googlephotos_light
    }
    "camera" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_camera_dark else R.drawable.actionbutton_camera_light
    }
    "canvio" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_canvio_dark else R.drawable.actionbutton_canvio_light
    }
    "olympus" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_olympus_dark else R.drawable.actionbutton_olympus_light
    }
    "flickr" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_flickr_dark else R.drawable.actionbutton_flickr_light
    }
    "photoslibrary" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_photoslibrary_dark else R.drawable.actionbutton_photoslibrary_light
    }
    "pcloud" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_pcloud_dark else R.drawable.actionbutton_pcloud_light
    }
    "wasabi" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_wasabi_dark else R.drawable.actionbutton_wasabi_light
    }
    "webdav" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_webdav_dark else R.drawable.actionbutton_webdav_light
    }
    "filesservice" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_files_dark else R.drawable.actionbutton_files_light
    }
    "computer" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_computer_dark else R.drawable.actionbutton_computer_light
    }
    "photoprism" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_photoprism_dark else R.drawable.actionbutton_photoprism_light
    }
    "googledrive" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_googledrive_dark else R.drawable.actionbutton_googledrive_light
    }
    "box" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_box_dark else R.drawable.actionbutton_box_light
    }
    "ftp" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_ftp_dark else R.drawable.actionbutton_ftp_light
    }
    "ios" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_mobile_dark else R.drawable.actionbutton_mobile_light
    }
    "smb" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_smb_dark else R.drawable.actionbutton_smb_light
    }
    "fuji" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_fuji_dark else R.drawable.actionbutton_fuji_light
    }
    "sony" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_sony_dark else R.drawable.actionbutton_sony_light
    }
    "canon" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_canon_dark else R.drawable.actionbutton_canon_light
    }
    "lumix" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_lumix_dark else R.drawable.actionbutton_lumix_light
    }
    "nikon" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_nikon_dark else R.drawable.actionbutton_nikon_light
    }
    "zenfolio" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_zenfolio_dark else R.drawable.actionbutton_zenfolio_light
    }
    "transcend" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_transcend_dark else R.drawable.actionbutton_transcend_light
    }
    "backblaze" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_backblaze_dark else R.drawable.actionbutton_backblaze_light
    }
    "usb_camera" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_usb_camera_dark else R.drawable.actionbutton_usb_camera_light
    }
    "flashair" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_flashair_dark else R.drawable.actionbutton_flashair_light
    }
    "teracloud" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_teracloud_dark else R.drawable.actionbutton_teracloud_light
    }
    "dropbox" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_dropbox_dark else R.drawable.actionbutton_dropbox_light
    }
    "adobecloud" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.actionbutton_adobecloud_dark else R.drawable.actionbutton_adobecloud_light
    }
  }
  // Fallback for unlisted titles: actionbutton_ plus icon plus theme suffix. If no such drawable
  // exists, the result is null.
  val resId: Int = PhotoSyncApp.resources.getIdentifier("actionbutton_" + icon + PhotoSyncApp.themeSuffix, "drawable", PhotoSyncApp.packageName)
  if (resId != 0) return resId
  return null
}

/**
 * Toolbar variant of the icon lookup. Unlike the other tables, several titles here return null
 * directly: camera, olympus, fuji, sony, canon, lumix, nikon, usb_camera and adobecloud.
 */
fun PhotoSyncService.toolbarActionButtonIconResource(): Int? {
  when (title.lowercase()) {
    "smugmug" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_smugmug_dark else R.drawable.toolbar_actionbutton_smugmug_light
    }
    "amazons3" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_s3_dark else R.drawable.toolbar_actionbutton_s3_light
    }
    "googleplus" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_googlephotos_dark else R.drawable.toolbar_actionbutton_googlephotos_light
    }
    "camera" -> {
      // Returning here skips the name-based lookup at the end, so these titles yield null even if
      // a toolbar_actionbutton drawable for their icon exists.
      return null
    }
    "canvio" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_canvio_dark else R.drawable.toolbar_actionbutton_canvio_light
    }
    "olympus" -> {
      return null
    }
    "flickr" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_flickr_dark else R.drawable.toolbar_actionbutton_flickr_light
    }
    "pcloud" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_pcloud_dark else R.drawable.toolbar_actionbutton_pcloud_light
    }
    "wasabi" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_wasabi_dark else R.drawable.toolbar_actionbutton_wasabi_light
    }
    "webdav" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_webdav_dark else R.drawable.toolbar_actionbutton_webdav_light
    }
    "filesservice" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_files_dark else R.drawable.toolbar_actionbutton_files_light
    }
    "computer" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_computer_dark else R.drawable.toolbar_actionbutton_computer_light
    }
    "photoprism" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_photoprism_dark else R.drawable.toolbar_actionbutton_photoprism_light
    }
    "googledrive" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_googledrive_dark else R.drawable.toolbar_actionbutton_googledrive_light
    }
    "box" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_box_dark else R.drawable.toolbar_actionbutton_box_light
    }
    "ftp" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_ftp_dark else R.drawable.toolbar_actionbutton_ftp_light
    }
    "ios" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_mobile_dark else R.drawable.toolbar_actionbutton_mobile_light
    }
    "smb" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_smb_dark else R.drawable.toolbar_actionbutton_smb_light
    }
    "fuji" -> {
      return null
    }
    "sony" -> {
      return null
    }
    "canon" -> {
      return null
    }
    "lumix" -> {
      return null
    }
    "nikon" -> {
      return null
    }
    "zenfolio" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_zenfolio_dark else R.drawable.toolbar_actionbutton_zenfolio_light
    }
    "transcend" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_transcend_dark else R.drawable.toolbar_actionbutton_transcend_light
    }
    "backblaze" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_backblaze_dark else R.drawable.toolbar_actionbutton_backblaze_light
    }
    "usb_camera" -> {
      return null
    }
    "flashair" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_flashair_dark else R.drawable.toolbar_actionbutton_flashair_light
    }
    "teracloud" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_teracloud_dark else R.drawable.toolbar_actionbutton_teracloud_light
    }
    "dropbox" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.toolbar_actionbutton_dropbox_dark else R.drawable.toolbar_actionbutton_dropbox_light
    }
    "adobecloud" -> {
      return null
    }
  }
  // Fallback for unlisted titles: toolbar_actionbutton_ plus icon plus theme suffix, or null when
  // absent.
  val resId: Int = PhotoSyncApp.resources.getIdentifier("toolbar_actionbutton_" + icon + PhotoSyncApp.themeSuffix, "drawable", PhotoSyncApp.packageName)
  if (resId != 0) return resId
  return null
}

/**
 * Quick-action icon lookup. Each table entry names the same drawable in both branches, so for
 * listed titles the theme suffix does not change the result. Olympus, fuji, sony, canon, lumix,
 * nikon and adobecloud all resolve to quickaction_canon.
 */
fun PhotoSyncService.quickActionIconResource(): Int? {
  when (title.lowercase()) {
    "smugmug" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_smugmug else R.drawable.quickaction_smugmug
    }
    "amazons3" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_s3 else R.drawable.quickaction_s3
    }
    "googleplus" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_googlephotos else R.drawable.quickaction_googlephotos
    }
    "camera" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_camera else R.drawable.quickaction_camera
    }
    "canvio" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_canvio else R.drawable.quickaction_canvio
    }
    "olympus" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_canon else R.drawable.quickaction_canon
    }
    "flickr" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_flickr else R.drawable.quickaction_flickr
    }
    "pcloud" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_pcloud else R.drawable.quickaction_pcloud
    }
    "wasabi" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_wasabi else R.drawable.quickaction_wasabi
    }
    "webdav" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_webdav else R.drawable.quickaction_webdav
    }
    "filesservice" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_files else R.drawable.quickaction_files
    }
    "computer" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_computer else R.drawable.quickaction_computer
    }
    "photoprism" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_photoprism else R.drawable.quickaction_photoprism
    }
    "googledrive" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_googledrive else R.drawable.quickaction_googledrive
    }
    "box" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_box else R.drawable.quickaction_box
    }
    "ftp" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_ftp else R.drawable.quickaction_ftp
    }
    "ios" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_mobile else R.drawable.quickaction_mobile
    }
    "smb" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_smb else R.drawable.quickaction_smb
    }
    "fuji" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_canon else R.drawable.quickaction_canon
    }
    "sony" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_canon else R.drawable.quickaction_canon
    }
    "canon" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_canon else R.drawable.quickaction_canon
    }
    "lumix" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_canon else R.drawable.quickaction_canon
    }
    "nikon" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_canon else R.drawable.quickaction_canon
    }
    "zenfolio" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_zenfolio else R.drawable.quickaction_zenfolio
    }
    "transcend" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_transcend else R.drawable.quickaction_transcend
    }
    "backblaze" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_backblaze else R.drawable.quickaction_backblaze
    }
    "usb_camera" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_usb_camera else R.drawable.quickaction_usb_camera
    }
    "flashair" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_flashair else R.drawable.quickaction_flashair
    }
    "teracloud" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_teracloud else R.drawable.quickaction_teracloud
    }
    "dropbox" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_dropbox else R.drawable.quickaction_dropbox
    }
    "adobecloud" -> {
      return if (PhotoSyncApp.themeSuffix == "_dark") R.drawable.quickaction_canon else R.drawable.quickaction_canon
    }
  }
  // Only the fallback path includes the theme suffix, for example quickaction_foo_dark. It returns
  // null when that drawable is missing.
  val resId: Int = PhotoSyncApp.resources.getIdentifier("quickaction_" + icon + PhotoSyncApp.themeSuffix, "drawable", PhotoSyncApp.packageName)
  if (resId != 0) return resId
  return null
}

/**
 * Returns the display name of a service, using resourceTranslation on a fixed string resource for
 * each known title.
 */
fun PhotoSyncService.serviceTitle(): String? {
  when (title.lowercase()) {
    "smugmug" -> {
      return resourceTranslation(R.string.smugmug)
    }
    "amazons3" -> {
      return resourceTranslation(R.string.amazons3)
    }
    "googleplus" -> {
      return resourceTranslation(R.string.googleplus)
    }
    "camera" -> {
      return resourceTranslation(R.string.camera)
    }
    "canvio" -> {
      return resourceTranslation(R.string.canvio)
    }
    "olympus" -> {
      return resourceTranslation(R.string.olympus)
    }
    "flickr" -> {
      return resourceTranslation(R.string.flickr)
    }
    "pcloud" -> {
      return resourceTranslation(R.string.pcloud)
    }
    "wasabi" -> {
      return resourceTranslation(R.string.wasabi)
    }
    "webdav" -> {
      return resourceTranslation(R.string.webdav)
    }
    "filesservice" -> {
      return resourceTranslation(R.string.filesservice)
    }
    "computer" -> {
      return resourceTranslation(R.string.computer)
    }
    "photoprism" -> {
      return resourceTranslation(R.string.photoprism)
    }
    "googledrive" -> {
      return resourceTranslation(R.string.googledrive)
    }
    "box" -> {
      return resourceTranslation(R.string.box)
    }
    "ftp" -> {
      return resourceTranslation(R.string.ftp)
    }
    "ios" -> {
      return resourceTranslation(R.string.ios)
    }
    "smb" -> {
      return resourceTranslation(R.string.smb)
    }
    "fuji" -> {
      return resourceTranslation(R.string.fuji)
    }
    "sony" -> {
      return resourceTranslation(R.string.sony)
    }
    "canon" -> {
      return resourceTranslation(R.string.canon)
    }
    "lumix" -> {
      return resourceTranslation(R.string.lumix)
    }
    "nikon" -> {
      return resourceTranslation(R.string.nikon)
    }
    "zenfolio" -> {
      return resourceTranslation(R.string.zenfolio)
    }
    "transcend" -> {
      return resourceTranslation(R.string.transcend)
    }
    "backblaze" -> {
      return resourceTranslation(R.string.backblaze)
    }
    "usb_camera" -> {
      return resourceTranslation(R.string.usb_camera)
    }
    "flashair" -> {
      return resourceTranslation(R.string.flashair)
    }
    "teracloud" -> {
      return resourceTranslation(R.string.teracloud)
    }
    "dropbox" -> {
      return resourceTranslation(R.string.dropbox)
    }
    "adobecloud" -> {
      return resourceTranslation(R.string.adobecloud)
    }
  }
  // Unlisted titles look up a string resource named exactly like the lowercased title. A title
  // "OneDrive" searches for a string named onedrive. When none exists, getIdentifier gives 0 and
  // getString(0) throws Resources.NotFoundException, which is turned into a null result.
  val resId: Int = PhotoSyncApp.resources.getIdentifier(title.lowercase(), "string", PhotoSyncApp.packageName)
  return try {
    PhotoSyncApp.resources.getString(resId)
  }
  catch (exception: Resources.NotFoundException) {
    null
  }
}

/**
 * Builds the WebDAV base URL from the configuration. The scheme is https when usessl is set and
 * http otherwise, and the port is always written explicitly. The directory and target folder are
 * each path-encoded as UTF-8 and then appended as path components, so spaces or reserved
 * characters in folder names are escaped before they reach the URL.
 */
@Throws(UnsupportedEncodingException::class)
fun ServiceConfiguration.webDAVPath(): String {
  val folderServer = "http" + (if (usessl) "s" else "") + "://" + server + ":" + port
  val directoryEncoded = directory.urlPathEncodeUsingEncoding("UTF-8")
  val targetFolderEncoded = targetFolder.urlPathEncodeUsingEncoding("UTF-8")
  return folderServer.stringByAddingPathComponent(directoryEncoded).stringByAddingPathComponent(targetFolderEncoded)
}

/**
 * Produces the text of an rclone config with two INI-style sections. The first, [name], describes
 * the underlying remote for the service. The second, [name_crypt], is a crypt remote whose remote
 * line points at name:path. Each service branch below sets the remote type and connection keys,
 * and three flags drive what follows. pathInConfig says the path comes from pathHistory or the URL
 * rather than directory and target folder. authorizationInConfig says whether user and password
 * lines are written. userAccount and userKey name those two keys.
 */
@Throws(UnsupportedEncodingException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class)
fun ServiceConfiguration.clientSideEncryptionrCloneAsrCloneConf(): String {
  var conf = ""
  // whether the remote section and the crypt remote line are written
  var transferDirectory = true
  var pathInConfig = false
  var authorizationInConfig = true
  var userAccount = "user"
  var userKey = "pass"
  var advancedConfiguration = ""
  // The section name is derived from the configuration identifier. After cleanFilename, spaces
  // become underscores and the text is lowercased, so a cleaned identifier "My NAS" gives sections
  // [my_nas] and [my_nas_crypt].
  val configurationVersion = cleanFilename(configurationIdentifier, this).replace(" ", "_").lowercase()
  conf += "[$configurationVersion]\n"
  // service.target must hold a PhotoSyncService here. Otherwise the cast throws before any
  // configuration is produced.
  val serviceTitle = (service.target as PhotoSyncService).title.lowercase()
  when (serviceTitle) {
    "webdav" -> {
      // For WebDAV the url already contains the directory and target folder, so pathInConfig stays
      // true and the crypt remote points at the root of this remote. A non-empty keyFile clears
      // transferDirectory. Later, that drops the whole base section and the remote line, leaving
      // only the crypt section.
      pathInConfig = true
      conf += "type = webdav\n"
      conf += "url = " + webDAVPath() + "\n"
      if (keyFile.isNotEmpty()) {
        transferDirectory = false
      }
    }
    "teracloud" -> {
      // Handled the same way as WebDAV, with the url taken from webDAVPath.
      pathInConfig = true
      conf += "type = webdav\n"
      conf += "url = " + webDAVPath() + "\n"
      if (keyFile.isNotEmpty()) {
        transferDirectory = false
      }
    }
    "ftp" -> {
      // FTP-family remotes share host and port. The protocol selects the type: "ftps" gives type
      // ftp with tls true, "sftp" gives type sftp, and any other value gives plain ftp. The remote
      // path later comes from directory and target folder.
      conf += "host = " + server + "\n"
      conf += "port = " + port + "\n"
      if (protocol == "ftps") {
        conf += "type = ftp\n"
        conf += "tls = true\n"
      }
      else if (protocol == "sftp") {
        conf += "type = sftp\n"
      }
      else {
        conf += "type = ftp\n"
      }
    }
    "smb" -> {
      // SMB writes server and port. Like FTP, it takes credentials and its path from the shared
      // code after the when.
      conf += "type = smb\n"
      conf += "server = " + server + "\n"
      conf += "port = " + port + "\n"
    }
    "dropbox" -> {
      // Dropbox writes no user or password lines. Its path comes from pathHistory, a JSON array of
      // folder entries.
      pathInConfig = true
      authorizationInConfig = false
      conf += "type = dropbox\n"
      try {
        // Each entry overwrites the previous value, so the path_display of the last object entry
        // wins. For [{"path_display":"/Camera"},{"path_display":"/Camera/2024"}] the path becomes
        // /Camera/2024. Non-object entries are skipped, and a missing key yields an empty string.
        val history = JSONArray(pathHistory)
        for (index in 0 until history.length()) {
          val pathEntry = history.optJSONObject(index)
          if (pathEntry != null) {
            advancedConfiguration = pathEntry.optString("path_display", "")
          }
        }
      }
      catch (e: JSONException) {
        // an unreadable path history leaves the remote path empty
      }
    }
    "onedrive" -> {
      // OneDrive, Google Drive, Box and pCloud build the path by appending the filename of every
      // object entry in pathHistory as a path component, in array order. The history is read as a
      // chain of nested folder names rather than as full paths.
      pathInConfig = true
      authorizationInConfig = false
      conf += "type = onedrive\n"
      try {
        val history = JSONArray(pathHistory)
        for (index in 0 until history.length()) {
          val pathEntry = history.optJSONObject(index)
          if (pathEntry != null) {
            advancedConfiguration = advancedConfiguration.stringByAddingPathComponent(pathEntry.optString("filename", ""))
          }
        }
      }
      catch (e: JSONException) {
        // an unreadable path history leaves the remote path empty
      }
    }
    "googledrive" -> {
      pathInConfig = true
      authorizationInConfig = false
      conf += "type = drive\n"
      try {
        val history = JSONArray(pathHistory)
        for (index in 0 until history.length()) {
          val pathEntry = history.optJSONObject(index)
          if (pathEntry != null) {
            advancedConfiguration = advancedConfiguration.stringByAddingPathComponent(pathEntry.optString("filename", ""))
          }
        }
      }
      catch (e: JSONException) {
        // an unreadable path history leaves the remote path empty
      }
    }
    "box" -> {
      pathInConfig = true
      authorizationInConfig = false
      conf += "type = box\n"
      try {
        val history = JSONArray(pathHistory)
        for (index in 0 until history.length()) {
          val pathEntry = history.optJSONObject(index)
          if (pathEntry != null) {
            advancedConfiguration = advancedConfiguration.stringByAddingPathComponent(pathEntry.optString("filename", ""))
          }
        }
      }
      catch (e: JSONException) {
        // an unreadable path history leaves the remote path empty
      }
    }
    "backblaze" -> {
      // Backblaze B2 takes its path from pathHistory like the cloud drives. It keeps the
      // credential lines, but writes them under the keys account and key instead of user and pass.
      pathInConfig = true
      conf += "type = b2\n"
      try {
        val history = JSONArray(pathHistory)
        for (index in 0 until history.length()) {
          val pathEntry = history.optJSONObject(index)
          if (pathEntry != null) {
            advancedConfiguration = advancedConfiguration.stringByAddingPathComponent(pathEntry.optString("filename", ""))
          }
        }
      }
      catch (e: JSONException) {
        // an unreadable path history leaves the remote path empty
      }
      userAccount = "account"
      userKey = "key"
    }
    "amazons3", "wasabi" -> {
      // S3 and Wasabi share type s3 and differ in provider. The region comes from the region-name
      // preference and defaults to empty, in which case an empty region value is still written.
      // Only the AWS branch adds an endpoint, and only when optional_api_url is non-empty. The
      // path later comes from directory and target folder.
      conf += "type = s3\n"
      if (serviceTitle.equals("wasabi")) {
        conf += "provider = Wasabi\n"
        val region = PhotoSyncPrefs.getStringPreference(this@clientSideEncryptionrCloneAsrCloneConf, "region-name", "")
        conf += "region = $region\n"
      }
      else {
        conf += "provider = AWS\n"
        val region = PhotoSyncPrefs.getStringPreference(this@clientSideEncryptionrCloneAsrCloneConf, "region-name", "")
        conf += "region = $region\n"
        val optionalApiLocation =  PhotoSyncPrefs.getStringPreference(this@clientSideEncryptionrCloneAsrCloneConf, "optional_api_url", "")
        if (optionalApiLocation.isNotEmpty()) {
          conf += "endpoint = $optionalApiLocation\n"
        }
      }
    }
    "pcloud" -> {
      pathInConfig = true
      authorizationInConfig = false
      conf += "type = pcloud\n"
      try {
        val history = JSONArray(pathHistory)
        for (index in 0 until history.length()) {
          val pathEntry = history.optJSONObject(index)
          if (pathEntry != null) {
            advancedConfiguration = advancedConfiguration.stringByAddingPathComponent(pathEntry.optString("filename", ""))
          }
        }
      }
      catch (e: JSONException) {
        // an unreadable path history leaves the remote path empty
      }
    }
    else -> {
      // Any other service clears transferDirectory. The header written so far is then discarded,
      // and the output holds only the crypt section without a remote line.
      transferDirectory = false
    }
  }
  // Credential lines are written for every service that keeps authorizationInConfig, including the
  // unlisted ones. Those lines are still thrown away later if transferDirectory is false.
  if (authorizationInConfig) {
    var userAccountVal = username
    // An empty username is replaced by guest, so the user key is always present for services that
    // carry credentials.
    if (userAccountVal.isEmpty()) userAccountVal = "guest"
    conf += "$userAccount = $userAccountVal\n"
    if (password.isNotEmpty()) {
      // the account's password is stored encrypted by the app: rclone gets it obscured in clear
      val encryptionResult = RCloneConfigCryptor.encryptToConfigPassword(PhotoSyncApp.decrypt(password))
      // The password line is written only when the stored password is non-empty.
      if (encryptionResult != null) {
        conf += "$userKey = $encryptionResult\n"
      }
      else {
        conf += "$userKey = $password\n"
      }
    }
  }
  // Services that do not carry their path in the config use directory joined with targetFolder.
  // For example, Photos and Trip give a remote path of Photos followed by Trip as a component.
  if (!pathInConfig) {
    advancedConfiguration = directory.stringByAddingPathComponent(targetFolder)
  }
  // The order matters here. When transferDirectory is false, everything built so far is replaced
  // by an empty string before the crypt section is appended. The blank line otherwise separates
  // the two sections.
  conf = if (transferDirectory) conf + "\n" else ""
  conf += "[" + configurationVersion + "_crypt]\n"
  conf += "type = " + "crypt\n"
  // The crypt password and the salt, written as password2, each appear only when the stored value
  // is non-empty and RCloneConfigCryptor returns a result. If either check fails, that key is
  // simply absent.
  val encryptPassword = clientSideEncryptionPassword()
  if (encryptPassword.isNotEmpty()) {
    val cryptedPassword = RCloneConfigCryptor.encryptToConfigPassword(encryptPassword)
    if (cryptedPassword != null) {
      conf += "password = " + cryptedPassword + "\n"
    }
  }
  val encryptSalt = clientSideEncryptionSalt()
  if (encryptSalt.isNotEmpty()) {
    val cryptedSalt = RCloneConfigCryptor.encryptToConfigPassword(encryptSalt)
    if (cryptedSalt != null) {
      conf += "password2 = " + cryptedSalt + "\n"
    }
  }
  // 0 = off, 1 = obfuscate, anything else = standard
  when (PhotoSyncPrefs.getIntPreference(this@clientSideEncryptionrCloneAsrCloneConf, "PREF_KEY_RCLONE_ENCRYPT_FILENAMES", 2)) {
    0 -> conf += "filename_encryption = off\n"
    1 -> conf += "filename_encryption = obfuscate\n"
    else -> conf += "filename_encryption = standard\n"
  }
  // Directory-name encryption defaults to true when the preference was never stored.
  if (PhotoSyncPrefs.getBooleanPreference(this@clientSideEncryptionrCloneAsrCloneConf, "PREF_KEY_RCLONE_ENCRYPT_FOLDERNAMES", true)) {
    conf += "directory_name_encryption = true\n"
  }
  else {
    conf += "directory_name_encryption = false\n"
  }
  // The crypt remote wraps the base section by name. For example, my_nas with the path Photos/Trip
  // yields remote = my_nas:Photos/Trip, and WebDAV yields my_nas: with an empty path.
  if (transferDirectory) {
    conf += "remote = ${configurationVersion}:${advancedConfiguration}\n"
  }
  return conf
}

/**
 * Returns the Wi-Fi transfer size in effect. When PhotoSyncPrefs forces the pro restrictions for
 * the service, the service's small size replaces the configured transferSize.
 */
fun ServiceConfiguration.transferSize(): Int {
  return if (PhotoSyncPrefs.forceProRestrictions(service.target as PhotoSyncService)) {
    (service.target as PhotoSyncService).transferSizeSmall
  }
  else {
    transferSize
  }
}

/**
 * Cellular counterpart of transferSize(), substituting cellularTransferSizeSmall under forced pro
 * restrictions.
 */
fun ServiceConfiguration.transferSizeCellular(): Int {
  return if (PhotoSyncPrefs.forceProRestrictions(service.target as PhotoSyncService)) {
    (service.target as PhotoSyncService).cellularTransferSizeSmall
  }
  else {
    transferSizeCellular
  }
}

/**
 * Maps the effective Wi-Fi size to a quality label by comparing it with the service's large,
 * medium and small sizes in that order, so the first equal value wins. Any size matching none of
 * them is reported as full quality. Under forced pro restrictions the effective size equals
 * transferSizeSmall, so the label is low quality unless that value also equals the large or medium
 * size.
 */
fun ServiceConfiguration.wifiTransferSizeAsString(): String {
  if (transferSize() == (service.target as PhotoSyncService).transferSizeLarge) {
    return resourceTranslation(R.string.size_description_high_quality)
  }
  else if (transferSize() == (service.target as PhotoSyncService).transferSizeMedium) {
    return resourceTranslation(R.string.size_description_medium_quality)
  }
  else if (transferSize() == (service.target as PhotoSyncService).transferSizeSmall) {
    return resourceTranslation(R.string.size_description_low_quality)
  }
  else {
    return resourceTranslation(R.string.size_description_full_quality)
  }
}

/**
 * Cellular counterpart of wifiTransferSizeAsString(), comparing against the service's cellular
 * large, medium and small sizes in that order.
 */
fun ServiceConfiguration.cellularTransferSizeAsString(): String {
  if (transferSizeCellular() == (service.target as PhotoSyncService).cellularTransferSizeLarge) {
    return resourceTranslation(R.string.size_description_high_quality)
  }
  else if (transferSizeCellular() == (service.target as PhotoSyncService).cellularTransferSizeMedium) {
    return resourceTranslation(R.string.size_description_medium_quality)
  }
  else if (transferSizeCellular() == (service.target as PhotoSyncService).cellularTransferSizeSmall) {
    return resourceTranslation(R.string.size_description_low_quality)
  }
  else {
    return resourceTranslation(R.string.size_description_full_quality)
  }
}

/**
 * Builds a two-part Wi-Fi summary, "<photo part>, <video part>". The photo part is the quality
 * label, or the no-photo text when photo transfer is switched off for Wi-Fi. The video part
 * reflects transferVideo.
 */
fun ServiceConfiguration.qualityAndVideoSummaryWifi(): String {
  var summary: String
  val sizeString = if (wifiTransferPhotos()) wifiTransferSizeAsString() else resourceTranslation(R.string.no_photo)
  summary = if (transferVideo) {
    PhotoSyncApp.appContext.resources.getString(R.string.videos)
  }
  else {
    PhotoSyncApp.appContext.resources.getString(R.string.no_videos)
  }
  // Positional arguments keep the photo part first and the video part second in the formatted
  // summary.
  summary = String.format(Locale.getDefault(), "%1\$s, %2\$s", sizeString, summary)
  return summary
}

/**
 * Cellular summary, built the same way from cellularTransferPhotos and transferVideoCellular.
 */
fun ServiceConfiguration.qualityAndVideoSummaryCellular(): String {
  var summary: String
  val sizeString = if (cellularTransferPhotos()) cellularTransferSizeAsString() else resourceTranslation(R.string.no_photo)
  summary = if (transferVideoCellular) {
    PhotoSyncApp.appContext.resources.getString(R.string.videos)
  }
  else {
    PhotoSyncApp.appContext.resources.getString(R.string.no_videos)
  }
  summary = String.format(Locale.getDefault(), "%1\$s, %2\$s", sizeString, summary)
  return summary
}

/**
 * Each encryption method has its own biometrics flag, both defaulting to false. Status 0, or any
 * value other than 1 and 2, never uses biometrics.
 */
fun ServiceConfiguration.useBiometrics(): Boolean {
  return when (clientSideEncryptionStatus()) {
    2 -> PhotoSyncPrefs.getBooleanPreference(this, "PREF_KEY_OPENSSL_USE_BIOMETRICS", false)
    1 -> PhotoSyncPrefs.getBooleanPreference(this, "PREF_KEY_RCLONE_USE_BIOMETRICS", false)
    else -> false
  }
}

/**
 * Both encryption methods read the passcode from the same preference key. A stored value is
 * decrypted with cryptoPassword, an empty one is returned unchanged, and with no encryption the
 * result is always empty.
 */
fun ServiceConfiguration.clientSideEncryptionPasscode(): String {
  return when (clientSideEncryptionStatus()) {
    2 -> {
      val passcode = PhotoSyncPrefs.getStringPreference(this, "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE", "")
      if (passcode.isNotEmpty()) passcode.decryptWithPassword(cryptoPassword) else passcode
    }
    1 -> {
      val passcode = PhotoSyncPrefs.getStringPreference(this, "PREF_KEY_CLIENT_SIDE_ENCRYPTION_PASSCODE", "")
      if (passcode.isNotEmpty()) passcode.decryptWithPassword(cryptoPassword) else passcode
    }
    else -> ""
  }
}

/**
 * Returns the client-side encryption password for the active method: OpenSSL reads
 * PREF_KEY_OPENSSL_PASSWORD and rclone reads PREF_KEY_RCLONE_PASSWORD. The rclone config builder
 * calls this and omits the crypt password line when it returns empty.
 */
fun ServiceConfiguration.clientSideEncryptionPassword(): String {
  return when (clientSideEncryptionStatus()) {
    2 -> {
      val storedPassword = PhotoSyncPrefs.getStringPreference(this, "PREF_KEY_OPENSSL_PASSWORD", "")
      if (storedPassword.isNotEmpty()) storedPassword.decryptWithPassword(cryptoPassword) else storedPassword
    }
    1 -> {
      val storedPassword = PhotoSyncPrefs.getStringPreference(this, "PREF_KEY_RCLONE_PASSWORD", "")
      if (storedPassword.isNotEmpty()) storedPassword.decryptWithPassword(cryptoPassword) else storedPassword
    }
    else -> ""
  }
}

/**
 * Returns the decrypted salt, read from PREF_KEY_RCLONE_SALT for both encryption methods. An empty
 * stored value and the no-encryption case both yield an empty string, which makes the rclone
 * builder leave out password2.
 */
fun ServiceConfiguration.clientSideEncryptionSalt(): String {
  return when (clientSideEncryptionStatus()) {
    2 -> {
      val storedSalt = PhotoSyncPrefs.getStringPreference(this, "PREF_KEY_RCLONE_SALT", "")
      if (storedSalt.isNotEmpty()) storedSalt.decryptWithPassword(cryptoPassword) else storedSalt
    }
    1 -> {
      val storedSalt = PhotoSyncPrefs.getStringPreference(this, "PREF_KEY_RCLONE_SALT", "")
      if (storedSalt.isNotEmpty()) storedSalt.decryptWithPassword(cryptoPassword) else storedSalt
    }
    else -> ""
  }
}

// 0 = none, 1 = rclone, 2 = OpenSSL
fun ServiceConfiguration.clientSideEncryptionStatus(): Int {
  // The value defaults to 0 when never stored, so a configuration that was never set up reads as
  // unencrypted. useBiometrics and the passcode, password and salt readers all branch on this
  // result.
  return PhotoSyncPrefs.getIntPreference(this, "pref_key_client_side_encryption", 0)
}

/**
 * Reads the same key with the same default as clientSideEncryptionStatus(), so the label always
 * agrees with the status value. Unknown values are shown as no encryption.
 */
fun ServiceConfiguration.clientSideEncryptionStatusString(): String {
  return when (PhotoSyncPrefs.getIntPreference(this, "pref_key_client_side_encryption", 0)) {
    2 -> resourceTranslation(R.string.openssl)
    1 -> resourceTranslation(R.string.rclone)
    else -> resourceTranslation(R.string.encryption_none)
  }
}

/**
 * This and the following per-configuration switches all default to true when never stored. A fresh
 * configuration therefore warns about skipped media and has every media category enabled on both
 * Wi-Fi and cellular.
 */
fun ServiceConfiguration.wifiSkippedMediaWarning(): Boolean {
  return PhotoSyncPrefs.getBooleanPreference(this, "pref_key_service_wifi_media_skipped_warning", true)
}

fun ServiceConfiguration.cellularSkippedMediaWarning(): Boolean {
  return PhotoSyncPrefs.getBooleanPreference(this, "pref_key_service_cellular_media_skipped_warning", true)
}

/**
 * The photo switches also decide whether the quality summaries show a size label or the no-photo
 * text.
 */
fun ServiceConfiguration.wifiTransferPhotos(): Boolean {
  return PhotoSyncPrefs.getBooleanPreference(this, "pref_key_service_wifi_transfer_photos", true)
}

fun ServiceConfiguration.cellularTransferPhotos(): Boolean {
  return PhotoSyncPrefs.getBooleanPreference(this, "pref_key_service_cellular_transfer_photos", true)
}

fun ServiceConfiguration.wifiTransferScreenshots(): Boolean {
  return PhotoSyncPrefs.getBooleanPreference(this, "pref_key_service_wifi_screenshots", true)
}

fun ServiceConfiguration.cellularTransferScreenshots(): Boolean {
  return PhotoSyncPrefs.getBooleanPreference(this, "pref_key_service_cellular_screenshots", true)
}

fun ServiceConfiguration.wifiTransferWhatsApp(): Boolean {
  return PhotoSyncPrefs.getBooleanPreference(this, "pref_key_service_wifi_whatsapp", true)
}

fun ServiceConfiguration.cellularTransferWhatsApp(): Boolean {
  return PhotoSyncPrefs.getBooleanPreference(this, "pref_key_service_cellular_whatsapp", true)
}

/**
 * Instantiates a class by its fully qualified name through its public no-argument constructor. A
 * missing class, an abstract or interface type, or an inaccessible constructor is logged and gives
 * null. Exceptions thrown by the constructor itself are not among the three caught here and pass
 * through to the caller.
 */
fun String.objectFromClassname(): Any? {
  try {
    val objClazz = Class.forName(this)
    return objClazz.newInstance()
  }
  catch (e: ClassNotFoundException) {
    Logger.getLogger("APP EXTENSIONS").error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, ""))
  }
  catch (e: InstantiationException) {
    Logger.getLogger("APP EXTENSIONS").error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, ""))
  }
  catch (e: IllegalAccessException) {
    Logger.getLogger("APP EXTENSIONS").error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, ""))
  }
  return null
}

/**
 * Calls the PackageInfoFlags overload on API 33 and later and the int overload below it, widening
 * flags to long for the newer call. Both paths throw NameNotFoundException when the package is not
 * installed.
 */
@Suppress("DEPRECATION")
@Throws(PackageManager.NameNotFoundException::class)
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    return getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
  }
  else {
    return getPackageInfo(packageName, flags)
  }
}

/**
 * The tag selects the log4j logger. The message is prefixed with PhotoSyncApp.logInfo and a space,
 * and a null message is logged as the text null.
 */
fun logError(tag: String, message: String?) {
  Logger.getLogger(tag).error(PhotoSyncApp.logInfo + " " + message)
}
/**
 * Debug-level counterpart of logError, using the same logInfo prefix.
 */
fun logDebug(tag: String, message: String?) {
  Logger.getLogger(tag).debug(PhotoSyncApp.logInfo + " " + message)
}
fun logTimestamp(tag: String, message: String?) {
  val formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
  LocalDateTime.now().format(formatter)
}

/**
 * Reads a typed Parcelable extra. On API 33 and later the class-checked overload is used. Earlier
 * versions use the untyped call with a safe cast, so an extra of another type yields null instead
 * of throwing. reified is what makes T::class.java available inside the inline function.
 */
@Suppress("DEPRECATION")
inline fun <reified T: Parcelable> Intent.parcelable(key: String): T? = when {
  Build.VERSION.SDK_INT >= 33 -> getParcelableExtra(key, T::class.java)
  else -> getParcelableExtra(key) as? T
}

/**
 * Bundle counterpart of Intent.parcelable, with the same API 33 split and the same null result for
 * an absent key or a mismatched type.
 */
@Suppress("DEPRECATION")
inline fun <reified T: Parcelable> Bundle.parcelable(key: String): T? = when {
  Build.VERSION.SDK_INT >= 33 -> getParcelable(key, T::class.java)
  else -> getParcelable(key) as? T
}
