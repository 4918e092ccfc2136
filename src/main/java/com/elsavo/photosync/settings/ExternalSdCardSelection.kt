/*
 * Opens the system folder picker for a document tree; the chosen folder comes back through the
 * caller's launcher.
 */
package com.elsavo.photosync.settings

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

fun startExternalSDCardSelection(contract: ActivityResultLauncher<Intent>) {
    val intent: Intent = Intent(
        Intent.ACTION_OPEN_DOCUMENT_TREE
    )

    contract.launch(intent)
}
