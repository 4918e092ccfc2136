/*
 * Closes the dialog whose button was pressed, whichever button it was, and skips a null dialog.
 */
package com.elsavo.photosync.settings.fragments

import android.content.DialogInterface

class DismissClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
