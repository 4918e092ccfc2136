/*
 * Provides a slider preference over whole numbers from 0 to max, with start and end labels and a
 * current-value label that can be hidden. Each property setter stores its value and, if a view
 * from an earlier bind is held, pushes it onto that view at once. internalOnBindViewHolder
 * captures the views and applies every stored value. Slider moves are reported to
 * onPreferenceChangeListener as an Int but are not written back into value, so value keeps the
 * last number assigned to it.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import com.elsavo.photosync.R

class CustomSeekBarPreference: PhotoSyncPreference  {
    /**
     * These views stay null until a bind finds them. Before that, setters only store values, and
     * the bind applies them later.
     */
    protected var slider: Slider? = null
    protected var startValueView: AppCompatTextView? = null
    protected var endValueView: AppCompatTextView? = null
    protected var currentValueView: AppCompatTextView? = null

    /**
     * The JVM name keeps the generated setter from clashing with setValue(Int) at the end of the
     * class; the other renamed setters avoid the same kind of clash.
     */
    @set:JvmName("setValueValue")
    var value: Int = 0
        set(value) {
            field = value
            // Once bound, this also fires the slider's change listener with fromUser false, so
            // onPreferenceChange is called for programmatic changes too. The value is not clamped
            // to 0..max here.
            slider?.value = field.toFloat()
        }

    @set:JvmName("setMaxValue")
    var max: Int = 100
        set(value) {
            field = value
            // Only the upper bound changes; an existing value is not clamped to the new max.
            slider?.valueTo = field.toFloat()
        }

    @set:JvmName("setStartValueValue")
    var startValue: String = ""
        set(value) {
            field = value
            startValueView?.text = field
        }

    @set:JvmName("setShowCurrentValueValue")
    var showCurrentValue: Boolean = true
        set(value) {
            field = value
            if (field) {
                currentValueView?.setVisibility(View.VISIBLE) ?: null
            } else {
                currentValueView?.setVisibility(View.GONE) ?: null
            }
        }

    @set:JvmName("setCurrentValueTextValue")
    var currentValueText: String = ""
        set(value) {
            field = value
            // The label text is independent of value; the caller keeps the two in step.
            currentValueView?.text = field
        }

    @set:JvmName("setEndValueValue")
    var endValue: String = ""
        set(value) {
            field = value
            endValueView?.text = field
        }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_seekbar
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_seekbar
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_seekbar
    }

    constructor(context: Context): super(context) {
        isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_seekbar
    }

    override fun internalOnBindViewHolder(holder: RecyclerView.ViewHolder) {
        super.internalOnBindViewHolder(holder)
        var view: View? = holder.findViewById(R.id.slider)
        if (view != null) {
            slider = view as Slider
            // Old listeners are cleared first, so rebinding does not stack them, and setting the
            // value below does not notify anyone. The range and step are set before the value, so
            // it is placed within the new range: for example, max 10 and value 7 give a thumb at 7
            // of 0..10.
            slider?.clearOnChangeListeners()
            slider?.valueFrom = 0f
            slider?.valueTo = max.toFloat()
            slider?.stepSize = 1f
            slider?.value = value.toFloat()
            slider?.addOnChangeListener(object: Slider.OnChangeListener {
                override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
                    // With valueFrom 0 and step 1, the slider only produces whole floats, so 7.0
                    // becomes 7. The listener's Boolean result is not used.
                    onPreferenceChangeListener?.onPreferenceChange(this@CustomSeekBarPreference, value.toInt())
                }
            })
        }
        // A missing label ID leaves the matching view field unchanged.
        view = holder.findViewById(R.id.startValue)
        if (view != null) {
            startValueView = view as AppCompatTextView
            startValueView?.text = startValue

        }
        view = holder.findViewById(R.id.endValue)
        if (view != null) {
            endValueView = view as AppCompatTextView
            endValueView?.text = endValue
        }
        view = holder.findViewById(R.id.currentValue)
        if (view != null) {
            currentValueView = view as AppCompatTextView
            currentValueView?.text = currentValueText
            // Visibility is reapplied on each bind because a recycled view may hold the other
            // state.
            if (showCurrentValue) {
                currentValueView?.setVisibility(View.VISIBLE) ?: null
            } else {
                currentValueView?.setVisibility(View.GONE) ?: null
            }
        }

    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // View setup runs after the base androidx binding, so values set here win over anything
        // the base applied to the same views.
        internalOnBindViewHolder(holder)
    }

    /**
     * These functions mirror the properties and go through the same setters, so bound views update
     * immediately.
     */
    fun setCurrentValueText(value: String) { currentValueText = value }
    fun setStartValue(value: String) { startValue = value }
    fun setShowCurrentValue(value: Boolean) { showCurrentValue = value }
    fun setMax(value: Int) { max = value }
    fun setEndValue(value: String) { endValue = value }
    fun setValue(value: Int) { this.value = value }
}
