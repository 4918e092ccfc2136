/*
 * MediaFile wraps one local image or video, known by a media store id, a file path or a URI, and
 * gives the rest of the app one way to read, measure, thumbnail, convert, rename, copy, move and
 * delete it. Its "current representation" is convertedVersion when that is set, and otherwise the
 * plain file or the URI; asInputStream, getAsFile, calculateLength and exists all follow that
 * order, while the asOriginal accessors skip the converted copy. HEIF-to-JPEG conversion,
 * resizing, GPS removal and encryption write their output to temporary files and make that output
 * the converted version. cleanup() deletes the converted version and each registered temporary
 * file, and reset() forgets both so the item can be transferred again. Related files such as a JPG
 * or XMP sidecar hang off assets with a parent back-link, and the companion factories build
 * instances from media store cursors, ids, URIs or plain files.
 */
package com.elsavo.photosync.media

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import android.webkit.MimeTypeMap

import androidx.exifinterface.media.ExifInterface

import com.anggrayudi.storage.media.MediaStoreCompat
import com.anggrayudi.storage.media.MediaType
import com.elsavo.extensions.cleanFilename
import com.elsavo.extensions.fileExtension
import com.elsavo.extensions.filenameWithoutExtension
import com.elsavo.extensions.isInternalStorage
import com.elsavo.extensions.lastPathComponent
import com.elsavo.extensions.setFileExtension
import com.elsavo.extensions.stringByAddingPathComponent
import com.elsavo.extensions.transferSize
import com.elsavo.extensions.transferSizeCellular
import com.elsavo.photosync.BitmapUtil
import com.elsavo.photosync.DeleteHelper
import com.elsavo.photosync.EXIV2
import com.elsavo.photosync.ExifGeoConverter
import com.elsavo.photosync.MD5Checksum
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.rotate
import com.elsavo.photosync.toInputStream
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor
import com.elsavo.photosync.encryption.EncryptionFilenameMode
import com.elsavo.photosync.encryption.encryptDirectoryNames
import com.elsavo.photosync.encryption.filenameEncryptionMode
import com.elsavo.photosync.encryption.opensslFilenameExtension
import com.elsavo.photosync.encryption.usesClientSideEncryption
import com.elsavo.photosync.encryption.usesOpensslEncryption
import com.elsavo.photosync.encryption.usesRcloneEncryption
import com.elsavo.photosync.listeners.MediaProgressListener
import com.elsavo.photosync.saf.HybridFile
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.raw.RAWHelper
import com.elsavo.util.FileStreamTransferProgress
import com.elsavo.util.FileUtil

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.nio.Buffer
import java.nio.IntBuffer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import linc.com.heifconverter.HeifConverter

import okio.buffer
import okio.sink
import okio.source

import org.apache.log4j.Logger

/** Object representing a single media file (image or video)
 */
open class MediaFile(
    var filePath: String? = null,
    var mediaStoreId: Long = 0,
    var title: String = "",
    var size: Long = 0,
    var added: Date = Date(),
    var taken: Date = Date(),
    var modified: Date = Date(),
    mimetype: String = "application/octet-stream",
    var displayName: String? = null,
    var duration: Long = 0,
    var width: Int = 0,
    var height: Int = 0,
    var bucketId: String = "0",
    var bucketDisplayName: String = "",
    var uri: Uri? = null,
    var isFavorite: Boolean = false
) {
    /**
     * The getter normalises whatever was stored, while the setter keeps the raw value. With fewer
     * than two slash-separated tokens it returns "application/octet-stream". With exactly two
     * non-empty tokens it returns the stored value unchanged. With more tokens it joins the last
     * two. So "image/jpeg" stays as it is, "x/image/jpeg" becomes "image/jpeg", and both "jpeg"
     * and "image/" fall back to "application/octet-stream".
     */
    var mimetype: String = mimetype
        get() {
            val tokens = field.split("/")
            val len = tokens.size
            return when {
                len < 2 -> {
                    "application/octet-stream"
                }
                len == 2 -> {
                    if (tokens[0].length > 0 && tokens[1].length > 0) field else "application/octet-stream"
                }
                else -> {
                    if (tokens[tokens.size - 2].length > 0 && tokens[tokens.size - 1].length > 0) {
                        tokens[tokens.size - 2] + "/" + tokens[tokens.size - 1]
                    } else
                        "application/octet-stream"
                }
            }
        }
    /**
     * When this is non-null it is the current representation, and it wins over filePath and uri in
     * asInputStream, getAsFile, calculateLength and exists. getAsFile sets it for URI items, and
     * so do the conversion and encryption paths. cleanup and reset clear it.
     */
    var convertedVersion: File? = null
    /**
     * Set by addAsset once a JPG is attached to a RAW file. After that, setImageSizeFromFile
     * measures the JPG through representation, and the RAW thumbnail fallbacks are skipped.
     */
    var isRAWJPG = false
    /**
     * Every file in this list is deleted by cleanup and forgotten by reset. The copy-on-write list
     * lets the conversion coroutine add entries while another thread iterates during cleanup.
     */
    var createdTemporaryFiles = CopyOnWriteArrayList<File>()
    var message = ""
    /**
     * Once a RAWHelper has parsed the file successfully, the getter returns the helper's
     * orientation and ignores the stored field. Otherwise it returns the value taken from the
     * media store cursor or assigned directly.
     */
    var orientation = 0
        get() {
            rawHelper?.let {
                if (it.isSuccess) {
                    return it.orientation
                }
            }
            return field
        }

    /**
     * Created lazily by setImageSizeFromFile or extractRAWThumbnail. getRawThumbnail reads its
     * thumbnail size right after extractRAWThumbnail has made sure it exists.
     */
    private var rawHelper: RAWHelper? = null
    var crossTransferSource: RemoteFile? = null
    var thumbnail: Bitmap? = null
    var currentUploadProgress = 0.0
    // Associated files, e.g. a JPG or XMP sidecar belonging to a RAW file
    var assets = CopyOnWriteArrayList<MediaFile>()
    /**
     * Back-link set by addAsset on each attached asset.
     */
    var parent: MediaFile? = null
    /**
     * When true and the HEIF setting is "both", filenameForConfiguration gives the name a jpg
     * extension for this converted variant. reset clears it.
     */
    var transferVariation = false
    var tag: Any? = null
    var currentIndex = 0
    /**
     * Cache for isNew. Null means the value has not yet been read from AppPreferences.
     */
    var newProperty: Boolean? = null

    /**
     * Allocates one .tmp file on first read and returns that same file from then on.
     * newTemporaryFile, by contrast, allocates a fresh file on every access.
     */
    var temporaryFile: File? = null
        get() {
            if (field == null) field = TemporaryDataManager.getTemporaryFile(".tmp")
            return field
        }

    /**
     * A value of 0.0 counts as "not yet loaded". On a read in that state the getter parses EXIF
     * from the current representation and stores both latitude and longitude. If the image has no
     * GPS data or parsing fails, the value stays 0.0, so the stream is reopened and parsed again
     * on every later read.
     */
    var lat = 0.0
        get() {
            if (field == 0.0) {
                // The stream comes from asInputStream, so a converted version is read before the
                // original. use closes the stream even when ExifInterface throws.
                this.asInputStream?.use { inputStream ->
                    try {
                        val exifInterface = ExifInterface(inputStream)
                        val contextGeo = ExifGeoConverter(exifInterface)

                        contextGeo.latitude?.let {
                            field = it
                        }
                        contextGeo.longitude?.let {
                            lon = it
                        }

                    } catch (exc: Exception) {
                        Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(exc,"Error getting latitude: "))
                    }
                }
            }
            return field
        }
    /**
     * Mirrors lat. It loads lazily from EXIF whenever the stored value is 0.0, and it fills lat as
     * a side effect.
     */
    var lon = 0.0
        get() {
            if (field == 0.0) {
                this.asInputStream?.use { inputStream ->
                    try {
                        val exifInterface = ExifInterface(inputStream)
                        val contextGeo = ExifGeoConverter(exifInterface)

                        contextGeo.latitude?.let {
                            lat = it
                        }
                        contextGeo.longitude?.let {
                            field= it
                        }

                    } catch (exc: Exception) {
                        Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(exc,"Error getting longitude: "))
                    }
                }
            }
            return field
        }

    /**
     * The first read asks AppPreferences and caches the answer in newProperty. setNew replaces
     * only the cache, while setNewAndSave also persists the value.
     */
    val isNew: Boolean
        get() {
            newProperty?.let { return it }
            val status = AppPreferences.isNew(this)
            newProperty = status
            return status
        }

    /**
     * Derived entirely from isNew, so reading it can trigger the same preference lookup.
     */
    val isSent: Boolean
        get() = !isNew

    /**
     * No local state is kept; both reading and writing go through Selections, keyed by this
     * object.
     */
    var isSelected: Boolean
        get() {
            return Selections.isSelected(this)
        }
        set(selected) {
            Selections.setSelected(this, selected)
        }

    /**
     * An IO-dispatcher scope that convertToJPEG uses to deliver the converter's result to the
     * listener off the converter's callback thread.
     */
    private val networkScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Checks existence in the same order as the representation. A converted version counts as
     * present without touching the disk. A plain file checks its path. A URI is opened for reading
     * and closed at once, and FileNotFoundException means false.
     */
    val exists: Boolean
        get() {
            if (convertedVersion != null) return true
            if (isFile) return File(filePath).exists()
            uri?.let {
                try {
                    PhotoSyncApp.getContentResolver().openAssetFileDescriptor(it, "r")?.close()
                    return true
                } catch (e: FileNotFoundException) {
                    return false
                }
            }
            return false
        }

    /**
     * Goes through calculateLength, so it reflects the converted copy if one is set, and it is
     * false for a length of 0 or -1.
     */
    val hasSize: Boolean
        get() = calculateLength() > 0L

    /**
     * Looks only at filePath; items known only by a URI always report false. A zero-byte or
     * unreadable file is treated as inaccessible.
     */
    val isAccessible: Boolean
        get() {
            filePath?.let {
                val file = File(it)
                return (file.exists() && file.length() > 0 && file.canRead())
            }
            return false
        }

    /**
     * Decided by FileUtil from the file's path and the app context.
     */
    val isOnExtSdCard: Boolean
        get() {
            val c = File(filePath)
            if (FileUtil.isOnExtSdCard(c, PhotoSyncApp.appContext)) {
                return true
            }
            return false
        }

    /**
     * Files off the external SD card always report writable. Files on it depend on a write
     * permission stored per SD card path. filePath must be non-null in that case.
     */
    val isWriteable: Boolean
        get() {
            if(isOnExtSdCard) {
                return (PhotoSyncPrefs.hasWritePermissionForSDCardPath(filePath!!))
            } else {
                return true
            }
        }

    /**
     * Each access yields a new file. Callers that keep it must add it to createdTemporaryFiles so
     * that cleanup removes it.
     */
    val newTemporaryFile: File
        get() {
            return TemporaryDataManager.getTemporaryFile(".tmp")!!
        }

    /**
     * A width of 0 means unknown and triggers a size probe that also fills height, and for RAW
     * files also taken and orientation. A probe that fails leaves 0, so it is tried again on the
     * next call.
     */
    fun retrieveWidth(): Int {
        if (width == 0) setImageSizeFromFile()
        return width
    }

    /**
     * Same lazy probe as retrieveWidth, triggered here by a height of 0.
     */
    fun retrieveHeight(): Int {
        if (height == 0) setImageSizeFromFile()
        return height
    }

    // Filter bits: photo, RAW, video, JPG, PNG, HEIC, new, sent
    fun viewFilterApplies(filter: Int): Boolean {
        // The bits are OR-ed, so the file passes as soon as any set bit matches, and 0 means no
        // filter. For example, 0x6 (RAW or video) passes a RAW or a video and rejects a JPG. 0xC0
        // (new or sent) passes everything.
        if (filter == 0) return true
        if ((filter and 0x1) > 0 && !isVideo()) return true
        if ((filter and 0x2) > 0 && isRAW()) return true
        if ((filter and 0x4) > 0 && isVideo()) return true
        if ((filter and 0x8) > 0 && isJPG()) return true
        if ((filter and 0x10) > 0 && isPNG()) return true
        if ((filter and 0x20) > 0 && isHEIC()) return true
        if ((filter and 0x40) > 0 && isNew) return true
        return (filter and 0x80) > 0 && !isNew
    }

    /**
     * Non-RAW files, and RAW files that have a JPG asset, are measured by decoding only the bounds
     * of representation's path, so no pixels are loaded. Other RAW files are parsed by RAWHelper,
     * which also supplies the capture date and orientation. The helper is kept so that the
     * orientation getter can prefer it.
     */
    private fun setImageSizeFromFile() {
        if (!isRAW() || isRAWJPG) {
            try {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(representation.filePath, options)
                width = options.outWidth
                height = options.outHeight
            } catch (e: Exception) {
                Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Error setting image size from file for file " + filePath)
            }
            return
        }
        // getAsFile may copy URI content into a temporary file and make it convertedVersion before
        // RAWHelper reads it.
        getAsFile()?.let {
            val helper = RAWHelper(it.absolutePath)
            rawHelper = helper
            if (helper.isSuccess) {
                width = helper.rawWidth
                height = helper.rawHeight
                taken = helper.recordingDate
                orientation = helper.orientation
            }
        }
    }

    /** Return a new temporary file with the passed extension
     * @return a file reference to a temporary file
     */
    fun newTemporaryFileWithExtension(extension: String): File {
        return TemporaryDataManager.getTemporaryFile(extension)!!
    }

    /**
     * With client-side encryption the size must match the encrypted upload, so
     * TBAssetEncryptorDecryptor computes it. Otherwise this is the plain current length.
     */
    fun calculateLengthForTarget(serviceConfiguration: ServiceConfiguration): Long {
        if (usesClientSideEncryption(serviceConfiguration)) {
                return TBAssetEncryptorDecryptor(this, serviceConfiguration).encryptedFileSize()
            } else {
                return calculateLength()
        }
    }
    /**
     * Tries the converted file first, then the path, then an asset file descriptor on the URI. It
     * returns 0 when the URI cannot be opened or when there is neither a file nor a URI. A
     * provider that reports an unknown length gives AssetFileDescriptor's -1.
     */
    fun calculateLength(): Long {
        convertedVersion?.let {
            return it.length()
        } ?: run {
            if(isFile) {
                return File(filePath).length()
            } else {
                uri?.let {
                    try {
                        val assetFileDescriptor = PhotoSyncApp.getContentResolver().openAssetFileDescriptor(it, "r")
                        assetFileDescriptor?.use { afd ->
                            return afd.length
                        }
                    } catch (e: FileNotFoundException) {
                    }
                }
            }
        }
        return 0
    }

    /**
     * Causes temporary files associated with this file to be removed
     */
    fun cleanup() {
        // Delete any temporary files
        convertedVersion?.let {
            // The finally block clears convertedVersion even when delete throws, so a file that
            // failed to delete is not used as the representation again.
            try {
                it.delete()
            } catch(e: SecurityException) {
                Logger.getLogger(TAG).error("Unable to delete temporary file for $this: ${e.localizedMessage}")
            } catch (e: Exception) {
                Logger.getLogger(TAG).error("Unable to delete temporary file for $this: ${e.localizedMessage}")
            } finally {
                this.convertedVersion = null
            }
        }
        // Delete any additional temporary files created during transfer process
        createdTemporaryFiles.forEach {
            // The exists check skips files that are already gone, including a converted version
            // deleted just above that was also registered here. The list itself is not cleared;
            // reset does that.
            if(it.exists()) {
                it.delete()
            }
        }
    }

    /**
     * Media file can be retransfered
     */
    fun reset() {
        // Forgets the temporary files and the converted copy without deleting them. Anything still
        // on disk stays there unless cleanup ran first.
        createdTemporaryFiles.clear()
        convertedVersion = null
        transferVariation = false
    }

    /**
     * Copy input stream to file
     * @param inputStream the input stream to read bytes from
     * @param outputFile the file to write bytes to
     */
    protected fun copyToFile(inputStream: InputStream, outputFile: File) {
        // Okio buffers both ends. The outer use closes the input even if opening or writing the
        // output fails. An existing outputFile is overwritten.
        val source = inputStream.source().buffer()
        val sink = outputFile.sink().buffer()

        source.use { input ->
            sink.use { output ->
                output.writeAll(input)
            }
        }
    }

    fun getFileExtension(): String? {
        return filename.fileExtension()
    }

    /**
     * Returns the original data as a file, copying it to a temporary file when it isn't a plain file
     */
    fun getOriginalAsFile(): File? {
        // A plain file is returned as is, with no copy. Otherwise the original URI content, never
        // the converted version, is copied into a fresh temporary file registered for cleanup. If
        // no stream can be opened, the empty temporary file is still returned rather than null.
        if (isFile) {
            filePath?.let {
                return File(it)
            }
            return null
        } else {
            val of = newTemporaryFile
            createdTemporaryFiles.add(of)
            val inputStream = asOriginalInputStream
            inputStream?.let {
                copyToFile(inputStream, of)
            }
            return of
        }
    }

    /**
     * Makes a temporary file copy of the current asset state
     * @return the generated file
     */
    fun makeTemporaryCopy(): File? {
        // Copies the current representation, which may be a converted version, so later steps work
        // on a snapshot. It returns null only when no stream can be opened.
        val inputStream = asInputStream
        inputStream?.let {
            val of = newTemporaryFile
            createdTemporaryFiles.add(of)
            copyToFile(inputStream, of)
            return of
        }
        return null
    }

    /**
     * Get data partly from the current representation of the file
     * @param start the start offset for partial data reading
     * @param length the length for partial data reading
     * @return the data read
     */
    fun asPartialData(start: Long, length: Long): ByteArray {
        // Skips start bytes and reads exactly length bytes. For example, start 1000 and length 500
        // return bytes 1000 to 1499. Okio throws EOFException when fewer bytes remain, and an
        // empty array is returned only when no stream can be opened.
        val inputStream = asInputStream
        inputStream?.let {
            val source = it.source().buffer()
            source.skip(start)
            val data = source.readByteArray(length)
            source.close()
            return data
        } ?: return ByteArray(0)
    }

    /**
     * Get the current representation of the file as a File reference
     * @return the file reference
     */
    fun getAsFile(): File? {
        // For URI items, the first call copies the content to a temporary file and caches it as
        // convertedVersion. Later calls, as well as asInputStream and calculateLength, then use
        // that copy until cleanup or reset clears it.
        convertedVersion?.let {
            return it
        } ?: run {
            if(isFile) {
                filePath?.let {
                    return File(it)
                }
                return null
            } else {
                convertedVersion = getOriginalAsFile()
                return convertedVersion
            }
        }
    }

    /** Looks up the media store entry of the represented asset
     * @return the media store file
     */
    fun getAsMediaFile(): com.anggrayudi.storage.media.MediaFile? {
        // The media type is chosen with isVideo, and the lookup relies on mediaStoreId. An id of 0
        // is passed through unchanged.
        return MediaStoreCompat.fromMediaId(PhotoSyncApp.appContext, if (isVideo()) MediaType.VIDEO else MediaType.IMAGE, mediaStoreId)
    }

    /** Gets an input stream for the current representation of the asset
     * @return the input stream
     */
    val asInputStream: InputStream?
        get() {
            // Opens the converted file, then the path, then the URI. Catching NullPointerException
            // covers a missing filePath or uri hit by the non-null assertions. The caller owns the
            // returned stream and must close it.
            try {
                convertedVersion?.let {
                    return FileInputStream(it)
                } ?: run {
                    if (isFile) {
                        return FileInputStream(filePath!!)
                    } else {
                        val cr = PhotoSyncApp.getContentResolver()
                        return cr.openInputStream(uri!!)
                    }
                }
            } catch (e: java.lang.NullPointerException) {
                Logger.getLogger(TAG).error("Unable to create InputStream for $this: ${e.localizedMessage}")
            } catch (e: FileNotFoundException) {
                Logger.getLogger(TAG).error("Unable to create InputStream for $this: ${e.localizedMessage}")
            }
            return null
        }

    /** Gets an original input stream for the represented asset
     * @return the input stream
     */
    val asOriginalInputStream: InputStream?
        get() {
            // Skips convertedVersion, so it always yields the untouched source. getOriginalAsFile
            // uses it, so metadata and original copies come from the real file.
            try {
                if (isFile) {
                    return FileInputStream(filePath!!)
                } else {
                    val cr = PhotoSyncApp.getContentResolver()
                    return cr.openInputStream(uri!!)
                }
            } catch (e: java.lang.NullPointerException) {
                Logger.getLogger(TAG).error("Unable to create InputStream for $this: ${e.localizedMessage}")
            } catch (e: FileNotFoundException) {
                Logger.getLogger(TAG).error("Unable to create InputStream for $this: ${e.localizedMessage}")
            }
            return null
        }

    /**
     * Get the absolute path of the file
     * @return the full path
     */
    val absolutePath: String
        get() {
            // Returns filePath, else the path part of the URI, else an empty string. For content
            // URIs this is the URI path, not a filesystem path.
            filePath?.let {
                return it
            } ?: run {
                uri?.let {
                    it.path?.let {
                        return it
                    }
                }
                return ""
            }
        }

    val isMotionPhoto: Boolean
        get() {
            if(isVideo()) {
                return false
            } else {
                return false
            }
    }

    /**
     * Returns the media store id as text when the item is indexed. Otherwise it returns filePath,
     * or "unknown" when there is no path either.
     */
    fun getContentUriPath(): String {
        if (mediaStoreId == 0L) {
            filePath?.let { return it } ?: return "unknown"
        } else return mediaStoreId.toString()
    }

    /**
     * True when there is no URI, or when the URI has no scheme, such as a bare path parsed as a
     * Uri. Content URIs count as non-files and are read through the ContentResolver.
     */
    val isFile: Boolean get() {
        val uri = this.uri
        return uri == null || uri.scheme == null
    }

    /**
     * Uses the file's last-modified time. It returns the current time when there is no path or the
     * file is missing.
     */
    fun fileDate(): Date {
        filePath?.let {
            val file = File(it)
            if (file.exists()) return Date(file.lastModified())
        }
        return Date()
    }

    /**
     * RAW files and other images share the photo drawables, and videos get their own. The square
     * flag picks the small or large set, and the app theme picks dark or light.
     */
    fun getPlaceholderDrawable(square: Boolean): Int {
        if (square) {
            if (isRAW()) {
                if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) return R.drawable.photo_grid_small_dark
                else return R.drawable.photo_grid_small_light
            } else if (isVideo()) {
                if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) return R.drawable.video_grid_small_dark
                else return R.drawable.video_grid_small_light
            } else {
                if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) return R.drawable.photo_grid_small_dark
                else return R.drawable.photo_grid_small_light
            }
        } else {
            if (isRAW()) {
                if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) return R.drawable.photo_grid_large_dark
                else return R.drawable.photo_grid_large_light
            } else if (isVideo()) {
                if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) return R.drawable.video_grid_large_dark
                else return R.drawable.video_grid_large_light
            } else {
                if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK) return R.drawable.photo_grid_large_dark
                else return R.drawable.photo_grid_large_light
            }
        }
    }

    /**
     * Attaching a JPG to a RAW marks the RAW as RAW+JPG, which changes how size and thumbnails are
     * found. Nothing checks for duplicates, so adding the same asset twice lists it twice.
     */
    fun addAsset(mf: MediaFile) {
        if (isRAW() && mf.isJPG()) {
            isRAWJPG = true
        }
        mf.parent = this
        assets.add(mf)
    }

    /**
     * The first associated file that is a plain image, or this file itself
     */
    val representation: MediaFile
        get() {
            // The first asset that is not a video, a RAW file or an XMP sidecar wins, so insertion
            // order decides when several qualify. Without such an asset the file represents
            // itself.
            for (file in assets) {
                if (!file.isVideo() && !file.isRAW() && !file.isMetadata()) {
                    return file
                }
            }
            return this
        }

    /**
     * Landscape files keep size as the width. Portrait and square files scale it by width over
     * height; for example, 3000x4000 with size 400 gives ratio 0.75 and a width of 300. Unknown
     * dimensions return size unchanged.
     */
    fun getAspectWidthForSize(size: Int): Int {
        if (retrieveWidth() != 0 && retrieveHeight() != 0) {
            val ratio = retrieveWidth()*1.0/(retrieveHeight()*1.0)
            if(ratio > 1.0) {
                return size
            } else {
                return (size*1.0*ratio).toInt()
            }
        }
        return size
    }

    /**
     * Landscape files shrink the height. For example, 4000x3000 with size 400 gives ratio 1.333
     * and a height of 300. Portrait and square files keep size, and unknown dimensions return
     * size.
     */
    fun getAspectHeightForSize(size: Int): Int {
        if (retrieveWidth() != 0 && retrieveHeight() != 0) {
            val ratio = retrieveWidth()*1.0/(retrieveHeight()*1.0)
            if(ratio > 1.0) {
                return (size*1.0/ratio).toInt()
            } else {
                return size
            }

        }
        return size
    }

    /**
     * Assets are deleted first and their results are ignored. Only this file's own deletion
     * decides the return value. An item without filePath returns false.
     */
    fun delete(): Boolean {
        assets.forEach {
            it.delete()
        }

        filePath?.let {
            // Before Android Q, internal storage goes through FileUtil.deleteFile; everything else
            // goes through HybridFile. On success both branches remove the media store row, the
            // VisualMediaStore entry and the autotransfer queue entry, in that order.
            if(it.isInternalStorage() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val r = File(it)
                val success = FileUtil.deleteFile(r, PhotoSyncApp.appContext)
                if (success) {
                    removeInMediaStore()
                    VisualMediaStore.removeMediaFile(this)
                } else {
                    Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Could not delete file " + it)
                }
                if (success) AppPreferences.removeFileFromAutotransferQueue(this)
                return success
            } else {
                val r = HybridFile(it)
                val success = r.delete()
                if (success) {
                    removeInMediaStore()
                    VisualMediaStore.removeMediaFile(this)
                } else {
                    Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Could not delete file " + it)
                }
                if (success) AppPreferences.removeFileFromAutotransferQueue(this)
                return success
            }
        } ?: run {
            return false
        }
    }

    /**
     * Returns true at once if the file is already in the target bucket. Otherwise assets are
     * transferred first, with their results ignored. The destination is displayName inside
     * bucketPath. An existing file with identical MD5 counts as already transferred; otherwise a
     * free numbered name is found. After the copy, a media store entry is created, and the source
     * is then either removed (move) or marked as sent (copy).
     */
    protected fun transferToBucket(bucket: MediaBucket, move: Boolean, listener: MediaProgressListener?): Boolean {
        // See if we're already in the bucket, if so there is no action needed
        if (bucket.identifier == bucketId) {
            return true
        }

        // Each asset runs the same transfer, so a RAW's JPG or XMP sidecar follows it into the
        // bucket.
        if (assets.size > 0) {
            for (mediaFile in assets) {
                mediaFile.transferToBucket(bucket, move, listener)
            }
        }

        // Bucketpath may be null
        var newName = File(bucket.bucketPath.orEmpty().stringByAddingPathComponent(displayName))
        // Do not overwrite original file
        if(newName.exists()) {
            // When the existing destination has the same checksum as the source, no bytes are
            // copied. A move still removes the source, and a copy still marks it as sent.
            try {
                val checksum = MD5Checksum.createChecksum(File(filePath))
                if (checksum == MD5Checksum.createChecksum(newName)) {
                    if(move) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            DeleteHelper.addFileToDelete(this)
                        } else {
                            this.delete()
                        }
                    } else {
                        this.setNewAndSave(false)
                    }
                    return true
                }
                // Picks the next numbered name until a free one is found. "IMG.jpg" becomes "IMG
                // (2).jpg", then "IMG (3).jpg", and so on. Each candidate that exists is
                // checksummed, and a matching duplicate ends the transfer successfully.
                while(newName.exists()) {
                    val path: File? = newName.parentFile
                    val filenameWithoutExtension = newName.name.filenameWithoutExtension()
                    val extension = newName.name.fileExtension()
                    // The pattern finds a parenthesised number in the base name, and replaceAll
                    // writes that number plus one in its place. So "IMG (2)" becomes "IMG (3)".
                    val p = Pattern.compile("\\((\\d+)\\)", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
                    val m = p.matcher(filenameWithoutExtension)
                    if (m.find()) {
                        val n = Integer.parseInt(m.group(1))
                        val newFilename = m.replaceAll("(" + (n + 1) + ")")
                        newName = File(path, "$newFilename.$extension")
                    } else {
                        // A name without a number gets " (2)" before the extension.
                        newName = File(path, "$filenameWithoutExtension (2).$extension")
                    }
                    // Check again ...
                    if(newName.exists() && MD5Checksum.createChecksum(newName) == checksum.toString()) {
                        if(move) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                DeleteHelper.addFileToDelete(this)
                            } else {
                                this.delete()
                            }
                        } else {
                            this.setNewAndSave(false)
                        }
                        return true
                    }
                }
            } catch (exc: IOException) {
                exc.printStackTrace()
                return false
            } catch (exc: Exception) {
                exc.printStackTrace()
                return false
            }
        }

        // Copies the current representation, so a converted or resized version is what lands in
        // the bucket.
        val `in` = this.asInputStream
        if (`in` != null) {
            // The total for the progress fraction comes from calculateLength. For example, 32768
            // bytes copied out of 131072 reports 0.25. A total of 0 yields an infinite or NaN
            // fraction.
            val size = this.calculateLength().toDouble()
            val `out`: OutputStream = BufferedOutputStream(FileOutputStream(newName), 1024 * 64)
            if (FileUtil.copyFile(
                    `in`,
                    `out`,
                    1024 * 64,
                    object : FileStreamTransferProgress {
                        override fun onChunkTransferred(currentChunk: Long, totalTransferred: Long) {
                            listener?.setTotalprogress((totalTransferred / size).toFloat())
                        }
                    }
                )
            ) {
                // Create in media store
                bucket.createMediaStoreEntry(newName.absolutePath)

                // From Android R on, the move's deletion is queued in DeleteHelper instead of
                // being done here. Before R the file is deleted directly, together with its assets
                // and its media store entries.
                if (move) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        DeleteHelper.addFileToDelete(this)
                    } else {
                        this.delete()
                    }
                } else {
                    this.setNewAndSave(false)
                }
                return true
            }
        }
        return false
    }

    fun moveToBucket(targetBucket: MediaBucket, listener: MediaProgressListener?): Boolean {
        return transferToBucket(targetBucket, true, listener)
    }

    fun copyToBucket(targetBucket: MediaBucket, listener: MediaProgressListener?): Boolean {
        return transferToBucket(targetBucket, false, listener)
    }

    /**
     * Deletes the row with this id from the Files collection of the external volume. Errors are
     * only logged, so callers cannot tell whether the row went away.
     */
    fun removeInMediaStore() {
        val contentResolver = PhotoSyncApp.appContext.contentResolver
        try {
            // With mediaStoreId 0 the URI points at row 0.
            val deleteUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), mediaStoreId)
            contentResolver.delete(deleteUri, null, null)
        } catch (exc: Exception) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(exc,"Cannot remove mediaobject in mediastore: "))
        }
    }

    /**
     * Reading lat and lon here triggers the lazy EXIF load. A location exactly at 0,0 reads as no
     * location.
     */
    fun hasLocation(): Boolean {
        Logger.getLogger(TAG).debug(String.format("hasLocation: lat=%1\$.6f, lon=%2\$.6f", lat, lon))
        return lat != 0.0 || lon != 0.0
    }

    /**
     * The key is the MD5 hex of "path-isThumbnail-width-height-square". For example,
     * "/a.jpg-true-200-200-false" maps to one stable 32-character name per size and crop variant.
     */
    fun getCacheName(isThumbnail: Boolean, width: Int, height: Int, square: Boolean): String {
        return encode(String.format("%1\$s-%2\$b-%3\$d-%4\$d-%5\$b", filePath, isThumbnail, width, height, square))
    }

    /**
     * Cache location for the thumbnail extracted from a RAW file
     */
    val customRAWThumbnailPath: File
        get() {
            // The name is the MD5 of the path and the taken date, plus "-RAW". Changing taken,
            // which setImageSizeFromFile does for RAW files, therefore changes the cache location.
            val cacheName = encode(String.format("%1\$s-%2\$s", filePath, taken.toString())) + "-RAW"
            // Fans the cache out into two directory levels from the first three and the next three
            // characters of the name. A name starting "abcdef" lives under abc/def/. Missing
            // directories are created.
            val directory = File(File(PhotoSyncApp.getCustomImageCacheDir(), cacheName.substring(0, 3)), cacheName.substring(3, 6))
            if (!directory.exists()) {
                directory.mkdirs()
            }
            return File(directory, cacheName)
        }

    /**
     * Writes JPEG at the given quality. Above Android Q, JPEGManipulator then removes the ICC
     * profile, using a temporary .jpg. It returns f on success and null when f is null or writing
     * fails. Interrupted writes fail without being logged.
     */
    fun saveBitmapToFile(image: Bitmap, quality: Int, f: File?): File? {
        f?.let {
            try {
                val out = FileOutputStream(it)
                image.compress(Bitmap.CompressFormat.JPEG, quality, out)
                out.close()

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    val tmpFile = TemporaryDataManager.getTemporaryFile(".jpg")
                    tmpFile?.let { tmp ->
                        val jpegManipulator = JPEGManipulator(it, tmp)
                        jpegManipulator.removeICCProfile()
                    }
                }
                return it
            } catch (exc: Exception) {
                if(exc !is InterruptedIOException) {
                    Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(exc,"error saving bitmap to " + it.absolutePath))
                }
                return null
            }
        }
        return null
    }

    /**
     * Uses JPEG quality 75.
     */
    fun saveBitmapToFile(image: Bitmap, f: File?): File? {
        return saveBitmapToFile(image, 75, f)
    }

    /**
     * Writes the new duration to the media store row with this id in the external Files
     * collection. Failures are swallowed.
     */
    private fun updateDuration(newLength: Long) {
        val projection = ArrayList<String>()
        projection.add(MediaStore.Files.FileColumns._ID)
        projection.add(MediaStore.Files.FileColumns.DURATION)
        val selection = "_id = $mediaStoreId"
        val cr = PhotoSyncApp.appContext.contentResolver

        val newValues = ContentValues()
        newValues.put(MediaStore.Files.FileColumns.DURATION, newLength)
        try {
            cr.update(MediaStore.Files.getContentUri("external"), newValues, selection, null)
        } catch (e: Exception) {
            // ignore errors
        }
    }

    /**
     * setNewAndSave and setNewAndDeleteStatusAndSave do nothing for subclasses that return false.
     */
    open val isMedia: Boolean get() = true

    /**
     * MD5 encoding of the source string
     * @param src un-encoded string
     * @return an encoded string representing the MD5 sum
     */
    protected fun encode(src: String): String {
        // Each byte is appended as two zero-padded hex digits, so the result is 32 characters
        // long. If MD5 is unavailable, src is returned unchanged.
        try {
            var MD5 = "MD5"

            // Create MD5 Hash
            val digest = MessageDigest.getInstance(MD5)
            digest.update(src.toByteArray())
            val messageDigest = digest.digest()

            // Create Hex String
            val hexString = StringBuffer()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
                // "ffffffff".
                var h = String.format("%02x", 0xFF and aMessageDigest.toInt())
                hexString.append(h)
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return src
    }

    /** Build a file name based on the passed ServiceConfiguration and the serviceconfiguration settings
     * @param serviceConfiguration the configuration object to use when generating the file name
     * @return a string representing the new filename
     */
    fun filenameForConfiguration(serviceConfiguration: ServiceConfiguration): String {
        // Fills the configuration's name pattern with placeholders, applies the extension
        // preference and cleans the result. HEIF files then get a jpg extension when conversion is
        // on, when it is "both" and this is the converted variant, when location data is stripped,
        // or when a transfer size limit is set. Finally rclone name encryption or an OpenSSL
        // suffix may apply.
        val pattern = serviceConfiguration.filenameType
        val ext = PhotoSyncPrefs.getStringPreference(
            serviceConfiguration,
            "pref_key_file_extension",
            "original"
        )
        // The Wi-Fi or cellular key is chosen by the current connection, so the same file can get
        // different names on different networks.
        val heif = PhotoSyncPrefs.getStringPreference(
            serviceConfiguration,
            if(PhotoSyncApp.isWifi()) "pref_key_service_wifi_heifjpeg" else "pref_key_service_cellular_heifjpeg",
            "off"
        )
        val skipLocationData = !PhotoSyncPrefs.getBooleanPreference(serviceConfiguration, if(PhotoSyncApp.isWifi()) "pref_key_service_wifi_location_data" else "pref_key_service_cellular_location_data", true)
        // -1 means no size limit. Any other value gives HEIF files a jpg extension below.
        val transferSize = if(PhotoSyncApp.isWifi()) serviceConfiguration.transferSize() else serviceConfiguration.transferSizeCellular()

        try {
            // For example, a pattern that yields "IMG_1.heic", with conversion set to "on", ends
            // as "IMG_1.jpg".
            var result = PhotoSyncPrefs.replaceFilenamePlaceholders(pattern, this, ext).cleanFilename(serviceConfiguration)
            if (this.isHEIF() && heif == "on") {
                result = result.setFileExtension("jpg")
            }
            if (this.isHEIF() && heif == "both" && transferVariation == true) {
                result = result.setFileExtension("jpg")
            }
            if(this.isHEIF() && skipLocationData) {
                result = result.setFileExtension("jpg")
            }
            if(this.isHEIF() && transferSize != -1) {
                result = result.setFileExtension("jpg")
            }
            // The name is encrypted when a filename mode is active (as rclone does, whether or not
            // directory names are encrypted).
            if (usesRcloneEncryption(serviceConfiguration)) {
                if (filenameEncryptionMode(serviceConfiguration) != EncryptionFilenameMode.EncryptionFilenameNone) {
                    return TBAssetEncryptorDecryptor.encryptName(result, serviceConfiguration, false)
                }
            }
            // OpenSSL mode keeps the plain name and appends its extension after a dot, so
            // "IMG_1.jpg" becomes "IMG_1.jpg." followed by that extension.
            if (usesOpensslEncryption(serviceConfiguration)) {
                return result + '.' + opensslFilenameExtension(serviceConfiguration)
            }
            return result
        } catch (exc: Exception) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(exc, "Error replacing file name with format " + pattern + ": "))
            // The fallback uses the cleaned displayName and applies only the "on" HEIF rule.
            // Encryption and the other extension rules are skipped, and "" is returned when there
            // is no usable name.
            displayName?.let {
                it.cleanFilename(serviceConfiguration)?.let {
                    return if (this.isHEIF() && heif == "on") {
                        it.setFileExtension("jpg")
                    } else {
                        it
                    }
                }
            }
            return ""
        }
    }

    /**
     * Build a file name from the passed format and extension handling
     * @param serviceConfiguration the configuration object to use when generating the file name
     * @return a string representing the new filename
     */
    fun filenameWithFormat(serviceConfiguration: ServiceConfiguration, pattern: String, ext: String?): String? {
        // Same placeholder filling and cleaning as filenameForConfiguration, but with the caller's
        // pattern and extension and no HEIF or encryption changes.
        try {
            return PhotoSyncPrefs.replaceFilenamePlaceholders(pattern, this, ext).cleanFilename(serviceConfiguration)
        } catch (exc: Exception) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(exc, "Error replacing file name with format " + pattern + ": "))
            displayName?.let {
                it.cleanFilename(serviceConfiguration)?.let {
                    return it
                }
            }
            return ""
        }
    }

    /**
     * This check and the other suffix checks below compare the lower-cased displayName with no dot
     * required, so "photo.xjpg" also counts as JPG. A null displayName always gives false.
     */
    fun isJPG(): Boolean {
        displayName?.let {
            return (it.lowercase(Locale.ROOT).endsWith("jpg") or it.lowercase(Locale.ROOT).endsWith("jpeg"))
        } ?: run {
            return false
        }
    }

    fun isPNG(): Boolean {
        displayName?.let {
            return it.lowercase(Locale.ROOT).endsWith("png")
        } ?: run {
            return false
        }
    }

    fun isHEIC(): Boolean {
        displayName?.let {
            return it.lowercase(Locale.ROOT).endsWith("heic")
        } ?: run {
            return false
        }
    }

    fun isXMP(): Boolean {
        displayName?.let {
            return it.lowercase(Locale.ROOT).endsWith("xmp")
        } ?: run {
            return false
        }
    }

    /**
     * Returns whether this is a video file
     * @return Boolean
     */
    open fun isVideo(): Boolean {
        // Matches "video" anywhere in the normalised MIME type. Anything unknown falls back to
        // octet-stream and so counts as an image.
        return mimetype.contains("video")
    }

    /**
     * A case-insensitive match on the path, the bucket name or the file name.
     */
    open fun isScreenshot(): Boolean {
        return (absolutePath.contains("screenshot", ignoreCase=true) || bucketDisplayName.contains("screenshot", ignoreCase=true) || filename.contains("screenshot", ignoreCase=true))
    }

    /**
     * Looks only at the path and the bucket name, not the file name.
     */
    open fun isWhatsApp(): Boolean {
        return (absolutePath.contains("whatsapp", ignoreCase=true) || bucketDisplayName.contains("whatsapp", ignoreCase=true))
    }

    /**
     * Changes only the in-memory cache behind isNew; nothing is persisted.
     */
    fun setNew(value: Boolean) {
        newProperty = value
    }

    /**
     * Updates the cache and persists the flag, then records the sent state under the id string as
     * the inverse of new.
     */
    fun setNewAndSave(value: Boolean) {
        if(!this.isMedia) {
            return
        }
        setNew(value)
        AppPreferences.setNew(this, value, true)
        PhotoSyncApp.setSentObject(mediaStoreId.toString(), !value)
    }

    /**
     * Same as setNewAndSave, but also stores a delete status together with the flag.
     */
    fun setNewAndDeleteStatusAndSave(value: Boolean, status: String) {
        if(!this.isMedia) {
            return
        }
        setNew(value)
        AppPreferences.setNewAndDeleteStatus(this, value, status, true)
        PhotoSyncApp.setSentObject(mediaStoreId.toString(), !value)
    }

    /**
     * Images include their orientation, so reading it may consult a RAWHelper.
     */
    override fun toString(): String {
        if (isVideo()) return title
        return String.format("%1\$s: rotation = %2\$d", title, orientation)
    }

    /**
     * Identity is the media store id alone, so every item with id 0 equals every other such item,
     * whatever its path or URI.
     */
    override fun equals(o: Any?): Boolean {
        return when {
            o == null -> false
            this === o -> true
            o !is MediaFile -> false
            else -> o.mediaStoreId == mediaStoreId
        }
    }

    override fun hashCode(): Int {
        // Consistent with equals, which compares the media store id alone.
        return mediaStoreId.hashCode()
    }

    /**
     * A polynomial hash with base 29 modulo 10007, so the result lies in 0 to 10006. For example,
     * "ab" gives 97 after the first character and (97*29 + 98) % 10007 = 2911 after the second.
     */
    private fun titleHash(): Int {
        val PRIME = 29
        val CMD = 10007
        var hash = 0

        val extracted = title
        for (i in 0 until extracted.length) {
            // Reducing both the product and the sum modulo CMD keeps every intermediate value
            // small enough for an Int.
            hash = (hash * PRIME % CMD + extracted[i].code) % CMD
        }

        return hash
    }

    /**
     * Return the identifier used for tagging selection: 0 means use uri (string) or filePath, otherwise use mediaStoreId as string
     */
    fun getSelectionIdentifier(): String {
        // Non-indexed items are identified by their URI, then by their path, and finally by the
        // title hash. Different titles can collide on that hash.
        if (mediaStoreId == 0L) {
            if(uri != null) return uri.toString() else if(filePath != null) return filePath!! else return titleHash().toString()
        } else {
            return mediaStoreId.toString()
        }
    }

    /** Toggle selection state of associated file in Selections
     */
    fun toggleSelection() {
        Selections.toggle(this)
    }

    /**
     * From Android Q, indexed items use the media store thumbnail, and RAW thumbnails are rotated
     * by orientation. Non-indexed items are rendered from a file copy. Before Q, the legacy
     * MINI_KIND thumbnails are used. When all of these produce nothing for a RAW file without a
     * JPG, the embedded RAW preview is tried. It returns null if nothing decodes.
     */
    fun asSmallThumbnailInputStream(size: Size): InputStream? {
        var `in`: InputStream? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (mediaStoreId > 0) {
                try {
                    val bitmap = PhotoSyncApp.getContentResolver().loadThumbnail(this.getExternalContentUri(), Size(size.width,size.height), null)
                    // The rotation is applied only to RAW files; the media store thumbnails of
                    // other images are used as delivered.
                    `in` = (if (this.isRAW() && orientation != 0) bitmap.rotate(orientation) else bitmap).toInputStream()
                } catch (ex: IOException) {
                }

            } else {
                if(isVideo()) {
                    try {
                        val asFile = getAsFile()
                        asFile?.let {
                            val bitmap = ThumbnailUtils.createVideoThumbnail(it, Size(size.width,size.height), null)
                            `in` = bitmap.toInputStream()
                        }
                    } catch (ex: IOException) {
                    }
                } else {
                    // getAsFile may copy URI content into a temporary file here and keep it as
                    // convertedVersion until cleanup.
                    val asFile = getAsFile()
                    asFile?.let {
                        val bitmap = BitmapUtil.decodeFile(it, kotlin.math.max(size.width,size.height), false)
                        if (bitmap != null) `in` = bitmap.toInputStream()
                    }
                }
            }
        } else {
            if(isVideo()) {
                if (mediaStoreId > 0) {
                    val options = BitmapFactory.Options()
                    val bitmap = MediaStore.Video.Thumbnails.getThumbnail(PhotoSyncApp.getContentResolver(), mediaStoreId, MediaStore.Video.Thumbnails.MINI_KIND, options)
                    if (bitmap != null) `in` = bitmap.toInputStream()
                } else {
                    try {
                        val asFile = getAsFile()
                        asFile?.let {
                            val bitmap = ThumbnailUtils.createVideoThumbnail(it.absolutePath, MediaStore.Video.Thumbnails.MINI_KIND)
                            if (bitmap != null) {
                                `in` = bitmap.toInputStream()
                            }
                        }
                    } catch (ex: IOException) {
                    }
                }
            } else {
                if (mediaStoreId > 0) {
                    val options = BitmapFactory.Options()
                    val bitmap = MediaStore.Images.Thumbnails.getThumbnail(PhotoSyncApp.getContentResolver(), mediaStoreId, MediaStore.Images.Thumbnails.MINI_KIND, options)
                    if (bitmap != null) `in` = bitmap.toInputStream()
                } else {
                    val asFile = getAsFile()
                    asFile?.let {
                        val bitmap = BitmapUtil.decodeFile(it, kotlin.math.max(width,height), false)
                        if (bitmap != null) `in` = bitmap.toInputStream()
                    }
                }
            }
        }
        // The last resort for a RAW without a JPG companion is its extracted preview, rotated by
        // orientation. Out-of-memory errors are logged, and null is returned.
        if (`in` == null && this.isRAW() && !isRAWJPG) {
            try {
                val rawThumbnailFile = extractRAWThumbnail()
                if (rawThumbnailFile != null) {
                    val bitmap = BitmapFactory.decodeFile(rawThumbnailFile.absolutePath)

                    if (bitmap != null) {
                        val rotated = BitmapUtil.rotate(bitmap, orientation)
                        if (rotated != null) `in` = rotated.toInputStream()
                    }
                }
            } catch (ex: OutOfMemoryError) {
                // Images too big for the system to handle, ignore for now
                Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Images are too big, out of memory")
            }
        }

        return `in`
    }

    /**
     * Images return the full current representation, not a thumbnail. Videos are read through the
     * app's own web server stream for this media store id, using the host and port from
     * PhotoSyncPrefs. A frame from the middle is grabbed, rotated by the stream's rotation
     * metadata and returned as a stream.
     */
    fun asThumbnailInputStream(size: Size): InputStream? {
        if(this.isVideo()) {
            val mediaMetadataRetriever = MediaMetadataRetriever()

            mediaMetadataRetriever.setDataSource("http://"+PhotoSyncPrefs.getWebServerNameAndPort()+"/api/1.0/stream/service/0/id/"+mediaStoreId)

            var duration = 0L
            val d = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            if (d != null) {
                try {
                    duration = d.toLong()
                } catch (exc: NumberFormatException) {}
            }

            // Duration is in milliseconds and getFrameAtTime takes microseconds, hence the factor
            // of 1000 below. A 10000 ms video yields the frame closest to 5,000,000 µs.
            val frameTime =  (duration / 2)
            val rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            var bitmap = mediaMetadataRetriever.getFrameAtTime(frameTime * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
            mediaMetadataRetriever.release()

            // A rotation value that does not parse as a number leaves the frame unrotated.
            if(bitmap != null && rotation != null) {
                try {
                    bitmap = BitmapUtil.rotate(bitmap, rotation.toInt())
                } catch (exc: NumberFormatException) {}
            }
            if(bitmap != null) {
                return bitmap.toInputStream()
            } else {
                return null
            }
        } else {
            return this.asInputStream
        }
    }

    /**
     * Retrieve a thumbnail from the media store or from the file itself
     * @param width the max width for cell display
     * @param height the max height for cell display
     * @param square whether the thumbnail should be cropped to a square
     * @param quality multiplier for down sampling large RAW previews
     * @return a Bitmap thumbnail
     */
    fun getRawThumbnail(width: Int, height: Int, square: Boolean, quality: Int): Bitmap? {
        // Videos use the media store or a frame from the file and are centre-cropped when square
        // is requested. Images use the media store from Android R on; before R they are decoded
        // from a file, or taken from legacy thumbnails when there is no file. RAW files without a
        // JPG fall back to their embedded preview, downsampled by quality.
        var bitmap: Bitmap? = null
        if (this.isVideo()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (mediaStoreId > 0) {
                    try {
                        bitmap = PhotoSyncApp.getContentResolver().loadThumbnail(this.getExternalContentUri(), Size(width,height), null)
                    } catch (ex: IOException) {
                    }
                } else {
                    filePath?.let {
                        bitmap = ThumbnailUtils.createVideoThumbnail(File(it), Size(width,height), null)
                    }
                }
            } else {
                if (mediaStoreId > 0) {
                    val options = BitmapFactory.Options()
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(PhotoSyncApp.getContentResolver(), mediaStoreId, if (square) MediaStore.Video.Thumbnails.MICRO_KIND else MediaStore.Video.Thumbnails.MINI_KIND, options)
                } else {
                    filePath?.let {
                        bitmap = ThumbnailUtils.createVideoThumbnail(it, MediaStore.Video.Thumbnails.MINI_KIND)
                    }
                }
            }
            bitmap?.let {
                // extractThumbnail centre-crops to the short side, so a 320x240 frame becomes
                // 240x240.
                if(square && it.width != it.height) {
                    bitmap = ThumbnailUtils.extractThumbnail(it, kotlin.math.min(it.width, it.height), kotlin.math.min(it.width, it.height))
                }
            }
            return bitmap
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                bitmap = PhotoSyncApp.getContentResolver().loadThumbnail(this.getExternalContentUri(), Size(width,height), null)
            } catch (ex: IOException) {
            }
            bitmap?.let {
                if(square && it.width != it.height) {
                    bitmap = ThumbnailUtils.extractThumbnail(it, kotlin.math.min(it.width, it.height), kotlin.math.min(it.width, it.height))
                }
            }
        } else {
            val asFile = getAsFile()
            if (asFile != null) {
                bitmap = BitmapUtil.decodeFile(asFile, kotlin.math.max(width,height), square)
                // Runs right after decoding and removes the temporary copy that getAsFile may have
                // made. It also deletes any other converted version and every registered temporary
                // file of this item.
                cleanup()
            } else {
                val options = BitmapFactory.Options()
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(PhotoSyncApp.getContentResolver(), mediaStoreId, if (square) MediaStore.Images.Thumbnails.MICRO_KIND else MediaStore.Images.Thumbnails.MINI_KIND, options)
                bitmap?.let {
                    if(square && it.width != it.height) {
                        bitmap = ThumbnailUtils.extractThumbnail(it, kotlin.math.min(it.width, it.height), kotlin.math.min(it.width, it.height))
                    }
                }
            }
        }
        // A null thumbnail here is the only way into the RAW fallback. The non-null assertions on
        // rawHelper below rely on extractRAWThumbnail having created the helper, which it does
        // whenever it returns a file.
        if(bitmap == null && this.isRAW() && !isRAWJPG) {
            try {
                val rawThumbnailFile = extractRAWThumbnail()
                if(rawThumbnailFile != null) {
                    var thumbWidth = rawHelper!!.thumbWidth
                    var thumbHeight = rawHelper!!.thumbHeight

                    if(thumbWidth > 0) {
                        val opts = BitmapFactory.Options()
                        // If the requested box already covers the preview, the preview is decoded
                        // at full size in RGB_565 and cropped to its own size.
                        if (width >= thumbWidth && height >= thumbHeight) {
                            opts.inPreferredConfig = Bitmap.Config.RGB_565
                            opts.inSampleSize = 1
                        } else {
                            var targetWidth = width
                            var targetHeight = height
                            val aspect = thumbWidth.toFloat() / thumbHeight.toFloat()
                            // The ratio on the side that needs the least shrinking, rounded down.
                            // For a 6000x4000 preview into 400x300, min(15, 13.33) gives 13.
                            val sampleSize = kotlin.math.floor(kotlin.math.min(thumbWidth.toFloat() / width, thumbHeight.toFloat() / height)).toInt()

                            // Without square, the short side follows from the long one to keep
                            // the preview's aspect. For 4000x3000 into 400x300, aspect 1.333 gives
                            // targetHeight round(400 / 1.333) = 300, so the output is 400x300.
                            if(!square && !(aspect > 1.0f)) {
                                targetWidth = Math.round(height * aspect)
                            }
                            if(!square && aspect > 1.0f) {
                                targetHeight = Math.round(width / aspect)
                            }

                            // Only previews whose long side exceeds 1280 are subsampled, by
                            // sampleSize times quality. Smaller previews decode in full and are
                            // only cropped.
                            if (maxOf(thumbWidth, thumbHeight) > 1280) {
                                opts.inSampleSize = sampleSize * quality
                            } else {
                                opts.inSampleSize = 1
                            }

                            opts.inPreferredConfig = Bitmap.Config.RGB_565
                            thumbWidth = targetWidth
                            thumbHeight = targetHeight
                        }
                        // The decoded preview is centre-cropped to the target size, then rotated
                        // by orientation.
                        bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(rawThumbnailFile.absolutePath, opts), thumbWidth, thumbHeight)
                        bitmap?.let {
                            bitmap = BitmapUtil.rotate(it, orientation)
                        }
                    }
                }
            } catch (ex: OutOfMemoryError) {
                // Images too big for the system to handle, ignore for now
                Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Images are too big, out of memory")
            }
        }
        return bitmap
    }

    /**
     * Any exception turns into the themed placeholder drawable for the requested shape. Images go
     * through BitmapUtil with the media store id, URI and orientation. Videos go through
     * getRawThumbnail, where quality plays no part.
     */
    fun getThumbnail(width: Int, height: Int, square: Boolean): Bitmap? {
        val context: Context = PhotoSyncApp.appContext
        if (isVideo()) {
            try {
                return getRawThumbnail(width, height, square, 0)
            } catch (e: Exception) {
                return BitmapFactory.decodeResource(context.resources, getPlaceholderDrawable(square))
            }
        }
        try {
            return BitmapUtil.getThumbnail(context.contentResolver, mediaStoreId, getExternalContentUri(), 1, square, orientation, width, height, false)
        } catch (e: Exception) {
            return BitmapFactory.decodeResource(context.resources, getPlaceholderDrawable(square))
        }
    }

    /**
     * Only XMP sidecars count as metadata, which is what keeps them out of representation.
     */
    fun isMetadata(): Boolean {
        return isXMP()
    }

    /**
     * Decided by FileUtil from filePath. A null path, whose NullPointerException is caught, means
     * not RAW, so URI-only items never count as RAW.
     */
    fun isRAW(): Boolean {
        var result = false
        try {
            if(FileUtil.mimeTypeRAW(filePath) != null) {
                result = true
            }
        } catch (exc: NullPointerException) {
        }
        return result
    }

    /**
     * Accepts both .heic and .heif suffixes, while isHEIC accepts .heic only.
     */
    fun isHEIF(): Boolean {
        displayName?.let {
            return it.lowercase(Locale.ROOT).endsWith("heic") or it.lowercase(Locale.ROOT).endsWith("heif")
        } ?: run {
            return false
        }
    }

    /**
     * Looks up the bucket by id first. An unknown bucket whose path contains "/camera/photo_" or
     * "/camera/video_" (case-sensitive) gets a camera bucket. Anything else falls back to the
     * all-media bucket.
     */
    fun getContainer(): MediaBucket {
        // Get bucket for bucketId
        var container = VisualMediaStore.getBucketWithId(bucketId)

        // If there is no container, depending on the filepath, we may attach to the camera
        if(container == null) {
            filePath?.let {
                if(it.contains("/camera/photo_") ||
                    it.contains("/camera/video_")) {
                    // Located in camera dir, associate with camera bucket
                    container = MediaBucket(PhotoSyncPrefs.cameraAlbumname, "camera", 9)
                }
            }
        }

        // Fallback to all
        return container ?: VisualMediaStore.mediaBucketAll
    }

    /**
     * displayName wins even when it is empty. Otherwise the last component of filePath is used,
     * and "" when neither is set.
     */
    val filename: String
        get() {
            var result = ""
            try {
                displayName?.let {
                    return it
                } ?: run {
                    filePath?.let {
                        result = it.lastPathComponent()
                    }
                }
            } catch(exc: java.lang.NullPointerException) {
            }
            return result
        }

    /**
     * Get a external content uri for a mediafile
     */
    fun getExternalContentUri(): Uri {
        // The collection is chosen with isVideo. An id of 0 yields a URI ending in /0.
        if (this.isVideo()) {
            return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, this.mediaStoreId)
        } else {
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this.mediaStoreId)
        }
    }

    /**
     * Get a internal content uri for a mediafile
     */
    fun getInternalContentUri(): Uri {
        // Always uses the internal image collection, even for videos.
        return Uri.withAppendedPath(MediaStore.Images.Media.INTERNAL_CONTENT_URI, mediaStoreId.toString())
    }

    /**
     * Reads filePath directly, ignoring convertedVersion, and closes the stream after decoding.
     */
    fun progressiveImage(): Bitmap? {
        return File(filePath).inputStream().use { BitmapUtil.progressiveImage(it) }
    }

    /**
     * Create a quick preview of the file
     * @param width the width to fit
     * @param height the height to fit
     * @param isSquare whether the preview should keep the passed size instead of the image aspect ratio
     * @return a Bitmap preview image, or null
     */
    fun fastPreview(width: Int, height: Int, isSquare: Boolean): Bitmap? {
        // Without square, the long side fills its bound and the other side follows the image's
        // aspect. A 4000x3000 image into 400x400 gives 400x300, and 3000x4000 gives 300x400. With
        // square, the passed size is centre-cropped. The result is then rotated, and null means
        // nothing decoded.
        val bitmap = progressiveImage()
        if (bitmap != null) {
            var targetWidth = width
            var targetHeight = height
            if (!isSquare) {
                if (bitmap.width > bitmap.height) {
                    val scale = width.toDouble() / bitmap.width
                    targetHeight = (bitmap.height * scale).toInt()
                } else {
                    val scale = height.toDouble() / bitmap.height
                    targetWidth = (bitmap.width * scale).toInt()
                }
            }
            return BitmapUtil.rotate(ThumbnailUtils.extractThumbnail(bitmap, targetWidth, targetHeight), orientation)
        }
        return bitmap
    }

    /**
     * The lock is on the class, so only one RAW preview extraction runs at a time across all
     * instances. When the cache file is missing or empty, the embedded thumbnail is copied into
     * it. Failing that, the first 64 KiB are progressively decoded and saved as a quality-85 JPEG.
     * An existing cache file is reused.
     */
    fun extractRAWThumbnail(): File? {
        synchronized(MediaFile::class.java) {
            val rawThumbnailFile = customRAWThumbnailPath
            getAsFile()?.let {
                if(rawHelper == null) {
                    rawHelper = RAWHelper(it.absolutePath)
                }
                // A zero-length cache file counts as missing, so an interrupted earlier write is
                // retried.
                if ((!rawThumbnailFile.exists() || rawThumbnailFile.exists() && rawThumbnailFile.length() == 0L) && isRAW()) {
                    rawHelper?.let { helper ->
                        if (helper.isSuccess) {
                            // The extracted temporary file is deleted whether or not the copy
                            // succeeds.
                            rawHelper?.extractThumbnail()?.let { extracted ->
                                try {
                                    extracted.copyTo(rawThumbnailFile, true)
                                    extracted.delete()
                                } catch (exc: IOException) {
                                    extracted.delete()
                                }
                                return rawThumbnailFile
                            }
                            // This fallback returns the cache path even when nothing was decoded
                            // or written, so callers must cope with a missing or undecodable file.
                            try {
                                TemporaryDataManager.getTemporaryFile(".raw")?.let { temporaryFile ->
                                    FileUtil.headFile(File(filePath), temporaryFile, 1024 * 64L)
                                    val readInputStream = FileInputStream(temporaryFile)
                                    val image: Bitmap? = BitmapUtil.progressiveImage(readInputStream)
                                    readInputStream.close()

                                    image?.let { img ->
                                        FileOutputStream(rawThumbnailFile.absolutePath).use { out ->
                                            img.compress(Bitmap.CompressFormat.JPEG, 85, out)
                                        }
                                    }

                                    if (temporaryFile.exists()) {
                                        temporaryFile.delete()
                                    }
                                }
                            } catch (ex: IOException) {
                            }
                            return rawThumbnailFile
                        }
                    }
                }
                // Returns the cache file only when it exists, and null otherwise.
                if (rawThumbnailFile.exists()) {
                    return rawThumbnailFile
                }
            }
            return null
        }
    }

    /**
     * rewind sets the position back to 0 so the buffer can be read from its start. An array longer
     * than count throws BufferOverflowException.
     */
    private fun makeBuffer(array: IntArray, count: Int): IntBuffer {
        val buff = IntBuffer.allocate(count)
        buff.put(array)
        (buff as Buffer).rewind()
        return buff
    }

    /**
     * The decoded image is cropped to the retrieved width and height, which may trigger a size
     * probe, and then rotated by orientation.
     */
    private fun progressiveImageFromFile(f: File): Bitmap? {
        val bitmap = f.inputStream().use { BitmapUtil.progressiveImage(it) }
        if (bitmap != null) {
            return BitmapUtil.rotate(ThumbnailUtils.extractThumbnail(bitmap, retrieveWidth(), retrieveHeight()), orientation)
        }
        return null
    }

    /**
     * Save the passed image as JPEG into a new temporary file
     */
    fun saveBitmapToTempFile(image: Bitmap?): File? {
        // image must not be null. The new file is not added to createdTemporaryFiles;
        // performImageOperationsAsync makes it convertedVersion instead, and cleanup deletes it
        // from there.
        return saveBitmapToFile(image!!, TemporaryDataManager.getTemporaryFile(".jpg"))
    }

    /**
     * Only HEIF files are converted; any other file reports failure at once. The converter reads
     * the current representation. Its result runs on networkScope, where the output file becomes
     * the registered convertedVersion before the listener hears of success. Failures found before
     * the callback are reported on the caller's thread.
     */
    fun convertToJPEG(outputQuality: Int, listener: FileImageOperationListener) {
        if (isHEIF()) {
            val inputStream = asInputStream
            if (inputStream != null) {
                try {
                    HeifConverter.useContext(PhotoSyncApp.appContext)
                        .fromInputStream(inputStream)
                        .withOutputFormat(".jpg")
                        .withOutputQuality(outputQuality)
                        .saveResultImage(true)
                        .convert { result ->
                            networkScope.launch {
                                // A missing or non-string image path in the result map is reported
                                // as a failure.
                                val path = result[HeifConverter.Key.IMAGE_PATH] as? String
                                if (path != null) {
                                    val converted = File(path)
                                    createdTemporaryFiles.add(converted)
                                    convertedVersion = converted
                                    listener.onImageOperationSuccess(converted)
                                } else {
                                    listener.onImageOperationFailure(Error("Could not convert to JPEG"))
                                }
                            }
                        }
                } catch (e: RuntimeException) {
                    Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "HEIC -> JPEG conversion failed: " + e.localizedMessage)
                    listener.onImageOperationFailure(Error("Could not convert to JPEG"))
                } catch (e: Exception) {
                    Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "HEIC -> JPEG conversion failed: " + e.localizedMessage)
                    listener.onImageOperationFailure(Error("Could not convert to JPEG"))
                }
            } else {
                listener.onImageOperationFailure(Error("Could not convert to JPEG"))
            }
            return
        }
        listener.onImageOperationFailure(Error("Could not convert to JPEG"))
    }

    /**
     * Swaps the sides for 90 and 270 degrees, so a 4000x3000 image with orientation 90 reports a
     * width of 3000.
     */
    val rotationWidth: Int
        get() {
            if (orientation != 90 && orientation != 270) {
                return width
            }
            return height
        }

    val rotationHeight: Int
        get() {
            if (orientation != 90 && orientation != 270) {
                return height
            }
            return width
        }

    /**
     * Size of this media fitted into the passed bounds, keeping the aspect ratio
     */
    fun aspectFit(maxWidth: Int, maxHeight: Int): Size {
        // Fits the rotated size inside the bounds. Portrait 3000x4000 into 400x400 gives a scaled
        // width of 300, so the result is 300x400. Landscape 4000x3000 into 400x200 gives a scaled
        // height of 300, which is over 200. The factor 1.5 then shrinks both sides to 266x200.
        var resultWidth = maxWidth.toFloat()
        var resultHeight = maxHeight.toFloat()
        val sourceWidth = rotationWidth.toFloat()
        val sourceHeight = rotationHeight.toFloat()
        val aspect = sourceWidth / sourceHeight
        // Unknown dimensions return 0x0. The float division above cannot throw, so checking
        // afterwards is enough.
        if (sourceWidth <= 0f || sourceHeight <= 0f) {
            return Size(0, 0)
        }
        if (aspect < 1f) {
            val scaledWidth = aspect * resultHeight
            if (scaledWidth > resultWidth) {
                val factor = scaledWidth / resultWidth
                resultHeight /= factor
                resultWidth = scaledWidth / factor
            } else {
                resultWidth = scaledWidth
            }
        } else {
            var scaledHeight = resultWidth / aspect
            if (scaledHeight > resultHeight) {
                val factor = scaledHeight / resultHeight
                scaledHeight /= factor
                resultWidth /= factor
            }
            resultHeight = scaledHeight
        }
        return Size(resultWidth.toInt(), resultHeight.toInt())
    }

    /**
     * The encrypted file becomes the current representation, so transfers read it, and it is
     * registered so that cleanup deletes it.
     */
    fun encryptWithResult(encrypted: File) {
        createdTemporaryFiles.add(encrypted)
        convertedVersion = encrypted
    }

    /**
     * Runs synchronously on the calling thread and reports through the listener. A maxsize above
     * -1 resizes the current representation, optionally rotates it, saves it as JPEG and copies
     * the original's metadata, with GPS removed if asked. With no resize but GPS removal, a copy
     * gets its metadata rewritten. Success reports getAsFile, which is the converted result or,
     * when nothing changed, the original.
     */
    fun performImageOperationsAsync(maxsize: Int, rotate: Boolean, removeGPS: Boolean, listener: FileImageOperationListener) {
        var error: String
        try {
            if (maxsize > -1) {
                val options = BitmapFactory.Options()
                var targetWidth = 0
                var targetHeight = 0
                // Only when both dimensions are still unknown after probing are the EXIF width and
                // length used as the source size.
                if (retrieveWidth() == 0 && retrieveHeight() == 0) {
                    val exifInterface = asInputStream?.use { ExifInterface(it) }
                    if (exifInterface != null) {
                        width = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                        height = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                    }
                }
                if (retrieveWidth() > 0) {
                    val size = calculateSizeForMaxSize(retrieveWidth(), retrieveHeight(), maxsize)
                    targetWidth = size.width
                    targetHeight = size.height
                    options.inSampleSize = (kotlin.math.floor(kotlin.math.max(retrieveHeight(), retrieveHeight()).toDouble()) / kotlin.math.floor(kotlin.math.max(targetWidth, targetHeight).toDouble())).toInt()
                }
                val bitmap = asInputStream.use { BitmapFactory.decodeStream(it, null, options) }
                if (bitmap != null) {
                    // If the size was still unknown, the decoded bitmap supplies it, and the
                    // target is recomputed from it.
                    if (retrieveWidth() == 0 && retrieveHeight() == 0) {
                        width = bitmap.width
                        height = bitmap.height
                        val size = calculateSizeForMaxSize(retrieveWidth(), retrieveHeight(), maxsize)
                        targetWidth = size.width
                        targetHeight = size.height
                    }
                    // A bitmap wider than the target is scaled to exactly the target size.
                    // Otherwise it is centre-cropped to the target. With no target, the decoded
                    // bitmap is used as is.
                    var scaled: Bitmap? = if (targetWidth > 0) {
                        if (bitmap.width > targetWidth) {
                            Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
                        } else {
                            ThumbnailUtils.extractThumbnail(bitmap, targetWidth, targetHeight)
                        }
                    } else {
                        bitmap
                    }
                    // The pixels are rotated by orientation before saving; the orientation
                    // argument passed with the metadata copy below records whether that happened.
                    if (rotate && scaled != null) {
                        scaled = BitmapUtil.rotate(scaled, orientation)
                    }
                    if (scaled != null) {
                        val file = saveBitmapToTempFile(scaled)
                        convertedVersion = file
                        if (file != null) {
                            // Metadata comes from the untouched original, never from the resized
                            // copy. EXIV2 gets 1 when the pixels were rotated and -1 when they
                            // were not. If the native library cannot be loaded,
                            // BitmapUtil.copyExif is used instead.
                            getOriginalAsFile()?.let { originalAsFile ->
                                try {
                                    EXIV2().copyMetadata(originalAsFile.absolutePath, file.absolutePath, targetWidth, targetHeight, removeGPS, if (rotate) 1 else -1, false)
                                } catch (e: UnsatisfiedLinkError) {
                                    BitmapUtil.copyExif(originalAsFile.absolutePath, file.absolutePath, targetWidth, targetHeight, orientation)
                                }
                            }
                        }
                        scaled.recycle()
                    }
                    bitmap.recycle()
                }
            } else if (removeGPS) {
                // The temporary copy becomes convertedVersion before the metadata copy runs, so
                // even if the metadata copy fails, the file reported later is the copy.
                makeTemporaryCopy()?.let { file ->
                    getOriginalAsFile()?.let { originalAsFile ->
                        try {
                            convertedVersion = file
                            EXIV2().copyMetadata(originalAsFile.absolutePath, file.absolutePath, 0, 0, removeGPS, if (rotate) 1 else -1, false)
                        } catch (e: UnsatisfiedLinkError) {
                            BitmapUtil.copyExif(originalAsFile.absolutePath, file.absolutePath, -1, -1, orientation)
                        }
                    }
                }
            }
            error = ""
        } catch (e: OutOfMemoryError) {
            error = "Images are too big, out of memory"
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Images are too big, out of memory")
        } catch (e: Exception) {
            error = "Error writing EXIF data"
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Error writing EXIF data")
        }
        // An empty error string means success. Out-of-memory errors and other exceptions become
        // failures with fixed messages.
        if (error.length > 0) {
            listener.onImageOperationFailure(Error(error))
        } else {
            val asFile = getAsFile()
            if (asFile != null) {
                listener.onImageOperationSuccess(asFile)
            } else {
                listener.onImageOperationFailure(Error("Couldn't create file from media object"))
            }
        }
    }

    /**
     * Copies from the other file's current representation to targetPath. Nothing happens if that
     * file cannot be turned into a File.
     */
    internal fun copyExif(mediaFile: MediaFile, targetPath: String, newWidth: Int, newHeight: Int, removeGPS: Boolean, orientation: Int, removeICCProfile: Boolean) {
        val exiv = EXIV2()
        mediaFile.getAsFile()?.let {
            exiv.copyMetadata(it.absolutePath, targetPath, newWidth, newHeight, removeGPS, orientation, removeICCProfile)
        }
    }

    /**
     * Never scales up. When maxsize is -1 or not smaller than the long side, the size is returned
     * unchanged. For example, 4000x3000 with maxsize 1600 gives 1600x1200, and 3000x4000 gives
     * 1200x1600. A square image takes the height branch, so its width is round(1 * maxsize).
     */
    private fun calculateSizeForMaxSize(width: Int, height: Int, maxsize: Int): Size {
        var newWidth = width
        var newHeight = height
        if (maxsize != -1 && maxsize < kotlin.math.max(width, height)) {
            val aspect = width.toFloat() / height
            val targetWidth: Float
            val targetHeight: Float
            if (width > height) {
                targetWidth = maxsize.toFloat()
                targetHeight = Math.round(targetWidth / aspect).toFloat()
            } else {
                targetHeight = maxsize.toFloat()
                targetWidth = Math.round(aspect * targetHeight).toFloat()
            }
            newWidth = targetWidth.toInt()
            newHeight = targetHeight.toInt()
        }
        return Size(newWidth, newHeight)
    }

    /**
     * Videos are skipped. For images, a date found by MetadataExtractor replaces taken; otherwise
     * taken keeps its value.
     */
    fun extractDateTakenFromExif() {
        if (!isVideo()) {
            val extractor = MetadataExtractor(this)
            extractor.getDateTaken()?.let {
                taken = it
            }
            extractor.getMotionPhotoType()
        }
    }

    companion object {
        val TAG: String = "MediaFile"

        /**
         * Positional format strings: argument 1 is the name, 2 the extension, and 3 the date or
         * index. The recorded forms print argument 3 as year-month-day_hour-minute-second. The
         * index form pads to five digits, so index 7, name "IMG" and extension "jpg" give
         * "00007_IMG.jpg".
         */
        const val FORMAT_ORIGINAL = "%1\$s.%2\$s"
        const val FORMAT_RECORDED = "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS.%2\$s"
        const val FORMAT_INDEX_NAME = "%3\$05d_%1\$s.%2\$s"
        const val FORMAT_RECORDED_NAME = "%3\$tY-%3\$tm-%3\$td_%3\$tH-%3\$tM-%3\$tS_%1\$s.%2\$s"

        /**
         * Looks up the lower-cased extension in MimeTypeMap. Unknown extensions give
         * "binary/octet-stream", which the mimetype getter keeps because it has two non-empty
         * parts.
         */
        @JvmStatic
        fun mimeType(filename: String?): String {
            //extract file extension from image url
            val extension = (filename?.fileExtension() ?: "").lowercase(Locale.ROOT)
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "binary/octet-stream"
        }

        /**
         * Takes everything after the last dot and lower-cases it. "photo.JPG" gives "jpg", while
         * ".hidden", "name" and null give "".
         */
        fun getFileExtensionFromUrl(url: String?): String {
            if (url == null)
                return ""

            var extension = ""

            //Get file name from url
            val i = url.lastIndexOf('.')
            if (i > 0) {
                extension = url.substring(i + 1)
            }

            return extension.lowercase(Locale.ROOT)
        }

        /**
         * A string that parses as a Long is looked up as a media store id. Anything else is parsed
         * as a URI and wrapped without a media store lookup.
         */
        @JvmStatic
        fun mediaFileWithIdOrUri(mediaStoreIdOrUri: String?): MediaFile? {
            if (mediaStoreIdOrUri == null) {
                return null
            }
            try {
                val mediaStoreId = mediaStoreIdOrUri.toLong()
                return VisualMediaStore.getMediaFileWithId(mediaStoreId)
            } catch (e: NumberFormatException) {
                val uri = Uri.parse(mediaStoreIdOrUri)
                return createFromUri(uri)
            }
        }

        /**
         * Looks the path up in VisualMediaStore. A null name gives null.
         */
        fun loadFromMediaStore(filename: String?): MediaFile? {
            filename?.let {
                return VisualMediaStore.getMediaFileWithPath(it)
            } ?: run {
                return null
            }
        }

        /**
         * Create a media file representation from the passed database cursor
         * @param cursor the database cursor to build the file from
         * @return a MediaFile representation
         */
        fun createFromCursor(cursor: Cursor?): MediaFile? {
            // Reads the cursor's current row without moving it, and the caller keeps ownership of
            // the cursor. Every column is optional and falls back to a default when absent. DATA
            // becomes filePath and TITLE becomes title. Indexed rows get an external content URI.
            // From Q on, pending rows are cleared in the media store, and from R on the favourite
            // flag is read. Out-of-memory errors are logged and give null.
            var mediaFile: MediaFile? = null
            if (cursor != null && !cursor.isClosed) {
                try {
                    val mime = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                    var mimetype = if (mime >= 0) cursor.getString(mime) else ""

                    val filenameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                    val displayName = if (filenameColumnIndex >= 0) cursor.getString(filenameColumnIndex) else ""

                    // An empty MIME type is derived from the display name, so "a.png" becomes
                    // "image/png".
                    mimetype = if (mimetype.isEmpty()) mimeType(displayName) else mimetype

                    val sentTimeColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)
                    var taken = if (sentTimeColumn >= 0) cursor.getLong(sentTimeColumn) else 0L

                    val addedTimeColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)
                    // DATE_ADDED and DATE_MODIFIED are in seconds and become milliseconds here.
                    // DATE_TAKEN is already in milliseconds.
                    val added = if (addedTimeColumn >= 0) cursor.getLong(addedTimeColumn) * 1000 else 0L

                    // if sentTime is invalid (0) = NULL
                    // then use addedTime instead which is always valid
                    if (taken == 0L) taken = added

                    val modifiedTimeColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED)
                    val modifiedTime = if (modifiedTimeColumn >= 0) cursor.getLong(modifiedTimeColumn) * 1000 else 0L

                    // The DATA column holds the file path, which becomes filePath despite the
                    // variable's name.
                    val title = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    val titlestored = if (title >= 0) cursor.getString(title) else ""

                    val idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                    val mediaStoreId = if (idIndex >= 0) cursor.getLong(idIndex) else 0L

                    val fileNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.TITLE)
                    var filename = if (fileNameIndex >= 0) cursor.getString(fileNameIndex) else ""

                    val sizeColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)
                    val size = if (sizeColumn >= 0) cursor.getLong(sizeColumn) else 0L

                    val durationColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)
                    val duration = if (durationColumn >= 0) cursor.getLong(durationColumn) else 0L

                    val bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)
                    val bucketId = if (bucketIdColumn >= 0) cursor.getString(bucketIdColumn) else ""

                    val bucketDisplayNameColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
                    val bucketDisplayName = if (bucketDisplayNameColumn >= 0) cursor.getString(bucketDisplayNameColumn) else ""

                    // Width and height start at 0 and are filled from their columns below when
                    // present. Otherwise retrieveWidth probes them later.
                    val file = MediaFile(titlestored, mediaStoreId, filename, size, Date(added), Date(taken), Date(modifiedTime), mimetype, displayName, duration, 0, 0, bucketId, bucketDisplayName, null)
                    mediaFile = file

                    // check whether we have a content:// uri available
                    if (mediaStoreId > 0) {
                        // isVideo already works here because the MIME type was passed to the
                        // constructor, so the video or image collection can be chosen.
                        if (file.isVideo()) {
                            file.uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaStoreId)
                        } else {
                            file.uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStoreId)
                        }
                    }

                    val widthColumn = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH)
                    if (widthColumn >= 0) {
                        file.width = cursor.getInt(widthColumn)
                    }
                    val heightColumn = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
                    if (heightColumn >= 0) {
                        file.height = cursor.getInt(heightColumn)
                    }
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val orientationColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)
                        if (orientationColumn >= 0) {
                            file.orientation = cursor.getInt(orientationColumn)
                        }
                    }

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val isPendingColumn = cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)
                        // A pending row causes a media store write from inside this factory, and
                        // exceptions from that update are not caught.
                        if(isPendingColumn >= 0 && cursor.getInt(isPendingColumn) == 1) {
                            Logger.getLogger(TAG).debug(file.filename + " is pending")
                            updatePendingStatus(file)
                        }
                    }

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val isFavoriteColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.IS_FAVORITE)
                        if(isFavoriteColumn >= 0) {
                            if(cursor.getInt(isFavoriteColumn) == 1) {
                                file.isFavorite = true
                            } else {
                                file.isFavorite = false
                            }
                        }
                    }
                } catch (outofmemory: OutOfMemoryError) {
                    Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Out of memory error creating media object from database cursor")
                }
            }
            return mediaFile
        }

        /**
         * From Android Q on, sets IS_PENDING to 0 on the item's URI. An item without a URI, or an
         * older Android version, does nothing.
         */
        fun updatePendingStatus(mediaFile: MediaFile) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentResolver = PhotoSyncApp.appContext.contentResolver
                mediaFile.uri?.let {
                    val values = ContentValues()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(it, values, null, null)
                }
            }
        }

        /** Create a media file from the passed File reference, the media type and optional other
         * @param file the File reference
         * @return a file
         */
        fun createFromFile(file: File, mime: String?, displayname: String? = null): MediaFile {
            // The file name is URL-decoded, so "my%20photo.jpg" becomes "my photo.jpg" and a "+"
            // becomes a space. A passed displayname overrides it. All three dates are now, and the
            // id is 0.
            var finalName = ""
            try {
                finalName = URLDecoder.decode(file.name, "UTF-8")
            } catch (exc: UnsupportedEncodingException) {
            }
            displayname?.let {
                finalName = it
            }

            // A given MIME type wins; otherwise it is derived from the raw, undecoded file name.
            val mimetype = mime ?: FileUtil.mimetype(file.name)
            return MediaFile(file.absolutePath, 0, finalName, file.length(), Date(), Date(), Date(), mimetype, finalName, 0, 0, 0, "0", "", null)
        }

        /** Create a empty media file
         * @return a file
         */
        fun empty(): MediaFile {
            // A placeholder with title and display name "title", no path, no URI and id 0.
            return MediaFile(null, 0, "title", 0, Date(), Date(), Date(), FileUtil.mimetype("title") ?: "application/octet-stream", "title", 0, 0, 0, "0", "", null)
        }

        /** Create a media file from the passed URI
         * @param uri the File reference
         * @return a file
         */
        fun createFromUri(uri: Uri): MediaFile {
            // The display name comes from the provider, falling back to the URI's last segment or
            // "title". A provider row without that column gives "". Scheme-less URIs use their own
            // text as filePath. Other URIs get a temporary file path named after the display name,
            // but no content is copied there at this point.
            val filePathColumn = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
            val contentResolver: ContentResolver = PhotoSyncApp.getContentResolver()

            // Try to get filename
            val lastPathSegment = uri.lastPathSegment
            // The else branch further down runs only when the provider returns null for the
            // display name, because this starting value is never null.
            var filename: String? = if (lastPathSegment.isNullOrEmpty()) "title" else lastPathSegment
            try {
                val cursor = contentResolver.query(uri, filePathColumn, null, null, null)
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            val index = cursor.getColumnIndex(filePathColumn[0])
                            // Any error while reading the row is swallowed, and the cursor is
                            // closed in finally either way.
                            filename = if (index >= 0) cursor.getString(index) else ""
                        }
                    } catch (ex: java.lang.Exception) {
                    } finally {
                        cursor.close()
                    }
                }
            } catch (exc: java.lang.UnsupportedOperationException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Cannot query PhotoSync content provider for URI " + uri.toString())
            }

            if(filename != null) {
                // A URI with a scheme still counts as non-file through isFile, so reads go through
                // the ContentResolver and not through this temporary path.
                val path: String? = if(uri.scheme == null) {
                    uri.toString()
                } else {
                    TemporaryDataManager.getTemporaryFile("", filename, "")?.absolutePath
                }
                val impl = MediaFile(path, 0, filename, 0, Date(), Date(), Date(), FileUtil.mimetype(filename) ?: "application/octet-stream", filename, 0, 0, 0, "0", "", null)
                impl.uri = uri
                return impl
            } else {
                val impl = MediaFile(null, 0, "title", 0, Date(), Date(), Date(), FileUtil.mimetype("title") ?: "application/octet-stream", "title", 0, 0, 0, "0", "", null)
                impl.uri = uri
                return impl
            }
        }

        /**
         * Queries the external Files collection for this id with a column list that depends on the
         * Android version, then maps the first row the same way createFromCursor does. Any
         * exception gives null, and the cursor is closed in every case, including on the return
         * inside the try.
         */
        fun createFromMediaStoreId(mediaStoreId: Long): MediaFile? {
            val projection = ArrayList<String>()
            projection.add(MediaStore.Files.FileColumns.MEDIA_TYPE)
            projection.add(MediaStore.MediaColumns.DATA)
            projection.add(MediaStore.Images.Media._ID)
            projection.add(MediaStore.Images.ImageColumns.TITLE)
            projection.add(MediaStore.Images.ImageColumns.SIZE)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                projection.add(MediaStore.Images.ImageColumns.ORIENTATION)
            }
            projection.add(MediaStore.MediaColumns.MIME_TYPE)
            projection.add(MediaStore.Audio.Media.DATE_ADDED)
            projection.add(MediaStore.Images.ImageColumns.DATE_TAKEN)
            projection.add(MediaStore.Images.ImageColumns.DATE_MODIFIED)
            projection.add(MediaStore.Images.ImageColumns.DISPLAY_NAME)
            projection.add(MediaStore.Audio.Media.DURATION)
            projection.add(MediaStore.Images.ImageColumns.BUCKET_ID)
            projection.add(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
            projection.add(MediaStore.MediaColumns.WIDTH)
            projection.add(MediaStore.MediaColumns.HEIGHT)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                projection.add(MediaStore.Images.ImageColumns.IS_FAVORITE)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                projection.add(MediaStore.MediaColumns.RELATIVE_PATH)
                projection.add(MediaStore.MediaColumns.IS_PENDING)
            }

            // The id is written straight into the selection text.
            val where = MediaStore.Images.Media._ID + " = " + mediaStoreId
            val contentResolver = PhotoSyncApp.appContext.contentResolver
            var cursor: Cursor? = null

            try {
                cursor = contentResolver.query(MediaStore.Files.getContentUri("external"), projection.toTypedArray(), where, null, null)

                var mediaFile: MediaFile? = null

                // Only the first row is read; an id with no row gives null.
                if (cursor != null && cursor.moveToFirst()) {
                    val mime = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                    var mimetype = if (mime >= 0) cursor.getString(mime) else ""

                    val filenameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                    val displayName = if (filenameColumnIndex >= 0) cursor.getString(filenameColumnIndex) else ""

                    mimetype = if (mimetype.isEmpty()) mimeType(displayName) else mimetype

                    val sentTimeColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)
                    var taken = if (sentTimeColumn >= 0) cursor.getLong(sentTimeColumn) else 0L

                    val addedTimeColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED)
                    val added = if (addedTimeColumn >= 0) cursor.getLong(addedTimeColumn) * 1000 else 0L

                    // if sentTime is invalid (0) = NULL
                    // then use addedTime instead which is always valid
                    if (taken == 0L) taken = added

                    val modifiedTimeColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED)
                    val modifiedTime = if (modifiedTimeColumn >= 0) cursor.getLong(modifiedTimeColumn) * 1000 else 0L

                    val title = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    val titlestored = if (title >= 0) cursor.getString(title) else ""

                    val idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                    val storedId = if (idIndex >= 0) cursor.getLong(idIndex) else 0L

                    val fileNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.TITLE)
                    var filename = if (fileNameIndex >= 0) cursor.getString(fileNameIndex) else ""

                    val sizeColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE)
                    val size = if (sizeColumn >= 0) cursor.getLong(sizeColumn) else 0L

                    val durationColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)
                    val duration = if (durationColumn >= 0) cursor.getLong(durationColumn) else 0L

                    val bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)
                    val bucketId = if (bucketIdColumn >= 0) cursor.getString(bucketIdColumn) else ""

                    val bucketDisplayNameColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
                    val bucketDisplayName = if (bucketDisplayNameColumn >= 0) cursor.getString(bucketDisplayNameColumn) else ""

                    // Built from the stored id column, while the content URI below uses the
                    // requested id.
                    val file = MediaFile(titlestored, storedId, filename, size, Date(added), Date(taken), Date(modifiedTime), mimetype, displayName, duration, 0, 0, bucketId, bucketDisplayName, null)
                    mediaFile = file

                    // check whether we have a content:// uri available
                    if (mediaStoreId > 0) {
                        if (file.isVideo()) {
                            file.uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaStoreId)
                        } else {
                            file.uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStoreId)
                        }
                    }

                    val widthColumn = cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH)
                    if(widthColumn >= 0) file.width = cursor.getInt(widthColumn)
                    val heightColumn = cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
                    if(heightColumn >= 0) file.height = cursor.getInt(heightColumn)
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val orientationColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)
                        if (orientationColumn >= 0) file.orientation = cursor.getInt(orientationColumn)
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val isPendingColumn = cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)
                        if(isPendingColumn >= 0) {
                            if(cursor.getInt(isPendingColumn) == 1) {
                                Logger.getLogger(TAG).debug(file.filename + " is pending")
                                updatePendingStatus(file)
                            }
                        }
                    }

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val isFavoriteColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.IS_FAVORITE)
                        if(isFavoriteColumn >= 0) {
                            if(cursor.getInt(isFavoriteColumn) == 1) {
                                file.isFavorite = true
                            } else {
                                file.isFavorite = false
                            }
                        }
                    }
                }
                // Returning from the try still runs finally, so the cursor is closed on success
                // too.
                return mediaFile
            } catch (exc: Exception) {
                // Ignore
            } finally {
                // Accepts a null cursor, which occurs when the query itself failed or returned
                // nothing.
                PhotoSyncApp.closeQuietly(cursor)
            }
            return null
        }
    }
}
