/*
 * A Preference whose layout holds an icon view and a Switch. The icon comes from a resource id,
 * read from the styled attributes or set in code, and the drawable is loaded only when first
 * needed and then cached in prefIcon. On each bind, the switch gets the stored change listener and
 * then the stored default state, and the icon view is shown only when a drawable is available.
 * setPrefIcon with a drawable replaces the cached icon and calls notifyChanged to trigger a
 * rebind. setChecked and getChecked act on the most recently bound switch, and do nothing or
 * report false before the first bind.
 */
package com.elsavo.photosync.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.elsavo.photosync.R

class TopLevelPreferenceWithIconAndSwitch : Preference {

    private var _listener: CompoundButton.OnCheckedChangeListener? = null
    private var _switch: Switch? = null
    private var _switchDefault: Boolean = false
    private var prefIcon: Drawable? = null
    /**
     * A value of 0 means no icon resource. The drawable is then taken only from prefIcon.
     */
    private var prefIconResId: Int = 0

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.preference_top_level_icon_switch
        val a = context!!.theme.obtainStyledAttributes(attrs, R.styleable.TopLevelPreferenceWithIconAndSwitch, 0, 0)
        try {
            // Index 0 is the first attribute in the styleable, with 0 when it is unset. recycle in
            // finally releases the TypedArray even if the read throws.
            prefIconResId = a.getResourceId(0, 0)
        } finally {
            a.recycle()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutResource = R.layout.preference_top_level_icon_switch
        val a = context!!.theme.obtainStyledAttributes(attrs, R.styleable.TopLevelPreferenceWithIconAndSwitch, 0, 0)
        try {
            prefIconResId = a.getResourceId(0, 0)
        } finally {
            a.recycle()
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        layoutResource = R.layout.preference_top_level_icon_switch
        val a = context!!.theme.obtainStyledAttributes(attrs, R.styleable.TopLevelPreferenceWithIconAndSwitch, 0, 0)
        try {
            prefIconResId = a.getResourceId(0, 0)
        } finally {
            a.recycle()
        }
    }

    constructor(context: Context?) : super(context) {
        layoutResource = R.layout.preference_top_level_icon_switch
        // With no AttributeSet, nothing comes from XML attributes.
        val a = context!!.theme.obtainStyledAttributes(null, R.styleable.TopLevelPreferenceWithIconAndSwitch, 0, 0)
        try {
            prefIconResId = a.getResourceId(0, 0)
        } finally {
            a.recycle()
        }
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)

        _switch = holder!!.findViewById(R.id.switchWidget) as Switch
        _switch?.also {
            // The listener is attached before the state is set. Each bind resets the switch to
            // _switchDefault, and the listener fires whenever that changes the switch's current
            // state.
            it.setOnCheckedChangeListener(_listener)
            it?.setChecked(_switchDefault)
        }

        val prefIconView = holder?.findViewById(R.id.preficon) as AppCompatImageView
        prefIconView?.also {
            // Example: id set and no cached drawable, so the drawable is loaded and cached here.
            // Later binds reuse the cached drawable without loading again.
            if (prefIconResId != 0 || prefIcon != null) {
                if (prefIcon == null) {
                    prefIcon = AppCompatResources.getDrawable(context, prefIconResId)
                }
                prefIcon?.also {
                    prefIconView.setImageDrawable(prefIcon)
                }
            }
            // Decided after the load attempt. With an id of 0 and no drawable, or a failed load,
            // the icon view is hidden.
            prefIconView.visibility = if (prefIcon != null) View.VISIBLE else View.GONE
        }
    }

    fun setPrefIcon(icon: Drawable?) {
        // Passing the same instance changes nothing and skips the rebind.
        if (prefIcon != icon) {
            prefIcon = icon
            prefIconResId = 0
            notifyChanged()
        }
    }

    fun setPrefIcon(iconResId: Int) {
        // When loading fails, only the id is kept, and loading is tried again at bind or in
        // getPrefIcon. When it succeeds, setPrefIcon clears the id, and the next line restores it.
        val icon = AppCompatResources.getDrawable(context, iconResId)
        if (icon != null) {
            setPrefIcon(icon)
        }
        prefIconResId = iconResId
    }

    fun getPrefIcon(): Drawable? {
        if (prefIcon == null && prefIconResId != 0) {
            prefIcon = AppCompatResources.getDrawable(context, prefIconResId)
        }
        return prefIcon
    }

    fun setSwitchDefault(defaultValue: Boolean) {
        _switchDefault = defaultValue
    }

    fun setOnSwitchChangeListener(listener: CompoundButton.OnCheckedChangeListener) {
        _listener = listener
    }

    fun setChecked(checked: Boolean) {
        _switch?.also {
            // The update is posted to the main looper so it runs on the UI thread. _switch is read
            // when the post runs, so it targets whichever switch was bound last.
            Handler(Looper.getMainLooper()).post(object: Runnable {
                override fun run() {
                    _switch!!.setChecked(checked)
                }
            })
        }
    }

    /**
     * Reports false until a switch has been bound.
     */
    fun getChecked(): Boolean = _switch?.isChecked ?: false
}
