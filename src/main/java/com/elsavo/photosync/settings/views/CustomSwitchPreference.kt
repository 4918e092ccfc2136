/*
 * A switch preference whose checked state lives in the bound SwitchMaterial, in the in-memory
 * checkedState and, when a key is set, as a boolean in shared preferences. Each bind picks the
 * starting state, installs this class as the switch's listener and makes row clicks toggle the
 * switch. Every check change is written back to shared preferences, and only pressed changes reach
 * the external listener.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton

import androidx.preference.PreferenceViewHolder

import com.google.android.material.switchmaterial.SwitchMaterial
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PreferenceManager

import kotlinx.coroutines.launch

class CustomSwitchPreference : CustomPreference, CompoundButton.OnCheckedChangeListener {
    private var _checkListener: CompoundButton.OnCheckedChangeListener? = null
    private var _switch: SwitchMaterial? = null
    /**
     * Set by any setChecked call, so later binds use checkedState instead of the stored value.
     */
    private var valueWasSet = false
    /**
     * The JVM name keeps this setter from clashing with the setDefault(Boolean?) function at the
     * end of the class.
     */
    @set:JvmName("setDefaultValue")
    var default: Boolean? = null
    private var checkedState = false
    private var _switchDefault = false

    // Reading this resolves the initial switch state into _switchDefault
    private val switchDefault: Unit
        get() {
            if (valueWasSet) {
                _switchDefault = checkedState
            } else {
                val key = this.key
                if (key != null) {
                    val sharedPreferences = PreferenceManager.getInstance(
                        PhotoSyncApp.appContext
                    ).sharedPreferences
                    // With nothing stored and default null this yields false.
                    _switchDefault = sharedPreferences.getBoolean(key, default ?: false)
                } else {
                    _switchDefault = isChecked()
                }
            }
        }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Read only for its side effect of setting _switchDefault. It runs before _switch is
        // reassigned, so on a rebind a preference with no key and no set value still reads the
        // previous switch through isChecked().
        switchDefault
        // The cast throws if the layout has no view with this id.
        _switch = holder.findViewById(R.id.switchWidget) as SwitchMaterial
        _switch?.apply {
            setOnCheckedChangeListener(this@CustomSwitchPreference)
            // Set after the listener is attached, so a differing state fires onCheckedChanged and
            // is persisted, but the switch is not pressed, so _checkListener is not called.
            isChecked = _switchDefault
        }
        setOnPreferenceClickListener {
            _switch?.apply {
                toggle()
            }
            // Returning false leaves the click unconsumed.
            false
        }
        holder.findViewById(R.id.parent_layout)
    }

    fun setOnSwitchChangeListener(listener: CompoundButton.OnCheckedChangeListener) {
        _checkListener = listener
    }

    /** Property form of isChecked()/setChecked() for callers that use it. */
    var isChecked: Boolean
        /**
         * The JVM names avoid clashing with the isChecked() and setChecked() functions below.
         */
        @JvmName("isCheckedValue") get() = isChecked()
        @JvmName("setCheckedValue") set(value) = setChecked(value)

    fun isChecked(): Boolean {
        return _switch?.isChecked ?: checkedState
    }

    fun setChecked(value: Boolean) {
        if (_switch != null) {
            // The switch update goes through uiScope, while checkedState changes at once.
            uiScope.launch {
                _switch?.isChecked = value
            }
        }
        valueWasSet = true
        checkedState = value
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        checkedState = isChecked
        val key = key
        key?.let {
            var editor = PreferenceManager.getInstance(PhotoSyncApp.appContext).sharedPreferences.edit()
            if (isChecked) {
                editor.putBoolean(it, true)
            } else {
                editor.putBoolean(it, false)
            }
            // commit writes synchronously before returning.
            editor.commit()
        }

        if (buttonView != null) {
            // Programmatic changes, such as setChecked or the bind-time update, leave the view
            // unpressed and so are not forwarded.
            if (buttonView.isPressed) {
                _checkListener?.onCheckedChanged(buttonView, isChecked)
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    ) {
        // Every constructor sets this layout, which onBindViewHolder expects to contain
        // switchWidget.
        layoutResource = R.layout.preference_custom_switch
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        layoutResource = R.layout.preference_custom_switch
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutResource = R.layout.preference_custom_switch
    }

    constructor(context: Context) : super(context) {
        layoutResource = R.layout.preference_custom_switch
    }

    fun setDefault(value: Boolean?) { default = value }
}
