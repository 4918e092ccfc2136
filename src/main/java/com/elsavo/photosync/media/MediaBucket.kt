package com.elsavo.photosync.media

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.documentfile.provider.DocumentFile

import com.elsavo.extensions.documentUriToFolder
import com.elsavo.extensions.fileExtension
import com.elsavo.extensions.filenameWithoutExtension
import com.elsavo.extensions.isInternalStorage
import com.elsavo.extensions.pathToDocumentUri
import com.elsavo.extensions.relativePathInStorageVolume
import com.elsavo.extensions.removeLastPathComponent
import com.elsavo.extensions.removeTrailingSlashes
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.extensions.volumeNameFromPath
import com.elsavo.extensions.isPathSAFWriteable
import com.elsavo.photosync.MD5Checksum
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.saf.HybridFile
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.util.FileUtil

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MediaBucket {
    /**
     * @return the displayName
     */
    /**
     * @param displayName the displayName to set
     */
    var displayName: String? = null
        get() {
            // Special bucket types always return a localized name and ignore the stored value.
            // Name lookups such as getSpecialBucketWithName therefore compare against these
            // strings.
            if (bucketType == BUCKET_TYPE_ALL) {
                return PhotoSyncApp.getResources().getString(R.string.all)
            }
            if (bucketType == BUCKET_TYPE_MOMENTS) {
                return PhotoSyncApp.getAppContext().getResources().getString(R.string.moments)
            }
            if (bucketType == BUCKET_TYPE_VIDEOS) {
                return PhotoSyncApp.getAppContext().getResources().getString(R.string.videos)
            }
            if (bucketType == BUCKET_TYPE_RAW) {
                return PhotoSyncApp.getAppContext().getResources().getString(R.string.raws)
            }
            if (bucketType == BUCKET_TYPE_NEW) {
                return PhotoSyncApp.getAppContext().getResources().getString(R.string.new_files)
            }
            if (bucketType == BUCKET_TYPE_SYNCED) {
                return PhotoSyncApp.getAppContext().getResources()
                    .getString(R.string.synced_files)
            }
            // Buckets without a stored name are shown as "PhotoSync".
            return if (field != null) {
                field
            } else "PhotoSync"
        }

    /**
     * @return the lastCheck
     */
    /**
     * @param lastCheck the lastCheck to set
     */
    var lastCheck: Long = 0

    /**
     * @return the identifier
     */
    /**
     * @param identifier the identifier to set
     */
    var identifier: String? = null

    /**
     * @return the bucketType
     */
    /**
     * @param bucket_type the bucketType to set
     */
    var bucketType = BUCKET_TYPE_NORMAL
    /**
     * -1 means not yet counted.
     */
    private var size = -1

    /**
     * @return the bucketSubtype
     */
    /**
     * @param bucket_subtype the bucketSubtype to set
     */
    var bucketSubtype = BUCKET_SUBTYPE_NONE

    /**
     * @param _displayName
     * @param _identifier
     * @param _bucket_type
     */
    constructor(_displayName: String?, _identifier: String?, _bucket_type: Int) {
        displayName = _displayName
        identifier = _identifier
        bucketType = _bucket_type
    }

    /**
     * Create the MediaBucket and associate the first MediaFile we already found
     *
     * @param _displayName
     * @param _identifier
     * @param _bucket_type
     * @param _firstObject
     */
    constructor(
        _displayName: String?,
        _identifier: String?,
        _bucket_type: Int,
        _firstObject: MediaFile?
    ) {
        displayName = _displayName
        identifier = _identifier
        bucketType = _bucket_type
        // The firstObject getter never reads this backing field. It always asks VisualMediaStore.
        firstObject = _firstObject
    }

    /**
     * @return whether the bucket path is located on internal storage
     */
    val isInternalStorage: Boolean
        get() {
            val path = bucketPath
            if (path != null) {
                return path.isInternalStorage()
            }
            // A bucket without a path counts as internal storage.
            return true
        }

    /**
     * @return the document uri of the bucket path
     */
    val bucketUri: Uri?
        get() {
            val path = bucketPath
            if (path != null) {
                return path.pathToDocumentUri()
            }
            return null
        }

    /**
     * @return the firstObject
     */
    /**
     * @param firstObject the firstObject to set
     */
    var firstObject: MediaFile? = null
        get() = VisualMediaStore.getFirstObjectInBucket(this)

    /**
     * @return the bucketPath
     */
    var bucketPath: String? = null
        get() {
            // bucketPath is resolved once and cached in the backing field. Later changes to
            // identifier, displayName or the storage preferences do not affect it.
            if (field != null) {
                return field
            }
            if (bucketType == BUCKET_TYPE_NORMAL) {
                // Buckets with identifier "new" or no media yet are placed under the storage
                // directory, named after displayName. bucketWithName's fallback ("PhotoSync",
                // "new") therefore resolves to <storage dir>/PhotoSync.
                if ("new" == identifier || firstObject == null) {
                    val base_directory = PhotoSyncPrefs.getStorageDirectoryAsFolder()
                    if (base_directory.isInternalStorage()) {
                        field = File(base_directory.stringByAddingPathComponent(displayName))
                            .getAbsolutePath()
                    } else {
                        field = HybridFile(
                            base_directory.stringByAddingPathComponent(
                                displayName
                            )
                        ).getAbsolutePath()
                    }
                    return field
                }
                val mediaFile = firstObject
                if (mediaFile != null) {
                    var path: String? = null
                    try {
                        val filepath = mediaFile.filePath
                        if (filepath != null) {
                            val file = File(filepath)
                            path = file.getParent()
                            field = path
                        }
                    } catch (ex: Exception) {
                    }
                    // Only a successfully resolved parent folder is cached. When the first file
                    // has no path or throws, null is returned and the lookup runs again on the
                    // next access.
                    if (path != null) return path
                }
                return null
            } else if (bucketType == BUCKET_TYPE_NONE) {
                // No bucket (only allowed in the context of exports)
                field = PhotoSyncPrefs.getStorageDirectoryAsFolder()
                return field
            } else if (bucketType == BUCKET_TYPE_ADD_NEW) {
                /* This is used when exporting in the FileSharing module where a default
				 * storage location should be listed if no existing albums exist or
				 * the user creates a new folder inside an existing one.
				 */
                if (PhotoSyncPrefs.hasStorageDirectoryUri()) {
                    val folderuri = Uri.parse(
                        PhotoSyncPrefs.getStringPreference(
                            "pref_storage_dir",
                            ""
                        )
                    )
                    field = folderuri.documentUriToFolder()
                } else {
                    if (PhotoSyncPrefs.usesInternalStorage()) {
                        field = PhotoSyncPrefs.getStringPreference(
                            "pref_key_internal_mountpoint",
                            ""
                        )
                    } else {
                        field = PhotoSyncPrefs.getExternalStorageDirectoryForDisplay()
                    }
                }
                return field
            }
            // Bucket types other than NORMAL, NONE and ADD_NEW get an empty path, not null.
            // Callers that check for null will still continue with "".
            field = ""
            return ""
        }
        private set

    /**
     * @return whether this album is located on the SD card
     */
    val isOnSDCard: Boolean
        get() {
            val path = bucketPath
            if (path != null) {
                // From API 30, any external volume name appearing anywhere in the path counts as
                // SD card. This is a substring match, not a prefix match.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val volumeNames = MediaStore.getExternalVolumeNames(
                        PhotoSyncApp.getAppContext()
                    )
                    for (volumeName in volumeNames) {
                        if (path.contains(volumeName)) {
                            return true
                        }
                    }
                    return false
                } else {
                    // Before API 30, the path must start with the SD card root, compared
                    // case-insensitively. No SD card root means false.
                    val sdcardPath = FileUtil.getSDCardRoot()
                    return if (sdcardPath != null && path.lowercase().startsWith(
                            sdcardPath.absolutePath.lowercase()
                        )
                    ) {
                        true
                    } else false
                }
            }
            return false
        }

    private var _accessType = ACCESS_TYPE_UNKNOWN

    /**
     * @return The access type used, storage access framework or Java accessible path
     */
    val accessType: Int

        get() {
            // The access type is computed once and cached, and only for NORMAL buckets. For every
            // other type it stays ACCESS_TYPE_UNKNOWN.
            if (_accessType == ACCESS_TYPE_UNKNOWN && bucketType == BUCKET_TYPE_NORMAL) {
                if ("new" == identifier || firstObject == null) {
                    val bucketpath = PhotoSyncPrefs.getStorageDirectory()!!
                    _accessType =
                        if (bucketpath.startsWith("content://")) ACCESS_TYPE_STORAGE_ACCESS_FRAMEWORK else ACCESS_TYPE_DIRECT
                } else {
                    // Direct access is the default. It switches to SAF only when the first file's
                    // folder lies under the SD card root, compared case-insensitively.
                    _accessType = ACCESS_TYPE_DIRECT
                    val mediaFile = firstObject
                    if (mediaFile != null) {
                        try {
                            val filepath = mediaFile.filePath
                            if (filepath != null) {
                                val file = File(filepath)
                                val file_path = file.getParent()
                                if (file_path != null) {
                                    val sdcardPath = FileUtil.getSDCardRoot()
                                    if (sdcardPath != null && file_path.lowercase()
                                            .startsWith(sdcardPath.absolutePath.lowercase())
                                    ) {
                                        _accessType = ACCESS_TYPE_STORAGE_ACCESS_FRAMEWORK
                                    }
                                }
                            }
                        } catch (ex: Exception) {
                        }
                    }
                }
            }
            return _accessType
        }

    fun asDocumentFile(createMissingFolders: Boolean = false): DocumentFile? {
        val path = bucketPath
        if (path != null) {
            var documentfile: DocumentFile? = null
            val access = PhotoSyncApp.getContentResolver().getPersistedUriPermissions()
            // The loop does not stop at the first match. Every matching persisted permission
            // restarts the walk from its own tree root, so the last match in the list decides the
            // result.
            for (i in access) {
                /* The path is part of a persisted folder uri */
                val folder = i.uri.documentUriToFolder().removeTrailingSlashes().lowercase()
                if (path.lowercase() == folder || path.lowercase().startsWith(folder + "/")) {
                    documentfile = DocumentFile.fromTreeUri(
                        PhotoSyncApp.getAppContext(),
                        i.uri
                    )
                    // Strips the persisted folder prefix and splits the rest into folder names. If
                    // the persisted folder resolves to "/storage/X/DCIM" and the path is
                    // "/storage/X/DCIM/Trips/2020", this gives ["", "Trips", "2020"]. The leading
                    // empty entry is skipped by the blank check below.
                    val components = path.substring(
                        i.uri.documentUriToFolder().length
                    )
                        .split("/".toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                    // If a component can neither be found nor created, documentfile stays at the
                    // last folder reached and the walk moves on to the next component.
                    for (component in components) {
                        if (component.trim { it <= ' ' }.length > 0) {
                            /* Try to find an existing folder */
                            if (documentfile != null) {
                                val foundfile = documentfile.findFile(component)
                                if (foundfile != null) {
                                    documentfile = foundfile
                                    continue
                                }
                            }
                            /* Could not find the folder. Let's see if we can create it */
                            if (createMissingFolders && documentfile != null) {
                                val newfolder = documentfile.createDirectory(component)
                                if (newfolder != null) {
                                    // After a successful createDirectory, the new folder is looked
                                    // up again by name, and only that lookup result is descended
                                    // into.
                                    val createdfile = documentfile.findFile(component)
                                    if (createdfile != null) {
                                        documentfile = createdfile
                                        continue
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return documentfile
        }
        return null
    }

    /**
     * A bucket that cannot be written to (see isWriteable).
     */
    fun isReadOnly(): Boolean = !isWriteable

    /**
     * Check if the file location is writeable
     *
     * @return
     */
    val isWriteable: Boolean
        get() {
            val path = bucketPath
            if (path != null) {
                // From API 29, a bucket counts as writeable only under a persisted folder
                // permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val access = PhotoSyncApp.getContentResolver()
                        .getPersistedUriPermissions()
                    for (i in access) {
                        if ((path.lowercase() + "/").startsWith(
                                i.getUri().documentUriToFolder().removeTrailingSlashes().lowercase() + "/"
                            )
                        ) {
                            return true
                        }
                    }
                    return false
                } else {
                    // The "/" is appended so that only paths inside the external storage directory
                    // match, not the directory itself or siblings sharing its prefix.
                    if (path.lowercase().startsWith(
                            Environment.getExternalStorageDirectory().toString()
                                .removeTrailingSlashes().lowercase() + "/"
                        )
                    ) {
                        return true
                    }
                    val access = PhotoSyncApp.getContentResolver().getPersistedUriPermissions()
                    for (i in access) {
                        /* The path is part of a persisted folder uri */
                        if ((path.lowercase() + "/").startsWith(
                                i.getUri().documentUriToFolder().removeTrailingSlashes().lowercase() + "/"
                            )
                        ) {
                            return true
                        }
                    }
                    return false
                }
            }
            // A bucket with no resolvable path is reported as writeable.
            return true
        }

    /**
     * Returns the number of files in this bucket
     *
     * @return
     */
    fun size(): Int {
        if (bucketType == BUCKET_TYPE_NORMAL) {
            // Normal buckets keep a positive count for good. A count of 0 or the initial -1 is
            // queried again on every call.
            if (size <= 0) {
                this.size = retrieveSize()
            }
        } else {
            // For special buckets we check timestamp of last update
            if (VisualMediaStore.updated > lastCheck) {
                // Special buckets are recounted only when the media store reports an update newer
                // than the last check.
                this.size = retrieveSize()
                lastCheck = VisualMediaStore.updated
            }
        }
        return size
    }

    /**
     * Get the thumbnail of the bucket (based on the thumbnail
     * of the first MediaFile in this bucket)
     *
     * @param width
     * @param height
     * @param cropSquare
     * @return
     */
    fun thumbnail(width: Int, height: Int, cropSquare: Boolean): Bitmap? {
        val mediaFile = firstObject
        if (mediaFile != null) {
            return mediaFile.getThumbnail(width, height, cropSquare)
        } else {
            // With no media in the bucket, theme value 0 uses the dark placeholder and any other
            // value uses the light one.
            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) {
                return BitmapFactory.decodeResource(
                    PhotoSyncApp.getAppContext().getResources(),
                    R.drawable.album_list_dark
                )
            } else {
                return BitmapFactory.decodeResource(
                    PhotoSyncApp.getAppContext().getResources(),
                    R.drawable.album_list_light
                )
            }
        }
    }

    /**
     * @return the photo count
     */
    val photoCount: Int
        get() = VisualMediaStore.photoSizeOfBucket(this)

    /**
     * @return the video count
     */
    val videoCount: Int
        get() = VisualMediaStore.videoSizeOfBucket(this)

    /**
     * @return the RAW count
     */
    val RAWCount: Int
        get() = VisualMediaStore.rawSizeOfBucket(this)

    /**
     * Every type except section headers counts as media.
     */
    val isMedia: Boolean
        get() = bucketType != BUCKET_TYPE_SECTION

    /**
     * Retrieve the size of this bucket
     *
     * @return
     */
    private fun retrieveSize(): Int {
        return VisualMediaStore.sizeOfBucket(this, false)
    }

    /**
     * Lookup a MediaFile in this Bucket based on file id
     *
     * @param id
     * @return The index of the MediaFile in this Bucket
     */
    fun getPositionOfObjectWithId(id: Long): Int {
        return VisualMediaStore.getPositionOfObjectWithId(this, id)
    }

    /**
     * @param id
     * @return
     */
    fun getPositionOfExternalObjectWithFilePath(id: String?): Int {
        // A null path maps to position 0.
        return if (id != null) {
            VisualMediaStore.getPositionOfExternalObjectWithFilePath(this, id)
        } else {
            0
        }
    }

    /**
     * Check if the path is part of the persisted URI list
     * @return Either returns true or false
     */
    val isSAFWriteable: Boolean
        get() {
            val path = bucketPath
            if (path != null) {
                // Only a persisted grant counts here: isPathSAFWriteable() also accepts any internal
                // path, which would leave internal storage without a grant no way to store.
                return PhotoSyncApp.getContentResolver().getPersistedUriPermissions()
                    .any { it.isWritePermission && "$path/".startsWith(it.uri.documentUriToFolder().removeTrailingSlashes() + "/") }
            }
            return false
        }

    /**
     * Store the MediaFile with hybrid method:
     * - Uses StorageAccessFramework URI if the bucket / albums is part of that list
     * - Or else the file is stored through the storage access framework anyway
     * If the user uses internal path for the picture library then it should just
     * be accessible so we can use Java IO (copyFile) to store files there.
     * @param tmp
     * @param fn
     * @param isVideo
     * @param timestamp_ms The media creation time in milliseconds
     * @param errorMessages
     * @return
     */
    fun storeTempfile(
        tmp: File,
        fn: String,
        isVideo: Boolean,
        timestamp_ms: Long,
        errorMessages: ArrayList<String?>
    ): Boolean {
        // On API 29 the storage access framework is always used. On other versions, Java IO is
        // used only for internal storage that is not under a persisted URI; everything else goes
        // through SAF.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // Android 10: always use the storage access framework
            return storeTempfileSAF(tmp, fn, isVideo, timestamp_ms, errorMessages)
        } else if (isInternalStorage && !isSAFWriteable) {
            // Destination is internal storage but it's not part of a root folder
            // where you have a URI for WRITE access. Use Java IO instead.
            return storeTempfileInternal(tmp, fn, isVideo, timestamp_ms, errorMessages)
        } else {
            // Destination is on sdcard or using new storage access framework
            return storeTempfileSAF(tmp, fn, isVideo, timestamp_ms, errorMessages)
        }
    }

    /**
     * Store using the MediaStore API instead of using File.copy()
     * @param tmp
     * @param fn
     * @param isVideo
     * @param timestamp_ms The media creation time in milliseconds
     * @param errorMessages
     * @return
     */
    @Suppress("NAME_SHADOWING")
    fun storeTempfileInMediaStore(
        tmp: File,
        fn: String,
        isVideo: Boolean,
        timestamp_ms: Long,
        errorMessages: ArrayList<String?>
    ): Boolean {
        // File.name keeps only the last path component, so "a/b/IMG.jpg" becomes "IMG.jpg". Names
        // that reduce to "", "." or ".." make the method return false before anything is written.
        var fn = baseFileName(fn) ?: return false
        val path = this.bucketPath
        if (path != null) {
            val target_path = path.stringByAddingPathComponent(
                fn
            )
            var target_file = HybridFile(target_path)
            if (target_file.exists()) {
                // The file exists: check MD5 checksum
                try {
                    val md5_tmp = MD5Checksum.createChecksum(tmp)
                    if (md5_tmp != target_file.md5()) {
                        // Checksum is different: create new file name
                        // OVERWRITE: Could check if setting isOverwrite is set to
                        // true and don't get the new filename in that case.
                        while (target_file.exists()) {
                            // The loop tries successive numbered names until it finds one that
                            // does not exist. Each attempt works from the previous candidate's
                            // name, so it goes "(2)", "(3)", and so on.
                            val newpath = target_file.getAbsolutePath().removeLastPathComponent()
                            val filename = target_file.getName()
                            val filename_without_extension = filename.filenameWithoutExtension()
                            val extension = filename.fileExtension()
                            var ident_number = 1
                            val pattern = Pattern.compile(
                                "\\((\\d+)\\)",
                                Pattern.CASE_INSENSITIVE or Pattern.DOTALL
                            )
                            val matcher: Matcher =
                                pattern.matcher(filename_without_extension)
                            if (matcher.find()) {
                                val ident_str = matcher.group(1)
                                ident_number = ident_str!!.toInt() + 1
                                // replaceAll writes the incremented number over every "(n)" group
                                // in the base name. "IMG (3)" becomes "IMG (4)". A name without a
                                // group gets " (2)" appended, so "IMG.jpg" becomes "IMG (2).jpg".
                                val new_filename_without_extension = matcher.replaceAll("(" + Integer.toString(ident_number) + ")")
                                fn = new_filename_without_extension + "." + extension
                                target_file =
                                    HybridFile(newpath.stringByAddingPathComponent(fn))
                            } else {
                                ident_number = 2
                                fn = filename_without_extension + " (" + Integer.toString(
                                    ident_number
                                ) + ")." + extension
                                target_file =
                                    HybridFile(newpath.stringByAddingPathComponent(fn))
                            }
                            // A numbered candidate whose content equals the incoming file has its
                            // MediaStore entry deleted. The loop keeps running as long as the
                            // candidate still exists on disk.
                            if (target_file.exists()) {
                                // File did again exist, check if that one's MD5 sum is identical
                                if (target_file.md5() == md5_tmp) {
                                    // Filename has an identical MD5. Delete that one from MediaStore
                                    val mediafile = MediaFile.loadFromMediaStore(
                                        target_file.getAbsolutePath()
                                    )
                                    mediafile?.delete()
                                }
                            }
                        }
                    } else {
                        // Checksum matches: don't save the file
                        return true
                    }
                } catch (e: IOException) {
                    // If checksumming fails, the error is only printed. The store then goes ahead
                    // with whatever name target_file holds at that point.
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The insert targets the volume the bucket path lies on, with RELATIVE_PATH set to the
            // folder part of the path relative to that volume.
            val resolver: ContentResolver = PhotoSyncApp.getAppContext().getContentResolver()
            val stored: Boolean
            if (isVideo) {
                val videoCollection: Uri =
                    MediaStore.Video.Media.getContentUri(target_file.getAbsolutePath().volumeNameFromPath())
                val value = ContentValues()
                value.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    target_file.getAbsolutePath().relativePathInStorageVolume()
                        .removeLastPathComponent()
                )
                value.put(MediaStore.Images.Media.DISPLAY_NAME, fn)
                value.put(MediaStore.Images.ImageColumns.MIME_TYPE, FileUtil.mimetype(fn))
                // DATE_ADDED and DATE_MODIFIED are in seconds, while DATE_TAKEN keeps
                // milliseconds. For example, 90_000 ms is stored as 90 s.
                val nowInSec = (System.currentTimeMillis() / 1000)
                value.put(MediaStore.MediaColumns.DATE_ADDED, nowInSec)
                value.put(MediaStore.MediaColumns.DATE_MODIFIED, nowInSec)
                value.put(MediaStore.MediaColumns.DATE_TAKEN, timestamp_ms)
                // IS_PENDING = 1 keeps the new row hidden from other apps while its bytes are
                // written. It is set back to 0 only after the copy finishes.
                value.put(MediaStore.MediaColumns.IS_PENDING, 1)

                val uri = resolver.insert(videoCollection, value)
                if (uri == null) {
                    return false
                } else {
                    stored = false
                    try {
                        resolver.openOutputStream(uri)?.use { os ->
                            resolver.openInputStream(Uri.fromFile(tmp))?.use { ins ->
                                ins.copyTo(os)
                            }
                        }
                        value.clear()
                        value.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        resolver.update(uri, value, null, null)
                        return true
                    } catch (ex: Exception) {
                        // Remove failed record
                        resolver.delete(uri, null, null)
                        // On any failure after the insert, the pending row is deleted so no empty
                        // entry is left behind, and false is returned.
                        return stored
                    }
                }
            } else {
                val photoCollection: Uri =
                    MediaStore.Images.Media.getContentUri(target_file.getAbsolutePath().volumeNameFromPath())
                val value = ContentValues()

                value.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    target_file.getAbsolutePath().relativePathInStorageVolume()
                        .removeLastPathComponent()
                )
                value.put(
                    MediaStore.Images.Media.DISPLAY_NAME,
                    fn
                )
                value.put(MediaStore.Images.ImageColumns.MIME_TYPE, FileUtil.mimetype(fn))
                val nowInSec = (System.currentTimeMillis() / 1000)
                value.put(MediaStore.MediaColumns.DATE_ADDED, nowInSec)
                value.put(MediaStore.MediaColumns.DATE_MODIFIED, nowInSec)
                value.put(MediaStore.MediaColumns.DATE_TAKEN, timestamp_ms)
                value.put(MediaStore.MediaColumns.IS_PENDING, 1)

                val uri = resolver.insert(photoCollection, value)
                if (uri == null) {
                    return false
                } else {
                    stored = false
                    try {
                        resolver.openOutputStream(uri)?.use { os ->
                            resolver.openInputStream(Uri.fromFile(tmp))?.use { ins ->
                                ins.copyTo(os)
                            }
                        }
                        value.clear()
                        value.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        resolver.update(uri, value, null, null)
                        return true
                    } catch (ex: Exception) {
                        // Remove failed record
                        resolver.delete(uri, null, null)
                        return stored
                    }
                }
            }
        }
        return false
    }

    /**
     * Store the MediaFile using the storage access framework (URI)
     * @param tmp
     * @param fn
     * @param isVideo
     * @param timestamp_ms The media creation time in milliseconds
     * @param errorMessages
     * @return
     */
    fun storeTempfileSAF(
        tmp: File,
        fn: String,
        isVideo: Boolean,
        timestamp_ms: Long,
        errorMessages: ArrayList<String?>
    ): Boolean {
        var fn = baseFileName(fn) ?: return false
        val path = this.bucketPath
        var saved = false
        if (path != null) {
            val target_path = path.stringByAddingPathComponent(fn)
            var target_file = HybridFile(target_path)
            if (target_file.exists()) {
                // The file exists: check MD5 checksum
                try {
                    val md5_tmp = MD5Checksum.createChecksum(tmp)
                    if (md5_tmp != target_file.md5()) {
                        // Checksum is different: create new file name
                        // OVERWRITE: Could check if setting isOverwrite is set to
                        // true and don't get the new filename in that case.
                        while (target_file.exists()) {
                            val newpath = target_file.getAbsolutePath().removeLastPathComponent()
                            val filename = target_file.getName()
                            val filename_without_extension = filename.filenameWithoutExtension()
                            val extension = filename.fileExtension()
                            var ident_number = 1
                            val pattern = Pattern.compile(
                                "\\((\\d+)\\)",
                                Pattern.CASE_INSENSITIVE or Pattern.DOTALL
                            )
                            val matcher: Matcher =
                                pattern.matcher(filename_without_extension)
                            if (matcher.find()) {
                                val ident_str = matcher.group(1)
                                ident_number = ident_str!!.toInt() + 1
                                val new_filename_without_extension = matcher.replaceAll("(" + Integer.toString(ident_number) + ")")
                                fn = new_filename_without_extension + "." + extension
                                target_file =
                                    HybridFile(newpath.stringByAddingPathComponent(fn))
                            } else {
                                ident_number = 2
                                fn = filename_without_extension + " (" + Integer.toString(
                                    ident_number
                                ) + ")." + extension
                                target_file =
                                    HybridFile(newpath.stringByAddingPathComponent(fn))
                            }
                            if (target_file.exists()) {
                                // File did again exist, check if that one's MD5 sum is identical
                                if (target_file.md5() == md5_tmp) {
                                    // Filename has an identical MD5. Delete that one from MediaStore
                                    val mediafile = MediaFile.loadFromMediaStore(
                                        target_file.getAbsolutePath()
                                    )
                                    mediafile?.delete()
                                }
                            }
                        }
                    } else {
                        // Checksum matches: don't save the file
                        return true
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Passing true creates any missing folders below the persisted tree root. null means
            // no persisted permission covers the bucket path, and nothing is written.
            val destfolder = asDocumentFile(true)
            if (destfolder != null) {
                saved = copyFile(fn, tmp, destfolder, FileUtil.mimetype(fn))
            }
            // The MediaStore scan and the receive-bucket bookkeeping run only after a successful
            // write. The receive bucket is set only once, by the first successful store.
            if (saved) {
                // Add new file to the MediaStore
                createMediaStoreEntry(target_file.getAbsolutePath(), timestamp_ms)

                // Remember which album we received photos into
                if (PhotoSyncApp.getReceiveBucket() == null) {
                    // Files received without a bucket (NONE) are recorded under the "All" bucket.
                    if (bucketType == MediaBucket.BUCKET_TYPE_NONE) {
                        // No bucket: use the "All" bucket
                        PhotoSyncApp.setReceiveBucket(VisualMediaStore.mediaBucketAll)
                    } else {
                        PhotoSyncApp.setReceiveBucket(this)
                    }
                }
            }
            return saved
        }
        return false
    }

    /**
     * Reduce a received file name to its last path component
     * @param fn
     * @return The plain file name, or null if it does not name a file
     */
    private fun baseFileName(fn: String): String? {
        // Keeps only the last component of the received name: "x/../IMG.jpg" becomes "IMG.jpg".
        // Returns null for "", "." and "..", which name no file.
        val name = File(fn).name
        return if (name.isEmpty() || name == "." || name == "..") null else name
    }

    /**
     * Copy the file into a new document inside the destination folder
     * @param filename
     * @param source
     * @param destination
     * @param mimetype
     * @return
     */
    fun copyFile(
        filename: String,
        source: File,
        destination: DocumentFile,
        mimetype: String
    ): Boolean {
        var fos: FileOutputStream?
        try {
            // The document is created directly inside the destination folder. No existing document
            // with that name is checked for here.
            val targetFile = destination.createFile(mimetype, filename)
            if (targetFile != null) {
                val pfd = PhotoSyncApp.getAppContext().getContentResolver().openFileDescriptor(
                    targetFile.uri, "w"
                )
                if (pfd != null) {
                    fos = FileOutputStream(pfd.fileDescriptor)
                    // Copies in 64 KiB (65536-byte) chunks through the "w" file descriptor.
                    FileUtil.copyFile(FileInputStream(source), fos, 65536, null)
                    fos.close()
                    return true
                }
            }
        } catch (e: IOException) {
            val logger = Logger.getLogger(TAG)
            logger.error(
                PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                    e,
                    "Error saving media file: "
                )
            )
            return false
        }
        // Also returns false when createFile or openFileDescriptor returns null. Only IOException
        // is caught and logged.
        return false
    }

    /**
     * Store the MediaFile using traditional Java IO with File / FileInputStream
     * @param tmp
     * @param fn
     * @param isVideo
     * @param timestamp_ms The media creation time in milliseconds
     * @param errorMessages
     * @return
     */
    fun storeTempfileInternal(
        tmp: File,
        fn: String,
        isVideo: Boolean,
        timestamp_ms: Long,
        errorMessages: ArrayList<String?>
    ): Boolean {
        @Suppress("NAME_SHADOWING")
        val fn = baseFileName(fn) ?: return false
        val path = this.bucketPath
        // Creates the bucket folder on first use so the copy below has a destination.
        val _path = File(path)
        if (!_path.exists()) {
            // Create folder
            FileUtil.mkdir(_path, PhotoSyncApp.getAppContext())
        }
        val target_path = (path ?: "").stringByAddingPathComponent(fn)
        var target_file = File(target_path)
        if (target_file.exists()) {
            // The file exists: check MD5 checksum
            try {
                val md5_tmp = MD5Checksum.createChecksum(tmp)
                val md5_target = MD5Checksum.createChecksum(target_file)
                if (md5_tmp != md5_target) {
                    // Checksum is different: create new file name or
                    // overwrite file based on setting
                    if (PhotoSyncPrefs.getImportOverwrite()) {
                        // With overwrite on, only the MediaStore entry of the existing file is
                        // removed here. The file itself is deleted just before the copy.
                        val mediafile = MediaFile.loadFromMediaStore(
                            target_file.absolutePath
                        )
                        mediafile?.delete()
                    } else {
                        // Same numbering as the SAF path, but candidates are built with
                        // File(parent, name).
                        while (target_file.exists()) {
                            val newpath = target_file.getParentFile()
                            val filename = target_file.name
                            val filename_without_extension = filename.filenameWithoutExtension()
                            val extension = target_file.name.fileExtension()
                            var ident_number = 1
                            val pattern = Pattern.compile(
                                "\\((\\d+)\\)",
                                Pattern.CASE_INSENSITIVE or Pattern.DOTALL
                            )
                            val matcher: Matcher =
                                pattern.matcher(filename_without_extension)
                            if (matcher.find()) {
                                val ident_str = matcher.group(1)
                                ident_number = ident_str!!.toInt() + 1
                                val new_filename_without_extension = matcher.replaceAll("(" + Integer.toString(ident_number) + ")")
                                target_file = File(newpath, new_filename_without_extension + "." + extension)
                            } else {
                                ident_number = 2
                                target_file =
                                    File(newpath, filename_without_extension + " (" + Integer.toString(ident_number) + ")." + extension)
                            }
                            // The candidate's checksum is compared with the incoming file's
                            // checksum as strings.
                            if (target_file.exists()) {
                                // File did again exist, check if that one's MD5 sum is identical
                                if (MD5Checksum.createChecksum(target_file) == md5_tmp.toString()) {
                                    // Filename has an identical MD5. Delete that one from MediaStore
                                    val mediafile = MediaFile.loadFromMediaStore(
                                        target_file.absolutePath
                                    )
                                    mediafile?.delete()
                                }
                            }
                        }
                    }
                } else {
                    // Checksum matches: don't save the file
                    return true
                }
            } catch (e: IOException) {
                e.printStackTrace()
                if (!PhotoSyncPrefs.getImportOverwrite()) return false
            } catch (e: Exception) {
                e.printStackTrace()
                if (!PhotoSyncPrefs.getImportOverwrite()) return false
            }
        }
        val saved: Boolean
        // On this path, an existing target_file means either the overwrite preference is on or
        // checksumming failed. The old file is deleted so the copy replaces it.
        if (target_file.exists()) {
            FileUtil.deleteFile(target_file, PhotoSyncApp.getAppContext())
        }
        // Returns the copy result unchanged. A failed copy leaves no MediaStore entry and does not
        // touch the receive bucket.
        saved = FileUtil.copyFile(tmp, target_file)
        if (saved) {
            // Add new file to the MediaStore
            createMediaStoreEntry(target_file.absolutePath, timestamp_ms)

            // Remember which album we received photos into
            if (PhotoSyncApp.getReceiveBucket() == null) {
                if (bucketType == MediaBucket.BUCKET_TYPE_NONE) {
                    // No bucket: use the "All" bucket
                    PhotoSyncApp.setReceiveBucket(VisualMediaStore.mediaBucketAll)
                } else {
                    PhotoSyncApp.setReceiveBucket(this)
                }
            }
        }
        return saved
    }

    /**
     * Count the MediaFile objects in this bucket that have been sent to the client.
     * @return
     */
    val sentFileCount: Int
        get() {
            val medialist = VisualMediaStore.getMediaForBucket(this)
            val sentcount = ArrayList<MediaFile?>()
            for (m in medialist) {
                if (m.isSent) {
                    sentcount.add(m)
                }
            }
            return sentcount.size
        }

    /**
     * Make the recently added media file visible in the gallery by its URL
     * @param url The filepath of the media file
     * @param timestamp_ms
     */
    fun createMediaStoreEntry(url: String, timestamp_ms: Long? = null) {
        // Falls back to "image/jpg" when no MIME type is known for the file name.
        val mimetype = FileUtil.mimetype(url) ?: "image/jpg"
        // The scan completes asynchronously. The timestamp update below runs later, in the
        // callback, and only when the scan produced a uri.
        MediaScannerConnection.scanFile(
            PhotoSyncApp.getAppContext(), arrayOf<String?>(url), arrayOf<String?>(mimetype),
            MediaScannerConnection.OnScanCompletedListener { path, uri ->
                if (uri != null) {
                    if (timestamp_ms != null) {
                        // Apply the original capture time to the new entry
                        val value = ContentValues()
                        try {
                            if (mimetype.contains("video")) {
                                // The entry is marked pending before the dates are written, and
                                // cleared in the same update that sets them.
                                value.put(MediaStore.MediaColumns.IS_PENDING, 1)
                                PhotoSyncApp.getContentResolver().update(uri, value, null, null)

                                value.clear()
                                value.put(MediaStore.MediaColumns.IS_PENDING, 0)
                                // DATE_TAKEN stays in milliseconds, while DATE_MODIFIED is
                                // converted to seconds: 1_234_567 ms becomes 1234 s.
                                value.put(MediaStore.MediaColumns.DATE_TAKEN, timestamp_ms)
                                value.put(
                                    MediaStore.MediaColumns.DATE_MODIFIED,
                                    timestamp_ms / 1000
                                )
                                PhotoSyncApp.getContentResolver().update(uri, value, null, null)
                            } else {
                                value.put(MediaStore.MediaColumns.IS_PENDING, 1)
                                PhotoSyncApp.getContentResolver().update(uri, value, null, null)

                                value.clear()
                                value.put(MediaStore.MediaColumns.IS_PENDING, 0)
                                value.put(MediaStore.MediaColumns.DATE_TAKEN, timestamp_ms)
                                value.put(
                                    MediaStore.MediaColumns.DATE_MODIFIED,
                                    timestamp_ms / 1000
                                )
                                PhotoSyncApp.getContentResolver().update(uri, value, null, null)
                            }
                        } catch (e: Exception) {
                            // A failed timestamp update is only logged. The file and its
                            // MediaStore entry remain.
                            val logger = Logger.getLogger(TAG)
                            logger.error(
                                PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                    e,
                                    "Error changing the timestamp for a media file: "
                                )
                            )
                        }
                    }
                }
            })
    }

    companion object {
        val TAG: String = MediaBucket::class.java.getSimpleName()

        // Normal bucket
        @JvmField
        val BUCKET_TYPE_NORMAL: Int = 0 // This is a physical bucket/album in the Gallery
        @JvmField
        val BUCKET_TYPE_COMPILATION: Int = 1
        @JvmField
        val BUCKET_TYPE_ALL: Int = 2 // Show all media objects (meta bucket)
        @JvmField
        val BUCKET_TYPE_MOMENTS: Int = 4 // Show all media grouped by date (meta bucket)

        // A special kind of bucket that acts as a filter
        @JvmField
        val BUCKET_TYPE_VIDEOS: Int = 5 // Show all videos (meta bucket)
        @JvmField
        val BUCKET_TYPE_RAW: Int = 6
        @JvmField
        val BUCKET_TYPE_NEW: Int =
            7 // Show all objects not yet exported (meta bucket, not visible in MediaStore)
        @JvmField
        val BUCKET_TYPE_SYNCED: Int =
            8 // Show all synced objects (meta bucket)
        @JvmField
        val BUCKET_TYPE_NONE: Int =
            9 // Show only objects in a non-existing bucket (meta bucket, not visible in MediaStore)

        // Special kind of bucket for UI purposes
        @JvmField
        val BUCKET_TYPE_ADD_NEW: Int = 10

        // Album types
        @JvmField
        val BUCKET_TYPE_FAVORITES: Int = 11

        // A section header
        @JvmField
        val BUCKET_TYPE_SECTION: Int = 99

        @JvmField
        val BUCKET_SUBTYPE_NONE: Int = 0
        @JvmField
        val BUCKET_SUBTYPE_MOMENTS_DAY: Int = 1
        @JvmField
        val BUCKET_SUBTYPE_MOMENTS_MONTH: Int = 2
        @JvmField
        val BUCKET_SUBTYPE_MOMENTS_YEAR: Int = 3

        @JvmField
        val ACCESS_TYPE_UNKNOWN: Int = 0
        @JvmField
        val ACCESS_TYPE_DIRECT: Int = 1
        @JvmField
        val ACCESS_TYPE_STORAGE_ACCESS_FRAMEWORK: Int = 2

        /**
         * Create a section header for virtual album list
         *
         * @param label
         * @return
         */
        fun createSectionHeader(label: String): MediaBucket {
            // The identifier is the label's hash code as text, so two headers with the same label
            // share an identifier.
            return MediaBucket(label, label.hashCode().toString(), BUCKET_TYPE_SECTION)
        }

        /**
         * Get the special bucket with the specified id
         *
         * @param bucket_id
         * @return
         */
        fun getSpecialBucketWithId(bucket_id: String): MediaBucket? {
            for (b in VisualMediaStore.specialBuckets) {
                if (b.identifier == bucket_id) return b
            }
            return null
        }

        /**
         * Get the special bucket with the specified name
         *
         * @param bucket_name
         * @return
         */
        fun getSpecialBucketWithName(bucket_name: String): MediaBucket? {
            for (b in VisualMediaStore.specialBuckets) {
                if (b.displayName == bucket_name) return b
            }
            return null
        }

        /**
         * Get the bucket with the specified name
         *
         * @param bucket_name
         * @return
         */
        fun bucketWithName(bucket_name: String?): MediaBucket {
            val mb = VisualMediaStore.bucketWithName(bucket_name)
            return if (mb != null) {
                mb
            } else {
                // Unknown names fall back to a new NORMAL bucket, "PhotoSync" with identifier
                // "new", whose path resolves under the storage directory.
                MediaBucket("PhotoSync", "new", BUCKET_TYPE_NORMAL)
            }
        }

        /**
         * @return the first bucket
         */
        @JvmStatic
        fun firstBucket(): MediaBucket? {
            try {
                // An empty bucket list yields null instead of an exception.
                val firstbucket = VisualMediaStore.allMediaBuckets
                    .get(0)
                return firstbucket
            } catch (exception: IndexOutOfBoundsException) {
                // bucketList was empty
            }
            return null
        }

        /**
         * @return the total count of buckets
         */
        @JvmStatic
        val count: Int
            get() = VisualMediaStore.allMediaBuckets.size

        /**
         * Returns the list of buckets as JSON
         *
         * @return
         */
        @JvmStatic
        fun bucketsToJSON(): String {
            val buckets = VisualMediaStore.allMediaBuckets
            val JSONbuckets = JSONArray()
            // Buckets are listed from last to first
            for (i in buckets.size - 1 downTo 0) {
                val anIndex = buckets[i]
                // Only writeable buckets are listed. The "roll" flag is 1 only when the bucket's
                // document URI equals the writeable storage directory URI.
                if (anIndex.isWriteable) {
                    val JSONbucket = JSONObject()
                    try {
                        JSONbucket.put("id", anIndex.identifier)
                        JSONbucket.put("name", anIndex.displayName)
                        val bucketurl = anIndex.bucketUri
                        JSONbucket.put(
                            "roll",
                            if (bucketurl != null && PhotoSyncPrefs.isStorageDirectoryWriteable() && bucketurl.toString() == PhotoSyncPrefs.getStorageDirectoryUri()
                                    .toString()
                            ) 1 else 0
                        )
                        JSONbuckets.put(JSONbucket)
                    } catch (e: JSONException) {
                        // A bucket that fails to serialize is logged and left out. The rest of the
                        // list is still returned.
                        if (e.message != null) {
                            val logger = Logger.getLogger(TAG)
                            logger.error(PhotoSyncApp.getLogInfo() + e.message)
                        }
                    } catch (e: NullPointerException) {
                        if (e.message != null) {
                            val logger = Logger.getLogger(TAG)
                            logger.error(PhotoSyncApp.getLogInfo() + e.message)
                        }
                    }
                }
            }
            // A final "new" entry is appended when the storage directory is writeable. For
            // example: [{"id":"b2",...},{"id":"b1",...},{"id":"new","name":...,"roll":0}].
            if (PhotoSyncPrefs.isStorageDirectoryWriteable()) {
                val JSONbucket = JSONObject()
                try {
                    JSONbucket.put("id", "new")
                    JSONbucket.put(
                        "name", PhotoSyncApp.getAppContext().getResources()
                            .getString(R.string.use_parent_folder_name)
                    )
                    JSONbucket.put("roll", 0)
                    JSONbuckets.put(JSONbucket)
                } catch (e: JSONException) {
                }
            }
            return JSONbuckets.toString()
        }

        /**
         * @param path
         * @return Is it a RAW file
         */
        fun isRAW(path: String?): Boolean {
            // True when FileUtil knows a RAW MIME type for the path.
            return FileUtil.mimeTypeRAW(path) != null
        }
    }
}
