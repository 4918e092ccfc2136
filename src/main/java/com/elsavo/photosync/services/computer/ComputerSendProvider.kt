/*
 * Sends media from the device to a desktop receiver over HTTP, as one SendProvider. Construction
 * picks the target: either a service record given by the caller, or, for autotransfer, camera and
 * quick-transfer modes, a stored base URL. The stored computer is woken by Wake-on-LAN and probed
 * with isAlive; if it is unreachable, a Bonjour search reports back through update, and a 30
 * second timeout runs on a shared executor. startTransfer opens a session on the receiver with
 * headers that describe the batch, trying the next candidate URL when one fails.
 * transferObjectToTarget then sends each file through sendFile, which retries. stopTransfer and
 * stopTransferWithoutFailure close the session and reset the app-wide sending flags.
 */
package com.elsavo.photosync.services.computer

import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.elsavo.android.Foreground
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.networking.WakeOnLAN
import com.elsavo.photosync.services.PhotoSyncRESTClient
import com.elsavo.photosync.services.PhotoSyncRESTClientIsAliveListener
import com.elsavo.photosync.services.RequestProgressListener
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.services.SendProvider
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.zeroconf.ServiceRecord
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.SocketException
import java.util.Observable
import java.util.Observer
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.apache.log4j.Logger
import org.json.JSONArray

/**
 * Acts both as the sending side and as an Observer of the Bonjour listener. The Observer role only
 * matters after the stored direct URL has failed its isAlive probe and discovery has been started.
 */
open class ComputerSendProvider : SendProvider, Observer {
    /**
     * Pending 30 second timeout, armed after a failed probe. Each path that starts the transfer
     * cancels it. cancelWithMessage cancels it without interrupting.
     */
    var executorFuture: ScheduledFuture<*>? = null
    /**
     * Keeps the record given to the constructor. targetService starts equal to it, but update
     * replaces targetService with the discovered record, and targetName and targetSystem read only
     * targetService.
     */
    protected var service: ServiceRecord? = null
    protected var targetService: ServiceRecord? = null
    /**
     * True when there is no service, no running autotransfer and no camera transfer, which makes
     * initProvider take its last branch.
     */
    private var isQuickTransfer = false
    /**
     * Base URL probed first, and the service name matched against discovered records in update.
     * Both come from the running autotransfer or from stored preferences.
     */
    private var directTransferBaseUrl: String? = null
    private var directTransferServiceName: String? = null
    /**
     * Index into urls of the address in use. Handshake failures move it forward: with three
     * addresses, a failure at 0 tries 1, then 2, and only then aborts.
     */
    protected var activeURL = 0
    protected var urls: ArrayList<String> = arrayListOf()
    /**
     * Guards startTransfer against a second handshake, since start, the probe callbacks and update
     * can each reach it. It is reset only when failing over to the next URL.
     */
    private var transferStarted = false
    private var isAutoTransfer = false
    internal var baseUrl: String? = null
    override var isPhotokit = false
    /**
     * Random UUID created for each handshake. It is sent as X-Session with every file and stop
     * request of that batch.
     */
    protected var session: String? = null
    /**
     * Failure counts keyed by the filename passed to sendFile. The map is cleared at each
     * handshake but not on success, so failures of files sharing a name add up.
     */
    val continuousErrorsForUpload = HashMap<String, Int>()
    protected var isCameraTransfer = false
    /**
     * Closed and cleared by cancelWithMessage.
     */
    protected var fileinputStream: InputStream? = null

    constructor() {
        this.service = null
        this.targetService = null
        initProvider()
    }

    /**
     * Uses s as the target right away, so initProvider reads its TXT record and addresses instead
     * of probing a stored URL.
     */
    constructor(s: ServiceRecord?) {
        this.service = s
        this.targetService = this.service
        initProvider()
    }

    /**
     * The running autotransfer is checked first, so the camera branch applies only when isCamera
     * is true and no autotransfer is running.
     */
    constructor(isCamera: Boolean) {
        this.service = null
        this.targetService = null
        this.isCameraTransfer = isCamera
        initProvider()
    }

    /**
     * Chooses the target and starts reaching it; each constructor calls it last. Without a target
     * service, the branch is picked in this order: running autotransfer, camera transfer, then
     * quick transfer. Each branch may wake the computer, then probes the direct URL and starts the
     * transfer as soon as the probe succeeds. On failure it arms the timeout and falls back to
     * discovery. With a target service no request is made here, and the caller must call start.
     */
    private fun initProvider() {
        // Cleared so that startTransfer falls back to the saved target album.
        this.targetAlbumName = ""
        this.targetAlbumId = ""
        this.executorFuture = null

        if (this.targetService == null) {
            val runningAutotransfer = AutotransferManager.runningAutotransfer
            if (runningAutotransfer != null) {
                isAutoTransfer = true
                val wakeup = runningAutotransfer.title
                if (wakeup.isNotEmpty()) {
                    // Wake-on-LAN runs on its own thread so the probe below does not wait for it.
                    // One packet goes out per broadcast address and per MAC, so two MACs on two
                    // broadcast addresses give four packets.
                    Thread {
                        try {
                            for (address in PhotoSyncApp.broadcasts) {
                                // Splits at commas, ignoring whitespace around them: "x , y" gives
                                // "x" and "y".
                                val macs = wakeup.split("\\s*,\\s*".toRegex()).toTypedArray()
                                for (ixWakeup in macs.indices) {
                                    Logger.getLogger(TAG).debug(PhotoSyncApp.logInfo + "wake on LAN for " + address.hostAddress + "/" + macs[ixWakeup])
                                    val hostAddress = address.hostAddress
                                    WakeOnLAN.wakeOnLAN(hostAddress, macs[ixWakeup])
                                }
                            }
                        } catch (e2: SocketException) {
                            // A SocketException stops the remaining packets. It is only logged,
                            // and the probe still runs.
                            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e2, "Error retrieving broadcast address for device: "))
                        }
                    }.start()
                }
                directTransferBaseUrl = runningAutotransfer.targetBaseUrl
                directTransferServiceName = runningAutotransfer.targetName
                val baseurl = directTransferBaseUrl
                // Only a non-empty URL is probed. With none, this branch starts neither the
                // transfer nor discovery.
                if (baseurl != null && baseurl.isNotEmpty()) {
                    PhotoSyncRESTClient.isAlive(object : PhotoSyncRESTClientIsAliveListener {
                        override fun onFailure(error: String) {
                            // The autotransfer's target is parsed as the numeric id of the saved
                            // service that seeds discovery.
                            val parseLong = runningAutotransfer.target.toLong()
                            val service = AppPreferences.serviceWithId(parseLong)
                            val provider: ComputerSendProvider = this@ComputerSendProvider
                            // If nothing has cancelled this within 30 seconds, a backgrounded app
                            // with a running listener cancels requests and stops browsing on
                            // uiScope. An app in the foreground instead reports device not found
                            // to the listener.
                            executorFuture = executor.schedule(
                                {
                                    if (Foreground.isBackground()) {
                                        if (PhotoSyncApp.bonjourListener != null) {
                                            uiScope.launch {
                                                PhotoSyncRESTClient.cancel()
                                                PhotoSyncApp.stopBonjourListener()
                                                PhotoSyncApp.isSending = false
                                                PhotoSyncApp.isRedrawNeeded = false
                                            }
                                        }
                                    } else if (sendListener != null) {
                                        sendListener!!.onTransferAbortion(null, PhotoSyncApp.getString(R.string.device_not_found))
                                    }
                                },
                                30,
                                TimeUnit.SECONDS
                            )
                            // A NullPointerException while starting discovery is swallowed, which
                            // leaves only the timeout to end the attempt.
                            try {
                                PhotoSyncApp.startBonjourListener(service)
                                PhotoSyncApp.bonjourListener?.addObserver(provider)
                            } catch (e: NullPointerException) {
                                // ignored
                            }
                        }

                        override fun onSuccess(devicename: String, macs: ArrayList<String>, service: String, devicetype: String, isphotokit: Boolean) {
                            PhotoSyncRESTClient.setBaseURL(baseurl)
                            // The reachable URL becomes the only candidate, so activeURL 0 points
                            // at it when startTransfer runs.
                            baseUrl = baseurl
                            urls.add(baseurl)
                            isPhotokit = isphotokit
                            startTransfer()
                            // Cancelling after startTransfer keeps the timeout from aborting a
                            // transfer that is already under way.
                            if (executorFuture != null) {
                                executorFuture!!.cancel(true)
                            }
                        }
                    }, baseurl)
                }
            } else if (isCameraTransfer) {
                val wakeup = PhotoSyncPrefs.getStringPreference("pref_key_camera_remote_target_mac", "")
                if (wakeup.isNotEmpty()) {
                    Thread {
                        try {
                            val addresses = PhotoSyncApp.broadcasts
                            if (addresses != null) {
                                for (address in addresses) {
                                    val macs = wakeup.split("\\s*,\\s*".toRegex()).toTypedArray()
                                    for (ixWakeup in macs.indices) {
                                        WakeOnLAN.wakeOnLAN(address.hostAddress, macs[ixWakeup])
                                        Logger.getLogger(TAG).debug(PhotoSyncApp.logInfo + "wake on LAN for " + address.hostAddress + "/" + macs[ixWakeup])
                                    }
                                }
                            }
                        } catch (e2: SocketException) {
                            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e2, "Error retrieving broadcast address for device: "))
                        }
                    }.start()
                }
                directTransferBaseUrl = PhotoSyncPrefs.getStringPreference("pref_key_camera_remote_target_baseurl", "")
                directTransferServiceName = PhotoSyncPrefs.getStringPreference("pref_key_camera_remote_target_name", "")

                // Probed whenever the preference string is non-null. Unlike the autotransfer
                // branch, there is no emptiness check.
                directTransferBaseUrl?.let { it ->
                    // Try direct transfer url
                    PhotoSyncRESTClient.isAlive(object : PhotoSyncRESTClientIsAliveListener {
                        override fun onFailure(error: String) {
                            executorFuture = executor.schedule(
                                {
                                    if (Foreground.isBackground()) {
                                        if (PhotoSyncApp.bonjourListener != null) {
                                            uiScope.launch {
                                                PhotoSyncRESTClient.cancel()
                                                PhotoSyncApp.stopBonjourListener()
                                                PhotoSyncApp.isSending = false
                                                PhotoSyncApp.isRedrawNeeded = false
                                            }
                                        }
                                    } else if (sendListener != null) {
                                        sendListener!!.onTransferAbortion(null, PhotoSyncApp.getString(R.string.device_not_found))
                                    }
                                },
                                30,
                                TimeUnit.SECONDS
                            )
                            // Parses the stored camera target id, with the given default, to find
                            // the saved service whose record seeds discovery.
                            val parseLong = PhotoSyncPrefs.getStringPreference("pref_key_camera_remote_target", "999").toLong()
                            val service = AppPreferences.serviceWithId(parseLong)
                            PhotoSyncApp.startBonjourListener(service)
                            PhotoSyncApp.bonjourListener?.addObserver(this@ComputerSendProvider)
                        }

                        override fun onSuccess(devicename: String, macs: ArrayList<String>, service: String, devicetype: String, isphotokit: Boolean) {
                            PhotoSyncRESTClient.setBaseURL(it)
                            baseUrl = it
                            urls.add(it)
                            isPhotokit = isphotokit
                            // Always true in this branch, since isCameraTransfer selected it; the
                            // check matches the one in update.
                            if (isQuickTransfer || isAutoTransfer || isCameraTransfer) {
                                startTransfer()
                                if (executorFuture != null) {
                                    executorFuture!!.cancel(true)
                                }
                            }
                        }
                    }, it)
                }
            } else {
                isQuickTransfer = true
                val wakeup = PhotoSyncPrefs.getStringPreference("pref_key_quick_transfer_mac", "")
                if (wakeup.isNotEmpty()) {
                    Thread {
                        try {
                            val addresses = PhotoSyncApp.broadcasts
                            if (addresses != null) {
                                for (address in addresses) {
                                    val macs = wakeup.split("\\s*,\\s*".toRegex()).toTypedArray()
                                    for (ixWakeup in macs.indices) {
                                        WakeOnLAN.wakeOnLAN(address.hostAddress, macs[ixWakeup])
                                        Logger.getLogger(TAG).debug(PhotoSyncApp.logInfo + "wake on LAN for " + address.hostAddress + "/" + macs[ixWakeup])
                                    }
                                }
                            }
                        } catch (e2: SocketException) {
                            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e2, "Error retrieving broadcast address for device: "))
                        }
                    }.start()
                }
                // Quick-transfer URL and service name come from their own preferences, independent
                // of the camera ones.
                directTransferBaseUrl = PhotoSyncPrefs.getStringPreference("pref_key_quick_transfer_baseurl", "")
                directTransferServiceName = PhotoSyncPrefs.getStringPreference("pref_key_quick_transfer_name", "")

                directTransferBaseUrl?.let { it ->
                    // Try direct transfer url
                    PhotoSyncRESTClient.isAlive(object : PhotoSyncRESTClientIsAliveListener {
                        override fun onFailure(error: String) {
                            executorFuture = executor.schedule(
                                {
                                    if (Foreground.isBackground()) {
                                        if (PhotoSyncApp.bonjourListener != null) {
                                            uiScope.launch {
                                                PhotoSyncRESTClient.cancel()
                                                PhotoSyncApp.stopBonjourListener()
                                                PhotoSyncApp.isSending = false
                                                PhotoSyncApp.isRedrawNeeded = false
                                            }
                                        }
                                    } else if (sendListener != null) {
                                        sendListener!!.onTransferAbortion(null, PhotoSyncApp.getString(R.string.device_not_found))
                                    }
                                },
                                30,
                                TimeUnit.SECONDS
                            )
                            // Discovery is seeded with the stored quick-transfer service record.
                            PhotoSyncApp.startBonjourListener(PhotoSyncPrefs.getQuickTransferService())
                            PhotoSyncApp.bonjourListener?.addObserver(this@ComputerSendProvider)
                        }

                        override fun onSuccess(devicename: String, macs: ArrayList<String>, service: String, devicetype: String, isphotokit: Boolean) {
                            PhotoSyncRESTClient.setBaseURL(it)
                            baseUrl = it
                            urls.add(it)
                            isPhotokit = isphotokit
                            if (isQuickTransfer || isAutoTransfer) {
                                startTransfer()
                                if (executorFuture != null) {
                                    executorFuture!!.cancel(true)
                                }
                            }
                        }
                    }, it)
                }
            }
        } else {
            // A service given to the constructor is used as is: its TXT record tells whether the
            // receiver is photokit and supplies the candidate addresses.
            val txtRecord = targetService!!.txtRecord
            if (txtRecord != null) {
                val isNEW = txtRecord.getValueAsString("photokit")
                if (isNEW != null) {
                    // Only the exact value "1" sets isPhotokit; any other value leaves it false.
                    if (isNEW == "1") {
                        isPhotokit = true
                    }
                }

                // With no addresses, no base URL is set, and startTransfer later takes its
                // no-connection path.
                urls = targetService!!.portAndIPAddress
                if (urls.size > 0) {
                    PhotoSyncRESTClient.setBaseURL(urls[activeURL])
                    baseUrl = urls[activeURL]
                }
            }
        }
    }

    /**
     * Observer callback from the Bonjour listener. The first service whose name equals
     * directTransferServiceName becomes the target. Browsing then stops and the transfer starts on
     * uiScope, but only for quick, auto or camera transfers. A match with no addresses still ends the
     * search.
     */
    @Deprecated("Deprecated in Java")
    override fun update(observable: Observable?, data: Any?) {
        val bonjourListener = PhotoSyncApp.bonjourListener
        if (bonjourListener != null) {
            bonjourListener.services()
            val size = bonjourListener.services().size
            // Records are walked in order, and only the first whose name matches is used.
            for (ix in 0 until size) {
                val service = bonjourListener.services()[ix] as ServiceRecord
                if (service.name == directTransferServiceName) {
                    targetService = service
                    // activeURL is not reset here, so the address chosen is at index 0 on a fresh
                    // provider.
                    urls = targetService!!.portAndIPAddress
                    if (urls.size > 0) {
                        PhotoSyncRESTClient.setBaseURL(urls[activeURL])
                        baseUrl = urls[activeURL]
                        // Browsing stops before the transfer starts, so later updates cannot pick
                        // another record. startTransfer's guard also blocks a repeat.
                        PhotoSyncApp.stopBonjourListener()
                        uiScope.launch {
                            if (isQuickTransfer || isAutoTransfer || isCameraTransfer) {
                                startTransfer()
                                if (executorFuture != null) {
                                    executorFuture!!.cancel(true)
                                }
                            }
                        }
                    }
                    break
                }
            }
        }
    }

    /**
     * Needs a non-empty urls. It follows failover because it reads the shared activeURL.
     */
    override val basePath: String
        get() = urls[activeURL]

    /**
     * Entry point for a provider built with a service record, whose initProvider does not start
     * the transfer itself. Calls after the first handshake return at once inside startTransfer.
     */
    override fun start() {
        Logger.getLogger(TAG).debug(PhotoSyncApp.logInfo + "start computer send provider")
        startTransfer()
        if (executorFuture != null) {
            executorFuture!!.cancel(true)
        }
    }

    override fun stop() {
        stopTransferWithoutFailure()
    }

    /**
     * Tears down in order: pending requests, discovery, timeout, open stream, download task, then
     * the receiver session. stopTransfer is used only when both a file and a message are given, so
     * the listener sees an abortion. Otherwise the session ends as a normal stop.
     */
    override fun cancelWithMessage(
        mediaFile: MediaFile?,
        message: String?
    ) {
        PhotoSyncRESTClient.cancel()
        PhotoSyncApp.stopBonjourListener()
        executorFuture?.cancel(false)

        if (fileinputStream != null) {
            try {
                fileinputStream!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            fileinputStream = null
        }

        try {
            // A failure cancelling downloadTask is only logged, so the session is still closed
            // below.
            downloadTask?.cancel(true)
        } catch (e: Exception) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + e.message)
        }
        if (mediaFile != null && message != null) {
            stopTransfer(mediaFile, message)
        } else {
            stopTransferWithoutFailure()
        }
    }

    override fun cancel() {
        cancelWithMessage(null, null)
    }

    /**
     * Resolved in order: the given or discovered service name, the quick-transfer preference, the
     * saved autotransfer's target name, else an empty string.
     */
    val targetName: String
        get() {
            return if (targetService != null) {
                targetService!!.name ?: ""
            } else if (isQuickTransfer) {
                PhotoSyncPrefs.getStringPreference("pref_key_quick_transfer_name", "")
            } else {
                val autotransfer = AppPreferences.autotransfer
                if (autotransfer != null) {
                    autotransfer.targetName ?: ""
                } else {
                    ""
                }
            }
        }

    /**
     * "unknown" until a service is given or discovered, and also when its TXT record lacks the
     * system key.
     */
    val targetSystem: String
        get() {
            if (targetService != null) {
                val txtRecord = targetService!!.txtRecord
                if (txtRecord != null) {
                    val system = txtRecord.getValueAsString("system")
                    if (system != null) {
                        return system
                    }
                }
            }
            return "unknown"
        }

    /**
     * Opens a transfer session on the receiver. Being synchronized, together with transferStarted,
     * lets at most one handshake run when the probe callbacks, update and start all reach it. With
     * no address, only an autotransfer is aborted, after 10 seconds. Otherwise the batch headers
     * are sent. A failed handshake moves to the next address and recurses, which creates a new
     * session. On success the per-file transfer begins unless this is a cross transfer.
     */
    @Synchronized
    protected fun startTransfer() {
        if (transferStarted) {
            return
        }

        // A new batch starts with no upload failures counted.
        continuousErrorsForUpload.clear()

        Logger.getLogger(TAG).debug(PhotoSyncApp.logInfo + String.format("%1\$s: Start transfer", Foreground.foregroundIdentifier()))

        if (urls.size == 0) {
            // No connection
            if (isAutoTransfer) {
                val provider = this
                // A one-off scheduler. Shutting it down right after scheduling still lets the
                // delayed task run, then frees the thread.
                val scheduler = Executors.newSingleThreadScheduledExecutor()
                scheduler.schedule(
                    {
                        // Runs on the main thread and aborts only if nothing is sending and an
                        // autotransfer is still marked running, so a transfer that started in the
                        // meantime is left alone.
                        Handler(Looper.getMainLooper()).post {
                            if (!PhotoSyncApp.isSending && AutotransferManager.runningAutotransfer != null) {
                                Logger.getLogger("Auto transfer").debug(PhotoSyncApp.logInfo + String.format("%1\$s: No connection to target", Foreground.foregroundIdentifier()))
                                if (provider.sendListener != null) {
                                    provider.sendListener!!.onTransferAbortion(null, "No connection to target!")
                                }
                            }
                        }
                    },
                    10,
                    TimeUnit.SECONDS
                )
                scheduler.shutdown()
            }
        } else {
            // Set before the request, so a second call during the handshake returns early.
            transferStarted = true
            PhotoSyncApp.isSending = true

            if (sendListener != null) {
                sendListener!!.onShowAdditionalInformation(PhotoSyncApp.getAppContext()
                    .getResources()
                    .getString(R.string.preparing_sync))
            }

            if (sendListener != null) {
                sendListener!!.onDeviceNameChange(targetName)
            }
            // Per-session counter; each file reports it plus one as X-PhotoSync-Currenttransfer.
            transferCounter = 0
            session = UUID.randomUUID().toString()

            val headers = HashMap<String, String>()

            val targetConfig = destinationServiceConfiguration
            targetConfig?.let {
                // "true" when the destination configuration has a subfolder pattern, "false" for
                // an empty one; the header is omitted without a configuration.
                headers["X-PhotoSync-Create-Subdirs"] = (targetConfig.subdirectories.length > 0).toString()
            }

            // An empty album name is filled from the saved album, and the result is saved again
            // below.
            if (targetAlbumName == null || targetAlbumName!!.isEmpty()) {
                targetAlbumName = getSavedTargetAlbumName()
                targetAlbumId = getSavedTargetAlbumId()
            }
            if (targetAlbumName!= null && targetAlbumName!!.isNotEmpty()) {
                // Text headers are Base64 encoded with NO_WRAP, so each value is one line that
                // fits in an HTTP header. The trim strips characters at or below a space from both
                // ends.
                val targetAlbum = Base64.encodeToString(targetAlbumName!!.toByteArray(), Base64.NO_WRAP)
                headers["X-PhotoSync-TargetalbumName"] = targetAlbum.trim { it <= ' ' }
                headers["X-PhotoSync-TargetalbumID"] = targetAlbumId!!
            }

            saveTargetAlbum()

            val devicename = Base64.encodeToString(PhotoSyncPrefs.getDeviceName()!!.toByteArray(), Base64.NO_WRAP)
            headers["X-PhotoSync-Devicename"] = devicename.trim { it <= ' ' }

            headers["X-Session"] = session!!
            headers["X-PhotoSync-Devicemodel"] = "Android"
            headers["X-PhotoSync-Devicetype"] = PhotoSyncApp.deviceType!!
            // Cross transfers count the remote selection; other transfers count the objects queued
            // here.
            if (isCrossTransfer) {
                headers["X-PhotoSync-Filecount"] = PhotoSyncApp.getRemoteSelectionCount().toString()
            } else {
                headers["X-PhotoSync-Filecount"] = transferObjectCount.toString()
            }
            // Folder sent to the receiver. It is "PhotoSync" by default and the active album name
            // for manual transfers. It stays the default whenever an autotransfer is configured,
            // and an error looking it up also keeps the default.
            var folder = "PhotoSync"
            try {
                if (AppPreferences.autotransfer == null) {
                    PhotoSyncApp.getActiveAlbumName()?.let { folder = it }
                }
                Logger.getLogger(TAG).debug("albumname = $folder")
            } catch (e: Exception) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "No parent folder: "))
            }
            val parentFolder = Base64.encodeToString(folder.toByteArray(), Base64.NO_WRAP)
            headers["X-PhotoSync-Albumname"] = parentFolder.trim { it <= ' ' }

            PhotoSyncRESTClient.startTransfer(headers, "placeholder", object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Failover: with urls [a, b] and activeURL 0, a failure at a sets b as the
                    // base URL, clears the guard and repeats the handshake. A failure at b reports
                    // the exception to the listener.
                    if (activeURL < urls.size - 1) {
                        // Try next URL
                        activeURL++
                        PhotoSyncRESTClient.setBaseURL(urls[activeURL])
                        transferStarted = false
                        startTransfer()
                    } else {
                        if (sendListener != null) {
                            sendListener!!.onTransferAbortion(null, PhotoSyncApp.getExceptionMessage(e, ""))
                        }
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is not read. Closing releases the connection while the status code
                    // still decides the outcome.
                    response.close()
                    if (!response.isSuccessful) {
                        if (activeURL < urls.size - 1) {
                            // Try next URL
                            activeURL++
                            PhotoSyncRESTClient.setBaseURL(urls[activeURL])
                            transferStarted = false
                            startTransfer()
                        } else {
                            if (sendListener != null) {
                                sendListener!!.onTransferAbortion(null, response.message)
                            }
                        }
                    } else if (!isCrossTransfer) {
                        transferObject()
                    }
                }
            })
        }
    }

    /**
     * Sends one file. It builds the file's headers, lets performOperationsOnMediaFile prepare the
     * file while the listener shows each step, then uploads through sendFile. A preparation error
     * ends the whole transfer through stopTransfer. The upload happens only when a destination
     * configuration exists.
     */
    override fun transferObjectToTarget(transferFile: MediaFile) {
        this.isUploading = true

        if (sendListener != null) {
            sendListener!!.onHideAdditionalInformation()
        }

        // Returns without sending when checkTransferConditions rejects the file.
        if (!checkTransferConditions(transferFile)) return

        val headers = HashMap<String, String>()
        if (session != null) {
            headers["X-Session"] = session!!
        }

        if (isCrossTransfer) {
            headers["X-PhotoSync-Filecount"] = PhotoSyncApp.getRemoteSelectionCount().toString()
        } else {
            headers["X-PhotoSync-Filecount"] = transferObjectCount.toString()
        }
        // One-based position: with transferCounter 2, the file reports 3.
        headers["X-PhotoSync-Currenttransfer"] = (transferCounter + 1).toString()

        // Capture time in whole seconds with a fixed fraction: 12345678 ms gives "12345.00", the
        // remainder dropped by integer division.
        headers["X-RecordTime"] = "${transferFile.taken.time / 1000}.00"
        headers["X-PhotoSync-CreationDate"] = "${transferFile.taken.time / 1000}.00"

        // The media bucket's display name becomes the parent folder, or "PhotoSync" when it is
        // empty.
        var folder = transferFile.bucketDisplayName!!
        if (folder.isEmpty()) {
            folder = "PhotoSync"
        }
        val parentFolder = Base64.encodeToString(folder.toByteArray(), Base64.NO_WRAP)
        headers["X-Photosync-Parentfolder"] = parentFolder.trim { it <= ' ' }

        val targetConfig = destinationServiceConfiguration
        targetConfig?.let {
            // The name follows the destination configuration's naming. Subfolders are sent only
            // when the configuration defines a pattern, with its placeholders filled in for this
            // file.
            var filename = Base64.encodeToString(transferFile.filenameForConfiguration(targetConfig).toByteArray(), Base64.NO_WRAP)
            headers["X-PhotoSync-Filename"] = filename.trim { it <= ' ' }

            if (targetConfig.subdirectories.isNotEmpty()) {
                val subFolders = PhotoSyncPrefs.replaceSubfolderPlaceholders(targetConfig, transferFile)
                val targetSubfolder = Base64.encodeToString(subFolders.toByteArray(), Base64.NO_WRAP)
                headers["X-PhotoSync-TargetSubfolders"] = targetSubfolder.trim { it <= ' ' }
            }
        }

        val resources = VisualMediaStore.mediaFilesWithSameName(transferFile)
        // When several media files share this file's name, their display names go out as a Base64
        // JSON array, such as ["IMG_1.HEIC","IMG_1.MOV"]. A single match sends no header.
        if (resources != null && resources.size > 1) {
            // Transfer resource list as JSON in additional header
            val list = JSONArray()
            for (item in resources) {
                list.put(item.displayName)
            }
            headers["X-PhotoSync-Resourcelist"] = Base64.encodeToString(list.toString().toByteArray(), Base64.NO_WRAP)
        }

        Logger.getLogger(TAG).debug(PhotoSyncApp.logInfo + String.format("%1\$s: Transfer %2\$s", Foreground.foregroundIdentifier(), transferFile.filename))

        performOperationsOnMediaFile(transferFile, object : SendProvider.PerformMediaFileOperationsListener {
            // Each start callback shows a status message, and the matching end callback hides it
            // again.
            override fun onConvertImageStart() {
                if (sendListener != null) {
                    sendListener!!.onShowAdditionalInformation(R.string.converting_heic_jpeg.resourceTranslation())
                }
            }

            override fun onConvertImageEnd() {
                if (sendListener != null) {
                    sendListener!!.onHideAdditionalInformation()
                }
            }

            override fun onRemoveGPSStart() {
                if (sendListener != null) {
                    sendListener!!.onShowAdditionalInformation(R.string.remove_gps_data.resourceTranslation())
                }
            }

            override fun onRemoveGPSEnd() {
                if (sendListener != null) {
                    sendListener!!.onHideAdditionalInformation()
                }
            }

            override fun onResizeImageStart() {
                if (sendListener != null) {
                    sendListener!!.onShowAdditionalInformation(R.string.resizing_image.resourceTranslation())
                }
            }

            override fun onResizeImageEnd() {
                if (sendListener != null) {
                    sendListener!!.onHideAdditionalInformation()
                }
            }

            override fun onOperationsPerformed(
                performedOperations: List<Int>,
                result: File?,
                error: Error?
            ) {
                if (sendListener != null) {
                    sendListener!!.onHideAdditionalInformation()
                }
                // An error from the preparation step stops the whole transfer with that error's
                // message, or its text form when there is no message.
                if (error != null) {
                    stopTransfer(transferFile, error.message ?: error.toString())
                    return
                }

                val targetConfig = destinationServiceConfiguration
                targetConfig?.let {
                    // The headers built above are reused unchanged by every retry inside sendFile.
                    sendFile(
                        transferFile.filenameForConfiguration(targetConfig),
                        headers,
                        transferFile.mimetype!!,
                        transferFile,
                        object : RequestProgressListener {
                            override fun onRequestProgress(bytesWritten: Long, contentLength: Long) {
                                if (sendListener != null) {
                                    // Progress is a fraction: 512 of 2048 bytes reports 0.25.
                                    sendListener!!.onUploadProgress(transferFile, bytesWritten.toDouble() / contentLength.toDouble())
                                }
                            }
                        }, object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                handleFileUploadFailure(transferFile, 0, e.message ?: "")
                                stopTransfer(transferFile, e.message ?: "")
                                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Error transferring file " + transferFile.uri + " : " + PhotoSyncApp.getExceptionMessage(e, ""))
                            }

                            override fun onResponse(call: Call, response: Response) {
                                response.close()

                                if (!response.isSuccessful) {
                                    handleFileUploadFailure(transferFile, response.code, response.message)
                                    stopTransfer(transferFile, response.message)
                                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Error transferring file " + transferFile.uri + " : " + response.message)
                                } else {
                                    handleFileUploadSuccess(transferFile)
                                }
                            }
                        },
                        sendListener
                    )
                }
            }
        })
    }

    /**
     * Uploads one file and handles the outcome in its own callback. After an I/O error or a
     * non-success response it retries with the same headers; once the limit is passed it records
     * the failure and calls stopTransfer. Success goes to handleFileUploadSuccess. filename serves
     * as the request path for the REST client and as the retry-count key.
     */
    private fun sendFile(filename: String,
                         headers: HashMap<String, String>,
                         mimetype: String,
                         mediaFile: MediaFile,
                         progressListener: RequestProgressListener,
                         callback: Callback,
                         sendListener: SendListener?) {
        val url = filename
        PhotoSyncRESTClient.sendFile(url, headers, mimetype, mediaFile, object : RequestProgressListener {
            override fun onRequestProgress(bytesWritten: Long, contentLength: Long) {
                if (sendListener != null) {
                    sendListener.onUploadProgress(mediaFile, bytesWritten.toDouble()/contentLength.toDouble())
                }
            }
        }, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Trace: the first three failures store 1, 2 and 3, and each is followed by a
                // retry. The fourth failure reads 3, reaches 4 and gives up, so a file gets four
                // attempts in all.
                var errorCount = if(continuousErrorsForUpload[filename] != null) continuousErrorsForUpload[filename]!! else 0
                errorCount++
                if (errorCount <= 3) {
                    continuousErrorsForUpload[filename] = errorCount++
                    Logger.getLogger(TAG).debug(PhotoSyncApp.logInfo + "Error transferring file " + mediaFile.uri + ": " + PhotoSyncApp.getExceptionMessage(e, "") + " -> retrying (" + errorCount + ")")
                    sendFile(filename, headers, mimetype, mediaFile, progressListener, callback, sendListener)
                } else {
                    // Code 0 marks an I/O failure, distinct from the HTTP status codes passed on
                    // response failures.
                    handleFileUploadFailure(mediaFile, 0, e.message ?: "")
                    stopTransfer(mediaFile, e.message ?: "")
                    Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Error transferring file " + mediaFile.uri + " : " + PhotoSyncApp.getExceptionMessage(e, ""))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                if (!response.isSuccessful) {
                    // Non-success responses share the counter with I/O errors, so mixed failures
                    // add up toward the same limit.
                    var errorCount = if(continuousErrorsForUpload[filename] != null) continuousErrorsForUpload[filename]!! else 0
                    errorCount++
                    if (errorCount <= 3) {
                        continuousErrorsForUpload[filename] = errorCount++
                        Logger.getLogger(TAG).debug(PhotoSyncApp.logInfo + "Error transferring file " + mediaFile.uri + ": " + response.message + " -> retrying (" + errorCount + ")")
                        sendFile(filename, headers, mimetype, mediaFile, progressListener, callback, sendListener)
                    } else {
                        handleFileUploadFailure(mediaFile, response.code, response.message)
                        stopTransfer(mediaFile, response.message)
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Error transferring file " + mediaFile.uri + " : " + response.message)
                    }
                } else {
                    handleFileUploadSuccess(mediaFile)
                }
            }
        }, sendListener)
    }

    /**
     * Ends the session on the receiver without reporting an abortion. Only a successful response
     * continues to the superclass's normal stop. An I/O error only clears the sending flag and
     * requests a redraw; a refused stop also clears the running autotransfer.
     */
    override fun stopTransferWithoutFailure() {
        val headers = HashMap<String, String>()
        if (session != null) {
            headers["X-Session"] = session!!
        }
        PhotoSyncRESTClient.stopTransfer(headers, "action", object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                PhotoSyncApp.isSending = false
                PhotoSyncApp.isRedrawNeeded = true
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                if (!response.isSuccessful) {
                    PhotoSyncApp.isSending = false
                    AutotransferManager.runningAutotransfer = null
                    PhotoSyncApp.isRedrawNeeded = true
                } else {
                    super@ComputerSendProvider.stopTransferWithoutFailure()
                }
            }
        })
    }

    /**
     * Ends the session and reports message for mediaFile as an abortion. The app-wide flags and
     * the running autotransfer are reset whether or not the receiver answers. When it answers,
     * whatever the status, onStopTransfer comes first, and a refresh is requested if the active
     * album is "new_objects" or "synced_objects".
     */
    override fun stopTransfer(mediaFile: MediaFile?, message: String) {
        val headers = HashMap<String, String>()
        if (session != null) {
            headers["X-Session"] = session!!
        }
        PhotoSyncRESTClient.stopTransfer(headers, "action", object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (sendListener != null) {
                    sendListener!!.onTransferAbortion(mediaFile,  message)
                }
                PhotoSyncApp.isSending = false
                AutotransferManager.runningAutotransfer = null
                PhotoSyncApp.isRedrawNeeded = true
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()

                if (sendListener != null) {
                    sendListener!!.onStopTransfer()
                }
                if (sendListener != null) {
                    sendListener!!.onTransferAbortion(mediaFile,  message)
                }
                PhotoSyncApp.isSending = false
                AutotransferManager.runningAutotransfer = null
                PhotoSyncApp.isRedrawNeeded = true
                if (PhotoSyncApp.getActiveAlbumID() != null && (PhotoSyncApp.getActiveAlbumID() == "new_objects" || PhotoSyncApp.getActiveAlbumID() == "synced_objects")) {
                    PhotoSyncApp.isRefreshNeeded = true
                }
            }
        })
    }

    /**
     * Subfolders are requested only through the X-PhotoSync-Create-Subdirs and TargetSubfolders
     * headers, never through folder creation.
     */
    override fun canCreateFolders(): Boolean {
        return false
    }

    companion object {
        /**
         * One thread, shared by all providers, runs the 30 second timeouts, so a slow timeout task
         * delays the others.
         */
        private val executor = ScheduledThreadPoolExecutor(1)
        val TAG = "ComputerSendProvider"
    }
}
