/*
 * Prompts for a passphrase, decrypts the given bytes with it, parses the result as JSON and
 * restores services and settings from it. Work alternates between uiScope, which shows and
 * dismisses dialogs, and defaultScope, which does the decryption and the restore. Each of the two
 * stages shows its own waiting dialog and dismisses it when that stage ends. A decryption failure
 * or invalid JSON shows an import error alert instead of restoring anything, and Cancel only
 * dismisses the prompt.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.google.android.material.textfield.TextInputLayout
import com.elsavo.encryption.AES
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.R
import com.elsavo.photosync.backup.BackupHelper
import com.elsavo.photosync.dialogs.TextInputDialogFragment
import com.elsavo.photosync.dialogs.WaitingDialogFragment
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Show a passphrase text input dialog for decrypting an encrypted settings file,
 * then import the decrypted settings.
 */
internal fun ServiceSupportFragment.askPassPhraseAndImport(activity: FragmentActivity, encryptedText: ByteArray) {
    val title = R.string.enter_passphrase.resourceTranslation()
    val message = R.string.enter_passphrase_decrypt.resourceTranslation()
    val hint = R.string.enter_passphrase.resourceTranslation()
    val positive = R.string.ok.resourceTranslation()
    val negative = R.string.cancel.resourceTranslation()

    // The positive handler runs the whole decrypt-and-import chain; the negative handler does
    // nothing beyond closing the prompt.
    TextInputDialogFragment(title, message, hint, null, positive, { dialog, _ ->
        uiScope.launch {
            dialog.dismiss()
            val waitDialog = WaitingDialogFragment.showProgressDialog(activity, R.string.decrypting_settings.resourceTranslation())
            // Decryption runs on defaultScope so the UI stays responsive while the waiting dialog
            // is visible.
            defaultScope.launch {
                val alertDlg = dialog as AlertDialog
                // The nullable cast means a missing input view leaves the fallback passphrase
                // below in place.
                val textInputDlg = alertDlg.findViewById<View>(R.id.textinput) as TextInputLayout?
                var passPhrase = "PhotoSync"
                textInputDlg?.editText?.text?.let { text ->
                    passPhrase = text.toString()
                }

                // Any exception from decrypt, such as one caused by a wrong passphrase, becomes
                // null, which selects the error branch below.
                val settingsBytes: ByteArray? = try {
                    // String(ByteArray) decodes the file bytes as UTF-8 before decrypting, and the
                    // plaintext is re-encoded as UTF-8.
                    AES.decrypt(passPhrase, String(encryptedText)).toByteArray()
                } catch (_: Exception) {
                    null
                }

                // The decrypt progress dialog is dismissed on both the success path and the
                // failure path.
                uiScope.launch {
                    DecryptProgressDismisser(waitDialog).dismiss()
                }

                if (settingsBytes == null) {
                    uiScope.launch { ImportErrorAlert(this@askPassPhraseAndImport).show() }
                } else {
                    uiScope.launch {
                        val waitImport = WaitingDialogFragment.showProgressDialog(activity, R.string.importing_settings.resourceTranslation())
                        defaultScope.launch {
                            val jsonSettings = String(settingsBytes)
                            try {
                                val settings = JSONObject(jsonSettings)
                                // Services are restored before settings, and both read the same
                                // parsed JSONObject.
                                BackupHelper.restoreServices(settings)
                                BackupHelper.restoreSettings(settings)
                            } catch (_: JSONException) {
                                // Invalid JSON
                                uiScope.launch { ImportErrorAlert(this@askPassPhraseAndImport).show() }
                            }
                            // This dismissal also runs after a JSON error, so the import dialog
                            // never stays open on that path.
                            uiScope.launch {
                                ImportProgressDismisser(waitImport).dismiss()
                            }
                        }
                    }
                }
            }
        }
    }, negative, { dialog, _ ->
        dialog.dismiss()
    }).show(activity.supportFragmentManager, "PassPhraseDecrypt")
}
