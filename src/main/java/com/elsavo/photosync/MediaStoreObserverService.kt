/*
 * Watches the Android media store for image and video changes and decides, for each change,
 * whether to schedule an automatic transfer of new photos, mark the media store as needing an
 * update, or rescan it at once. onCreate builds one ContentObserver, registers it on four
 * collection URIs and adds the service to VisualMediaStore's observers; onDestroy undoes both.
 * Each change callback is handed to jobQueue and evaluated off the main thread, reading transfer
 * state, foreground state and the active autotransfer. onStartCommand puts the service in the
 * foreground, and bound clients reach the instance through the binder.
 */
package com.elsavo.photosync

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.provider.MediaStore
import androidx.core.app.ServiceCompat
import com.elsavo.android.Foreground
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.queues.ContentChangedJobQueue
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.log4j.Logger
import java.util.Observable
import java.util.Observer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class MediaStoreObserverService : Service(), Observer {
    /**
     * Created in onCreate and registered for all four media URIs; kept so onDestroy can unregister
     * the same instance.
     */
    private var mediaContentObserver: ContentObserver? = null
    /**
     * Start id from the latest onStartCommand call, passed to stopSelfResult in onDestroy; stays 0
     * if the service was only bound.
     */
    private var startid = 0

    // Binder given to clients
    private val mBinder: IBinder = MediaStoreObserverServiceBinder()

    /**
     * Binder giving clients access to this service
     */
    inner class MediaStoreObserverServiceBinder : Binder() {
        // Returns the outer service instance, so a bound client in the same process calls its
        // members, such as callAutoTransferNew or jobQueue, directly.
        val service: MediaStoreObserverService
            get() =//return the MediaStoreObserverService instance
                this@MediaStoreObserverService
    }

    /**
     * Bounded to 1000 waiting tasks. With the executor below, each new task gets a fresh thread
     * until 500 threads exist, then waits here. Only when all 1000 slots are full do extra threads
     * start, up to 5000, after which execute rejects the task. Threads above 500 end after 1 ms
     * idle.
     */
    private val changeWorkQueue: BlockingQueue<Runnable> = LinkedBlockingQueue(1000)

    //ThreadFactory that counts the threads created for easier debugging.
    private val changeThreadFactory: ThreadFactory = object : ThreadFactory {
        // Numbers threads from 1, so names run LocalTask #1, LocalTask #2 and so on; atomic
        // because several submitting threads may create threads at once.
        private val mCount = AtomicInteger(1)
        override fun newThread(r: Runnable): Thread {
            return Thread(r, "LocalTask #" + mCount.getAndIncrement())
        }
    }

    // Here we define the threadpool
    val changeThreadPoolExecutor = ThreadPoolExecutor(500 /* Set Core Pool Size */, 5000 /* set Maximum Pool Size */, 1 /* 1 milliseconds(Wait amount) */, TimeUnit.MILLISECONDS  /*Sets the time unit of the time argument */, changeWorkQueue /*The queue to use for holding tasks before they are executed.*/, changeThreadFactory /*Use the custom thread Factory and define a name */)

    /**
     * Handle of the pending delayed autotransfer call; callAutoTransferNew cancels it while it is
     * still pending, so a burst of changes leads to one call.
     */
    private var autotransferNewFuture: ScheduledFuture<*>? = null

    /**
     * Each media change callback is submitted here as a suspending block instead of running on the
     * observer's handler thread.
     */
    val jobQueue: ContentChangedJobQueue = ContentChangedJobQueue()

    /**
     * Schedules an auto transfer of new photos in 10 seconds, replacing a pending one
     */
    fun callAutoTransferNew() {
        // Debounce: changes at 0 s, 3 s and 7 s each cancel the previous wait, so
        // AutotransferManager runs once, at 17 s. isDone is also false while the task runs, so
        // cancel(true) can interrupt a call already under way.
        if (autotransferNewFuture != null) {
            if (!autotransferNewFuture!!.isDone) {
                Logger.getLogger("Auto transfer").debug(
                    PhotoSyncApp.logInfo + "Media store changed, stop delayed call of autotransfer new photos and schedule a new delayed call"
                )
                autotransferNewFuture!!.cancel(true)
            }
        }

        val autotransferNewCall = Runnable {
            Logger.getLogger("Auto transfer").info(PhotoSyncApp.logInfo + "Media store changed. New photos?")
            AutotransferManager.addFilesToAutoTransferQueue(0)
        }
        // A new single-thread scheduler per call. Calling shutdown right after scheduling refuses
        // further tasks, but under the default shutdown policy the delayed task still runs, after
        // which the thread ends.
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        autotransferNewFuture = scheduler.schedule(
            autotransferNewCall,
            10,
            TimeUnit.SECONDS
        )
        scheduler.shutdown()
        Logger.getLogger("Auto transfer").debug(
            PhotoSyncApp.logInfo + "schedule an autotransfer new call in 10 seconds"
        )
    }

    /**
     * Every bind gets the same binder object.
     */
    override fun onBind(intent: Intent?): IBinder {
        return mBinder
    }

    override fun onCreate() {
        Logger.getLogger("Auto transfer").info(
            PhotoSyncApp.logInfo + java.lang.String.format(
                "%1\$s: %2\$s",
                Foreground.foregroundIdentifier(),
                "Start media content observer service"
            )
        )
        Logger.getLogger("Auto transfer").info(
            PhotoSyncApp.logInfo + "Start media content observer service"
        )
        // Handler() takes the looper of the calling thread, which is the main thread in onCreate,
        // so onChange is delivered there; the work itself then moves to jobQueue and
        // Dispatchers.Default.
        val handler = Handler()

        //Instantiate the class, that observe changes on the content resolver
        mediaContentObserver = object : ContentObserver(handler) {
            // Fires for changes under any of the four registered URIs; a null uri, or a scheme
            // other than content, leaves the queued job without effect.
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                jobQueue.submit {
                    withContext(Dispatchers.Default) {
                        if (uri != null) {
                            AppPreferences.addAutotransferLogEntry(
                                1,
                                "Media content change trigger"
                            )
                            Logger.getLogger("Auto transfer").info(
                                PhotoSyncApp.logInfo + java.lang.String.format(
                                    "%1\$s: %2\$s",
                                    Foreground.foregroundIdentifier(),
                                    "Media content changed"
                                )
                            )
                            if (uri.scheme == "content") {
                                Logger.getLogger("Auto transfer").debug(
                                    PhotoSyncApp.logInfo + java.lang.String.format(
                                        "%1\$s: Content = %2\$s",
                                        Foreground.foregroundIdentifier(),
                                        uri.toString()
                                    )
                                )
                                try {
                                    uri.lastPathSegment?.toLong()
                                } catch (e: NumberFormatException) {
                                    // last path segment is not a numeric media id
                                }
                                Logger.getLogger("Auto transfer").debug(
                                    PhotoSyncApp.logInfo + java.lang.String.format(
                                        "%1\$s: New media added. Check if PhotoSync is transferring: %2\$s",
                                        Foreground.foregroundIdentifier(),
                                        if (PhotoSyncApp.isTransferring) "true" else "false"
                                    )
                                )
                                // While a transfer runs, only the update flag is set. Otherwise,
                                // with an active autotransfer of transfertype 0, the delayed
                                // transfer is scheduled when the app is in the background or
                                // PREF_KEY_AUTOTRANSFER_BACKGROUND is false. Every other case sets
                                // the flag in the background or rescans in the foreground.
                                if (!PhotoSyncApp.isTransferring) {
                                    val background: Boolean = Foreground.isBackground
                                    val preferences: Autotransfer? = PhotoSyncPrefs.activeAutotransfer
                                    if (preferences != null) {
                                        // Example: in the foreground, with transfertype 0 and
                                        // PREF_KEY_AUTOTRANSFER_BACKGROUND true, both sides of the
                                        // or are false. No transfer is scheduled, and the else
                                        // branch rescans VisualMediaStore.
                                        if ((preferences.transfertype == 0) && ((background) || (!PhotoSyncPrefs.getBoolPreference(
                                                "PREF_KEY_AUTOTRANSFER_BACKGROUND",
                                                false
                                            )))
                                        ) {
                                            Logger.getLogger("Auto transfer").debug(
                                                PhotoSyncApp.logInfo +
                                                        String.format(
                                                            "%1\$s: %2\$s",
                                                            Foreground.foregroundIdentifier(),
                                                            "Media content changed, autotransfer on new photos active. Call autotransfer on new photos."
                                                        )
                                            )
                                            callAutoTransferNew()
                                        } else
                                            if (background) {
                                            //when in background, activate flag and wait for next foreground
                                            PhotoSyncPrefs.needsMediaStoreUpdate()
                                        } else {
                                            //refresh the media store
                                            VisualMediaStore.rescanAsync()
                                        }
                                    } else {
                                        if (background) {
                                            //when in background, activate flag and wait for next foreground
                                            PhotoSyncPrefs.needsMediaStoreUpdate()
                                        } else {
                                            //refresh the media store
                                            VisualMediaStore.rescanAsync()
                                        }
                                    }
                                } else { // photosync is transferring, set the flag and check after transfer
                                    PhotoSyncPrefs.needsMediaStoreUpdate()
                                }
                            }
                        }
                    }
                }
            }
        }
        Logger.getLogger(TAG).info(
            PhotoSyncApp.logInfo +
                    "Started media store oberver service to monitor changes in the Android media store"
        )
        //register/link to the observer
        mediaContentObserver?.let {
            // The true argument also reports changes to descendant URIs, such as a single item
            // below a collection. Registering one observer on all four URIs routes every change to
            // the same onChange.
            contentResolver?.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                it
            )
            contentResolver?.registerContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                true,
                it
            )
            contentResolver?.registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true,
                it
            )
            contentResolver?.registerContentObserver(
                MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                true,
                it
            )
        }
        // Adds the service as a java.util.Observer; update below ignores every notification.
        VisualMediaStore.registerObserver(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startid = startId
        try {
            val notificationBuilder =
                NotificationHelper.getNotification(
                    R.string.app_name.resourceTranslation(),
                    R.string.start_mediastore_observer.resourceTranslation(),
                    "background"
                )
            // Uses notification id 2001 with the data sync type. If building the notification or
            // this call throws, the error is logged and the service keeps running without
            // foreground status.
            ServiceCompat.startForeground(
                this,
                2001,
                notificationBuilder.build(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } catch (e: Exception) {
            Logger.getLogger(TAG).error(
                PhotoSyncApp.logInfo +
                    PhotoSyncApp.getExceptionMessage(
                        e,
                        "Error starting Mediastore Observer Service: "
                    )
            )
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent, which this method does not read.
        return START_STICKY
    }

    override fun onDestroy() {
        stopSelfResult(startid)
        // Unregistering the one observer removes it from all four URIs, so no new change callback
        // arrives after destroy.
        mediaContentObserver?.let { contentResolver.unregisterContentObserver(it) }
        VisualMediaStore.removeObserver(this)
    }

    @Deprecated("Deprecated in Java")
    override fun update(observable: Observable?, o: Any?) {
        // Do nothing.
    }

    companion object {
        /**
         * Logger name for service lifecycle messages, separate from the Auto transfer logger used
         * for change handling.
         */
        private val TAG: String = "MediaStoreObserverService"
    }
}
