/*
 * Dialog button listener that dismisses the clicked dialog, if it is non-null.
 */
package com.elsavo.photosync.settings.fragments

import android.content.DialogInterface

class DismissOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
