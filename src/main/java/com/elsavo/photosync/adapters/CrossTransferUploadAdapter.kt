/*
 * Drives a RecyclerView list of media files being uploaded, where each row shows a thumbnail, the
 * file name and the upload progress. setUploadFiles swaps the backing list, and onBindViewHolder
 * reads each file's currentUploadProgress fraction to choose between a waiting label and a
 * progress bar with sent-of-total text. Thumbnails are decoded by Glide on a background dispatcher
 * and then handed to the main dispatcher. The file path stored as a view tag lets a recycled row
 * drop a late bitmap meant for another file.
 */
package com.elsavo.photosync.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.bumptech.glide.load.engine.GlideException
import com.elsavo.extensions.formattedFileSize
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.MediaFile

import java.util.concurrent.ExecutionException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CrossTransferUploadAdapter(ctx: AppCompatActivity ): RecyclerView.Adapter<RecyclerView.ViewHolder>(),  CancelableProcess {
    companion object {
        protected val TAG: String = "CrossTransferUploadAdapter";
    }

    /**
     * Set by cancel() and reported through CancelableProcess.isCanceled().
     */
    private var isCanceled: Boolean = false;
    fun cancel() {
        isCanceled = true;
    }
    override fun isCanceled(): Boolean {
        return isCanceled;
    }

    protected val networkScope = CoroutineScope(Dispatchers.IO);
    /**
     * setThumbnail blocks on Glide inside defaultScope and touches views only through uiScope,
     * because Android views may only be changed on the main thread.
     */
    protected val defaultScope = CoroutineScope(Dispatchers.Default);
    protected val uiScope = CoroutineScope(Dispatchers.Main);
    private var uploadFiles: ArrayList<MediaFile> = arrayListOf();
    private val context: Context;

    /**
     * Keeps the caller's list reference without copying it and does not notify the adapter itself.
     */
    fun setUploadFiles(files: ArrayList<MediaFile>) {
        uploadFiles = files;
    }

    class UploadFileHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var thumbnail: ImageView;
        var filename: AppCompatTextView;
        var fileProgress: AppCompatTextView;
        var progressbar: RoundCornerProgressBar;

        init {
            this.thumbnail = itemView.findViewById(R.id.thumbnail);
            this.filename = itemView.findViewById(R.id.upload_filename);
            this.fileProgress = itemView.findViewById(R.id.upload_progress);
            this.progressbar = itemView.findViewById(R.id.upload_progressbar);
        }
    }
    init{
        this.context = ctx;
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh = UploadFileHolder(LayoutInflater.from(parent.context).inflate(R.layout.file_upload_cell, parent, false));

        return vh
    }

    override fun getItemCount(): Int {
        return uploadFiles.size;
    }

    /**
     * Every row uses view type 0, which the UploadFileHolder cast in onBindViewHolder depends on.
     */
    override fun getItemViewType(position: Int): Int {
        return 0;
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Log.d(TAG, "get file at position " + position + " in list of size " + uploadFiles.size);
        val fileToUpload = uploadFiles[position];
        val uploadFileHolder = holder as UploadFileHolder;
        setThumbnail(fileToUpload, uploadFileHolder.thumbnail, position);
        uploadFileHolder.filename?.setText(fileToUpload.filename);
        // Progress is a fraction, and exactly 0.0 means the file is waiting. The bar is reset to 0
        // so a recycled row does not briefly show the old file's progress.
        if(fileToUpload.currentUploadProgress == 0.0) {
            uploadFileHolder.progressbar?.setProgress(0f);
            uploadFileHolder.progressbar?.setVisibility(View.INVISIBLE);
            uploadFileHolder.fileProgress?.setText(context.resources.getString(R.string.waiting));
        } else {
            // The fraction is turned into a percentage. For example, 0.25 of a 8,000,000-byte file
            // gives a bar value of 25 and text built from formattedFileSize(2000000) and
            // formattedFileSize(8000000).
            uploadFileHolder.progressbar?.setProgress((fileToUpload.currentUploadProgress!!.toFloat() * 100));
            uploadFileHolder.progressbar?.setVisibility(View.VISIBLE);
            uploadFileHolder.fileProgress?.setText(String.format(context.resources.getString(R.string.download_progress_short), formattedFileSize((fileToUpload.size * fileToUpload.currentUploadProgress).toLong()), formattedFileSize(
                fileToUpload.size)));
        }
    }

    fun setThumbnail(file: MediaFile, imageView: ImageView, index: Int) {
        // The tag is set before the coroutine starts, so when the result arrives it holds the path
        // of the most recent binding.
        imageView.setTag(R.id.thumbnail, file.filePath);
        defaultScope.launch {
            // A themeValue of 0 picks the dark placeholders and any other value picks the light
            // ones, with a separate image for videos and photos.
            val placeholderResource = when (PhotoSyncApp.themeValue) {
                0 -> { // results in 'Dark'
                    when(file.isVideo()) {
                        true -> R.drawable.video_grid_small_dark
                        false -> R.drawable.photo_grid_small_dark
                    }
                }
                else -> { // results in 'Light'
                    when(file.isVideo()) {
                        true -> R.drawable.video_grid_small_light
                        false -> R.drawable.photo_grid_small_light
                    }
                }
            };
            try {
                // submit() returns a future, and get() blocks this Default-dispatcher thread until
                // Glide finishes decoding the bitmap, which is scaled to 500 pixels and
                // centre-cropped.
                val futureTarget = GlideApp.with(PhotoSyncApp.getAppContext()).asBitmap().load(file.filePath).placeholder(placeholderResource).override(500).centerCrop().submit()
                val myBitmap = futureTarget.get();
                uiScope.launch {
                    // The bitmap is only applied if the row is still bound to the same file path.
                    if (imageView.getTag(R.id.thumbnail) == file.filePath) imageView.setImageBitmap(myBitmap);
                }
            } catch (e: GlideException) {
                // When loading fails, the row shows the placeholder instead, again only if the tag
                // still matches.
                uiScope.launch {
                    if (imageView.getTag(R.id.thumbnail) == file.filePath) imageView.setImageResource(placeholderResource);
                }
            } catch (e: ExecutionException) {
                uiScope.launch {
                    if (imageView.getTag(R.id.thumbnail) == file.filePath) imageView.setImageResource(placeholderResource);
                }
            } catch (e: Exception) {

            }
        };
    }
}
