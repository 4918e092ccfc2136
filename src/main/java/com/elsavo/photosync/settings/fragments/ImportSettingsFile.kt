package com.elsavo.photosync.settings.fragments

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.dialogs.WaitingDialogFragment
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.launch

// ----------------------------------------------------------------------------
//     Imports a settings file and applies the options
// ----------------------------------------------------------------------------

//
//    Reads the whole file and hands its contents over to be applied on the UI scope.
//
internal fun importSettingsFile(attachedActivity: FragmentActivity, returnUri: Uri, fragment: ServiceSupportFragment) {
    // The dialog is dismissed before either outcome is launched, so the apply and failure paths
    // both start with it already gone.
    val waitingDialog = WaitingDialogFragment.showProgressDialog(attachedActivity, resourceTranslation(R.string.reading_settings))

    try {
        // A null descriptor skips reading and leaves fileData empty, which ends in the failure
        // path below.
        val parcelFileDescriptor = PhotoSyncApp.appContext.contentResolver.openFileDescriptor(returnUri, "r")
        // Extract the data that was shared with us (the complete contents of the settings file)
        var fileData = ByteArray(0)
        if (parcelFileDescriptor != null) {
            val fileDescriptor = parcelFileDescriptor.fileDescriptor
            var stream: BufferedInputStream? = null
            try {
                stream = BufferedInputStream(FileInputStream(fileDescriptor))
                // readBytes loads the entire file into memory in one go.
                fileData = stream.readBytes()
            } catch (e: IOException) {
                // Nothing could be read, fileData stays empty
            } finally {
                try {
                    stream?.close()
                } catch (e: IOException) {
                    // Ignore errors on close
                }
                try {
                    parcelFileDescriptor.close()
                } catch (e: IOException) {
                    // Ignore errors on close
                }
            }
        }
        waitingDialog?.dismiss()
        // An empty file and a read error look the same here: both lead to showImportFailure.
        if (fileData.isNotEmpty()) {
            // Both outcomes run on the fragment's UI scope, not on the thread that called this.
            fragment.uiScope.launch {
                fragment.askPassPhraseAndImport(attachedActivity, fileData)
            }
        } else {
            // error reading/importing
            fragment.uiScope.launch {
                ImportErrorAlert(fragment).show()
            }
        }
    } catch (e: FileNotFoundException) {
        // The file could not be opened, nothing to import
        waitingDialog?.dismiss()
        fragment.uiScope.launch {
            ImportErrorAlert(fragment).show()
        }
    }
}
