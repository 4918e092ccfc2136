/*
 * On click, asks the user to confirm disabling encryption by launching an alert dialog through the
 * fragment's activity. The title, message and button texts are passed as translated bundle extras
 * along with a dialog type, and the answer returns through the fragment's
 * disableEncryptionResultContract.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R

class DisableEncryptionClickListener(private val fragment: ServiceSettingsClientSideEncryptionOpenSSLConfigurationFragment) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        val extras = Bundle()
        extras.putString("ttitle", R.string.confirmation.resourceTranslation())
        extras.putString(
            "tmessage",
            R.string.encryption_will_be_disabled.resourceTranslation()
        )
        extras.putString("tpositive", R.string.yes.resourceTranslation())
        extras.putString("tnegative", R.string.cancel.resourceTranslation())
        extras.putInt("dialogtype", 0)
        // When the fragment has no activity (null), no dialog is started and the click has no
        // effect.
        fragment.activity?.startAlertDialogFor(fragment.disableEncryptionResultContract, extras)
    }
}
