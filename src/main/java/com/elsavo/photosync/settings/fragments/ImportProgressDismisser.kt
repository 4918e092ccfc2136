/*
 * Dismisses an optional waiting dialog; with null, dismiss is a no-op.
 */
package com.elsavo.photosync.settings.fragments

import com.elsavo.photosync.dialogs.WaitingDialogFragment

class ImportProgressDismisser(private val importProgress: WaitingDialogFragment?) {
    fun dismiss() {
        importProgress?.dismiss()
    }
}
