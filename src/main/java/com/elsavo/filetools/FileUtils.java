/*
 * Static helpers that classify files by extension (image, RAW, video, XMP), map extensions to MIME
 * types, format byte sizes, strip characters from names and read the original capture date from
 * EXIF. Classification is layered: mimetype asks the Android MimeTypeMap first and then falls back
 * to the local tables. isImage and isVideo build on that result, and isImage also consults the
 * RAW-support preference. The scanner's filters call isImage and isVideo with bare file names.
 */
package com.elsavo.filetools;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.elsavo.photosync.EXIV2;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import it.sephiroth.android.library.exif2.ExifInterface;
import it.sephiroth.android.library.exif2.ExifTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class FileUtils {

    public static final String TAG = "FileUtils";

    /**
     * Parallel arrays: entry i of each extension table pairs with entry i of its MIME table, so
     * entries must be added or removed in step. The dotted tables repeat the plain ones with a
     * leading dot.
     */
    public static String[] additionalExtensions =           {"mpo", "xmp" , "mov"};
    public static String[] additionalExtensionsWithDot =    {".mpo", ".xmp", ".mov"};
    public static String[] additionalMimetypes =            {"image/jpeg-3d", "application/octet-stream", "video/quicktime"};
    public static String[] rawExtensions =                  {"dng", "3fr", "raf",
            "cr2", "k25", "kdc",
            "dcs", "dcr",   "drf",
            "mrw", "nef",   "nrw",
            "orf", "pef",   "ptx",
            "arw", "srf",   "sr2",
            "x3f", "raw",   "rw2",
            "rwl", "r3d",   "ari",
            "bay", "crw",   "cap",
            "iiq", "eip",   "erf",
            "fff", "mef",   "mos",
            "pxn", "rwz",   "srw"};
    public static String[] rawExtensionsWithDot =           {".dng", ".3fr", ".raf",
            ".cr2", ".k25", ".kdc",
            ".dcs", ".dcr",   ".drf",
            ".mrw", ".nef",   ".nrw",
            ".orf", ".pef",   ".ptx",
            ".arw", ".srf",   ".sr2",
            ".x3f", ".raw",   ".rw2",
            ".rwl", ".r3d",   ".ari",
            ".bay", ".crw",   ".cap",
            ".iiq", ".eip",   ".erf",
            ".fff", ".mef",   ".mos",
            ".pxn", ".rwz",   ".srw"};
    public static String[] rawMimetypes =                   {"image/x-raw-adobe", "image/x-raw-hasselblad", "image/x-raw-fuji",
                                                             "image/x-raw-canon", "image/x-raw-kodak", "image/x-raw-kodak",
                                                             "image/x-raw-kodak","image/x-raw-kodak", "image/x-raw-kodak",
                                                             "image/x-raw-minolta", "image/x-raw-nikon", "image/x-raw-nikon",
                                                             "image/x-raw-olympus", "image/x-raw-pentax", "image/x-raw-pentax",
                                                             "image/x-raw-sony", "image/x-raw-sony", "image/x-raw-sony",
                                                             "image/x-raw-sigma", "image/x-raw-panasonic", "image/x-raw-panasonic",
                                                             "image/x-raw-leica", "image/x-raw-red", "image/x-raw-arriflex",
                                                             "image/x-raw-casio", "image/x-raw-canon", "image/x-raw-phaseone",
                                                             "image/x-raw-phaseone", "image/x-raw-phaseone", "image/x-raw-epson",
                                                             "image/x-raw-imacon", "image/x-raw-mamiya", "image/x-raw-leaf",
                                                             "image/x-raw-logitech", "image/x-raw-rawzor", "image/x-raw-samsung"
    };
    public static String[] imageExtensions =                {"jpg", "jpeg", "png", "gif", "tif", "tiff", "bmp", "heic", "heif"};
    public static String[] imageMimetypes =                 {"image/jpg", "image/jpg", "image/png", "image/gif", "image/tif", "image/tif", "image/bmp", "image/heic", "image/heif"};
    public static String[] videoExtensions =                {"mkv", "flv", "vob", "ogv", "mov", "wmv", "yuv", "rm", "asf", "mp4", "m4p", "m4v", "mpg", "mp2", "mpv", "avi"};

    /**
     * List views backed by the arrays, so a change to an array element shows through them.
     */
    public static List<String> rawExtensionsList = Arrays.asList(rawExtensions);
    public static List<String> additionalExtensionsList = Arrays.asList(additionalExtensions);

    /**
     * Inside each array, items are joined with encloser+separator+encloser. The two joined arrays
     * are placed one after the other with only the separator between them, and a single encloser
     * goes at each end.
     */
    public static String allAdditionalPhotoAndVideoExtensions(String separator, String encloser) {
        return encloser + StringUtils.join(rawExtensionsWithDot, encloser + separator + encloser) + separator + StringUtils.join(additionalExtensionsWithDot, encloser + separator + encloser) + encloser;
    }

    public static String allAdditionalPhotoAndVideoExtensionsWithoutDot(String separator, String encloser) {
        return encloser + StringUtils.join(rawExtensions, encloser + separator + encloser) + separator + StringUtils.join(additionalExtensions, encloser + separator + encloser) + encloser;
    }

    /**
     * Same layout as above, built over the plain image and video tables.
     */
    public static String allPhotoAndVideoExtensionsWithoutDot(String separator, String encloser) {
        return encloser + StringUtils.join(imageExtensions, encloser + separator + encloser) + separator + StringUtils.join(videoExtensions, encloser + separator + encloser) + encloser;
    }

    /**
     * Lower-cases the extension, scans the table in order and returns the MIME type at the same
     * index; e.g. photo.NEF gives nef at index 10, hence image/x-raw-nikon. A name without an
     * extension matches nothing and yields null.
     */
    public static String mimeTypeRAW(String path) {
        String extension = FilenameUtils.getExtension(path).toLowerCase();

        for (int i = 0; i < rawExtensions.length; i++) {
            String ext = rawExtensions[i];
            if (extension.equals(ext))
                return rawMimetypes[i];
        }

        return null;
    }

    public static String mimeTypeOther(String path) {
        String extension = FilenameUtils.getExtension(path).toLowerCase();

        for (int i = 0; i < additionalExtensions.length; i++) {
            String ext = additionalExtensions[i];
            if (extension.equals(ext))
                return additionalMimetypes[i];
        }

        return null;
    }

    public static String mimeTypeImage(String path) {
        String extension = FilenameUtils.getExtension(path).toLowerCase();

        for (int i = 0; i < imageExtensions.length; i++) {
            String ext = imageExtensions[i];
            if (extension.equals(ext))
                return imageMimetypes[i];
        }

        return null;
    }

    /**
     * Each unit is chosen while the value stays below 1023 of it, so 1023 bytes already shows as
     * 1.0 KB; e.g. 5,000,000 bytes gives 4882.8 KB, then 4.8 MB. Formatting uses the default
     * locale, so the decimal mark may be a comma.
     */
    public static String stringFromFileSize(long theSize) {

	    /*
	     * Get units for bytes/KB/MB/GB
	     */

        String strSize;

        double bytes = (double)theSize;
        double kbytes = (bytes / 1024);
        double mbytes = (kbytes / 1024);

        if ( theSize < 1023 )
            strSize = String.format("%d bytes", (int)(float)theSize);	//Bytes

        else

        if ( kbytes < 1023 )
            strSize = String.format("%1.1f KB", kbytes);  //KBs

        else

        if ( mbytes < 1023 )
            strSize = String.format("%1.1f MB", mbytes);  //MBs

        else
            strSize = String.format("%1.1f GB", (mbytes / 1024));  //GBs

        return strSize;
    }

    /**
     * Order matters: the platform map wins whenever it knows the extension, and the local image,
     * RAW and extra tables only fill in for extensions it lacks. Returns null when no source knows
     * the extension.
     */
    public static String mimetype(String path) {
        String mimetype;
        String extension = FilenameUtils.getExtension(path).toLowerCase();
        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimetype == null)
            mimetype = mimeTypeImage(path);
        if (mimetype == null)
            mimetype = mimeTypeRAW(path);
        if (mimetype == null)
            mimetype = mimeTypeOther(path);
        return mimetype;
    }

    /**
     * Matches on the lower-cased suffix alone, so a name ending in jpg without a dot also counts.
     */
    public static boolean isJPG(String path) {
        if (path.toLowerCase().endsWith("jpg") || path.toLowerCase().endsWith("jpeg")) {
            return true;
        }
        return false;
    }

    /**
     * Reads the whole stream in 65535-byte chunks to count its bytes, then moves the channel back
     * to the start so the caller can read it again. On a read or seek error it returns 0 and
     * leaves the position wherever the error happened.
     */
    public static long lengthOfFileInputStream(FileInputStream fis) {
        long length = 0;
        byte[] b = new byte[65535];
        int read = 0;

        try {
            while ((read = fis.read(b)) != -1) {
                length += read;
            }
            // FileInputStream does not support reset(), rewind through its channel
            fis.getChannel().position(0);
        } catch (IOException e) {
            return 0;
        }

        return length;
    }

    /**
     * Same suffix-only test as isJPG, here for xmp.
     */
    public static boolean isXMP(String path) {
        if (path.toLowerCase().endsWith("xmp")) {
            return true;
        }
        return false;
    }

    /**
     * Returns false whenever no MIME type was found. Otherwise a file qualifies in one of three
     * ways: an image type that is not RAW, or is RAW with RAW support on; any RAW extension when
     * support is on; or an xmp suffix. With RAW support off, a file ending in .nef is rejected
     * even though its type starts with image.
     */
    public static boolean isImage(String path) {
        String mimetype = mimetype(path);
        if (mimetype != null) {
            boolean isImage = mimetype.toLowerCase().startsWith("image")
                    && (!FileUtils.isRAW(path) || PhotoSyncPrefs.getInstance().hasRAWSupport());
            if (!isImage && PhotoSyncPrefs.getInstance().hasRAWSupport()) {
                isImage = FileUtils.isRAW(path);
            }
            if (!isImage) {
                isImage = isXMP(path);
            }
            return isImage;
        }
        return false;
    }

    /**
     * Tests only whether the resolved MIME type contains the word video; the videoExtensions table
     * is not consulted.
     */
    public static boolean isVideo(String path) {
        String mimetype = mimetype(path);
        if (mimetype != null) {
            return mimetype.toLowerCase().contains("video");
        }
        return false;
    }

    /**
     * True exactly when the extension is in the RAW table, whatever the RAW-support preference
     * says.
     */
    public static boolean isRAW(String path) {
        boolean ret = false;
        try {
            String mimetype = mimeTypeRAW(path);
            if (mimetype != null) {
                ret = true;
            }
        } catch (java.lang.NullPointerException ex) {

        }

        return ret;
    }

    /**
     * Removes each listed character wherever it appears and leaves the rest, including forward
     * slashes; e.g. a:b?.jpg becomes ab.jpg, and null comes back as null.
     */
    public static String sanitize(String name) {
        // remove these characters from the name
        String[] invalidNameCharacters = {"|","\\","?","*","<","\"",":",">"};

        if (name != null) {
            for (int i = 0; i < invalidNameCharacters.length; i++) {
                name = name.replace(invalidNameCharacters[i],"");
            }
        }
        return name;
    }

    /**
     * Reads EXIF through a stream closed by try-with-resources and parses DateTimeOriginal in the
     * default time zone. Returns null when the tag is absent, the file cannot be read, or a
     * NullPointerException occurs inside.
     */
    public static Date extractRecordingDateFromEXIF(File file) {
        ExifInterface interf = new ExifInterface();
        Date date = null;
        try (FileInputStream fstr = new FileInputStream(file)) {

            interf.readExif(fstr, 0x3F);

            ExifTag tag = interf.getTag(ExifInterface.TAG_DATE_TIME_ORIGINAL);


            if (tag != null) {
                String dateString = tag.getValueAsString();
                date = ExifInterface.getDateTime(dateString, TimeZone.getDefault());
            }

        } catch (IOException | NullPointerException ex) {

        }

        return date;
    }

    /**
     * Takes the same date from the native reader's key-value map and parses it with the
     * colon-separated EXIF layout in the default time zone. Any failure leaves null; only
     * exceptions from the reader are logged, not parse errors.
     */
    public static Date extractRecordingDateFromEXIFNative(File file) {
        EXIV2 exiv2 = new EXIV2();
        Date date = null;
        try {
            HashMap<String, String> hash = exiv2.getEXIF(file.getAbsolutePath());
            if (hash != null) {
                String dateString = hash.get("Exif.Photo.DateTimeOriginal");
                if (dateString != null && dateString.length() > 0) {
                    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy:MM:dd HH:mm:ss");
                    try {
                        date = formatter.parse(dateString);
                    } catch (ParseException ex) {
                        // should not happen to well formatted dates
                    }
                }
            }
        } catch (Exception e) {
            Log.v(TAG, "exception");
        }

        return date;
    }

    public static boolean setLastModificationDate(long unixTims, File file) {
        return false;
    }
}
