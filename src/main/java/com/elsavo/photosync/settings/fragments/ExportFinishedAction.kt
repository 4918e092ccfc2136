/*
 * Ends an export step by first closing the waiting dialog and then asking the fragment to show its
 * encryption dialog with the passphrase and JSON captured at construction.
 */
package com.elsavo.photosync.settings.fragments

import com.elsavo.photosync.dialogs.WaitingDialogFragment
import org.json.JSONObject

class ExportFinishedAction(private val waitingDialog: WaitingDialogFragment, private val fragment: ServiceSupportFragment, private val passPhrase: String, private val json: JSONObject) {
    fun finish() {
        this.waitingDialog.dismiss()
        this.fragment.showEncryptionDialog(this.passPhrase, this.json)
    }
}
