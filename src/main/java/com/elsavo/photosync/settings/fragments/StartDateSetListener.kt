/*
 * Closes the date picker, stores the picked date as the current auto-transfer start date, then
 * redraws the fragment's settings.
 */
package com.elsavo.photosync.settings.fragments

import android.content.DialogInterface

import com.elsavo.photosync.PhotoSyncApp

import java.util.Date

class StartDateSetListener(private val fragment: AutoTransferFragment): DatePickerDateSetListener {
    override fun onDateSet(dialog: DialogInterface?, date: Date) {
        dialog?.dismiss()
        // With no current setting the date is dropped, yet the settings are still repopulated.
        PhotoSyncApp.getCurrentAutotransferSetting()?.let { it.startDate = date }
        fragment.populateSettings()
    }
}
