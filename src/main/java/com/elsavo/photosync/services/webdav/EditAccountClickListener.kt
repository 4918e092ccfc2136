/*
 * Click listener that, like ConfigurationDialogClickListener, opens the fragment's configuration
 * dialog on click.
 */
package com.elsavo.photosync.services.webdav

import android.view.View

class EditAccountClickListener(private val fragment: WebDAVSettingsFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.showConfigurationDialog()
    }
}
