/*
 * Turns a preference category into a section header with its own layout, no icon gap, and an
 * option to suppress the list dividers above or below it. Both flags start as true, and true
 * leaves the holder's divider settings from the base binding untouched; only false overrides them.
 * The extra setter functions and the dividerAllowed properties all read and write the same two
 * flags.
 */
package com.elsavo.photosync.settings.views

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder
import com.elsavo.photosync.R

open class CustomPreferenceCategory: PreferenceCategory  {
    @set:JvmName("setIsDividerAllowedAboveValue")
    var isDividerAllowedAbove: Boolean = true
    @set:JvmName("setIsDividerAllowedBelowValue")
    var isDividerAllowedBelow: Boolean = true

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ): super(context, attrs, defStyleAttr, defStyleRes) {
        // Every constructor repeats these two assignments, so each inflation path ends with the
        // same layout and no reserved icon space.
        layoutResource = R.layout.preference_custom_section
        isIconSpaceReserved = false
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        layoutResource = R.layout.preference_custom_section
        isIconSpaceReserved = false
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        layoutResource = R.layout.preference_custom_section
        isIconSpaceReserved = false
    }

    constructor(context: Context): super(context) {
        layoutResource = R.layout.preference_custom_section
        isIconSpaceReserved = false
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // This runs after super, so a false flag wins over what the base binding set. The flags
        // are read only here, so a change shows after the row is bound again.
        if (!isDividerAllowedAbove) {
            holder.setDividerAllowedAbove(false)
        }
        if (!isDividerAllowedBelow) {
            holder.setDividerAllowedBelow(false)
        }
    }


    fun setDividerAllowedAbove(value: Boolean) { isDividerAllowedAbove = value }
    fun setDividerAllowedBelow(value: Boolean) { isDividerAllowedBelow = value }
    var dividerAllowedAbove: Boolean
        @JvmName("dividerAllowedAboveValue") get() = isDividerAllowedAbove
        @JvmName("setDividerAllowedAboveValue") set(value) { isDividerAllowedAbove = value }
    var dividerAllowedBelow: Boolean
        @JvmName("dividerAllowedBelowValue") get() = isDividerAllowedBelow
        @JvmName("setDividerAllowedBelowValue") set(value) { isDividerAllowedBelow = value }
}
