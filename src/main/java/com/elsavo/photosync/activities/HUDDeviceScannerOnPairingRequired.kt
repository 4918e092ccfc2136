package com.elsavo.photosync.activities

/**
 * Called when a pairing service needs to be paired.
 */
internal fun onPairingRequired(hud: HUDDeviceScanner) {
    // Jumps from view 1 to view 3, skipping view 2.
    if (hud.activeView == 1) {
        hud.viewFlipper.showNext()
        hud.viewFlipper.showNext()
        hud.activeView = 3
    }
}
