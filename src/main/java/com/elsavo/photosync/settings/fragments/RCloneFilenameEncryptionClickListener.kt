/*
 * Handles a click by opening a filename encryption sub-fragment, but only while the owning
 * fragment is in initial configuration or import. Before pushing it, the listener stores the form
 * fields and passes the current configEncryptFilenames value in a Bundle. When the sub-fragment
 * returns a Bundle, the chosen value is written back, the screen entries are rebuilt and the
 * settings repopulated. A NullPointerException anywhere on this path is logged and the click is
 * dropped.
 */
package com.elsavo.photosync.settings.fragments

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.interfaces.ReturnFromPreferenceFragmentListener

import org.apache.log4j.Logger

/**
 * Click Listener for the Encrypt Filenames Preference
 */
class RCloneFilenameEncryptionClickListener(private val fragment: ServiceSettingsClientSideEncryptionRcloneConfigurationFragment, private val attachedActivity: FragmentActivity?, private val screen: PreferenceScreen) :
	View.OnClickListener {
	
	override fun onClick(v: View) {
		try {
			// only selectable while configuring or importing
			if (fragment.isInitialConfiguration || fragment.isImport) {
				fragment.assignFieldContents()
				val fragmentBundle = Bundle()
				fragmentBundle.putInt(ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.PARAMETER_FILENAME_ENCRYPTION, fragment.configEncryptFilenames)
				(attachedActivity as SettingsActivity).pushPreferenceFragmentWithClassname(
					ServiceSettingsClientSideEncryptionRcloneConfigurationFilenameEncryptionFragment::class.java.name,
					fragmentBundle, object : ReturnFromPreferenceFragmentListener {
						override fun onReturnFromPreferenceFragment(returnedBundle: Bundle?) {
							// A null returned Bundle leaves the setting and the screen untouched.
							if (returnedBundle != null) {
								// A returned Bundle without this key falls back to 2.
								fragment.configEncryptFilenames = returnedBundle.getInt(ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.PARAMETER_FILENAME_ENCRYPTION, 2)
								fragment.addEntries(screen)
								fragment.populateSettings()
							}
						}
					})
			}
		} catch (e: NullPointerException) {
			Logger.getLogger(ServiceSettingsClientSideEncryptionRcloneConfigurationFragment.TAG).error(PhotoSyncApp.INSTANCE.getLogInfo() + PhotoSyncApp.getExceptionMessage(e,
				"Cannot open fragment ServiceSettingsClientSideEncryptionRcloneConfigurationFilenameEncryptionFragment: "))
			return
		}
	}
}
