/*
 * Shows the stored keypairs as a settings list: one editable row per keypair, then a row for
 * adding one. onCreate builds the screen through createPreferenceHierarchy, which keeps it in
 * root. addEntries clears and refills that root on resume, when the fragment returns to the top of
 * the back stack, and after a deletion. Rows and their edit buttons push
 * ExpertSettingsSecurityKeyPairEditFragment in edit mode with the keypair id, and the add row
 * pushes it in create mode. onPause removes the preference listener and saves PhotoSyncPrefs.
 */
package com.elsavo.photosync.settings.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceScreen

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.Keypair
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.settings.views.CustomEditablePreference
import com.elsavo.photosync.settings.views.CustomPreference

import kotlinx.coroutines.launch

import org.apache.log4j.Logger

class ExpertSettingsSecurityKeyPairsFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isEditable = true

        arguments?.let {
        }
        // The screen is built here, before any view exists, so preferenceScreen is already set
        // when onViewCreated reads its sharedPreferences.
        val screen = createPreferenceHierarchy()
        preferenceScreen = screen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateSettings()
        // Every shared preference change then calls updateSettings; onPause removes this listener.
        preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Returns root unchanged when the fragment has no activity. Otherwise it creates a fresh
     * screen, fills it with addEntries and stores it in root.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let { activity ->
            root = preferenceManager.createPreferenceScreen(activity)
            root?.let { addEntries(it) }
        }
        return root
    }

    /**
     * Rebuilds the whole list from AppPreferences.keypairs: it removes every row, adds one row per
     * keypair in list order, then adds the add row last. Nothing happens while the fragment has no
     * activity.
     */
    override fun addEntries(screen: PreferenceScreen) {
        activity?.let { activity ->

            screen.removeAll()

            for ((i,keypair) in AppPreferences.keypairs.withIndex()) {
                val preference = CustomEditablePreference(activity).apply {
                    // Keys come from the list position, so the third keypair gets
                    // "2_PREF_KEY_SECURITY_KEYPAIRS_ADD", and a key belongs to a position rather
                    // than to a keypair.
                    key = i.toString() + "_PREF_KEY_SECURITY_KEYPAIRS_ADD"
                    setEditMode((requireActivity() as CustomSettingsActivity).editMode)
                    setCanEdit(true)
                    setCanDelete(true)
                    // Keypairs are edited in a new fragment and therefore have children
                    setHasChildren(true)
                    title = keypair.title
                    setOnClickListener {
                        // The row body opens the editor only while the activity is in edit mode;
                        // otherwise the tap does nothing.
                        if ((requireActivity() as CustomSettingsActivity).editMode) {
                            try {
                                val args = Bundle()
                                args.putInt(ExpertSettingsSecurityKeyPairEditFragment.FRAGMENT_MODE, ExpertSettingsSecurityKeyPairEditFragment.MODE_EDIT)
                                args.putLong(ExpertSettingsSecurityKeyPairEditFragment.KEYPAIR_ID, keypair.id)
                                (activity as SettingsActivity).pushPreferenceFragmentWithClassname(
                                        ExpertSettingsSecurityKeyPairEditFragment::class.java.name, args)
                            } catch (e: NullPointerException) {
                                Logger.getLogger(ExpertSettingsFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ExpertSettingsSecurityKeyPairEditFragment: "))
                            }
                        }
                    }
                    // The delete listener gets this fragment so it can rebuild the list; the edit
                    // button opens the same editor as the row body.
                    setDeleteButtonClickListener(DeleteKeypairClickListener(keypair, this@ExpertSettingsSecurityKeyPairsFragment, activity))
                    setEditButtonClickListener(EditKeypairClickListener(keypair, activity))
                }
                screen.addPreference(preference)
            }

            // This row is added even when no keypairs exist; its click passes MODE_CREATE and no
            // KEYPAIR_ID.
            val preferenceAdd = CustomPreference(activity).apply {
                key = "PREF_KEY_SECURITY_KEYPAIRS_ADD"
                // New keypairs are created in a new fragment and therefore have children
                setHasChildren(true)
                setTitle(R.string.security_keypairs_add)
                setOnClickListener {
                    try {
                        val args = Bundle()
                        args.putInt(ExpertSettingsSecurityKeyPairEditFragment.FRAGMENT_MODE, ExpertSettingsSecurityKeyPairEditFragment.MODE_CREATE)
                        (activity as SettingsActivity).pushPreferenceFragmentWithClassname(
                                ExpertSettingsSecurityKeyPairEditFragment::class.java.name, args)
                    } catch (e: NullPointerException) {
                        Logger.getLogger(ExpertSettingsFragment.TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Cannot open fragment ExpertSettingsSecurityKeyPairEditFragment: "))
                    }
                }
            }
            screen.addPreference(preferenceAdd)
        }
    }

    /**
     * Shared by onResume and backStackChanged: it sets the action bar title, then rebuilds the
     * rows and calls populateSettings inside a uiScope coroutine, which is skipped if root is
     * null.
     */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.security_keypairs), true, false)
        uiScope.launch {
            root?.let { screen ->
                addEntries(screen)
                populateSettings()
            }
        }
        updateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // Only the top fragment refreshes, for example after the editor is popped, so a created or
        // edited keypair shows up.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    /**
     * True while at least one keypair is stored; the delete listener reads it to decide whether to
     * leave edit mode.
     */
    override val hasEditableContent: Boolean
        get() = AppPreferences.keypairs.size > 0

    override fun onResume() {
        super.onResume()
        callOnResume()
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        PhotoSyncPrefs.save()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        updateSettings()
    }

    protected fun updateSettings() {

    }

    // Deletes the keypair, leaves edit mode when none are left and rebuilds the list
    class DeleteKeypairClickListener(private val keypair: Keypair,
                                     private val fragment: ExpertSettingsSecurityKeyPairsFragment,
                                     private val attachedActivity: FragmentActivity
    ) : View.OnClickListener {

        /**
         * The keypair is deleted first so hasEditableContent sees the new count. Removing the last
         * keypair turns edit mode off and slides the edit toolbar out before the list is rebuilt.
         */
        override fun onClick(view : View) {
            keypair.delete()

            if (!fragment.hasEditableContent) {
                (attachedActivity as SettingsActivity).editMode = false
                (fragment.requireActivity() as SettingsActivity).slideOutEditToolbar()
            }

            fragment.uiScope.launch {
                fragment.root?.let {
                    fragment.addEntries(it)
                }
            }
        }

    }

    companion object {

        val TAG = "ExpertSettingsSecurityKeyPairsFragment"
    }

}
