/*
 * Shows an error alert when the settings to import are empty, by handing its texts and type in a
 * Bundle to the emptyResultContract launcher.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.R

internal fun ServiceSupportFragment.showEmptySettingsError() {
    val args = Bundle()
    args.putString("ttitle", R.string.error.resourceTranslation())
    args.putString("tmessage", R.string.error_empty_settings.resourceTranslation())
    args.putString("tnegative", R.string.cancel.resourceTranslation())
    args.putInt("dialogtype", 2)
    // Nothing is shown if the fragment has no attached activity.
    activity?.let {
        it.startAlertDialogFor(emptyResultContract, args)
    }
}
