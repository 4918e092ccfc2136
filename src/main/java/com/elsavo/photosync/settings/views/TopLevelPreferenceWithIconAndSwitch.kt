/*
 * Settings row with its own layout that shows an icon, a switch, an optional premium badge and a
 * chevron for rows that have children. The constructors read the icon resource id from styled
 * attributes. onBindViewHolder then pushes the stored state (switch default and listener, icon,
 * badge flag, child flag) into the views each time the row is bound. Most setters only store a
 * value, so the effect appears at the next bind; setPrefIcon(Drawable) calls notifyChanged, and
 * setChecked and hasChildren act on views that are already bound.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.google.android.material.switchmaterial.SwitchMaterial
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class TopLevelPreferenceWithIconAndSwitch: Preference {
    private var _listener: CompoundButton.OnCheckedChangeListener? = null
    private var _switch: SwitchMaterial? = null
    private var _badge: TextView? = null
    private var _switchDefault = false
    private var _badgeVisibility = false
    private var prefIconResId: Int = 0
    private var prefIcon: Drawable? = null

    /**
     * Before the first bind childIndicator is still null, so this only stores the value, and
     * onBindViewHolder applies it then.
     */
    var hasChildren: Boolean = false
        set(value) {
            field = value

            if (field) {
                showChildIndicator()
            } else {
                hideChildIndicator()
            }
        }

    /**
     * Holds the view from the last bind; it stays null until then.
     */
    protected var childIndicator: AppCompatImageView? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        layoutResource = R.layout.preference_custom_top_level_icon_switch
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.TopLevelPreferenceWithIconAndSwitch, 0, 0)

        try {
            // Index 0 of the styleable is read as the icon resource id, where 0 means no icon. The
            // array is recycled in finally even if reading throws.
            prefIconResId = array.getResourceId(0, 0)
        } finally {
            array.recycle()
        }
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutResource = R.layout.preference_custom_top_level_icon_switch
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.TopLevelPreferenceWithIconAndSwitch, 0, 0)

        try {
            prefIconResId = array.getResourceId(0, 0)
        } finally {
            array.recycle()
        }
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutResource = R.layout.preference_custom_top_level_icon_switch
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.TopLevelPreferenceWithIconAndSwitch, 0, 0)

        try {
            prefIconResId = array.getResourceId(0, 0)
        } finally {
            array.recycle()
        }
    }

    @JvmOverloads
    constructor(context: Context) : super(context) {
        layoutResource = R.layout.preference_custom_top_level_icon_switch
        // With no attribute set, only theme values can supply the icon id.
        val array = context.theme.obtainStyledAttributes(null, R.styleable.TopLevelPreferenceWithIconAndSwitch, 0, 0)

        try {
            prefIconResId = array.getResourceId(0, 0)
        } finally {
            array.recycle()
        }
    }

    /**
     * Only sets the flag; the badge changes at the next bind.
     */
    fun showPremiumBadge() {
        _badgeVisibility = true
    }

    fun hidePremiumBadge() {
        _badgeVisibility = false
    }

    fun showChildIndicator() {
        childIndicator?.visibility = View.VISIBLE
    }

    fun hideChildIndicator() {
        childIndicator?.visibility = View.GONE
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // If the layout has no chevron view, childIndicator stays unset and hasChildren has no
        // visible effect.
        holder.findViewById(R.id.child_indicator)?.let {
            childIndicator = it as AppCompatImageView
            childIndicator?.setImageResource(PhotoSyncApp.getResourceForTheme(R.drawable.chevron_right_light, R.drawable.chevron_right_dark))

            if (this.hasChildren) {
                showChildIndicator()
            } else {
                hideChildIndicator()
            }
        }

        // Switch
        _switch = holder.findViewById(R.id.switchWidget) as SwitchMaterial
        // The listener is detached while the stored default is applied, so rebinding doesn't
        // report a change the user never made.
        _switch?.setOnCheckedChangeListener(null)
        _switch?.isChecked = _switchDefault
        _switch?.setOnCheckedChangeListener(_listener)

        /* Icon */
        val prefIconRetrieved = holder.findViewById(R.id.preficon) as AppCompatImageView

        // The resource id is resolved lazily and the drawable is cached, so it loads only once. A
        // resource that yields null leaves the image view unset and hidden.
        if (prefIconResId != 0 || prefIcon != null) {
            if (prefIcon == null) {
                prefIcon = AppCompatResources.getDrawable(context, prefIconResId)
            }

            if (prefIcon != null) {
                prefIconRetrieved.setImageDrawable(prefIcon)
            }
        }

        // Visibility depends only on whether a drawable exists after loading.
        if (prefIcon != null) {
            prefIconRetrieved.visibility = View.VISIBLE
        } else {
            prefIconRetrieved.visibility = View.GONE
        }

        // Badge
        _badge = holder.findViewById(R.id.badge) as TextView

        _badge?.let {
            if (_badgeVisibility) {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }
    }

    fun getPremiumBadge(): TextView? {
        return _badge
    }

    fun setPrefIcon(icon: Drawable?) {
        // Compared by reference. A new drawable clears the resource id so that later lookups don't
        // reload it, and notifyChanged asks for a rebind.
        if (prefIcon != icon) {
            prefIcon = icon
            prefIconResId = 0

            notifyChanged()
        }
    }

    fun setPrefIcon(iconResId: Int) {
        // setPrefIcon(Drawable) zeroes the id, so the id is stored again afterwards. When loading
        // fails, only the id is stored and no rebind is requested.
        AppCompatResources.getDrawable(context, iconResId)?.let {
            setPrefIcon(it)
        }
        prefIconResId = iconResId
    }

    fun getPrefIcon(): Drawable? {
        // Uses the same lazy loading as onBindViewHolder and caches the result.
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
        // Does nothing before the first bind. The change is posted to the main thread and doesn't
        // update _switchDefault, so the next bind resets the switch to that default. The bound
        // listener is still attached and receives the change.
        if (_switch != null) {
            Handler(Looper.getMainLooper()).post {
                _switch!!.isChecked = checked
            }
        }
    }

    fun getChecked(): Boolean {
        // Returns false until a view has been bound, whatever the default is.
        return if (_switch != null) {
            _switch!!.isChecked
        } else {
            false
        }
    }
}
