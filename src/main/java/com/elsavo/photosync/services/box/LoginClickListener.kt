/*
 * Click handler that passes control to its fragment in a fixed order: the tapped button is
 * registered with the fragment first, then the progress message is shown, and only then does login
 * begin.
 */
package com.elsavo.photosync.services.box

import android.view.View

import com.elsavo.photosync.R
import com.elsavo.photosync.settings.views.CustomActionButtonPreference

/** Shows a connecting progress and starts the login when clicked. */
class LoginClickListener(
    private val fragment: BoxSettingsFragment,
    private val logButton: CustomActionButtonPreference,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.setConnectButton(logButton)
        val msg = fragment.resources.getString(R.string.connecting)
        fragment.showProgress(msg)
        fragment.login()
    }
}
