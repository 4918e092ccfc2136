/*
 * Click listener that opens the fragment's configuration dialog on any click of its view.
 */
package com.elsavo.photosync.services.webdav

import android.view.View

class ConfigurationDialogClickListener(private val fragment: WebDAVSettingsFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.showConfigurationDialog()
    }
}
