package com.elsavo.photosync.activities

/**
 * Called when a pairing service needs to be paired.
 */
internal fun onPairingRequired(hud: HUDDeviceScanner) {
    // Jumps from view 1 to view 3, skipping view 2.
    if (hud.getActiveView() == 1) {
        hud.getViewFlipper().showNext()
        hud.getViewFlipper().showNext()
        hud.setActiveView(3)
    }
}
