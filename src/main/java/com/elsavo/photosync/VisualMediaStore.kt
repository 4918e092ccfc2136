/*
 * Loads the device MediaStore into an in-memory library of MediaFile entries grouped into
 * MediaBucket albums, and serves filtered, sorted per-album lists to the views. A scan runs
 * through refresh, either on a plain thread from rescan or through a MediaScannerTask from
 * notifyObservers. scanMediaStore reads the rows and builds one type-0 bucket per bucketId, then
 * hands both lists to setData. setData attaches JPG/XMP siblings to RAW files, drops hidden
 * albums, swaps in new allMedia and bucket lists, rebuilds the sent-object marks and precomputes
 * filteredAndSorted. Readers then use getMediaForBucket, which caches one list keyed by bucket,
 * view filter and sort order. setData clears that cache, and the integer bucketType picks the
 * filter, count and comparator everywhere.
 */
package com.elsavo.photosync

import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import com.google.common.base.Predicate
import com.google.common.collect.Collections2
import com.google.common.collect.Iterables
import com.elsavo.extensions.fileExtension
import com.elsavo.extensions.filenameWithoutExtension
import com.elsavo.extensions.getBasename
import com.elsavo.photosync.media.FilterSection
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.MomentsSection
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.data.HiddenAlbums
import com.elsavo.photosync.tasks.MediaScannerTask
import com.elsavo.util.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.log4j.Logger
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.ConcurrentModificationException
import java.util.Date
import java.util.HashMap
import java.util.Observable
import java.util.Observer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Extends java.util.Observable but keeps its own observer list and overrides notifyObservers.
 * Observers added through Observable.addObserver are therefore not called by the scan paths here.
 */
object VisualMediaStore: Observable() {
    private val TAG = "VisualMediaStore"

    const val BUCKET_ID_ALL: String = "all"
    const val BUCKET_ID_NONE: String = "none"
    const val BUCKET_ID_MOMENTS: String = "moments"
    const val BUCKET_ID_VIDEOS: String = "videos"
    const val BUCKET_ID_RAWS: String = "raws"
    const val BUCKET_ID_FAVORITES: String = "favorites"
    const val BUCKET_ID_SYNCED: String = "synced_objects"
    const val BUCKET_ID_NEW: String = "new_objects"

    /**
     * True only while setData runs; getFirstObjectInBucket returns null during that window instead
     * of reading half-built state.
     */
    private var setting_data: Boolean = false
    private var sentDatabaseUpdateRunning: Boolean = false
    internal var isWaiting: Boolean = false
    /**
     * Makes setData apply the startup album from preferences only once per process, and only on a
     * load that yields at least one visible album.
     */
    private var startupAlbumSet: Boolean = false
    /**
     * Starts true and is cleared at the end of the first completed setData, so wasNeverLoaded
     * tells callers whether any scan result has been applied yet.
     */
    private var neverLoaded: Boolean = true
    fun wasNeverLoaded(): Boolean {
        return neverLoaded
    }

    private var mediaBucketMoments: MediaBucket? = null
    /**
     * Created on first read and reused afterwards, so getBucketWithId and smartBuckets hand out
     * the same instance. Building it needs PhotoSyncApp.appContext to be set.
     */
    val moments: MediaBucket
        get() {
            if (mediaBucketMoments == null) {
                mediaBucketMoments =
                    MediaBucket(PhotoSyncApp.appContext!!.resources.getString(R.string.moments), BUCKET_ID_MOMENTS, 4)
                // The subtype is read once at creation, so later changes to pref_key_moments_view
                // are not seen by this instance. In filterAndSortList, 1 gives a header per day, 3
                // a header per year, 0 no headers, and any other value (including the default 2) a
                // header per month.
                mediaBucketMoments!!.bucketSubtype = PhotoSyncPrefs.getIntPreference("pref_key_moments_view", 2)
            }
            return mediaBucketMoments!!
        }

    private var mediaBucketVideos: MediaBucket? = null
    /**
     * Same lazy pattern as moments. Type 5 makes filterAndSortList keep only videos and the
     * counting methods count only videos.
     */
    val videos: MediaBucket
        get() {
            if (mediaBucketVideos == null) {
                mediaBucketVideos =
                    MediaBucket(PhotoSyncApp.appContext!!.resources.getString(R.string.videos), BUCKET_ID_VIDEOS, 5)
            }
            return mediaBucketVideos!!
        }

    private var mediaBucketNone: MediaBucket? = null
    val none: MediaBucket
        get() {
            if (mediaBucketNone == null) {
                mediaBucketNone =
                    MediaBucket(PhotoSyncApp.appContext!!.resources.getString(R.string.none), BUCKET_ID_NONE, 9)
            }
            return mediaBucketNone!!
        }

    private var mediaBucketRAW: MediaBucket? = null
    /**
     * Java callers see this getter as getRAWPhotos rather than the default getter name.
     */
    @get:JvmName("getRAWPhotos")
    val rawPhotos: MediaBucket
        get() {
            if (mediaBucketRAW == null) {
                mediaBucketRAW = MediaBucket(
                    PhotoSyncApp.appContext!!.resources.getString(R.string.raws),
                    BUCKET_ID_RAWS,
                    6
                )
            }
            return mediaBucketRAW!!
        }

    private var mediaBucketNew: MediaBucket? = null
    val newPhotos: MediaBucket
        get() {
            if (mediaBucketNew == null) {
                mediaBucketNew =
                    MediaBucket(PhotoSyncApp.appContext!!.resources.getString(R.string.new_files), BUCKET_ID_NEW, 7)
            }
            return mediaBucketNew!!
        }

    private var mediaBucketSynced: MediaBucket? = null
    val syncedPhotos: MediaBucket
        get() {
            if (mediaBucketSynced == null) {
                mediaBucketSynced = MediaBucket(
                    PhotoSyncApp.appContext!!.resources.getString(R.string.synced_files),
                    BUCKET_ID_SYNCED,
                    8
                )
            }
            return mediaBucketSynced!!
        }

    private var mediaBucketFavorites: MediaBucket? = null
    val favoritePhotos: MediaBucket
        get() {
            if (mediaBucketFavorites == null) {
                mediaBucketFavorites = MediaBucket(
                    PhotoSyncApp.appContext!!.resources.getString(R.string.favorites),
                    BUCKET_ID_FAVORITES,
                    11
                )
            }
            return mediaBucketFavorites!!
        }

    /**
     * setData replaces this list wholesale instead of editing it, so a reader that holds the old
     * reference keeps a consistent snapshot. removeMediaFile and sortMedia are the only in-place
     * changes here.
     */
    var allMedia: CopyOnWriteArrayList<MediaFile> = CopyOnWriteArrayList()
    /**
     * Holds the visible albums only: setData removes the hidden ones and sorts the rest by
     * displayName.
     */
    var allMediaBuckets: CopyOnWriteArrayList<MediaBucket> = CopyOnWriteArrayList()

    /** The same as allMediaBuckets, for callers that use the function form. */
    @JvmName("getAllMediaBucketsFun")
    fun getAllMediaBuckets(): CopyOnWriteArrayList<MediaBucket> = allMediaBuckets

    /**
     * Holds every album from the last scan, hidden ones included, also sorted by displayName.
     */
    var allMediaBucketsIncludingHidden: CopyOnWriteArrayList<MediaBucket> = CopyOnWriteArrayList()

    /** The same as allMediaBucketsIncludingHidden, for callers that use the function form. */
    @JvmName("getAllMediaBucketsIncludingHiddenFun")
    fun getAllMediaBucketsIncludingHidden(): CopyOnWriteArrayList<MediaBucket> = allMediaBucketsIncludingHidden

    /**
     * Created eagerly when the object is first touched, using PhotoSyncApp.resources, unlike the
     * lazily built smart buckets.
     */
    var mediaBucketAll = MediaBucket(PhotoSyncApp.resources.getString(R.string.all), BUCKET_ID_ALL, 2)

    /**
     * The getter fills an empty list with mediaBucketAll before returning it, so reading through
     * it gives at least that bucket even after the list was emptied.
     */
    var specialBuckets: ArrayList<MediaBucket> = ArrayList()
        get() {
            if (field.size == 0) {
                field.add(mediaBucketAll)
            }
            return field
        }

    /**
     * Builds a new list on every read. The order is moments, videos, RAW, favorites, new, synced,
     * and each entry is included unless its preference is set to false. bucketWithName searches
     * this list in that order.
     */
    val smartBuckets: ArrayList<MediaBucket>
        get() {
            val list = ArrayList<MediaBucket>()
            if (PhotoSyncPrefs.getBoolPreference("pref_key_smart_album_moments", true)) {
                list.add(moments)
            }
            if (PhotoSyncPrefs.getBoolPreference("pref_key_smart_album_videos", true)) {
                list.add(videos)
            }
            if (PhotoSyncPrefs.getBoolPreference("pref_key_smart_album_raw_photos", true)) {
                list.add(rawPhotos)
            }
            // Favorites need API 30 (R) or later, because IS_FAVORITE is only projected in the
            // scans on that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && PhotoSyncPrefs.getBoolPreference("pref_key_smart_album_favorites", true)) {
                list.add(favoritePhotos)
            }
            if (PhotoSyncPrefs.getBoolPreference("pref_key_smart_album_new_files", true)) {
                list.add(newPhotos)
            }
            if (PhotoSyncPrefs.getBoolPreference("pref_key_smart_album_synced_files", true)) {
                list.add(syncedPhotos)
            }
            return list
        }

    private val firstObjects = HashMap<String, MediaFile?>()
    private val lastSortOrder = ""

    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    /**
     * Used by rescan to deliver observer updates on the main thread.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Keeps the most recent scanner task so the next notifyObservers can cancel it before starting
     * another.
     */
    private var mediaScanner: MediaScannerTask? = null
    private var cancelThumbnailBuilder: Boolean = false

    /**
     * Plain ArrayList shared with MediaScannerTask and rescan. rescan iterates a toList copy, so
     * an observer that registers or unregisters during update does not break the loop.
     */
    private val observers: ArrayList<Observer> = ArrayList<Observer>()
    /**
     * Set by notifyInitializing and cleared by notifyRescanIsDone; nothing in this object reads
     * it.
     */
    var isStarting: Boolean = true

    fun registerObserver(observer: Observer) {
        observers.add(observer)
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    /**
     * Starts a fresh MediaScannerTask on the app's thread pool and passes it the observer list.
     * Any scanner still running is cancelled first with interruption allowed. Observable's own
     * notification is not invoked.
     */
    @Deprecated("Deprecated in Java")
    override fun notifyObservers() {
        mediaScanner?.cancel(true)

        // The task name carries the current epoch milliseconds, so each started task has a
        // distinguishable name.
        mediaScanner = MediaScannerTask(observers, "MediaScannerTask-" + Date().time)
        mediaScanner!!.executeOnExecutor(PhotoSyncApp.getLocalThreadPoolExecutor())
    }

    fun notifyInitializing() {
        isStarting = true
    }

    fun notifyRescanIsDone() {
        isStarting = false
    }

    /**
     * Same effect as notifyObservers: cancels any running scanner and starts a new one.
     */
    fun rescanAsync() {
        notifyObservers()
    }

    /**
     * Runs refresh on a new thread so the caller is not blocked by the MediaStore query, then the observers update.
     */
    fun rescan() {
        // Unlike rescanAsync, this path runs refresh itself and then posts the update directly.
        // Observers are skipped entirely while PhotoSyncApp reports a transfer in progress.
        val thread = object : Thread() {
            override fun run() {
                refresh()
                // the views (album list, album content) load the new data, as after a MediaScannerTask
                uiScope.launch { if (!PhotoSyncApp.isTransferring()) observers.toList().forEach { it.update(VisualMediaStore, null) } }
            }
        }
        thread.start()
    }

    /**
     * The scan and setData both run while holding the object's monitor, so two refreshes cannot
     * interleave. bucketWithName, which locks the same monitor, waits until the new data is in
     * place.
     */
    fun refresh() {
        synchronized(this) {
            scanMediaStore(object : MediaStoreScanResult {
                override fun onMediaStoreScanned(files: ArrayList<MediaFile>, buckets: ArrayList<MediaBucket>) {
                    setData(files, buckets)
                }
            })
        }
    }

    /**
     * Only allMedia changes here. The cached per-bucket list, filteredAndSorted and the bucket
     * lists keep the file until the next setData, and refreshNeeded is raised for whoever reloads.
     */
    fun removeMediaFile(file: MediaFile) {
        allMedia.remove(file)
        PhotoSyncApp.refreshNeeded = true
    }

    /**
     * Matches on filename without extension plus equal bucketId, so mf itself is included if it is
     * in allMedia. For example, IMG_1.JPG and IMG_1.NEF in the same album both match. On a
     * ConcurrentModificationException or NullPointerException it returns an empty list instead of
     * failing.
     */
    fun mediaFilesWithSameName(mf: MediaFile): ArrayList<MediaFile> {
        try {
            val matches = allMedia.filter { media ->
                media.filename.filenameWithoutExtension() == mf.filename.filenameWithoutExtension() && media.bucketId == mf.bucketId
            }
            return ArrayList<MediaFile>(matches)
        } catch (e: ConcurrentModificationException) {
            return ArrayList<MediaFile>()
        } catch (e: NullPointerException) {
            return ArrayList<MediaFile>()
        }
    }

    /**
     * Collects MediaFile rows and derives one album per distinct bucketId, then calls scanResult
     * synchronously on the calling thread. Failures are logged, and whatever rows were read before
     * the failure are still delivered.
     */
    fun scanMediaStore(scanResult: MediaStoreScanResult) {
        val before = Date()
        // With RAW support on, one query on the generic Files table is used. That table also
        // returns rows whose MEDIA_TYPE is neither image nor video, and those rows are filtered by
        // extension below. Otherwise the Images and Video tables are queried one after the other.
        val scanAlsoRAWs: Boolean = PhotoSyncPrefs.hasRAWSupport()

        val contentResolver = PhotoSyncApp.appContext!!.contentResolver
        var cursor: Cursor? = null
        val files = ArrayList<MediaFile>()
        var totalScanned: Long = 0
        var totalSupported: Long = 0

        if (scanAlsoRAWs == true) {
            try {
                val uri = MediaStore.Files.getContentUri("external")

                val projection = java.util.ArrayList<String>()
                projection.add(MediaStore.Files.FileColumns.MEDIA_TYPE)
                projection.add(MediaStore.Files.FileColumns.DATA)
                projection.add(MediaStore.Files.FileColumns._ID)
                projection.add(MediaStore.Files.FileColumns.TITLE)
                projection.add(MediaStore.Files.FileColumns.SIZE)
                // ORIENTATION is requested only from API 29 (Q), matching where this code treats
                // it as available.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    projection.add(MediaStore.Files.FileColumns.ORIENTATION)
                }
                projection.add(MediaStore.Files.FileColumns.MIME_TYPE)
                projection.add(MediaStore.Files.FileColumns.MIME_TYPE)
                projection.add(MediaStore.Files.FileColumns.DATE_ADDED)
                projection.add(MediaStore.Files.FileColumns.DATE_TAKEN)
                projection.add(MediaStore.Files.FileColumns.DATE_MODIFIED)
                projection.add(MediaStore.Files.FileColumns.DISPLAY_NAME)
                projection.add(MediaStore.Files.FileColumns.MIME_TYPE)
                projection.add(MediaStore.Files.FileColumns.MIME_TYPE)
                projection.add(MediaStore.Files.FileColumns.DURATION)
                projection.add(MediaStore.Files.FileColumns.BUCKET_ID)
                projection.add(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
                projection.add(MediaStore.Files.FileColumns.WIDTH)
                projection.add(MediaStore.Files.FileColumns.HEIGHT)
                // RELATIVE_PATH and IS_FAVORITE are only requested on API 30 (R) and later, so
                // MediaFile.createFromCursor has to cope with those columns being absent on older
                // devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    projection.add(MediaStore.Files.FileColumns.RELATIVE_PATH)
                    projection.add(MediaStore.Files.FileColumns.IS_FAVORITE)
                }
                @Suppress("DEPRECATION")
                projection.add(MediaStore.Files.FileColumns.DATE_MODIFIED)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    projection.add(MediaStore.Files.FileColumns.IS_PENDING)
                }

                // Rows come ordered by bucket id and then display name. Files of one album,
                // including same-named siblings such as a JPG and its RAW, end up adjacent, and
                // setData's two-position neighbour search relies on that order.
                cursor = contentResolver.query(
                    uri,  // table
                    projection.toTypedArray(),  // select
                    getSelection("filter_all"),  // filter
                    getSelectionArgs("filter_all"),  // filter where args
                    MediaStore.Files.FileColumns.BUCKET_ID + " ASC, " + MediaStore.Files.FileColumns.DISPLAY_NAME + " ASC" // order
                )

                if (cursor != null) {
                    @Suppress("UNUSED_VARIABLE")
                    val count = cursor.count

                    // An empty result makes moveToFirst return false, so no rows are read and the
                    // buckets list comes out empty.
                    if (cursor.moveToFirst()) {
                        // Column indexes are looked up once before the loop rather than per row.
                        val nameColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                        val mediaTypeColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)

                        // Go through the cursor
                        do {
                            totalScanned++

                            try {
                                // A null display name skips the row. Inside do-while, continue
                                // jumps to the moveToNext condition, so the row still counts in
                                // totalScanned but not in totalSupported.
                                val fName = cursor.getString(nameColumn) ?: continue
                                val ext = fName.fileExtension().lowercase()
                                var ignore = false

                                // Rows typed as image or video are always kept; only other media
                                // types go through the extension check below.
                                if( cursor.getInt(mediaTypeColumn) == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE || cursor.getInt(mediaTypeColumn) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                                    ignore = false
                                } else {
                                    if( !scanAlsoRAWs ) {
                                        ignore = true
                                    } else {
                                        // Scan for RAWs also
                                        val pattern: String = FileUtil.allAdditionalPhotoAndVideoExtensionsWithoutDot("|", "")
                                        // The pattern is rebuilt for every non-image row and must
                                        // match the whole lowercase extension. With a pattern such
                                        // as "nef|cr3", "nef" is kept but "nef2" or "txt" is
                                        // ignored.
                                        val regex: Regex = Regex(pattern)

                                        if (!regex.matches(ext)) {
                                            ignore = true
                                        }
                                    }
                                }

                                if (!ignore) {
                                    // Counts the row as supported before conversion, so a row for
                                    // which createFromCursor returns null still adds to
                                    // totalSupported while adding no file.
                                    totalSupported++

                                    val liveFile = MediaFile.createFromCursor(cursor)
                                    if (liveFile != null) {
                                        files.add(liveFile)
                                    }
                                }
                            } catch (e: Exception) {
                                // A failing row is logged at debug level and skipped; the loop
                                // continues with the next row.
                                Logger.getLogger(MediaBucket.TAG).debug(
                                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                        e,
                                        "There was an exception reading a media library entry: "
                                    )
                                )
                            }
                        } while (cursor.moveToNext())
                    }
                }
            } catch (e: Exception) {
                // A failure of the query itself, or outside the per-row try, is logged as an
                // error. The files gathered up to that point are still used below.
                Logger.getLogger(MediaBucket.TAG).error(
                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "There was an exception building the media library: "
                    )
                )
            } finally {
                // Runs whether or not the query succeeded, and the cursor is released before the
                // method goes on.
                PhotoSyncApp.closeQuietly(cursor)
            }

        } else {
            // Only standard photos and videos

            try {

                // The non-RAW path: images first, then videos in a separate query. Because of that
                // order, the bucket derivation below picks an image as an album's first file
                // whenever the album has images.
                var projection = arrayListOf<String>()
                    projection.add(MediaStore.Images.Media.DATA)
                    projection.add(MediaStore.Images.Media._ID)
                    projection.add(MediaStore.Images.Media.TITLE)
                    projection.add(MediaStore.Images.Media.SIZE)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        projection.add(MediaStore.MediaColumns.ORIENTATION)
                    }
                    projection.add(MediaStore.Images.Media.MIME_TYPE)
                    projection.add(MediaStore.Images.Media.DATE_ADDED)
                    projection.add(MediaStore.Images.Media.DATE_TAKEN)
                    projection.add(MediaStore.Images.Media.DATE_MODIFIED)
                    projection.add(MediaStore.Images.Media.DISPLAY_NAME)

                    projection.add(MediaStore.Images.Media.BUCKET_ID)
                    projection.add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)

                    projection.add(MediaStore.Images.Media.WIDTH)
                    projection.add(MediaStore.Images.Media.HEIGHT)

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        projection.add(MediaStore.Images.Media.RELATIVE_PATH)
                        projection.add(MediaStore.Images.Media.IS_FAVORITE)
                    }
                    @Suppress("DEPRECATION")
                    projection.add(MediaStore.Images.Media.DATE_MODIFIED)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        projection.add(MediaStore.Images.Media.IS_PENDING)
                    }
                
                // Only the external volume's image table is queried.
                var cursorUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                // Uses the parenthesised selection from getDataSelection. The arguments come from
                // getDataSelectionArgs, which builds them from the same preference list in the
                // same order, so each ? gets its path.
                cursor = contentResolver.query(
                    cursorUri,  // table
                    projection.toTypedArray(),  // select
                    getDataSelection(),  // filter
                    getDataSelectionArgs(),  // filter where args
                    MediaStore.Images.Media.BUCKET_ID + " ASC, " + MediaStore.Images.Media.DISPLAY_NAME + " ASC" // order
                )

                if (cursor != null) {
                    @Suppress("UNUSED_VARIABLE")
                    val count = cursor.count
                    if (cursor.moveToFirst()) {
                        // Go through the cursor
                        do {
                            // Every row counts as supported here because the table holds only
                            // images. No extension filter applies on this path.
                            totalScanned++
                            totalSupported++
                            try {
                                val liveFile = MediaFile.createFromCursor(cursor)
                                if (liveFile != null) {
                                    files.add(liveFile)
                                }
                            } catch (e: java.lang.OutOfMemoryError) {
                                // OutOfMemoryError is an Error, not an Exception, so it needs its
                                // own catch to keep one oversized row from ending the whole scan.
                                Logger.getLogger(MediaBucket.TAG).debug(
                                    PhotoSyncApp.logInfo + PhotoSyncApp.getErrorMessage(
                                        e,
                                        "There was a memory error reading a media library entry: "
                                    )
                                )
                            } catch (e: Exception) {
                                Logger.getLogger(MediaBucket.TAG).debug(
                                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                        e,
                                        "There was an exception reading a media library entry: "
                                    )
                                )
                            }
                        } while (cursor.moveToNext())
                    }
                }
            } catch (e: Exception) {
                Logger.getLogger(MediaBucket.TAG).error(
                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "There was an exception building the media library: "
                    )
                )
            } finally {
                // Closing here matters because the same cursor variable is reassigned by the video
                // query below.
                PhotoSyncApp.closeQuietly(cursor)
            }

            // Add video files
            try {

                // The video projection adds DURATION, which the image projection lacks. The
                // version checks for ORIENTATION, RELATIVE_PATH, IS_FAVORITE and IS_PENDING are
                // the same as for images.
                val projection = java.util.ArrayList<String>()
                    projection.add(MediaStore.Video.Media.DATA)
                    projection.add(MediaStore.Video.Media._ID)
                    projection.add(MediaStore.Video.Media.TITLE)
                    projection.add(MediaStore.Video.Media.SIZE)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        projection.add(MediaStore.MediaColumns.ORIENTATION)
                    }
                    projection.add(MediaStore.Video.Media.MIME_TYPE)
                    projection.add(MediaStore.Video.Media.DATE_ADDED)
                    projection.add(MediaStore.Video.Media.DATE_TAKEN)
                    projection.add(MediaStore.Video.Media.DATE_MODIFIED)
                    projection.add(MediaStore.Video.Media.DISPLAY_NAME)
                    projection.add(MediaStore.Video.Media.DURATION)
                    projection.add(MediaStore.Video.Media.BUCKET_ID)
                    projection.add(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)

                    projection.add(MediaStore.Video.Media.WIDTH)
                    projection.add(MediaStore.Video.Media.HEIGHT)

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        projection.add(MediaStore.Video.Media.RELATIVE_PATH)
                        projection.add(MediaStore.Video.Media.IS_FAVORITE)
                    }
                    @Suppress("DEPRECATION")
                    projection.add(MediaStore.Video.Media.DATE_MODIFIED)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        projection.add(MediaStore.Video.Media.IS_PENDING)
                    }


                // Include or exclude the configured folders
                val selection = getDataSelection()
                // Run query
                val uriExternal: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

                // Video rows are appended after all image rows, each block ordered by bucket id
                // and then display name.
                cursor = contentResolver.query(
                    uriExternal, projection.toTypedArray(), selection, getDataSelectionArgs(),
                    MediaStore.Video.Media.BUCKET_ID + " ASC, " + MediaStore.Video.Media.DISPLAY_NAME + " ASC"
                )

                if (cursor != null) {
                    @Suppress("UNUSED_VARIABLE")
                    val count = cursor.count
                    if (cursor.moveToFirst()) {
                        // Go through the cursor
                        do {
                            totalScanned++
                            totalSupported++
                            try {
                                val liveFile = MediaFile.createFromCursor(cursor)
                                if (liveFile != null) {
                                    files.add(liveFile)
                                }
                            } catch (e: java.lang.Exception) {
                                Logger.getLogger(MediaBucket.TAG).debug(
                                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                                        e,
                                        "There was an exception reading a media library entry: "
                                    )
                                )
                            }
                        } while (cursor.moveToNext())
                    }
                }
            } catch (e: java.lang.Exception) {
                Logger.getLogger(MediaBucket.TAG).error(
                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "There was an exception building the media library: "
                    )
                )
            } finally {
                PhotoSyncApp.closeQuietly(cursor)
            }
        }

        // Elapsed time is measured in milliseconds and logged as seconds with one decimal. For
        // example, 1530 ms prints as 1.5 s, and a run of 0 ms logs nothing.
        val after = Date()
        val elapsed_time = after.time - before.time
        if (elapsed_time > 0) {
            Logger.getLogger(MediaBucket.TAG).debug(
                PhotoSyncApp.logInfo + String.format(
                    "Reading Media Store. Scanning time = %1\$.1f s",
                    elapsed_time * 1.0f / 1000
                )
            )
        }
        Logger.getLogger(MediaBucket.TAG).debug(
            PhotoSyncApp.logInfo + "Found a total of " + totalSupported +
                    " media files out of " + totalScanned + " files total"
        )

        // distinctBy keeps the first file seen for each bucketId in list order. Each such file
        // becomes a type-0 album named after its bucketDisplayName and is passed to the
        // MediaBucket as its fourth argument.
        val buckets = ArrayList<MediaBucket>()

        val sorted = files.distinctBy { it.bucketId }

        for (mFile in sorted) {
            buckets.add(MediaBucket(mFile.bucketDisplayName, mFile.bucketId, 0, mFile))
        }
        // Albums are created from every scanned file here; hidden-album removal and sorting happen
        // later in setData.
        scanResult.onMediaStoreScanned(files, buckets)
    }

    /**
     * With no folders in pref_key_excluded_folders the result has no clauses. In "include" mode,
     * the default, two folders give "(_data LIKE ?) OR (_data LIKE ?)"; otherwise they give NOT
     * LIKE clauses joined by AND. The clause count must equal the argument count from
     * getSelectionArgs.
     */
    private fun getSelection(filter: String): String {
        var selection = ""
        val excludedFolders = PhotoSyncPrefs.getArrayListPreference("pref_key_excluded_folders")
        if (excludedFolders.size > 0) {
            val includePathsValue = "include" == PhotoSyncPrefs.getStringPreference("pref_key_showhide_foldertype", "include")
            if (includePathsValue) {
                // Included folders, so add LIKE clauses as a series of "OR" statements
                for (i in excludedFolders.indices) {
                    selection += "(" + MediaStore.Images.ImageColumns.DATA + " LIKE ?)"
                    if (i < excludedFolders.size - 1) {
                        selection += " OR "
                    }
                }
            } else {
                // Excluded folders, so add NOT LIKE clauses as a series of "AND" statements
                for (i in excludedFolders.indices) {
                    selection += "(" + MediaStore.Images.ImageColumns.DATA + " NOT LIKE ?)"
                    if (i < excludedFolders.size - 1) {
                        selection += " AND "
                    }
                }
            }
        }
        return selection
    }

    /**
     * One argument per configured folder, wrapped in % for a substring match anywhere in the path.
     * For example, "/Pictures/Work" becomes "%/Pictures/Work%". The order is the same as the
     * clauses in getSelection.
     */
    private fun getSelectionArgs(filter: String): Array<String?> {
        val args = ArrayList<String?>()
        val excludedFolders = PhotoSyncPrefs.getArrayListPreference("pref_key_excluded_folders")
        if (excludedFolders.size > 0) {
            for (path in excludedFolders) {
                args.add("%$path%")
            }
        }
        return args.toTypedArray<String?>()
    }

    /**
     * Same clauses as getSelection, but the whole OR or AND chain is wrapped in one more pair of
     * parentheses.
     */
    private fun getDataSelection(): String {
        var selection = ""
        val excludedFolders = PhotoSyncPrefs.getArrayListPreference("pref_key_excluded_folders")
        if (excludedFolders.size > 0) {
            val includePathsValue = "include" == PhotoSyncPrefs.getStringPreference("pref_key_showhide_foldertype", "include")
            if (includePathsValue) {
                // Included folders, so add LIKE clauses as a series of "OR" statements
                for (i in excludedFolders.indices) {
                    selection += "(" + MediaStore.Images.ImageColumns.DATA + " LIKE ?)"
                    if (i < excludedFolders.size - 1) {
                        selection += " OR "
                    }
                }
                selection = "($selection)"
            } else {
                // Excluded folders, so add NOT LIKE clauses as a series of "AND" statements
                for (i in excludedFolders.indices) {
                    selection += "(" + MediaStore.Images.ImageColumns.DATA + " NOT LIKE ?)"
                    if (i < excludedFolders.size - 1) {
                        selection += " AND "
                    }
                }
                selection = "($selection)"
            }
        }
        return selection
    }

    /**
     * Produces the same argument list as getSelectionArgs; both read pref_key_excluded_folders in
     * the same order.
     */
    private fun getDataSelectionArgs(): Array<String?> {
        val args = ArrayList<String?>()
        val excludedFolders = PhotoSyncPrefs.getArrayListPreference("pref_key_excluded_folders")
        if (excludedFolders.size > 0) {
            for (path in excludedFolders) {
                args.add("%$path%")
            }
        }
        return args.toTypedArray<String?>()
    }

    /**
     * Applies a scan result to the shared state. It mutates the passed data list, publishes fresh
     * copies for readers, and finally precomputes filteredAndSorted. refresh calls it while
     * holding the object's monitor.
     */
    fun setData(
        data: ArrayList<MediaFile>,
        buckets: ArrayList<MediaBucket>
    ) {
        // Invalidates the one-entry cache from getMediaForBucket, so the next read rebuilds it.
        mediaForBucketBucket = null
        mediaForBucketFilter = -1
        mediaForBucketSort = -1

        val scanAlsoRAWs = PhotoSyncPrefs.hasRAWSupport()
        // When this is on, JPG and XMP files next to a RAW of the same base name are folded into
        // that RAW as assets and dropped from the top-level list.
        val showOnlyJpgOrRAW = PhotoSyncPrefs.hasRAWJPGAssetSupport()
        var before = Date()
        // From here until it is cleared near the end, getFirstObjectInBucket returns null.
        setting_data = true

        // Hidden albums come from a JSON preference, and an absent value is read as an empty JSON
        // array. contains is checked against file bucketIds and bucket identifiers.
        val hidden = HiddenAlbums.fromJSON(PhotoSyncPrefs.getStringPreference("pref_key_hidden_albums", "[]"))

        val toRemove = ArrayList<MediaFile>()

        if (showOnlyJpgOrRAW) {
            // In this mode of operation we are removing all JPGs (and XMPs) that have a RAW sibling and add them as assets to the RAW file
            // Example: ColdWinter.JPG and ColdWinter.NEF of ColdWinter2.JPG and ColdWinter2.CR3
            var listIndex = 0
            // listIndex advances in step with index, so the search window below is centred on the
            // current RAW file's own position.
            data.forEachIndexed { index, it ->
                if (it.isRAW()) {
                    val filename = it.filename.getBasename()
                    // The window spans up to two entries on each side, clamped to the list bounds.
                    // For a RAW at index 0 in a list of 3 entries it covers indexes 0 to 2; at
                    // index 5 in a list of 100 it covers 3 to 7.
                    var startIndex = listIndex-2
                    if (startIndex < 0) {
                        startIndex = 0
                    }
                    var endIndex = listIndex+2
                    if (endIndex >= data.size) {
                        endIndex = data.size - 1
                    }

                    // Neighbours within two positions, both ends included
                    val filesToCheck: List<MediaFile> = data.subList(startIndex, endIndex + 1)

                    // The RAW file itself lies inside its window, and base-name equality alone
                    // does not exclude it. The JPG/XMP check below keeps non-sibling matches from
                    // being attached.
                    for (f in filesToCheck) {
                        val filenameToCompareWith = f.filename.getBasename()

                        // Besides equal base names, a neighbour also counts when replacing
                        // "RAW-01.COVER" or "RAW-01.MP.COVER" in its base name yields the RAW's
                        // base name. For example, a neighbour "PXL.RAW-01.COVER" pairs with a RAW
                        // named "PXL.RAW-02.ORIGINAL".
                        if( filename.equals(filenameToCompareWith)
                            || filename.equals(filenameToCompareWith.replace("RAW-01.COVER", "RAW-02.ORIGINAL"))
                            || filename.equals(filenameToCompareWith.replace("RAW-01.MP.COVER", "RAW-02.ORIGINAL")) ) {
                            // Siblings must also share the album, so same-named files in different
                            // folders are not paired.
                            if (f.bucketId == it.bucketId) {
                                // Found a match!

                                if( f.isJPG() || f.isXMP() ) {
                                    // The sibling stays reachable through the RAW's assets, which
                                    // getMediaFileWithIdOrUri searches. Duplicates in toRemove do
                                    // no harm, because removeAll drops every matching entry.
                                    it.addAsset(f)
                                    toRemove.add(f)
                                }
                            }
                        }
                    }
                }

                // Hidden-album removal is done in the same pass, after pairing, so a RAW in a
                // hidden album can still absorb its siblings before both are dropped.
                val hideFolderId = it.bucketId
                if (hidden.contains(hideFolderId)) {
                    toRemove.add(it)
                }
                listIndex++
            }

        } else {
            // Without RAW+JPG asset mode, the only removal is of files in hidden albums.
            data.forEachIndexed { _, it ->
                val hideFolderId = it.bucketId
                if (hidden.contains(hideFolderId)) {
                    toRemove.add(it)
                }
            }
        }

        var after = Date()
        var elapsed_time = after.time - before.time
        Logger.getLogger(TAG).debug(
            PhotoSyncApp.logInfo + String.format(
                "Setting Media Store data to build PhotoSync library. Removing hidden albums and combining RAW+JPG photos = %1\$.1f s",
                elapsed_time * 1.0f / 1000
            )
        )

        before = Date()

        // All removals happen after both loops, so the indexes and subList windows used during
        // pairing always refer to the unmodified list.
        data.removeAll(toRemove)
        // Assigns a new CopyOnWriteArrayList rather than editing the old one, so a concurrent
        // reader of the previous allMedia keeps a complete list.
        allMedia = CopyOnWriteArrayList(data)
        // Cleared again after the swap, because a reader between the first reset and this line
        // could have cached a list built from the old allMedia.
        mediaForBucketBucket = null
        mediaForBucketFilter = -1
        mediaForBucketSort = -1

        // Sent marks are rebuilt from scratch on every load. Each media file not flagged new is
        // marked sent under its MediaStore id as a string.
        PhotoSyncApp.clearSent()
        for (file in allMedia) {
            if( file.isMedia && !file.isNew ) {
                PhotoSyncApp.setSentObject(file.mediaStoreId.toString(), true)
            }
        }

        // Hidden albums are filtered by identifier. The sort uses displayName's natural String
        // order, which is case-sensitive, so "Zoo" sorts before "apple".
        allMediaBuckets = CopyOnWriteArrayList(buckets.filter { !hidden.contains(it.identifier) } )
        if( allMediaBuckets.size > 1 ) {
            allMediaBuckets.sortBy { it.displayName }
        }
        // Keeps the hidden albums too, sorted the same way, for views that have to list or unhide
        // them.
        allMediaBucketsIncludingHidden = CopyOnWriteArrayList(buckets)
        if( allMediaBucketsIncludingHidden.size > 1 ) {
            allMediaBucketsIncludingHidden.sortBy { it.displayName }
        }

        after = Date()
        elapsed_time = after.time - before.time
        Logger.getLogger(TAG).debug(PhotoSyncApp.logInfo + String.format("Setting Media Store data to build PhotoSync library. Sorting all albums by name = %1\$.1f s", elapsed_time * 1.0f / 1000))

        // Skipped when no album is visible, so the startup album is applied on the first load that
        // yields at least one visible album.
        if( allMediaBuckets.size > 0 ) {
            if( !startupAlbumSet ) {
                startupAlbumSet = true

                // The chosen album's identifier and display name become the app-wide active album.
                val album = PhotoSyncPrefs.getOpenAfterStartupAlbum()
                PhotoSyncApp.activeAlbumID = album.identifier
                PhotoSyncApp.activeAlbumName = album.displayName

            }
        }


        neverLoaded = false

        setting_data = false
        // Built from allMedia with a null bucket, so no type filter, no view filter and no moment
        // headers are applied: it is all files in the current sort order, with a FilterSection at
        // index 0. getFirstObjectInBucket reads only this list.
        filteredAndSorted = filterAndSortList(allMedia,null,false)

        // Epoch milliseconds of the last completed setData.
        updated = Date().time
    }

    fun isEmpty(): Boolean {
        return allMedia.isEmpty()
    }

    /**
     * Counts consecutive ConcurrentModificationExceptions in bucketWithName; any normal return
     * resets it to 0.
     */
    private var concurrentModificationErrorCount = 0

    /**
     * The first displayName match wins, searched in special, then smart, then visible albums. A
     * user album named like a smart album therefore resolves to the smart bucket. The lock is
     * reentrant, so the retry recursion inside it does not deadlock.
     */
    fun bucketWithName(bucket_name: String?): MediaBucket? {
        if (bucket_name == null) {
            return null
        }
        synchronized(this) {
            try {
                for (bucket in specialBuckets) {
                    if (bucket.displayName == bucket_name) {
                        concurrentModificationErrorCount = 0
                        return bucket
                    }
                }
                for (bucket in smartBuckets) {
                    if (bucket.displayName == bucket_name) {
                        concurrentModificationErrorCount = 0
                        return bucket
                    }
                }
                for (bucket in allMediaBuckets) {
                    if (bucket.displayName == bucket_name) {
                        concurrentModificationErrorCount = 0
                        return bucket
                    }
                }
            } catch (e: ConcurrentModificationException) {
                // Tracing from 0, each exception increments the count and retries while it stays
                // below 5. The fifth consecutive exception resets it and returns null, giving five
                // attempts in all.
                concurrentModificationErrorCount++
                if (concurrentModificationErrorCount < 5) {
                    return bucketWithName(bucket_name)
                } else {
                    concurrentModificationErrorCount = 0
                    return null
                }
            }
            concurrentModificationErrorCount = 0
            return null
        }
    }

    fun bucketWithNameInDefaultStorageLocation(bucket_name: String?): MediaBucket? {
        if (bucket_name == null) {
            return null
        }
        var baseFolder = PhotoSyncPrefs.getStorageDirectory()
        if (baseFolder!!.startsWith("content://")) {
            baseFolder = PhotoSyncPrefs.getExternalStorageDirectoryForDisplay()
        }
        for (bucket in allMediaBuckets) {
            if (bucket.displayName == bucket_name && bucket.bucketPath!!.contains(baseFolder!!)) {
                return bucket
            }
        }
        return null
    }

    /**
     * Built from visible albums only, so hidden albums are never offered as writeable targets.
     */
    fun getAllWriteableMediaBuckets(): ArrayList<MediaBucket> {
        return ArrayList<MediaBucket>(allMediaBuckets.filter { bucket -> !bucket.isReadOnly() })
    }

    /**
     * Linear search of the current top-level files. Assets folded into a RAW are not searched, so
     * their paths return null.
     */
    fun getMediaFileWithPath(path: String): MediaFile? {
        return allMedia.find { it -> it.filePath == path }
    }

    fun getMediaFileWithId(id: Long): MediaFile? {
        return allMedia.find { it -> it.mediaStoreId == id }
    }

    /**
     * A numeric string is matched against top-level files and against each file's assets. When an
     * asset id matches, the parent is returned, so a JPG folded into a RAW resolves to the RAW.
     * Any other string, such as a content URI, falls through to the NumberFormatException branch.
     */
    fun getMediaFileWithIdOrUri(id: String): MediaFile? {
        var mediaFile: MediaFile? = null
        try {
            val idLong: Long = id.toLong()
            
            for (media in allMedia) {
                var found = false
                
                for (m in media.assets) {
                    if (m.mediaStoreId == idLong) {
                        found = true
                    }
                }
                
                if( media.mediaStoreId == idLong || found) {
                    return media
                }
            }
            return null
        } catch (e: NumberFormatException) {
            // Not a valid ID, so treat it as a URI
            try {
                // Builds a MediaFile straight from the URI, outside the library. A
                // SecurityException is logged and null is returned.
                val uri: Uri = Uri.parse(id)
                mediaFile = MediaFile.createFromUri(uri)
            } catch (e: SecurityException) {
                Logger.getLogger(TAG).error(
                    PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                        e,
                        "Error generating media file from URI: "
                    )
                )
            }
            return mediaFile
        }
    }

    /**
     * Exact string equality on bucketPath over visible albums only.
     */
    fun getBucketWithBucketPath(bucket_path: String): MediaBucket? {
        return allMediaBuckets.find { it -> it.bucketPath == bucket_path }
    }

    /**
     * The id "new" or an unknown id yields a fresh type-0 bucket with identifier "new". That
     * bucket is not added to any list, so later lookups by id will not find it.
     */
    fun bucketWithIdAndName(bucket_id: String, bucket_name: String): MediaBucket {
        if (bucket_id != "new") {
            val bucket = getBucketWithId(bucket_id)
            if (bucket != null) {
                return bucket
            }
        }
        return MediaBucket(bucket_name, "new", 0)
    }

    /**
     * The special ids return their lazily built singletons. Any other id is searched among visible
     * albums only, so a hidden album's id returns null.
     */
    fun getBucketWithId(bucket_id: String?): MediaBucket? {
        if (bucket_id == null) {
            return null
        }

        // mediaBucketAll is checked first, then the smart buckets; an album whose MediaStore
        // bucket id equals one of these strings would be shadowed by them.
        if (bucket_id == BUCKET_ID_ALL) return mediaBucketAll
        if (bucket_id == BUCKET_ID_MOMENTS) return moments
        if (bucket_id == BUCKET_ID_VIDEOS) return videos
        if (bucket_id == BUCKET_ID_RAWS) return rawPhotos
        if (bucket_id == BUCKET_ID_FAVORITES) return favoritePhotos
        if (bucket_id == BUCKET_ID_NEW) return newPhotos
        if (bucket_id == BUCKET_ID_NONE) return none
        if (bucket_id == BUCKET_ID_SYNCED) return syncedPhotos
        return allMediaBuckets.find { it -> it.identifier == bucket_id }
    }

    /**
     * Applies ViewFilterPredicate before any type filter, then narrows type-0 albums to their own
     * bucketId. A type-0 bucket with a null identifier is not narrowed. Other types are narrowed
     * later inside filterAndSortList.
     */
    private fun filterAndSort(allData: List<MediaFile>, byBucket: MediaBucket?, addMoments: Boolean): ArrayList<MediaFile> {
        // the view filter (photos, videos, RAW, ...) applies to what an album shows
        val data = allData.filter { ViewFilterPredicate(byBucket).apply(it) }
        // Regular albums are first narrowed down to their own files
        if (byBucket != null) {
            when (byBucket.bucketType) {
                0 -> {
                    val bucketIdentifier = byBucket.identifier
                    if (bucketIdentifier != null) {
                        return filterAndSortList(filterByBucketIdentifier(data, bucketIdentifier), byBucket, addMoments)
                    }
                    return filterAndSortList(data, byBucket, addMoments)
                }
                else -> return filterAndSortList(data, byBucket, addMoments)
            }
        }
        return filterAndSortList(data, byBucket, addMoments)
    }

    private fun filterByBucketIdentifier(data: List<MediaFile>, identifier: String): List<MediaFile> {
        return data.filter { it.bucketId == identifier }
    }

    /**
     * Filters by bucket type, sorts, optionally inserts moment headers, and prepends a
     * FilterSection. The returned list is new on every call.
     */
    private fun filterAndSortList(data: List<MediaFile>, byBucket: MediaBucket?, addMoments: Boolean): ArrayList<MediaFile> {
        // Collections2.filter returns a lazy view, which is copied into an ArrayList at once so
        // the sort works on a real list.
        val filtered = Collections2.filter(data, object : Predicate<MediaFile> {
            override fun apply(input: MediaFile?): Boolean {
                if (input == null) {
                    return false
                }
                // Type 5 keeps videos, 6 RAW, 11 favorites, 7 new and 8 non-new files. Any other
                // type, including 0, 2, 4, 9 and a null bucket, keeps everything.
                return when (byBucket?.bucketType) {
                    5 -> input.isVideo()
                    6 -> input.isRAW()
                    11 -> input.isFavorite
                    7 -> input.isNew
                    8 -> !input.isNew
                    else -> true
                }
            }
        })
        var list: ArrayList<MediaFile> = ArrayList(filtered)

        // Moments use compareMoments and everything else uses compare. Both read the sort order
        // preference on every comparison.
        val comparator = Comparator<MediaFile> { f1, f2 ->
            if (byBucket != null && byBucket.bucketType == 4) {
                compareMoments(f1, f2)
            } else {
                compare(f1, f2)
            }
        }

        // If the sort throws IllegalArgumentException, it is logged and the list is used in
        // whatever order the sort left it.
        try {
            Collections.sort(list, comparator)
        } catch (e: IllegalArgumentException) {
            Logger.getLogger(TAG).error(
                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                    e,
                    "Could not sort media store: "
                )
            )
        }
        
        // For the moments view, insert a section header whenever the date changes
        if (byBucket != null && byBucket.bucketType == 4 && addMoments) {
            // Built only for type 4 with addMoments true, so filteredAndSorted, which passes false
            // and a null bucket, never contains headers.
            val sortedWithDate: ArrayList<MediaFile> = ArrayList()
            val iter = list.iterator()
            var prev: MediaFile? = null
            // yyyyMMdd for subtype 1 and yyyy for subtype 3; every other subtype uses yyyyMM. The
            // formatter uses the default locale and time zone.
            val formatter =
                SimpleDateFormat(if ((byBucket.bucketSubtype == 1)) "yyyyMMdd" else if ((byBucket.bucketSubtype == 3)) "yyyy" else "yyyyMM")

            while (iter.hasNext()) {
                val mFile = iter.next()

                // With subtype 0 no headers are added and the files pass through unchanged.
                if (byBucket.bucketSubtype != 0) {
                    if (prev == null) {
                        sortedWithDate.add(MomentsSection(mFile))
                    } else {
                        // A header goes before the first file and before each file whose formatted
                        // date differs from the previous file's. With yyyyMM, a March file
                        // followed by an April file of the same year gives "…03" and "…04", so a
                        // MomentsSection is inserted between them.
                        val prevDate = formatter.format(prev.taken)
                        val nowDate = formatter.format(mFile.taken)
                        if (prevDate != nowDate) {
                            sortedWithDate.add(MomentsSection(mFile))
                        }
                    }
                }
                sortedWithDate.add(mFile)
                prev = mFile
            }
            list = sortedWithDate
        }
        // Every returned list starts with a FilterSection, so real entries begin at index 1.
        // Positions from getObjectAtPosition and the getPosition methods count this entry and any
        // moment headers.
        list.add(0, FilterSection())

        return list
    }

    /**
     * The uncached builder; it always requests moment headers.
     */
    private fun getMediaForBucket(mediaBucket: MediaBucket?, addMoments: Boolean): ArrayList<MediaFile> {
        return filterAndSort(allMedia, mediaBucket, addMoments)
    }

    /**
     * Key and value of a one-entry cache. The key is the bucket plus the view filter and sort
     * order in effect when the list was built.
     */
    private var mediaForBucketBucket: MediaBucket? = null
    private var mediaForBucketFilter: Int = -1
    private var mediaForBucketSort: Int = -1
    private var mediaForBucketList: ArrayList<MediaFile>? = null

    /**
     * Returns the cached instance itself, so a caller that modifies the result changes what later
     * callers receive until the key changes or setData resets it. A null bucket gets a new empty
     * list and leaves the cache untouched.
     */
    fun getMediaForBucket(bucket: MediaBucket?): ArrayList<MediaFile> {
        if (bucket != null) {
            // Comparing the filter and sort order too means a preference change rebuilds the list
            // even for the same bucket.
            if( bucket == mediaForBucketBucket && mediaForBucketFilter == PhotoSyncPrefs.getViewFilter() && mediaForBucketSort == PhotoSyncPrefs.getSortOrder() ) {
                return mediaForBucketList ?: ArrayList()
            }
            mediaForBucketBucket = bucket
            mediaForBucketFilter = PhotoSyncPrefs.getViewFilter()
            mediaForBucketSort = PhotoSyncPrefs.getSortOrder()
            mediaForBucketList =  getMediaForBucket(bucket, true)
            return mediaForBucketList ?: ArrayList()
        }
        return ArrayList()
    }

    /**
     * Reorders allMedia in place using the current sort order preference. It does not clear the
     * per-bucket cache or filteredAndSorted.
     */
    fun sortMedia() {
        Collections.sort(
            allMedia,
            Comparator { f1, f2 ->
                compare(
                    f1!!,
                    f2!!
                )
            })
    }

    /**
     * Reads only filteredAndSorted, so the result ignores the view filter and follows the sort
     * order in effect at the last setData. It returns null before the first load, while setData
     * runs, or when the list is empty.
     */
    fun getFirstObjectInBucket(mediaBucket: MediaBucket?): MediaFile? {
        if (setting_data) {
            return null
        }
        if (mediaBucket == null) {
            return null
        }
        val filteredList = filteredAndSorted
        if (filteredList == null || filteredList.size <= 0) {
            return null
        }
        // Types 5, 6 and 11 take the first matching entry without an isMedia check. Types 7, 8 and
        // the default branch, which covers 2 and 4, require isMedia. Type 0 matches on bucketId
        // alone.
        when (mediaBucket.bucketType) {
            5 -> return filteredList.firstOrNull { it.isVideo() }

            6 -> return filteredList.firstOrNull { it.isRAW() }
            
            11 -> return filteredList.firstOrNull { it.isFavorite }

            7 -> return filteredList.firstOrNull { it.isNew && it.isMedia }

            8 -> return filteredList.firstOrNull { !it.isNew && it.isMedia }

            0 -> return filteredList.firstOrNull { it.bucketId == mediaBucket.identifier }

            else -> return filteredList.firstOrNull {it.isMedia } 
        }
    }

    /**
     * position indexes the same cached list the views use, with the FilterSection at 0 and moment
     * headers in between. Negative or too-large positions throw IndexOutOfBoundsException, which
     * is logged, and null is returned.
     */
    fun getObjectAtPosition(bucket: MediaBucket?, position: Int): MediaFile? {
        if (bucket == null) {
            return null
        }
        val filteredList = getMediaForBucket(bucket)
        try {
            return filteredList[position]
        } catch (e: IndexOutOfBoundsException) {
            Log.e(TAG, "Error getting MediaFile at position $position")
        }
        return null
    }

    /**
     * Returns the index in that same list, so an id found right after the FilterSection gives 1. A
     * null bucket or an id that is not found gives -1.
     */
    fun getPositionOfObjectWithId(bucket: MediaBucket?, id: Long): Int {
        val filteredList = getMediaForBucket(bucket)

        var counter = 0
        for (file in filteredList) {
            if (file.mediaStoreId == id) {
                return counter
            }
            counter++
        }

        return -1
    }

    /**
     * Same as getPositionOfObjectWithId but matched on exact filePath, returning -1 if no entry
     * matches.
     */
    fun getPositionOfExternalObjectWithFilePath(bucket: MediaBucket?, path: String): Int {
        val filteredList = getMediaForBucket(bucket)

        var counter = 0
        for (file in filteredList) {
            if (file.filePath == path) {
                return counter
            }
            counter++
        }

        return -1
    }

    /**
     * Counts only entries with isMedia, so FilterSection and MomentsSection entries only count if
     * they report isMedia.
     */
    private fun calculateSize(data: Collection<MediaFile>): Int {
        if( data.isEmpty() ) { return 0 }
        var count = 0
        for (mediaFile in data) {
            if (mediaFile.isMedia) {
                count++
            }
        }
        return count
    }

    /**
     * The filtered count uses the cached view list. The unfiltered count scans allMedia by type,
     * where types 2 and 4 count every media file. Types not listed, including 0 and 9, fall
     * through to matching bucketId against the bucket's identifier.
     */
    fun sizeOfBucket(bucket: MediaBucket?, filtered: Boolean): Int {
        if (bucket == null) {
            return 0
        }
        if (filtered) {
            // Calls getMediaForBucket and so refreshes the one-entry cache as a side effect,
            // replacing whatever list another view had cached.
            val filteredList = getMediaForBucket(bucket)
            if (bucket.bucketType == 4) {
                return filteredList.count { it.isMedia }
            } else {
                return calculateSize(filteredList)
            }
        } else {

            if (bucket.bucketType == 2) {
                return allMedia.count { it.isMedia }
            }
            if (bucket.bucketType == 4) {
                return allMedia.count { it.isMedia }
            }
            if (bucket.bucketType == 5) {
                return allMedia.count { it.isMedia && it.isVideo() }
            }
            if (bucket.bucketType == 6) {
                return allMedia.count { it.isMedia && it.isRAW() }
            }
            if (bucket.bucketType == 11) {
                return allMedia.count { it.isMedia && it.isFavorite }
            }
            if (bucket.bucketType == 7) {
                return allMedia.count { it.isMedia && it.isNew }
            }
            if (bucket.bucketType == 8) {
                return allMedia.count { it.isMedia && !it.isNew }
            }

            return allMedia.count { it.bucketId == bucket.identifier && it.isMedia }
        }
    }

    /**
     * For any bucket type other than 0 the album condition passes for every file. A videos or
     * favorites bucket therefore gets the photo count of the whole library.
     */
    fun photoSizeOfBucket(mediaBucket: MediaBucket?): Int {
        if (mediaBucket != null) {
            return Iterables.size(Iterables.filter(allMedia, object : Predicate<MediaFile> {
                override fun apply(input: MediaFile?): Boolean {
                    // A photo here is any media file that is not a video, so RAW files are counted
                    // as photos.
                    return input != null && input.isMedia && !input.isVideo() &&
                            (mediaBucket.bucketType != 0 || input.bucketId == mediaBucket.identifier)
                }
            }))
        }
        return 0
    }

    /**
     * Counts videos without an isMedia check. As with photos, any non-zero bucket type counts
     * across the whole library.
     */
    fun videoSizeOfBucket(bucket: MediaBucket?): Int {
        if (bucket == null) {
            return 0
        }

        return Iterables.size(Iterables.filter(allMedia, object : Predicate<MediaFile> {
            override fun apply(input: MediaFile?): Boolean {
                return input != null && input.isVideo() &&
                        (bucket.bucketType != 0 || input.bucketId == bucket.identifier)
            }
        }))
    }

    /**
     * Same pattern for RAW files: per album for type 0, library-wide for every other type.
     */
    fun rawSizeOfBucket(bucket: MediaBucket?): Int {
        if (bucket == null) {
            return 0
        }

        return Iterables.size(Iterables.filter(allMedia, object : Predicate<MediaFile> {
            override fun apply(input: MediaFile?): Boolean {
                return input != null && input.isRAW() &&
                        (bucket.bucketType != 0 || input.bucketId == bucket.identifier)
            }
        }))
    }

    /**
     * Sort order 3 gives oldest taken first; every other value gives newest first. Ties on taken
     * time fall back to a case-insensitive displayName comparison when both names are present.
     */
    fun compareMoments(f1: MediaFile, f2: MediaFile): Int {
        val sortType: Int = PhotoSyncPrefs.getSortOrder()
        var result = 0
        try {
            result = if (sortType == 3) {
                f1.taken.compareTo(f2.taken)
            } else {
                f2.taken.compareTo(f1.taken)
            }
            if (result == 0 && (f1.displayName != null) && (f2.displayName != null)) {
                @Suppress("PrivatePropertyName")
                val f1_fn: String = f1.displayName!!
                @Suppress("PrivatePropertyName")
                val f2_fn: String = f2.displayName!!
                result = f1_fn.compareTo(f2_fn, true)
            }
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG).error(
                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                    e,
                    "Error comparing files: "
                )
            )
        }
        return result
    }

    /**
     * The sort order preference is read on every call. Unknown codes return 0, and because
     * Collections.sort is stable they keep the current order.
     */
    fun compare(f1: MediaFile, f2: MediaFile): Int {
        var result = 0
        try {
            val sortType = PhotoSyncPrefs.getSortOrder()
            // Codes 3 and 4 sort by taken ascending and descending. Both break ties by
            // case-insensitive displayName, but only when both names are non-null.
            if (sortType == 3) {
                result = f1.taken.compareTo(f2.taken)

                if (result == 0 && (f1.displayName != null) && (f2.displayName != null)) {
                    @Suppress("PrivatePropertyName")
                    val f1_fn: String = f1.displayName!!
                    @Suppress("PrivatePropertyName")
                    val f2_fn: String = f2.displayName!!
                    result = f1_fn.compareTo(f2_fn, true)
                }
            } else if (sortType == 4) {
                result = f2.taken.compareTo(f1.taken)

                if (result == 0 && (f1.displayName != null) && (f2.displayName != null)) {
                    @Suppress("PrivatePropertyName")
                    val f1_fn: String = f1.displayName!!
                    @Suppress("PrivatePropertyName")
                    val f2_fn: String = f2.displayName!!
                    result = f1_fn.compareTo(f2_fn, true)
                }
            } else if (sortType == 1) {
                // Code 1 sorts by date added, newest first, and code 2 below is the ascending
                // form; both use the same displayName tiebreak.
                result = f2.added.compareTo(f1.added)
                if (result == 0 && (f1.displayName != null) && (f2.displayName != null)) {
                    @Suppress("PrivatePropertyName")
                    val f1_fn: String = f1.displayName!!
                    @Suppress("PrivatePropertyName")
                    val f2_fn: String = f2.displayName!!
                    result = f1_fn.compareTo(f2_fn, true)
                }
            } else if (sortType == 2) {
                result = f1.added.compareTo(f2.added)
                if (result == 0 && (f1.displayName != null) && (f2.displayName != null)) {
                    @Suppress("PrivatePropertyName")
                    val f1_fn: String = f1.displayName!!
                    @Suppress("PrivatePropertyName")
                    val f2_fn: String = f2.displayName!!
                    result = f1_fn.compareTo(f2_fn, true)
                }
            } else if (sortType == 11) {
                // Code 11 sorts by modification time, newest first, and code 12 is the ascending
                // form.
                result = f2.modified.compareTo(f1.modified)
                if (result == 0 && (f1.displayName != null) && (f2.displayName != null)) {
                    @Suppress("PrivatePropertyName")
                    val f1_fn: String = f1.displayName!!
                    @Suppress("PrivatePropertyName")
                    val f2_fn: String = f2.displayName!!
                    result = f1_fn.compareTo(f2_fn, true)
                }
            } else if (sortType == 12) {
                result = f1.modified.compareTo(f2.modified)
                if (result == 0 && (f1.displayName != null) && (f2.displayName != null)) {
                    @Suppress("PrivatePropertyName")
                    val f1_fn: String = f1.displayName!!
                    @Suppress("PrivatePropertyName")
                    val f2_fn: String = f2.displayName!!
                    result = f1_fn.compareTo(f2_fn, true)
                }
            } else if (sortType == 5) {
                // Code 5 sorts by name, case-insensitive, A to Z. If either name is null the pair
                // compares equal.
                if ((f1.displayName != null) && (f2.displayName != null)) {
                    @Suppress("PrivatePropertyName")
                    val f1_fn: String = f1.displayName!!
                    @Suppress("PrivatePropertyName")
                    val f2_fn: String = f2.displayName!!
                    result = f1_fn.compareTo(f2_fn, true)
                }
            } else if (sortType == 6) {
                if ((f1.displayName != null) && (f2.displayName != null)) {
                    @Suppress("PrivatePropertyName") val f2_fn: String = f2.displayName!!
                    @Suppress("PrivatePropertyName") val f1_fn: String = f1.displayName!!
                    // Code 6 reverses code 5 by swapping the operands rather than negating the
                    // result.
                    result = f2_fn.compareTo(f1_fn, true)
                }
            } else if (sortType == 9) {
                // Codes 9 and 10 sort by size, smallest and largest first respectively. Equal
                // sizes compare 0 with no name tiebreak, so they keep their existing order.
                result = if ((f1.size > f2.size)) {
                    1
                } else if ((f1.size < f2.size)) {
                    -1
                } else {
                    0
                }
            } else if (sortType == 10) {
                result = if ((f1.size < f2.size)) {
                    1
                } else if ((f1.size > f2.size)) {
                    -1
                } else {
                    0
                }
            } else if (sortType == 7) {
                if ((f1.displayName != null) && (f2.displayName != null)) {
                    @Suppress("PrivatePropertyName")
                    val f1_fn: String = f1.displayName?.fileExtension() ?: ""
                    @Suppress("PrivatePropertyName")
                    val f2_fn: String = f2.displayName?.fileExtension() ?: ""
                    // Codes 7 and 8 sort by file extension, case-insensitive, ascending and
                    // descending. Files with the same extension keep their existing order.
                    result = f1_fn.compareTo(f2_fn, true)
                }
            } else if (sortType == 8) {
                if ((f1.displayName != null) && (f2.displayName != null)) {
                    @Suppress("PrivatePropertyName")
                    val f2_fn: String = f2.displayName?.fileExtension() ?: ""
                    @Suppress("PrivatePropertyName")
                    val f1_fn: String = f1.displayName?.fileExtension() ?: ""
                    result = f2_fn.compareTo(f1_fn, true)
                }
            }
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG).error(
                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                    e,
                    "Error comparing files: "
                )
            )
        }
        return result
    }

    /**
     * Written only by setData; holds the whole library in the current sort order with a leading
     * FilterSection.
     */
    var filteredAndSorted: ArrayList<MediaFile>? = null
    /**
     * Zero until the first setData finishes; afterwards it holds that call's epoch milliseconds.
     */
    var updated: Long = 0
}
