/*
 * Shows a transfer's state in a settings row, either as status text in the summary or as a
 * progress bar with a caption, and can show a retry button. Every constructor sets the same
 * layout. Each bind looks up the row's views, hides the progress views and restores the retry
 * button and summary colour from the remembered error flag. After that, setTransferStatus and
 * setTransferProgress switch between the two modes inside uiScope coroutines. Before the first
 * bind the view references are null, so those calls only record the summary text and the flag.
 */
package com.elsavo.photosync.settings.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat
import androidx.preference.PreferenceViewHolder

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar
import com.elsavo.extensions.resourceColor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

import kotlinx.coroutines.launch

@SuppressLint("RestrictedApi")
class CustomTransferProgressPreference : CustomPreference {

    /**
     * Assigned on each bind and null before it, so every setter checks it before use.
     */
    var progressBar: RoundCornerProgressBar? = null
    var progressText: TextView? = null

    /**
     * Read when the button is clicked, not when it is bound, so it may be set before or after
     * binding.
     */
    var retryButtonClickListener: View.OnClickListener? = null
    protected var retryButton: AppCompatImageView? = null
    /**
     * Kept apart from the views so that a rebind can restore the error colour and the retry button
     * visibility for the last status.
     */
    private var isErrorStatus = false

    /**
     * Each of the three view ids is looked up on bind, and an id the layout lacks is skipped.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.preference_custom_transferprogress
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutResource = R.layout.preference_custom_transferprogress
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutResource = R.layout.preference_custom_transferprogress
    }

    constructor(context: Context) : super(context) {
        layoutResource = R.layout.preference_custom_transferprogress
    }

    /**
     * Does nothing before the first bind. It also leaves isErrorStatus unchanged, so the next bind
     * sets visibility from the flag again.
     */
    fun showRetryButton() {
        if (retryButton != null) {
            retryButton!!.visibility = View.VISIBLE
        }
    }

    fun hideRetryButton() {
        if (retryButton != null) {
            retryButton!!.visibility = View.GONE
        }
    }

    override fun internalOnBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder) {
        super.internalOnBindViewHolder(holder)

        // The same variable holds each lookup in turn. A found view of another type would make the
        // cast throw.
        var tmp = holder.findViewById(R.id.retryButton)
        if (tmp != null) {
            retryButton = tmp as AppCompatImageView
            // The wrapper forwards to whatever listener is current at click time, or does nothing
            // if none is set.
            retryButton!!.setOnClickListener { v ->
                if(retryButtonClickListener != null)
                    retryButtonClickListener!!.onClick(v)
            }
            ImageViewCompat.setImageTintList(retryButton as ImageView, ColorStateList.valueOf(PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBRetryButtonTintColorLight, R.color.TBRetryButtonTintColorDark).resourceColor()))
            // The retry button shows only after an error status, for example after
            // setTransferStatus("Failed", true).
            retryButton!!.visibility = if ( isErrorStatus ) View.VISIBLE else View.GONE
        }
        tmp = holder.findViewById(R.id.transfer_progressbar)
        if (tmp != null) {
            progressBar = tmp as RoundCornerProgressBar
            // Each bind starts in status mode, so a progress call is needed after the bind to show
            // the bar again.
            progressBar!!.visibility = View.GONE
        }
        tmp = holder.findViewById(R.id.transfer_progress)
        if (tmp != null) {
            progressText = tmp as TextView
            progressText!!.visibility = View.GONE
        }
        if (editMode && hasChildren)
            hideChildIndicator()
        // The colour is picked again on every bind because a rebound summary view does not keep
        // the colour set by an earlier status call.
        if (summaryView != null) {
            if (isErrorStatus) {
                summaryView!!.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.INSTANCE.getResources(), PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBTransferStatusErrorColorLight, R.color.TBTransferStatusErrorColorDark), null))
            } else {
                summaryView!!.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.INSTANCE.getResources(), PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBTransferStatusNormalColorLight, R.color.TBTransferStatusNormalColorDark), null))
            }
        }
        // Runs last, once the views above have been captured and set up.
        if (editMode)
            setEditMode(editMode)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // The base bind runs first so that views it provides, such as summaryView, are ready
        // before this class uses them.
        internalOnBindViewHolder(holder)
    }

    fun setTransferStatus(status: String) {
        // A status set this way is never an error.
        setTransferStatus(status, false)
    }

    /**
     * Switches to status mode. For ("Failed", true) the summary shows "Failed" in the error colour
     * and the bar and caption are hidden. The retry button is not touched here.
     */
    fun setTransferStatus(status: String, isError: Boolean) {
        uiScope.launch {
            super@CustomTransferProgressPreference.setSummary(status)

            if (summaryView != null) {
                summaryView!!.visibility = View.VISIBLE
            }

            // Stored before colouring so a later rebind shows the same state.
            isErrorStatus = isError
            if (isError) {
                if (summaryView != null) {
                    summaryView!!.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.INSTANCE.getResources(), PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBTransferStatusErrorColorLight, R.color.TBTransferStatusErrorColorDark), null))
                }
            } else {
                if (summaryView != null) {
                    summaryView!!.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.INSTANCE.getResources(), PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBTransferStatusNormalColorLight, R.color.TBTransferStatusNormalColorDark), null))
                }
            }

            if (progressBar != null) {
                progressBar!!.visibility = View.GONE
            }

            if (progressText != null) {
                progressText!!.visibility = View.GONE
            }
        }
    }

    /**
     * Switches to progress mode by hiding the summary and showing the bar and its caption. The
     * summary text is kept for the next status call.
     */
    fun setTransferProgress(value: Float, txt: String) {
        uiScope.launch {
            if (summaryView != null) {
                summaryView!!.visibility = View.GONE
            }

            if (progressBar != null) {
                progressBar!!.visibility = View.VISIBLE
            }

            if (progressText != null) {
                progressText!!.visibility = View.VISIBLE
            }

            if (progressText != null) {
                progressText!!.text = txt
            }

            if (progressBar != null) {
                // value is a fraction that is scaled up, so 0.42 is passed as 42.
                progressBar!!.setProgress(value * 100)
            }
        }
    }
}
