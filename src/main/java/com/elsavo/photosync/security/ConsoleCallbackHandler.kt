/*
 * Answers password callbacks by reading the password from the process console without echo; any
 * other callback type makes handle throw.
 */
package com.elsavo.photosync.security

import java.io.IOException

import javax.security.auth.callback.Callback
import javax.security.auth.callback.CallbackHandler
import javax.security.auth.callback.PasswordCallback
import javax.security.auth.callback.UnsupportedCallbackException

class ConsoleCallbackHandler : CallbackHandler {
    @Throws(IOException::class, UnsupportedCallbackException::class)
    override fun handle(callbacks: Array<Callback>) {
        for (callback in callbacks) {
            if (callback is PasswordCallback) {
                callback.password = System.console().readPassword(callback.prompt)
            } else {
                // Callbacks are handled in order, so earlier password callbacks are already filled
                // in when this throws.
                throw UnsupportedCallbackException(callback)
            }
        }
    }
}
