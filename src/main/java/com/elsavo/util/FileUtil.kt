/*
 * Classifies media files by extension into MIME types and performs file operations that try plain
 * java.io first and fall back to the Storage Access Framework for removable SD cards. Extension
 * tables are matched by index to MIME tables, so mimetype() and the is… checks depend on those
 * arrays staying the same length and order. Path helpers map between absolute paths, tree URIs and
 * DocumentFile objects, using the SD card root found in the app's external files directories and
 * the root folder stored in PhotoSyncPrefs. Write, delete, rename and mkdir first call isWritable
 * or the plain File method, and only on failure build a DocumentFile through getDocumentFile or
 * buildDocumentFile.
 */
package com.elsavo.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile

import com.elsavo.extensions.*
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.util.Arrays
import java.util.concurrent.CountDownLatch

import kotlin.jvm.JvmStatic
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.apache.log4j.Logger

/**
 * Singleton holding the lookup tables and coroutine scopes; its methods read these tables, the app
 * context and PhotoSyncPrefs, and no method here reassigns the tables.
 */
object FileUtil {
    val TAG = "FileUtil"

    private val networkScope = CoroutineScope(Dispatchers.IO)

    /**
     * Background scope used by isFolderWritable so the writability check runs off the calling
     * thread.
     */
    private val defaultScope = CoroutineScope(Dispatchers.Default)

    val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Matched by index with additionalMimetypes: mimeTypeOther returns additionalMimetypes[i] for
     * the i that matches here, so both arrays must keep the same order.
     */
    var additionalExtensions = arrayOf(
        "mpo", "xmp", "mov"
    )

    /**
     * Dotted forms of additionalExtensions, used only when building joined extension strings.
     */
    var additionalExtensionsWithDot = arrayOf(
        ".mpo", ".xmp", ".mov"
    )

    var additionalMimetypes = arrayOf(
        "image/jpeg-3d", "application/octet-stream", "video/quicktime"
    )

    /**
     * Matched by index with rawMimetypes (36 entries each); for example "nef" is index 10, which
     * gives "image/x-raw-nikon".
     */
    var rawExtensions = arrayOf( "dng", "3fr", "raf", "cr2", "k25", "kdc", "dcs", "dcr", "drf", "mrw", "nef", "nrw", "orf", "pef", "ptx", "arw", "srf", "sr2", "x3f", "raw", "rw2", "rwl", "r3d", "ari", "bay", "crw", "cap", "iiq", "eip", "erf", "fff", "mef", "mos", "pxn", "rwz", "srw" )

    /**
     * Matched by index with imageMimetypes; "jpg" and "jpeg" both map to "image/jpg", and "tif"
     * and "tiff" both to "image/tif".
     */
    var imageExtensions = arrayOf(
        "jpg", "jpeg", "png", "gif", "tif", "tiff", "bmp", "heic", "heif"
    )

    var imageMimetypes = arrayOf(
        "image/jpg", "image/jpg", "image/png", "image/gif", "image/tif", "image/tif", "image/bmp", "image/heic", "image/heif"
    )

    /**
     * Used only for joined extension strings; isVideo decides through mimetype() instead, so
     * adding an entry here does not change isVideo.
     */
    var videoExtensions = arrayOf("mkv", "flv", "vob", "ogv", "mov", "wmv",
        "yuv", "rm", "asf", "mp4", "m4p", "m4v", "mpg", "mp2", "mpv", "avi" )

    /**
     * Arrays.asList gives a fixed-size list backed by the array, so it reflects element changes
     * but not a reassignment of rawExtensions.
     */
    var rawExtensionsList = Arrays.asList(*rawExtensions)

    var additionalExtensionsList = Arrays.asList(*additionalExtensions)

    /**
     * Must list the same entries as rawExtensions, each with a leading dot.
     */
    var rawExtensionsWithDot = arrayOf(
        ".dng", ".3fr", ".raf", ".cr2", ".k25", ".kdc", ".dcs", ".dcr", ".drf", ".mrw", ".nef",
        ".nrw", ".orf", ".pef", ".ptx", ".arw", ".srf", ".sr2", ".x3f", ".raw", ".rw2", ".rwl",
        ".r3d", ".ari", ".bay", ".crw", ".cap", ".iiq", ".eip", ".erf", ".fff", ".mef", ".mos",
        ".pxn", ".rwz", ".srw"
    )

    var rawMimetypes = arrayOf(
        "image/x-raw-adobe", "image/x-raw-hasselblad", "image/x-raw-fuji",
        "image/x-raw-canon", "image/x-raw-kodak", "image/x-raw-kodak",
        "image/x-raw-kodak", "image/x-raw-kodak", "image/x-raw-kodak",
        "image/x-raw-minolta", "image/x-raw-nikon", "image/x-raw-nikon",
        "image/x-raw-olympus", "image/x-raw-pentax", "image/x-raw-pentax",
        "image/x-raw-sony", "image/x-raw-sony", "image/x-raw-sony",
        "image/x-raw-sigma", "image/x-raw-panasonic", "image/x-raw-panasonic",
        "image/x-raw-leica", "image/x-raw-red", "image/x-raw-arriflex",
        "image/x-raw-casio", "image/x-raw-canon", "image/x-raw-phaseone",
        "image/x-raw-phaseone", "image/x-raw-phaseone", "image/x-raw-epson",
        "image/x-raw-imacon", "image/x-raw-mamiya", "image/x-raw-leaf",
        "image/x-raw-logitech", "image/x-raw-rawzor", "image/x-raw-samsung"
    )

    /**
     * Returns all additional photo and video extensions joined into one string
     */
    fun allAdditionalPhotoAndVideoExtensions(separator: String, enclose: String ): String {
        // Each group is joined with enclose+separator+enclose, and the two groups are joined by
        // separator alone; with separator "|" and enclose "" the result is
        // ".dng|.3fr|…|.srw|.mpo|.xmp|.mov".
        return enclose + rawExtensionsWithDot.joinToString(enclose + separator + enclose) + separator +
                additionalExtensionsWithDot.joinToString(enclose + separator + enclose) + enclose
    }

    /**
     * Returns all additional photo and video extensions without dot joined into one string
     */
    fun allAdditionalPhotoAndVideoExtensionsWithoutDot(separator: String, enclose: String): String {
        // Same joining as the dotted variant, using rawExtensions and additionalExtensions; with
        // separator "," and enclose "" it gives "dng,3fr,…,srw,mpo,xmp,mov".
        return enclose + rawExtensions.joinToString(enclose + separator + enclose) + separator +
                additionalExtensions.joinToString(enclose + separator + enclose) + enclose
    }

    /**
     * Returns all image and video extensions without dot joined into one string
     */
    fun allPhotoAndVideoExtensionsWithoutDot(separator: String, enclose: String): String {
        // Joins the common image extensions and then the video extensions, the two groups
        // separated by separator alone.
        return enclose + imageExtensions.joinToString(enclose + separator + enclose) + separator +
                videoExtensions.joinToString(enclose + separator + enclose) + enclose
    }

    @JvmStatic
    fun mimeTypeRAW(filename: String?): String? {
        // A null name is treated as empty, so nothing matches and null is returned; lowercasing
        // makes "IMG.NEF" match "nef".
        val extension = fileExtension( filename ?: "" ).lowercase()
        // Linear scan; the first matching index selects the MIME type from the parallel array.
        for (i in rawExtensions.indices) {
            if (extension == rawExtensions[i]) {
                return rawMimetypes[i]
            }
        }
        return null
    }

    fun mimeTypeOther(filename: String?): String? {
        // Same lookup as mimeTypeRAW over the additional table; for example "clip.mov" gives
        // "video/quicktime".
        val extension = fileExtension( filename ?: "" ).lowercase()
        for (i in additionalExtensions.indices) {
            if (extension == additionalExtensions[i]) {
                return additionalMimetypes[i]
            }
        }
        return null
    }

    fun mimeTypeImage(filename: String?): String? {
        // Same lookup over the common image table; names with no listed extension give null.
        val extension = fileExtension( filename ?: "" ).lowercase()
        for (i in imageExtensions.indices) {
            if (extension == imageExtensions[i]) {
                return imageMimetypes[i]
            }
        }
        return null
    }

    @JvmStatic
    fun mimetype(filename: String): String {
        var mimetype: String?
        val extension = fileExtension(filename).lowercase()
        // Android's MimeTypeMap is asked first, and the app's own tables are consulted only where
        // it knows nothing about the extension.
        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        // Fallback order is common images, then RAW, then additional types; the first non-null
        // result wins, so a type found here is never overridden by a later table.
        mimetype = mimetype ?: mimeTypeImage(filename)
        mimetype = mimetype ?: mimeTypeRAW(filename)
        mimetype = mimetype ?: mimeTypeOther(filename)
        // The result is never null: for example "notes.xyz", unknown everywhere, gives
        // "application/octet-stream".
        return mimetype ?: "application/octet-stream"
    }

    fun isJPG( filename: String ): Boolean {
        // Tests the end of the whole name, not a parsed extension, so any name ending in these
        // letters matches, with or without a dot.
        if ( filename.lowercase().endsWith( "jpg" ) ||
            filename.lowercase().endsWith( "jpeg" ) ) {
            return true
        }
        return false
    }

    fun isHEIF( filename: String ): Boolean {
        // Suffix test on the lowercased name, in the same way as isJPG.
        if ( filename.lowercase().endsWith( "heic" ) ||
            filename.lowercase().endsWith( "heif" ) ) {
            return true
        }
        return false
    }

    fun isXMP( filename: String ): Boolean {
        // Suffix test only; used by isImage to count XMP sidecar files as images.
        return filename.lowercase().endsWith( "xmp" )
    }

    @JvmStatic
    fun isVideo( filename: String ): Boolean {
        // Any MIME type containing "video" counts, whether it came from MimeTypeMap or from the
        // additional table (such as "video/quicktime" for "mov").
        val mimetype = mimetype( filename )
        return mimetype.lowercase().contains( "video" )
    }

    fun isRAW( filename: String? ): Boolean {
        // A file counts as RAW only when its extension is in rawExtensions; a null name gives no
        // match and therefore false.
        try {
            if (mimeTypeRAW(filename) != null) {
                return true
            }
        } catch ( ex: NullPointerException ) {
            return false
        }
        return false
    }

    @JvmStatic
    fun isImage( filename: String ): Boolean {
        // Image MIME type is required, and RAW files only pass when RAW support is on in the
        // preferences; for example "a.cr2" with support off fails here even though its type starts
        // with "image".
        var isImage = mimetype(filename).lowercase().startsWith("image") && (!isRAW(filename) || PhotoSyncPrefs.hasRAWSupport())
        // With RAW support on, a RAW file still counts when its MIME type does not start with
        // "image".
        if ( !isImage && PhotoSyncPrefs.hasRAWSupport()) {
            isImage = isRAW( filename )
        }
        // XMP sidecars are treated as images whatever their MIME type.
        if ( !isImage ) {
            isImage = isXMP( filename )
        }
        return isImage
    }

    @JvmStatic
    fun sanitize(filename: String?): String? {
        // Eight characters are stripped; "/" is not among them, so path separators survive.
        val filters = arrayOf("|", "\\", "?", "*", "<", "\"", ":", ">")
        var filename = filename
        if (filename != null) {
            // The bound 0..7 covers exactly the eight filters; for example "a:b?.jpg" becomes
            // "ab.jpg", and a null name is returned as null.
            for (i in 0..7) {
                filename = filename!!.replace(filters[i], "")
            }
        }
        return filename
    }

    fun getFullPathFromTreeUri(treeUri: Uri?): String? {
        // No tree URI means the primary external storage root, without trailing slashes.
        if (treeUri == null) return Environment.getExternalStorageDirectory().toString().removeTrailingSlashes()
        // An unknown volume id yields just File.separator instead of a full path.
        var volumePath = getVolumePath(getVolumeIdFromTreeUri(treeUri), PhotoSyncApp.appContext)
            ?: return File.separator
        // Only one trailing separator is removed so the later join does not produce "//".
        if (volumePath.endsWith(File.separator)) volumePath = volumePath.substring(0, volumePath.length - 1)
        var documentPath = getDocumentPathFromTreeUri(treeUri)
        if (documentPath.endsWith(File.separator)) documentPath = documentPath.substring(0, documentPath.length - 1)
        // Document id "primary:DCIM/Camera" with volume path "/storage/emulated/0" gives
        // "/storage/emulated/0/DCIM/Camera"; an empty document path returns the volume path alone.
        return if (documentPath.isNotEmpty()) {
            if (documentPath.startsWith(File.separator))
                volumePath + documentPath
            else
                volumePath + File.separator + documentPath
        } else volumePath
    }

    private const val PRIMARY_VOLUME_NAME = "primary"

    /**
     * Uses reflection on StorageVolume methods (getVolumeList, getUuid, getPath, isPrimary); any
     * failure there, including a missing method, is caught and returns null.
     */
    private fun getVolumePath(volumeId: String?, context: Context): String? {
        try {
            val mStorageManager =
                context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val storageVolumeClazz = Class.forName("android.os.storage.StorageVolume")
            val getVolumeList = mStorageManager.javaClass.getMethod("getVolumeList")
            val getUuid = storageVolumeClazz.getMethod("getUuid")
            val getPath = storageVolumeClazz.getMethod("getPath")
            val isPrimary = storageVolumeClazz.getMethod("isPrimary")
            val result = getVolumeList.invoke(mStorageManager)
            val length = java.lang.reflect.Array.getLength(result)
            for (i in 0 until length) {
                val storageVolumeElement = java.lang.reflect.Array.get(result, i)
                // The primary volume may have no uuid
                val uuid = getUuid.invoke(storageVolumeElement) as String?
                val primary = isPrimary.invoke(storageVolumeElement) as Boolean
                // Tree URIs name the primary volume "primary" instead of by uuid, so it is matched
                // through isPrimary.
                if (primary && PRIMARY_VOLUME_NAME == volumeId) { // primary volume?
                    return getPath.invoke(storageVolumeElement) as String
                }
                // Removable volumes are matched by uuid, which is the part of the document id
                // before the colon.
                if (uuid == volumeId) {
                    // other volumes?
                    return getPath.invoke(storageVolumeElement) as String
                }
            }
            // not found.
            return null
        } catch (ex: Exception) {
            return null
        }
    }

    private fun getVolumeIdFromTreeUri(treeUri: Uri): String? {
        // The tree document id has the form "<volume>:<relative path>", for example
        // "1A2B-3C4D:DCIM".
        val docId = DocumentsContract.getTreeDocumentId(treeUri)
        val split: Array<String?> = docId.split(":").toTypedArray()
        return if (split.isNotEmpty()) split[0] else null
    }

    /**
     * "primary:DCIM" gives "DCIM", "primary:" gives "", and an id without a colon gives
     * File.separator; anything after a second colon is dropped.
     */
    private fun getDocumentPathFromTreeUri(treeUri: Uri): String {
        val docId = DocumentsContract.getTreeDocumentId(treeUri)
        val split = docId.split(":").toTypedArray()
        return if (split.size >= 2 && split[1] != null) split[1]!! else File.separator
    }

    fun absolutePathToUri(path: String): Uri? {
        // The primary-storage prefix test ignores case; the SD card test below is case-sensitive.
        val lcPath = path.lowercase()
        val rootPath =
            Environment.getExternalStorageDirectory().toString().removeTrailingSlashes()
        if (lcPath.startsWith(rootPath.lowercase())) {
            // Primary storage paths become a tree URI under "primary", with the colon pre-encoded
            // as "%3A" and the rest built by internalPathToDocumentUriPath.
            return Uri.parse(
                "content://com.android.externalstorage.documents/tree/primary%3A" +
                    internalPathToDocumentUriPath(path)
            )
        } else {
            // Otherwise the path is treated as on the SD card when it contains the root folder
            // stored in the preferences.
            val externalRoot = PhotoSyncPrefs.getExternalRootDirectoryForDisplay()
            externalRoot?.let {
                if (path.contains(it)) {
                    // Takes everything after the first root-length characters of path, which is
                    // the part below the root when path begins with it.
                    var subpath = path.substring(it.length)

                    // Get the SD card root uri
                    val rootdirUri = getSDCardRootUri()

                    // Make sure there is no leading slash
                    if (subpath.startsWith("/") && "$rootdirUri".endsWith("%3A")) {
                        subpath = subpath.substring(1)
                    }

                    // Encode the subpath
                    val encodedSubpath = PhotoSyncApp.URLEncode(subpath)

                    // Append the encoded subpath to the rootdir uri
                    val builder = "$rootdirUri$encodedSubpath"

                    // Create the uri to the target
                    return Uri.parse(builder)
                }
            }
        }
        // Null when the path lies under neither primary storage nor the stored SD card root.
        return null
    }

    @JvmStatic
    fun createFileStream(target: File, context: Context): OutputStream? {
        try {
            // Plain writable paths get a FileOutputStream; other paths go through SAF, where
            // getDocumentFile creates the file and any missing parent folders.
            if (isWritable(target)) {
                return FileOutputStream(target)
            } else {
                val documentFile = getDocumentFile(target, false, context)
                return context.contentResolver.openOutputStream(documentFile!!.uri)
            }
        } catch (e: Exception) {
            // Any failure, including a null DocumentFile reaching !!, returns null and not an
            // exception.
            return null
        }
    }

    @JvmStatic
    fun headFile(source: File?, dest: File?, size: Long) {
        var input: FileChannel? = null
        try {
            input = FileInputStream(source).channel
        } catch (e2: FileNotFoundException) {
            e2.printStackTrace()
        }
        var output: FileChannel? = null
        try {
            output = FileOutputStream(dest).channel
        } catch (e1: FileNotFoundException) {

        }

        try {
            // The transfer runs only when both channels opened.
            if ( input != null && output != null ) input.transferTo( 0, size, output )
        } catch (e: IOException) { } finally {
            try { input?.close() } catch (e: IOException) { }
            try { output?.close() } catch (e: IOException) { }
        }


    }

    /**
     * Blocks the calling thread until the background check completes.
     */
    fun isFolderWritable(path: String): Boolean {
        val writable = Ref.BooleanRef()
        val countDownLatch = CountDownLatch(1)
        // Check on a background thread and wait for the result
        defaultScope.launch {
            try {
                writable.element = isWritable(File(path))
            } finally {
                // Counting down in finally lets await return even when isWritable throws, in which
                // case the result stays false.
                countDownLatch.countDown()
            }
        }
        try {
            // If the wait is interrupted, whatever value writable holds then is returned, false by
            // default.
            countDownLatch.await()
        } catch (_: InterruptedException) { }
        return writable.element
    }

    @Throws(IOException::class)
    fun writeStringToFile(s: String, f: File, charset: Charset = Charsets.UTF_8) {
        // Replaces the whole file content; IO errors propagate to the caller.
        f.writeBytes(s.toByteArray(charset))
    }

    /**
     * Returns "" on read failure or when the file is too large for memory, so callers cannot
     * distinguish failure from an empty file.
     */
    fun readFileToString(f: File, charset: Charset = Charsets.UTF_8): String {
        try {
            return String(f.readBytes(), charset)
        } catch(e: OutOfMemoryError) {
            // Too large, cannot read into string.
        } catch(e: IOException) {
            // Error reading file.
        }
        return ""
    }

    /**
     * Skips offset bytes, then copies up to length bytes and closes both streams; errors are
     * swallowed.
     */
    fun copyLarge(
        inputstream: InputStream,
        outputstream: OutputStream,
        offset: Long,
        length: Long
    ) {
        // 2 shl 15 is 65536 bytes.
        val buffer = ByteArray(2 shl 15)
        var n: Int
        var processed: Long = 0
        try {
            var count: Long = 0
            var eof = false
            inputstream.skip(offset)
            // The read happens before eof is tested, so one more read follows the final write
            // before the loop ends.
            while (-1 != inputstream.read(buffer).also { n = it } && !eof) {
                count += n.toLong()
                // With length 100000 and full reads, the first chunk of 65536 bytes is written
                // whole (count 65536).
                if (count <= length) {
                    outputstream.write(buffer, 0, n)
                    processed += n
                    if (processed >= length) eof = true
                } else {
                    // On the second read count reaches 131072, so only length - processed = 34464
                    // bytes of it are written.
                    val leftToProcess: Long = length - processed
                    outputstream.write(buffer, 0, leftToProcess.toInt())
                    processed += leftToProcess
                    eof = true
                }
            }
        } catch (_: Exception) {
        } finally {
            closeQuietly(inputstream)
            closeQuietly(outputstream)
        }
    }

    /**
     * Copy a file
     */
    fun copyFile(source: File, target: File): Boolean {
        try {
            // If the target cannot be opened the source stream is closed before rethrowing, and
            // the outer catch turns that into false.
            val inputstream: InputStream = FileInputStream(source)
            val outputstream: OutputStream = try { BufferedOutputStream(FileOutputStream(target)) } catch (e: Exception) { closeQuietly(inputstream); throw e }
            return copyFile(inputstream, outputstream, null, null)
        } catch (_: Exception) {
            return false
        }
    }

    /**
     * Copy a file and report the progress
     * @return True if copied fully, false otherwise.
     */
    fun copyFile(source: InputStream, target: OutputStream, chunkSize: Int?, progress: FileStreamTransferProgress?): Boolean {
        // Default chunk is 65536 bytes; progress receives each chunk's size and the running total,
        // for example 65536 and 131072 after two full reads.
        val buffer = ByteArray(chunkSize ?: 2 shl 15)
        var n: Int
        var total = 0L
        try {
            while (source.read(buffer).also { n = it } != -1) {
                total += n.toLong()
                target.write(buffer, 0, n)
                progress?.onChunkTransferred(n.toLong(), total)
            }
        } catch (_: Exception) {
            // Any read or write failure returns false; both streams are closed in finally either
            // way.
            return false
        } finally {
            try { source.close() } catch (e: Exception) { }
            try { target.close() } catch (e: Exception) { }
        }
        return true
    }

    /**
     * Get the volume name of the external SD card, or an empty string.
     */
    fun externalSDCardVolumeName(): String {
        // No SD card detected means an empty string without scanning the directories.
        val sdCard = hasExternalSDCard()
        if ( sdCard ) {
            for (file in ContextCompat.getExternalFilesDirs(PhotoSyncApp.appContext, null)) {
                val name = otgPartitionFromPath(file.absolutePath)
                // Returns the first non-empty result of otgPartitionFromPath over the app's
                // external files directories.
                if (name.isNotEmpty()) return name
            }
        }
        return ""
    }

    /**
     * Returns whether the device has external SD card
     */
    fun hasExternalSDCard(): Boolean {
        var has = false

        for (file in ContextCompat.getExternalFilesDirs(PhotoSyncApp.appContext, null)) {
            // Matches volume paths such as "/storage/1A2B-3C4D/Android/data/…", two groups of four
            // alphanumerics.
            if (file.absolutePath.matches(Regex("/storage/[0-9A-Za-z]{4}-[0-9A-Za-z]{4}/.*?", RegexOption.DOT_MATCHES_ALL))) {
                has = true
                break
            } else if (file.absolutePath.contains("sdcard")) {
                has = true
                break
            }
        }
        return has
    }

    /**
     * Get OutputStream of target file.
     */
    @Throws(Exception::class)
    fun getOutputStream(target: File, context: Context, size: Long): OutputStream? {
        // Same choice as createFileStream: a direct stream for writable paths, otherwise a SAF
        // stream for a file getDocumentFile creates; failures give null.
        try {
            return target.let {
                if (isWritable(it)) {
                    FileOutputStream(target)
                } else {
                    val documentFile = getDocumentFile(target, false, context)
                    context.contentResolver.openOutputStream(documentFile!!.uri)
                }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Replace a file.
     *
     * @throws IOException When the file cannot be deleted or renamed
     */
    @Throws(IOException::class)
    fun replaceFile(file: File, withFile: File) {
        // The existing file is deleted before the rename, so if renaming then fails neither file
        // is left at that path.
        if (!file.delete()) throw IOException("Cannot delete file " + file.absolutePath)
        if (!withFile.renameTo(file)) {
            throw IOException(
                "Cannot rename file " + withFile.absolutePath + " to " + file.absolutePath
            )
        }
    }

    fun deleteFile(file: File, context: Context): Boolean {
        // deleteFilesInFolder already deletes the file or tree through java.io; its result decides
        // whether the SAF fallback runs.
        val isFolder = deleteFilesInFolder(file, context)
        Logger.getLogger( TAG ).debug( PhotoSyncApp.logInfo + String.format( "Delete file conventionally: %1\$s", file.absolutePath ) )
        // SAF is tried only when both the plain delete and deleteFilesInFolder failed.
        if ( !file.delete() && !isFolder ) {
            Logger.getLogger( TAG ).debug( PhotoSyncApp.logInfo + "Delete file: Try storage access framework (external SD cards, Android >= Lollipop" )
            // A path on the external SD card needs write permission for the access framework
            if (isOnSDCard(file.path)) {

                // Verify that we have the correct write permissions before attempting to delete any file on the external SD card.
                if ( !PhotoSyncPrefs.hasWritePermissionForSDCardPath(file.parent) ) {
                    Logger.getLogger( TAG ).debug( PhotoSyncApp.logInfo + "Missing write permission for external SD card, cannot delete file." )
                    return false
                }
            }

            try {
                // buildDocumentFile only forms a URI; getDocumentFile walks the tree and can
                // create missing entries, so it is the second choice.
                var documentFile = buildDocumentFile(file, false, context)
                if ( documentFile == null ) documentFile = getDocumentFile(file, false, context)
                documentFile?.let { it ->
                    Logger.getLogger( TAG ).debug( PhotoSyncApp.logInfo + String.format( "Delete file: Document URI is: %1\$s", it.uri.toString() ) )
                    var didDelete = it.delete()

                    if ( !didDelete ) {
                        Logger.getLogger( TAG ).debug( PhotoSyncApp.logInfo + "Delete file: Document delete did not work" )
                        // Retries through a DocumentFile resolved by walking the tree when the
                        // built URI did not delete.
                        getDocumentFile(file, false, context)?.let { df2 ->
                            didDelete = df2.delete()
                        }
                    }

                    Logger.getLogger( TAG ).debug( PhotoSyncApp.logInfo + String.format( "Delete file: Document delete result: %1\$s", if ( didDelete ) "true" else "false" ) )
                    return didDelete
                }

                Logger.getLogger( TAG ).debug( PhotoSyncApp.logInfo + "Delete file: Could not generate Document URI" )
                return false
            } catch ( se: SecurityException ) {
                // A SecurityException from the document provider is logged and reported as false.
                Logger.getLogger( TAG ).error( PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(se, "Error deleting file ${file.absolutePath}: ") )
                return false
            }
        } else {
            Logger.getLogger( TAG ).debug( PhotoSyncApp.logInfo + "Delete file: Conventional delete succeeded." )
        }
        return true
    }

    fun deleteDir(dir: File?): Boolean {
        dir?.let { dir_ ->
            if (dir_.isDirectory) {
                // Recursion stops at the first child that cannot be deleted, leaving the rest in
                // place.
                val children = dir_.list()
                for (i in children.indices) {
                    if (!deleteDir(File(dir_, children[i]))) {
                        return false
                    }
                }
            }
            return dir_.delete()
        }
        // A null directory returns false.
        return false
    }

    fun dirSize(dir: File?): Long {
        if (dir == null) return 0
        if (!dir.exists()) return 0
        var result: Long = 0
        // Returns 0 for null, missing or unlistable folders; otherwise sums file lengths
        // recursively.
        val fileList = dir.listFiles() ?: return 0 // some OS report NULL for listFiles() due to lack of permissions
        for (file in fileList) {
            result += if (file.isDirectory) dirSize(file) else file.length()
        }
        return result
    }

    fun ren(f: File, name: String): Boolean {
        // The new name stays in the same parent folder.
        val path = f.parent + "/" + name
        // Renames only when the parent folder is writable through java.io.
        if ( f.parentFile.canWrite() ) {
            return f.renameTo(File(path))
        }
        return false
    }

    fun renameFolder(source: File, target: File, context: Context): Boolean {
        val name = target.name
        if ( ren(source, name) ) {
            return true
        } else if (target.exists()) {
            return false
        } else { // attempt to create path
            val documentFile = getDocumentFile(source, true, context)
            if (documentFile != null) {
                // First tries a SAF rename of the source document to the target's name.
                if (documentFile.renameTo(target.name)) return true
                // Otherwise the children are copied into a newly made target and then deleted; the
                // source folder itself is not removed.
                if (!mkdir(target, context)) return false
                // copy the children one by one, then delete the originals
                val children = source.listFiles()
                    ?: // source does not exist or not a directory
                    return true
                for (toCopy in children) {
                    val newFile = File(target, toCopy.name)
                    if (!copyTree(toCopy, newFile, context)) {
                        return false
                    }
                }
                for (toDelete in children) {
                    if (!deleteFile(toDelete, context)) {
                        return false
                    }
                }
                return true
            }
        }
        return false
    }

    private fun copyTree(source: File, target: File, context: Context): Boolean {
        // Files are copied with copyFile; folders are created with mkdir and filled recursively;
        // the first failure stops the copy.
        if (!source.isDirectory) return copyFile(source, target)
        if (!mkdir(target, context)) return false
        val children = source.listFiles() ?: return false
        for (child in children) {
            if (!copyTree(child, File(target, child.name), context)) return false
        }
        return true
    }

    fun getTempFile(file: File, context: Context): File {
        // Places a file with the same name in the app's external files directory.
        val extCache = context.getExternalFilesDir(null)
        return File(extCache, file.name)
    }

    fun getFreeMemory(path: String): Long {
        val stat = StatFs(path)
        val blockSize = stat.blockSizeLong
        val availableBlocks = stat.availableBlocksLong

        // Result is in whole MiB: 1,000,000 free blocks of 4096 bytes give 4,096,000,000 /
        // 1,048,576 = 3906.
        return (availableBlocks * blockSize) / (1024 * 1024)
    }

    fun mkdir(file: File?, context: Context): Boolean {
        // check if folder already exists
        if (file == null) {
            return false
        }
        // An existing entry counts as success only when it is a directory.
        if (file.exists()) return file.isDirectory // nothing to create.
        // Try the normal way
        if (file.mkdirs()) {
            return true
        }
        // getDocumentFile with isDirectory true creates each missing folder along the SAF path.
        val documentFile = getDocumentFile(file, true, context)
        return documentFile?.exists() == true
    }

    @Throws(IOException::class)
    fun mkfile(file: File?, context: Context): Boolean {
        if (file == null) {
            return false
        }
        // An existing entry counts as success only when it is not a directory.
        if (file.exists()) return !file.isDirectory // nothing to create.
        // Try the normal way
        try {
            if (file.createNewFile()) {
                return true
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Try with Storage Access Framework.
        if (isOnExtSdCard(file, context)) {
            val documentFile = getDocumentFile(
                file.parentFile,
                true, context
            )
            try {
                val name = file.name
                val mimetype = mimetype(name)
                if ( mimetype != null ) {
                    // The parent folder is resolved (and created if missing) first; a null parent
                    // makes !! throw, which is caught and gives false.
                    return documentFile!!.createFile(
                        mimetype,
                        file.name
                    ) != null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    fun deleteFolderContents(file: File?, context: Context): Boolean {
        if (file == null) return false
        var success = true
        // Only files are deleted; subfolders are emptied recursively but left in place.
        for (child in file.listFiles()) {
            if (child.isDirectory) {
                if (!deleteFolderContents(child, context)) {
                    success = false
                }
            } else {
                // A failure is recorded but the loop continues with the remaining children.
                if (!deleteFile(child, context)) {
                    success = false
                }
            }
        }
        return success
    }


    fun rmdir(file: File?, context: Context): Boolean {
        if (file == null) return false

        // A missing folder counts as already removed, while an existing non-folder is refused.
        if (!file.exists()) return true
        if (!file.isDirectory) return false

        // Contents are removed first because the folder must be empty to delete. The listing is
        // checked again because the result of deleteFolderContents is not used.
        var fa = file.list()
        if (fa != null && fa.isNotEmpty()) deleteFolderContents(file, context)
        fa = file.list()
        if (fa != null && fa.isNotEmpty()) return false
        // Try the normal way
        if (file.delete()) return true
        // Try with Storage Access Framework.
        val documentFile = getDocumentFile(file, true, context)
        if (documentFile != null) return documentFile.delete()
        return false
    }

    // Recursively delete everything in the folder, then the folder itself.
    fun deleteFilesInFolder(folder: File?, context: Context): Boolean {
        var totalSuccess = true
        if (folder == null) return false
        if (folder.isDirectory) {
            for (child in folder.listFiles()) {
                deleteFilesInFolder(child, context)
            }

            if (!folder.delete()) {
                totalSuccess = false
            }
        } else {
            if (!folder.delete()) {
                totalSuccess = false
            }
        }
        return totalSuccess
    }

    fun rmdirAsynchronously(activity: AppCompatActivity, file: File?, postActions: Runnable?, context: Context) {
        // A null file starts no thread, so postActions does not run.
        file?.let { it ->
            object : Thread() {
                override fun run() {
                    rmdir(it, context)
                    // postActions runs on the background thread after rmdir, whatever rmdir
                    // returned.
                    postActions?.run()
                }
            }.start()
        }
    }

    /**
     * The volume before the first colon must be the SD card root; the part after the last colon
     * is used, cut off at "/document" or "/children". For
     * example, the path "/tree/ABCD-1234:DCIM" gives the SD card root joined with "DCIM". A path
     * without a colon gives the root itself. With no SD card the exception is caught and null is
     * returned.
     */
    fun getPathFromExternalStorageUri(uri: Uri, c: Context?): String? {
        try {
            val root = getSDCardRoot()
            val path = root!!.absolutePath
            val path_uri = uri.path ?: return null
            val p = path_uri.split(":".toRegex()).toTypedArray()
            // A tree URI for a different volume than the SD card root is rejected.
            if (p.size > 1 && !p[0].endsWith("/" + root.name)) return null
            return if (p.size == 1) path else stringByAddingPathComponent(
                path,
                p[p.size - 1].replace("/(document|children).*$".toRegex(), "")
            )
        } catch (e: Exception) {
        }
        return null
    }

    fun isWritable(file: File?): Boolean {
        // Uses the application context held by PhotoSyncApp.
        return isWritable(file, PhotoSyncApp.appContext)
    }

    fun isSDCardFile(f: File): Boolean {
        // Any path outside the primary external storage root counts as SD card.
        return !isExternalFile(f)
    }

    fun isExternalFile(f: File): Boolean {
        // Case-insensitive prefix test against the primary external storage root.
        return f.absolutePath.lowercase().startsWith(
            getExternalStorageRoot()!!.absolutePath.lowercase()
        )
    }


    fun isWritable(file: File?, c: Context): Boolean {
        if ( file == null ) return false

        if (file.isDirectory && !file.exists()) {
            return false
        }

        // Files are judged by their parent folder, directories by themselves.
        val f = if (file.isDirectory) file else file.parentFile ?: file

        // First check if the folder is external.
        if ( ! isSDCardFile(f) ) {
            return true
        }

        // Check if SAF permission exists.
        c.contentResolver.persistedUriPermissions?.let { permissions ->
            for (uriPermission in permissions) {
                // A persisted SAF grant counts only when its URI maps to a folder that prefixes
                // this path (ignoring case) and the grant allows writing.
                getPathFromExternalStorageUri(uriPermission.uri, c)?.let { path ->
                    if (f.absolutePath.lowercase().startsWith(path.lowercase()) && uriPermission.isWritePermission) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Check SAF permission in relation to Folder permissions
     */
    fun isWritableNormalOrSaf(folder: File?, c: Context): Boolean {
        return isWritable(folder, c)
    }

    fun getExternalStorageRoot(): File? {
        val files = ContextCompat.getExternalFilesDirs(PhotoSyncApp.appContext, null)
        val storageDirectory: File? = if (files.isNotEmpty()) {
            // The first app-specific external files directory lies on primary storage; it is cut
            // to three path components to get that storage root.
            val directory = limitToPathComponents(files[0].absolutePath, 3)
            File(directory.removeTrailingSlashes())
        } else {
            null
        }
        return storageDirectory
    }

    /**
     * Check whether the path is on the SD card.
     */
    fun isOnSDCard( path: String ): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android R on, the path is tested for any MediaStore external volume name,
            // compared in lowercase.
            for (sdCardVolumeName in MediaStore.getExternalVolumeNames(PhotoSyncApp.appContext)) {
                if (path.lowercase().contains(sdCardVolumeName.lowercase())) {
                    return true
                }
            }
        } else {
            // Before R, the SD card root prefix decides, ignoring case.
            return getSDCardRoot()?.let { root ->
                path.lowercase().startsWith( root.absolutePath.lowercase() )
            } ?: false
        }
        return false
    }

    fun getSDCardRoot(): File? {
        for (path in ContextCompat.getExternalFilesDirs(PhotoSyncApp.appContext, null)) {
            // The first app directory on a volume named like "1A2B-3C4D" is cut to two components,
            // giving the volume root.
            if (path.absolutePath.matches(Regex("/storage/[0-9A-Za-z]{4}-[0-9A-Za-z]{4}/.*?", RegexOption.DOT_MATCHES_ALL))) {
                return File(limitToPathComponents(path.absolutePath, 2).removeTrailingSlashes())
            }
        }
        return null
    }

    fun getSDCardRootUri(): Uri? {
        val root = getSDCardRoot()
        if ( root == null ) return null
        val uri_ = String.format("content://com.android.externalstorage.documents/tree/%1\$s%%3A", root.name)
        return Uri.parse(uri_)
    }

    fun getExtSdCardPaths(context: Context): Array<String> {
        val paths: MutableList<String> = ArrayList()
        for (file in context.getExternalFilesDirs("external")) {
            // The primary storage directory is excluded, so only secondary volumes remain.
            if (file != null && file != context.getExternalFilesDir("external")) {
                // The volume root is the part before "/Android/data", canonicalised when possible.
                val index = file.absolutePath.lastIndexOf("/Android/data")
                if (index >= 0) {
                    var path: String? = file.absolutePath.substring(0, index)
                    try {
                        path = File(path!!).canonicalPath
                    } catch (e: IOException) {
                        // Keep non-canonical path.
                    }
                    paths.add(path!!)
                }
            }
        }
        // With no volume found, "/storage/sdcard1" is returned as the only path.
        if ( paths.isEmpty() ) paths.add("/storage/sdcard1")
        return paths.toTypedArray()
    }

    fun getExtSdCardPathsForActivity(context: Context): Array<String> {
        val paths: MutableList<String> = ArrayList()
        // Unlike getExtSdCardPaths, the primary storage directory is included here.
        for (file in context.getExternalFilesDirs("external")) {
            if (file != null) {
                val index = file.absolutePath.lastIndexOf("/Android/data")
                if (index >= 0) {
                    var path: String? = file.absolutePath.substring(0, index)
                    try {
                        path = File(path!!).canonicalPath
                    } catch (e: IOException) {
                        // Keep non-canonical path.
                    }
                    paths.add(path!!)
                }
            }
        }
        if ( paths.isEmpty() ) paths.add("/storage/sdcard1")
        return paths.toTypedArray()
    }

    /**
     * Determine the main folder of the external SD card containing the given file.
     *
     * @param file the file.
     * @return The main folder of the external SD card containing this file, if the file
     * is on an SD card. Otherwise,
     * null is returned.
     */
    fun getExtSdCardFolder(file: File, context: Context): String? {
        val extSdPaths = getExtSdCardPaths(context)
        try {
            for (i in extSdPaths.indices) {
                // Canonical paths are compared case-insensitively; the first volume that prefixes
                // the file wins.
                if (file.canonicalPath.lowercase().startsWith(extSdPaths[i].lowercase())) {
                    return extSdPaths[i]
                }
            }
        } catch (e: IOException) {
            return null
        }
        return null
    }

    /**
     * Check whether the given file is on an external SD card.
     */
    fun isOnExtSdCard(file: File, c: Context): Boolean {
        return getExtSdCardFolder(file, c) != null
    }
    /**
     * Get a DocumentFile corresponding to the given file (for writing on ExtSdCard). If the file is not
     * existing, it is created.
     *
     * @param file        The file.
     * @param isDirectory Flag indicating if the file should be a directory.
     * @return The DocumentFile
     */
    fun getDocumentFile(file: File, isDirectory: Boolean, context: Context): DocumentFile? {

        // No stored SD card root means no DocumentFile can be formed.
        val externalRoot_ = PhotoSyncPrefs.getExternalRootDirectoryForDisplay() ?: return null

        try {
            var atBase: Boolean
            var relativePath: String?
            try {
                val fullPath = file.canonicalPath
                atBase = externalRoot_ == fullPath
                // Paths outside the stored root return null; the relative part is measured from
                // that root, while the walk below starts at the SD card tree URI, so both must
                // name the same folder.
                if (!atBase && !fullPath.startsWith(externalRoot_ + File.separator)) return null
                relativePath = if (atBase) null else fullPath.substring(externalRoot_.length + 1)
            } catch (e: IOException) {
                return null
            } catch (f: Exception) {
                // Any error other than IOException is treated as the root itself, so the root
                // document is returned.
                atBase = true
                relativePath = null
            }

            val rootdirUri_ = getSDCardRootUri() ?: return null

            var document = DocumentFile.fromTreeUri(context, rootdirUri_) ?: return null
            if (atBase) return document

            // Start with root of SD card and then parse through document tree.
            val parts = relativePath!!.split("\\/".toRegex()).toTypedArray()
            // With root "/storage/1A2B-3C4D" and file ".../DCIM/a.jpg", "DCIM" is found or created
            // as a folder and "a.jpg" is found or created as a file with type "image".
            for (i in parts.indices) {
                val nextDocument = document.findFile(parts[i])
                document =
                    if (nextDocument == null) (if (i < parts.size - 1 || isDirectory) document.createDirectory(
                        parts[i]
                    ) else document.createFile("image", parts[i]))!! else nextDocument
            }
            // A failed create makes !! throw; the NullPointerException is caught and null is
            // returned.
            return document
        } catch (e: NullPointerException) {

        }
        return null
    }

    /**
     * Build a DocumentFile corresponding to the given file.
     *
     * @param file        The file.
     * @param isDirectory Flag indicating if the file should be a directory.
     * @return The DocumentFile
     */
    fun buildDocumentFile(file: File, isDirectory: Boolean, context: Context): DocumentFile? {

        // Resolves the same root and relative path as getDocumentFile but creates nothing.
        val externalRoot_ = PhotoSyncPrefs.getExternalRootDirectoryForDisplay() ?: return null

        var atBase: Boolean
        var relativePath: String?
        try {
            val fullPath = file.canonicalPath
            atBase = externalRoot_ == fullPath
            if (!atBase && !fullPath.startsWith(externalRoot_ + File.separator)) return null
            relativePath = if (atBase) null else fullPath.substring(externalRoot_.length + 1)
        } catch (e: IOException) {
            return null
        } catch (f: Exception) {
            atBase = true
            relativePath = null
        }

        val rootdirUri_ = getSDCardRootUri() ?: return null

        val document = DocumentFile.fromTreeUri(context, rootdirUri_) ?: return null
        if (atBase) return document

        val rootDocUri = document.uri

        // Uri.fromFile percent-encodes the relative path; the leading "/" is dropped and the
        // remaining slashes are encoded as "%2F".
        val escapedFileName = Uri.fromFile(File( relativePath!! ) );
        var pathfile = escapedFileName.encodedPath!!
        pathfile = pathfile.substring(1)
        pathfile = pathfile.replace("/", "%2F")

        // Appended directly to the root document URI, so the last segment becomes the root
        // document id followed by, for example, "DCIM%2Fa.jpg".
        val uriPath = "$rootDocUri$pathfile"
        val fileUri = Uri.parse( uriPath )
        // fromSingleUri does not check that the document exists.
        return DocumentFile.fromSingleUri( context, fileUri )
    }

    @Throws(IOException::class)
    private fun copyDummyFile(resource: Int, folderName: String, targetName: String, context: Context): File? {

        val folder = context.getExternalFilesDir(folderName) ?: return null
        val target = File( folder, targetName )
        if ( target.exists() ) {
            return target
        }

        var input: InputStream? = null
        var output: FileOutputStream? = null

        try {
            // Open your raw resource file as an input stream.
            input = context.resources.openRawResource(resource)

            // Open your destination as an output stream.
            output = FileOutputStream(target)

            // Transfer bytes from the input stream to the output stream.
            val buf = ByteArray(4096)
            var len: Int
            while (input.read(buf).also { len = it } != -1) {
                output.write(buf, 0, len)
            }
            return target
        } finally {
            try { input?.close(); } catch (e: IOException) { }
            try { output?.close(); } catch (e: IOException) { }
        }
    }

    fun isExternalStorageWriteable(): Boolean {
        val state = Environment.getExternalStorageState()

        // Only a fully mounted state counts; read-only storage gives false.
        if (Environment.MEDIA_MOUNTED == state) {
            return true
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY == state) {
        }
        return false
    }

    fun getAvailableStorage(internal: Boolean): Long {
        // "internal" measures the partition holding Environment.getDataDirectory(); otherwise
        // primary external storage is measured.
        val stat = if ( internal ) StatFs(Environment.getDataDirectory().absolutePath) else StatFs(Environment.getExternalStorageDirectory().absolutePath)
        val blockSize = stat.blockSizeLong
        val availableBlocks = stat.availableBlocksLong
        return (availableBlocks * blockSize) / (1024 * 1024)
    }

    fun getTotalStorage(internal: Boolean): Long {
        // Same partition choice as getAvailableStorage, total size in whole MiB.
        val stat = if ( internal ) StatFs(Environment.getDataDirectory().absolutePath) else StatFs(Environment.getExternalStorageDirectory().absolutePath)
        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        return (totalBlocks * blockSize) / (1024 * 1024)
    }

    fun getUsedStorage( internal: Boolean ): Long {
        val stat = if ( internal ) StatFs(Environment.getDataDirectory().absolutePath) else StatFs(Environment.getExternalStorageDirectory().absolutePath)
        // Total and free are each rounded down to MiB before subtracting.
        val totalMem = (stat.blockCountLong * stat.blockSizeLong) / (1024 * 1024)
        val freeMem = (stat.availableBlocksLong * stat.blockSizeLong) / (1024 * 1024)
        return totalMem - freeMem
    }

    fun fromFile(file: File): DocumentFile {
        // Uses simplePathToDocumentFile when it resolves the path, otherwise a plain file-backed
        // DocumentFile.
        simplePathToDocumentFile( file.absolutePath )?.let {
            return it
        }
        return DocumentFile.fromFile(file);
    }

    fun _buildDocumentFile(file: File, isDirectory: Boolean, context: Context): DocumentFile? {

        val treeUri = Uri.parse("content://com.android.externalstorage.documents/tree/$this:");
        DocumentFile.fromTreeUri(PhotoSyncApp.appContext, treeUri)?.takeIf { it.exists() }?.let {
            return it
        }

        // From here on it builds the URI the same way as buildDocumentFile, but without the check
        // that the path lies under the stored root.
        val externalRoot_ = PhotoSyncPrefs.getExternalRootDirectoryForDisplay() ?: return null

        var atBase: Boolean
        var relativePath: String?
        try {
            val fullPath = file.canonicalPath
            atBase = externalRoot_ == fullPath
            relativePath = if (atBase) null else fullPath.substring(externalRoot_.length + 1)
        } catch (e: IOException) {
            return null
        } catch (f: Exception) {
            atBase = true
            relativePath = null
        }

        val rootdirUri_ = getSDCardRootUri() ?: return null

        val document = DocumentFile.fromTreeUri(context, rootdirUri_) ?: return null
        if (atBase) return document

        val rootDocUri = document.uri

        val escapedFileName = Uri.fromFile(File( relativePath!! ) );
        var pathfile = escapedFileName.encodedPath!!
        pathfile = pathfile.substring(1)
        pathfile = pathfile.replace("/", "%2F")

        val uriPath = "$rootDocUri$pathfile"
        val fileUri = Uri.parse( uriPath )
        return DocumentFile.fromSingleUri( context, fileUri )
    }

    fun File.append( line: String ) {
        try {
            // Opens in append mode for each call and writes UTF-8 bytes; IO errors are ignored.
            val stream = FileOutputStream( this, true )
            try {
                stream.write( line.toByteArray( Charset.forName( "UTF8" ) ) )
            } finally {
                closeQuietly( stream )
            }
        } catch ( ioex: IOException ) {
            // Can't write to the file.
        }
    }

    fun File.appendLine( line: String ) {
        // Adds a single "\n" after the line.
        append( "$line\n" )
    }

    @Throws(IOException::class)
    fun File.appendStream(stream: InputStream) {
        // Copies the stream to the end of the file; the file is opened before the copy, so a
        // failure to open propagates.
        val outputstream: OutputStream = BufferedOutputStream(FileOutputStream(this, true))
        val buffer = ByteArray(2 shl 15)
        var n: Int
        val lbr = "\n".toByteArray( Charset.forName( "UTF8" ) )
        try {
            while (-1 != stream.read(buffer).also { n = it }) {
                outputstream.write(buffer, 0, n)
            }
        } catch (_: Exception) {
        }
        finally {
            // The newline is written in finally, so it is appended even after a failed read.
            outputstream.write(lbr)
            try { closeQuietly(stream) } catch (e: Exception) { }
            try { closeQuietly(outputstream) } catch (e: Exception) { }
        }
    }
}
