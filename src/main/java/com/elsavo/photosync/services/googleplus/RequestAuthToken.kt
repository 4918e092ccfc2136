/*
 * Requests an OAuth token for the selected account, reported to OnTokenAcquired; skipped when the
 * fragment has no activity or am is null.
 */
package com.elsavo.photosync.services.googleplus

internal suspend fun requestAuthToken(owner: GooglePlusSettingsFragment) {
    owner.activity?.let { fragmentActivity ->
        owner.am?.getAuthToken(
            owner.selectedAccount,
            "oauth2:https://www.googleapis.com/auth/photoslibrary https://www.googleapis.com/auth/userinfo.email",
            null, fragmentActivity,
            owner.OnTokenAcquired(), null
        )
    }
}
