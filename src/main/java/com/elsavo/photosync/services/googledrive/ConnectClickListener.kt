/*
 * Handles a tap on the connect button in three steps: it hands the button to the fragment, shows
 * the connecting progress text, and then calls the fragment's login.
 */
package com.elsavo.photosync.services.googledrive

import android.view.View

import com.elsavo.photosync.R
import com.elsavo.photosync.settings.views.CustomActionButtonPreference

class ConnectClickListener(private val fragment: GoogleDriveSettingsFragment,
                           private val logButton: CustomActionButtonPreference) : View.OnClickListener {

    override fun onClick(v: View) {
        fragment.setConnectButton(logButton)
        fragment.showProgress(fragment.resources.getString(R.string.connecting))
        fragment.login()
    }
}
