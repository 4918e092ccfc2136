/*
 * Shows a preference row whose layout has its own switch, and lets a caller set the switch's
 * listener and starting state before binding, then drive or read it afterward. Binding applies the
 * stored listener and default to the switch view, while setChecked and checked act on the switch
 * only after a bind.
 */
package com.elsavo.photosync.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.elsavo.photosync.R

class TopLevelPreferenceWithSwitch : Preference {

    private var _switch: Switch? = null
    private var _listener: CompoundButton.OnCheckedChangeListener? = null
    private var _switchDefault = false

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context!!, attrs, defStyleAttr, defStyleRes) {
        setLayoutResource(R.layout.preference_top_level_switch)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context!!, attrs, defStyle) {
        setLayoutResource(R.layout.preference_top_level_switch)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        setLayoutResource(R.layout.preference_top_level_switch)
    }

    constructor(context: Context?) : super(context!!) {
        setLayoutResource(R.layout.preference_top_level_switch)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        _switch = holder.findViewById(R.id.switchWidget) as Switch
        if (_switch != null) {
            // The listener is attached before the default is applied, so it also fires when
            // applying the default changes the switch's state.
            _switch!!.setOnCheckedChangeListener(_listener)
            _switch!!.isChecked = _switchDefault
        }
    }

    /**
     * Takes effect only at the next bind.
     */
    fun setOnSwitchChangeListener(listener: CompoundButton.OnCheckedChangeListener) {
        _listener = listener
    }

    fun setSwitchDefault(defaultValue: Boolean) {
        _switchDefault = defaultValue
    }

    // Updates the bound switch on the main thread
    fun setChecked(checked: Boolean) {
        if (_switch != null) {
            // The change is posted, so reading checked straight after this may still return the
            // old state.
            Handler(Looper.getMainLooper()).post { _switch!!.isChecked = checked }
        }
    }

    /**
     * Reports false until a bind has found the switch.
     */
    val checked: Boolean
        get() = if (_switch != null) {
            _switch!!.isChecked
        }
        else {
            false
        }
}
