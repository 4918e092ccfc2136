/*
 * Keeps the app's settings behind one singleton with two stores. Plain values go through the
 * shared preferences of PreferenceManager. Values of one service configuration are parsed from
 * that configuration's customPrefs JSON string and written back to it, and are saved only once the
 * configuration has a nonzero id. On these stores sit typed getters and JVM-static wrappers, the
 * feature checks that combine service lists with the billing helper, trial bookkeeping in seconds,
 * storage and camera targets, and a placeholder engine that builds file names and subfolders from
 * a media file or from example values. Marking files new or synced runs on an IO coroutine and
 * reports back on the main thread.
 */
package com.elsavo.photosync.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import com.elsavo.extensions.actionButtonIconResource
import com.elsavo.extensions.documentUriToFolder
import com.elsavo.extensions.qualityAndVideoSummaryCellular
import com.elsavo.extensions.qualityAndVideoSummaryWifi
import com.elsavo.extensions.quickActionIconResource
import com.elsavo.extensions.settingsIconResource
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startFloatingActivityFor
import com.elsavo.extensions.translationForResourceName
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.PlayServicesHelper
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.HUDAlertDialog
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.data.Location
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.Schedule
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.EncryptionFilenameMode
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor
import com.elsavo.photosync.encryption.encryptDirectoryNames
import com.elsavo.photosync.encryption.filenameEncryptionMode
import com.elsavo.photosync.inapp.BillingHelper
import com.elsavo.photosync.inapp.DefaultBillingHelper
import com.elsavo.photosync.inapp.PhotoSyncBillingHelper
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener
import com.elsavo.photosync.listeners.ActionListener
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.PhotoSyncRESTClient
import com.elsavo.photosync.settings.data.AutotransferAlbum
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.apache.log4j.Level
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's settings. Plain values live in the shared preferences of [PreferenceManager]; values
 * of one service configuration live in its customPrefs JSON. Kotlin callers use PhotoSyncPrefs.x,
 * Java callers PhotoSyncPrefs.getInstance().x.
 */
object PhotoSyncPrefs : PhotoSyncBasePrefs() {

    /**
     * Logger name used when setPreference fails to put a value.
     */
    const val TAG = "PhotoSyncPrefs"

    /** File name shown in the file name and subfolder previews. */
    const val EXAMPLE_FILENAME = "IMG_0001.JPG"

    /**
     * The sku strings also serve as package names in isAddOnInstalled and getStoreURL, and are
     * appended to the trial keys.
     */
    const val SKU_AUTOTRANSFER = "com.elsavo.photosync.autotransfer"
    const val SKU_NAS = "com.elsavo.photosync.nas"
    const val SKU_PHOTOSERVICES = "com.elsavo.photosync.photoservices"
    const val SKU_FULLFEATURED = "com.elsavo.photosync.fullfeatured"

    /** Services of the plus level (badge "plus" before release 4.0 prices). */
    private val PLUS_SERVICES = listOf("smugmug", "googleplus", "flickr", "pcloud", "webdav", "filesservice", "photoprism",
        "googledrive", "box", "ftp", "smb", "zenfolio", "teracloud", "dropbox", "onedrive")
    /** Services of the premium level. */
    private val PREMIUM_SERVICES = listOf("amazons3", "backblaze", "canon", "camera", "canvio", "fuji", "lumix", "nikon",
        "olympus", "sony", "transcend", "wasabi", "usb_camera", "flashair")
    /** Add-on of the 4.0 release that unlocks a service. */
    private val NAS_SERVICES = listOf("smb", "ftp", "webdav", "filesservice", "photoprism", "teracloud", "canvio", "transcend", "flashair")
    /**
     * No title is in both add-on lists. canvio, transcend and flashair are also premium, as are
     * amazons3, wasabi and backblaze. Under isRelease40, isValidService decides those by their
     * add-on before it reaches the premium check.
     */
    private val PHOTOSERVICE_SERVICES = listOf("smugmug", "googleplus", "flickr", "pcloud", "googledrive", "box", "zenfolio",
        "dropbox", "onedrive", "amazons3", "wasabi", "backblaze")

    /**
     * increaseGridSize and decreaseGridSize stop at these bounds; a value written directly through
     * gridSize is stored as given.
     */
    private const val GRID_SIZE_MIN = 2
    private const val GRID_SIZE_MAX = 8
    /**
     * An interstitial is due once the start counter is at least this many starts past the index
     * recorded by updateLastInterstitialIndex.
     */
    private const val INTERSTITIAL_EVERY_STARTS = 5

    /**
     * Scope of markObjects on the IO dispatcher. Nothing in this object cancels it, so launched
     * jobs run on after the caller is gone.
     */
    private val networkScope = CoroutineScope(Dispatchers.IO)

    @JvmStatic
    fun getInstance(): PhotoSyncPrefs = this

    /**
     * Looked up on each access rather than cached, so every read and write goes through the
     * PreferenceManager instance of the app context.
     */
    private val preferences: SharedPreferences
        get() = PreferenceManager.getInstance(PhotoSyncApp.appContext).sharedPreferences

    // ---------------------------------------------------------------------------------------------
    // Plain preferences

    @JvmStatic
    fun save() {
        // Runs a synchronous commit of an empty edit. addTrial and removeTrial call it after their
        // apply()-based writes.
        preferences.edit().commit()
    }

    @JvmStatic
    fun preferenceValueExists(key: String): Boolean = preferences.contains(key)

    @JvmStatic
    fun getStringPreference(key: String, defaultValue: String): String {
        // The elvis covers a null from the platform call, so the result is never null.
        return preferences.getString(key, defaultValue) ?: defaultValue
    }

    @JvmStatic
    fun setStringPreference(key: String, value: String?) {
        // apply() writes asynchronously. Under the SharedPreferences contract, a null value
        // removes the key, so the next read returns the caller's default.
        preferences.edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getBoolPreference(key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    @JvmStatic
    fun setBoolPreference(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    /**
     * As with the other typed getters, SharedPreferences throws ClassCastException when the key
     * holds a value of another type, for example a string read here as an int.
     */
    @JvmStatic
    fun getIntPreference(key: String, defaultValue: Int): Int {
        return preferences.getInt(key, defaultValue)
    }

    @JvmStatic
    fun setIntPreference(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    @JvmStatic
    fun getLongPreference(key: String, defaultValue: Long): Long {
        return preferences.getLong(key, defaultValue)
    }

    @JvmStatic
    fun setLongPreference(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    /** A list stored as a JSON array of strings. */
    @JvmStatic
    fun getArrayListPreference(key: String): ArrayList<String> {
        // A missing key reads as "[]" and gives an empty list. Malformed JSON also ends in the
        // empty-handed catch, and a failure part way through keeps the elements read so far.
        val result = ArrayList<String>()
        try {
            val array = JSONArray(getStringPreference(key, "[]"))
            for (i in 0 until array.length()) {
                result.add(array.getString(i))
            }
        } catch (e: JSONException) {
        }
        return result
    }

    @JvmStatic
    fun setArrayListPreference(key: String, list: List<String>) {
        val array = JSONArray()
        for (item in list) {
            array.put(item)
        }
        // Stored as the array's JSON text, for example ["a","b"], so getArrayListPreference reads
        // it back in the same order.
        setStringPreference(key, array.toString())
    }

    // ---------------------------------------------------------------------------------------------
    // Preferences of one service configuration (JSON in customPrefs)

    private fun customPrefs(configuration: ServiceConfiguration?): JSONObject {
        // A null configuration, or customPrefs that is not valid JSON, gives a fresh empty object,
        // so reads fall back to their defaults.
        if (configuration == null) return JSONObject()
        return try {
            JSONObject(configuration.customPrefs)
        } catch (e: JSONException) {
            JSONObject()
        }
    }

    @JvmStatic
    fun setPreference(configuration: ServiceConfiguration?, key: String?, value: Any?) {
        if (configuration == null || key == null) return
        // Starts from the parsed object. If the stored text is not valid JSON, writing one key
        // replaces all earlier content with just that key.
        val json = customPrefs(configuration)
        try {
            // A null value is stored as JSONObject.NULL, which the string getter treats as absent.
            // put throws for a NaN or infinite double; the error is logged and the object is kept
            // without the key.
            json.put(key, value ?: JSONObject.NULL)
        } catch (e: JSONException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "setPreference: "))
        }
        // The JSON is written back even when put failed, so customPrefs is re-serialised either
        // way.
        configuration.customPrefs = json.toString()
        // With id 0 only the in-memory customPrefs changes; save() runs only for a nonzero id.
        if (configuration.id != 0L) {
            configuration.save()
        }
    }

    @JvmStatic
    fun getStringPreference(configuration: ServiceConfiguration?, key: String?): String {
        return getStringPreference(configuration, key, "")
    }

    @JvmStatic
    fun getStringPreference(configuration: ServiceConfiguration?, key: String?, defaultValue: String): String {
        if (key == null) return defaultValue
        val json = customPrefs(configuration)
        // The has/isNull check makes a stored JSON null return defaultValue; without it, optString
        // would give the text "null". Numbers and booleans come back as their text.
        if (!json.has(key) || json.isNull(key)) return defaultValue
        return json.optString(key, defaultValue)
    }

    @JvmStatic
    fun getBooleanPreference(configuration: ServiceConfiguration?, key: String?): Boolean {
        return getBooleanPreference(configuration, key, false)
    }

    @JvmStatic
    fun getBooleanPreference(configuration: ServiceConfiguration?, key: String?, defaultValue: Boolean): Boolean {
        if (key == null) return defaultValue
        // optBoolean also accepts the strings "true" and "false" in any case; any other value
        // gives defaultValue.
        return customPrefs(configuration).optBoolean(key, defaultValue)
    }

    @JvmStatic
    fun getIntPreference(configuration: ServiceConfiguration?, key: String?, defaultValue: Int): Int {
        if (key == null) return defaultValue
        // optInt coerces numbers and numeric strings and truncates, so a stored 3.9 or "3.9" gives
        // 3.
        return customPrefs(configuration).optInt(key, defaultValue)
    }

    @JvmStatic
    fun getLongPreference(configuration: ServiceConfiguration?, key: String?): Long {
        if (key == null) return 0
        // There is no default parameter here: a null key, a null configuration or a missing key
        // all read as 0.
        return customPrefs(configuration).optLong(key, 0)
    }

    /**
     * A null configuration parses to an empty object, so it also gets the app-wide value, which
     * itself defaults to true.
     */
    @JvmStatic
    fun getFileOverwrite(configuration: ServiceConfiguration?): Boolean {
        // A configuration without its own value follows the app-wide setting.
        return getBooleanPreference(configuration, "pref_key_allow_overwrite", getBoolPreference("pref_key_allow_overwrite", true))
    }

    /** The delete-after-transfer choice: "no", "photos_videos", "photos_only" or "videos_only". */
    @JvmStatic
    fun getDeleteAfterTransfer(configuration: ServiceConfiguration?): String {
        // A null configuration or an unset key reads as "no".
        return getStringPreference(configuration, "pref_key_del_after_transfer", "no")
    }

    @JvmStatic
    fun jpegConversionQuality(configuration: ServiceConfiguration): Int {
        // The network is checked on every call, so the same configuration gives the Wi-Fi level or
        // the cellular level depending on the connection at that moment.
        val key = if (PhotoSyncApp.isWifi()) "PREF_KEY_SERVICE_WIFI_JPEG_QUALITY" else "PREF_KEY_SERVICE_CELLULAR_JPEG_QUALITY"
        // Stored as a level from 0 (lowest) to 4 (highest).
        return when (getIntPreference(configuration, key, 3)) {
            // Example: a stored 2 gives 80. An unset key gives level 3, so 90. A negative level or
            // any level above 4 falls to 100.
            0 -> 60
            1 -> 70
            2 -> 80
            3 -> 90
            else -> 100
        }
    }

    /**
     * Both summaries come from extension functions on the configuration; these wrappers only
     * expose them as static methods.
     */
    @JvmStatic
    fun getQualityAndVideoSummaryWifi(configuration: ServiceConfiguration): String = configuration.qualityAndVideoSummaryWifi()

    @JvmStatic
    fun getQualityAndVideoSummaryCellular(configuration: ServiceConfiguration): String = configuration.qualityAndVideoSummaryCellular()

    // ---------------------------------------------------------------------------------------------
    // App, store and feature level

    @JvmStatic
    fun appName(): String = APP_NAME

    /**
     * The first call creates the billing helper, through billingHelper().
     */
    @JvmStatic
    fun appNameAndLevel(): String = APP_NAME + " (" + billingHelper().featureLevel + ")"

    val supportMail: String
        @JvmName("supportMailValue") get() = SUPPORT_MAIL

    @JvmStatic
    fun getSupportMail(): String = SUPPORT_MAIL

    /**
     * billingHelper picks its implementation by comparing this value to STORE_PLAYSTORE.
     */
    @JvmStatic
    fun supportedStore(): String = forceStore

    /**
     * The support id is the install UUID, so it stays stable across reset(), which keeps the
     * stored UUID.
     */
    @JvmStatic
    fun supportID(): String = getUUID().toString()

    /**
     * Created by billingHelper on first use and returned on every later call.
     */
    private var billingHelperInstance: BillingHelper? = null

    @JvmStatic
    fun billingHelper(): BillingHelper {
        // The first call chooses the implementation from supportedStore(). Later calls return that
        // same instance even if the store value changes.
        val helper = billingHelperInstance
        if (helper != null) return helper
        val newHelper = if (supportedStore() == STORE_PLAYSTORE) {
            PhotoSyncBillingHelper(PhotoSyncApp.appContext, BillingInitListenerOne())
        } else {
            DefaultBillingHelper(PhotoSyncApp.appContext, BillingInitListenerTwo())
        }
        billingHelperInstance = newHelper
        return newHelper
    }

    @JvmStatic
    fun isProApp(): Boolean = billingHelper().hasPro

    val isAutotransferAvailable: Boolean
        @JvmName("isAutotransferAvailableValue") get() = billingHelper().isAutotransferAvailable

    @JvmStatic
    fun isAutotransferAvailable(): Boolean = isAutotransferAvailable

    /** Whether an add-on app signed like this app is installed. */
    @JvmStatic
    fun isAddOnInstalled(sku: String): Boolean {
        // getPackageInfo throws when no package of that name exists. The catch turns that, and any
        // other error, into false. An installed package with a different signature is also false.
        val context = PhotoSyncApp.appContext
        return try {
            val packageManager = context.packageManager
            packageManager.getPackageInfo(sku, 0)
            packageManager.checkSignatures(context.packageName, sku) == android.content.pm.PackageManager.SIGNATURE_MATCH
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun getAvailableSkus(): List<String> = listOf(SKU_AUTOTRANSFER, SKU_NAS, SKU_PHOTOSERVICES, SKU_FULLFEATURED)

    /** The add-on a service needs under the 4.0 release, or null for services that need none. */
    @JvmStatic
    fun getSkuForService(service: PhotoSyncService): String? {
        // The title is lowercased with the ROOT locale, so a title such as "WebDAV" matches
        // "webdav" whatever the device locale.
        val title = service.title.lowercase(Locale.ROOT)
        if (title in NAS_SERVICES) return SKU_NAS
        if (title in PHOTOSERVICE_SERVICES) return SKU_PHOTOSERVICES
        return null
    }

    @JvmStatic
    fun isPremiumService(service: PhotoSyncService): Boolean {
        return service.title.lowercase(Locale.ROOT) in PREMIUM_SERVICES
    }

    /** Whether the user may use this service with what was bought or is on trial. */
    @JvmStatic
    fun isValidService(service: PhotoSyncService): Boolean {
        val helper = billingHelper()
        val title = service.title.lowercase(Locale.ROOT)
        // Under isRelease40, a service with an add-on needs that add-on, a premium-only service
        // needs premium, and any other service is allowed. Example: "wasabi" maps to
        // SKU_PHOTOSERVICES, so hasPremium alone does not unlock it.
        if (isRelease40) {
            val sku = getSkuForService(service)
            if (sku != null) {
                return when (sku) {
                    SKU_NAS -> helper.hasNASSupport
                    SKU_PHOTOSERVICES -> helper.hasPhotoServiceSupport
                    else -> false
                }
            }
            if (title in PREMIUM_SERVICES) {
                return helper.hasPremium || helper.hasPremiumCross
            }
            return true
        }
        // Without isRelease40: "dropbox" is in the plus list and needs pro, premium, premium-cross
        // or legacy. "fuji" is only premium and needs premium or premium-cross. Titles in neither
        // list are allowed.
        if (title in PLUS_SERVICES) {
            return helper.hasPro || helper.hasPremium || helper.hasPremiumCross || helper.isLegacy
        }
        if (title in PREMIUM_SERVICES) {
            return helper.hasPremium || helper.hasPremiumCross
        }
        return true
    }

    /** Free users of the subscription model transfer in the small size only. */
    @JvmStatic
    fun forceProRestrictions(service: PhotoSyncService?): Boolean {
        // The service argument is not read; the result depends only on the release flag and the
        // helper's purchase flags.
        if (isRelease40) return false
        val helper = billingHelper()
        // Example: a user with only isLegacy set is not restricted, while a user with none of the
        // four flags is.
        return !(helper.hasPro || helper.hasPremium || helper.hasPremiumCross || helper.isLegacy)
    }

    @JvmStatic
    fun getStoreURL(sku: String?): Uri? {
        // A null sku gives null instead of a URI; otherwise the sku becomes the app id of the
        // store page.
        if (sku == null) return null
        return Uri.parse("https://play.google.com/store/apps/details?id=$sku")
    }

    @JvmStatic
    fun getRatingURL(): Uri = Uri.parse("https://play.google.com/store/apps/details?id=" + PhotoSyncApp.appContext.packageName)

    @JvmStatic
    fun getSkuBackgroundColor(sku: String): Int {
        // Any other sku, including SKU_FULLFEATURED, gets the last colour.
        return when (sku) {
            SKU_AUTOTRANSFER -> Color.parseColor("#FF2E7D32")
            SKU_NAS -> Color.parseColor("#FF1565C0")
            SKU_PHOTOSERVICES -> Color.parseColor("#FFEF6C00")
            else -> Color.parseColor("#FF616161")
        }
    }

    @JvmStatic
    fun getDrawableResource(name: String?): Int {
        if (name == null) return 0
        val context = PhotoSyncApp.appContext
        // getIdentifier returns 0 when no drawable has that name, which is the same value a null
        // name gives.
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    // ---------------------------------------------------------------------------------------------
    // Trials. A trial holds its expiry time in seconds; 0 means no trial was started.

    private fun trialKey(sku: String): String = "pref_key_trial_" + sku

    /**
     * SKU_FULLFEATURED and unknown skus have no reminder key, so addTrial and removeTrial touch
     * only their trial time.
     */
    private fun trialNotificationKey(sku: String): String? {
        return when (sku) {
            SKU_AUTOTRANSFER -> "pref_key_trial_autotransfer_notification"
            SKU_NAS -> "pref_key_trial_nas_notification"
            SKU_PHOTOSERVICES -> "pref_key_trial_photoservices_notification"
            else -> null
        }
    }

    @JvmStatic
    fun getTrialTime(sku: String?): Long {
        if (sku == null) return 0
        // The value is in seconds. It is 0 for a null sku or when no trial was stored.
        return getLongPreference(trialKey(sku), 0)
    }

    @JvmStatic
    fun isActiveTrial(sku: String?): Boolean {
        val trial = getTrialTime(sku)
        // Seconds are multiplied by 1000 to compare with the clock in milliseconds. Example: an
        // expiry of 1,000,000 s is active while Date().time is below 1,000,000,000.
        return trial > 0 && trial * 1000 > Date().time
    }

    @JvmStatic
    fun isExpiredTrial(sku: String?): Boolean {
        val trial = getTrialTime(sku)
        // Active and expired exclude each other, and both are false when no trial exists (time 0).
        // The exact expiry instant already counts as expired.
        return trial > 0 && trial * 1000 <= Date().time
    }

    /** Stores a trial granted by the license server; the reminder is due one day before it ends. */
    @JvmStatic
    fun addTrial(sku: String, trialdate: Long) {
        // An empty sku is ignored, so no bare "pref_key_trial_" key gets written.
        if (sku.isEmpty()) return
        setLongPreference(trialKey(sku), trialdate)
        trialNotificationKey(sku)?.let {
            // The reminder is stored as a string, 86,400 seconds (24 × 60 × 60) before the expiry,
            // while the trial time itself is a long.
            setStringPreference(it, (trialdate - 24 * 60 * 60).toString())
        }
        save()
    }

    @JvmStatic
    fun removeTrial(sku: String) {
        if (sku.isEmpty()) return
        // The trial key is removed rather than set to 0; getTrialTime then reads its 0 default.
        // The reminder, when the sku has one, is set to "0".
        preferences.edit().remove(trialKey(sku)).apply()
        trialNotificationKey(sku)?.let {
            setStringPreference(it, "0")
        }
        save()
    }

    @JvmStatic
    fun activateTrial(sku: String?, listener: TrialActivationListener?) {
        // Delegated to PhotoSyncRESTClient, which reports to the listener; nothing is stored by
        // this method.
        PhotoSyncRESTClient.activateTrial(sku, listener)
    }

    private fun trialTitle(sku: String): String {
        // Skus other than the three add-ons use just the app name as the title.
        return when (sku) {
            SKU_AUTOTRANSFER -> PhotoSyncApp.getString(R.string.sku_autotransfer_trial)
            SKU_NAS -> String.format(PhotoSyncApp.getString(R.string.sku_nas_trial), appName())
            SKU_PHOTOSERVICES -> String.format(PhotoSyncApp.getString(R.string.sku_photoservices_trial), appName())
            else -> appName()
        }
    }

    /** Offers a trial for the add-on; the dialog answers with result code 10 to start it. */
    @JvmStatic
    fun showTrialMessage(sku: String, activity: Activity, contract: ActivityResultLauncher<Intent>, forceLight: Boolean) {
        // The bundle uses the same four text keys that alertIntent puts into the Intent, plus the
        // dialog type and the light-theme flag.
        val bundle = Bundle()
        bundle.putString("ttitle", trialTitle(sku))
        bundle.putString("tmessage", PhotoSyncApp.getString(R.string.feature_free_trial_text))
        bundle.putString("tpositive", PhotoSyncApp.getString(R.string.start_trial))
        bundle.putString("tnegative", PhotoSyncApp.getString(R.string.cancel))
        bundle.putInt("dialogtype", trialDialogType(sku))
        bundle.putBoolean("bforcelight", forceLight)
        activity.startAlertDialogFor(contract, bundle)
    }

    /** Old form: the activity receives the answer in onActivityResult (request code 2943). */
    @JvmStatic
    fun showTrialMessage(sku: String, activity: Activity) {
        // This form puts no dialog type and no light-theme flag into the Intent.
        val intent = alertIntent(activity, trialTitle(sku), PhotoSyncApp.getString(R.string.feature_free_trial_text),
            PhotoSyncApp.getString(R.string.start_trial), PhotoSyncApp.getString(R.string.cancel))
        // All three old-form dialogs use the same request code, so a caller that shows more than
        // one must tell their answers apart itself.
        activity.startActivityForResult(intent, 2943)
    }

    /** The trial has ended; the dialog answers with result code 10 to open the store. */
    @JvmStatic
    fun openTrialExpiredDialog(activity: Activity, sku: String, contract: ActivityResultLauncher<Intent>, forceLight: Boolean) {
        val bundle = Bundle()
        bundle.putString("ttitle", trialTitle(sku))
        bundle.putString("tmessage", PhotoSyncApp.getString(R.string.trial_expired))
        bundle.putString("tpositive", PhotoSyncApp.getString(R.string.goto_store))
        bundle.putString("tnegative", PhotoSyncApp.getString(R.string.cancel))
        bundle.putInt("dialogtype", trialDialogType(sku))
        bundle.putBoolean("bforcelight", forceLight)
        activity.startAlertDialogFor(contract, bundle)
    }

    @JvmStatic
    fun openTrialExpiredDialog(activity: Activity, sku: String) {
        val intent = alertIntent(activity, trialTitle(sku), PhotoSyncApp.getString(R.string.trial_expired),
            PhotoSyncApp.getString(R.string.goto_store), PhotoSyncApp.getString(R.string.cancel))
        activity.startActivityForResult(intent, 2943)
    }

    /** Asks whether to end the trial; on result code 10 the server removes it. */
    @JvmStatic
    fun removeTrialMessage(sku: String, activity: Activity, contract: ActivityResultLauncher<Intent>, forceLight: Boolean) {
        val bundle = Bundle()
        bundle.putString("ttitle", trialTitle(sku))
        bundle.putString("tmessage", PhotoSyncApp.getString(R.string.remove_trial_message))
        bundle.putString("tpositive", PhotoSyncApp.getString(R.string.remove_trial))
        bundle.putString("tnegative", PhotoSyncApp.getString(R.string.cancel))
        bundle.putInt("dialogtype", trialDialogType(sku))
        bundle.putBoolean("bforcelight", forceLight)
        activity.startAlertDialogFor(contract, bundle)
    }

    @JvmStatic
    fun removeTrialMessage(sku: String, activity: Activity) {
        val intent = alertIntent(activity, trialTitle(sku), PhotoSyncApp.getString(R.string.remove_trial_message),
            PhotoSyncApp.getString(R.string.remove_trial), PhotoSyncApp.getString(R.string.cancel))
        activity.startActivityForResult(intent, 2943)
    }

    /**
     * Picks the add-on style of the dialog; SKU_FULLFEATURED and unknown skus get the neutral
     * type.
     */
    private fun trialDialogType(sku: String): Int {
        return when (sku) {
            SKU_NAS -> HUDAlertDialog.DIALOG_ADDON_NAS
            SKU_PHOTOSERVICES -> HUDAlertDialog.DIALOG_ADDON_PHOTOSERVICES
            SKU_AUTOTRANSFER -> HUDAlertDialog.DIALOG_ADDON_AUTOTRANSFER
            else -> HUDAlertDialog.DIALOG_NEUTRAL
        }
    }

    private fun alertIntent(activity: Activity, title: String, message: String, positive: String, negative: String): Intent {
        val intent = Intent(activity, HUDAlertDialog::class.java)
        intent.putExtra("ttitle", title)
        intent.putExtra("tmessage", message)
        intent.putExtra("tpositive", positive)
        intent.putExtra("tnegative", negative)
        return intent
    }

    // ---------------------------------------------------------------------------------------------
    // VPP license (set by VppLicenseCallback)

    var vpplicense: JSONObject? = null
        get() {
            // Loaded lazily from the stored text after PhotoSyncApp.decrypt. A parse failure
            // leaves the field null, so the next read tries again. Assigning null likewise makes
            // the next read reload from preferences.
            if (field == null) {
                val stored = getStringPreference("vpp_license", "")
                if (stored.isNotEmpty()) {
                    field = try {
                        JSONObject(PhotoSyncApp.decrypt(stored))
                    } catch (e: JSONException) {
                        null
                    }
                }
            }
            return field
        }

    /** A license counts only for the user it was checked for. */
    val isVPPLicense: Boolean
        get() {
            val license = vpplicense ?: return false
            // Example: a license whose user_id equals getUUID() counts; one with another user_id,
            // or none, does not.
            return license.optString("user_id", "") == getUUID().toString()
        }

    /**
     * Empty when no license is loaded or when the license has no license_type.
     */
    val vppLicenseType: String
        get() = vpplicense?.optString("license_type", "") ?: ""

    /** Used by checkVPPLicense. */
    fun newClient(): OkHttpClient = OkHttpClient.Builder().build()

    // ---------------------------------------------------------------------------------------------
    // Advertising

    val adKeywords: ArrayList<String> = ArrayList()

    @JvmStatic
    fun isInterstitialTime(): Boolean {
        // Example: with the counter at 12 and the last index at 7, 12 − 7 = 5 reaches the
        // threshold, so an interstitial is due; at 11 it is not. With neither key stored, 1 − 0 is
        // below 5.
        val starts = getStartCounter()
        return starts - getIntPreference("pref_key_last_interstitial_index", 0) >= INTERSTITIAL_EVERY_STARTS
    }

    @JvmStatic
    fun updateLastInterstitialIndex() {
        // Records the current start count, so the next interstitial is due
        // INTERSTITIAL_EVERY_STARTS starts later.
        setIntPreference("pref_key_last_interstitial_index", getStartCounter())
    }

    @JvmStatic
    fun initAdView(activity: Activity) {
        // An activity that is not an AppCompatActivity is passed on as null.
        PlayServicesHelper.initAdView(activity as? androidx.appcompat.app.AppCompatActivity)
    }

    // ---------------------------------------------------------------------------------------------
    // Device, ids, logging, counters

    private var uuidValue: UUID? = null

    @JvmStatic
    fun getUUID(): UUID {
        // Cached in memory after the first call. reset() keeps the stored string, so the id
        // survives a settings reset.
        uuidValue?.let { return it }
        var stored = getStringPreference("photosync_uuid", "")
        if (stored.isEmpty()) {
            // On first use a random UUID is created and stored before it is parsed.
            stored = UUID.randomUUID().toString()
            setStringPreference("photosync_uuid", stored)
        }
        val uuid = try {
            UUID.fromString(stored)
        } catch (e: IllegalArgumentException) {
            UUID.randomUUID().also { setStringPreference("photosync_uuid", it.toString()) }
        }
        uuidValue = uuid
        return uuid
    }

    val uuid: UUID
        get() = getUUID()

    val deviceName: String
        /**
         * Order: the name set in the app, then the system's device_name global setting, then
         * Build.MODEL.
         */
        @JvmName("deviceNameValue") get() {
            val name = getStringPreference("pref_key_device_name", "")
            if (name.isNotEmpty()) return name
            val globalName = Settings.Global.getString(PhotoSyncApp.appContext.contentResolver, "device_name")
            return if (!globalName.isNullOrEmpty()) globalName else Build.MODEL
        }

    @JvmStatic
    fun getDeviceName(): String = deviceName

    val logLevel: String
        @JvmName("logLevelValue") get() = getStringPreference("pref_key_log_level", "level_error")

    @JvmStatic
    fun getLogLevel(): String = logLevel

    @JvmStatic
    fun getLog4jLevel(): Level {
        // With logging switched off the level is OFF, whatever level is chosen. An unknown level
        // string gives ERROR.
        if (!getBoolPreference("pref_key_enable_logging", true)) return Level.OFF
        return when (logLevel) {
            "level_debug" -> Level.DEBUG
            "level_info" -> Level.INFO
            "level_warn" -> Level.WARN
            "level_all" -> Level.ALL
            else -> Level.ERROR
        }
    }

    @JvmStatic
    fun translateString(name: String?): String {
        if (name == null) return ""
        return name.translationForResourceName()
    }

    /**
     * Defaults to 1 when never stored, which isInterstitialTime relies on.
     */
    @JvmStatic
    fun getStartCounter(): Int = getIntPreference("start_counter", 1)

    val lastOpenedPhotoSyncVersion: Int
        get() = getIntPreference("pref_key_photosync_version", 0)

    val successfulTransfers: Int
        get() = getIntPreference("pref_key_successful_transfers", 0)

    @JvmStatic
    fun increaseSuccessfulTransfers() {
        // Adds one to the stored count, starting from 0 when unset.
        setIntPreference("pref_key_successful_transfers", successfulTransfers + 1)
    }

    @JvmStatic
    fun increaseTotalTransfers() {
        setIntPreference("pref_key_total_transfers", getIntPreference("pref_key_total_transfers", 0) + 1)
    }

    @JvmStatic
    fun checkForSuccessfulTransfers(): Boolean = getBoolPreference("pref_key_check_successful_transfers", true)

    @JvmStatic
    fun setCheckForSuccessfulTransfers(value: Boolean) {
        setBoolPreference("pref_key_check_successful_transfers", value)
    }

    val uploadBufferSize: Long
        get() = 64 * 1024L

    /**
     * Whitespace is trimmed and any non-integer gives 0: " 5 " gives 5, "5s" gives 0.
     */
    @JvmStatic
    fun getWoLDelay(): Int = getStringPreference("pref_key_wol_delay", "0").trim().toIntOrNull() ?: 0

    @JvmStatic
    fun reset() {
        // The install id and the VPP license text are read before clearing and written back
        // afterwards, so a reset keeps both. The in-memory uuidValue and vpplicense are not
        // touched.
        val uuid = getStringPreference("photosync_uuid", "")
        val vpp = getStringPreference("vpp_license", "")
        // commit() writes the clear synchronously before the two values are restored with apply().
        preferences.edit().clear().commit()
        if (uuid.isNotEmpty()) setStringPreference("photosync_uuid", uuid)
        if (vpp.isNotEmpty()) setStringPreference("vpp_license", vpp)
    }

    @JvmStatic
    fun resetToDefaults() {
        reset()
        // This store is cleared first, then AppPreferences resets its own data.
        AppPreferences.resetToDefaults()
    }

    // ---------------------------------------------------------------------------------------------
    // Notifications, permissions checks

    @JvmStatic
    fun canSendDefaultNotifications(): Boolean = getBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_DEFAULT", true)

    /**
     * Each notification channel has its own switch, and each is on until turned off.
     */
    @JvmStatic
    fun canSendSentNotifications(): Boolean = getBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_SENT", true)

    @JvmStatic
    fun canSendReceiveNotifications(): Boolean = getBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_RECEIVED", true)

    @JvmStatic
    fun canSendAutotransferNotifications(): Boolean = getBoolPreference("PREF_KEY_DISPLAY_NOTIFICATION_CHANNEL_AUTOTRANSFER", true)

    /**
     * Each ...CheckFinished flag is stored on its own and does not change the matching
     * shouldShow... value, which is computed from the autotransfer setup.
     */
    var locationCheckFinished: Boolean
        get() = getBoolPreference("pref_key_location_check_finished", false)
        set(value) = setBoolPreference("pref_key_location_check_finished", value)

    /** An enabled autotransfer that watches Wi-Fi networks or places needs the location permission. */
    val shouldShowLocationWarning: Boolean
        get() = isAutoTransferEnabled && AppPreferences.autotransferNeedingLocationPermissionExists()

    var backgroundLocationCheckFinished: Boolean
        get() = getBoolPreference("pref_key_background_location_check_finished", false)
        set(value) = setBoolPreference("pref_key_background_location_check_finished", value)

    /** A geofence autotransfer needs the location permission in the background too. */
    val shouldShowBackgroundLocationWarning: Boolean
        get() = isAutoTransferEnabled && AppPreferences.autotransferGeofenceExists()

    var notificationCheckFinished: Boolean
        get() = getBoolPreference("pref_key_notification_check_finished", false)
        set(value) = setBoolPreference("pref_key_notification_check_finished", value)

    /** An enabled autotransfer reports its work in notifications. */
    val shouldShowNotificationWarning: Boolean
        get() = isAutoTransferEnabled

    @JvmStatic
    fun getMediaManagementChecked(): Boolean = getBoolPreference("pref_key_media_management_checked", false)

    @JvmStatic
    fun setMediaManagementChecked() {
        setBoolPreference("pref_key_media_management_checked", true)
    }

    // ---------------------------------------------------------------------------------------------
    // Display

    var theme: Int
        /**
         * The stored default is "theme_dark", so an unset preference gives THEME_DARK; only an
         * unknown stored string gives THEME_DEFAULT.
         */
        @JvmName("themeValue") get() = when (getStringPreference("pref_key_theme", "theme_dark")) {
            "theme_dark" -> PhotoSyncApp.THEME_DARK
            "theme_light" -> PhotoSyncApp.THEME_LIGHT
            else -> PhotoSyncApp.THEME_DEFAULT
        }
        /**
         * THEME_DEFAULT and any unknown int are stored as "theme_default", which the getter maps
         * back to THEME_DEFAULT.
         */
        @JvmName("setThemeValue") set(value) {
            setStringPreference("pref_key_theme", when (value) {
                PhotoSyncApp.THEME_DARK -> "theme_dark"
                PhotoSyncApp.THEME_LIGHT -> "theme_light"
                else -> "theme_default"
            })
        }

    @JvmStatic
    fun getTheme(): Int = theme

    var sortOrder: Int
        @JvmName("sortOrderValue") get() = getIntPreference("pref_key_sort_order_value", 4)
        @JvmName("setSortOrderValue") set(value) = setIntPreference("pref_key_sort_order_value", value)

    @JvmStatic
    fun getSortOrder(): Int = sortOrder

    var viewFilter: Int
        @JvmName("viewFilterValue") get() = getIntPreference("pref_key_view_filter", 0)
        @JvmName("setViewFilterValue") set(value) = setIntPreference("pref_key_view_filter", value)

    @JvmStatic
    fun getViewFilter(): Int = viewFilter

    /** The old string form of the filter ("filter_all", ...). */
    @JvmStatic
    fun getFilter(): String = getStringPreference("pref_key_filter", "filter_all")

    var viewOptions: String
        @JvmName("viewOptionsValue") get() = getStringPreference("pref_key_view_options", "grid_view")
        @JvmName("setViewOptionsValue") set(value) = setStringPreference("pref_key_view_options", value)

    @JvmStatic
    fun getViewOptions(): String = viewOptions

    /**
     * Any view option other than "list_view", including the default "grid_view", counts as a grid.
     */
    @JvmStatic
    fun isListLayout(): Boolean = viewOptions == "list_view"

    @JvmStatic
    fun getGroupBy(): Int = getIntPreference("pref_key_moments_view", 2)

    var localViewMode: Int
        @JvmName("localViewModeValue") get() = getIntPreference("pref_key_local_view_mode", 0)
        @JvmName("setLocalViewModeValue") set(value) = setIntPreference("pref_key_local_view_mode", value)

    @JvmStatic
    fun getLocalViewMode(): Int = localViewMode

    @JvmStatic
    fun setLocalViewMode(value: Int) {
        localViewMode = value
    }

    /**
     * Phones and tablets keep separate values, so a choice made on one device type does not carry
     * over to the other.
     */
    private val viewModeKey: String
        get() = if (PhotoSyncApp.isTablet()) "pref_key_view_mode_tablet" else "pref_key_view_mode_phone"

    var squareAspectViewMode: String
        /**
         * The default is "aspect" on tablets and "square" on phones.
         */
        @JvmName("squareAspectViewModeValue") get() = getStringPreference(viewModeKey, if (PhotoSyncApp.isTablet()) "aspect" else "square")
        @JvmName("setSquareAspectViewModeValue") set(value) = setStringPreference(viewModeKey, value)

    @JvmStatic
    fun getSquareAspectViewMode(): String = squareAspectViewMode

    @JvmStatic
    fun setSquareAspectViewMode(value: String) {
        squareAspectViewMode = value
    }

    var gridSize: Int
        /**
         * The default column count is 6 on tablets and 4 on phones.
         */
        @JvmName("gridSizeValue") get() = getIntPreference("pref_key_grid_size", if (PhotoSyncApp.isTablet()) 6 else 4)
        @JvmName("setGridSizeValue") set(value) = setIntPreference("pref_key_grid_size", value)

    @JvmStatic
    fun getGridSize(): Int = gridSize

    val isMinGridSize: Boolean
        @JvmName("isMinGridSizeValue") get() = gridSize <= GRID_SIZE_MIN

    @JvmStatic
    fun isMinGridSize(): Boolean = isMinGridSize

    val isMaxGridSize: Boolean
        @JvmName("isMaxGridSizeValue") get() = gridSize >= GRID_SIZE_MAX

    @JvmStatic
    fun isMaxGridSize(): Boolean = isMaxGridSize

    @JvmStatic
    fun increaseGridSize() {
        // Example: at 8 an increase does nothing, and at 7 it stores 8. A stored 10 counts as
        // maximal, so only a decrease moves it, to 9.
        if (!isMaxGridSize) gridSize = gridSize + 1
    }

    @JvmStatic
    fun decreaseGridSize() {
        if (!isMinGridSize) gridSize = gridSize - 1
    }

    val customPhotosName: String
        /**
         * The default comes from the string resources, so it follows the device language until the
         * user sets a name.
         */
        @JvmName("customPhotosNameValue") get() = getStringPreference("pref_key_custom_photos_name", PhotoSyncApp.getString(R.string.photos))

    @JvmStatic
    fun getCustomPhotosName(): String = customPhotosName

    val customVideosName: String
        @JvmName("customVideosNameValue") get() = getStringPreference("pref_key_custom_videos_name", PhotoSyncApp.getString(R.string.videos))

    @JvmStatic
    fun getCustomVideosName(): String = customVideosName

    val customRAWName: String
        @JvmName("customRAWNameValue") get() = getStringPreference("pref_key_custom_raw_name", "RAW")

    @JvmStatic
    fun getCustomRAWName(): String = customRAWName

    @JvmStatic
    fun hasRAWSupport(): Boolean = getBoolPreference("pref_key_raw_support", true)

    @JvmStatic
    fun hasRAWJPGAssetSupport(): Boolean = getBoolPreference("pref_key_raw_jpg_assets", false)

    @JvmStatic
    fun getDefaultAlbum(): String = getStringPreference("pref_key_default_album", "")

    /** The album opened after start: the chosen one, else all photos. */
    @JvmStatic
    fun getOpenAfterStartupAlbum(): MediaBucket {
        // An id that VisualMediaStore no longer knows falls through to the all-media bucket.
        val identifier = getStringPreference("pref_key_open_on_startup", "")
        if (identifier.isNotEmpty()) {
            VisualMediaStore.getBucketWithId(identifier)?.let { return it }
        }
        // If the store has no all-media bucket yet, a new one with BUCKET_ID_ALL is built.
        return VisualMediaStore.mediaBucketAll ?: MediaBucket(PhotoSyncApp.getString(R.string.all), VisualMediaStore.BUCKET_ID_ALL, MediaBucket.BUCKET_TYPE_ALL)
    }

    /** Set while the app is in the background, read and cleared by the next foreground scan. */
    private var mediaStoreUpdateNeeded = false

    @JvmStatic
    fun needsMediaStoreUpdate() {
        mediaStoreUpdateNeeded = true
    }

    val isMediaStoreUpdateNeeded: Boolean
        get() {
            // Reading clears the flag, so only the first reader after needsMediaStoreUpdate sees
            // true.
            val needed = mediaStoreUpdateNeeded
            mediaStoreUpdateNeeded = false
            return needed
        }

    /** Marks the files with these identifiers (media store id or uri) as transferred. */
    @JvmStatic
    fun markObjectsSynced(identifiers: List<String?>?, listener: ActionListener?) {
        markObjects(identifiers, false, listener)
    }

    /** Marks the files with these identifiers as new (not transferred). */
    @JvmStatic
    fun markObjectsNew(identifiers: List<String?>?, listener: ActionListener?) {
        markObjects(identifiers, true, listener)
    }

    /**
     * status is the "new" flag. false marks files as synced (setSentObject gets true); true marks
     * them as new. Ids that are null or unknown to VisualMediaStore are skipped.
     */
    private fun markObjects(identifiers: List<String?>?, status: Boolean, listener: ActionListener?) {
        // The ids are copied before the coroutine starts, so later changes to the caller's list do
        // not affect it.
        val ids = ArrayList(identifiers ?: emptyList())
        // Runs on the IO dispatcher, off the caller's thread.
        networkScope.launch {
            val files = ids.mapNotNull { id -> id?.let { VisualMediaStore.getMediaFileWithIdOrUri(it) } }
            files.forEachIndexed { index, mediaFile ->
                // the file's own state too, which the header, the smart albums and the menus read
                mediaFile.setNew(status)
                PhotoSyncApp.setSentObject(mediaFile.mediaStoreId.toString(), !status)
                // The last argument is true only for the final file. For three files, indices 0, 1
                // and 2 pass false, false, true; when no file is found there is no call.
                AppPreferences.setNew(mediaFile, status, index == files.size - 1)
            }
            // the smart albums (New files, Synced files) recount on their next size()
            VisualMediaStore.updated = Date().time
            // The listener runs on the main thread, even when no file was found.
            withContext(Dispatchers.Main) {
                listener?.onActionCompleted()
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Storage

    /** The folder picked for received files when no document tree was chosen; Pictures by default. */
    private fun mountpointFolder(): String {
        // Internal and external storage each keep their own chosen folder.
        val key = if (usesInternalStorage()) "pref_key_internal_mountpoint" else "pref_key_external_mountpoint"
        val folder = getStringPreference(key, "")
        if (folder.isNotEmpty()) return folder
        // Falls back to the Pictures folder on primary external storage; the path is built but not
        // checked.
        return File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).absolutePath
    }

    /** The chosen document tree URI as a string, or else the folder path. */
    @JvmStatic
    fun getStorageDirectory(): String? {
        // A stored tree URI wins over any mount point folder. The result is never null, since
        // mountpointFolder returns a String.
        val stored = getStringPreference("pref_storage_dir", "")
        if (stored.isNotEmpty()) return stored
        return mountpointFolder()
    }

    @JvmStatic
    fun hasStorageDirectoryUri(): Boolean = getStringPreference("pref_storage_dir", "").isNotEmpty()

    @JvmStatic
    fun getStorageDirectoryUri(): Uri? {
        val stored = getStringPreference("pref_storage_dir", "")
        return if (stored.isNotEmpty()) Uri.parse(stored) else null
    }

    @JvmStatic
    fun usesInternalStorage(): Boolean = getBoolPreference("pref_key_default_mountpoint_internal", true)

    /** The storage directory as a file system path (a document tree URI is shown as its folder). */
    val storageDirectoryAsFolder: String
        @JvmName("storageDirectoryAsFolderValue") get() {
            val uri = getStorageDirectoryUri()
            // A tree URI is turned into its folder path by documentUriToFolder.
            if (uri != null) return uri.documentUriToFolder()
            return mountpointFolder()
        }

    @JvmStatic
    fun getStorageDirectoryAsFolder(): String = storageDirectoryAsFolder

    @JvmStatic
    fun isStorageDirectoryWriteable(): Boolean {
        val uri = getStorageDirectoryUri()
        if (uri != null) {
            // For a tree URI, write access means a persisted grant for exactly that URI with write
            // permission; the folder itself is not probed.
            return PhotoSyncApp.appContext.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isWritePermission }
        }
        // A plain folder must exist and be writable by the app.
        val dir = File(getStorageDirectory() ?: return false)
        return dir.exists() && dir.canWrite()
    }

    @JvmStatic
    fun hasWritePermissions(): Boolean {
        // Without a tree URI this returns true without checking the folder.
        if (!hasStorageDirectoryUri()) return true
        return isStorageDirectoryWriteable()
    }

    @JvmStatic
    fun setWritePermissionCheckOpen() {
        setBoolPreference("pref_key_write_permission_check_open", true)
    }

    /** Root folder of the first removable storage (SD card), or null when there is none. */
    @JvmStatic
    fun getExternalRootDirectoryForDisplay(): String? {
        // Only removable volumes are considered, and the first one with a usable path wins. Null
        // is returned when the service is unavailable or no such volume exists.
        val storageManager = PhotoSyncApp.appContext.getSystemService(StorageManager::class.java) ?: return null
        for (volume in storageManager.storageVolumes) {
            if (volume.isRemovable) {
                // volume.directory is used from API level R. Older levels build the path from the
                // volume uuid under /storage; a volume without a uuid is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    volume.directory?.let { return it.absolutePath }
                } else {
                    volume.uuid?.let { return "/storage/$it" }
                }
            }
        }
        return null
    }

    /** The folder of the chosen document tree, or else the folder picked on the external card. */
    @JvmStatic
    fun getExternalStorageDirectoryForDisplay(): String {
        val uri = getStorageDirectoryUri()
        // A tree URI wins. Otherwise the external folder choice is used. If that is empty,
        // mountpointFolder applies, and it reads the internal key when usesInternalStorage() is
        // true.
        if (uri != null) return uri.documentUriToFolder()
        val folder = getStringPreference("pref_key_external_mountpoint", "")
        return if (folder.isNotEmpty()) folder else mountpointFolder()
    }

    /** "content://…/tree/primary:DCIM/Camera" gives "<external storage>/DCIM/Camera". */
    @JvmStatic
    fun getPathFromExternalStorageUri(uri: Uri): String = uri.documentUriToFolder()

    /** A path on a removable card may be written only when access to that card was granted. */
    @JvmStatic
    fun hasWritePermissionForSDCardPath(path: String?): Boolean {
        if (path == null) return false
        // With no removable card, or for a path outside the card, no grant is needed and the
        // result is true. On the card, some write grant whose folder is a string prefix of the
        // path is required.
        val externalRoot = getExternalRootDirectoryForDisplay() ?: return true
        if (!path.startsWith(externalRoot)) return true
        return PhotoSyncApp.appContext.contentResolver.persistedUriPermissions.any {
            it.isWritePermission && path.startsWith(getPathFromExternalStorageUri(it.uri))
        }
    }

    @JvmStatic
    fun startExternalSDCardSelection(fragment: Fragment, contract: ActivityResultLauncher<Intent>?, initialUri: Uri?) {
        // With a launcher, the package-level helper starts the picker. Otherwise the older
        // startActivityForResult form is used, with an optional starting location.
        if (contract != null) {
            com.elsavo.photosync.settings.startExternalSDCardSelection(contract)
        } else {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            if (initialUri != null) {
                intent.putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI, initialUri)
            }
            fragment.startActivityForResult(intent, 42)
        }
    }

    @JvmStatic
    fun startExternalSDCardSelection(fragment: Fragment) {
        startExternalSDCardSelection(fragment, null, null)
    }

    @JvmStatic
    fun getImportOverwrite(): Boolean = getBoolPreference("pref_key_allow_import_overwrite", false)

    /**
     * Below API level R the preference is ignored and false is returned.
     */
    @JvmStatic
    fun trashDeletedMedia(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getBoolPreference("PREF_KEY_DELETE_USE_TRASH", false)

    // ---------------------------------------------------------------------------------------------
    // Web sharing

    val isWebSharingEnabled: Boolean
        @JvmName("isWebSharingEnabledValue") get() = getBoolPreference("pref_key_web_sharing_enabled", false)

    @JvmStatic
    fun isWebSharingEnabled(): Boolean = isWebSharingEnabled

    @JvmStatic
    fun hasWebSharingAuthentication(): Boolean = getBoolPreference("pref_key_web_sharing_authentication", false)

    @JvmStatic
    fun keepWebserverActive(): Boolean = getBoolPreference("PREF_KEY_KEEP_WEBSERVER_ACTIVE", true)

    val webServerPort: Int
        /**
         * The port defaults to 8080 when none was stored.
         */
        @JvmName("webServerPortValue") get() = getIntPreference("pref_key_web_sharing_port", 8080)

    @JvmStatic
    fun getWebServerPort(): Int = webServerPort

    @JvmStatic
    fun setWebServerPort(port: Int) {
        setIntPreference("pref_key_web_sharing_port", port)
    }

    val webServerNameAndPort: String
        /**
         * The IP address is read at call time, so the text follows the current network: the
         * address, a colon and the port.
         */
        @JvmName("webServerNameAndPortValue") get() = PhotoSyncApp.getCurrentIpAddress() + ":" + webServerPort

    @JvmStatic
    fun getWebServerNameAndPort(): String = webServerNameAndPort

    // ---------------------------------------------------------------------------------------------
    // Quick transfer

    val isQuickTransferEnabled: Boolean
        get() = getBoolPreference("pref_key_quick_transfer_enabled", false)

    /**
     * A stored service id that no longer resolves through AppPreferences counts as no quick
     * transfer.
     */
    @JvmStatic
    /** A quick transfer target is set (whether quick transfer is switched on or not). */
    fun hasQuickTransfer(): Boolean = quickTransferService != null

    val quickTransferService: PhotoSyncService?
        @JvmName("quickTransferServiceValue") get() {
            // A missing or non-numeric id gives null without a lookup.
            val id = getStringPreference("pref_key_quick_transfer_service", "").toLongOrNull() ?: return null
            return AppPreferences.serviceWithId(id)
        }

    @JvmStatic
    fun getQuickTransferService(): PhotoSyncService? = quickTransferService

    val quickTransferServiceConfiguration: ServiceConfiguration?
        @JvmName("quickTransferServiceConfigurationValue") get() {
            // Both the service and the configuration id must resolve; a configuration id alone is
            // not enough.
            val service = quickTransferService ?: return null
            val id = getStringPreference("pref_key_quick_transfer_configuration", "").toLongOrNull() ?: return null
            return AppPreferences.configurationForService(service, id)
        }

    @JvmStatic
    fun getQuickTransferServiceConfiguration(): ServiceConfiguration? = quickTransferServiceConfiguration

    val quickTransferDescription: String
        @JvmName("quickTransferDescriptionValue") get() {
            val name = getStringPreference("pref_key_quick_transfer_name", "")
            val configuration = quickTransferServiceConfiguration
            // Example: configuration "NAS" with stored name "Backup" gives "NAS (Backup)". A name
            // that is empty or equal to the identifier gives just "NAS". No configuration but a
            // name gives the name; with neither, the result is the "none" string.
            if (configuration != null) {
                if (name.isNotEmpty() && name != configuration.configurationIdentifier) {
                    return configuration.configurationIdentifier + " (" + name + ")"
                }
                return configuration.configurationIdentifier
            }
            if (name.isNotEmpty()) return name
            return PhotoSyncApp.getString(R.string.target_none)
        }

    @JvmStatic
    fun getQuickTransferDescription(): String = quickTransferDescription

    val quickTransferIconResource: Int
        get() = quickTransferService?.settingsIconResource() ?: 0

    // ---------------------------------------------------------------------------------------------
    // Autotransfer

    val isAutoTransferEnabled: Boolean
        @JvmName("isAutoTransferEnabledValue") get() = getBoolPreference("pref_key_auto_transfer", false)

    @JvmStatic
    fun isAutoTransferEnabled(): Boolean = isAutoTransferEnabled

    val activeAutotransfer: Autotransfer?
        @JvmName("activeAutotransferValue") get() = AppPreferences.getAutotransfer()

    @JvmStatic
    fun getActiveAutotransfer(): Autotransfer? = activeAutotransfer

    /** An autotransfer exists and has a target. */
    val isActiveAutotransferConfigured: Boolean
        /**
         * Only the target text is checked, not whether it names an existing service.
         */
        @JvmName("isActiveAutotransferConfiguredValue") get() {
            val autotransfer = activeAutotransfer ?: return false
            return autotransfer.target.isNotEmpty()
        }

    @JvmStatic
    fun isActiveAutotransferConfigured(): Boolean = isActiveAutotransferConfigured

    private val autotransferTargetService: PhotoSyncService?
        get() {
            // The target holds a service id as text; non-numeric text gives null.
            val id = activeAutotransfer?.target?.toLongOrNull() ?: return null
            return AppPreferences.serviceWithId(id)
        }

    val autoTransferIconResource: Int
        get() = autotransferTargetService?.settingsIconResource() ?: 0

    val currentAutoTransferSettingIconResource: Int
        get() = autoTransferIconResource

    val autoTransferDescription: String
        get() {
            // Order: the stored target name, then the identifier of the target configuration, then
            // the service title. The result is empty when there is no autotransfer or its service
            // cannot be found.
            val autotransfer = activeAutotransfer ?: return ""
            if (autotransfer.targetName.isNotEmpty()) return autotransfer.targetName
            val service = autotransferTargetService ?: return ""
            val configurationId = autotransfer.targetConfiguration.toLongOrNull()
            if (configurationId != null) {
                AppPreferences.configurationForService(service, configurationId)?.let { return it.configurationIdentifier }
            }
            return service.title
        }

    val autotransferDefaultAlbuminfo: AutotransferAlbum
        /**
         * A null defaultAlbum is passed to AutotransferAlbum.fromString as it is.
         */
        @JvmName("autotransferDefaultAlbuminfoValue") get() = AutotransferAlbum.fromString(activeAutotransfer?.defaultAlbum)

    @JvmStatic
    fun getAutotransferDefaultAlbuminfo(): AutotransferAlbum = autotransferDefaultAlbuminfo

    @JvmStatic
    fun saveAutotransferDefaultAlbum(album: AutotransferAlbum) {
        // Without an active autotransfer the album is not stored anywhere.
        val autotransfer = activeAutotransfer ?: return
        autotransfer.defaultAlbum = album.toString()
        autotransfer.save()
    }

    @JvmStatic
    fun getWifiNetworksForAutotransfer(autotransfer: Autotransfer?): ArrayList<String> {
        return autotransfer?.getWifiNetworksForWifiAutotransfer() ?: ArrayList()
    }

    @JvmStatic
    fun addWifiNetworkToAutotransfer(ssid: String?, autotransfer: Autotransfer?) {
        if (ssid == null || autotransfer == null) return
        // The list returned by the autotransfer is changed and handed back. A duplicate SSID
        // leaves it untouched and nothing is saved.
        val networks = autotransfer.getWifiNetworksForWifiAutotransfer()
        if (!networks.contains(ssid)) {
            networks.add(ssid)
            autotransfer.setWifiNetworksForWifiAutotransfer(networks)
            autotransfer.save()
        }
    }

    @JvmStatic
    fun addWifiNetworkToAutotransferWaitForWifi(ssid: String?, autotransfer: Autotransfer?) {
        if (ssid == null || autotransfer == null) return
        // The wait-for-Wi-Fi list is copied with toMutableList before adding, so the
        // autotransfer's list changes only through the setter.
        val networks = autotransfer.getWaitForWifiNetworkSSIDs().toMutableList()
        if (!networks.contains(ssid)) {
            networks.add(ssid)
            autotransfer.setWaitForWifiNetworkSSIDs(networks)
            autotransfer.save()
        }
    }

    @JvmStatic
    fun removeWifiNetworkFromAutotransferWaitForWifi(ssid: String?, autotransfer: Autotransfer?) {
        if (ssid == null || autotransfer == null) return
        val networks = autotransfer.getWaitForWifiNetworkSSIDs().toMutableList()
        // remove takes out only the first match and returns false when the SSID is absent; nothing
        // is saved then.
        if (networks.remove(ssid)) {
            autotransfer.setWaitForWifiNetworkSSIDs(networks)
            autotransfer.save()
        }
    }

    @JvmStatic
    fun addLocationToAutotransfer(latitude: Double, longitude: Double, title: String, radius: Double, autotransfer: Autotransfer): Location? {
        return AppPreferences.addLocationForAutotransfer(latitude, longitude, title, radius, autotransfer)
    }

    @JvmStatic
    fun getSchedulesForAutotransfer(autotransfer: Autotransfer): MutableList<Schedule> {
        // The returned list is new, though it holds the same Schedule objects as AppPreferences.
        return AppPreferences.getSchedules().filter { it.autotransferId == autotransfer.id }.toMutableList()
    }

    @JvmStatic
    fun getOnetimeSchedulesForAutotransfer(autotransfer: Autotransfer): MutableList<Schedule> {
        return AppPreferences.getOnetimeSchedules().filter { it.autotransferId == autotransfer.id }.toMutableList()
    }

    /** Times of day ("HH:mm") of the old schedule form, kept in the autotransfer's custom prefs. */
    @JvmStatic
    fun getScheduledTimesForAutotransfer(autotransfer: Autotransfer): List<String> {
        val result = ArrayList<String>()
        try {
            // Invalid JSON gives an empty list; elements read before a failure are kept.
            val array = JSONArray(autotransfer.getCustomStringPreference("scheduled_times", "[]"))
            for (i in 0 until array.length()) result.add(array.getString(i))
        } catch (e: JSONException) {
        }
        return result
    }

    @JvmStatic
    fun removeScheduledTimeFromAutotransfer(timeOfDay: String, autotransfer: Autotransfer) {
        val times = getScheduledTimesForAutotransfer(autotransfer).toMutableList()
        // Only the first match is removed, and the list is rewritten only when something was
        // removed.
        if (times.remove(timeOfDay)) {
            autotransfer.setCustomPreference("scheduled_times", JSONArray(times).toString())
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Camera (values of the camera service's first configuration, targets in plain preferences)

    private val cameraConfiguration: ServiceConfiguration?
        get() = AppPreferences.serviceWithName("camera")?.configurations?.firstOrNull()

    /**
     * Every camera value is read from the first configuration of the service named "camera". With
     * no such configuration each getter returns its default, and setting cameraLocation does
     * nothing because setPreference ignores a null configuration.
     */
    val cameraSaveModeSelection: Boolean
        get() = getBooleanPreference(cameraConfiguration, "pref_key_camera_save_mode_selection", true)

    val cameraOpenWithoutSettings: Boolean
        get() = getBooleanPreference(cameraConfiguration, "pref_key_camera_open_without_settings", true)

    val cameraShowGrid: Boolean
        get() = getBooleanPreference(cameraConfiguration, "pref_key_camera_show_grid", true)

    val cameraShowShortcut: Boolean
        @JvmName("cameraShowShortcutValue") get() = getBooleanPreference(cameraConfiguration, "PREF_KEY_CAMERA_SHOW_SHORTCUT", false)

    @JvmStatic
    fun getCameraShowShortcut(): Boolean = cameraShowShortcut

    var cameraLocation: Boolean
        get() = getBooleanPreference(cameraConfiguration, "PREF_KEY_CAMERA_LOCATION", false)
        set(value) = setPreference(cameraConfiguration, "PREF_KEY_CAMERA_LOCATION", value)

    val cameraFilenamePrefix: String
        @JvmName("cameraFilenamePrefixValue") get() = getStringPreference(cameraConfiguration, "pref_key_camera_name_prefix", "PhotoSync_")

    @JvmStatic
    fun getCameraFilenamePrefix(): String = cameraFilenamePrefix

    val cameraCopyright: String
        @JvmName("cameraCopyrightValue") get() = getStringPreference(cameraConfiguration, "PREF_KEY_CAMERA_COPYRIGHT", "")

    @JvmStatic
    fun getCameraCopyright(): String = cameraCopyright

    val cameraAlbumname: String
        get() = getStringPreference(cameraConfiguration, "PREF_KEY_CAMERA_ALBUMNAME", "")

    val cameraWriteDateOnPhoto: Boolean
        get() = getBooleanPreference(cameraConfiguration, "PREF_KEY_CAMERA_DATE_ON_PHOTO", false)

    val cameraWriteDatePosition: Int
        get() = getIntPreference(cameraConfiguration, "PREF_KEY_CAMERA_DATE_POSITION", 3)

    val cameraWriteDateFormat: Int
        @JvmName("cameraWriteDateFormatValue") get() = getIntPreference(cameraConfiguration, "PREF_KEY_CAMERA_DATE_FORMAT", 0)

    @JvmStatic
    fun getCameraWriteDateFormat(): Int = cameraWriteDateFormat

    val cameraDateFontId: Int
        get() = getIntPreference(cameraConfiguration, "PREF_KEY_CAMERA_DATE_FONT_ID", -1)

    val cameraDateFontStyle: Int
        get() = getIntPreference(cameraConfiguration, "PREF_KEY_CAMERA_DATE_FONT_STYLE", 0)

    val cameraDateColor: String
        get() = getStringPreference(cameraConfiguration, "PREF_KEY_CAMERA_DATE_COLOR", "#FF000000")

    val cameraDateSize: Int
        get() = getIntPreference(cameraConfiguration, "PREF_KEY_CAMERA_DATE_SIZE", 2)

    val cameraDateEffects: Int
        @JvmName("cameraDateEffectsValue") get() = getIntPreference(cameraConfiguration, "PREF_KEY_CAMERA_DATE_EFFECTS", 4)

    @JvmStatic
    fun getCameraDateEffects(): Int = cameraDateEffects

    /** 0 = JPEG, 1 = DNG (ordinal of the camera picture formats). */
    val cameraPhotoFormat: Int
        @JvmName("cameraPhotoFormatValue") get() = getIntPreference("pref_key_camera_photo_format", 0)

    @JvmStatic
    fun getCameraPhotoFormat(): Int = cameraPhotoFormat

    @JvmStatic
    fun setCameraPhotoFormat(format: Int) {
        setIntPreference("pref_key_camera_photo_format", format)
    }

    /**
     * Any format other than 1 gives "jpg".
     */
    @JvmStatic
    fun getCameraPhotoFileExtension(): String = if (cameraPhotoFormat == 1) "dng" else "jpg"

    @JvmStatic
    fun getCameraVideoFormat(): Int = getIntPreference("pref_key_camera_video_format", 2)

    @JvmStatic
    fun setCameraVideoFormat(format: Int) {
        setIntPreference("pref_key_camera_video_format", format)
    }

    @JvmStatic
    fun getCameraVideoResolution(): String = getStringPreference("pref_key_camera_video_resolution", "1080p")

    @JvmStatic
    fun setCameraVideoResolution(resolution: String) {
        setStringPreference("pref_key_camera_video_resolution", resolution)
    }

    /**
     * The codec text is fixed and only the resolution comes from settings, so the default is
     * "H.264, 1080p".
     */
    val cameraVideoSettings: String
        get() = "H.264, " + getCameraVideoResolution()

    /** Bucket id of the local target, or "none". */
    val cameraLocalTarget: String
        get() = getStringPreference("pref_key_camera_local_target", "none").ifEmpty { "none" }

    @JvmStatic
    fun setCameraLocalTarget(bucketId: String) {
        setStringPreference("pref_key_camera_local_target", bucketId)
    }

    val cameraLocalTargetName: String
        get() = getStringPreference("pref_key_camera_local_target_name", "")

    @JvmStatic
    fun setCameraLocalTargetName(name: String) {
        setStringPreference("pref_key_camera_local_target_name", name)
    }

    /**
     * The getter turns a stored empty string into "none", so an empty value also means no local
     * target.
     */
    val cameraHasLocalTarget: Boolean
        get() = cameraLocalTarget != "none"

    /** Service id of the remote target, or "none". */
    val cameraRemoteTarget: String
        get() = getStringPreference("pref_key_camera_remote_target", "none").ifEmpty { "none" }

    /**
     * The target must parse as a number, so "none", an empty value and any non-numeric text all
     * mean no remote target.
     */
    val cameraHasRemoteTarget: Boolean
        get() = cameraRemoteTarget != "none" && cameraRemoteTarget.toLongOrNull() != null

    val cameraRemoteTargetDescription: String
        get() = getStringPreference("pref_key_camera_remote_target_name", PhotoSyncApp.getString(R.string.target_none))

    @JvmStatic
    fun getCameraRemoteTargetConfigurationObject(): ServiceConfiguration? {
        if (!cameraHasRemoteTarget) return null
        // toLong cannot fail here, because cameraHasRemoteTarget has just checked toLongOrNull.
        val service = AppPreferences.serviceWithId(cameraRemoteTarget.toLong()) ?: return null
        // The stored configuration id is tried first. If it is missing or no longer resolves, the
        // service's first configuration is used.
        val configurationId = getStringPreference("pref_key_camera_remote_target_configuration", "").toLongOrNull()
        if (configurationId != null) {
            AppPreferences.configurationForService(service, configurationId)?.let { return it }
        }
        return AppPreferences.firstConfigurationForService(service)
    }

    // ---------------------------------------------------------------------------------------------
    // Values written for unknown metadata in file names

    var metadataUnknownModel: String
        /**
         * Each getter falls back to a string resource. metadataOf writes these texts into names
         * when an EXIF value is missing.
         */
        @JvmName("metadataUnknownModelValue") get() = getStringPreference("pref_key_metadata_unknown_model", PhotoSyncApp.getString(R.string.metadata_unknown_model))
        @JvmName("setMetadataUnknownModelValue") set(value) = setStringPreference("pref_key_metadata_unknown_model", value)
    var metadataUnknownMake: String
        @JvmName("metadataUnknownMakeValue") get() = getStringPreference("pref_key_metadata_unknown_make", PhotoSyncApp.getString(R.string.metadata_unknown_make))
        @JvmName("setMetadataUnknownMakeValue") set(value) = setStringPreference("pref_key_metadata_unknown_make", value)
    var metadataUnknownISO: String
        @JvmName("metadataUnknownISOValue") get() = getStringPreference("pref_key_metadata_unknown_iso", PhotoSyncApp.getString(R.string.metadata_unknown_iso))
        @JvmName("setMetadataUnknownISOValue") set(value) = setStringPreference("pref_key_metadata_unknown_iso", value)
    var metadataUnknownShutterSpeed: String
        @JvmName("metadataUnknownShutterSpeedValue") get() = getStringPreference("pref_key_metadata_unknown_shutter_speed", PhotoSyncApp.getString(R.string.metadata_unknown_shutter_speed))
        @JvmName("setMetadataUnknownShutterSpeedValue") set(value) = setStringPreference("pref_key_metadata_unknown_shutter_speed", value)
    var metadataUnknownFNumber: String
        @JvmName("metadataUnknownFNumberValue") get() = getStringPreference("pref_key_metadata_unknown_aperture", PhotoSyncApp.getString(R.string.metadata_unknown_aperture))
        @JvmName("setMetadataUnknownFNumberValue") set(value) = setStringPreference("pref_key_metadata_unknown_aperture", value)
    var metadataUnknownFocalLength: String
        @JvmName("metadataUnknownFocalLengthValue") get() = getStringPreference("pref_key_metadata_unknown_focal_length", PhotoSyncApp.getString(R.string.metadata_unknown_focal_length))
        @JvmName("setMetadataUnknownFocalLengthValue") set(value) = setStringPreference("pref_key_metadata_unknown_focal_length", value)
    var metadataUnknownFocalLength35: String
        @JvmName("metadataUnknownFocalLength35Value") get() = getStringPreference("pref_key_metadata_unknown_focal_length_35", PhotoSyncApp.getString(R.string.metadata_unknown_focal_length_35))
        @JvmName("setMetadataUnknownFocalLength35Value") set(value) = setStringPreference("pref_key_metadata_unknown_focal_length_35", value)
    var metadataUnknownLensModel: String
        @JvmName("metadataUnknownLensModelValue") get() = getStringPreference("pref_key_metadata_unknown_lens_model", PhotoSyncApp.getString(R.string.metadata_unknown_lens_model))
        @JvmName("setMetadataUnknownLensModelValue") set(value) = setStringPreference("pref_key_metadata_unknown_lens_model", value)
    var metadataUnknownCopyright: String
        @JvmName("metadataUnknownCopyrightValue") get() = getStringPreference("pref_key_metadata_unknown_copyright", PhotoSyncApp.getString(R.string.metadata_unknown_copyright))
        @JvmName("setMetadataUnknownCopyrightValue") set(value) = setStringPreference("pref_key_metadata_unknown_copyright", value)
    var metadataUnknownCaption: String
        @JvmName("metadataUnknownCaptionValue") get() = getStringPreference("pref_key_metadata_unknown_caption", PhotoSyncApp.getString(R.string.metadata_unknown_caption))
        @JvmName("setMetadataUnknownCaptionValue") set(value) = setStringPreference("pref_key_metadata_unknown_caption", value)
    var metadataUnknownRating: String
        @JvmName("metadataUnknownRatingValue") get() = getStringPreference("pref_key_metadata_unknown_rating", PhotoSyncApp.getString(R.string.metadata_unknown_rating))
        @JvmName("setMetadataUnknownRatingValue") set(value) = setStringPreference("pref_key_metadata_unknown_rating", value)

    @JvmStatic fun getMetadataUnknownModel(): String = metadataUnknownModel
    @JvmStatic fun setMetadataUnknownModel(value: String) { metadataUnknownModel = value }
    @JvmStatic fun getMetadataUnknownMake(): String = metadataUnknownMake
    @JvmStatic fun setMetadataUnknownMake(value: String) { metadataUnknownMake = value }
    @JvmStatic fun getMetadataUnknownISO(): String = metadataUnknownISO
    @JvmStatic fun setMetadataUnknownISO(value: String) { metadataUnknownISO = value }
    @JvmStatic fun getMetadataUnknownShutterSpeed(): String = metadataUnknownShutterSpeed
    @JvmStatic fun setMetadataUnknownShutterSpeed(value: String) { metadataUnknownShutterSpeed = value }
    @JvmStatic fun getMetadataUnknownFNumber(): String = metadataUnknownFNumber
    @JvmStatic fun setMetadataUnknownFNumber(value: String) { metadataUnknownFNumber = value }
    @JvmStatic fun getMetadataUnknownFocalLength(): String = metadataUnknownFocalLength
    @JvmStatic fun setMetadataUnknownFocalLength(value: String) { metadataUnknownFocalLength = value }
    @JvmStatic fun getMetadataUnknownFocalLength35(): String = metadataUnknownFocalLength35
    @JvmStatic fun setMetadataUnknownFocalLength35(value: String) { metadataUnknownFocalLength35 = value }
    @JvmStatic fun getMetadataUnknownLensModel(): String = metadataUnknownLensModel
    @JvmStatic fun setMetadataUnknownLensModel(value: String) { metadataUnknownLensModel = value }
    @JvmStatic fun getMetadataUnknownCopyright(): String = metadataUnknownCopyright
    @JvmStatic fun setMetadataUnknownCopyright(value: String) { metadataUnknownCopyright = value }
    @JvmStatic fun getMetadataUnknownCaption(): String = metadataUnknownCaption
    @JvmStatic fun setMetadataUnknownCaption(value: String) { metadataUnknownCaption = value }
    @JvmStatic fun getMetadataUnknownRating(): String = metadataUnknownRating
    @JvmStatic fun setMetadataUnknownRating(value: String) { metadataUnknownRating = value }

    // ---------------------------------------------------------------------------------------------
    // File name and subfolder placeholders

    private val STANDARD_FILENAME_FORMATS = linkedMapOf(
        "%1\$s.%2\$s" to "original_name",
        "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS.%2\$s" to "recording_time",
        "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS_%1\$s.%2\$s" to "recording_time_name",
        "%3\$05d_%1\$s.%2\$s" to "index_name",
    )

    /** Title of the chosen file name format: a standard one, a custom one, or its preview. */
    @JvmStatic
    fun getFilenamesSettingDescription(filenameType: String?): String {
        if (filenameType == null) return ""
        // Lookup order: a standard format's translated title, or its key name when the translation
        // is empty. Then the name of a custom file name with that value. Then a preview of the
        // pattern applied to EXAMPLE_FILENAME.
        STANDARD_FILENAME_FORMATS[filenameType]?.let {
            val title = translateString(it)
            return if (title.isNotEmpty()) title else it
        }
        for (customFilename in AppPreferences.getCustomFilenames()) {
            if (customFilename.value == filenameType) return customFilename.name
        }
        // Example: "%YR_%OP" previews as the current year, "_IMG_0001" and the appended ".JPG".
        return replaceFilenamePlaceholdersPreviewWithFilename(filenameType, EXAMPLE_FILENAME, "original")
    }

    @JvmStatic
    fun getFoldersFromPathString(path: String?): ArrayList<String> {
        val result = ArrayList<String>()
        if (path == null) return result
        // Empty segments are dropped, so "/a//b/" gives ["a", "b"].
        for (folder in path.split("/")) {
            if (folder.isNotEmpty()) result.add(folder)
        }
        return result
    }

    private fun applyExtensionCase(extension: String, ext: String?): String {
        // Any other ext value, such as "original" or null, keeps the case as it is.
        return when (ext) {
            "lowercase" -> extension.lowercase(Locale.ROOT)
            "uppercase" -> extension.uppercase(Locale.ROOT)
            else -> extension
        }
    }

    /**
     * Maps one placeholder code to a SimpleDateFormat pattern. "q" is computed instead, and an
     * unknown code returns null so that the caller keeps the matched text.
     */
    private fun dateValue(placeholder: String, date: Date): String? {
        val pattern = when (placeholder) {
            "Y" -> "yyyy"
            "y" -> "yy"
            "m" -> "MM"
            "mmm" -> "MMM"
            "mmmm" -> "MMMM"
            "d" -> "dd"
            "eee" -> "EEE"
            "eeee" -> "EEEE"
            "H" -> "HH"
            "M" -> "mm"
            "S" -> "ss"
            "MS" -> "SSS"
            "q" -> {
                // Calendar months start at 0, so May (index 4) gives 4 / 3 + 1 = Q2.
                val calendar = Calendar.getInstance()
                calendar.time = date
                return "Q" + (calendar.get(Calendar.MONTH) / 3 + 1)
            }
            else -> return null
        }
        // Uses the device locale, so "mmm" and "eee" give localized month and weekday names.
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }

    /** Values of one file for the placeholders; a preview passes example values. */
    private class PlaceholderValues(
        val name: String,
        val extension: String,
        val recordingDate: Date,
        val transferDate: Date,
        val album: String,
        val folder: String,
        val fileType2: String,
        val fileType3: String,
        val metadata: (String) -> String,
    )

    /**
     * Alternatives are tried left to right, and longer codes come before their prefixes, so
     * "%mmmR" matches mmm rather than m and "%MSR" matches MS. The trailing R picks the recording
     * date and T the transfer date.
     */
    private val DATE_PLACEHOLDER = Regex("%(mmmm|mmm|eeee|eee|MS|Y|y|q|m|d|H|M|S)(R|T)")

    private fun replacePlaceholders(pattern: String, values: PlaceholderValues): String {
        /**
         * Example: "%YR/%mR" with a recording date in March gives the year, a slash and "03".
         */
        var result = DATE_PLACEHOLDER.replace(pattern) { match ->
            val date = if (match.groupValues[2] == "R") values.recordingDate else values.transferDate
            dateValue(match.groupValues[1], date) ?: match.value
        }
        /**
         * %35FLENGTH is replaced before %FLENGTH, which is its suffix; in the other order,
         * "%35FLENGTH" would become "%35" followed by the focal length.
         */
        for (key in listOf("%35FLENGTH", "%FLENGTH", "%FNUMBER", "%SHUTTER", "%ISO", "%MODEL", "%MAKE", "%DIMENSION",
                "%LENSMODEL", "%COPYRIGHT", "%CAPTION", "%RATING")) {
            // Because of the contains check, the metadata function, and with it the EXIF read,
            // runs only when a metadata key is present.
            if (result.contains(key)) result = result.replace(key, values.metadata(key))
        }
        /**
         * These plain codes are replaced after the date and metadata codes; %DP reads deviceName
         * at call time.
         */
        result = result.replace("%OP", values.name)
            .replace("%EP", values.extension)
            .replace("%AP", values.album)
            .replace("%FP", values.folder)
            .replace("%DP", deviceName)
            .replace("%2P", values.fileType2)
            .replace("%3P", values.fileType3)
        return result
    }

    private fun formatFilename(pattern: String, values: PlaceholderValues, index: Int): String {
        // Standard formats, and any pattern using %1$s or %2$s, go through String.format with
        // name, extension and a third argument. Every other pattern uses the % placeholder codes.
        if (STANDARD_FILENAME_FORMATS.containsKey(pattern) || pattern.contains("%1\$s") || pattern.contains("%2\$s")) {
            // The third argument is the recording date when the pattern has a %3$t code, else the
            // index. For example, "%3$05d_%1$s.%2$s" with index 7 gives "00007_IMG_0001.JPG".
            val third: Any = if (pattern.contains("%3\$t")) values.recordingDate else index
            // A pattern whose codes do not fit the argument types makes String.format throw. Only
            // the preview catches that; replaceFilenamePlaceholders passes it to its caller.
            return String.format(pattern, values.name, values.extension, third)
        }
        val result = replacePlaceholders(pattern, values)
        // An extension is appended unless the pattern places %EP itself, so "%OP" gives
        // "IMG_0001.JPG".
        return if (pattern.contains("%EP")) result else result + "." + values.extension
    }

    private fun metadataOf(file: MediaFile): (String) -> String {
        // EXIF is read at most once per file, on the first metadata key asked for, and reused for
        // later keys. A read that throws leaves it null, so every key falls back to its unknown
        // text.
        var exif: ExifInterface? = null
        var exifRead = false
        return { key ->
            if (!exifRead) {
                exifRead = true
                exif = try {
                    // A null input stream also leaves exif null.
                    file.asInputStream?.use { ExifInterface(it) }
                } catch (e: Exception) {
                    null
                }
            }
            val e = exif
            // Every value has "/" turned into "-", so a value never adds a folder level in a
            // subfolder path; an exposure time "1/250" becomes "1-250". Focal length is rounded to
            // whole units and a missing one gives the unknown text. %RATING gives the unknown text
            // in every case, and %DIMENSION comes from the file, not from EXIF.
            when (key) {
                "%MODEL" -> e?.getAttribute(ExifInterface.TAG_MODEL) ?: metadataUnknownModel
                "%MAKE" -> e?.getAttribute(ExifInterface.TAG_MAKE) ?: metadataUnknownMake
                "%DIMENSION" -> file.retrieveWidth().toString() + "x" + file.retrieveHeight()
                "%ISO" -> e?.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY) ?: metadataUnknownISO
                "%SHUTTER" -> e?.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) ?: metadataUnknownShutterSpeed
                "%FNUMBER" -> e?.getAttribute(ExifInterface.TAG_F_NUMBER) ?: metadataUnknownFNumber
                "%FLENGTH" -> e?.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, -1.0)?.takeIf { it >= 0 }?.let { String.format(Locale.ROOT, "%.0f", it) } ?: metadataUnknownFocalLength
                "%35FLENGTH" -> e?.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM) ?: metadataUnknownFocalLength35
                "%LENSMODEL" -> e?.getAttribute(ExifInterface.TAG_LENS_MODEL) ?: metadataUnknownLensModel
                "%COPYRIGHT" -> e?.getAttribute(ExifInterface.TAG_COPYRIGHT) ?: metadataUnknownCopyright
                "%CAPTION" -> e?.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION) ?: metadataUnknownCaption
                "%RATING" -> metadataUnknownRating
                else -> key
            }.replace("/", "-")
        }
    }

    private fun valuesOf(file: MediaFile, ext: String?): PlaceholderValues {
        // The display name comes from the media file, else from the last segment of its path; with
        // neither, it is empty.
        val displayName = file.displayName ?: File(file.filePath ?: "").name
        val dot = displayName.lastIndexOf('.')
        // The split is at the last dot, and only a dot after the first character counts.
        // "photo.tar.jpg" gives name "photo.tar" and extension "jpg". ".hidden" keeps the whole
        // text as the name and takes its extension from getFileExtension().
        val name = if (dot > 0) displayName.substring(0, dot) else displayName
        val extension = applyExtensionCase(if (dot > 0) displayName.substring(dot + 1) else (file.getFileExtension() ?: ""), ext)
        // %FP is the name of the parent folder in the path, else the bucket's display name.
        val folder = file.filePath?.let { File(it).parentFile?.name } ?: file.bucketDisplayName
        val fileType2 = if (file.isVideo()) customVideosName else customPhotosName
        // %2P only tells videos from photos; %3P also separates RAW files from other photos.
        val fileType3 = if (file.isVideo()) customVideosName else if (file.isRAW()) customRAWName else customPhotosName
        // The recording date is the file's taken time; the transfer date is the moment these
        // values are built.
        return PlaceholderValues(name, extension, file.taken, Date(), file.bucketDisplayName, folder, fileType2, fileType3, metadataOf(file))
    }

    private fun exampleValues(exampleFilename: String, ext: String?): PlaceholderValues {
        val dot = exampleFilename.lastIndexOf('.')
        val name = if (dot > 0) exampleFilename.substring(0, dot) else exampleFilename
        // With no dot, the preview extension is empty.
        val extension = applyExtensionCase(if (dot > 0) exampleFilename.substring(dot + 1) else "", ext)
        val now = Date()
        // The preview uses the current album and folder labels from the string resources and the
        // photos name for both type codes. Metadata keys get the unknown texts, except a fixed
        // dimension; %RATING and any other key get the rating text.
        return PlaceholderValues(name, extension, now, now, PhotoSyncApp.getString(R.string.current_album),
            PhotoSyncApp.getString(R.string.current_folder), customPhotosName, customPhotosName) { key ->
            when (key) {
                "%MODEL" -> metadataUnknownModel
                "%MAKE" -> metadataUnknownMake
                "%DIMENSION" -> "4032x3024"
                "%ISO" -> metadataUnknownISO
                "%SHUTTER" -> metadataUnknownShutterSpeed
                "%FNUMBER" -> metadataUnknownFNumber
                "%FLENGTH" -> metadataUnknownFocalLength
                "%35FLENGTH" -> metadataUnknownFocalLength35
                "%LENSMODEL" -> metadataUnknownLensModel
                "%COPYRIGHT" -> metadataUnknownCopyright
                "%CAPTION" -> metadataUnknownCaption
                else -> metadataUnknownRating
            }
        }
    }

    /** The name of a file under the given format, e.g. "%1$s.%2$s" keeps the name. */
    @JvmStatic
    fun replaceFilenamePlaceholders(pattern: String, file: MediaFile, ext: String?): String {
        // The index passed is one-based: currentIndex 0 gives 1, so the first file under
        // "%3$05d_%1$s.%2$s" starts with "00001_".
        return formatFilename(pattern, valuesOf(file, ext), file.currentIndex + 1)
    }

    @JvmStatic
    fun replaceFilenamePlaceholdersPreviewWithFilename(pattern: String?, exampleFilename: String, ext: String?): String {
        // A null pattern, or one that String.format rejects, shows the example name unchanged.
        if (pattern == null) return exampleFilename
        return try {
            formatFilename(pattern, exampleValues(exampleFilename, ext), 1)
        } catch (e: Exception) {
            exampleFilename
        }
    }

    @JvmStatic
    fun replaceSubfolderPlaceholders(configuration: ServiceConfiguration, file: MediaFile): String {
        val folder = replaceSubfolderPlaceholders(configuration.subdirectories, file)
        // rclone crypt with directory names on: each folder gets its encrypted name (rclone leaves them plain when file names are off)
        if (!configuration.encryptDirectoryNames() || configuration.filenameEncryptionMode() == EncryptionFilenameMode.EncryptionFilenameNone) return folder
        // Each non-empty segment is encrypted on its own, so the slashes and empty segments stay:
        // "a/b/" becomes two encrypted names joined by "/" with a trailing "/".
        return folder.split("/").joinToString("/") { if (it.isEmpty()) it else TBAssetEncryptorDecryptor.encryptName(it, configuration, true) }
    }

    @JvmStatic
    fun replaceSubfolderPlaceholders(subdirectories: String?, file: MediaFile): String {
        if (subdirectories == null) return ""
        // Subfolders keep the extension's case ("original") and get no extension appended, unlike
        // formatFilename; the extension appears only where the pattern uses %EP.
        return replacePlaceholders(subdirectories, valuesOf(file, "original"))
    }

    @JvmStatic
    fun replaceSubfolderPlaceholdersPreview(subdirectories: String?): String {
        if (subdirectories == null) return ""
        return replacePlaceholders(subdirectories, exampleValues(EXAMPLE_FILENAME, "original"))
    }

    @JvmStatic
    fun replaceSubfolderPlaceholdersPreviewWithFilename(subdirectories: String?): String {
        val folder = replaceSubfolderPlaceholdersPreview(subdirectories)
        // An empty folder pattern gives the bare example name; otherwise the folder and the name
        // are joined with "/".
        return if (folder.isEmpty()) EXAMPLE_FILENAME else "$folder/$EXAMPLE_FILENAME"
    }

    // ---------------------------------------------------------------------------------------------
    // Activities and icons

    /** On tablets the activity opens floating over the main activity, else full screen. */
    @JvmStatic
    fun startDeviceAwareActivityWithTransition(activity: Activity, cls: Class<*>, extras: Map<String, Any?>?) {
        val bundle = Bundle()
        // Supported types keep their type. Nulls are dropped, and any other value is stored as its
        // toString(), so a Double 1.5 arrives as the string "1.5".
        extras?.forEach { (key, value) ->
            when (value) {
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is String -> bundle.putString(key, value)
                is Bundle -> bundle.putBundle(key, value)
                null -> {}
                else -> bundle.putString(key, value.toString())
            }
        }
        if (PhotoSyncApp.isTablet()) {
            activity.startFloatingActivityFor(cls, bundle, R.anim.fade_in, R.anim.fade_out)
        } else {
            val intent = Intent(activity, cls)
            intent.putExtras(bundle)
            activity.startActivity(intent)
            // The transition is set right after startActivity, where it applies to this launch.
            activity.overridePendingTransition(R.anim.slidein_bottom, R.anim.fade_out)
        }
    }

    @JvmStatic
    fun getServiceActionMenuIconResource(service: PhotoSyncService): Int {
        // The action button icon is preferred, then the quick action icon, then 0.
        return service.actionButtonIconResource() ?: service.quickActionIconResource() ?: 0
    }
}
