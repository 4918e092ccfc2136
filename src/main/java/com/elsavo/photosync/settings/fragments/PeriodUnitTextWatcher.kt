/*
 * Applies a period-unit dropdown choice to the fragment's schedule. It then refreshes the unit
 * label next to the period value, the row visibility and the next run time. Dropdown index 0
 * stands for a one-time schedule, stored as period unit 5. Indices 1 to 4 become units 0 to 3. The
 * fragment's tempStartDate holds the one-time start date while a recurring unit is selected, so
 * that it can be restored.
 */
package com.elsavo.photosync.settings.fragments

import android.text.Editable
import android.text.TextWatcher
import android.widget.AutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import java.util.Date

class PeriodUnitTextWatcher(
    private val periodDropdown: TextInputLayout,
    private val fragment: AutoTransferScheduleBasisFragment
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

    override fun afterTextChanged(s: Editable) {
        // Compares the text with the first five adapter entries only. A match at index i chooses
        // the unit.
        for (i in 0 until 5) {
            // Find the dropdown entry matching the edit text content
            if (s.toString() == (periodDropdown.editText as AutoCompleteTextView).adapter.getItem(i)) {
                val schedule = fragment.schedule
                if (schedule != null) {
                    // Period unit 5 means a one-time schedule
                    if (schedule.periodUnit == 5) {
                        fragment.tempStartDate = schedule.startDate
                    }
                    // Example: index 2 sets periodUnit to 1 and resets startDate to now.
                    if (i > 0) {
                        schedule.periodUnit = i - 1
                        // Set start time to current time when changing the period
                        schedule.startDate = Date()
                    } else {
                        // Back to one-time: restores the saved date if there is one, otherwise
                        // startDate is left as it is.
                        val date = fragment.tempStartDate
                        if (date != null) {
                            schedule.startDate = date
                        }
                        schedule.periodUnit = 5
                    }
                }
            }
        }

        // Update text field placeholder in period value row to show the selected period unit
        val timeUnitText = fragment.recurringUnitText

        // Picks the hour, day, week, month or year label by fragment.periodUnit, passing the _one
        // and _other resource ids with fragment.periodValue. Any other value, such as 5, matches
        // no branch and leaves the text as it was.
        timeUnitText?.let {
            when (fragment.periodUnit) {
                0 -> it.text = PhotoSyncApp.INSTANCE.quantityString(
                    R.string.timeunit_hour_one,
                    R.string.timeunit_hour_other,
                    fragment.periodValue
                )

                1 -> it.text = PhotoSyncApp.INSTANCE.quantityString(
                    R.string.timeunit_day_one,
                    R.string.timeunit_day_other,
                    fragment.periodValue
                )

                2 -> it.text = PhotoSyncApp.INSTANCE.quantityString(
                    R.string.timeunit_week_one,
                    R.string.timeunit_week_other,
                    fragment.periodValue
                )

                3 -> it.text = PhotoSyncApp.INSTANCE.quantityString(
                    R.string.timeunit_month_one,
                    R.string.timeunit_month_other,
                    fragment.periodValue
                )

                4 -> it.text = PhotoSyncApp.INSTANCE.quantityString(
                    R.string.timeunit_year_one,
                    R.string.timeunit_year_other,
                    fragment.periodValue
                )
            }
        }

        // Runs after the schedule is updated, so the row visibility and the next run time reflect
        // the new unit.
        fragment.setRowVisibility()

        fragment.updateNextRun()
    }
}
