/*
 * Reacts to a restrictions broadcast by having MDMManager handle the managed configurations.
 */
package com.elsavo.photosync.fragments

import com.elsavo.mdm.MDMManager

/** Extracted body of restrictionsReceiver.onReceive. */
internal fun AlbumContentFragment.restrictionsReceiverOnReceive() {
    MDMManager.handleManagedConfigurations()
}
