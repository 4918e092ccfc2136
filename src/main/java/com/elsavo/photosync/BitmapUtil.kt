/*
 * Turns image files, streams and media store items into bitmaps of a requested size, and writes
 * scaled JPEG copies and EXIF data. The decoders read the bounds first and pick a power-of-two
 * sample size, so large images are not decoded at full resolution. decodeFile, decodeBytes and
 * createScaledImage then rotate by the EXIF orientation before scaling or cutting square, so size
 * limits apply to the upright picture. The rotate and aspectFit extensions do the turning and
 * fitting for the object's methods. For remote images,
 * continueGeneratingProgressiveThumbnailForRemoteFile is called again each time more bytes arrive,
 * until it returns false.
 */
package com.elsavo.photosync

import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.raw.RAWHelper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Re-encodes the bitmap as JPEG at quality 90 into memory, so the whole compressed image is held
 * in a byte array while the stream is read.
 */
fun Bitmap.toInputStream(): InputStream {
    val stream = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, 90, stream)
    val bitmapData = stream.toByteArray()
    return ByteArrayInputStream(bitmapData)
}

/**
 * Gives back the same instance when rotation is 0 or when the turned copy runs out of memory, so
 * callers cannot tell from the result whether it was turned; 90 degrees on a 400x300 bitmap gives
 * 300x400.
 */
fun Bitmap.rotate(rotation: Int): Bitmap {
    return if (rotation == 0) {
        this
    } else {
        try {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
        } catch (outOfMemoryError: OutOfMemoryError) {
            Log.e("BitmapUtil", "Out of memory error rotating bitmap")
            this
        }
    }
}

/**
 * Largest size with the bitmap's aspect ratio that fits in fitWidth x fitHeight; it can scale up
 * as well as down, and toInt truncates fractions. For example, 3000x2000 fitted into 500x500 gives
 * aspect 1.5 and Size(500, 333).
 */
fun Bitmap.aspectFit(fitWidth: Int, fitHeight: Int): Size {
    var maxWidth = fitWidth.toFloat()
    var maxHeight = fitHeight.toFloat()
    val width = width.toFloat()
    val height = height.toFloat()
    val aspect = width / height
    // The division above cannot throw on floats, and an empty bitmap returns 0x0 here before
    // aspect is used.
    if (width <= 0.0f || height <= 0.0f) {
        return Size(0, 0)
    }
    // Portrait: the width follows from the full height and, if too wide, both sides shrink by the
    // overflow; 900x1000 into 100x200 gives 180 > 100, scale 1.8, so Size(100, 111).
    if (aspect < 1.0f) {
        val aspectedWidth = aspect * maxHeight
        if (aspectedWidth > maxWidth) {
            val adjustAspectScale = aspectedWidth / maxWidth
            maxHeight /= adjustAspectScale
            maxWidth = aspectedWidth / adjustAspectScale
        } else {
            maxWidth = aspectedWidth
        }
    } else {
        // Landscape or square: 2000x1000 into 500x200 gives height 250 > 200, scale 1.25, so
        // Size(400, 200).
        var aspectedHeight = maxWidth / aspect
        if (aspectedHeight > maxHeight) {
            val adjustAspectScale = aspectedHeight / maxHeight
            aspectedHeight /= adjustAspectScale
            maxWidth /= adjustAspectScale
        }
        maxHeight = aspectedHeight
    }
    return Size(maxWidth.toInt(), maxHeight.toInt())
}

/**
 * Static bitmap helpers: decoding files and streams to thumbnail size, EXIF thumbnails,
 * progressive thumbnails from partly downloaded files, scaling, cropping and rotating.
 */
object BitmapUtil {

    private const val TAG = "BitmapUtil"

    /** Largest power of two that keeps both sides at least size pixels (size <= 0: no sampling). */
    private fun sampleSize(width: Int, height: Int, size: Int): Int {
        var sample = 1
        if (size > 0) {
            // For 4000x3000 and size 500 the loop stops at 4, because 3000 / 8 = 375 < 500, so the
            // decoded bitmap is 1000x750 and scale does the rest.
            while (width / (sample * 2) >= size && height / (sample * 2) >= size) {
                sample *= 2
            }
        }
        return sample
    }

    /** Scales a decoded bitmap to size: the square center cut when square, else fitted into size x size. */
    private fun scale(bitmap: Bitmap, size: Int, square: Boolean): Bitmap {
        // A size of 0 or less keeps the decoded bitmap as it is.
        if (size <= 0) {
            return bitmap
        }
        if (square) {
            // When cutting fails (a zero side or out of memory) the bitmap comes back unscaled;
            // otherwise the result is exactly size x size.
            val cropped = cropToSquare(bitmap) ?: return bitmap
            return if (cropped.width == size) cropped else Bitmap.createScaledBitmap(cropped, size, size, true)
        }
        // When the result need not be square, small images are never scaled up.
        if (bitmap.width <= size && bitmap.height <= size) {
            return bitmap
        }
        val fit = bitmap.aspectFit(size, size)
        // Guards createScaledBitmap, which rejects zero sides; a 1x2000 strip fitted into 100
        // truncates its width to 0.
        if (fit.width <= 0 || fit.height <= 0) {
            return bitmap
        }
        return Bitmap.createScaledBitmap(bitmap, fit.width, fit.height, true)
    }

    private fun exifRotation(exif: ExifInterface?): Int {
        return exif?.rotationDegrees ?: 0
    }

    private fun decodeBytes(data: ByteArray, size: Int, square: Boolean): Bitmap? {
        val options = BitmapFactory.Options()
        // The first pass reads only the dimensions, so the sample size is chosen before any pixels
        // are allocated; undecodable data leaves them unset and yields null.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null
        }
        val decodeOptions = BitmapFactory.Options()
        decodeOptions.inSampleSize = sampleSize(options.outWidth, options.outHeight, size)
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, decodeOptions) ?: return null
        // Unreadable EXIF is not an error; the image is then used as stored.
        val exif = try {
            ExifInterface(ByteArrayInputStream(data))
        } catch (e: Exception) {
            null
        }
        // Rotation comes before scale, so the square cut and the fit work on the upright picture.
        return scale(bitmap.rotate(exifRotation(exif)), size, square)
    }

    /** Decodes an image file to size (see scale), turned upright by its EXIF orientation. */
    @JvmStatic
    fun decodeFile(file: File, size: Int, square: Boolean): Bitmap? {
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, options)
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null
            }
            val decodeOptions = BitmapFactory.Options()
            decodeOptions.inSampleSize = sampleSize(options.outWidth, options.outHeight, size)
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, decodeOptions) ?: return null
            val exif = try {
                ExifInterface(file.absolutePath)
            } catch (e: Exception) {
                null
            }
            return scale(bitmap.rotate(exifRotation(exif)), size, square)
        } catch (outOfMemoryError: OutOfMemoryError) {
            Log.e(TAG, "Out of memory error decoding ${file.name}")
            return null
        }
    }

    /** Like decodeFile, for the whole content of a stream. */
    @JvmStatic
    fun decodeStream(inputStream: InputStream, size: Int, square: Boolean): Bitmap? {
        return try {
            // The whole stream is read into memory because decodeBytes parses the same bytes three
            // times: for bounds, for pixels and for EXIF.
            decodeBytes(inputStream.readBytes(), size, square)
        } catch (e: Exception) {
            Log.e(TAG, "Error decoding stream: ${e.message}")
            null
        } catch (outOfMemoryError: OutOfMemoryError) {
            Log.e(TAG, "Out of memory error decoding stream")
            null
        }
    }

    @JvmStatic
    fun rotate(bitmap: Bitmap, rotation: Int): Bitmap {
        return bitmap.rotate(rotation)
    }

    /** Decodes a stream that may hold only the first part of a (progressive) JPEG. */
    @JvmStatic
    fun progressiveImage(inputStream: InputStream): Bitmap? {
        return try {
            // No sampling, rotation or scaling is done; running out of memory yields null.
            BitmapFactory.decodeStream(inputStream)
        } catch (outOfMemoryError: OutOfMemoryError) {
            Log.e(TAG, "Out of memory error decoding progressive image")
            null
        }
    }

    @JvmStatic
    fun fromFile(file: File): Bitmap? {
        return fromFile(file.absolutePath)
    }

    @JvmStatic
    fun fromFile(path: String): Bitmap? {
        return try {
            BitmapFactory.decodeFile(path)
        } catch (outOfMemoryError: OutOfMemoryError) {
            Log.e(TAG, "Out of memory error decoding $path")
            null
        }
    }

    /** Decodes an image file scaled down to fit into width x height. */
    @JvmStatic
    fun fromFile(path: String, width: Int, height: Int): Bitmap? {
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            // Each side is compared with its own limit; 4000x3000 into 1000x1000 stops at 2,
            // because 3000 / 4 = 750 < 1000, and decodes 2000x1500 before the fit to 1000x750.
            var sample = 1
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2
            }
            val decodeOptions = BitmapFactory.Options()
            decodeOptions.inSampleSize = sample
            val bitmap = BitmapFactory.decodeFile(path, decodeOptions) ?: return null
            // No EXIF rotation is applied on this path; a bitmap already within bounds is returned
            // unscaled.
            if (bitmap.width <= width && bitmap.height <= height) {
                bitmap
            } else {
                val fit = bitmap.aspectFit(width, height)
                // At least 1 pixel per side, since createScaledBitmap rejects the zero sizes that
                // truncation in aspectFit can produce.
                Bitmap.createScaledBitmap(bitmap, Math.max(fit.width, 1), Math.max(fit.height, 1), true)
            }
        } catch (outOfMemoryError: OutOfMemoryError) {
            Log.e(TAG, "Out of memory error decoding $path")
            null
        }
    }

    /** Copies the EXIF data of source to dest, with the new pixel size and orientation. */
    @JvmStatic
    fun copyExif(source: String, dest: String, width: Int, height: Int, orientation: Int): Int {
        // Returns whatever EXIV2().copyEXIF returns, unchanged.
        return EXIV2().copyEXIF(source, dest, width, height, orientation)
    }

    /** Thumbnail of a media store item, upright (rotated by orientation before Android 10) and cut square when asked. */
    @JvmStatic
    fun getThumbnail(contentResolver: ContentResolver, id: Long, contentUri: Uri, kind: Int, square: Boolean, orientation: Int, width: Int, height: Int, isVideo: Boolean): Bitmap? {
        // From Android 10 the resolver makes the thumbnail at the requested size, at least 1x1,
        // and kind and isVideo are not used; earlier versions use the deprecated media store
        // thumbnails chosen by kind.
        val thumbnail: Bitmap? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentResolver.loadThumbnail(ContentUris.withAppendedId(contentUri, id), Size(Math.max(width, 1), Math.max(height, 1)), null)
        } else if (isVideo) {
            @Suppress("DEPRECATION")
            MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, kind, null)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, kind, null)
        }
        if (thumbnail == null) {
            return null
        }
        // Only the result from before Android 10 is turned by orientation; the Android 10 bitmap
        // is used as returned.
        val rotated = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) thumbnail else thumbnail.rotate(orientation)
        return if (square) cropToSquare(rotated) else rotated
    }

    /** The thumbnail embedded in the EXIF data of an image stream, if there is one. */
    @JvmStatic
    fun findEmbeddedImage(inputStream: InputStream): Bitmap? {
        return try {
            // A stream without an embedded thumbnail yields null; one with a thumbnail is turned
            // by the EXIF orientation, and parse errors are logged and yield null.
            val exif = ExifInterface(inputStream)
            exif.thumbnailBitmap?.rotate(exif.rotationDegrees)
        } catch (e: Exception) {
            Log.e(TAG, "Error reading embedded image: ${e.message}")
            null
        }
    }

    /** The centered square cut of a bitmap. */
    @JvmStatic
    fun cropToSquare(bitmap: Bitmap): Bitmap? {
        // For 400x300 the side is 300 and the cut starts at (50, 0); odd differences round down,
        // so 401x300 also starts at x 50.
        val side = Math.min(bitmap.width, bitmap.height)
        if (side <= 0) {
            return null
        }
        // Square input comes back as the same instance, not a copy.
        if (bitmap.width == bitmap.height) {
            return bitmap
        }
        return try {
            Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        } catch (outOfMemoryError: OutOfMemoryError) {
            Log.e(TAG, "Out of memory error cropping bitmap")
            null
        }
    }

    /** Writes the preview embedded in a RAW file to target; true when it was written. */
    @JvmStatic
    fun extractRAWPreview(rawFile: File, target: File): Boolean {
        return try {
            // True only when extractThumbnail returns non-null; any Throwable, Errors included,
            // gives false.
            RAWHelper(rawFile.absolutePath).extractThumbnail(target) != null
        } catch (e: Throwable) {
            Log.e(TAG, "Error extracting RAW preview: ${e.message}")
            false
        }
    }

    /** Writes source, scaled to fit into maxWidth x maxHeight and turned upright, to target as JPEG. */
    @JvmStatic
    fun createScaledImage(source: String, target: String, maxWidth: Int, maxHeight: Int): Boolean {
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(source, options)
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return false
            }
            val decodeOptions = BitmapFactory.Options()
            // Same per-side sampling as fromFile with a size, worked out from the dimensions as
            // stored in the file.
            var sample = 1
            while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
                sample *= 2
            }
            decodeOptions.inSampleSize = sample
            var bitmap = BitmapFactory.decodeFile(source, decodeOptions) ?: return false
            val exif = try {
                ExifInterface(source)
            } catch (e: Exception) {
                null
            }
            // The image is turned upright before the fit, so maxWidth and maxHeight bound the
            // picture as it will be viewed.
            bitmap = bitmap.rotate(exifRotation(exif))
            if (bitmap.width > maxWidth || bitmap.height > maxHeight) {
                val fit = bitmap.aspectFit(maxWidth, maxHeight)
                if (fit.width > 0 && fit.height > 0) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, fit.width, fit.height, true)
                }
            }
            // The result of compress is returned from inside use, which still closes the stream.
            FileOutputStream(target).use { out ->
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scaling image: ${e.message}")
            return false
        } catch (outOfMemoryError: OutOfMemoryError) {
            Log.e(TAG, "Out of memory error scaling image")
            return false
        }
    }

    /** True when a JPEG is progressive and its first complete scan is in data. */
    private fun hasCompleteProgressiveScan(data: ByteArray): Boolean {
        var progressive = false
        var scans = 0
        // The walk starts after the first two bytes and goes segment by segment; SOF2 (0xC2) marks
        // a progressive frame, and start-of-scan is 0xDA.
        var i = 2
        while (i + 3 < data.size) {
            if (data[i] != 0xFF.toByte()) {
                i++
                continue
            }
            val marker = data[i + 1].toInt() and 0xFF
            if (marker == 0xC2) {
                progressive = true
            }
            if (marker == 0xDA) {
                // A second start-of-scan means the first scan is complete; a non-progressive file
                // gives false, since only the whole file can be decoded.
                scans++
                if (scans >= 2) {
                    return progressive
                }
            }
            // At end of image (0xD9) the data counts as ready only for a progressive file.
            if (marker == 0xD9) {
                return progressive
            }
            if (scans > 0 || marker == 0x00 || marker == 0xFF || (marker in 0xD0..0xD7)) {
                // Inside scan data, or a marker without a length: go on byte by byte.
                i += 2
                continue
            }
            // Segment lengths are big-endian and include their own two bytes, so a length of 16
            // moves i forward by 18, to the next marker.
            val length = ((data[i + 2].toInt() and 0xFF) shl 8) or (data[i + 3].toInt() and 0xFF)
            i += 2 + length
        }
        return false
    }

    /**
     * Called with the first bytes of a remote image each time more have arrived. Reports a
     * thumbnail to listener as soon as the data holds an EXIF thumbnail or a complete scan of a
     * progressive JPEG, or once the whole file (or maxLength bytes) is there. Returns true while
     * more data is needed, false once the listener was told the result.
     */
    @JvmStatic
    fun continueGeneratingProgressiveThumbnailForRemoteFile(file: RemoteFile, data: ByteArray, size: Int, square: Boolean, maxLength: Long, configuration: ServiceConfiguration, listener: ProgressiveThumbnailRemoteListener?): Boolean {
        // Once the whole file or the maxLength cap is there, the code decodes what it has instead
        // of waiting for more.
        val complete = data.size.toLong() >= file.length || data.size.toLong() >= maxLength
        val embedded = try {
            val exif = ExifInterface(ByteArrayInputStream(data))
            exif.thumbnailBitmap?.rotate(exif.rotationDegrees)
        } catch (e: Exception) {
            null
        }
        // An EXIF thumbnail wins even over a complete file and is only sized by scale, not
        // resampled from the main image.
        if (embedded != null) {
            listener?.onSuccess(scale(embedded, size, square))
            return false
        }
        if (complete || hasCompleteProgressiveScan(data)) {
            val bitmap = decodeBytes(data, size, square)
            if (bitmap != null) {
                listener?.onSuccess(bitmap)
            } else {
                listener?.onFailure("Cannot create thumbnail for ${file.filename}")
            }
            return false
        }
        // True asks the caller for more bytes; the listener has not been told anything yet.
        return true
    }
}
