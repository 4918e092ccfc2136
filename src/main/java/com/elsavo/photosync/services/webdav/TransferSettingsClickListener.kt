/*
 * On click, asks the attached activity, cast to SettingsActivity, to push
 * WebDAVModificationDateFragment with no arguments, logging a NullPointerException under the
 * WebDAVSettingsFragment tag rather than letting it escape.
 */
package com.elsavo.photosync.services.webdav

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.SettingsActivity

import org.apache.log4j.Logger

class TransferSettingsClickListener(private val attachedActivity: FragmentActivity?) : View.OnClickListener {
    override fun onClick(v: View) {
        // Only NullPointerException is caught; an activity of another type fails the cast with
        // ClassCastException, which propagates.
        try {
            (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
                WebDAVModificationDateFragment::class.java.name,
                null
            )
        } catch (e: NullPointerException) {
            Logger.getLogger(WebDAVSettingsFragment.TAG)
                .error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment WebDAVModificationDateFragment: "))
        }
    }
}
