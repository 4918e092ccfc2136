/*
 * Dismisses an optional waiting dialog; when it was given as null, dismiss does nothing.
 */
package com.elsavo.photosync.settings.fragments

import com.elsavo.photosync.dialogs.WaitingDialogFragment

class DecryptProgressDismisser(private val decryptProcess: WaitingDialogFragment?) {
    fun dismiss() {
        decryptProcess?.dismiss()
    }
}
