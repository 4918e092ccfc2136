package com.elsavo.photosync.activities

import android.os.CountDownTimer

/**
 * Called when the service discovery process is finished.
 */
internal fun onServiceFinished(hud: HUDDeviceScanner) {
    // Runs only from view 0. Interval equals duration, so onTick is effectively unused.
    if (hud.activeView == 0) {
        hud.viewFlipper.showNext()
        hud.activeView = 1

        // After 3 seconds, update the view visibility
        hud.nothingFoundTimer = object : CountDownTimer(3000L, 3000L) {
            override fun onFinish() {
                // The timer reference is cleared before setViewVisibility.
                hud.nothingFoundTimer?.cancel()
                hud.nothingFoundTimer = null
                hud.setViewVisibility()
            }

            override fun onTick(millis: Long) {
            }
        }.start()
    }
}
