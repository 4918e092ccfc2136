/*
 * Reads metadata once, at construction, from a file, a stream or a MediaFile using the
 * metadata-extractor library, then answers questions about it on demand. Each getter reads the
 * shared metadata field and tries a fixed chain of sources in order, such as an EXIF tag looked up
 * in every directory, XMP properties, or format-specific directories like QuickTime, makernotes
 * and IPTC. The first non-null value wins. When reading fails, metadata stays null and the getters
 * return null, NONE, 0 or false. No result is cached, so getters can be called in any order and as
 * often as needed.
 */
package com.elsavo.photosync.media

import com.drew.imaging.ImageMetadataReader
import com.drew.imaging.ImageProcessingException
import com.drew.metadata.Metadata
import com.drew.metadata.avi.AviDirectory
import com.drew.metadata.eps.EpsDirectory
import com.drew.metadata.exif.ExifIFD0Directory
import com.drew.metadata.exif.ExifSubIFDDirectory
import com.drew.metadata.exif.GpsDirectory
import com.drew.metadata.exif.makernotes.CanonMakernoteDirectory
import com.drew.metadata.exif.makernotes.CasioType2MakernoteDirectory
import com.drew.metadata.exif.makernotes.OlympusMakernoteDirectory
import com.drew.metadata.exif.makernotes.PentaxMakernoteDirectory
import com.drew.metadata.exif.makernotes.SonyType1MakernoteDirectory
import com.drew.metadata.gif.GifImageDirectory
import com.drew.metadata.iptc.IptcDirectory
import com.drew.metadata.mov.QuickTimeDirectory
import com.drew.metadata.mov.media.QuickTimeVideoDirectory
import com.drew.metadata.mov.metadata.QuickTimeMetadataDirectory
import com.drew.metadata.mp3.Mp3Directory
import com.drew.metadata.mp4.media.Mp4VideoDirectory
import com.drew.metadata.photoshop.DuckyDirectory
import com.drew.metadata.photoshop.PhotoshopDirectory
import com.drew.metadata.wav.WavDirectory
import com.drew.metadata.xmp.XmpDirectory

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Date

class MetadataExtractor {

    /**
     * Stays null if the reader throws one of the caught exceptions, and every getter checks for
     * that case. Because this is a public var, it can be replaced later, and getter calls made
     * afterwards see the new value.
     */
    var metadata: Metadata? = null

    constructor(forFile: File) {
        // Only these two exception types are swallowed; any other exception from the reader still
        // propagates out of the constructor.
        try {
            metadata = ImageMetadataReader.readMetadata(forFile)
        } catch (e: ImageProcessingException) {
        } catch (e: IOException) {
        }
    }

    /**
     * Reading starts at the stream's current position; failures are handled as in the File
     * constructor.
     */
    constructor(forStream: InputStream) {
        try {
            metadata = ImageMetadataReader.readMetadata(forStream)
        } catch (e: ImageProcessingException) {
        } catch (e: IOException) {
        }
    }

    /**
     * Reads through the MediaFile's asInputStream; a failure leaves metadata null, as in the other
     * constructors.
     */
    constructor(forMediaFile: MediaFile) {
        try {
            metadata = ImageMetadataReader.readMetadata(forMediaFile.asInputStream)
        } catch (e: ImageProcessingException) {
        } catch (e: IOException) {
        }
    }

    /**
     * Only the first XMP directory is consulted. A flag counts when its value parses to 1, so "1"
     * and "01" match but "true" does not. MotionPhoto is checked before MicroVideo, so a file
     * carrying both flags reports GOOGLE.
     */
    fun getMotionPhotoType(): MotionPhotoType {
        metadata?.let { metadata ->
            val directory = metadata.getFirstDirectoryOfType(XmpDirectory::class.java)
            if (directory != null) {
                var value = directory.xmpProperties["GCamera:MotionPhoto"] as String?
                if (value != null && value.toIntOrNull() == 1) {
                    return MotionPhotoType.GOOGLE
                }
                value = directory.xmpProperties["GCamera:MicroVideo"] as String?
                if (value != null && value.toIntOrNull() == 1) {
                    return MotionPhotoType.SAMSUNG
                }
                return MotionPhotoType.NONE
            }
        }

        return MotionPhotoType.NONE
    }

    /**
     * Whenever the MotionPhotoVersion key exists it decides the result. A present but non-numeric
     * value such as "v2" returns 0 without consulting MicroVideoVersion. Missing metadata, no XMP
     * directory or neither key present also gives 0.
     */
    fun getMotionPhotoVersion(): Int {
        metadata?.let { metadata ->
            val directory = metadata.getFirstDirectoryOfType(XmpDirectory::class.java)
            if (directory != null) {
                var value = directory.xmpProperties["GCamera:MotionPhotoVersion"] as String?
                if (value != null) {
                    return try {
                        value.toInt()
                    } catch (e: NumberFormatException) {
                        0
                    }
                }
                value = directory.xmpProperties["GCamera:MicroVideoVersion"] as String?
                if (value != null) {
                    return try {
                        value.toInt()
                    } catch (e: NumberFormatException) {
                        0
                    }
                }
                return 0
            }
        }

        return 0
    }

    fun getModel(): String? {
        var model: String? = null
        metadata?.let {
            // Looks up the TAG_MODEL id in every directory, not only the Sub-IFD one. The first
            // directory that returns a value wins, and the null check skips the rest.
            for (directory in it.directories) {
                if (model == null) {
                    model = directory.getString(ExifSubIFDDirectory.TAG_MODEL)
                }
            }
        }
        // QuickTime tag 1310 is used only when no directory produced a model.
        if (model == null) {
            model = metadata?.getFirstDirectoryOfType(QuickTimeDirectory::class.java)
                ?.getString(1310)
        }
        return model
    }

    /**
     * Only the first Sub-IFD directory is consulted and there is no fallback, so a file without
     * that tag gives null.
     */
    fun getDateTaken(): Date? {
        var date: Date? = null
        metadata?.let {
            date = it.getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)
                ?.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL)
        }
        return date
    }

    /**
     * Returns true as soon as a GPS directory exists, even one without usable coordinates, so it
     * can be true while getGpsPosition returns null.
     */
    fun getHasGPSDirectory(): Boolean {
        return metadata?.getFirstDirectoryOfType(GpsDirectory::class.java) != null
    }

    /**
     * Returns (latitude, longitude) only when geoLocation yields both values. Narrowing each
     * Double to Float keeps about 7 significant digits, so 47.1234567 keeps only about five
     * decimals.
     */
    fun getGpsPosition(): Pair<Float, Float>? {
        metadata?.let { metadata ->
            val directory = metadata.getFirstDirectoryOfType(GpsDirectory::class.java)
            if (directory != null) {
                val latitude = directory.geoLocation?.latitude
                val longitude = directory.geoLocation?.longitude

                if (latitude != null && longitude != null) {
                    return Pair(latitude.toFloat(), longitude.toFloat())
                }
            }
        }

        return null
    }

    /**
     * Unlike getModel, this reads only the first IFD0 directory, then falls back to QuickTime tag
     * 1309.
     */
    fun getMake(): String? {
        var make = metadata?.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
            ?.getString(ExifIFD0Directory.TAG_MAKE)
        if (make == null) {
            make = metadata?.getFirstDirectoryOfType(QuickTimeDirectory::class.java)
                ?.getString(1309)
        }
        return make
    }

    /**
     * Tries width/height pairs in a fixed order: EXIF IFD0, MP4 video tags 204/205, QuickTime
     * video tags 4/5, AVI tags 6/7, then GIF tags 3/4. A source counts only when both values
     * exist, so a width without a height moves on to the next source.
     */
    fun getDimension(): String? {
        var dimension: String? = null
        metadata?.let { metadata ->
            val directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
            if (directory != null) {
                val width = directory.getInteger(ExifIFD0Directory.TAG_IMAGE_WIDTH)
                val height = directory.getInteger(ExifIFD0Directory.TAG_IMAGE_HEIGHT)

                if (width != null && height != null) {
                    // Produces WIDTHxHEIGHT; for example, width 4032 and height 3024 give
                    // "4032x3024".
                    dimension = String.format("%1\$dx%2\$d", width, height)
                }
            }
        }

        if (dimension == null) {
            metadata?.let { metadata ->
                val directory = metadata.getFirstDirectoryOfType(Mp4VideoDirectory::class.java)
                if (directory != null) {
                    val width = directory.getInteger(204)
                    val height = directory.getInteger(205)

                    if (width != null && height != null) {
                        dimension = String.format("%1\$dx%2\$d", width, height)
                    }
                }
            }
        }

        if (dimension == null) {
            metadata?.let { metadata ->
                val directory = metadata.getFirstDirectoryOfType(QuickTimeVideoDirectory::class.java)
                if (directory != null) {
                    val width = directory.getInteger(4)
                    val height = directory.getInteger(5)

                    if (width != null && height != null) {
                        dimension = String.format("%1\$dx%2\$d", width, height)
                    }
                }
            }
        }

        if (dimension == null) {
            metadata?.let { metadata ->
                val directory = metadata.getFirstDirectoryOfType(AviDirectory::class.java)
                if (directory != null) {
                    val width = directory.getInteger(6)
                    val height = directory.getInteger(7)

                    if (width != null && height != null) {
                        dimension = String.format("%1\$dx%2\$d", width, height)
                    }
                }
            }
        }

        if (dimension == null) {
            metadata?.let { metadata ->
                val directory = metadata.getFirstDirectoryOfType(GifImageDirectory::class.java)
                if (directory != null) {
                    val width = directory.getInteger(3)
                    val height = directory.getInteger(4)

                    if (width != null && height != null) {
                        // As the last source, this returns directly, which gives the same result
                        // as assigning and falling through.
                        return String.format("%1\$dx%2\$d", width, height)
                    }
                }
            }
        }

        return dimension
    }

    fun getIsoSpeed(): Int? {
        var isoSpeed: Int? = null
        metadata?.let {
            for (directory in it.directories) {
                if (isoSpeed == null) {
                    // Tag 34867 is read from each directory in turn and the first hit wins.
                    isoSpeed = directory.getInteger(34867)
                }
            }
        }
        // The Pentax makernote tag 20 is the fallback.
        if (isoSpeed == null) {
            isoSpeed = metadata?.getFirstDirectoryOfType(PentaxMakernoteDirectory::class.java)
                ?.getInteger(20)
        }
        return isoSpeed
    }

    /**
     * Returns the tag's float as stored, with no conversion here. The Olympus makernote tag 4096
     * is the fallback.
     */
    fun getShutterSpeed(): Float? {
        var shutterSpeed: Float? = null
        metadata?.let {
            for (directory in it.directories) {
                if (shutterSpeed == null) {
                    shutterSpeed = directory.getFloatObject(ExifSubIFDDirectory.TAG_SHUTTER_SPEED)
                }
            }
        }
        if (shutterSpeed == null) {
            shutterSpeed = metadata?.getFirstDirectoryOfType(OlympusMakernoteDirectory::class.java)
                ?.getFloatObject(4096)
        }
        return shutterSpeed
    }

    /**
     * Uses the same first-hit scan over all directories, with no makernote fallback.
     */
    fun getFNumber(): Float? {
        var fNumber: Float? = null
        metadata?.let {
            for (directory in it.directories) {
                if (fNumber == null) {
                    fNumber = directory.getFloatObject(ExifSubIFDDirectory.TAG_FNUMBER)
                }
            }
        }
        return fNumber
    }

    fun getFocalLength(): Int? {
        var focalLength: Int? = null
        metadata?.let {
            for (directory in it.directories) {
                if (focalLength == null) {
                    focalLength = directory.getInteger(ExifSubIFDDirectory.TAG_FOCAL_LENGTH)
                }
            }
        }
        // The Casio type 2 makernote tag 29 is used only when no directory has the EXIF focal
        // length.
        if (focalLength == null) {
            focalLength = metadata?.getFirstDirectoryOfType(CasioType2MakernoteDirectory::class.java)
                ?.getInteger(29)
        }
        return focalLength
    }

    /**
     * Scan only; returns null when no directory carries the 35 mm equivalent tag.
     */
    fun getFocalLength35(): Int? {
        var focalLength: Int? = null
        metadata?.let {
            for (directory in it.directories) {
                if (focalLength == null) {
                    focalLength = directory.getInteger(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH)
                }
            }
        }
        return focalLength
    }

    fun getLensModel(): String? {
        var lensModel: String? = null
        metadata?.let {
            for (directory in it.directories) {
                if (lensModel == null) {
                    lensModel = directory.getString(ExifSubIFDDirectory.TAG_LENS_MODEL)
                }
            }
        }
        // The Canon makernote tag 149 is the fallback.
        if (lensModel == null) {
            lensModel = metadata?.getFirstDirectoryOfType(CanonMakernoteDirectory::class.java)
                ?.getString(149)
        }
        return lensModel
    }

    fun getCopyright(): String? {
        var copyright: String? = null
        metadata?.let {
            it.getFirstDirectoryOfType(XmpDirectory::class.java)?.let { directory ->
                if (directory.xmpProperties.keys.contains("dc:rights[1]")) {
                    copyright = directory.xmpProperties.get("dc:rights[1]") as String?
                }
            }
        }
        // This scan runs even after XMP succeeded, but the null check keeps the XMP value.
        metadata?.let {
            for (directory in it.directories) {
                if (copyright == null) {
                    copyright = directory.getString(ExifSubIFDDirectory.TAG_COPYRIGHT)
                }
            }
        }
        if (copyright == null) {
            copyright = metadata?.getFirstDirectoryOfType(IptcDirectory::class.java)
                ?.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE)
        }
        if (copyright == null) {
            copyright = metadata?.getFirstDirectoryOfType(QuickTimeMetadataDirectory::class.java)
                ?.getString(1285)
        }
        if (copyright == null) {
            copyright = metadata?.getFirstDirectoryOfType(EpsDirectory::class.java)
                ?.getString(4)
        }
        if (copyright == null) {
            copyright = metadata?.getFirstDirectoryOfType(PhotoshopDirectory::class.java)
                ?.getString(1034)
        }
        if (copyright == null) {
            copyright = metadata?.getFirstDirectoryOfType(Mp3Directory::class.java)
                ?.getString(7)
        }
        if (copyright == null) {
            copyright = metadata?.getFirstDirectoryOfType(WavDirectory::class.java)
                ?.getString(14)
        }
        if (copyright == null) {
            copyright = metadata?.getFirstDirectoryOfType(DuckyDirectory::class.java)
                ?.getString(3)
        }
        return copyright
    }

    /**
     * Precedence is XMP dc:description[1], then IPTC caption, then Photoshop tag 1008.
     */
    fun getCaption(): String? {
        var caption: String? = null
        metadata?.let {
            it.getFirstDirectoryOfType(XmpDirectory::class.java)?.let { directory ->
                if (directory.xmpProperties.keys.contains("dc:description[1]")) {
                    caption = directory.xmpProperties.get("dc:description[1]") as String?
                }
            }
        }
        if (caption == null) {
            caption = metadata?.getFirstDirectoryOfType(IptcDirectory::class.java)
                ?.getString(IptcDirectory.TAG_CAPTION)
        }
        if (caption == null) {
            caption = metadata?.getFirstDirectoryOfType(PhotoshopDirectory::class.java)
                ?.getString(1008)
        }
        return caption
    }

    /**
     * Parses xmp:Rating as a decimal and truncates it, so "4.0" gives 4 and "3.7" gives 3. An
     * unparsable value becomes null and lets the fallbacks run.
     */
    fun getRating(): String? {
        var rating = metadata?.getFirstDirectoryOfType(XmpDirectory::class.java)
            ?.let { directory ->
                if (directory.xmpProperties.keys.contains("xmp:Rating")) {
                    (directory.xmpProperties.get("xmp:Rating") as String?)?.toDoubleOrNull()?.toInt()
                } else {
                    null
                }
            }
        // Tag 18246 from any directory is tried next, then Sony tag 8194, then QuickTime metadata
        // tag 1299, each only while rating is still null.
        metadata?.let {
            for (directory in it.directories) {
                if (rating == null) {
                    rating = (directory.getInteger(18246))
                }
            }
        }
        if (rating == null) {
            rating = metadata?.getFirstDirectoryOfType(SonyType1MakernoteDirectory::class.java)
                ?.getInteger(8194)
        }
        if (rating == null) {
            rating = metadata?.getFirstDirectoryOfType(QuickTimeMetadataDirectory::class.java)
                ?.getInteger(1299)
        }
        if (rating == null) {
            metadata?.getFirstDirectoryOfType(IptcDirectory::class.java)?.let {
                rating = null
            }
        }
        // Only positive ratings produce text: 3 becomes "★★★", while 0 or a negative value gives
        // null. An XMP "-1" is non-null, so it also blocks every later fallback and the result is
        // null.
        if (rating != null && rating!! > 0) {
            return "★".repeat(rating!!)
        }
        return null
    }
}
