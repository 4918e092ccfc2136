/*
 * Callback through which a date picker dialog reports the chosen date.
 */
package com.elsavo.photosync.settings.fragments

import android.content.DialogInterface
import java.util.Date

interface DatePickerDateSetListener {
    fun onDateSet(dialog: DialogInterface?, date: Date)
}
