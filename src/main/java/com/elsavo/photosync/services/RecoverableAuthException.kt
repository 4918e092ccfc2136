package com.elsavo.photosync.services

import android.content.Intent

/**
 * A listing failed because the user must grant access again; intent starts that flow.
 */
class RecoverableAuthException(val code: String, message: String?, val intent: Intent?) : Exception(message)
