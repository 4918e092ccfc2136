/*
 * Keeps a schedule's monthDayOfWeek in step with a day-of-week dropdown. The shared ignoreSetText
 * flag stops the text it writes back from being handled as user input.
 */
package com.elsavo.photosync.settings.fragments

import android.text.Editable
import android.text.TextWatcher
import android.widget.AutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.elsavo.extensions.toDayOfWeekString
import kotlin.jvm.internal.Ref

class MonthDayOfWeekTextWatcher (
    private val ignoreSetText: Ref.BooleanRef,
    private val fragment: AutoTransferScheduleBasisFragment,
    private val dayOfWeekDropdown: TextInputLayout
) : TextWatcher {

    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {

    }

    /**
     * When the text matches the name of day 1 to 7, that day is stored. Unmatched text leaves
     * monthDayOfWeek unchanged, and the field is then reset to the name for
     * fragment.monthDayOfWeek. Setting the flag before setText means the next afterTextChanged
     * takes the else branch and only clears the flag. updateNextRun runs in both branches.
     */
    override fun afterTextChanged(s: Editable) {
        if (!ignoreSetText.element) {
            for (day in 1..7) {
                if (day.toDayOfWeekString() == s.toString()) {
                    val schedule = fragment.schedule
                    schedule?.monthDayOfWeek = day
                }
            }
            // Update the text in the dayOfWeekDropdown depending on the current state of monthDayOfWeek so the correct
            // entry is shown
            ignoreSetText.element = true
            (dayOfWeekDropdown.editText as AutoCompleteTextView).setText(fragment.monthDayOfWeek.toDayOfWeekString())
        } else {
            ignoreSetText.element = false
        }
        fragment.updateNextRun()
    }
}
