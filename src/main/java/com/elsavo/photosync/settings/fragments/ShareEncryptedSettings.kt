package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.net.Uri
import com.elsavo.encryption.AES
import com.elsavo.photosync.R
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.dialogs.WaitingDialogFragment
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch
import org.json.JSONObject

// Encrypts the settings, writes them to a temporary file and offers that file for sharing
internal fun shareEncryptedSettings(passPhrase: String, json: JSONObject, fragment: ServiceSupportFragment, encryptDialog: WaitingDialogFragment) {

    var encryptedContent: ByteArray
    try {
        // The encrypted string is stored as UTF-8 bytes. On any exception the plain JSON text is
        // written instead.
        encryptedContent = AES.encrypt(passPhrase, json.toString()).toByteArray(Charsets.UTF_8)
    } catch (e: Exception) {
        // If encryption fails, export without encryption
        encryptedContent = json.toString().toByteArray(Charsets.UTF_8)
    }

    // The timestamp has one-second resolution, so two exports in the same second share this name
    // part.
    val dateFormat = SimpleDateFormat("yyyyMMdd-HHmmss")
    // Write it to the file
    val file = TemporaryDataManager.getTemporaryFile("PhotoSync-Settings-", dateFormat.format(Date()), ".cfg")
    // Only share if the temporary file could be created
    if (file != null) {
        // A write failure is only printed. Dialog dismissal and sharing still go ahead with
        // whatever the file holds.
        try {
            val stream = FileOutputStream(file)
            stream.write(encryptedContent)
            stream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // All done, get rid of this dialog
        fragment.uiScope.launch {
            dismissEncryptionDialog(encryptDialog)
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            type = "application/octet-stream"
            // The URI carries only the file name, so the settingsprovider authority has to map it
            // back to this temporary file. The flag lets the receiving app read it.
            putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.elsavo.photosync.settingsprovider/" + file.name))
        }

        fragment.startActivity(Intent.createChooser(intent, fragment.resources.getString(R.string.share_using)))
    }
}
