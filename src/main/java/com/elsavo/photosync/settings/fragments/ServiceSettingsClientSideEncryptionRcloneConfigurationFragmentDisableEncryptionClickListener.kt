/*
 * Builds a click listener that fills a bundle with the confirmation dialog's title, message and
 * button labels, then has the host activity start an alert dialog tied to the fragment's disable
 * encryption result contract.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R

/** Asks for confirmation before encryption is disabled. */
fun ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.disableEncryptionClickListener() =
    View.OnClickListener {
        val resultBundle = Bundle()
        resultBundle.apply {
            putString("ttitle", R.string.confirmation.resourceTranslation())
            putString(
                "tmessage",
                R.string.encryption_will_be_disabled.resourceTranslation()
            )
            putString("tpositive", R.string.yes.resourceTranslation())
            putString("tnegative", R.string.cancel.resourceTranslation())
            putInt("dialogtype", 0)
        }

        // If the fragment has no attached activity, the click shows no dialog.
        activity?.startAlertDialogFor(disableEncryptionResultContract, resultBundle)
    }
