/*
 * Forwards a tap on the attached view straight to the fragment's logout method.
 */
package com.elsavo.photosync.services.googledrive

import android.view.View

class LogoutClickListener(private val fragment: GoogleDriveSettingsFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        fragment.logout()
    }
}
