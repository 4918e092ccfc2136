/*
 * Settings banner row with its own layout. Its only behaviour is to attach a caller-supplied
 * listener to the learn-more button when the row is bound.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.elsavo.photosync.R

class UpgradeNASCloudPreference: Preference {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.settings_banner
    }
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutResource = R.layout.settings_banner
    }
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { layoutResource = R.layout.settings_banner
    }
    @JvmOverloads
    constructor(context: Context) : super(context) { layoutResource = R.layout.settings_banner
    }

    /**
     * Kept until the row is bound, so a listener set after binding takes effect only when the row
     * is bound again.
     */
    private var _clickListener: View.OnClickListener? = null

    fun setOnClickClistener(listener: View.OnClickListener?) {
        _clickListener = listener
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Skipped when null. The cast expects the layout to contain that button as an
        // AppCompatButton.
        _clickListener?.let {
            (holder.findViewById(R.id.settings_banner_learn_more_button) as AppCompatButton).setOnClickListener(_clickListener)
        }
    }
}
