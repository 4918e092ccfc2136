/*
 * Closes the given waiting dialog; share code calls it inside the UI scope.
 */
package com.elsavo.photosync.settings.fragments

import com.elsavo.photosync.dialogs.WaitingDialogFragment

internal fun dismissEncryptionDialog(encryptDialog: WaitingDialogFragment) {
    encryptDialog.dismiss()
}
