package com.elsavo.photosync.settings.views

/**
 * Called with the entered code; the code may be null.
 */
interface CodeInputListener {
    fun onCodeInput(passcode: String?)
}
