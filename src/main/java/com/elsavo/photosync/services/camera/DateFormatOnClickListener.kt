/*
 * Click handler that opens CameraSettingsDateFormatFragment, seeding it with the fragment's
 * current valueFormat and registering a DateFormatReturnListener that writes the returned choice
 * back.
 */
package com.elsavo.photosync.services.camera

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.settings.SettingsActivity

internal class DateFormatOnClickListener(private val fragment: CameraSettingsWriteOnPhotoFragment,
                                         private val attachedActivity: FragmentActivity?
) :
    View.OnClickListener {

    override fun onClick(view: View) {
        val bundle = Bundle()
        // The same bundle key carries the value out and back; attachedActivity must be a non-null
        // SettingsActivity or the cast throws.
        bundle.putInt("PREF_KEY_CAMERA_DATE_FORMAT", fragment.valueFormat)
        (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
            CameraSettingsDateFormatFragment::class.java.name, bundle,
            DateFormatReturnListener(
                fragment
            )
        )

    }
}
