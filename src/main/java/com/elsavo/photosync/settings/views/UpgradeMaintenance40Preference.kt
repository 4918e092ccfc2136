/*
 * Settings banner row with its own layout. Its title is built from a translated string and the app
 * name, and its learn-more button gets a click listener supplied by the caller when the row is
 * bound.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs

class UpgradeMaintenance40Preference: Preference {

    private var bannerTitle: AppCompatTextView? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.settings_banner_maintenance40
    }
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutResource = R.layout.settings_banner_maintenance40
    }
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { layoutResource = R.layout.settings_banner_maintenance40
    }
    @JvmOverloads
    constructor(context: Context) : super(context) { layoutResource = R.layout.settings_banner_maintenance40
    }

    /**
     * Stored until the row is bound, so a listener set after binding reaches the button only at
     * the next bind.
     */
    private var _clickListener: View.OnClickListener? = null

    fun setOnClickClistener(listener: View.OnClickListener?) {
        _clickListener = listener
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Title
        bannerTitle = holder.findViewById(R.id.settings_banner_title) as AppCompatTextView

        bannerTitle?.let {
            // The translated string is used as the format pattern, with the app name as its only
            // argument.
            it.text = String.format(resourceTranslation(R.string.inapp_settings), PhotoSyncPrefs.appName())
        }

        // A null listener leaves the button as the layout created it.
        _clickListener?.let {
            (holder.findViewById(R.id.settings_banner_learn_more_button) as AppCompatButton).setOnClickListener(_clickListener)
        }
    }
}
