package com.elsavo.photosync.services.box

import android.view.View

/** Logs the user out when clicked. */
class LogoutClickListener(private val fragment: BoxSettingsFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Ignores the clicked view; every click logs out through the fragment.
        fragment.logout()
    }
}
