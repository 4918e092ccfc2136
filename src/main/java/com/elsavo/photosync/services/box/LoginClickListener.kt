package com.elsavo.photosync.services.box

import android.view.View

import androidx.preference.Preference

import com.elsavo.photosync.R
import com.elsavo.photosync.settings.views.CustomActionButtonPreference

/** Shows a connecting progress and starts the login when clicked. */
class LoginClickListener(
    private val fragment: BoxSettingsFragment,
    private val logButton: CustomActionButtonPreference,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The cast fails at runtime unless the button is a Preference.
        fragment.setConnectButton(logButton as Preference)
        val msg = fragment.resources.getString(R.string.connecting)
        // Progress is shown before login() starts, so it stays visible during login.
        fragment.showProgress(msg)
        fragment.login()
    }
}
