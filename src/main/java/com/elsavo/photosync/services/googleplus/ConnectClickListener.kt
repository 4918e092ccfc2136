/*
 * Click handler that starts a login: it first hands the button preference to the fragment, then
 * shows a connecting progress message, and only then calls login.
 */
package com.elsavo.photosync.services.googleplus

import android.view.View

import com.elsavo.photosync.R
import com.elsavo.photosync.settings.views.CustomPreference

internal class ConnectClickListener constructor(
        private val fragment: GooglePlusSettingsFragment,
        private val logButton: CustomPreference
) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.setConnectButton(logButton)
        fragment.showProgress(fragment.resources.getString(R.string.connecting))
        fragment.login()
    }
}
