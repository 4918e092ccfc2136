package com.elsavo.photosync.settings.views

/**
 * Called with the entered code.
 */
interface CodeInputListener {
    fun onCodeInput(passcode: String)
}
