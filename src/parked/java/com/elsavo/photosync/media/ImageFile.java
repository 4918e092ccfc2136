/*
 * Image-specific media entry that works out dimensions, orientation and capture date on demand and
 * produces thumbnails and resized copies. True RAW files are read through RAWHelper, and other
 * images get a bounds-only decode. Thumbnails are cached as files at the parent's custom aspect,
 * square and RAW paths, and createAllThumbnails chooses their creation order by device type and
 * records a preference flag keyed by the square path. getRawThumbnail tries the USB device manager
 * for paths starting with EXT, then the content resolver on Android Q and later or the legacy
 * MediaStore API, and falls back to a RAW file's embedded preview. The rawHelper field is shared:
 * setImageSizeFromFile replaces it on each call, extractRAWThumbnail creates it when absent, and
 * getOrientation and getRawThumbnail read it.
 */
package com.elsavo.photosync.media;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import com.github.mjdev.libaums.fs.UsbFile;
import com.elsavo.photosync.BitmapUtil;
import com.elsavo.photosync.EXIV2;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.usb.USBDeviceManager;
import com.elsavo.raw.RAWHelper;
import com.elsavo.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ImageFile extends MediaFile {

    /**
     * Stored rotation passed directly to the rotate calls in this class; getOrientation reports
     * the RAW helper's value instead once that helper has parsed successfully.
     */
    protected int orientation;
    /**
     * Null until setImageSizeFromFile or extractRAWThumbnail builds it; getRawThumbnail reads
     * thumbnail dimensions from it after calling extractRAWThumbnail.
     */
    protected RAWHelper rawHelper = null;

    public ImageFile(String filePath, long size, String title, long internalId, Date dateCreated, Date dateModified, String directory, String mimeType, String bucket, int width, int height, double latitude, double longitude, String exif_make, String exif_model) {
        super(filePath, size, title, internalId, dateCreated, dateModified, directory, mimeType, bucket, width, height, latitude, longitude, exif_make, exif_model);
        this.isRAW();
    }

    public String toString() {
        // Produces text such as "IMG_1.CR2: rotation = 90" from the title and the stored
        // orientation field, not from getOrientation.
        return String.format("%1$s: rotation = %2$d", this.title, this.orientation);
    }

    public void setImageSizeFromFile() {
        // Returning early leaves width and height as the constructor set them, so if they were 0,
        // getWidth and getHeight call back here on every access.
        if (getFilePath().startsWith("EXT")) {
            // usb files are skipped
            return;
        }

        // True RAW files, not RAW+JPG pairs, are parsed by RAWHelper, which also supplies capture
        // date and orientation; if parsing fails nothing is set.
        if (this.isRAW() && !this.isRAWJPG()) {
            this.rawHelper = new RAWHelper(this.getFilePath());
            if (this.rawHelper != null && this.rawHelper.isSuccess()) {
                setWidth(this.rawHelper.getRawWidth());
                setHeight(this.rawHelper.getRawHeight());
                setTaken(rawHelper.getRecordingDate());
                setOrientation(this.rawHelper.getOrientation());
            }
        }
        else {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the header without allocating pixels. decodeFile then
                // returns null but fills outWidth and outHeight, which BitmapFactory sets to -1
                // when the file cannot be decoded. It decodes the representation's path, which may
                // differ from getFilePath.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(getRepresentation().getFilePath(), options);
                setWidth(options.outWidth);
                setHeight(options.outHeight);
            }
            catch (Exception e) {
                // Only logged; width and height keep their previous values.
                Logger.getLogger(TAG).error(PhotoSyncApp.INSTANCE.getLogInfo() + "Error setting image size from file for file "+getFilePath());
            }
        }
    }

    /**
     * @return the width
     */
    public int getWidth() {
        // Zero means the size is not yet known, so reading it triggers a lookup, and the lookup
        // repeats for as long as it stays 0.
        if (width == 0) {
            setImageSizeFromFile();
        }
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        // Same lazy lookup as getWidth; one call to setImageSizeFromFile fills both dimensions.
        if (height == 0) {
            setImageSizeFromFile();
        }
        return height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return the orientation
     */
    public int getOrientation() {
        // After a successful RAW parse the helper's orientation wins, so values given to
        // setOrientation are not returned here.
        if (rawHelper != null && rawHelper.isSuccess()) {
            return rawHelper.getOrientation();
        } else {
            return orientation;
        }
    }

    /**
     * @param orientation the orientation to set
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public Bitmap progressiveImage() {
        // Decodes from the original file path rather than the representation.
        return BitmapUtil.progressiveImage(new File(getFilePath()));
    }

    public Bitmap fastPreview(int desiredWidth, int desiredHeight, boolean square) {
        // generate fast image
        Bitmap fastImage = progressiveImage();
        // Null from the progressive decoder is passed straight to the caller.
        if (fastImage == null) {
            return null;
        }
        if (!square) {
            // Unless square, one requested side is kept and the other is recomputed from the
            // preview's aspect ratio; e.g. a 1600x1200 preview with desiredWidth 400 gives ratio
            // 0.25 and desiredHeight 300.
            if (fastImage.getWidth() > fastImage.getHeight()) {
                // landscape
                double ratio = Integer.valueOf(desiredWidth).doubleValue() / Integer.valueOf(fastImage.getWidth()).doubleValue();
                desiredHeight = Double.valueOf(Integer.valueOf(fastImage.getHeight()).doubleValue() * ratio).intValue();
            } else {
                // portrait
                double ratio = Integer.valueOf(desiredHeight).doubleValue() / Integer.valueOf(fastImage.getHeight()).doubleValue();
                // Portrait or square previews keep desiredHeight instead; e.g. 1200x1600 with
                // desiredHeight 400 gives desiredWidth 300.
                desiredWidth = Double.valueOf(Integer.valueOf(fastImage.getWidth()).doubleValue() * ratio).intValue();
            }
        }
        // extractThumbnail scales and centre-crops to exactly these dimensions, so with square
        // true the caller's sizes are used unchanged.
        fastImage = ThumbnailUtils.extractThumbnail(fastImage, desiredWidth, desiredHeight);
        return BitmapUtil.rotate(fastImage, this.orientation);
    }

    /**
     * Rounds each dimension's ratio and takes the smaller one, so the decode stays at least about
     * as large as requested on one side. For 4000x3000 to 1000x1000, the height ratio is 3 and the
     * width ratio is 4, so the result is 3. Returns 1 when the image already fits.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int desiredWidth, int desiredHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > desiredHeight || width > desiredWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) desiredHeight);
            final int widthRatio = Math.round((float) width / (float) desiredWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    public File extractRAWThumbnail() {
        // Locking on the class makes extractions for all images run one at a time, so two callers
        // never write the same cache file at once.
        synchronized (ImageFile.class) {
            File file = getCustomRAWThumbnailPath();
            // Created before the cache check so that getRawThumbnail can read the embedded
            // thumbnail size even when the cached file already exists.
            if (this.rawHelper == null) {
                this.rawHelper = new RAWHelper(this.getFilePath());
            }
            // A zero-length cache file counts as missing and is regenerated.
            if (!file.exists() || (file.exists() && file.length() == 0)) {
                if (this.isRAW()) {
                    if (this.rawHelper != null && this.rawHelper.isSuccess()) {
                        File f = this.rawHelper.extractThumbnail();
                        if (f != null) {
                            // we have a thumbnail
                            try {
                                // Commons IO moveFile refuses an existing destination, so an empty
                                // leftover is deleted first; if the move fails, the extracted
                                // temporary file is removed.
                                if (file.exists()) {
                                    file.delete();
                                }
                                FileUtils.moveFile(f, file);
                            } catch (IOException ioe) {
                                Log.v(TAG, "cannot move file to " + file.getAbsolutePath());
                                f.delete();
                            }
                        } else {
                            // no thumbnail could be extracted, use fast preview
                            // approach on the head of the file
                            try {
                                // Fallback that copies only the first 65536 bytes of the RAW file
                                // to a temporary .raw file and decodes them progressively; any
                                // bitmap obtained is written as JPEG at quality 85 to the cache
                                // path.
                                PhotoSyncApp app = PhotoSyncApp.INSTANCE.getApp();
                                File tmpFile = app.getTemporaryFile(".raw");
                                FileUtil.headFile(new File(getFilePath()), tmpFile, 65536);
                                FileInputStream fis = new FileInputStream(tmpFile);
                                Bitmap bitmap = BitmapUtil.progressiveImage(fis);
                                fis.close();
                                if (bitmap != null) {
                                    File output = new File(file.getAbsolutePath());
                                    FileOutputStream out = new FileOutputStream(output.getAbsolutePath());
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                                    out.close();
                                }
                                if (tmpFile.exists()) {
                                    tmpFile.delete();
                                }
                            } catch (IOException e) {
                                // a partial cache file is removed and no path is returned
                                Log.v(TAG, "cannot write preview to " + file.getAbsolutePath());
                                file.delete();
                                return null;
                            }
                        }
                        // IOExceptions in the preview write return null; otherwise the cache path is returned.
                        return file;
                    }
                }
            }
            // Reached when a non-empty cache file already existed, the image is not RAW or the RAW
            // parse failed; the path is returned only if a file is there.
            if (file.exists()) {
                return file;
            }
            return null;
        }
    }

    /**
     * The capacity equals offset, so data.length must not exceed it or put throws
     * BufferOverflowException; rewind resets the position to 0 for reading.
     */
    private IntBuffer makeBuffer(int[] data, int offset) {
        IntBuffer buffer = IntBuffer.allocate(offset);
        buffer.put(data);
        buffer.rewind();
        return buffer;
    }

    @Override
    public void createAspectThumbnail() {
        File file = getCustomAspectThumbnailPath();
        if (!file.exists()) {
            // Requests a 130 dp non-square thumbnail, e.g. 390 px per side at density 3, and saves
            // it only when none is cached.
            Bitmap bitmap = getRawThumbnail(Math.round(130.0f * PhotoSyncApp.INSTANCE.density()), Math.round(130.0f * PhotoSyncApp.INSTANCE.density()), false, 1);
            if (bitmap != null) {
                saveBitmapToFile(bitmap, file);
                // Recycling frees the native pixel memory right after saving; the bitmap must not
                // be used afterwards.
                bitmap.recycle();
            }
        }
    }

    @Override
    public void createSquareThumbnail() {
        // Preferred route: centre-crop the cached aspect thumbnail to 85 dp. RGB_565 halves memory
        // compared with ARGB_8888 and drops alpha.
        if (hasCustomAspectThumbnail()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = 1;
            Bitmap thumbnail = null;
            try {
                thumbnail = BitmapFactory.decodeFile(getCustomAspectThumbnailPath().getAbsolutePath(), options);
                // If decoding failed, extractThumbnail gets null and returns null, so control
                // falls through to the fallback below.
                thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, Math.round(85.0f * PhotoSyncApp.INSTANCE.density()), Math.round(85.0f * PhotoSyncApp.INSTANCE.density()));
                if (thumbnail != null) {
                    saveBitmapToFile(thumbnail, getCustomSquareThumbnailPath());
                    thumbnail.recycle();
                    return;
                }
            } catch (OutOfMemoryError e) {
                // Out-of-memory here is swallowed so that the fallback below can still produce a
                // thumbnail.
                ;
            }
        }
        // thumbnail is not created, but maybe thumbnail exists already - check
        File file = getCustomSquareThumbnailPath();
        if (!file.exists()) {
            // Fallback that asks getRawThumbnail for an 85 dp square when no square file is
            // cached.
            final Bitmap bitmap = getRawThumbnail(Math.round(85 * PhotoSyncApp.INSTANCE.density()), Math.round(85 * PhotoSyncApp.INSTANCE.density()), true, 1);
            if (bitmap != null) {
                saveBitmapToFile(bitmap, file);
                bitmap.recycle();
            }
        }
    }

    public boolean createAllThumbnails(AsyncTask task) {
        // The flag keyed by the square path marks images known to yield no square thumbnail. Those
        // are skipped unless a task is passed, which forces another attempt.
        if (!PhotoSyncPrefs.getInstance().getBoolPreference(getCustomSquareThumbnailPath().getAbsolutePath(), false) || task != null) {
            // check if we are a tablet and do the aspect thumbnail first if needed
            if (PhotoSyncApp.INSTANCE.isTablet()) {
                createAspectThumbnail();
                createSquareThumbnail();
            } else {
                // create square thumbnails first
                createSquareThumbnail();
                createAspectThumbnail();
            }
            if (!hasCustomSquareThumbnail()) {
                // Set only when no square thumbnail exists after both attempts, so later calls
                // without a task skip this image.
                PhotoSyncPrefs.getInstance().setBoolPreference(getCustomSquareThumbnailPath().getAbsolutePath(), true);
            }
        }
        // Returns true whether or not any thumbnail was produced.
        return true;
    }

    public File extractThumbnail(int desiredWidth, int desiredHeight, boolean square, int sampleSizeFactor) {
        File file = getCustomAspectThumbnailPath();

        // A cached aspect thumbnail is returned as is. Otherwise true RAW files return
        // extractRAWThumbnail's RAW cache path, and other images are rendered and saved to the
        // aspect path, or null is returned when no bitmap is produced.
        if (!file.exists()) {
            if (this.isRAW() && !this.isRAWJPG()) {
                return extractRAWThumbnail();
            } else {
                Bitmap bitmap = getRawThumbnail(desiredWidth, desiredHeight, square, sampleSizeFactor);
                if (bitmap != null) {
                    file = saveBitmapToFile(bitmap, file);
                    bitmap.recycle();
                    return file;
                }
            }
        } else {
            return file;
        }
        return null;
    }

    private Bitmap progressiveImageFromFile(File file) {
        Bitmap fastImage = BitmapUtil.progressiveImage(file);
        if (fastImage != null) {
            // Uses the width and height fields directly, so the lazy size lookup in getWidth and
            // getHeight is not triggered.
            fastImage = ThumbnailUtils.extractThumbnail(fastImage, this.width, this.height);
            return BitmapUtil.rotate(fastImage, this.orientation);
        }
        return null;
    }

    public Uri getExternalContentUri() {
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Builds the MediaStore images URI by appending this entry's row id as the last path
        // segment.
        return ContentUris.withAppendedId(contentUri, id);
    }

    /**
     * Returns a thumbnail with the desired width/height and square or not
     */
    public Bitmap getRawThumbnail(int desiredWidth, int desiredHeight, boolean square, int sampleSizeFactor) {
        Bitmap bitmap = null;
        // The source is chosen in order: USB device, platform thumbnail API for the running SDK,
        // then the RAW embedded preview if the platform gave nothing.
        if (getFilePath().startsWith("EXT")) {
            // handle usb files
            UsbFile usbFile = USBDeviceManager.INSTANCE.getFileForAbsolutePath(getRepresentation().getFilePath());
            return USBDeviceManager.INSTANCE.progressiveImage(usbFile, square);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // An IOException leaves bitmap null, which lets the RAW fallback run.
                bitmap = PhotoSyncApp.INSTANCE.getContentResolver().loadThumbnail(getExternalContentUri(), new Size(desiredWidth, desiredHeight), null);
            } catch (IOException e) {
                ;
            }
            // Centre-crops to the shorter side, e.g. 512x384 becomes 384x384.
            if (bitmap != null && square && bitmap.getWidth() != bitmap.getHeight()) {
                // make the thumbnail square
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()), Math.min(bitmap.getWidth(), bitmap.getHeight()));
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Before Q the desired sizes are not used; MICRO_KIND is requested for square
            // thumbnails and MINI_KIND otherwise.
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(PhotoSyncApp.INSTANCE.getContentResolver(), id, square ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND, options);
            if (bitmap != null && square && bitmap.getWidth() != bitmap.getHeight()) {
                // make the thumbnail square
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()), Math.min(bitmap.getWidth(), bitmap.getHeight()));
            }
        }
        if (bitmap == null && this.isRAW() && !this.isRAWJPG()) {
            File file = null;
            try {
                file = extractRAWThumbnail();
                if (file != null) {
                    // Inside this block file is non-null, so both targets come from the RAW
                    // helper's embedded thumbnail size.
                    int targetWidth = (file != null) ? this.rawHelper.getThumbWidth() : this.getWidth();
                    int targetHeight = (file != null) ? this.rawHelper.getThumbHeight() : this.getHeight();

                    // If the helper reported no thumbnail width, nothing is decoded and bitmap
                    // stays null.
                    if (targetWidth > 0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // When the embedded thumbnail already fits inside the request, it is
                        // decoded whole and kept at its own size.
                        if (desiredWidth >= targetWidth && desiredHeight >= targetHeight) {
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            options.inSampleSize = 1;
                        } else {
                            Float sampleSizeWidth = Integer.valueOf(targetWidth).floatValue() / Integer.valueOf(desiredWidth).floatValue();
                            Float sampleSizeHeight = Integer.valueOf(targetHeight).floatValue() / Integer.valueOf(desiredHeight).floatValue();
                            Float rawRatio = Integer.valueOf(targetWidth).floatValue() / Integer.valueOf(targetHeight).floatValue();

                            // Worked example: a 1616x1080 thumbnail with a 400x400 request gives
                            // ratios 4.04 and 2.7, so sampleSize is 2. With rawRatio about 1.496,
                            // a non-square request becomes 400x267 after rounding 400/1.496.
                            int sampleSize = Double.valueOf(Math.floor(Math.min(sampleSizeWidth.floatValue(), sampleSizeHeight.floatValue()))).intValue();
                            if (square) {
                                // keep desiredWidth/desiredHeight
                            } else if (rawRatio > 1.0f) {
                                // adjust desiredHeight
                                desiredHeight = Double.valueOf(Math.round(Integer.valueOf(desiredHeight).floatValue() / rawRatio.floatValue())).intValue();
                            } else {
                                // adjust desiredWidth
                                desiredWidth = Double.valueOf(Math.round(Integer.valueOf(desiredWidth).floatValue() * rawRatio.floatValue())).intValue();
                            }
                            // Subsampling applies only when the long side exceeds 1280 px.
                            // BitmapFactory rounds inSampleSize down to a power of two and treats
                            // values of 1 or less as 1.
                            if (Math.max(targetWidth, targetHeight) > 1280) {
                                options.inSampleSize = sampleSize * sampleSizeFactor;
                            } else {
                                options.inSampleSize = 1;
                            }
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            targetWidth = desiredWidth;
                            targetHeight = desiredHeight;
                        }
                        // extractThumbnail then scales and crops to the final target, returning
                        // null if the decode failed.
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, targetWidth, targetHeight);
                        if (bitmap != null) {
                            // Rotation uses the stored orientation field.
                            bitmap = BitmapUtil.rotate(bitmap, orientation);
                        }
                    }
                }
            }
            catch (OutOfMemoryError e) {
                Logger.getLogger(TAG).error(PhotoSyncApp.INSTANCE.getLogInfo()+"Images are too big, out of memory");
            }
        }
        return bitmap;
    }

    public long getSize() {
        // USB entries keep the stored size. Local files are measured on each call, and File.length
        // gives 0 for a missing file.
        if (getFilePath().startsWith("EXT")) {
            return super.getSize();
        }
        File file = new File(getFilePath());
        return file.length();
    }

    public File saveBitmapToTempFile(Bitmap bitmap) {
        // Writes to a fresh application temporary file ending in .jpg.
        File dir = PhotoSyncApp.INSTANCE.getTemporaryFile(".jpg");
        return saveBitmapToFile(bitmap, dir);
    }

    public File performImageOperations(int size, boolean square, File driveFile) {
        File file = null;
        // A given driveFile replaces the pixel source, but EXIF is still copied from this entry's
        // own path.
        String path = driveFile != null ? driveFile.getAbsolutePath() : this.getFilePath();
        try {
            if (this.getWidth() > 0) {
                int targetWidth = this.getWidth();
                int targetHeight = this.getHeight();

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A size of -1 keeps the original dimensions and decodes with default options.
                if (size != -1) {
                    // Only a size smaller than the long side shrinks the image. For 4000x3000 and
                    // size 1600, the aspect ratio is 1.333, the target is 1600x1200 and the sample
                    // size is 3000/1600 = 1.875, truncated to 1.
                    if (size < Math.max(this.getWidth(), this.getHeight())) {
                        Float widthMultiply = 1f;
                        Float heightMultiply = 1f;
                        Float aspectRatio = Integer.valueOf(this.getWidth()).floatValue() / Integer.valueOf(this.getHeight()).floatValue();
                        if (this.getWidth() > this.getHeight()) {
                            // landscape
                            widthMultiply = Integer.valueOf(size).floatValue();
                            heightMultiply = Integer.valueOf(Math.round(widthMultiply / aspectRatio)).floatValue();
                        } else {
                            // portrait
                            heightMultiply = Integer.valueOf(size).floatValue();
                            widthMultiply = Integer.valueOf(Math.round(heightMultiply * aspectRatio)).floatValue();
                        }
                        double sampleSize = Math.floor(Math.max(this.getHeight(), this.getHeight())) / Math.floor(Math.max(widthMultiply, heightMultiply));
                        options.inSampleSize = Double.valueOf(sampleSize).intValue();
                        targetWidth = widthMultiply.intValue();
                        targetHeight = heightMultiply.intValue();
                    } else {
                        targetWidth = this.getWidth();
                        targetHeight = this.getHeight();
                    }
                }
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null) {
                    Bitmap scaledBitmap;
                    // Wider decodes are resized to exactly the target dimensions; others go
                    // through extractThumbnail, which scales and centre-crops to the same size.
                    if (bitmap.getWidth() > targetWidth) {
                        scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                    } else {
                        scaledBitmap = ThumbnailUtils.extractThumbnail(bitmap, targetWidth, targetHeight);
                    }
                    if (scaledBitmap != null) {
                        file = saveBitmapToTempFile(scaledBitmap);

                        EXIV2 exiv2 = new EXIV2();
                        try {
                            // Copies EXIF from the original path with the new dimensions and
                            // stored orientation; if the native library cannot be linked, the Java
                            // helper in BitmapUtil does the copy instead.
                            exiv2.copyEXIF(this.getFilePath(), file.getAbsolutePath(), targetWidth, targetHeight, this.orientation);
                        }
                        catch (UnsatisfiedLinkError ex) {
                            BitmapUtil.copyExif(this.getFilePath(), file.getAbsolutePath(), targetWidth, targetHeight, this.orientation);
                        }
                        scaledBitmap.recycle();
                    }
                    bitmap.recycle();
                }
            }
        } catch (OutOfMemoryError e) {
            Logger.getLogger(TAG).error(PhotoSyncApp.INSTANCE.getLogInfo()+"Images are too big, out of memory");
        }
        catch (Exception e) {
            Logger.getLogger(TAG).error(PhotoSyncApp.INSTANCE.getLogInfo()+"Error writing EXIF data");
        }
        return file;
    }

    public Bitmap getThumbnail(int desiredWidth, int desiredHeight, boolean square) {
        Bitmap bitmap;
        Context context = PhotoSyncApp.INSTANCE.getAppContext();
        try {
            // Any exception from the content-resolver thumbnail is replaced by a placeholder
            // drawable chosen by the square flag.
            bitmap = BitmapUtil.getThumbnail(context.getContentResolver(), id, getExternalContentUri(), 1, square, this.orientation, desiredWidth, desiredHeight, false);
        } catch (Exception e) {
            bitmap = BitmapFactory.decodeResource(PhotoSyncApp.INSTANCE.getAppContext().getResources(), this.getPlaceholderDrawable(square));
        }
        return bitmap;
    }
}
