package com.elsavo.photosync

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.ForegroundServiceStartNotAllowedException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.MediaStore
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Display
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.view.WindowMetrics

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.Insets
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkRequest

import coil.ComponentRegistry
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache

import com.iainconnor.objectcache.CacheManager
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.elsavo.android.Foreground
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.activities.HUDAlertListDialog
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.adapters.RemoteFileRecyclerViewAdapter
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.coil.MediaFileMapper
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.data.Location
import com.elsavo.photosync.data.ObjectBox
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.usesClientSideEncryption
import com.elsavo.photosync.listeners.DeleteMediaFileListener
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.receiver.AlarmReceiver
import com.elsavo.photosync.receiver.BootReceiver
import com.elsavo.photosync.receiver.BroadcastBootReceiver
import com.elsavo.photosync.receiver.MediaStoreObserverBootReceiver
import com.elsavo.photosync.receiver.TrialReceiver
import com.elsavo.photosync.sending.SendManager
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.services.SendProvider
import com.elsavo.photosync.services.smb.SMBServerSession
import com.elsavo.photosync.services.smb.SmbListenerThread
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.usb.USBListenerThread
import com.elsavo.photosync.workers.ActiveTransferWorker
import com.elsavo.photosync.zeroconf.BonjourListenerThread
import com.elsavo.util.FileUtil
import com.whitebyte.wifihotspotutils.WifiApManager

import de.mindpipe.android.logging.log4j.LogConfigurator

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.HashMap
import java.util.Locale
import java.util.Observer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.Pair
import kotlin.reflect.full.primaryConstructor
import kotlin.system.exitProcess
import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.openid.appauth.AuthorizationService

import org.apache.log4j.Logger
import org.jasypt.exceptions.EncryptionInitializationException
import org.jasypt.exceptions.EncryptionOperationNotPossibleException
import org.jasypt.util.text.BasicTextEncryptor

/**
 * As a SendListener, the object is passed as an argument to the SendManager built in
 * initAutotransferSendManager. Of its callbacks, only onStopTransfer and isCanceled have a body;
 * the rest are empty.
 */
object PhotoSyncApp : SendListener {

    /**
     * Must be assigned before anything reads appContext, resources or system services; an earlier
     * read throws UninitializedPropertyAccessException. onCreate reads it in its first call,
     * outside its try block, so that throw would not lead to the restart path.
     */
    lateinit var application: Application

    @JvmStatic
    val appContext: Context
    get() {
        return application.applicationContext
    }

    /**
     * Order matters: init and the Foreground listener come first, then the object database, then
     * the try block. Any exception inside that block, from the purchase setup or the metrics code
     * alike, ends in triggerRestart, which relaunches the main activity and kills this process.
     */
    fun onCreate() {
        init(application)
        Foreground.init(application)
        Foreground.addListener(foregroundListener)
        ObjectBox.init(appContext)
        // creates the notification channels, so they exist before the first notification
        notificationhelper = NotificationHelper
        try {
            // Purchases.configure runs only for the STORE_PLAYSTORE store value, and the log level
            // is set before it because configure reads it. With any other store value the purchase
            // library is never configured here.
            if (PhotoSyncPrefs.supportedStore() == PhotoSyncPrefs.STORE_PLAYSTORE) {
                Purchases.logLevel = LogLevel.DEBUG // Enable/Disable debug logs before calling `configure`.
                val configuration = PurchasesConfiguration.Builder(appContext, "REVENUECAT_API_KEY").build()
                Purchases.configure(configuration)
            }
            // The first pass reads the window's display metrics, which can leave out system
            // decorations. The reflective getRealSize call below then overwrites both values with
            // the full physical size when that method exists; any failure keeps the first-pass
            // values.
            val wm = application.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            screen_width = outMetrics.widthPixels
            screen_height = outMetrics.heightPixels

            try {
                val realSize = Point()
                Display::class.java.getMethod("getRealSize", Point::class.java).invoke(display, realSize)
                screen_width = realSize.x
                screen_height = realSize.y
            } catch (ignored: Exception) {
            }
            // The pixel-to-dp conversion truncates: 1080 px at density 2.625 is 411.43, stored as
            // 411.
            screen_height_dp = (screen_height * 1.0 / outMetrics.density).toInt()
            screen_width_dp = (screen_width * 1.0 / outMetrics.density).toInt()
            // In landscape the two values are swapped, so they are kept portrait-style. A 2400 x
            // 1080 landscape reading is stored as width 1080 and height 2400, and the dp values
            // are recomputed from the swapped pixels.
            if (PhotoSyncApp.getOrienation(appContext) == Configuration.ORIENTATION_LANDSCAPE) {
                val h = screen_width
                screen_width = screen_height
                screen_height = h

                screen_height_dp = (screen_height * 1.0 / outMetrics.density).toInt()
                screen_width_dp = (screen_width * 1.0 / outMetrics.density).toInt()
            }
            // Replaced with an empty map on every onCreate, which drops any earlier entries.
            runningTransfers = HashMap<String, TransferSettings>()
            Logger.getLogger(TAG).debug("PhotoSync ${getAppVersionAndExtensionsString()}")
            Logger.getLogger(TAG).debug("screen: width=$screen_width" + "px, height=" + screen_height + "px "
                + "corresponds with width=" + screen_width_dp
                + "dp, " + "height=" + screen_height_dp + "dp, dpi = " + outMetrics.densityDpi)
            // Directory setup and network callback registration run off the main thread and are
            // not awaited. Right after onCreate returns, customImageCacheDir, remoteFileCacheDir
            // and cacheManager can still be null and the network flags can still be false.
            defaultScope.launch { onCreateDefaultTask() }
            // Bound to the main looper. Before this assignment, preventScreenLockTemporary posts
            // nothing, because it goes through this nullable handler.
            screenLockHandler = Handler(Looper.getMainLooper())
            networkScope.launch { onCreateNetworkTask() }
        } catch (e: Exception) {
            // Relaunches the main activity and ends the process with status 0, so a failing step
            // in the try block never leaves a half-set-up state running.
            PhotoSyncApp.triggerRestart()
        }
    }

    /**
     * Runs on Dispatchers.Default, and initDirectoriesAndCache starts another thread of its own,
     * so this coroutine ends almost at once.
     */
    private fun onCreateDefaultTask() {
        initDirectoriesAndCache()
    }

    /**
     * registerDefaultNetworkCallback reports only the system default network, so the has* flags
     * describe that network alone. A missing ConnectivityManager skips registration, and the flags
     * then keep their initial false values.
     */
    private fun onCreateNetworkTask() {
        val connectivityManager: ConnectivityManager? = appContext.getSystemService(ConnectivityManager::class.java)
        connectivityManager?.registerDefaultNetworkCallback(networkCallback)
    }

    /**
     * Log setup runs on its own thread, so lines logged right after this call can still use the
     * previous log4j configuration. The theme applied here is the base application style from
     * getThemeStyle.
     */
    fun onBeforeCreate() {
        configureLogs()
        val style = PhotoSyncApp.getThemeStyle(SUBTHEME_APPLICATION)
        application.setTheme(style)
    }

    fun onTerminate() {
    }

    /**
     * Applies to the whole process and affects AppCompat activities created afterwards;
     * setLocalNightMode below changes a single activity's delegate instead.
     */
    fun setDefaultNightMode() {
        uiScope.launch { setDefaultNightModeTask() }
    }

    // Code to run on main thread
    private suspend fun setDefaultNightModeTask() {
        withContext(Dispatchers.Main) {
            // getThemeValue only returns THEME_DARK or THEME_LIGHT, so the system setting is
            // already folded in: a user with the default theme on a system in night mode gets
            // MODE_NIGHT_YES here.
            when (PhotoSyncApp.getThemeValue()) {
                THEME_DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
    }

    /**
     * The change is posted to the main dispatcher and happens after this call returns; the
     * coroutine holds a reference to the activity until it runs.
     */
    fun setLocalNightMode(activity: AppCompatActivity) {
        uiScope.launch { setLocalNightModeTask(activity) }
    }

    // Code to run on main thread
    private suspend fun setLocalNightModeTask(activity: AppCompatActivity) {
        withContext(Dispatchers.Main) {
            when (PhotoSyncApp.getThemeValue()) {
                THEME_DARK -> activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                else -> activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
    }

    // BEGIN SECTION: CONSTANTS

    const val THEME_DEFAULT = 2
    /**
     * These are the stored theme preference values. THEME_DEFAULT follows the system night mode
     * and the other two force a theme; getThemeValue sends any stored value other than 0 or 1
     * through the system check.
     */
    const val THEME_LIGHT = 1
    const val THEME_DARK = 0

    /**
     * 2 * 60 * 1000 = 120000 ms. This is how long preventScreenLockTemporary keeps the
     * keep-screen-on flag before it clears it again.
     */
    const val SCREENLOCK_TEMPORARY_DOWNTIME_MILLIS = 2 * 60 * 1000

    const val TIME_TO_STAY_AWAKE_IN_SECONDS = 60

    // Modes that define, how the app behaves, when a new WiFi network is in range
    const val DEVICE_SCANNER_MODE_NONE = 0
    /**
     * deviceScannerMode holds one of these modes and starts at DEVICE_SCANNER_MODE_NONE.
     */
    const val DEVICE_SCANNER_MODE_QUICK_TRANSFER = 1
    const val DEVICE_SCANNER_MODE_AUTO_TRANSFER = 2
    const val DEVICE_SCANNER_MODE_PHOTOSYNC_CAMERA = 3

    /**
     * Selection commands use 100 to 104 and the action menu commands further down use 110 to 117,
     * so the two sets never share a value.
     */
    const val MODIFY_SELECTION_SELECT_ALL = 100
    const val MODIFY_SELECTION_DESELECT_ALL = 101
    const val MODIFY_SELECTION_SELECT_RANGE = 102
    const val MODIFY_SELECTION_MARK_ALL_SYNCED = 103
    const val MODIFY_SELECTION_MARK_SELECTED_SYNCED = 104

    /**
     * NONE is -1 so it stays apart from the real types 0 to 2; selectionType and
     * remoteSelectionType both start at it.
     */
    const val SELECTION_TYPE_NONE = -1
    const val SELECTION_TYPE_NEW = 0
    const val SELECTION_TYPE_SELECTED = 1
    const val SELECTION_TYPE_ALL = 2

    /**
     * These are keys for getThemeStyle. Value 5 has no constant here and, like any other value
     * without a case there, maps to style 0.
     */
    const val SUBTHEME_APPLICATION = 0
    const val SUBTHEME_NO_ACTIONBAR = 1
    const val SUBTHEME_PREFERENCES = 2
    const val SUBTHEME_HUD = 3
    const val SUBTHEME_ACTIONMENU = 4
    const val SUBTHEME_INAPPPURCHASE = 6
    const val SUBTHEME_INAPPPURCHASE_LARGEDEVICES = 7
    const val SUBTHEME_TRANSLUCENT = 8
    const val SUBTHEME_PURCHASEGUILARGEDEVICES = 9
    const val SUBTHEME_PURCHASEGUI = 10
    const val SUBTHEME_VIEWER = 11
    const val SUBTHEME_LONGTAP_PREVIEW = 12
    const val SUBTHEME_FLOATING = 13
    const val SUBTHEME_ONBOARDINGLARGEDEVICES = 14
    const val SUBTHEME_ONBOARDING = 15
    const val SUBTHEME_PREFERENCES_LARGEDEVICES = 16
    const val SUBTHEME_ALERTDIALOG = 17

    const val SUBTHEME_NEWFEATURES = 18
    const val SUBTHEME_NEWFEATURES_LARGEDEVICES = 19
    const val SUBTHEME_QUICKSTART = 20
    const val SUBTHEME_QUICKSTART_LARGEDEVICES = 21
    const val SUBTHEME_OAUTH = 22
    const val SUBTHEME_MATERIALDIALOG = 23
    const val SUBTHEME_MATERIALDIALOG_NOTITLE = 24
    const val SUBTHEME_MATERIALDATEPICKER = 25
    const val SUBTHEME_MATERIALTIMEPICKER = 26
    const val SUBTHEME_MATERIALDIALOG_TITLE_CENTER = 27
    const val SUBTHEME_IMAGEVIEWER = 28
    const val SUBTHEME_MEDIACONTEXT = 29

    /**
     * These are intent action strings, so a sender and its receiver must use the same constant.
     * Kotlin inlines const vals into the code that uses them, so a changed value reaches other
     * callers only once they are recompiled.
     */
    const val BROADCAST_RECEIVING = "com.elsavo.photosync.receiving-broadcast"
    const val BROADCAST_RECEIVING_SHOW = "com.elsavo.photosync.receivingshow-broadcast"
    const val BROADCAST_SENDING = "com.elsavo.photosync.sending-broadcast"
    const val BROADCAST_SEND_UNCONFIGURED_SERVICE = "com.elsavo.photosync.sendunconfiguredservice-broadcast"
    const val BROADCAST_CROSS_SEND_UNCONFIGURED_SERVICE = "com.elsavo.photosync.crosssendunconfiguredservice-broadcast"
    const val BROADCAST_RECEIVE_UNCONFIGURED_SERVICE = "com.elsavo.photosync.receiveunconfiguredservice-broadcast"
    const val BROADCAST_LOCAL_ERROR = "com.elsavo.photosync.localerror-broadcast"
    const val BROADCAST_REMOTE_ERROR = "com.elsavo.photosync.remoteerror-broadcast"
    const val BROADCAST_START_WEBSERVICE_TRANSFER = "com.elsavo.photosync.starttransfer-webservice-broadcast"
    const val BROADCAST_WEBSERVICE_SEND = "com.elsavo.photosync.webservice-send"
    const val BROADCAST_WEBSERVICE_CROSS = "com.elsavo.photosync.webservice-cross"
    const val BROADCAST_REMOTESERVICE_START_CROSSTRANSFER = "com.elsavo.photosync.remoteservice-start-cross"
    const val BROADCAST_DOWNLOADING = "com.elsavo.photosync.downloading-broadcast"
    const val BROADCAST_PREPARING = "com.elsavo.photosync.preparing-broadcast"
    const val BROADCAST_CONNECTION_ESTABLISHED = "com.elsavo.photosync.connectionestablished-broadcast"
    const val BROADCAST_CREATED_THUMBNAILS = "com.elsavo.photosync.createdthumbs-broadcast"
    const val BROADCAST_RECEIVEERRORS = "com.elsavo.photosync.receiveerrors-broadcast"
    const val BROADCAST_REMOVE_MEDIAFILES_MARKED_FOR_DELETION = "com.elsavo.photosync.removemarkedfordeletion"
    const val BROADCAST_DELETE_QUEUED_MEDIAFILES = "com.elsavo.photosync.deletequeuedmediafiles-broadcast"
    const val BROADCAST_DELETE_MEDIA = "com.elsavo.photosync.deletemedia-broadcast"
    const val BROADCAST_VIEW_MEDIA_ITEM = "com.elsavo.photosync.viewmediaitem-broadcast"
    const val BROADCAST_START_REMOTE_BROWSER = "com.elsavo.photosync.remotebrowser-broadcast"
    const val BROADCAST_ALBUM_STATUS = "com.elsavo.photosync.album-status"
    const val BROADCAST_TRANSFER_OBJECT = "com.elsavo.photosync.transferobject-broadcast"

    const val BROADCAST_REDRAW = "com.elsavo.photosync.redraw"
    const val BROADCAST_CONTENT_REFRESH = "com.elsavo.photosync.content-refresh-broadcast"

    const val BROADCAST_CANCEL_DOWNLOAD = "com.elsavo.photosync.canceldownload-broadcast"
    const val BROADCAST_CONTINUE_CROSS_TRANSFER = "com.elsavo.photosync.continuecrosstransfer-broadcast"
    const val BROADCAST_START_DEVICE_SEARCH = "com.elsavo.photosync.startdevicesearch-broadcast"
    const val BROADCAST_START_CROSS_DEVICE_SEARCH = "com.elsavo.photosync.startcrossdevicesearch-broadcast"
    const val BROADCAST_START_USB_SEARCH = "com.elsavo.photosync.startusbsearch-broadcast"
    const val BROADCAST_SHOW_LIBRARY_REFRESH_STATUS = "com.elsavo.photosync.showlibraryrefresh-broadcast"
    const val BROADCAST_HIDE_LIBRARY_REFRESH_STATUS = "com.elsavo.photosync.hidelibraryrefresh-broadcast"
    const val BROADCAST_SHOW_SIDEBAR_REFRESH_STATUS = "com.elsavo.photosync.showsidebarrefresh-broadcast"
    const val BROADCAST_HIDE_SIDEBAR_REFRESH_STATUS = "com.elsavo.photosync.hidesidebarrefresh-broadcast"
    const val BROADCAST_OAUTH_REAUTHORIZE = "com.elsavo.photosync.oauth-broadcast"
    const val BROADCAST_CONNECT_DROPBOX = "com.elsavo.photosync.dropbox-broadcast"
    const val BROADCAST_CONNECT_GOOGLEDRIVE = "com.elsavo.photosync.googledrive-broadcast"
    const val BROADCAST_STORAGEDIRECTORY_MISSING = "com.elsavo.photosync.storagedirectorymissing-broadcast"
    const val BROADCAST_SHOW_TRANSFER_ERROR = "com.elsavo.photosync.showtransfererror-broadcast"
    const val BROADCAST_USB_CONNECTION_LOST = "com.elsavo.photosync.usbconnectionlost-broadcast"
    const val BROADCAST_SD_CARD_WRITE_PERMISSION = "com.elsavo.photosync.sdwriteperm-broadcast"

    const val BROADCAST_START_CROSS_SEND = "com.elsavo.photosync.startcrosssend-broadcast"
    const val BROADCAST_RECEIVE_CALLED = "com.elsavo.photosync.receivecalled-broadcast"
    const val BROADCAST_QUICKTRANSFER_CALLED = "com.elsavo.photosync.quicktransfercalled-broadcast"

    const val BROADCAST_TRANSFER_QUALITY_CHOICE = "com.elsavo.photosync.transferqualitychoice-send"
    const val BROADCAST_COPY_SELECTED = "com.elsavo.photosync.copy-selected"
    const val BROADCAST_MOVE_SELECTED = "com.elsavo.photosync.move-selected"
    const val BROADCAST_UPDATE_SHORTCUTS = "com.elsavo.photosync.updateshortcuts-broadcast"
    const val BROADCAST_SHOW_NEW_FEATURES = "com.elsavo.photosync.show-new-features"
    const val BROADCAST_SHOW_QUICKSTART = "com.elsavo.photosync.show-quickstart"
    const val BROADCAST_OPEN_CONTENT_CONTEXTMENU = "com.elsavo.photosync.opencontentcontextmneu-broadcast"
    const val BROADCAST_OPEN_REMOTE_CONTEXTMENU = "com.elsavo.photosync.openremotecontextmneu-broadcast"
    const val BROADCAST_OPEN_WEBPAGE = "com.elsavo.photosync.openweb-broadcast"
    const val BROADCAST_OPEN_FILES_CONFIG = "com.elsavo.photosync.openfilesconfig-broadcast"
    /**
     * Unlike the BROADCAST_ values around them, these two are plain key strings and not action
     * names.
     */
    const val START_PARAM_OPEN_FILES_CONFIG = "appstart_reopen_files_configuration"
    const val START_PARAM_OPEN_FILES_DESTINATION_FOLDER = "appstart_reopen_files_destination_folder"

    const val BROADCAST_SET_REMOTE_VIEW_ORDER = "com.elsavo.photosync.setremotevieworder-broadcast"
    const val BROADCAST_SET_REMOTE_VIEW_FILTER = "com.elsavo.photosync.setremoteviewfilter-broadcast"
    const val BROADCAST_SET_REMOTE_VIEW_LAYOUT = "com.elsavo.photosync.setremoteviewlayout-broadcast"
    const val BROADCAST_SET_VIEW_ORDER = "com.elsavo.photosync.setvieworder-broadcast"
    const val BROADCAST_SET_VIEW_FILTER = "com.elsavo.photosync.setviewfilter-broadcast"
    const val BROADCAST_SET_VIEW_OPTION = "com.elsavo.photosync.setviewoption-broadcast"

    const val BROADCAST_SET_GROUP_BY = "com.elsavo.photosync.setgroupby-broadcast"

    const val BROADCAST_OPEN_CAMERA = "com.elsavo.photosync.opencamera-broadcast"
    const val BROADCAST_OPEN_RECEIVE_INFO = "com.elsavo.photosync.openreceiveinfo-broadcast"

    const val BROADCAST_VIEW_MODE_SQUARE = "com.elsavo.photosync.viewsquare-broadcast"
    const val BROADCAST_VIEW_MODE_ASPECT = "com.elsavo.photosync.viewaspect-broadcast"
    const val BROADCAST_SHARE_CONTENT = "com.elsavo.photosync.sharecontent-broadcast"

    const val BROADCAST_REMOTE_FOLDER_ADAPTER_CHANGED = "com.elsavo.photosync.remotefolderchange-broadcast"
    const val BROADCAST_EXCLUDE_FOLDER_CHANGED = "com.elsavo.photosync.excludefolderchanged-broadcast"
    const val BROADCAST_ALBUM_LIST_CHANGED = "com.elsavo.photosync.albumlistchanged-broadcast"
    const val BROADCAST_ALBUM_VISIBILITY_CHANGED = "com.elsavo.photosync.albumvischanged-broadcast"

    const val BROADCAST_SELECTION_CHANGED = "com.elsavo.photosync.selectionchanged-broadcast"
    const val BROADCAST_CONTENT_CHANGED = "com.elsavo.photosync.contentchanged-broadcast"
    const val BROADCAST_BROWSE_FROM_COMPUTER = "com.elsavo.photosync.browsefromcomputer-broadcast"
    const val BROADCAST_VIEWER_OPENED = "com.elsavo.photosync.vieweropened-broadcast"
    const val BROADCAST_VIEWER_CLOSED = "com.elsavo.photosync.viewerclosed-broadcast"
    const val BROADCAST_VIEWER_ITEM_CHANGED = "com.elsavo.photosync.vieweritemchanged-broadcast"
    const val BROADCAST_REMOTE_VIEWER_ITEM_CHANGED = "com.elsavo.photosync.remotevieweritemchanged-broadcast"
    const val BROADCAST_VIEWMODE_CHANGE = "com.elsavo.photosync.viewmodechange-broadcast"
    const val BROADCAST_WEBSERVER_ACCESS = "com.elsavo.photosync.wsaccess-broadcast"
    const val BROADCAST_ZOOM_IN = "com.elsavo.photosync.zoomin-broadcast"
    const val BROADCAST_ZOOM_OUT = "com.elsavo.photosync.zoomout-broadcast"

    const val BROADCAST_START_AUTOTRANSFER = "com.elsavo.photosync.startautotransfer-broadcast"
    const val BROADCAST_USB_ATTACHED_DEVICE = "com.elsavo.photosync.usbattached-broadcast"

    const val BROADCAST_USB_ATTACHED_STORAGE_DEVICE = "com.elsavo.photosync.usbattachedstorage-broadcast"

    const val BROADCAST_CONFIGURE_SHORTCUT = "com.elsavo.photosync.configureshortcut-broadcast"

    const val BROADCAST_REQUEST_EXACT_ALARM_PERMISSION = "com.elsavo.photosync.requestexactalarmpermission-broadcast"
    /**
     * The download and cross transfer groups each come in new, selected and all variants, numbered
     * 110 to 112 and 115 to 117.
     */
    const val ACTIONMENU_DOWNLOAD_NEW = 110
    const val ACTIONMENU_DOWNLOAD_SELECTED = 111
    const val ACTIONMENU_DOWNLOAD_ALL = 112
    const val ACTIONMENU_CROSSTRANSFER_NEW = 115
    const val ACTIONMENU_CROSSTRANSFER_SELECTED = 116
    const val ACTIONMENU_CROSSTRANSFER_ALL = 117

    /**
     * THUMBNAIL_LARGE_SIZE and THUMBNAIL_ASPECT_MAX_SIZE are aliases, so changing
     * THUMBNAIL_LARGE_WIDTH or THUMBNAIL_SMALL_SIZE changes them as well.
     */
    const val THUMBNAIL_SMALL_WIDTH = 150
    const val THUMBNAIL_SMALL_HEIGHT = 150
    const val THUMBNAIL_SMALL_SIZE = 390
    const val THUMBNAIL_LARGE_WIDTH = 500
    const val THUMBNAIL_LARGE_HEIGHT = 500
    const val THUMBNAIL_LARGE_SIZE = THUMBNAIL_LARGE_WIDTH
    const val THUMBNAIL_SQUARE_MAX_SIZE = 255
    const val THUMBNAIL_ASPECT_MAX_SIZE = THUMBNAIL_SMALL_SIZE

    // Password quality levels that PSCrypto.calculatePasswordQuality returns, weakest first.
    const val PASSWORD_QUALITY_WEAK = 0L
    const val PASSWORD_QUALITY_FAIR = 1L
    const val PASSWORD_QUALITY_GOOD = 2L
    const val PASSWORD_QUALITY_VERYGOOD = 3L
    const val PASSWORD_QUALITY_EXCELLENT = 4L

    // END SECTION: CONSTANTS

    // BEGIN SECTION: VARIABLES
    val networkScope = CoroutineScope(Dispatchers.IO)
    /**
     * The three scopes are created once for the object and are not tied to any screen's lifecycle,
     * so work launched in them is not cancelled when an activity closes.
     */
    val defaultScope = CoroutineScope(Dispatchers.Default)
    val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * This is the key passed to VisualMediaStore.getBucketWithId by the album count and object
     * list methods; when no bucket comes back, the count methods return 0.
     */
    var activeAlbumID: String? = null
    /**
     * Reads never return null, because the getter turns an unset name into an empty string.
     */
    var activeAlbumName: String? = null
        get() = field ?: ""

    /**
     * Created lazily by getTextEncryptor while it holds its lock.
     */
    private var textEncryptor: BasicTextEncryptor? = null
    var smbSession: SMBServerSession? = null

    var activeService: PhotoSyncService? = null
    var activeServiceConfiguration: ServiceConfiguration? = null
    var settingsService: PhotoSyncService? = null
    var settingsServiceConfiguration: ServiceConfiguration? = null
    var crossTargetService: PhotoSyncService? = null
    var crossTargetServiceConfiguration: ServiceConfiguration? = null

    var selectedRemoteFile: RemoteFile? = null

    /**
     * The synchronized wrapper makes single add, remove and contains calls atomic. A check
     * followed by an add, as in setRemoteSelected, is still two separate locked steps.
     */
    private var remoteSelectionList: MutableList<RemoteFile> = Collections.synchronizedList(mutableListOf())
    var remoteContent: ArrayList<RemoteFile> = java.util.ArrayList()
    /**
     * Used as a set of media ids, with key and value equal. Every access in this object locks on
     * the map itself.
     */
    private val sentObjects: HashMap<String, String> = HashMap<String, String>()

    /**
     * Built on first use by getThumbnailImageLoader and reused after that.
     */
    private var thumbnailLoader: ImageLoader? = null

    private var webserver: PhotoSyncServer? = null
    /**
     * Becomes true only when the system calls onServiceConnected, not when bindService is
     * requested.
     */
    private var webserverServiceConnected = false
    private var notificationhelper: NotificationHelper? = null
    private var mediaStoreObserverConnected = false
    private var broadcastReceiverServiceConnected = false

    private var lock: WifiManager.MulticastLock? = null
    private var localThreadPool: ThreadPoolExecutor? = null
    private var nsdManagerInstance: NsdManager? = null

    /**
     * A single thread runs every delayed shutdown check. Checks queue behind one another, so a
     * slow one delays the next.
     */
    private val delayedWorker = Executors.newSingleThreadScheduledExecutor()
    /**
     * The capacity of 10 decides when the pool adds threads beyond its core size; see
     * getLocalThreadPoolExecutor.
     */
    private val localPoolWorkQueue: BlockingQueue<Runnable> = LinkedBlockingQueue(10)
    /**
     * Names threads LocalTask #1, #2 and so on. The counter never resets, so the numbers keep
     * growing as the pool replaces idle threads.
     */
    private val localThreadFactory: ThreadFactory = object : ThreadFactory {
        private val mCount = AtomicInteger(1)
        override fun newThread(r: Runnable): Thread {
            return Thread(r, "LocalTask #" + mCount.getAndIncrement())
        }
    }

    var currentViewerLocalFile: MediaFile? = null
    var currentViewerRemoteFile: RemoteFile? = null
    /**
     * Only setCurrentlyViewedThumbnailRect writes it, converting width and height into right and
     * bottom edges.
     */
    var currentlyViewedThumbnailRect: Rect? = null
        private set
    var mainActivity: AppCompatActivity? = null

    /**
     * These three stay null until the thread in initDirectoriesAndCache has run, and cacheManager
     * stays null if creating its disk cache threw IOException.
     */
    var customImageCacheDir: File? = null
        private set
    var remoteFileCacheDir: File? = null
        private set
    var cacheManager: CacheManager? = null
        private set

    var isRefreshNeeded: Boolean = false
    var isRedrawNeeded: Boolean = false
    var mediaAccessGranted: Boolean = false
    /**
     * Any write checks the state, including a write of false. If nothing is transferring and the
     * app is in the background, a check is queued to run 60 s later. Writing true queues nothing,
     * because isTransferring is then true. Repeated writes queue repeated checks, and each later
     * one repeats the unannounce and unbind calls.
     */
    var isDownloading: Boolean = false
        set(value) {
            field = value
            if (!isTransferring() && !Foreground.isForeground()) {
                val shutdownTask = Runnable {
                    // Checked again after the delay, because a transfer may have started or the
                    // app may have returned to the foreground in the meantime.
                    if (!isTransferring() && !Foreground.isForeground()) {
                        unannouncePhotoSync()
                        stopWebServer()
                        // onBecameForeground reads this flag to decide whether to bind the web
                        // server again.
                        isUnannounced = true
                    }
                }
                delayedWorker.schedule(shutdownTask, 60, TimeUnit.SECONDS)
            }
        }
    /**
     * Same delayed shutdown check as isDownloading.
     */
    var isReceiving: Boolean = false
        set(value) {
            field = value
            if (!isTransferring() && !Foreground.isForeground()) {
                val shutdownTask = Runnable {
                    if (!isTransferring() && !Foreground.isForeground()) {
                        unannouncePhotoSync()
                        stopWebServer()
                        isUnannounced = true
                    }
                }
                delayedWorker.schedule(shutdownTask, 60, TimeUnit.SECONDS)
            }
        }
    /**
     * Same delayed shutdown check; onBecameBackground also reads this flag to decide whether to
     * enqueue the background transfer worker.
     */
    var isSending: Boolean = false
        set(value) {
            field = value
            if (!isTransferring() && !Foreground.isForeground()) {
                val shutdownTask = Runnable {
                    if (!isTransferring() && !Foreground.isForeground()) {
                        unannouncePhotoSync()
                        stopWebServer()
                        isUnannounced = true
                    }
                }
                delayedWorker.schedule(shutdownTask, 60, TimeUnit.SECONDS)
            }
        }
    var isForceWebsharing: Boolean = false
    var isConnectedWithWifiDirect: Boolean = false
    /**
     * Set by the delayed shutdown checks and cleared in onBecameForeground; the internal setter
     * keeps other modules from writing it.
     */
    var isUnannounced: Boolean = false
        internal set
    var remoteFileAdapter: RemoteFileRecyclerViewAdapter? = null
    var deviceScannerMode: Int = DEVICE_SCANNER_MODE_NONE
    var blurryBitmap: Bitmap? = null
    var lastTransferredFile: MediaFile? = null
    /**
     * Wall-clock milliseconds from Date().time at the most recent move to the background.
     */
    internal var gonetobackground: Long = 0
    /**
     * Lets enableWakeLock and disableWakeLock skip a call that would not change the window flag.
     */
    private var wakeLock: Boolean = false

    var trashingIsActive: Boolean = false
    var themeIsChanging: Boolean = false

    /**
     * Null until onCreate creates the map.
     */
    var runningTransfers: HashMap<String, TransferSettings>? = null

    var connectionInfoEstablished: Boolean = false

    /**
     * Written only through setSyncButtonSizes.
     */
    var syncButtonFromTop: Int = 0
        private set
    var syncButtonFromRight: Int = 0
        private set

    var albumContentView: View? = null
    var hiddenActionMenu: FragmentActivity? = null
    var isActionMenuDownload: Boolean = false
    var captions: ArrayList<String>? = null

    var remoteFileCount: Int = 0
    var remoteNewCount: Int = 0
    var receiveCount: Int = 0
    internal var isConnected: Boolean = false
    internal var hasInternetConnection: Boolean = false
    internal var hasEthernet = false
    internal var hasCellular = false
    internal var hasWifi: Boolean = false
    var topMostActivity: FragmentActivity? = null
    /**
     * Each listener field is non-null only between its start and stop calls, and a start call does
     * nothing while a listener already exists.
     */
    var bonjourListener: BonjourListenerThread? = null
        private set
    var canvioListener: BonjourListenerThread? = null
        private set
    var usbListener: USBListenerThread? = null
        private set
    var smbListener: SmbListenerThread? = null
        private set
    /**
     * Written only in onCreate, portrait-style; later rotations or window size changes do not
     * update these values.
     */
    private var screen_width: Int = 0
    private var screen_height: Int = 0
    private var screen_height_dp: Int = 0
    private var screen_width_dp: Int = 0

    var selectionType: Int = SELECTION_TYPE_NONE
    var remoteSelectionType: Int = SELECTION_TYPE_NONE
    var downloadClient: AbstractPhotoSyncTransferClient? = null

    var transferObjects: ArrayList<String> = java.util.ArrayList()
    var downloadObjects: ArrayList<RemoteFile> = java.util.ArrayList()
    /**
     * The setter logs each non-null bucket by display name before storing it; null is stored
     * without logging.
     */
    var receiveBucket: MediaBucket? = null
        set(value) {
            if (value != null) {
                Logger.getLogger(TAG).info(getLogInfo() + "receive bucket is " + value.displayName)
            }
            field = value
        }
    var registeredNames: HashMap<String, String> = HashMap<String, String>()
    var transferErrors: ArrayList<MediaFile> = java.util.ArrayList()

    val alarmReceiver = AlarmReceiver()
    /**
     * Replaced by initAutotransferSendManager or initSendManager, and cleared in onStopTransfer.
     */
    var sendManager: SendManager? = null
        private set

    /**
     * Assigning a new provider unregisters the old one's receivers first. Assigning the same
     * instance again also unregisters it, and assigning null only unregisters the current one.
     */
    @SuppressLint("StaticFieldLeak")
    var sendProvider: SendProvider? = null
        set(value) {
            field?.unregisterReceivers()
            field = value
        }

    var currentAutotransferSetting: Autotransfer? = null
    var currentLocation: Location? = null
    var skippedWithError = java.util.HashMap<MediaFile, IOException>()
    var skippedByCondition = java.util.HashMap<MediaFile, IOException>()
    /**
     * screenLockHandler is set in onCreate. screenLockEnabler holds the pending disable Runnable
     * so preventScreenLockTemporary can cancel it before posting a new one.
     */
    private var screenLockHandler: Handler? = null
    private var screenLockEnabler: Runnable? = null

    /**
     * Stays Insets.NONE until it is assigned; until then, getStatusBarHeight and
     * getNavigationBarHeight return 0.
     */
    var systemInsets: Insets = Insets.NONE

    // END SECTION: VARIABLES

    var foregroundListener: Foreground.Listener = object : Foreground.Listener {
        // Services are re-evaluated on every return to the foreground. The web server is bound
        // again only if a delayed shutdown actually ran, and while sending, the work tagged
        // isSending is cancelled.
        override fun onBecameForeground() {
            if (Logger.getLogger(TAG).isDebugEnabled) {
                Logger.getLogger(TAG).debug(getLogInfo() + "PhotoSync became active")
            }
            updateServices()
            if (isUnannounced) {
                startWebServer()
            }
            if (isSending) {
                WorkManager.getInstance(appContext).cancelAllWorkByTag("isSending")
            }
            isUnannounced = false
        }

        // While sending, enqueues an expedited one-time ActiveTransferWorker tagged isSending;
        // when no expedited quota is left, WorkManager runs it as ordinary work instead of
        // failing.
        override fun onBecameBackground() {
            if (Logger.getLogger(TAG).isDebugEnabled) {
                Logger.getLogger(TAG).debug(getLogInfo() + "PhotoSync is now running in the background")
            }
            if (isSending) {
                val workRequest: WorkRequest = OneTimeWorkRequest.Builder(ActiveTransferWorker::class.java).addTag("isSending").setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build()
                WorkManager.getInstance(appContext).enqueue(workRequest)
            }
            // Records the time the app went to the background.
            gonetobackground = Date().time
            // The same 60 s shutdown check as in the transfer flag setters; it is queued even if
            // no transfer flag ever changes.
            val shutdownTask = Runnable {
                if (!isTransferring() && !Foreground.isForeground()) {
                    unannouncePhotoSync()
                    stopWebServer()
                    isUnannounced = true
                }
            }
            delayedWorker.schedule(shutdownTask, 60, TimeUnit.SECONDS)
        }
    }

    // BEGIN SECTION: UNCAUGHT EXCEPTION HANDLER
    private val _unCaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, ex ->
        if (thread != null && ex != null) {
            // The null checks affect only the log line; the previous handler is still called and
            // the process still exits in every case.
            Logger.getLogger(TAG)
                .fatal(getLogInfo() + "FATAL CRASH: Thrad = " + thread.toString() + ", Exception = " + ex.toString())
        }
        // After the fatal line is logged and the previous handler has run, the process exits
        // with status 2 here.
        defaultUEH?.uncaughtException(thread, ex)
        System.exit(2)
    }
    /**
     * Captures the handler installed before this object loaded. Property initializers and init
     * blocks run in declaration order, so this line must stay above the init block below;
     * otherwise it would capture this object's own handler, which would then call itself.
     */
    private var defaultUEH: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    /**
     * Runs when PhotoSyncApp is first accessed, so the handler is installed at that moment and not
     * at process start.
     */
    init {
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler)
    }

    // Keeps the connectivity state that isWifi(), isCellular() etc. report
    internal val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Each change overwrites all four flags from the default network's current capabilities,
        // so a transport that is no longer present reads false after the next call.
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            isConnected = true
            hasWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            hasCellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            hasEthernet = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            hasInternetConnection = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

        // Losing the default network clears every flag, so isWifi then depends only on the
        // preference, Wi-Fi Direct and hotspot checks.
        override fun onLost(network: Network) {
            isConnected = false
            hasWifi = false
            hasCellular = false
            hasEthernet = false
            hasInternetConnection = false
        }
    }

    /**
     * The simple class name of this object; used as the log4j logger name and as the tag for
     * Log.d.
     */
    @Suppress("PropertyName")
    val TAG = PhotoSyncApp.javaClass.simpleName

    // END SECTION: UNCAUGHT EXCEPTION HANDLER

    // BEGIN SECTION: SERVICE CONNECTION

    private val webserverServiceConnection: ServiceConnection = object : ServiceConnection {
        // The IBinder must be PhotoSyncServer's own binder type; any other binder throws
        // ClassCastException in this cast.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as PhotoSyncServer.PhotoSyncServerBinder
            webserver = binder.service
            webserverServiceConnected = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            webserverServiceConnected = false
            webserver = null
        }
    }

    /**
     * The service instance is read from the binder but not kept; only the connected flag is
     * tracked.
     */
    private val mediaStoreObserverServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MediaStoreObserverService.MediaStoreObserverServiceBinder
            binder.service
            mediaStoreObserverConnected = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mediaStoreObserverConnected = false
        }
    }

    /**
     * As with the media store observer, only the connected flag is kept.
     */
    private val broadcastReceiverServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as BroadcastMonitoringService.BroadcastMonitoringServiceBinder
            binder.service
            broadcastReceiverServiceConnected = true
        }

        override fun onServiceDisconnected(className: ComponentName) {
            broadcastReceiverServiceConnected = false
        }
    }

    // END SECTION: SERVICE CONNECTION

    // BEGIN SECTION: PUBLIC FUNCTIONS

    fun getThumbnailImageLoader(): ImageLoader {
        // Returns the cached loader once it has been built. The memory cache may take up to 25% of
        // the app's available memory, and the disk cache holds up to 50,000,000 bytes in
        // cacheDir/coil, the same folder initDirectoriesAndCache creates.
        if (thumbnailLoader != null) return thumbnailLoader!!
        val builder: ImageLoader.Builder = ImageLoader.Builder(appContext)
        val componentsBuilder: ComponentRegistry.Builder = ComponentRegistry.Builder()
        // Registering MediaFileMapper for MediaFile lets callers pass a MediaFile directly as the
        // image data.
        componentsBuilder.add(MediaFileMapper(), MediaFile::class.java)
        thumbnailLoader =
            builder.components(componentsBuilder.build()).memoryCache { MemoryCache.Builder(appContext).maxSizePercent(0.25).build() }
                .diskCache { DiskCache.Builder().directory(appContext.cacheDir.resolve("coil")).maxSizeBytes(50_000_000).build() }
                .build()
        return thumbnailLoader!!
    }

    fun setCurrentlyViewedThumbnailRect(x: Int, y: Int, w: Int, h: Int) {
        // Converts width and height to edges: x 10, y 20, w 100, h 50 gives Rect(10, 20, 110, 70).
        currentlyViewedThumbnailRect = Rect(x, y, x + w, y + h)
    }

    /**
     * Sorts the shared list in place with RemoteFileComparator on every call and returns the list
     * itself, not a copy, so edits made through the result change the shared selection.
     */
    fun getRemoteSelections(): MutableList<RemoteFile> {
        remoteSelectionList.sortWith(RemoteFileComparator())
        return remoteSelectionList
    }

    fun setRemoteSelections(value: MutableList<RemoteFile>) {
        // Keeps the caller's list instance, so later sorts and edits go to that instance.
        remoteSelectionList = value
    }

    fun getNsdManager(): NsdManager? {
        if (nsdManagerInstance == null) {
            // The cast throws if the system returns no NSD service; otherwise the manager is
            // cached for later calls.
            nsdManagerInstance = getSystemService(Context.NSD_SERVICE) as NsdManager
        }
        return nsdManagerInstance
    }


    /**
     * While all 5 core threads are busy, new tasks wait in the 10-slot queue. Only when the queue
     * is full does the pool start extra threads, up to 128, and those end after 1 s idle. Example:
     * 20 long tasks at once give 5 on core threads, 10 queued and 5 on extra threads. A task
     * arriving with 128 threads busy and a full queue throws RejectedExecutionException.
     */
    fun getLocalThreadPoolExecutor(): ThreadPoolExecutor? {
        if (localThreadPool == null) {
            localThreadPool = ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, localPoolWorkQueue, localThreadFactory)
        }
        return localThreadPool
    }

    /**
     * Priority: active configuration first, then settings, then cross target; null only when all
     * three are null.
     */
    fun getCurrentServiceConfiguration(): ServiceConfiguration? {
        if (activeServiceConfiguration != null) {
            return activeServiceConfiguration
        }
        if (settingsServiceConfiguration != null) {
            return settingsServiceConfiguration
        }
        return if (crossTargetServiceConfiguration != null) {
            crossTargetServiceConfiguration
        } else null
    }

    /**
     * Counted under the same lock as every other sent-object access.
     */
    fun getSentObjectCount(): Int {
        return synchronized(sentObjects) { sentObjects.size }
    }

    fun getMediaManagementAvailable(): Boolean {
        // MediaStore.canManageMedia exists only from API 31, so the version check must come first;
        // && skips the call on older devices.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && MediaStore.canManageMedia(appContext)
    }

    private var authService: AuthorizationService? = null
    /**
     * Created on first use and then reused.
     */
    fun authorizationService(): AuthorizationService {
        if (authService != null) return authService!!
        authService = AuthorizationService(appContext)
        return authService!!
    }

    fun clearTransferErrors() {
        transferErrors.clear()
    }

    fun updateServices() {
        defaultScope.launch { updateServicesTask() }
    }

    /**
     * Order: media store observer, broadcast monitoring service, the alarm boot receiver, then
     * geofencing. Each step reads the active auto transfer preference on its own.
     */
    private fun updateServicesTask() {
        restartMediaStoreObserverService()
        restartPhotoSyncBroadcastReceiverService()
        restartAlarmReceiverService()
        restartGeofencingService()
    }

    fun isRunningOnUIThread(): Boolean {
        return Looper.myLooper() == Looper.getMainLooper()
    }

    fun increaseReceiveCount() {
        receiveCount++
    }

    fun decreaseReceiveCount() {
        // Nothing keeps the count from going below 0.
        receiveCount--
    }

    /**
     * Picks the dark resource only for THEME_DARK. Because getThemeValue resolves the default
     * theme, the default preference on a system in night mode also picks dark.
     */
    fun getResourceForTheme(light: Int, dark: Int): Int {
        return when (getThemeValue()) {
            THEME_DARK -> dark
            else -> light
        }
    }

    fun getThemeValue(): Int {
        // A stored 0 or 1 is returned as is. Anything else, such as THEME_DEFAULT (2), goes
        // through isNightMode, so the result is always THEME_DARK or THEME_LIGHT.
        return when (PhotoSyncPrefs.getTheme()) {
            THEME_DARK -> PhotoSyncPrefs.getTheme()
            THEME_LIGHT -> PhotoSyncPrefs.getTheme()
            else -> if (isNightMode()) THEME_DARK else THEME_LIGHT
        }
    }

    fun isNightMode(): Boolean {
        // Masks the night bits of uiMode. Anything other than UI_MODE_NIGHT_NO, including
        // UI_MODE_NIGHT_UNDEFINED, counts as night.
        val nightModeFlags = getResources().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightModeFlags != Configuration.UI_MODE_NIGHT_NO
    }

    fun getTemplateWithName(templateName: String): String {
        // Looks up raw/<templateName> by name. An unknown name gives identifier 0, and
        // openRawResource then throws Resources.NotFoundException, which is not caught here; only
        // an IOException while reading gives an empty string.
        val inputStream: InputStream = application.resources.openRawResource(
            application.resources.getIdentifier("raw/$templateName", "raw", application.packageName)
        )
        return try {
            // use closes the stream whether reading succeeds or throws.
            inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (e: IOException) {
            ""
        }
    }

    fun getThemeCSS(): String {
        // Gives names such as css_dark or css_light, so raw resources with both suffixes are
        // needed.
        return getTemplateWithName("css${getThemeSuffix()}")
    }

    fun getThemeSuffix(): String {
        return when (PhotoSyncApp.getThemeValue()) {
            THEME_DARK -> "_dark"
            else -> "_light"
        }
    }

    fun buttonColorStateList(): ColorStateList {
        return when (getThemeValue()) {
            THEME_DARK -> buttonColorStateListDark()
            else -> buttonColorStateListLight()
        }
    }

    /**
     * ColorStateList entries are matched in order: enabled and not pressed gets the full color,
     * enabled and pressed the same color at alpha 180 of 255, and disabled at alpha 85.
     * setAlphaComponent replaces the alpha, so a color that was already translucent loses its own
     * alpha.
     */
    fun buttonImageColorStateList(light: Int, dark: Int): ColorStateList {
        return when (getThemeValue()) {
            THEME_DARK -> ColorStateList(arrayOf(
                intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed),
                intArrayOf(-android.R.attr.state_enabled)
            ), intArrayOf(application.applicationContext.resources.getColor(dark),
                ColorUtils.setAlphaComponent(
                    application.applicationContext.resources.getColor(dark), 180
                ),
                ColorUtils.setAlphaComponent(
                    application.applicationContext.resources.getColor(dark), 85
                )))
            else -> ColorStateList(arrayOf(
                intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed),
                intArrayOf(-android.R.attr.state_enabled)
            ), intArrayOf(application.applicationContext.resources.getColor(light),
                ColorUtils.setAlphaComponent(
                    application.applicationContext.resources.getColor(light), 180
                ),
                ColorUtils.setAlphaComponent(
                    application.applicationContext.resources.getColor(light), 85
                )))

        }
    }

    /**
     * Unlike buttonImageColorStateList, pressed and disabled share alpha 85 here, and the color
     * comes from getResourceForTheme.
     */
    fun buttonColorStateList(light: Int, dark: Int): ColorStateList {
        return ColorStateList(arrayOf(
            intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed),
            intArrayOf(-android.R.attr.state_enabled)
        ), intArrayOf(application.applicationContext.resources.getColor(PhotoSyncApp.getResourceForTheme(light, dark)),
            ColorUtils.setAlphaComponent(application.applicationContext.resources.getColor(PhotoSyncApp.getResourceForTheme(light, dark)), 85),
            ColorUtils.setAlphaComponent(application.applicationContext.resources.getColor(PhotoSyncApp.getResourceForTheme(light, dark)), 85)))
    }

    /**
     * The normal color is used when enabled and not pressed; pressed and disabled both use the
     * pressed color.
     */
    fun buttonColorStateListLight(): ColorStateList {
        return ColorStateList(arrayOf(
            intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed),
            intArrayOf(-android.R.attr.state_enabled)
        ), intArrayOf(application.applicationContext.resources.getColor(R.color.TBButtonColorNormalLight),
            application.applicationContext.resources.getColor(R.color.TBButtonColorPressedLight),
            application.applicationContext.resources.getColor(R.color.TBButtonColorPressedLight)))
    }

    /**
     * Same pattern as buttonColorStateListLight, except that the normal state uses the delete cell
     * color.
     */
    fun buttonDeleteColorStateListLight(): ColorStateList {
        return ColorStateList(arrayOf(
            intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed),
            intArrayOf(-android.R.attr.state_enabled)
        ), intArrayOf(application.applicationContext.resources.getColor(R.color.TBDeletePreferenceCellColorLight),
            application.applicationContext.resources.getColor(R.color.TBButtonColorPressedLight),
            application.applicationContext.resources.getColor(R.color.TBButtonColorPressedLight)))
    }

    fun canScheduleExactAlarms(): Boolean {
        // Returns false when the alarm service can't be obtained. Below API 31, exact alarms need
        // no special access, so the result is true.
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return alarmManager.canScheduleExactAlarms()
        }
        return true
    }

    fun copyToClipboard(text: String) {
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip is labeled Support ID whatever text is copied.
        val clip = ClipData.newPlainText("Support ID", text)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Dark counterpart of buttonColorStateListLight, with the same state order.
     */
    fun buttonColorStateListDark(): ColorStateList {
        return ColorStateList(arrayOf(
            intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed),
            intArrayOf(-android.R.attr.state_enabled)
        ), intArrayOf(application.applicationContext.resources.getColor(R.color.TBButtonColorNormalDark),
            application.applicationContext.resources.getColor(R.color.TBButtonColorPressedDark),
            application.applicationContext.resources.getColor(R.color.TBButtonColorPressedDark)))
    }

    /**
     * Two entries per theme: enabled, and enabled plus selected, each with the theme's text color.
     */
    fun albumListColorStateList(): ColorStateList {
        return when (getThemeValue()) {
            THEME_DARK -> ColorStateList(arrayOf(
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_enabled, android.R.attr.state_selected)
            ), intArrayOf(application.applicationContext.resources.getColor(R.color.TBTextColorDark),
                application.applicationContext.resources.getColor(R.color.TBTextColorSelectedDark)))
            else -> ColorStateList(arrayOf(
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(android.R.attr.state_enabled, android.R.attr.state_selected)
            ), intArrayOf(application.applicationContext.resources.getColor(R.color.TBTextColorLight),
                application.applicationContext.resources.getColor(R.color.TBTextColorSelectedLight)))
        }
    }

    /**
     * Pressed and unpressed text colors for the enabled state, chosen by theme.
     */
    fun modifySelectionStateList(): ColorStateList {
        return when (getThemeValue()) {
            THEME_DARK -> ColorStateList(arrayOf(
                intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed)
            ), intArrayOf(application.applicationContext.resources.getColor(R.color.TBActionMenuModifySelectionTextColorDark),
                application.applicationContext.resources.getColor(
                    R.color.TBActionMenuModifySelectionTextColorPressedDark
                )))
            else -> ColorStateList(arrayOf(
                intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed)
            ), intArrayOf(application.applicationContext.resources.getColor(R.color.TBActionMenuModifySelectionTextColorLight),
                application.applicationContext.resources.getColor(
                    R.color.TBActionMenuModifySelectionTextColorPressedLight
                )))
        }
    }

    /**
     * Asked of PowerManager on every read, so it reflects changes the user made in settings.
     */
    val isIgnoringBatteryOptimizations: Boolean
        get() {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            return powerManager.isIgnoringBatteryOptimizations(getPackageName())
        }

    /**
     * Opens the system list of battery optimization settings, not a request for this app alone,
     * and only when the app isn't exempt yet; otherwise nothing is started.
     */
    fun requestIgnoreBatteryOptimizations(context: Fragment) {
        if (!isIgnoringBatteryOptimizations) {
            val exemptFromPowerSaverModeIntent = Intent().apply {
                action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
            }
            context.startActivity(exemptFromPowerSaverModeIntent)
        }
    }

    /**
     * Assigns the list at once and hands the same instance to photoSyncAppSortTransferObjects on
     * Dispatchers.Default. Code reading transferObjects right after this call can see the list
     * before that step has run.
     */
    fun setTransferObjects(tobjects: ArrayList<String>, sort: Boolean) {
        transferObjects = tobjects
        defaultScope.launch { setTransferObjectsTask(sort, tobjects) }
    }

    private suspend fun setTransferObjectsTask(sort: Boolean, tobjects: ArrayList<String>) {
        withContext(Dispatchers.Default) {
            photoSyncAppSortTransferObjects(sort, tobjects)
        }
    }

    /**
     * Collects, as strings, the media store ids of entries whose isMedia is true, in the order
     * getMediaForBucket returns them; null entries are skipped.
     */
    fun getActiveAlbumObjects(): ArrayList<String> {
        val bucket: MediaBucket? = VisualMediaStore.getBucketWithId(activeAlbumID)
        val sorted = VisualMediaStore.getMediaForBucket(bucket)
        val transferObjects = ArrayList<String>()
        for (mf in sorted) {
            if (mf != null) {
                if (mf.isMedia) {
                    transferObjects.add(mf.mediaStoreId.toString())
                }
            }
        }
        return transferObjects
    }

    fun removeSentObject(objectID: String) {
        synchronized(sentObjects) { sentObjects.remove(objectID) }
    }

    /**
     * Marking an id sent twice keeps one entry, and clearing an id that isn't present does
     * nothing.
     */
    fun setSentObject(objectID: String, sent: Boolean) {
        try {
            synchronized(sentObjects) {
            if (sent) {
                if (!sentObjects.containsKey(objectID)) {
                    sentObjects[objectID] = objectID
                }
            } else {
                if (sentObjects.containsKey(objectID)) {
                    sentObjects.remove(objectID)
                }
            }
            }
        } catch (ex: ClassCastException) {
            Logger.getLogger(TAG).error("Error setting the sent status of media object $objectID to $sent")
        }
    }

    /**
     * Adds an absent id or removes a present one, in one locked step.
     */
    fun toggleSentObject(objectID: String) {
        synchronized(sentObjects) {
            if (!sentObjects.containsKey(objectID)) {
                sentObjects[objectID] = objectID
            } else {
                sentObjects.remove(objectID)
            }
        }
    }

    fun clearSent() {
        synchronized(sentObjects) { sentObjects.clear() }
    }

    fun isSent(objectID: String): Boolean {
        return synchronized(sentObjects) { sentObjects.containsKey(objectID) }
    }

    fun getSentObjects(): ArrayList<String> {
        // Returns a copy made under the lock, so callers can iterate it while other threads change
        // the set, as deleteSelectedMediaObjectsTask does while it removes ids.
        return synchronized(sentObjects) { java.util.ArrayList(sentObjects.values) }
    }

    fun getNewObjectCount(): Int {
        // Album size minus sent count: 120 items with 45 sent gives 75. Each count looks the
        // bucket up separately, and the result goes negative if sentFileCount is larger than size.
        return getActiveAlbumCount() - getActiveAlbumSentFileCount()
    }

    fun getActiveAlbumCount(): Int {
        val bucket: MediaBucket? = VisualMediaStore.getBucketWithId(activeAlbumID)
        // No bucket for activeAlbumID gives 0.
        return bucket?.size() ?: 0
    }

    fun getActiveAlbumSentFileCount(): Int {
        val bucket: MediaBucket? = VisualMediaStore.getBucketWithId(activeAlbumID)
        return bucket?.sentFileCount ?: 0
    }

    fun addRemoteContentFile(file: RemoteFile) {
        remoteContent.add(file)
    }

    fun clearRemoteContent() {
        remoteContent.clear()
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    fun removeRemoteContent(index: Int) {
        remoteContent.removeAt(index)
    }

    fun removeRemoteContent(file: RemoteFile) {
        remoteContent.remove(file)
    }

    fun addRemoteContentEntries(files: ArrayList<RemoteFile>?) {
        // The !! throws NullPointerException for a null list, which is not caught here.
        remoteContent.addAll(files!!)
    }

    /**
     * Selects every entry that isn't a directory and leaves directories as they are, selected or
     * not. A NullPointerException ends the loop silently, leaving the entries before it selected.
     */
    fun remoteContentSelectAll() {
        try {
            remoteContent.forEach {
                if (!it.isDirectory) {
                    setRemoteSelected(it, true)
                }
            }
        } catch (e: NullPointerException) {

        }
    }

    /**
     * Unlike remoteContentSelectAll, this touches every entry: new ones are selected and all
     * others, directories included, are deselected.
     */
    fun remoteContentSelectNew() {
        try {
            remoteContent.forEach {
                if (it.isNew) {
                    setRemoteSelected(it, true)
                } else {
                    setRemoteSelected(it, false)
                }
            }
        } catch (e: NullPointerException) {

        }
    }

    /**
     * Goes through getRemoteSelections, so each count also sorts the list.
     */
    fun getRemoteSelectionCount(): Int {
        return getRemoteSelections().size
    }

    /**
     * Each getRemoteSelections call sorts the whole list, so one call here can sort it twice. The
     * contains check keeps a file from being added twice.
     */
    fun setRemoteSelected(file: RemoteFile, selected: Boolean) {
        if (selected) {
            if (!getRemoteSelections().contains(file)) {
                getRemoteSelections().add(file)
            }
        } else {
            if (getRemoteSelections().contains(file)) {
                getRemoteSelections().remove(file)
            }
        }
    }

    fun toggleRemoteSelected(file: RemoteFile) {
        if (!getRemoteSelections().contains(file)) {
            getRemoteSelections().add(file)
        } else {
            getRemoteSelections().remove(file)
        }
    }

    fun clearRemoteSelections() {
        getRemoteSelections().clear()
    }

    fun isRemoteSelected(file: RemoteFile): Boolean {
        return getRemoteSelections().contains(file)
    }

    /**
     * Returns at once; the delete runs on Dispatchers.Default, and the listener is called on the
     * main thread afterwards, even when objectId is null or the delete failed.
     */
    fun deleteMediaObjectWithId(objectId: String?, listener: DeleteMediaFileListener?) {
        defaultScope.launch { deleteMediaObjectWithIdTask(objectId, listener) }
    }

    /**
     * Deletes every id currently in the sent-object set from the media store, in the background.
     */
    fun deleteSelectedMediaObjects(listener: DeleteMediaFileListener?) {
        defaultScope.launch { deleteSelectedMediaObjectsTask(listener) }
    }

    private suspend fun deleteSelectedMediaObjectsTask(listener: DeleteMediaFileListener?) {
        withContext(Dispatchers.Default) {
            // Iterates a snapshot, so removeSentObject inside the loop doesn't disturb it. Id 123
            // becomes the external files content URI with 123 appended. A failure for one id is
            // logged and leaves that id in the set, and the loop goes on.
            for (id in getSentObjects()) {
                // resolve uri for id
                val uri = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), id)
                try {
                    getContentResolver().delete(uri, null, null)
                    removeSentObject(id)
                } catch (ex: Exception) {
                    Logger.getLogger(TAG).error(getLogInfo() + getExceptionMessage(ex, "Error deleting media object: "))
                }
            }
            // The listener runs once, on the main thread, after every id has been tried.
            withContext(Dispatchers.Main) {
                listener?.onDeleteProcessFinished()
            }
        }
    }

    private suspend fun deleteMediaObjectWithIdTask(objectId: String?, listener: DeleteMediaFileListener?) {
        withContext(Dispatchers.Default) {
            if (objectId != null) {
                // resolve uri for id
                val uri = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), objectId)
                try {
                    getContentResolver().delete(uri, null, null)
                    removeSentObject(objectId)
                } catch (ex: Exception) {
                    Logger.getLogger(TAG).error(getLogInfo() + getExceptionMessage(ex, "Error deleting media object: "))
                }
            }
            withContext(Dispatchers.Main) {
                listener?.onDeleteProcessFinished()
            }
        }
    }

    /**
     * Like getActiveAlbumObjects, but keeps only entries that are both media and new.
     */
    fun getNewObjects(): ArrayList<String> {
        val bucket: MediaBucket? = VisualMediaStore.getBucketWithId(activeAlbumID)
        val sorted = VisualMediaStore.getMediaForBucket(bucket)
        val transferObjects = ArrayList<String>()
        for (mf in sorted) {
            if (mf != null) {
                if (mf.isMedia && mf.isNew) {
                    transferObjects.add(mf.mediaStoreId.toString())
                }
            }
        }
        return transferObjects
    }

    fun getMenuItemString(resource: Int): String {
        return application.resources.getString(resource)
    }

    /**
     * A cross transfer uses the cross target service and anything else the active service;
     * getTransferServiceConfiguration below follows the same rule.
     */
    fun getTransferService(isCrossTransfer: Boolean): PhotoSyncService? {
        return if (isCrossTransfer) {
            crossTargetService
        } else {
            activeService
        }
    }

    fun getTransferServiceConfiguration(isCrossTransfer: Boolean): ServiceConfiguration? {
        return if (isCrossTransfer) {
            crossTargetServiceConfiguration
        } else {
            activeServiceConfiguration
        }
    }

    fun setSyncButtonSizes(top: Int, right: Int) {
        syncButtonFromTop = top
        syncButtonFromRight = right
    }

    fun isWebSharingEnabled(): Boolean {
        // True if either the forced flag or the stored preference is on; the forced flag alone
        // cannot turn sharing off.
        return isForceWebsharing || PhotoSyncPrefs.isWebSharingEnabled()
    }

    fun isTransferring(): Boolean {
        // These are the three flags whose setters queue the background shutdown check.
        return isSending || isReceiving || isDownloading
    }

    /**
     * Starts PhotoSyncMainActivity in a new task, with bundle under the extra key bundle when one
     * is given, then ends the process with status 0. Code after a call to this method never runs.
     */
    fun triggerRestart(bundle: Bundle? = null) {
        val mStartActivity = Intent(appContext, PhotoSyncMainActivity::class.java)
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        bundle?.let {
            Log.d(TAG, "put bundle extra $bundle")
            mStartActivity.putExtra("bundle", bundle)
        }
        Log.d(TAG, "$appContext start activity ${PhotoSyncMainActivity::class.java.simpleName}")
        appContext.startActivity(mStartActivity)
        if (appContext is Activity) {
            (appContext as Activity).finish()
        }
        exitProcess(0)
    }

    /**
     * Starts a listener only when none exists; a second call while one runs is ignored.
     */
    fun startUSBListener(service: PhotoSyncService) {
        if (usbListener == null) {
            usbListener = USBListenerThread(service)
            usbListener?.start()
        }
    }

    /**
     * stopGracefully is called before the field is cleared. A thread can't be started twice, so
     * the next start call creates a new one.
     */
    fun stopUSBListener() {
        usbListener?.stopGracefully()
        usbListener = null
    }

    fun startBonjourListener(service: PhotoSyncService?) {
        if (bonjourListener == null) {
            // Looks for the _photosync._tcp service type; the two boolean flags are passed to
            // BonjourListenerThread as they are.
            bonjourListener = BonjourListenerThread(service, "_photosync._tcp", true, true)
            bonjourListener?.start()
        }
    }

    fun stopBonjourListener() {
        bonjourListener?.stopGracefully()
        bonjourListener = null
    }

    /**
     * The observer is added before the thread starts, so it is registered before the thread does
     * any work.
     */
    fun startCanvioListener(service: PhotoSyncService?, observer: Observer?) {
        if (canvioListener == null) {
            canvioListener = BonjourListenerThread(service, "_http._tcp", false, false)
            observer?.let {
                canvioListener?.addObserver(it)
            }
            canvioListener?.start()
        }
    }

    fun stopCanvioListener() {
        canvioListener?.stopGracefully()
        canvioListener = null
    }

    // SMB
    fun startSmbListener(service: PhotoSyncService?, observer: Observer?) {
        if (smbListener == null) {
            // The !! throws NullPointerException when service is null, although the parameter type
            // allows null.
            smbListener = SmbListenerThread(service!!, "_smb._tcp", false, false)
            observer?.let {
                smbListener?.addObserver(it)
            }
            smbListener?.start()
        }
    }

    fun stopSmbListener() {
        smbListener?.stopGracefully()
        smbListener = null
    }

    /**
     * Passes the whole cache directory, which holds the folders created by
     * initDirectoriesAndCache, to FileUtil.deleteDir; any exception is swallowed.
     */
    fun trimCache() {
        try {
            val dir: File = application.cacheDir
            FileUtil.deleteDir(dir)
        } catch (e: Exception) {
        }
    }

    fun calculateCacheSize(): Long {
        return FileUtil.dirSize(application.cacheDir)
    }

    /**
     * The extra keys must match the ones HUDAlertListDialog reads. A null context throws at the
     * !!, the catch swallows it, nothing is shown and the caller isn't told.
     */
    fun alertList(context: FragmentActivity?, title: String?, message: String?, listtype: String?, positiveText: String?, positiveResult: Int, negativeText: String?, negativeResult: Int, dialogType: Int) {
        try {
            val alertDialog = Intent(context!!, HUDAlertListDialog::class.java)
            alertDialog.putExtra("ttitle", title)
            alertDialog.putExtra("tmessage", message)
            alertDialog.putExtra("tlisttype", listtype)
            alertDialog.putExtra("tnegative", negativeText)
            alertDialog.putExtra("inegative", negativeResult)
            alertDialog.putExtra("tpositive", positiveText)
            alertDialog.putExtra("ipositive", positiveResult)
            alertDialog.putExtra("dialogtype", dialogType)
            context.startActivity(alertDialog)
        } catch (e: NullPointerException) {

        }
    }

    /**
     * Builds the intent on the application context but starts it through the fragment.
     */
    fun alertList(fragment: Fragment, title: String?, message: String?, listtype: String?, positiveText: String?, positiveResult: Int, negativeText: String?, negativeResult: Int, dialogType: Int) {
        try {
            val alertDialog = Intent(application.applicationContext, HUDAlertListDialog::class.java)
            alertDialog.putExtra("ttitle", title)
            alertDialog.putExtra("tmessage", message)
            alertDialog.putExtra("tlisttype", listtype)
            alertDialog.putExtra("tnegative", negativeText)
            alertDialog.putExtra("inegative", negativeResult)
            alertDialog.putExtra("tpositive", positiveText)
            alertDialog.putExtra("ipositive", positiveResult)
            alertDialog.putExtra("dialogtype", dialogType)
            fragment.startActivity(alertDialog)
        } catch (e: NullPointerException) {

        }
    }

    /** Shows AlertDialogActivity for a result; the older screens call it with these eight values. */
    fun alertDialog(activity: Activity?, title: String?, message: String?, positiveText: String?, positiveResult: Int, negativeText: String?, negativeResult: Int, dialogType: Int) {
        // A null activity does nothing. Otherwise the result comes back to the activity with
        // request code AlertDialogActivity.ACTIVITY_ID.
        activity?.startActivityForResult(alertDialogIntent(activity, title, message, positiveText, positiveResult, negativeText, negativeResult, dialogType), com.elsavo.photosync.activities.AlertDialogActivity.ACTIVITY_ID)
    }

    fun alertDialog(fragment: Fragment, title: String?, message: String?, positiveText: String?, positiveResult: Int, negativeText: String?, negativeResult: Int, dialogType: Int) {
        // Started through the fragment, so its onActivityResult gets the result.
        fragment.startActivityForResult(alertDialogIntent(application.applicationContext, title, message, positiveText, positiveResult, negativeText, negativeResult, dialogType), com.elsavo.photosync.activities.AlertDialogActivity.ACTIVITY_ID)
    }

    /**
     * Both alertDialog overloads share this builder, so the extras that AlertDialogActivity reads
     * are defined in one place.
     */
    private fun alertDialogIntent(context: Context, title: String?, message: String?, positiveText: String?, positiveResult: Int, negativeText: String?, negativeResult: Int, dialogType: Int): Intent {
        val alertDialog = Intent(context, com.elsavo.photosync.activities.AlertDialogActivity::class.java)
        alertDialog.putExtra(com.elsavo.photosync.activities.AlertDialogActivity.TEXT_TITLE, title)
        alertDialog.putExtra(com.elsavo.photosync.activities.AlertDialogActivity.TEXT_MESSAGE, message)
        alertDialog.putExtra(com.elsavo.photosync.activities.AlertDialogActivity.TEXT_POSITIVE_BUTTON, positiveText)
        alertDialog.putExtra(com.elsavo.photosync.activities.AlertDialogActivity.INT_POSITIVE_RESULT, positiveResult)
        alertDialog.putExtra(com.elsavo.photosync.activities.AlertDialogActivity.TEXT_NEGATIVE_BUTTON, negativeText)
        alertDialog.putExtra(com.elsavo.photosync.activities.AlertDialogActivity.INT_NEGATIVE_RESULT, negativeResult)
        alertDialog.putExtra(com.elsavo.photosync.activities.AlertDialogActivity.DIALOG_TYPE, dialogType)
        return alertDialog
    }

    fun getLogFile(): File {
        // Creates filesDir/logs if it is missing, on every call. The mkdirs result is ignored, so
        // a failure only shows when the file is opened.
        val dir = File(application.filesDir, "logs")
        dir.mkdirs()
        return File(dir, "photosync.log")
    }

    fun configureLogs() {
        // Starts a new thread on each call. The root logger level and the configurator both take
        // the level from preferences, and the file limit is 2 * 1024 * 1024 = 2,097,152 bytes.
        Thread {
            Logger.getRootLogger().level = PhotoSyncPrefs.getLog4jLevel()
            val logConfigurator = LogConfigurator(getLogFile().absolutePath, PhotoSyncPrefs.getLog4jLevel())
            logConfigurator.setMaxFileSize((2 * 1024 * 1024).toLong())
            logConfigurator.configure()
        }.start()
    }

    internal fun initDirectoriesAndCache() {
        // Returns at once; the folders and cacheManager appear only once this thread has run.
        Thread {
            customImageCacheDir = File(application.cacheDir, "CustomImages")
            customImageCacheDir!!.mkdirs()
            val coilDir = File(application.cacheDir, "coil")
            coilDir.mkdirs()
            remoteFileCacheDir = File(application.cacheDir, "RemoteFiles")
            remoteFileCacheDir!!.mkdirs()
            val bitmapDir = File(application.cacheDir, "Bitmaps")
            bitmapDir.mkdirs()
            // The .nomedia marker in Bitmaps keeps media scanning from picking up the cached
            // bitmaps.
            val noMedia = File(bitmapDir.absolutePath + File.separator + MediaStore.MEDIA_IGNORE_FILENAME)
            try {
                if (!noMedia.exists()) {
                    noMedia.createNewFile()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            val cacheDir = File(application.cacheDir, "RESTCache")
            try {
                // Disk cache version 1 with a limit of 10 * 1024 * 1024 = 10,485,760 bytes; an
                // IOException leaves cacheManager null.
                cacheManager = CacheManager.getInstance(com.iainconnor.objectcache.DiskCache(cacheDir, 1, 10 * 1024 * 1024))
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Cleared last, after the cache folders exist.
            TemporaryDataManager.clearTemporaryDirectories()
        }.start()
    }

    /**
     * The lock means only one encryptor is ever created. The password is the UUID preference as
     * text, so every stored value depends on it: if that UUID changes, decrypt fails on older
     * values and returns an empty string.
     */
    @Synchronized
    fun getTextEncryptor(): BasicTextEncryptor {
        if (textEncryptor == null) {
            textEncryptor = BasicTextEncryptor()
            // Points the calling thread's context class loader at the app's class loader before
            // the encryptor is configured; the setting stays on that thread afterwards.
            Thread.currentThread().contextClassLoader = this.javaClass.classLoader
            val encryptionPW = PhotoSyncPrefs.getUUID().toString()
            textEncryptor!!.setPassword(encryptionPW)
        }
        return textEncryptor!!
    }

    fun encrypt(source: String?): String {
        // Null and empty input both give an empty string, not encrypted output.
        if (source == null || source.length == 0) return ""
        val encrypted: String = getTextEncryptor().encrypt(source)
        return encrypted
    }

    /**
     * Returns an empty string for null or empty input and for input the encryptor rejects. A
     * rejection is logged along with the input, and callers cannot tell a failed decrypt from an
     * empty original.
     */
    fun decrypt(source: String?): String {
        if (source == null || source.length == 0) return ""
        var decrypted: String = ""
        try {
            decrypted = getTextEncryptor().decrypt(source)!!
        } catch (e: EncryptionInitializationException) {
            Logger.getLogger(TAG).error(getLogInfo() + String.format("Cannot decrypt %1\$s", source))
        } catch (e: EncryptionOperationNotPossibleException) {
            Logger.getLogger(TAG).error(getLogInfo() + String.format("Cannot decrypt %1\$s", source))
        }
        return decrypted
    }

    fun getCurrentWifiSSID(): String? {
        var ssid: String? = null
        if (PhotoSyncApp.isWifi()) {
            try {
                val getWifiInfo: WifiInfo = (application.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
                // The SSID comes wrapped in double quotes, and the substring drops the first and
                // last character, so MyNet in quotes becomes MyNet. Any exception here leaves the
                // result null.
                ssid = getWifiInfo.ssid.substring(1, getWifiInfo.ssid.length - 1)
            } catch (e: Exception) {

            }
        }
        return ssid
    }

    fun initAutotransferSendManager(service: PhotoSyncService) {
        // Creates a SendManager for the given service and passes this object as one of its
        // arguments.
        sendManager = SendManager(service, true, false, PhotoSyncApp, null)
    }

    fun initSendManager(manager: SendManager) {
        sendManager = manager
    }

    /**
     * These wrappers expose the application's resources, strings, system services, content
     * resolver, package data and assets, with the same precondition on application as appContext.
     */
    fun getResources(): Resources {
        return application.resources
    }

    fun getString(resId: Int): String {
        return application.getString(resId)
    }

    fun getSystemService(name: String): Any {
        return application.applicationContext.getSystemService(name)
    }

    fun getContentResolver(): ContentResolver {
        return application.contentResolver
    }

    fun getPackageManager(): PackageManager {
        return application.packageManager
    }

    fun getPackageName(): String {
        return application.packageName
    }

    fun getAssets(): AssetManager {
        return application.assets
    }

    /**
     * getNetworkInfo(TYPE_MOBILE) is non-null whenever the device supports a mobile network, so
     * this reports the hardware, not a current cellular connection.
     */
    fun hasCellularCapabilities(): Boolean {
        val isCellularNetwork = when (val connectivityManager: ConnectivityManager? = appContext.getSystemService(ConnectivityManager::class.java)) {
            null -> {
                false
            }
            else -> {
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
            }
        }
        return isCellularNetwork
    }

    /**
     * Checks only the active network; with no active network, the capabilities are null and the
     * result is false.
     */
    fun isVPNConnected(): Boolean {
        val isVPNEnabled = when (val connectivityManager: ConnectivityManager? = appContext.getSystemService(ConnectivityManager::class.java)) {
            null -> {
                false
            }
            else -> {
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
            }
        }
        return isVPNEnabled
    }

    fun getHasNetworkConnection(): Boolean {
        return isConnected
    }

    fun isEthernet(): Boolean {
        return hasEthernet
    }

    fun isCellular(): Boolean {
        return hasCellular
    }

    /**
     * Checks in order: the ignore-Wi-Fi preference, a Wi-Fi Direct connection, the Wi-Fi flag from
     * the network callback, then whether this device runs a hotspot. The first true wins, and the
     * hotspot check builds a new WifiApManager each time it is reached.
     */
    fun isWifi(): Boolean {
        if (PhotoSyncPrefs.getBoolPreference("PREF_KEY_IGNORE_WIFI_CHECK", false)) {
            return true
        }
        if (isConnectedWithWifiDirect) {
            return true
        }
        if (hasWifi) {
            return true
        }
        val wifiApManager = WifiApManager(application.applicationContext)
        if (wifiApManager.isWifiApEnabled) {
            return true
        }
        return false
    }

    fun isConnectedToInternet(): Boolean {
        return hasInternetConnection
    }

    fun getConfigurationsForService(service: PhotoSyncService?): List<ServiceConfiguration> {
        // The !! throws NullPointerException for a null service, despite the nullable parameter.
        return AppPreferences.configurationsForService(service!!)
    }

    fun isServiceConfigured(service: PhotoSyncService): Boolean {
        return AppPreferences.isServiceConfigured(service)
    }

    /**
     * Starts at true and ANDs in each configured configuration, so one configuration without
     * client-side encryption makes it false. A configured web service with no configured
     * configurations gives true; a service that isn't a web service or isn't configured gives
     * false.
     */
    fun isServiceUsingEncryption(s: PhotoSyncService): Boolean {
        var encrypted = false
        if (s.isWebService && isServiceConfigured(s)) {
            encrypted = true
            for (c in s.getConfiguredConfigurations()) {
                encrypted = encrypted and c.usesClientSideEncryption()
            }
        }
        return encrypted
    }

    fun getServiceStatusText(s: PhotoSyncService): String {
        if (isServiceConfigured(s)) {
            if (s.isWebService) {
                // The titles listed are compared in lowercase with the root locale and count as
                // configured without any sign-in check.
                when (s.title.lowercase(Locale.ROOT)) {
                    "filesservice",
                    "usb_camera",
                    "flashair",
                    "camera",
                    "fuji",
                    "canon",
                    "sony",
                    "nikon",
                    "lumix",
                    "canvio",
                    "olympus",
                    "transcend",
                    -> return resourceTranslation(R.string.configured)
                }
                // Other web services show signed in only when every configuration is configured,
                // and not configured otherwise.
                return if (AppPreferences.allServiceConfigurationsAreConfigured(s)) {
                    resourceTranslation(R.string.signed_in)
                } else {
                    resourceTranslation(R.string.not_configured)
                }
            }
            return resourceTranslation(R.string.configured)
        }
        return ""
    }

    /**
     * When error is set, the whole text gets the theme's error color; otherwise it is returned
     * without spans.
     */
    fun getAttributedServiceConfigurationStatusText(text: String, error: Boolean): Spannable {
        val spannable = SpannableString(text)
        if (error) {
            if (getThemeValue() == THEME_DARK) {
                spannable.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.TBSettingsDescriptionErrorColorDark, null)), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                spannable.setSpan(ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.TBSettingsDescriptionErrorColorLight, null)), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannable
    }

    /**
     * Built like getServiceStatusText, for one configuration. An unconfigured one shows the
     * not-configured text only when forSettings is true, and an empty spannable otherwise.
     */
    fun getServiceConfigurationStatusText(c: ServiceConfiguration, forSettings: Boolean = false): Spannable {
        if (c.isConfigured) {
            if (c.service.target.isWebService) {
                when (c.service.target.title.lowercase(Locale.ROOT)) {
                    "filesservice",
                    "usb_camera",
                    "flashair",
                    "camera",
                    "fuji",
                    "canon",
                    "sony",
                    "nikon",
                    "lumix",
                    "canvio",
                    "olympus",
                    "transcend",
                    -> return getAttributedServiceConfigurationStatusText(resourceTranslation(R.string.configured), false)
                    "ftp" -> {
                        // An ftp configuration whose fingerprintcheckfailed preference is set
                        // shows the changed-fingerprint text in the error color instead of signed
                        // in.
                        if (PhotoSyncPrefs.getBooleanPreference(c, "fingerprintcheckfailed", false)) {
                            return getAttributedServiceConfigurationStatusText(resourceTranslation(R.string.sftp_fingerprint_changed), true)
                        }
                        return getAttributedServiceConfigurationStatusText(resourceTranslation(R.string.signed_in), false)
                    }
                    else -> return getAttributedServiceConfigurationStatusText(resourceTranslation(R.string.signed_in), false)
                }
            }
            return getAttributedServiceConfigurationStatusText(resourceTranslation(R.string.configured), false)
        }
        if (forSettings) {
            return getAttributedServiceConfigurationStatusText(resourceTranslation(R.string.not_configured), false)
        }
        return getAttributedServiceConfigurationStatusText("", false)
    }

    /**
     * Tablet when the shorter screen side is at least 600 dp, per isTablet.
     */
    fun getDeviceType(): String {
        var type: String? = null
        if (isTablet()) {
            type = "Tablet"
        } else {
            type = "Phone"
        }
        return type
    }

    /**
     * The long version code is truncated to Int; 0 if the package lookup fails.
     */
    fun getAppVersion(): Int {
        var version = 0
        val pInfo: PackageInfo
        try {
            pInfo = application.packageManager.getPackageInfo(application.packageName, 0)
            version = PackageInfoCompat.getLongVersionCode(pInfo).toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return version
        }
        return version
    }

    /**
     * Builds the prefix used by log lines here: calling method, * when on the main thread, SDK
     * level, version name and code, feature letters, then F or B for foreground or background,
     * e.g. updateServicesTask :<sdk>:<name>(<code>)(NA)B - . Returns null when the package lookup
     * fails, and the callers' concatenation then writes null in front of the message.
     */
    fun getLogInfo(): String? {
        val pInfo: PackageInfo
        pInfo = try {
            application.packageManager.getPackageInfo(application.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return null
        }
        var features = ""
        // C alone means complete support. Without it, N, A and P are added for each partial
        // feature, so the letters can be empty.
        if (PhotoSyncPrefs.hasCompleteSupport()) {
            features = features + "C"
        }
        if (!PhotoSyncPrefs.hasCompleteSupport()) {
            if (PhotoSyncPrefs.hasNASSupport()) {
                features = features + "N"
            }
            if (PhotoSyncPrefs.hasAutoTransferSupport()) {
                features = features + "A"
            }
            if (PhotoSyncPrefs.hasPhotoServiceSupport()) {
                features = features + "P"
            }
        }
        val uiThread = if (isRunningOnUIThread()) "*" else ""
        val appState = if (Foreground.isForeground()) "F" else "B"
        var callingMethodName = ""
        try {
            // Frame 3 of this thread's stack is taken as the caller; adding a wrapper between the
            // caller and this method changes which frame lands there. Any failure leaves the name
            // empty.
            callingMethodName = Thread.currentThread().stackTrace.get(3).methodName
        } catch (_: Exception) {
        }
        return "$callingMethodName$uiThread :${Build.VERSION.SDK_INT}:${pInfo.versionName}(${PackageInfoCompat.getLongVersionCode(pInfo).toInt()})($features)$appState - "
    }

    /**
     * Falls back to a fixed text when the package lookup fails, so the result is never null.
     */
    fun getAppUserAgentString(): String {
        var pInfo: PackageInfo? = null
        var versionnumber: String? = null
        try {
            pInfo = application.packageManager.getPackageInfo(application.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        if (pInfo != null) {
            versionnumber = "PhotoSync " + pInfo.versionName
        } else {
            versionnumber = "PhotoSync for Android"
        }
        return versionnumber
    }

    fun getAppVersionString(): String? {
        var versionString: String? = null
        var pInfo: PackageInfo? = null
        try {
            pInfo = application.packageManager.getPackageInfo(application.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return null
        }
        versionString = String.format(appContext.resources.getString(R.string.version_number), pInfo!!.versionName, PackageInfoCompat.getLongVersionCode(pInfo).toInt())
        return versionString
    }

    fun getAppVersionAndExtensionsString(): String? {
        var versionString: String? = null
        var pInfo: PackageInfo? = null
        try {
            pInfo = application.packageManager.getPackageInfo(application.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return null
        }
        versionString = String.format(appContext.resources.getString(R.string.version_number), pInfo!!.versionName, PackageInfoCompat.getLongVersionCode(pInfo).toInt())
        // The feature level is appended as is; a null level would append the text null.
        versionString += getAppExtensionsString()
        return versionString
    }

    fun getAppExtensionsString(): String? {
        return PhotoSyncPrefs.billingHelper().featureLevel
    }

    /**
     * Top and bottom of systemInsets give the status and navigation bar heights; 0 while the
     * insets are still NONE.
     */
    fun getStatusBarHeight(): Int {
        var result = 0
        if (systemInsets == Insets.NONE) {
            return result
        }
        return systemInsets.top
    }

    fun getNavigationBarHeight(): Int {
        var result = 0
        if (systemInsets == Insets.NONE) {
            return result
        }
        return systemInsets.bottom
    }

    /**
     * Rounds to the nearest dp, unlike the truncating conversion in onCreate: 1080 px at density
     * 2.75 is 392.7, giving 393 here but 392 there. These are the activity's current metrics, so
     * they follow rotation; a null activity gives 0.
     */
    fun currentScreenWidthInDP(activity: FragmentActivity?): Int {
        if (activity == null) return 0
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        val density = metrics.density
        return Math.round(metrics.widthPixels / density)
    }

    fun currentScreenHeightInDP(activity: FragmentActivity?): Int {
        if (activity == null) return 0
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        val density = metrics.density
        return Math.round(metrics.heightPixels / density)
    }

    /**
     * The current window size in pixels as a Float; a null activity gives 0.
     */
    fun currentScreenWidthInPx(activity: FragmentActivity?): Float {
        if (activity == null) return 0f
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels.toFloat()
    }

    fun currentScreenHeightInPx(activity: FragmentActivity?): Float {
        if (activity == null) return 0f
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.heightPixels.toFloat()
    }

    fun getDimension(id: Int): Float {
        return application.resources.getDimension(id)
    }

    /**
     * resolveRefs true follows resource references to the final value. The resource must hold a
     * float, because float reinterprets the stored data as float bits.
     */
    fun getFloatDimen(id: Int): Float {
        val outValue: TypedValue = TypedValue()
        application.resources.getValue(id, outValue, true)
        return outValue.float
    }

    /**
     * Reads the value as a float and truncates it, so 2.9 becomes 2.
     */
    fun getIntegerDimen(id: Int): Int {
        val outValue: TypedValue = TypedValue()
        application.resources.getValue(id, outValue, true)
        return outValue.float.toInt()
    }

    /**
     * The shorter side must be strictly above 300 dp here, while usesFloatingActionMenu needs at
     * least 340 dp. A device whose shorter side is 320 dp gets the floating history menu but not
     * the floating action menu.
     */
    fun usesFloatingHistorySelectionMenu(): Boolean {
        return (Math.min(screenHeightDP(), screenWidthDP()) > 300)
    }

    fun usesFloatingActionMenu(): Boolean {
        return (Math.min(screenHeightDP(), screenWidthDP()) >= 340)
    }

    /**
     * Any failure, including a missing Wi-Fi service, returns null.
     */
    fun getBroadcastAddress(): InetAddress? {
        try {
            val wifi = appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val dhcp = wifi.dhcpInfo
            val broadcast = dhcp.ipAddress and dhcp.netmask or dhcp.netmask.inv()
            val quads = ByteArray(4)
            for (k in 0..3) quads[k] = (broadcast shr k * 8 and 0xFF).toByte()
            return InetAddress.getByAddress(quads)
        } catch (e: Exception) {
            return null
        }
    }


    @JvmField
    var concurrentTasks: AtomicInteger = AtomicInteger(0)
    /**
     * Each announce and unannounce call does nothing while the web server isn't bound or has no
     * thread.
     */
    fun announcePhotoSync() {
        Logger.getLogger(TAG).debug(getLogInfo() + "trying to announce PhotoSync")
        webserver?.webserverThread?.announcePhotoSync()
    }

    fun unannouncePhotoSync() {
        Logger.getLogger(TAG).debug(getLogInfo() + "trying to unannounce PhotoSync")
        webserver?.webserverThread?.unannouncePhotoSync()
    }

    fun announceWebServer() {
        Logger.getLogger(TAG).debug(getLogInfo() + "trying to announce PhotoSync")
        webserver?.webserverThread?.announceWebServer()
    }

    fun unannounceWebServer() {
        Logger.getLogger(TAG).debug(getLogInfo() + "trying to unannounce PhotoSync")
        webserver?.webserverThread?.unannounceWebServer()
    }

    /**
     * With a bound server that has a thread, that thread restarts in place; otherwise the service
     * is unbound and bound again, and the new binding completes later in onServiceConnected. With
     * announce, unannounce and announce run at once and do nothing if that binding hasn't
     * completed yet.
     */
    fun restartWebserver(announce: Boolean) {
        if (webserver != null) {
            val thread = webserver?.webserverThread
            if (thread != null) {
                thread.restart(true)
            } else {
                stopWebServer()
                startWebServer()
            }
        } else {
            stopWebServer()
            startWebServer()
        }
        if (announce) {
            unannounceWebServer()
            announceWebServer()
        }
    }

    /**
     * Binds only while not connected; BIND_AUTO_CREATE creates the service when needed, and the
     * connected flag changes later in onServiceConnected.
     */
    fun startWebServer() {
        if (!webserverServiceConnected) {
            val webserverServiceIntent = Intent(application, PhotoSyncServer::class.java)
            application.bindService(webserverServiceIntent, webserverServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * unbindService throws IllegalArgumentException when nothing is bound; that is swallowed, so
     * stopping twice is allowed.
     */
    fun stopWebServer() {
        try {
            application.unbindService(webserverServiceConnection)
        } catch (e: IllegalArgumentException) {

        }
        webserverServiceConnected = false
    }

    /**
     * Matches by class name in the running services list. getRunningServices only lists the
     * caller's own services on current Android versions, and this check only looks for this app's
     * services.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    fun restartGeofencingService() {
        stopGeofencingService()
        startGeofencingService()
    }

    /**
     * Acts only when the active auto transfer has transfertype 2; stopGeofencingService uses the
     * same test.
     */
    fun startGeofencingService() {
        val autotransfer: Autotransfer? = PhotoSyncPrefs.getActiveAutotransfer()
        if (autotransfer?.transfertype == 2) {
            startGeofencingBootReceiver()
        }
    }

    fun stopGeofencingService() {
        val autotransfer: Autotransfer? = PhotoSyncPrefs.getActiveAutotransfer()
        if (autotransfer?.transfertype == 2) {
            stopGeofencingBootReceiver()
        }
    }

    /**
     * Leaves a running service alone when the active auto transfer still needs it permanently;
     * otherwise stops everything and starts what the current setting needs.
     */
    fun restartMediaStoreObserverService() {
        if (requiresMediaStoreObserverServicePermanent() && isRunningMediaStoreObserverServicePermanent()) {
            return
        }
        stopMediaStoreObserverService()
        startMediaStoreObserverService()
    }

    /**
     * True only for transfertype 0; no active auto transfer gives false.
     */
    fun requiresMediaStoreObserverServicePermanent(): Boolean {
        val autotransfer: Autotransfer? = PhotoSyncPrefs.getActiveAutotransfer()

        // check if the service is required permanent
        return autotransfer?.transfertype == 0
    }

    fun isRunningMediaStoreObserverServicePermanent(): Boolean {
        if (isServiceRunning(MediaStoreObserverService::class.java)) {
            return true
        }
        return false
    }

    /**
     * Transfertype 0 starts the service in the foreground and enables its boot receiver. Any other
     * type, or no auto transfer, only binds the service.
     */
    fun startMediaStoreObserverService() {
        val autotransfer: Autotransfer? = PhotoSyncPrefs.getActiveAutotransfer()
        if (autotransfer?.transfertype == 0) {
            startMediaStoreObserverServicePermanent()
            startMediaStoreObserverBootReceiver()
        } else {
            if (!mediaStoreObserverConnected) {
                bindMediaStoreObserverService()
            }
        }
    }

    /**
     * Unbinds, stops a running instance, then disables the boot receiver. Each step checks its own
     * state, so calling this with nothing active does no harm.
     */
    fun stopMediaStoreObserverService() {
        if (mediaStoreObserverConnected) {
            unbindMediaStoreObserverService()
        }
        if (isServiceRunning(MediaStoreObserverService::class.java)) {
            stopMediaStoreObserverServicePermanent()
        }
        stopMediaStoreObserverBootReceiver()
    }

    fun bindMediaStoreObserverService() {
        if (!mediaStoreObserverConnected) {
            val mediaStoreObserverServiceIntent = Intent(application, MediaStoreObserverService::class.java)
            application.bindService(mediaStoreObserverServiceIntent, mediaStoreObserverServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    fun unbindMediaStoreObserverService() {
        if (mediaStoreObserverConnected) {
            try {
                application.unbindService(mediaStoreObserverServiceConnection)
            } catch (e: IllegalArgumentException) {

            }
            mediaStoreObserverConnected = false
        }
    }

    /**
     * ForegroundServiceStartNotAllowedException exists only from API 31, so its catch sits inside
     * the version check. From API 31 a start the system refuses is logged and the service stays
     * stopped; older versions make the plain call.
     */
    fun startMediaStoreObserverServicePermanent() {
        if (!isServiceRunning(MediaStoreObserverService::class.java)) {
            val mediaStoreObserverServiceIntent = Intent(application, MediaStoreObserverService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    application.startForegroundService(mediaStoreObserverServiceIntent)
                } catch (e: ForegroundServiceStartNotAllowedException) {
                    // App not in a valid state to start foreground service
                    // (e.g started from bg)
                    Logger.getLogger(TAG).error(getLogInfo() + getExceptionMessage(e, "Error starting media store observer service: "))
                }
            } else {
                application.startForegroundService(mediaStoreObserverServiceIntent)
            }
        }
    }

    fun stopMediaStoreObserverServicePermanent() {
        if (isServiceRunning(MediaStoreObserverService::class.java)) {
            val mediaStoreObserverServiceIntent = Intent(application, MediaStoreObserverService::class.java)
            application.stopService(mediaStoreObserverServiceIntent)
        }
    }

    /**
     * stopAlarmReceiverService always disables BootReceiver, and startAlarmReceiverService enables
     * it again only for transfertype 4.
     */
    fun restartAlarmReceiverService() {
        stopAlarmReceiverService()
        startAlarmReceiverService()
    }

    fun startAlarmReceiverService() {
        val autotransfer: Autotransfer? = PhotoSyncPrefs.getActiveAutotransfer()
        if (autotransfer?.transfertype == 4) {
            startBootReceiver()
        }
    }

    fun stopAlarmReceiverService() {
        stopBootReceiver()
    }

    fun restartPhotoSyncBroadcastReceiverService() {
        if (requiresPhotoSyncBroadcastReceiverServicePermanent() && isRunningPhotoSyncBroadcastReceiverServicePermanent()) {
            return
        }
        stopPhotoSyncBroadcastReceiverService()
        startPhotoSyncBroadcastReceiverService()
    }

    /**
     * Needed permanently for transfertype 3 or 1, or whenever the active auto transfer needs a
     * Wi-Fi connection.
     */
    fun requiresPhotoSyncBroadcastReceiverServicePermanent(): Boolean {
        val autotransfer: Autotransfer? = PhotoSyncPrefs.getActiveAutotransfer()

        // check if the service is required permanent
        return (autotransfer?.transfertype == 3 || autotransfer?.transfertype == 1 || autotransfer?.requiresWifiConnection() == true)
    }

    fun isRunningPhotoSyncBroadcastReceiverServicePermanent(): Boolean {
        if (isServiceRunning(BroadcastMonitoringService::class.java)) {
            return true
        }
        return false
    }

    /**
     * Unlike the media store observer, there is no bound fallback: without a matching auto
     * transfer, nothing starts.
     */
    fun startPhotoSyncBroadcastReceiverService() {
        val autotransfer: Autotransfer? = PhotoSyncPrefs.getActiveAutotransfer()
        if (autotransfer != null && (autotransfer.transfertype == 3 || autotransfer.transfertype == 1 || autotransfer.requiresWifiConnection())) {
            Logger.getLogger(TAG).debug(getLogInfo() + "Start broadcast monitoring service permanent because PhotoSync is in the background. Autotransfer is active, type is " + autotransfer.transfertype)
            startPhotoSyncBroadcastReceiverServicePermanent()
            startBroadcastBootReceiver()
        }
    }

    fun stopPhotoSyncBroadcastReceiverService() {
        if (broadcastReceiverServiceConnected) {
            unbindPhotoSyncBroadcastReceiverService()
        }
        if (isServiceRunning(BroadcastMonitoringService::class.java)) {
            stopPhotoSyncBroadcastReceiverServicePermanent()
        }
        stopBroadcastBootReceiver()
    }

    fun bindPhotoSyncBroadcastReceiverService() {
        if (!broadcastReceiverServiceConnected) {
            val photoSyncBroadcastReceiverServiceIntent = Intent(application, BroadcastMonitoringService::class.java)
            application.bindService(photoSyncBroadcastReceiverServiceIntent, broadcastReceiverServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    fun unbindPhotoSyncBroadcastReceiverService() {
        if (broadcastReceiverServiceConnected) {
            try {
                application.unbindService(broadcastReceiverServiceConnection)
            } catch (e: IllegalArgumentException) {

            }
            broadcastReceiverServiceConnected = false
        }
    }

    /**
     * Logs the reason before starting. From API 31 a refused start is caught and logged, as in the
     * media store observer start.
     */
    fun startPhotoSyncBroadcastReceiverServicePermanent() {
        if (!isServiceRunning(BroadcastMonitoringService::class.java)) {
            val photoSyncBroadcastReceiverServiceIntent = Intent(application, BroadcastMonitoringService::class.java)
            val autotransfer: Autotransfer? = PhotoSyncPrefs.getActiveAutotransfer()
            if (autotransfer != null) {
                Logger.getLogger(TAG).debug(getLogInfo() + "Start a foreground service. Autotransfer is active, type is " + autotransfer.transfertype)
            } else {
                Logger.getLogger(TAG).debug(getLogInfo() + "Start a foreground service. Autotransfer is not active, autotransfer value is " + AppPreferences.getAutotransfer())
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    application.startForegroundService(photoSyncBroadcastReceiverServiceIntent)
                } catch (e: ForegroundServiceStartNotAllowedException) {
                    // App not in a valid state to start foreground service
                    // (e.g started from bg)
                    Logger.getLogger(TAG).error(getLogInfo() + getExceptionMessage(e, "Error starting broadcast receiver service: "))
                }
            } else {
                application.startForegroundService(photoSyncBroadcastReceiverServiceIntent)
            }
        }
    }

    fun stopPhotoSyncBroadcastReceiverServicePermanent() {
        if (isServiceRunning(BroadcastMonitoringService::class.java)) {
            val photoSyncBroadcastReceiverServiceIntent = Intent(application, BroadcastMonitoringService::class.java)
            application.stopService(photoSyncBroadcastReceiverServiceIntent)
        }
    }

    /**
     * setComponentEnabledSetting keeps the state across reboots, and DONT_KILL_APP keeps this
     * process alive through the change. Each start and stop pair below switches one receiver
     * between enabled and disabled.
     */
    fun startBroadcastBootReceiver() {
        Logger.getLogger(TAG).debug(getLogInfo() + "start broadcast boot receiver")
        val receiver = ComponentName(appContext, BroadcastBootReceiver::class.java)
        application.packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    fun stopBroadcastBootReceiver() {
        Logger.getLogger(TAG).debug(getLogInfo() + "stop broadcast boot receiver")
        val receiver = ComponentName(appContext, BroadcastBootReceiver::class.java)
        application.packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
    }

    fun startBootReceiver() {
        Logger.getLogger(TAG).debug(getLogInfo() + "start boot receiver")
        val receiver = ComponentName(appContext, BootReceiver::class.java)
        application.packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    fun stopBootReceiver() {
        Logger.getLogger(TAG).debug(getLogInfo() + "stop boot receiver")
        val receiver = ComponentName(appContext, BootReceiver::class.java)
        application.packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
    }

    fun startMediaStoreObserverBootReceiver() {
        Logger.getLogger(TAG).debug(getLogInfo() + "start mediastore observer boot receiver")
        val receiver = ComponentName(appContext, MediaStoreObserverBootReceiver::class.java)
        application.packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    fun stopMediaStoreObserverBootReceiver() {
        Logger.getLogger(TAG).debug(getLogInfo() + "stop mediastore observer boot receiver")
        val receiver = ComponentName(appContext, MediaStoreObserverBootReceiver::class.java)
        application.packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
    }

    fun startGeofencingBootReceiver() {
        Logger.getLogger(TAG).debug(getLogInfo() + "start geofencing boot receiver")
        val receiver = ComponentName(appContext, MediaStoreObserverBootReceiver::class.java)
        application.packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    fun stopGeofencingBootReceiver() {
        Logger.getLogger(TAG).debug(getLogInfo() + "stop geofencing boot receiver")
        val receiver = ComponentName(appContext, MediaStoreObserverBootReceiver::class.java)
        application.packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
    }

    fun startTrialBootReceiver() {
        Logger.getLogger(TAG).debug(getLogInfo() + "start trial boot receiver")
        val receiver = ComponentName(appContext, TrialReceiver::class.java)
        application.packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    fun stopTrialBootReceiver() {
        Logger.getLogger(TAG).debug(getLogInfo() + "stop trial boot receiver")
        val receiver = ComponentName(appContext, TrialReceiver::class.java)
        application.packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
    }

    fun getExternalFilesDirs(): Array<out File>? {
        return ContextCompat.getExternalFilesDirs(appContext, null)
    }

    /**
     * Keeps the screen on through a window flag on the current top activity, not a PowerManager
     * wake lock. With no top activity nothing changes, and the flag stays on whichever window it
     * was set on, even after the top activity changes.
     */
    private fun enableWakeLockTask() {
        topMostActivity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun disableWakeLockTask() {
        topMostActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * The flag changes before the main-thread work runs, so a quick enable followed by a disable
     * posts both in order and ends with the window flag cleared.
     */
    fun enableWakeLock() {
        if (wakeLock) {
            return
        }
        wakeLock = true
        Logger.getLogger(TAG).debug(getLogInfo() + "disable lock screen")
        uiScope.launch { enableWakeLockTask() }
    }

    fun disableWakeLock() {
        if (!wakeLock) {
            return
        }
        wakeLock = false
        Logger.getLogger(TAG).debug(getLogInfo() + "re-enable lock screen")
        uiScope.launch { disableWakeLockTask() }
    }

    /**
     * Returns at once if the flag is already on, so repeated calls don't extend the two minutes.
     * Otherwise turns it on, removes any earlier pending disable, and posts a new one after 120000
     * ms.
     */
    fun preventScreenLockTemporary() {
        if (wakeLock) {
            return
        }
        enableWakeLock()
        screenLockEnabler?.let {
            screenLockHandler?.removeCallbacks(it)
            screenLockEnabler = null
        }
        screenLockEnabler = Runnable {
            disableWakeLock()
        }
        screenLockHandler?.postDelayed(screenLockEnabler!!, SCREENLOCK_TEMPORARY_DOWNTIME_MILLIS.toLong())
    }

    /**
     * Form encoding turns spaces into +, and those become %20; a literal + was already encoded as
     * %2B, so it stays as it is: a b+c gives a%20b%2Bc. UTF-8 is always supported, so the catch
     * keeps the input only in theory.
     */
    fun URLEncode(s: String): String {
        var result: String = s
        try {
            result = URLEncoder.encode(s, "UTF-8")
        } catch (e: UnsupportedEncodingException) {

        }
        result = result.replace("+", "%20")
        return result
    }

    override fun onStartTransfer() {
    }

    override fun onStartTransferFile(file: MediaFile) {
    }

    override fun onTransferAbortion(file: MediaFile?, errorMessage: String) {
    }

    /**
     * Ends the running auto transfer and drops the send manager, so the next auto transfer needs a
     * new one from initAutotransferSendManager.
     */
    override fun onStopTransfer() {
        AutotransferManager.stopAutoTransfer()
        sendManager = null
    }

    override fun onDeviceNameChange(devicename: String) {

    }

    override fun increaseSentPhotos() {

    }

    override fun increaseSentVideos() {

    }

    override fun onThumbnailChange(thumbnailfile: MediaFile) {

    }

    override fun onUploadCounterChange(uploaded: Int, total: Int) {

    }

    override fun onUploadProgress(uploadFile: MediaFile, progress: Double) {

    }

    override fun setCallDelayed(handler: Handler, value: Runnable) {

    }

    override fun onHideAdditionalInformation() {

    }

    override fun onShowAdditionalInformation(info: String) {

    }

    override fun onShowTimerWithMessage(message: String, seconds: Int) {

    }

    override fun onUpdateTimer(seconds: Int) {

    }

    override fun onHideTimer() {

    }

    /**
     * Always false; a transfer sees no cancel through this listener.
     */
    override fun isCanceled(): Boolean {
        return false
    }

    fun selectAll() {
    }

    override fun onTransferWarning(file: MediaFile, message: String) {

    }

    /**
     * Null is ignored. Runtime exceptions from close still propagate; only checked exceptions,
     * such as IOException, are dropped.
     */
    fun closeQuietly(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (rethrown: RuntimeException) {
                throw rethrown
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Returns an empty string when the exception or its message is null, even when a prefix is
     * given; a null prefix counts as empty. getErrorMessage does the same for an Error.
     */
    @JvmStatic
    fun getExceptionMessage(ex: Exception?, withPrefix: String?): String {
        if (ex?.message != null) {
            return "${withPrefix ?: ""}${ex.message}"
        }
        return ""
    }

    @JvmStatic
    fun getErrorMessage(err: Error?, withPrefix: String?): String {
        if (err?.message != null) {
            return "${withPrefix ?: ""}${err.message}"
        }
        return ""
    }

    @JvmStatic
    fun density(): Float {
        return appContext.resources.displayMetrics.density
    }

    /**
     * Truncates: 100 px at density 2.625 is 38.1, returned as 38.
     */
    @JvmStatic
    fun dp(px: Int): Int {
        return (px * 1.0 / appContext.resources.displayMetrics.density).toInt()
    }

    /**
     * Truncates: 10 dp at density 2.625 is 26.25, returned as 26.
     */
    @JvmStatic
    fun px(dp: Int): Int {
        return (dp * 1.0 * appContext.resources.displayMetrics.density).toInt()
    }

    @JvmStatic
    fun getMailInfoString(): String {
        // Uses the portrait-style sizes stored in onCreate, not the current window size.
        return String.format("%1\$s on Android %2\$s [%3\$d x %4\$d, %5\$d dp x %6\$d dp]", PhotoSyncPrefs.getDeviceName(), getOS(), screenWidth(), screenHeight(), screenWidthDP(), screenHeightDP())
    }

    fun getPlatform(): String {
        // Upper-cases the first character with the root locale; an empty model string would throw
        // StringIndexOutOfBoundsException. getSystem works the same way on the manufacturer.
        return Build.MODEL.substring(0, 1).uppercase(Locale.ROOT) + Build.MODEL.substring(1)
    }

    fun getSystem(): String {
        return Build.MANUFACTURER.substring(0, 1).uppercase(Locale.ROOT) + Build.MANUFACTURER.substring(1)
    }

    fun getOS(): String {
        return Build.VERSION.RELEASE + " (API-" + Build.VERSION.SDK_INT + ")"
    }

    fun getDeviceName(): String {
        return getSystem() + " " + getPlatform()
    }

    /**
     * On a tablet, the floating window width from resources; on a phone, the stored screen width.
     */
    fun visibleScreenWidthPx(): Int {
        var result = 0
        if (isTablet()) {
            result = getResources().getDimension(R.dimen.tablet_gui_floating_window_width).toInt()
        } else {
            result = screen_width
        }
        return result
    }

    /**
     * Unlike the values from onCreate, these are not swapped for orientation. On API 30 and later
     * they are the bounds of the largest window the system allows; older versions read the display
     * metrics and then the reflective real size.
     */
    fun calculatedScreenMetrics(): Pair<Int, Int> {
        var width: Int = 0
        var height: Int = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wm = application.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metrics: WindowMetrics = wm.maximumWindowMetrics
            width = metrics.bounds.width()
            height = metrics.bounds.height()
        } else {
            val wm = application.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            width = outMetrics.widthPixels
            height = outMetrics.heightPixels

            try {
                val realSize = Point()
                Display::class.java.getMethod("getRealSize", Point::class.java).invoke(display, realSize)
                width = realSize.x
                height = realSize.y
            } catch (ignored: Exception) {
            }
        }

        return Pair(width, height)
    }

    fun orientationScreenHeightPx(): Int {
        val orientation = getOrienation(appContext)
        return screen_height
    }

    fun screenWidth(): Int {
        return screen_width
    }

    fun screenHeight(): Int {
        return screen_height
    }

    /**
     * Long side over short side: 2400 x 1080 gives about 2.22. The division is in Float, so before
     * onCreate, with both sides 0, the result is NaN and not an exception.
     */
    fun screenAspect(): Float {
        return screenHeight().coerceAtLeast(screenWidth()).toFloat() / screenHeight().coerceAtMost(screenWidth())
    }

    fun minScreenDimension(): Int {
        return screenHeight().coerceAtMost(screenWidth())
    }

    fun minScreenDimensionDP(): Int {
        return screenHeightDP().coerceAtMost(screenWidthDP())
    }

    @JvmStatic
    fun screenWidthDP(): Int {
        return screen_width_dp
    }

    @JvmStatic
    fun screenHeightDP(): Int {
        return screen_height_dp
    }

    /**
     * Uses the shorter dp side, so orientation doesn't matter: 411 x 914 dp counts as a phone, 800
     * x 1280 dp as a tablet.
     */
    @JvmStatic
    fun isTablet(): Boolean {
        return (screen_height_dp.coerceAtMost(screen_width_dp) >= 600)
    }

    /**
     * While this device runs a hotspot the hotspot address is used, which can be null; otherwise
     * the Wi-Fi address, which falls back to 0.0.0.0.
     */
    @JvmStatic
    fun getCurrentIpAddress(): String? {
        val wifiApManager = WifiApManager(appContext)
        if (wifiApManager.isWifiApEnabled) {
            return getWifiApIpAddress()
        }
        return getWifiIpAddress()
    }

    /**
     * Collects every address, IPv4 and IPv6, of each interface that is up and not loopback,
     * without working out broadcast addresses. Each call also sets the java.net.preferIPv4Stack
     * system property for the whole process.
     */
    @Throws(SocketException::class)
    fun getBroadcasts(): List<InetAddress> {
        val broadcastList = java.util.ArrayList<InetAddress>()
        System.setProperty("java.net.preferIPv4Stack", "true")
        val interfaces: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
        while (interfaces.hasMoreElements()) {
            val networkInterface = interfaces.nextElement()
            if (networkInterface.isLoopback || !networkInterface.isUp) {
                continue
            }
            for (interfaceAddress in networkInterface.interfaceAddresses) {
                broadcastList.add(interfaceAddress.address)
            }
        }
        return broadcastList
    }

    fun getCurrentInetAddress(): InetAddress? {
        val wifiApManager = WifiApManager(appContext)
        if (wifiApManager.isWifiApEnabled) {
            return getWifiApInetAddress()
        }
        return getWifiInetAddress()
    }

    fun getWifiIpAddress(): String {
        val inetAddress = getWifiInetAddress()
        var ip = "0.0.0.0"
        if (inetAddress != null) {
            ip = inetAddress.hostAddress ?: ip
        }
        return ip
    }

    /**
     * The first IPv4 address on an interface whose name contains wlan or wifi is returned at once.
     * Otherwise the result is the last IPv4 address on any other up, non-loopback, non-virtual
     * interface, or null. Each IPv4 candidate is logged at debug level.
     */
    fun getWifiInetAddress(): InetAddress? {
        // last IPv4 address of a non Wi-Fi interface, used if no Wi-Fi interface is found
        var inetAddress: InetAddress? = null
        try {
            val en: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val netInterface: NetworkInterface = en.nextElement()
                if (!netInterface.isLoopback && netInterface.isUp && !netInterface.isVirtual) {
                    val ipAddresses: Enumeration<InetAddress> = netInterface.inetAddresses
                    while (ipAddresses.hasMoreElements()) {
                        val address = ipAddresses.nextElement()
                        // filter out IPv6 addresses
                        if (address.address.size == 4) {
                            Logger.getLogger(TAG).debug(getLogInfo() + "Wi-Fi Internet address = " + netInterface.displayName + " " + address)
                            if (netInterface.name.contains("wlan") || netInterface.name.contains("wifi")) {
                                return address
                            }
                            inetAddress = address
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
            Logger.getLogger(TAG).error(getLogInfo() + "Socket Exception. Can't get Wi-Fi IP address")
        }
        return inetAddress
    }

    fun getWifiApIpAddress(): String? {
        val inetAddress = getWifiApInetAddress()
        var ipAddress: String? = null
        if (inetAddress != null) {
            ipAddress = inetAddress.hostAddress
        }
        return ipAddress
    }

    /**
     * Only interfaces whose name contains wlan are checked, and the first non-loopback IPv4
     * address wins; a SocketException is logged and gives null.
     */
    fun getWifiApInetAddress(): InetAddress? {
        try {
            val en: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val netInterface = en.nextElement()
                if (netInterface.name.contains("wlan")) {
                    val ipAddresses: Enumeration<InetAddress> = netInterface.inetAddresses
                    while (ipAddresses.hasMoreElements()) {
                        val inetAddress = ipAddresses.nextElement()
                        // filter out IPv6 addresses
                        if (!inetAddress.isLoopbackAddress && inetAddress.address.size == 4) {
                            Logger.getLogger(TAG).debug(getLogInfo() + "Wi-Fi AP address = " + inetAddress.hostAddress)
                            return inetAddress
                        }
                    }
                }
            }
        } catch (ex: SocketException) {
            Logger.getLogger(TAG).error(getLogInfo() + ex)
        }
        return null
    }

    /**
     * Starts from the hotspot or Wi-Fi address and asks that address's interface. Returns null
     * when there is no current address or a SocketException occurs.
     */
    fun getCurrentBroadcastAddress(): InetAddress? {
        var broadcast: InetAddress? = null
        try {
            val curInetAddress: InetAddress = getCurrentInetAddress() ?: return null
            val networkInterface = NetworkInterface.getByInetAddress(curInetAddress)
            // The broadcast of the last entry that has one wins. IPv6 entries report a null
            // broadcast and are skipped.
            for (interfaceAddress in networkInterface.interfaceAddresses) {
                interfaceAddress.broadcast?.let { broadcast = it }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
            return null
        }
        return broadcast
    }

    /**
     * Calls every constructor whose single parameter is Boolean and keeps the last instance built;
     * a class without one gives null. A ClassNotFoundException from Class.forName is not caught
     * here.
     */
    fun createObjectWithBooleanParameter(className: String, booleanArgument: Boolean): Any? {
        val args = arrayOf<Any>(booleanArgument)
        var instance: Any? = null
        val kClass = Class.forName(className).kotlin
        kClass.primaryConstructor
        val constructors = kClass.constructors
        for (ctor in constructors) {
            val params = ctor.parameters
            if (params.size == 1) {
                if (params.first().type.classifier == Boolean::class) {
                    instance = ctor.call(*args)
                }
            }
        }
        return instance
    }


    /**
     * Needs an accessible no-argument constructor. Instantiation, access and missing-class errors
     * are printed and give null, while an exception thrown inside the constructor propagates.
     */
    fun createObject(className: String?): Any? {
        try {
            val clazz: Class<*> = Class.forName(className)
            return clazz.newInstance()
        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * True only when both coarse and fine location are granted; the listener is called right away
     * on the calling thread.
     */
    fun locationPermissionExists(listener: PermissionExistsListener) {
        val result = (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        listener.onResult(result)
    }

    /**
     * From API 29 the background location permission is checked; below that, the result is always
     * true.
     */
    fun backgroundLocationPermissionExists(listener: PermissionExistsListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val result = (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
            listener.onResult(result)
        } else {
            // Bg location permission is granted on app-install
            listener.onResult(true)
        }
    }

    /**
     * From API 31 the result is getMediaManagementAvailable; below that, always true.
     */
    fun mediaManagementPermissionExists(listener: PermissionExistsListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listener.onResult(getMediaManagementAvailable())
        } else {
            listener.onResult(true)
        }
    }

    fun mediaLocationPermissionExists(listener: PermissionExistsListener) {
        // Only on Android 10+ devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val result = (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED)
            if (result) {
                listener.onResult(true)
            } else {
                listener.onResult(false)
            }
        } else {
            // Media location permission is granted on app-install
            listener.onResult(true)
        }
    }

    /**
     * Returns at once; the listener is called later, on the main thread. From API 33 images, video
     * and notifications must all be granted; before that, read and write storage both.
     */
    fun mediaPermissionExists(listener: PermissionExistsListener) {
        uiScope.launch { mediaPermissionExistsTask(listener) }
    }

    // Code to run on main thread
    private suspend fun mediaPermissionExistsTask(listener: PermissionExistsListener) {
        withContext(Dispatchers.Main) {
            val newMedia = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            val pid = Process.myPid()
            val uid = Process.myUid()
            var result = false
            if (newMedia) {
                val image = appContext.checkPermission(Manifest.permission.READ_MEDIA_IMAGES, pid, uid)
                val video = appContext.checkPermission(Manifest.permission.READ_MEDIA_VIDEO, pid, uid)
                val notification = appContext.checkPermission(Manifest.permission.POST_NOTIFICATIONS, pid, uid)
                if (image == PackageManager.PERMISSION_GRANTED && video == PackageManager.PERMISSION_GRANTED) {
                    result = notification == PackageManager.PERMISSION_GRANTED
                }
            } else {
                val read = appContext.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, pid, uid)
                val write = appContext.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, pid, uid)
                if (read == PackageManager.PERMISSION_GRANTED) {
                    result = write == PackageManager.PERMISSION_GRANTED
                }
            }
            listener.onResult(result)
        }
    }

    /**
     * The listener is called later, on the main thread, with only the notification permission
     * checked.
     */
    fun notificationPermissionExists(listener: PermissionExistsListener) {
        uiScope.launch { notificationPermissionExistsTask(listener) }
    }

    // Code to run on main thread
    private suspend fun notificationPermissionExistsTask(listener: PermissionExistsListener) {
        withContext(Dispatchers.Main) {
            val pid = Process.myPid()
            val uid = Process.myUid()
            val notification = appContext.checkPermission(Manifest.permission.POST_NOTIFICATIONS, pid, uid)
            listener.onResult(notification == PackageManager.PERMISSION_GRANTED)
        }
    }

    /**
     * Returns the object so that setup and the first call can be chained.
     */
    fun init(a: Application): PhotoSyncApp {
        application = a
        return this
    }

    /**
     * Only a quantity of exactly 1 picks one; 0 and negative quantities pick many, so 0 files uses
     * the plural text.
     */
    fun quantityString(one: Int, many: Int, quantity: Int): String {
        return when {
            quantity == 1 -> {
                resourceTranslation(one)
            }
            else -> {
                resourceTranslation(many)
            }
        }
    }

    fun acquireMulticastLock() {

    }

    fun releaseMulticastLock() {

    }

    /**
     * Maps the display rotation, not the configuration: 0 and 180 degrees count as portrait, 90
     * and 270 as landscape, and any other value as landscape.
     */
    fun getOrienation(context: Context): Int {
        val orientation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        val res: Int = when (orientation) {
            Surface.ROTATION_0 -> Configuration.ORIENTATION_PORTRAIT
            Surface.ROTATION_90 -> Configuration.ORIENTATION_LANDSCAPE
            Surface.ROTATION_180 -> Configuration.ORIENTATION_PORTRAIT
            Surface.ROTATION_270 -> Configuration.ORIENTATION_LANDSCAPE
            else -> Configuration.ORIENTATION_LANDSCAPE
        }
        return res
    }

    fun isFullScreen(activity: AppCompatActivity): Boolean {
        return true
    }

    /**
     * Values without a case here, such as 5, which has no constant, return 0.
     */
    fun getThemeStyle(style_value: Int): Int {
        return when (style_value) {
            SUBTHEME_APPLICATION -> R.style.PhotoSyncTheme
            SUBTHEME_ACTIONMENU -> R.style.PhotoSyncTheme_ActionMenu
            SUBTHEME_HUD -> R.style.PhotoSyncTheme_HUD
            SUBTHEME_PREFERENCES -> R.style.PhotoSyncTheme_Preferences
            SUBTHEME_PREFERENCES_LARGEDEVICES -> R.style.PhotoSyncTheme_Preferences_LargeDevices
            SUBTHEME_NO_ACTIONBAR -> R.style.PhotoSyncTheme_NoActionBar
            SUBTHEME_TRANSLUCENT -> R.style.PhotoSyncTheme_Translucent
            SUBTHEME_INAPPPURCHASE_LARGEDEVICES -> R.style.PhotoSyncTheme_InAppPurchase_LargeDevices
            SUBTHEME_INAPPPURCHASE -> R.style.PhotoSyncTheme_InAppPurchase
            SUBTHEME_PURCHASEGUILARGEDEVICES -> R.style.PhotoSyncTheme_PurchaseGUI_LargeDevices
            SUBTHEME_PURCHASEGUI -> R.style.PhotoSyncTheme_PurchaseGUI
            SUBTHEME_VIEWER -> R.style.PhotoSyncTheme_Viewer
            SUBTHEME_LONGTAP_PREVIEW -> R.style.PhotoSyncTheme_LongtapPreview
            SUBTHEME_FLOATING -> R.style.PhotoSyncTheme_Floating
            SUBTHEME_ONBOARDINGLARGEDEVICES -> R.style.PhotoSyncTheme_Onboarding_LargeDevices
            SUBTHEME_ONBOARDING -> R.style.PhotoSyncTheme_Onboarding
            SUBTHEME_NEWFEATURES -> R.style.PhotoSyncTheme_NewFeatures
            SUBTHEME_NEWFEATURES_LARGEDEVICES -> R.style.PhotoSyncTheme_NewFeatures_LargeDevices
            SUBTHEME_QUICKSTART -> R.style.PhotoSyncTheme_Quickstart
            SUBTHEME_QUICKSTART_LARGEDEVICES -> R.style.PhotoSyncTheme_Quickstart_LargeDevices
            SUBTHEME_OAUTH -> R.style.PhotoSyncTheme_OAuth
            SUBTHEME_MATERIALDIALOG -> R.style.PhotoSyncTheme_MaterialAlertDialog
            SUBTHEME_MATERIALDIALOG_NOTITLE -> R.style.PhotoSyncTheme_MaterialAlertDialog_NoTitle
            SUBTHEME_MATERIALDIALOG_TITLE_CENTER -> R.style.PhotoSyncTheme_MaterialAlertDialog_Title_Center
            SUBTHEME_MATERIALDATEPICKER -> R.style.PhotoSyncTheme_MaterialDatePicker
            SUBTHEME_MATERIALTIMEPICKER -> R.style.PhotoSyncTheme_MaterialTimePicker
            SUBTHEME_IMAGEVIEWER -> R.style.PhotoSyncTheme_ImageViewer
            SUBTHEME_MEDIACONTEXT -> R.style.PhotoSyncTheme_MediaContext
            else -> 0
        }
    }

    override fun handleFileUploadSuccess(currentTransfer: MediaFile) {
    }

    // BEGIN SECTION: ACCESSORS
    // Callers use two call styles: Kotlin property style for the get functions below, and
    // get/set function style for the properties above. These accessors serve both; their JVM
    // names keep them apart from the Java getters and setters of the same members.

    @JvmStatic
    fun getApp(): PhotoSyncApp = this
    /**
     * Returns the object itself, for callers that reach it through an INSTANCE property.
     */
    val INSTANCE: PhotoSyncApp
        get() = this
    @JvmName("getAppContextFun")
    fun getAppContext(): Context = appContext
    /**
     * Each of these properties calls its function on every read and caches nothing: themeValue
     * reads preferences each time, and broadcasts walks the network interfaces each time.
     */
    val logInfo: String?
        @JvmName("logInfoProperty") get() = getLogInfo()
    val themeSuffix: String
        @JvmName("themeSuffixProperty") get() = getThemeSuffix()
    val appUserAgentString: String
        @JvmName("appUserAgentStringProperty") get() = getAppUserAgentString()
    val themeValue: Int
        @JvmName("themeValueProperty") get() = getThemeValue()
    val resources: Resources
        @JvmName("resourcesProperty") get() = getResources()
    val appVersionString: String?
        @JvmName("appVersionStringProperty") get() = getAppVersionString()
    val packageName: String
        @JvmName("packageNameProperty") get() = getPackageName()
    val contentResolver: ContentResolver
        @JvmName("contentResolverProperty") get() = getContentResolver()
    val broadcasts: List<InetAddress>
        @JvmName("broadcastsProperty") get() = getBroadcasts()
    val deviceType: String
        @JvmName("deviceTypeProperty") get() = getDeviceType()
    val packageManager: PackageManager
        @JvmName("packageManagerProperty") get() = getPackageManager()
    val logFile: File
        @JvmName("logFileProperty") get() = getLogFile()
    val activeAlbumCount: Int
        @JvmName("activeAlbumCountProperty") get() = getActiveAlbumCount()
    val mediaManagementAvailable: Boolean
        @JvmName("mediaManagementAvailableProperty") get() = getMediaManagementAvailable()
    val mailInfoString: String
        @JvmName("mailInfoStringProperty") get() = getMailInfoString()
    val currentServiceConfiguration: ServiceConfiguration?
        @JvmName("currentServiceConfigurationProperty") get() = getCurrentServiceConfiguration()
    val platform: String
        @JvmName("platformProperty") get() = getPlatform()
    val system: String
        @JvmName("systemProperty") get() = getSystem()
    /**
     * These return the fields as they are; the Fun suffix in the JVM names keeps them apart from
     * the getters Kotlin generates for the same properties.
     */
    @JvmName("getSettingsServiceConfigurationFun")
    fun getSettingsServiceConfiguration(): ServiceConfiguration? = settingsServiceConfiguration
    @JvmName("getCurrentAutotransferSettingFun")
    fun getCurrentAutotransferSetting(): Autotransfer? = currentAutotransferSetting
    @JvmName("getActiveServiceConfigurationFun")
    fun getActiveServiceConfiguration(): ServiceConfiguration? = activeServiceConfiguration
    @JvmName("getActiveServiceFun")
    fun getActiveService(): PhotoSyncService? = activeService
    @JvmName("getCrossTargetServiceConfigurationFun")
    fun getCrossTargetServiceConfiguration(): ServiceConfiguration? = crossTargetServiceConfiguration
    @JvmName("getRemoteContentFun")
    fun getRemoteContent(): ArrayList<RemoteFile> = remoteContent
    @JvmName("getTopMostActivityFun")
    fun getTopMostActivity(): FragmentActivity? = topMostActivity
    @JvmName("getSendProviderFun")
    fun getSendProvider(): SendProvider? = sendProvider
    @JvmName("getCrossTargetServiceFun")
    fun getCrossTargetService(): PhotoSyncService? = crossTargetService
    @JvmName("getMainActivityFun")
    fun getMainActivity(): AppCompatActivity? = mainActivity
    @JvmName("getDeviceScannerModeFun")
    fun getDeviceScannerMode(): Int = deviceScannerMode
    @JvmName("getActiveAlbumIDFun")
    fun getActiveAlbumID(): String? = activeAlbumID
    @JvmName("getActiveAlbumNameFun")
    fun getActiveAlbumName(): String? = activeAlbumName
    @JvmName("getSettingsServiceFun")
    fun getSettingsService(): PhotoSyncService? = settingsService
    @JvmName("getRunningTransfersFun")
    fun getRunningTransfers(): HashMap<String, TransferSettings>? = runningTransfers
    @JvmName("getRemoteFileCountFun")
    fun getRemoteFileCount(): Int = remoteFileCount
    @JvmName("getRemoteNewCountFun")
    fun getRemoteNewCount(): Int = remoteNewCount
    @JvmName("getHiddenActionMenuFun")
    fun getHiddenActionMenu(): FragmentActivity? = hiddenActionMenu
    @JvmName("getDownloadObjectsFun")
    fun getDownloadObjects(): ArrayList<RemoteFile> = downloadObjects
    @JvmName("getRemoteSelectionTypeFun")
    fun getRemoteSelectionType(): Int = remoteSelectionType
    @JvmName("getCustomImageCacheDirFun")
    fun getCustomImageCacheDir(): File? = customImageCacheDir
    @JvmName("getTransferErrorsFun")
    fun getTransferErrors(): ArrayList<MediaFile> = transferErrors
    @JvmName("getSelectedRemoteFileFun")
    fun getSelectedRemoteFile(): RemoteFile? = selectedRemoteFile
    @JvmName("getBlurryBitmapFun")
    fun getBlurryBitmap(): Bitmap? = blurryBitmap
    @JvmName("getReceiveBucketFun")
    fun getReceiveBucket(): MediaBucket? = receiveBucket
    @JvmName("getRemoteFileCacheDirFun")
    fun getRemoteFileCacheDir(): File? = remoteFileCacheDir
    @JvmName("getBonjourListenerFun")
    fun getBonjourListener(): BonjourListenerThread? = bonjourListener
    @JvmName("getCurrentViewerRemoteFileFun")
    fun getCurrentViewerRemoteFile(): RemoteFile? = currentViewerRemoteFile
    @JvmName("getTransferObjectsFun")
    fun getTransferObjects(): ArrayList<String> = transferObjects
    @JvmName("getCacheManagerFun")
    fun getCacheManager(): CacheManager? = cacheManager
    @JvmName("getRemoteFileAdapterFun")
    fun getRemoteFileAdapter(): RemoteFileRecyclerViewAdapter? = remoteFileAdapter
    @JvmName("getCurrentViewerLocalFileFun")
    fun getCurrentViewerLocalFile(): MediaFile? = currentViewerLocalFile
    @JvmName("getReceiveCountFun")
    fun getReceiveCount(): Int = receiveCount
    /**
     * Plain assignments. setReceiveBucketFun and setSendProviderFun go through the property
     * setters, so they also log the bucket or unregister the old provider's receivers.
     */
    @JvmName("setSettingsServiceConfigurationFun")
    fun setSettingsServiceConfiguration(value: ServiceConfiguration?) {
        settingsServiceConfiguration = value
    }
    @JvmName("setActiveServiceConfigurationFun")
    fun setActiveServiceConfiguration(value: ServiceConfiguration?) {
        activeServiceConfiguration = value
    }
    @JvmName("setSettingsServiceFun")
    fun setSettingsService(value: PhotoSyncService?) {
        settingsService = value
    }
    @JvmName("setCrossTargetServiceConfigurationFun")
    fun setCrossTargetServiceConfiguration(value: ServiceConfiguration?) {
        crossTargetServiceConfiguration = value
    }
    @JvmName("setReceiveBucketFun")
    fun setReceiveBucket(value: MediaBucket?) {
        receiveBucket = value
    }
    @JvmName("setSelectionTypeFun")
    fun setSelectionType(value: Int) {
        selectionType = value
    }
    @JvmName("setCrossTargetServiceFun")
    fun setCrossTargetService(value: PhotoSyncService?) {
        crossTargetService = value
    }
    @JvmName("setBlurryBitmapFun")
    fun setBlurryBitmap(value: Bitmap?) {
        blurryBitmap = value
    }
    @JvmName("setSendProviderFun")
    fun setSendProvider(value: SendProvider?) {
        sendProvider = value
    }
    @JvmName("setActiveServiceFun")
    fun setActiveService(value: PhotoSyncService?) {
        activeService = value
    }
    @JvmName("setDeviceScannerModeFun")
    fun setDeviceScannerMode(value: Int) {
        deviceScannerMode = value
    }
    @JvmName("setRemoteSelectionTypeFun")
    fun setRemoteSelectionType(value: Int) {
        remoteSelectionType = value
    }
    @JvmName("setDownloadObjectsFun")
    fun setDownloadObjects(value: ArrayList<RemoteFile>) {
        downloadObjects = value
    }
    @JvmName("setCaptionsFun")
    fun setCaptions(value: ArrayList<String>?) {
        captions = value
    }
    @JvmName("setHiddenActionMenuFun")
    fun setHiddenActionMenu(value: FragmentActivity?) {
        hiddenActionMenu = value
    }
    @JvmName("setSelectedRemoteFileFun")
    fun setSelectedRemoteFile(value: RemoteFile?) {
        selectedRemoteFile = value
    }
    @JvmName("setTopMostActivityFun")
    fun setTopMostActivity(value: FragmentActivity?) {
        topMostActivity = value
    }
    @JvmName("setCurrentAutotransferSettingFun")
    fun setCurrentAutotransferSetting(value: Autotransfer?) {
        currentAutotransferSetting = value
    }
    @JvmName("setActiveAlbumIDFun")
    fun setActiveAlbumID(value: String?) {
        activeAlbumID = value
    }
    @JvmName("setActiveAlbumNameFun")
    fun setActiveAlbumName(value: String?) {
        activeAlbumName = value
    }
    @JvmName("setReceiveCountFun")
    fun setReceiveCount(value: Int) {
        receiveCount = value
    }
    @JvmName("setRemoteContentFun")
    fun setRemoteContent(value: ArrayList<RemoteFile>) {
        remoteContent = value
    }
    @JvmName("setRemoteFileAdapterFun")
    fun setRemoteFileAdapter(value: RemoteFileRecyclerViewAdapter?) {
        remoteFileAdapter = value
    }
    @JvmName("setCurrentLocationFun")
    fun setCurrentLocation(value: Location?) {
        currentLocation = value
    }
    /**
     * Writes through isSending's setter, so the delayed background shutdown check is queued here
     * too; receiving and downloading work the same way.
     */
    var sending: Boolean
        @JvmName("sendingProperty") get() = isSending
        @JvmName("sendingProperty") set(value) {
            isSending = value
        }
    var receiving: Boolean
        @JvmName("receivingProperty") get() = isReceiving
        @JvmName("receivingProperty") set(value) {
            isReceiving = value
        }
    var refreshNeeded: Boolean
        @JvmName("refreshNeededProperty") get() = isRefreshNeeded
        @JvmName("refreshNeededProperty") set(value) {
            isRefreshNeeded = value
        }
    var redrawNeeded: Boolean
        @JvmName("redrawNeededProperty") get() = isRedrawNeeded
        @JvmName("redrawNeededProperty") set(value) {
            isRedrawNeeded = value
        }
    /**
     * Also goes through isSending's setter, with the same shutdown check; setReceivingFun and
     * setDownloadingFun below do the same for their flags.
     */
    @JvmName("setSendingFun")
    fun setSending(value: Boolean) {
        isSending = value
    }
    @JvmName("setReceivingFun")
    fun setReceiving(value: Boolean) {
        isReceiving = value
    }
    @JvmName("setRefreshNeededFun")
    fun setRefreshNeeded(value: Boolean) {
        isRefreshNeeded = value
    }
    @JvmName("setActionMenuDownloadFun")
    fun setActionMenuDownload(value: Boolean) {
        isActionMenuDownload = value
    }
    @JvmName("setDownloadingFun")
    fun setDownloading(value: Boolean) {
        isDownloading = value
    }
    @JvmName("setForceWebsharingFun")
    fun setForceWebsharing(value: Boolean) {
        isForceWebsharing = value
    }
    /**
     * Property forms of the functions with the same names, computed again on every read.
     */
    val isTablet: Boolean
        @JvmName("isTabletProperty") get() = isTablet()
    val isTransferring: Boolean
        @JvmName("isTransferringProperty") get() = isTransferring()
    val isWifi: Boolean
        @JvmName("isWifiProperty") get() = isWifi()
    val isWebSharingEnabled: Boolean
        @JvmName("isWebSharingEnabledProperty") get() = isWebSharingEnabled()
    val isConnectedToInternet: Boolean
        @JvmName("isConnectedToInternetProperty") get() = isConnectedToInternet()
    /**
     * Reading the count sorts the selection list first, through getRemoteSelections.
     */
    val remoteSelectionCount: Int
        @JvmName("remoteSelectionCountProperty") get() = getRemoteSelectionCount()
    val statusBarHeight: Int
        @JvmName("statusBarHeightProperty") get() = getStatusBarHeight()
    val navigationBarHeight: Int
        @JvmName("navigationBarHeightProperty") get() = getNavigationBarHeight()
    /** Any network, with or without internet access (file services need only the local network). */
    val hasNetworkConnection: Boolean
        @JvmName("hasNetworkConnectionProperty")
        get() = isConnected
    @JvmName("isActionMenuDownloadFun")
    fun isActionMenuDownload(): Boolean = isActionMenuDownload
    @JvmName("isUnannouncedFun")
    fun isUnannounced(): Boolean = isUnannounced
    var downloading: Boolean
        @JvmName("downloadingProperty") get() = isDownloading
        @JvmName("downloadingProperty") set(value) {
            isDownloading = value
        }
    @JvmName("setRemoteNewCountFun")
    fun setRemoteNewCount(value: Int) {
        remoteNewCount = value
    }
    @JvmName("setRemoteFileCountFun")
    fun setRemoteFileCount(value: Int) {
        remoteFileCount = value
    }
    @JvmName("getDownloadClientFun")
    fun getDownloadClient(): AbstractPhotoSyncTransferClient? = downloadClient
    @JvmName("setDownloadClientFun")
    fun setDownloadClient(value: AbstractPhotoSyncTransferClient?) {
        downloadClient = value
    }

    /** Logs an error message meant for the user (for example a failed sign-in) to the app log. */
    fun logUserErrorMessage(message: String) {
        Logger.getLogger(TAG).error(getLogInfo() + message)
    }
    /** A new file in the app's temporary folder, ending in extension (for the Java callers). */
    fun getTemporaryFile(extension: String): File? {
        return TemporaryDataManager.getTemporaryFile(extension)
    }

    /** Runs task on the main thread. */
    fun runOnUIThread(task: Runnable) {
        // Creates a new main-looper Handler on each call; the task runs later even when this is
        // called from the main thread.
        Handler(Looper.getMainLooper()).post(task)
    }

    /** Runs task on a thread of its own. */
    fun runOnNewThread(task: Runnable) {
        // Each call starts a new thread outside any pool.
        Thread(task).start()
    }
    /**
     * Reading this property also sorts the shared list in place.
     */
    val remoteSelections: MutableList<RemoteFile>
        @JvmName("remoteSelectionsProperty") get() = getRemoteSelections()
    /**
     * The first read creates the pool, as getLocalThreadPoolExecutor does.
     */
    val localThreadPoolExecutor: ThreadPoolExecutor?
        @JvmName("localThreadPoolExecutorProperty") get() = getLocalThreadPoolExecutor()
    val nsdManager: NsdManager?
        @JvmName("nsdManagerProperty") get() = getNsdManager()
    val newObjectCount: Int
        @JvmName("newObjectCountProperty") get() = getNewObjectCount()
    var actionMenuDownload: Boolean
        @JvmName("actionMenuDownloadProperty") get() = isActionMenuDownload
        @JvmName("actionMenuDownloadProperty") set(value) {
            isActionMenuDownload = value
        }

    /** Stops the running auto transfer check; the next auto transfer trigger starts a new one. */
    fun pauseAutotransferTimer() {
        AutotransferManager.stopAutoTransfer()
    }
    // END SECTION: ACCESSORS

    /**
     * Analytics for the in-app purchase screens. Null when Firebase cannot be reached; the callers
     * then skip their events.
     */
    fun getFirebaseAnalytics(context: Context): com.google.firebase.analytics.FirebaseAnalytics? {
        // Every exception type from getInstance is caught and turned into null.
        return try {
            com.google.firebase.analytics.FirebaseAnalytics.getInstance(context)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Starts the app again from its launcher activity in a new task, clearing the old one.
     */
    fun restart() {
        // Returns silently when the package has no launch intent. Unlike triggerRestart, the
        // current process keeps running after the new task starts.
        val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName) ?: return
        val restartIntent = Intent.makeRestartActivityTask(launchIntent.component)
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        appContext.startActivity(restartIntent)
    }
}
