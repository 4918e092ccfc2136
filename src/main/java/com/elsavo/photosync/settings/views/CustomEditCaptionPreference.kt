/*
 * A caption row built on CustomPreference, showing a media thumbnail next to an editable caption
 * field, with views wired up in internalOnBindViewHolder. When mediaFile is set, Glide loads the
 * thumbnail. When remoteFile is set, either a background DisplayImageFileThumbnailTask or a theme
 * icon is used. If both are set, both write to the same view. Text edits pass through a wrapper
 * watcher that reads textWatcher on every event, so the listener can be swapped without rebinding.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.glide.GlideApp
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.tasks.DisplayImageFileThumbnailTask

class CustomEditCaptionPreference : CustomPreference {

    protected var mediaThumbnail: AppCompatImageView? = null
    var captionIndex = -1

    var captionText: TextInputEditText? = null

    /**
     * When the field is bound, setText also fires the forwarded watcher callbacks.
     */
    var caption = ""
        set(value) {
            field = value
            captionText?.setText(value)
        }

    var mediaFile: MediaFile? = null
    var remoteFile: RemoteFile? = null

    var textWatcher: TextWatcher? = null

    constructor(context: Context) : super(context) {
        layoutResource = R.layout.preference_custom_caption
    }

    /**
     * Sets the base class's layoutOrientation before choosing the caption layout.
     */
    constructor(context: Context, layoutOrientation: Int) : super(context) {
        this.layoutOrientation = layoutOrientation
        layoutResource = R.layout.preference_custom_caption
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutResource = R.layout.preference_custom_caption
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutResource = R.layout.preference_custom_caption
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.preference_custom_caption
    }

    fun setTextChangeListener(listener: TextWatcher) {
        this.textWatcher = listener
    }

    override fun internalOnBindViewHolder(holder: RecyclerView.ViewHolder) {
        super.internalOnBindViewHolder(holder)
        holder.findViewById(R.id.mediathumbnail)?.let {
            mediaThumbnail = it as AppCompatImageView
            mediaThumbnail?.setBackgroundResource(PhotoSyncApp.getResourceForTheme(R.drawable.media_border_sent_light, R.drawable.media_border_sent_dark))

            if (mediaFile != null) {
                PhotoSyncApp.appContext?.let { context ->
                    mediaThumbnail?.let { view ->
                        mediaFile?.let {
                            // override(500) asks Glide for a 500×500 target, and centerCrop fills
                            // that square.
                            val requestBuilder = GlideApp.with(context)
                                    .asBitmap()
                                    .load(it)
                                    .placeholder(it.getPlaceholderDrawable(true))
                                    .override(500)
                                    .centerCrop()
                            requestBuilder.into(view)
                        }
                    }
                }
            }

            remoteFile?.let {
                if (it.hasCustomSquareThumbnail()) {
                    // mediaThumbnail was just assigned from the found view, so the !! holds here.
                    // The task name includes the file's unique identifier.
                    val displayImageFileTask = DisplayImageFileThumbnailTask(mediaThumbnail!!, it.getCustomSquareThumbnailPath(), "displayImageTask-${it.getUniqueIdentifier()}")
                    // Runs on the app's local thread pool rather than AsyncTask's default
                    // executor.
                    displayImageFileTask.executeOnExecutor(PhotoSyncApp.localThreadPoolExecutor)

                } else {
                    mediaThumbnail?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.album_list_light, R.drawable.album_list_dark))
                }
            }
        }

        holder.findViewById(R.id.captionText)?.let {
            // The wrapper left from a previous bind is found by its view tag and removed first, so
            // a recycled field never stacks watchers. Because the new wrapper is added after
            // setText, writing the initial caption does not reach textWatcher.
            captionText = it as TextInputEditText
            (it.getTag(R.id.captionText) as? TextWatcher)?.let { old -> it.removeTextChangedListener(old) }
            // Show the current caption
            captionText?.setText(caption)

            // Listen for text change of caption
            val forwardingWatcher = object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    textWatcher?.beforeTextChanged(p0, p1, p2, p3)
                }
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    textWatcher?.onTextChanged(p0, p1, p2, p3)
                }
                override fun afterTextChanged(p0: Editable?) {
                    textWatcher?.afterTextChanged(p0)
                }
            }
            // Stored under the field's id so the next bind can find and remove this wrapper.
            it.setTag(R.id.captionText, forwardingWatcher)
            captionText?.addTextChangedListener(forwardingWatcher)
        }

        onSetEditMode()
    }


    /**
     * Aliases textWatcher. The JvmNames keep its setter from clashing with setTextChangeListener
     * above, which has the same JVM signature.
     */
    var textChangeListener: TextWatcher?
        @JvmName("textChangeListenerValue") get() = textWatcher
        @JvmName("setTextChangeListenerValue") set(value) { textWatcher = value }
}
