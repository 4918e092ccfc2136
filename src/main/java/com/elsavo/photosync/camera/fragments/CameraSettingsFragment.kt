/*
 * Builds the camera settings screen in code as a preference hierarchy: a local target, a remote
 * target, photo and video formats, and a start action. Each row either opens a folder picker,
 * pushes a child settings fragment or closes the host activity. Row summaries are not bound to
 * stored values automatically. updateSettings reads PhotoSyncPrefs and writes the summaries, and
 * it runs on resume, when this fragment returns to the top of the back stack, and after a folder
 * is picked. The preference keys used in addEntries must match the ones updateSettings looks up.
 */
package com.elsavo.photosync.camera.fragments

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.View

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.settingsIconResource
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.activities.LocalFolderSelectionActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.fragments.ShortcutsFragment
import com.elsavo.photosync.settings.views.CustomActionButtonPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory

import org.apache.log4j.Logger

open class CameraSettingsFragment : PhotoSyncPreferenceFragment(), OnSharedPreferenceChangeListener {

    /**
     * The launcher is registered as a property initializer so that it exists before the fragment
     * is created. Only a RESULT_OK result with non-null data is handled; a cancelled picker leaves
     * the stored target unchanged.
     */
    val localFolderSelectionContract: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val resultData = result.data
                if (resultData != null) {
                    val selectedBucketId = resultData.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_ID)
                    val selectedBucketName = resultData.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_NAME)
                    // A missing extra is stored as an empty string rather than skipped, so both
                    // the id and the name preference are overwritten together.
                    PhotoSyncPrefs.setStringPreference("pref_key_camera_local_target", selectedBucketId ?: "")
                    PhotoSyncPrefs.setStringPreference("pref_key_camera_local_target_name", selectedBucketName ?: "")
                    // This refreshes the local target summary at once, without waiting for the
                    // next resume.
                    updateSettings();
                }
            }
        })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceScreen = createPreferenceHierarchy()
    }

    /**
     * This returns root, which stays null if the fragment has no activity yet; in that case
     * onCreate assigns a null screen.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        val activity = activity
        if (activity != null) {
            val preferenceManager = preferenceManager
            root = preferenceManager.createPreferenceScreen(activity)
            addEntries()
        }
        return root
    }

    private fun addEntries() {
        val activity = activity
        if (activity != null) {
            val root = root
            if (root != null) {
                // Clearing first means that calling this again rebuilds the rows instead of adding
                // duplicates.
                root.removeAll()
                run {
                    val category = CustomPreferenceCategory(activity)
                    category.setTitle(R.string.transfer_targets)
                    root.addPreference(category)
                }
                run {
                    val localTarget = CustomPreference(activity)
                    localTarget.key = "pref_key_camera_local_target"
                    localTarget.setTitle(R.string.local_target)
                    localTarget.hasChildren = true
                    localTarget.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View) {
                            val bundle = Bundle()
                            bundle.putBoolean(LocalFolderSelectionActivity.EXTRA_SHOW_NONE_OPTION, true)
                            bundle.putBoolean(LocalFolderSelectionActivity.EXTRA_RETURN_ON_SELECT, true)

                            // The listener reads the fragment's current activity when it is
                            // clicked and does nothing if the fragment is detached. The two flags
                            // ask the picker to offer a none choice and to return as soon as a
                            // folder is selected.
                            this@CameraSettingsFragment.activity?.let {
                                startTabletAwareActivity(it, LocalFolderSelectionActivity::class.java, localFolderSelectionContract, bundle)
                            }
                        }
                    })
                    root.addPreference(localTarget)
                }
                run {
                    val remoteTarget = CustomPreference(activity)
                    remoteTarget.key = "pref_key_camera_remote_target"
                    remoteTarget.setTitle(R.string.remote_target)
                    remoteTarget.hasChildren = true
                    remoteTarget.useTextIcon = true
                    // The icon starts empty; updateSettings replaces it with the configured
                    // service's icon.
                    remoteTarget.textIconResId = 0
                    remoteTarget.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View) {
                            // Here activity is the non-null local captured in addEntries, not a
                            // fresh lookup. A NullPointerException thrown while pushing the
                            // fragment is logged under ShortcutsFragment's tag instead of
                            // propagating.
                            try {
                                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsRemoteServicesFragment::class.java.name, null)
                            } catch (npe: NullPointerException) {
                                Logger.getLogger(ShortcutsFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Cannot open fragment CameraSettingsRemoteServicesFragment: "))
                            }
                        }
                    })
                    root.addPreference(remoteTarget)
                }
                run {
                    val category = CustomPreferenceCategory(activity)
                    category.setTitle(R.string.upload_settings)
                    root.addPreference(category)
                }
                run {
                    val photoFormat = CustomPreference(activity)
                    photoFormat.key = "pref_key_camera_photo_format"
                    photoFormat.setTitle(R.string.photo_format)
                    photoFormat.hasChildren = true
                    photoFormat.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            try {
                                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsPhotoFormatFragment::class.java.name, null)
                            } catch (npe: NullPointerException) {
                                Logger.getLogger(ShortcutsFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Cannot open fragment CameraSettingsPhotoFormatFragment: "))
                            }
                        }
                    })
                    root.addPreference(photoFormat)
                }
                run {
                    val videoFormat = CustomPreference(activity)
                    videoFormat.key = "pref_key_camera_video_format"
                    videoFormat.setTitle(R.string.video_format)
                    videoFormat.hasChildren = true
                    videoFormat.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View) {
                            try {
                                (activity as CustomSettingsActivity).pushPreferenceFragmentWithClassname(CameraSettingsVideoFormatFragment::class.java.name, null)
                            } catch (npe: NullPointerException) {
                                Logger.getLogger(ShortcutsFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Cannot open fragment CameraSettingsVideoFormatFragment: "))
                            }
                        }
                    })
                    root.addPreference(videoFormat)
                }
                run {
                    val startShooting = CustomActionButtonPreference(activity)
                    startShooting.key = "startshooting"
                    startShooting.setTitle(R.string.start_shooting)
                    startShooting.setActionButtonType(0)
                    startShooting.setActionButtonOnClickClistener(object: View.OnClickListener {
                        override fun onClick(v: View) {
                            this@CameraSettingsFragment.activity?.let {
                                // The error dialog is shown only when both the local and the
                                // remote target equal "none". For example, local "none" with
                                // remote "3" skips the dialog and finishes the activity.
                                var showDialog = false
                                if (PhotoSyncPrefs.cameraLocalTarget == "none") {
                                    if (PhotoSyncPrefs.cameraRemoteTarget == "none") {
                                        showDialog = true
                                    }
                                }
                                if (showDialog) {
                                    val bundle = Bundle()
                                    bundle.putString("ttitle", resourceTranslation(R.string.error))
                                    bundle.putString("tmessage", resourceTranslation(R.string.camera_no_target_message))
                                    bundle.putString("tpositive", resourceTranslation(R.string.cancel))
                                    bundle.putInt("dialogtype", 2)
                                    startAlertDialogFor(it, emptyResultContract, bundle)
                                } else {
                                    // Finishing the settings activity is how shooting starts from
                                    // here; no result is set.
                                    it.finish()
                                }
                            }
                        }
                    })
                    root.addPreference(startShooting)
                }
            }
        }
    }

    /**
     * This is shared by onResume and backStackChanged so that the action bar title and the
     * summaries are refreshed the same way in both cases.
     */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.camera_settings), false, false)
        updateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // The refresh runs only when this fragment is on top again, for example after coming back
        // from a pushed remote, photo or video fragment whose changes must show in the summaries.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
        val screen = preferenceScreen
        if (screen != null) {
            val sharedPreferences = screen.sharedPreferences
            // Registration here is paired with unregistration in onPause, so the listener is
            // attached only while the fragment is resumed.
            sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onPause() {
        super.onPause()
        val screen = preferenceScreen
        if (screen != null) {
            val sharedPreferences = screen.sharedPreferences
            sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        }
    }

    /**
     * Changes are ignored here; summaries are refreshed only through updateSettings.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

    protected fun updateSettings() {
        var preference = findPreference<Preference>("pref_key_camera_local_target")
        if (preference != null) {
            // If no name has been stored, the translated none text is shown.
            val targetName = PhotoSyncPrefs.getStringPreference("pref_key_camera_local_target_name", resourceTranslation(R.string.target_none))
            preference.setSummary(targetName)

        }
        preference = findPreference<Preference>("pref_key_camera_remote_target")
        if (preference != null) {
            // The service icon is looked up only when cameraHasRemoteTarget is true; otherwise the
            // icon is reset to 0.
            if (PhotoSyncPrefs.cameraHasRemoteTarget === true) {
                // The stored remote target is parsed as a numeric service id. If no service
                // matches that id, the icon keeps whatever value it already had.
                val service = AppPreferences.serviceWithId(PhotoSyncPrefs.cameraRemoteTarget.toLong())
                if (service != null) {
                    val cPref = preference as CustomPreference
                    // A null icon resource from the service falls back to 0.
                    cPref.textIconResId = service.settingsIconResource() ?: 0
                }
            } else {
                val cPref = preference as CustomPreference
                cPref.textIconResId = 0
            }
            val targetName = PhotoSyncPrefs.getStringPreference("pref_key_camera_remote_target_name", resourceTranslation(R.string.target_none))
            preference.setSummary(targetName)
        }

        preference = findPreference<Preference>("pref_key_camera_photo_format")
        if (preference != null) {
            val photoFmt = PhotoSyncPrefs.cameraPhotoFormat
            // Only the value 1 maps to DNG; 0 and every other value show JPEG.
            val formatName = when (photoFmt) {
                1 -> "DNG"
                else -> "JPEG"
            }
            preference.setSummary(formatName)
        }
        preference = findPreference<Preference>("pref_key_camera_video_format")
        if (preference != null) {
            // The stored video settings value is shown as the summary unchanged, with no mapping.
            val videoSet = PhotoSyncPrefs.cameraVideoSettings
            preference.setSummary(videoSet)
        }
    }
}
