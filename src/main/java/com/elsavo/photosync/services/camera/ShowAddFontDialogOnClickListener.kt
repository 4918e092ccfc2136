/*
 * Click handler that only asks the fragment to show its add-font dialog.
 */
package com.elsavo.photosync.services.camera

import android.view.View

internal class ShowAddFontDialogOnClickListener(private val fragment: CameraSettingsWriteOnPhotoFragment) :
    View.OnClickListener {

    override fun onClick(view: View) {
        fragment.showAddFontDialog()
    }
}
