/*
 * Shows a preference row made of a fixed-width title column and a spinner. Every setter stores its
 * value and calls notifyChanged, so the row is bound again and onBindViewHolder rebuilds the
 * spinner adapter from choiceNames. The spinner then selects the position of selectedChoice in
 * choiceValues, and only after that gets a listener that reports new picks. A pick also updates
 * selectedChoice, so a later rebind shows the same entry.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.adapters.NoPaddingArrayAdapter

/**
 * Preference with a fixed-width title column and a spinner of named choices. Choosing an entry
 * hands its value to the choice listener.
 */
open class CustomChoicePreference : Preference {

    /**
     * Title column width in pixels, applied on every bind.
     */
    private var titleColumnWidth = PhotoSyncApp.px(100)
    private var choiceNames: List<String> = ArrayList()
    private var choiceValues: List<Any> = ArrayList()
    /**
     * Matched against choiceValues by equals; a null or unlisted value shows the first entry.
     */
    private var selectedChoice: Any? = null
    /**
     * Called only for user picks that change the value, never while binding.
     */
    private var choiceListener: ChoicePreferenceListener? = null

    /**
     * All four constructors set the same layout and drop the icon space.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_dropdown
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_dropdown
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_dropdown
    }
    constructor(context: Context) : super(context) {
        this.isIconSpaceReserved = false
        layoutResource = R.layout.preference_custom_dropdown
    }

    fun setTitleColumnWidth(width: Int) {
        titleColumnWidth = width
        notifyChanged()
    }

    /** Names and values are parallel lists: entry i of one belongs to entry i of the other. */
    fun setChoiceNamesAndValues(names: List<String>, values: List<Any>) {
        choiceNames = names
        choiceValues = values
        notifyChanged()
    }

    fun setSelectedChoice(value: Any?) {
        selectedChoice = value
        notifyChanged()
    }

    fun setChoiceListener(listener: ChoicePreferenceListener?) {
        // No notifyChanged needed: the listener is read at the moment of each pick.
        choiceListener = listener
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Replaces the title column's layout params so it takes the fixed width and wraps its
        // height.
        holder.findViewById(R.id.titleColumn)?.let {
            (it as ConstraintLayout).layoutParams = LinearLayout.LayoutParams(titleColumnWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        holder.findViewById(R.id.child_indicator)?.visibility = View.GONE

        holder.findViewById(R.id.dropdownField)?.let {
            val spinner = it as AppCompatSpinner
            // The listener is removed while the adapter and selection are set, so binding does not
            // report a choice.
            spinner.onItemSelectedListener = null
            spinner.adapter = NoPaddingArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, choiceNames)
            // indexOf gives -1 when selectedChoice is null or not among the values.
            val index = choiceValues.indexOf(selectedChoice)
            if (index >= 0) {
                // The false argument selects without animating.
                spinner.setSelection(index, false)
            } else if (choiceNames.isNotEmpty()) {
                // Shows entry 0 but leaves selectedChoice as it was. With values [1, 2] and
                // selectedChoice 5, a later pick of entry 0 reports 1 because 1 differs from 5.
                spinner.setSelection(0, false)
            }
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Guards against more names than values; such extra entries are ignored.
                    if (position < choiceValues.size) {
                        val value = choiceValues[position]
                        // Picking the value that is already selected reports nothing.
                        if (value != selectedChoice) {
                            selectedChoice = value
                            choiceListener?.onChoiceSelected(value)
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }
    }
}
