/*
 * Opens the subfolder settings fragment, whose class name is supplied by the caller, on top of
 * SettingsActivity's preference stack.
 */
package com.elsavo.photosync.settings.fragments

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.elsavo.photosync.settings.SettingsActivity

/**
 * Opens the given subfolder settings fragment when clicked.
 */
class CreateSubdirectoriesAddClickListener(
        private val attachedActivity: FragmentActivity?,
        private val subfolderFragment: String
) : View.OnClickListener {

    /**
     * The attached activity must be a non-null SettingsActivity, because the cast has no fallback.
     */
    override fun onClick(v: View?) {
        (attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(subfolderFragment, null)
    }
}
