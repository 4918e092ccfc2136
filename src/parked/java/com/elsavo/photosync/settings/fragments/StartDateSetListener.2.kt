package com.elsavo.photosync.settings.fragments

import android.content.DialogInterface
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.elsavo.extensions.toMediumDateString
import java.util.Calendar
import java.util.Date

/**
 * Stores the picked date as the schedule start and shows it in the start field.
 */
class StartDateSetListener (
    private val fragment: AutoTransferScheduleBasisFragment,
    private val start: TextInputLayout
) : DatePickerDateSetListener {

    override fun onDateSet(dialog: DialogInterface?, date: Date) {
        dialog?.dismiss()

        // The Calendar round trip keeps the same instant as date.
        val cal = Calendar.getInstance()
        cal.time = date
        val schedule = fragment.schedule
        // The field below shows fragment.startDate, so with no schedule the picked date is neither
        // stored nor displayed.
        schedule?.startDate = cal.time
        start.hint = null
        (start.editText as TextInputEditText).setText(fragment.startDate.toMediumDateString())
        fragment.updateNextRun()
    }
}
