/*
 * Click handler that delegates straight to the fragment's logout, ignoring which view was clicked.
 */
package com.elsavo.photosync.services.googleplus

import android.view.View

internal class LogoutClickListener constructor(private val fragment: GooglePlusSettingsFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.logout()
    }
}
