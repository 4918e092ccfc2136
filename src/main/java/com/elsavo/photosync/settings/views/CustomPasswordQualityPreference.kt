/*
 * Shows a settings row with an action button and a label that states how strong a password is. The
 * constructors set the layout and the action button. setTitle copies the title onto the button.
 * The label view is found in internalOnBindViewHolder. Each setQuality method sets the label's
 * text and a colour chosen for the light or dark theme. Until a bind has found the label, these
 * methods change nothing.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

open class CustomPasswordQualityPreference : CustomPreference {
    /**
     * Stays null until a bound layout provides qualityText; every setQuality call checks it first.
     */
    protected var qualityText: AppCompatTextView? = null

    /**
     * The five constructors repeat the same defaults, so a change must be made in each.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        isIconSpaceReserved = false

        hasActionButton = true
        actionButtonType = 2

		layoutResource = R.layout.preference_custom_generate_button
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        isIconSpaceReserved = false

        hasActionButton = true
        actionButtonType = 2

		layoutResource = R.layout.preference_custom_generate_button
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isIconSpaceReserved = false

        hasActionButton = true
        actionButtonType = 2

		layoutResource = R.layout.preference_custom_generate_button
    }

    constructor(context: Context) : super(context) {
        isIconSpaceReserved = false

        hasActionButton = true
        actionButtonType = 2

		layoutResource = R.layout.preference_custom_generate_button
    }

    constructor(context: Context, layoutOrientation: Int) : super(context) {
        isIconSpaceReserved = false

        hasActionButton = true
        actionButtonType = 2

		layoutResource = R.layout.preference_custom_generate_button
    }

    /**
     * The button title follows every title change, so the row and its button always read the same.
     */
    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)

        actionButtonTitle = title.toString()
    }

    /**
     * Clears the label but still sets the fair colour, so the next text set without a colour
     * change appears in that colour.
     */
    fun setQualityNone() {
        qualityText?.let { qualityTextLabel ->
            qualityTextLabel.text = ""
        }

        qualityText?.let { qualityTextLabel ->
            qualityTextLabel.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.INSTANCE.resources, PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBQualityFairColorLight, R.color.TBQualityFairColorDark), null))
        }
    }

    /**
     * Like the other levels, text and colour are set one after the other; the colour id is chosen
     * from the light or dark resource by the app's theme.
     */
    fun setQualityVeryWeak() {
        qualityText?.let { qualityTextLabel ->
            qualityTextLabel.setText(R.string.very_weak)
        }

        qualityText?.let { qualityTextLabel ->
            qualityTextLabel.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.INSTANCE.resources, PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBQualityVeryWeakColorLight, R.color.TBQualityVeryWeakColorDark), null))
        }
    }

    fun setQualityWeak() {
        qualityText?.let { qualityTextLabel ->
            qualityTextLabel.setText(R.string.weak)
        }

        qualityText?.let { qualityTextLabel ->
            qualityTextLabel.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.INSTANCE.resources, PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBQualityWeakColorLight, R.color.TBQualityWeakColorDark), null))
        }
    }

    fun setQualityFair() {
        qualityText?.let { qualityTextLabel ->
            qualityTextLabel.setText(R.string.fair)
        }

        qualityText?.let { qualityTextLabel ->
            qualityTextLabel.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.INSTANCE.resources, PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBQualityFairColorLight, R.color.TBQualityFairColorDark), null))
        }
    }

    fun setQualityStrong() {
        qualityText?.let { qualityTextLabel ->
            qualityTextLabel.setText(R.string.strong)
        }

        qualityText?.let { qualityTextLabel ->
            qualityTextLabel.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.INSTANCE.resources, PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBQualityStrongColorLight, R.color.TBQualityStrongColorDark), null))
        }
    }

    fun setQualityVeryStrong() {
        qualityText?.let { qualityTextLabel ->
            qualityTextLabel.setText(R.string.very_strong)
        }

        qualityText?.let { qualityTextLabel ->
            qualityTextLabel.setTextColor(ResourcesCompat.getColor(PhotoSyncApp.INSTANCE.resources, PhotoSyncApp.INSTANCE.getResourceForTheme(R.color.TBQualityVeryStrongColorLight, R.color.TBQualityVeryStrongColorDark), null))
        }
    }

    /**
     * If the bound layout has no qualityText view, the earlier reference is kept rather than
     * cleared.
     */
    override fun internalOnBindViewHolder(holder: RecyclerView.ViewHolder) {
        super.internalOnBindViewHolder(holder)

        val qualityText = holder.findViewById(R.id.qualityText)
        if (qualityText != null) {
            this.qualityText = qualityText as AppCompatTextView
        }
    }


    /** A summary that may take several lines, e.g. the quality explanation. */
    fun setLongSummary(text: String) {
        // Only assigns summary; whether long text wraps depends on how the layout shows the
        // summary.
        summary = text
    }
}
