/*
 * Foreground listener with empty callbacks, so app visibility changes are ignored.
 */
package com.elsavo.photosync.fragments

import com.elsavo.android.Foreground

class RemoteBrowserForegroundListener: Foreground.Listener {

    override fun onBecameForeground() {
    }

    override fun onBecameBackground() {
    }
}
