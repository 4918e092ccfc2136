/*
 * Reads the passphrase typed into an alert dialog's text input, closes the dialog, and then hands
 * the passphrase to the fragment to start exporting settings.
 */
package com.elsavo.photosync.settings.fragments

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.elsavo.photosync.R

class PassphraseDialogConfirm(private val dialog: DialogInterface, private val fragment: ServiceSupportFragment) {
    fun confirm() {
        // Fallback passphrase used when the input layout or its edit text cannot be found.
        var passPhrase = "PhotoSync"
        // The dialog must be an AlertDialog, and the input layout is looked up by the textinput id
        // inside it.
        val dialogFragmentView: View? = (dialog as AlertDialog).findViewById(R.id.textinput)
        if (dialogFragmentView != null) {
            val inputEditText = (dialogFragmentView as TextInputLayout).editText
            if (inputEditText != null && inputEditText.text != null) {
                passPhrase = inputEditText.text.toString()
            }
        }
        (this.dialog as AlertDialog).dismiss()
        // Called after dismiss, so the export starts with the dialog already closed.
        this.fragment.exportingSettingsDialog(passPhrase)
    }
}
