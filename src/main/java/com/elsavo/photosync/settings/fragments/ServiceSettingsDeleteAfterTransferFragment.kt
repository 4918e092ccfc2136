/*
 * Shows a settings screen where the user picks one of four delete-after-transfer modes for the
 * settings service configuration, drawn as selectable rows. addEntries builds the rows and marks
 * the one matching the stored value, and each row's click handler passes its value to selectValue.
 * Choosing "no", or any choice once the warning flag is set, stores the value at once and saves
 * the configuration. Otherwise the first other choice sets the flag and opens a confirmation
 * dialog. selectedPreference and selectedValue hold that pending choice until the dialog's result
 * callback in onCreate stores it, stores "no", or rebuilds the rows.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomSelectablePreference
import kotlinx.coroutines.launch

class ServiceSettingsDeleteAfterTransferFragment : ServiceSettingsFragment(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        private const val PREF_KEY_DELETE_AFTER_TRANSFER_NO = "PREF_KEY_DELETE_AFTER_TRANSFER_NO"
        private const val PREF_KEY_DELETE_AFTER_TRANSFER_PHOTOS_VIDEOS =
            "PREF_KEY_DELETE_AFTER_TRANSFER_PHOTOS_VIDEOS"
        private const val PREF_KEY_DELETE_AFTER_TRANSFER_PHOTOS_ONLY =
            "PREF_KEY_DELETE_AFTER_TRANSFER_PHOTOS_ONLY"
        private const val PREF_KEY_DELETE_AFTER_TRANSFER_VIDEOS_ONLY =
            "PREF_KEY_DELETE_AFTER_TRANSFER_VIDEOS_ONLY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned before createPreferenceHierarchy, because addEntries adds no rows while
        // serviceConfiguration is null.
        serviceConfiguration = PhotoSyncApp.getSettingsServiceConfiguration()
        preferenceScreen = createPreferenceHierarchy()

        // Register for result from the dialog box
        deleteAfterTransferResultContract = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            when (result.resultCode) {
                // Stores the pending selectedValue from the last click. If it is null, the row is
                // still marked but nothing is written.
                10 -> { // Yes
                    uiScope.launch {
                        selectedPreference?.showSelection()
                        selectedValue?.let {
                            serviceConfiguration?.let { serviceConfiguration ->
                                PhotoSyncPrefs.setPreference(
                                    serviceConfiguration,
                                    "pref_key_del_after_transfer",
                                    it
                                )
                                serviceConfiguration.save()
                            }
                        }
                    }
                }
                // Stores "no" and marks the "No" row kept by addEntries, whichever row was clicked
                // before the dialog opened.
                11 -> { // No
                    uiScope.launch {
                        deleteAfterTransferNo?.showSelection()
                        serviceConfiguration?.let { serviceConfiguration ->
                            PhotoSyncPrefs.setPreference(
                                serviceConfiguration,
                                "pref_key_del_after_transfer",
                                "no"
                            )
                            serviceConfiguration.save()
                        }
                    }
                }
                // Dismissed without an answer: show the stored setting again.
                else -> {
                    uiScope.launch {
                        preferenceScreen?.let { addEntries(it) }
                    }
                }
            }
        }
    }

    /**
     * Returns whatever root holds. When the fragment has no activity, root is left unchanged and
     * may be null.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)
            root?.let {
                addEntries(it)
            }
        }
        return root
    }

    /**
     * Rebuilds all rows after removeAll, so calling it again (as the dismissed-dialog branch does)
     * never duplicates rows. It does nothing without an activity or a serviceConfiguration.
     */
    override fun addEntries(screen: PreferenceScreen) {
        activity?.let { activity ->
            serviceConfiguration?.let { serviceConfiguration ->
                screen.removeAll()

                val deleteAfterTransferNo = CustomSelectablePreference(activity)
                // Keeps this row in a field so the dialog's result code 11 can mark it later.
                this@ServiceSettingsDeleteAfterTransferFragment.deleteAfterTransferNo = deleteAfterTransferNo
                deleteAfterTransferNo.key = customizeKey(PREF_KEY_DELETE_AFTER_TRANSFER_NO)
                deleteAfterTransferNo.setTitle(R.string.no)
                // Each row compares the stored value with its own string. For example, a stored
                // "photos_only" marks only the third row. A value outside the four strings leaves
                // every row unmarked.
                if (PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration) == "no")
                    deleteAfterTransferNo.showSelection()
                else
                    deleteAfterTransferNo.hideSelection()
                // Runs removePreferenceSelection on the screen and then hands this row and its
                // value to selectValue.
                deleteAfterTransferNo.setOnClickListener {
                    removePreferenceSelection(screen)
                    selectValue(deleteAfterTransferNo, "no")
                }
                screen.addPreference(deleteAfterTransferNo)

                val deleteAfterTransferPhotosVideos = CustomSelectablePreference(activity)
                deleteAfterTransferPhotosVideos.key =
                    customizeKey(PREF_KEY_DELETE_AFTER_TRANSFER_PHOTOS_VIDEOS)
                deleteAfterTransferPhotosVideos.setTitle(R.string.photos_videos)
                if (PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration) == "photos_videos")
                    deleteAfterTransferPhotosVideos.showSelection()
                else
                    deleteAfterTransferPhotosVideos.hideSelection()
                deleteAfterTransferPhotosVideos.setOnClickListener {
                    removePreferenceSelection(screen)
                    selectValue(deleteAfterTransferPhotosVideos, "photos_videos")
                }
                screen.addPreference(deleteAfterTransferPhotosVideos)

                val deleteAfterTransferPhotosOnly = CustomSelectablePreference(activity)
                deleteAfterTransferPhotosOnly.key =
                    customizeKey(PREF_KEY_DELETE_AFTER_TRANSFER_PHOTOS_ONLY)
                deleteAfterTransferPhotosOnly.setTitle(R.string.photos_only)
                if (PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration) == "photos_only")
                    deleteAfterTransferPhotosOnly.showSelection()
                else
                    deleteAfterTransferPhotosOnly.hideSelection()
                deleteAfterTransferPhotosOnly.setOnClickListener {
                    removePreferenceSelection(screen)
                    selectValue(deleteAfterTransferPhotosOnly, "photos_only")
                }
                screen.addPreference(deleteAfterTransferPhotosOnly)

                val deleteAfterTransferVideosOnly = CustomSelectablePreference(activity)
                deleteAfterTransferVideosOnly.key =
                    customizeKey(PREF_KEY_DELETE_AFTER_TRANSFER_VIDEOS_ONLY)
                deleteAfterTransferVideosOnly.setTitle(R.string.videos_only)
                if (PhotoSyncPrefs.getDeleteAfterTransfer(serviceConfiguration) == "videos_only")
                    deleteAfterTransferVideosOnly.showSelection()
                else
                    deleteAfterTransferVideosOnly.hideSelection()
                deleteAfterTransferVideosOnly.setOnClickListener {
                    removePreferenceSelection(screen)
                    selectValue(deleteAfterTransferVideosOnly, "videos_only")
                }
                screen.addPreference(deleteAfterTransferVideosOnly)
            }
        }
    }

    /**
     * Does nothing, although onViewCreated still calls it.
     */
    override fun populateSettings() {
    }

    /**
     * Overwritten on every click, so the dialog callback always acts on the most recent choice.
     */
    var selectedPreference: CustomSelectablePreference? = null
    var selectedValue: String? = null

    /**
     * Assigned in onCreate. selectValue reads it on the warning path, so it must not run before
     * onCreate.
     */
    lateinit var deleteAfterTransferResultContract: ActivityResultLauncher<Intent>
    var deleteAfterTransferNo: CustomSelectablePreference? = null

    /**
     * Records the choice first, so the dialog callback can find it, and then either stores it
     * directly or shows the warning. It does nothing when the fragment has no activity or no
     * service configuration.
     */
    fun selectValue(preference: CustomSelectablePreference, value: String) {
        selectedPreference = preference
        selectedValue = value
        activity?.let {
            serviceConfiguration?.let { serviceConfiguration ->
                if (PhotoSyncPrefs.getBoolPreference(
                        "pref_key_delete_after_transfer_warning",
                        false
                    ) || value == "no"
                ) {
                    // This is the direct path, taken for "no" or once the warning has been seen
                    // before. The value is written under "pref_key_del_after_transfer", then
                    // saved.
                    uiScope.launch {
                        preference.showSelection()
                        PhotoSyncPrefs.setPreference(serviceConfiguration, "pref_key_del_after_transfer", value)
                        serviceConfiguration.save()
                    }
                } else {
                    // The flag is set before the dialog opens. Later choices therefore skip the
                    // warning even if this dialog is dismissed or answered with No.
                    PhotoSyncPrefs.setBoolPreference("pref_key_delete_after_transfer_warning", true)
                    // The bundle carries the dialog's title, message and button texts to
                    // startAlertDialogFor. The launcher registered in onCreate receives the
                    // answer.
                    val parameters = Bundle()
                    parameters.putString(
                        "ttitle",
                        resourceTranslation(R.string.delete_after_transfer)
                    )
                    parameters.putString(
                        "tmessage",
                        resourceTranslation(R.string.delete_after_transfer_warning)
                    )
                    parameters.putString("tpositive", resourceTranslation(R.string.yes))
                    parameters.putString("tnegative", resourceTranslation(R.string.no))
                    parameters.putInt("dialogtype", 0)
                    activity?.let { context ->
                        startAlertDialogFor(context, deleteAfterTransferResultContract, parameters)
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This listener is also registered in onResume. onSharedPreferenceChanged is empty, so
        // registering it triggers no work.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        populateSettings()
    }

    override fun onResume() {
        super.onResume()
        // Sets the action bar title to the delete-after-transfer label each time the screen
        // resumes.
        setActionBar(resourceTranslation(R.string.delete_after_transfer), true, false)
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume.
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // Saves PhotoSyncPrefs whenever the screen pauses, in addition to the configuration saves
        // done on each selection.
        PhotoSyncPrefs.save()
    }

    /**
     * Does nothing, so preference changes made elsewhere do not redraw the rows while this screen
     * is open.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }

}
