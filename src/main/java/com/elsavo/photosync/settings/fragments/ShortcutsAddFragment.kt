/*
 * Builds a two-entry settings screen for adding a shortcut record: one entry for a quick-transfer
 * shortcut (type 0) and one for a receive shortcut (type 1). The existing shortcuts of each type
 * are loaded once, when the fragment object is constructed, and both the enabled state of each
 * entry and its click guard are decided from those two lists. A click stores a new Shortcut, sends
 * the update-shortcuts broadcast and leaves through the hosting CustomSettingsActivity.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.data.Shortcut
import com.elsavo.photosync.data.Shortcut_
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.views.CustomPreference

class ShortcutsAddFragment : PhotoSyncPreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        val TAG = ShortcutsAddFragment::class.java.simpleName
    }

    /**
     * Both lists are read in field initializers, so they reflect the store at construction and are
     * not re-queried when the screen is shown again; each is sorted by order.
     */
    private val quicktransferShortcuts = AppPreferences.getShortcutBox().query().order(Shortcut_.order).equal(Shortcut_.type, 0L).build().find()
    private val receiveShortcuts = AppPreferences.getShortcutBox().query().order(Shortcut_.order).equal(Shortcut_.type, 1L).build().find()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        preferenceScreen = createPreferenceHierarchy()
    }

    private fun createPreferenceHierarchy(): PreferenceScreen? {
        // Returns null while the fragment has no activity, leaving the preference screen unset.
        val activity = this.activity ?: return null

        root = preferenceManager.createPreferenceScreen(activity)
        root?.let { root ->
            root.removeAll()

            val shortcutQuickTransfer = CustomPreference(activity)
            shortcutQuickTransfer.setTitle(R.string.quick_transfer)
            shortcutQuickTransfer.setHasChildren(true)

            // Quick transfer is greyed out once one quick-transfer shortcut exists or more than
            // three receive shortcuts do; for example 0 quick-transfer and 4 receive gives false
            // || true, so it is disabled.
            if (quicktransferShortcuts.size == 1 || receiveShortcuts.size > 3) {
                shortcutQuickTransfer.isEnabled = false
            } else {
                shortcutQuickTransfer.isEnabled = true
            }

            shortcutQuickTransfer.setOnClickListener {
                // Adds a quick-transfer shortcut only when none exists, so this handler never
                // creates a second one.
                if (quicktransferShortcuts.size == 0) {
                    val shortcut = Shortcut(0)
                    // The new shortcut is placed after all stored shortcuts of either type: with 3
                    // stored, its order becomes 3.
                    shortcut.order = AppPreferences.shortcuts().size.toLong()
                    shortcut.type = 0L

                    // Service and configuration ids are copied only when a quick-transfer service
                    // is set; otherwise, or when no configuration is returned, those fields keep
                    // the values Shortcut(0) gave them.
                    if (PhotoSyncPrefs.hasQuickTransfer()) {
                        val quickTransferService = PhotoSyncPrefs.getQuickTransferService()
                        if (quickTransferService != null) {
                            shortcut.serviceIdentifier = quickTransferService.id

                            val quickTransferServiceConfig = PhotoSyncPrefs.getQuickTransferServiceConfiguration()

                            if (quickTransferServiceConfig != null) {
                                shortcut.serviceConfigurationIdentifier = quickTransferServiceConfig.id
                            }
                        }
                    }

                    AppPreferences.getShortcutBox().put(shortcut)
                    // Sent after put, so receivers that read the box find the new shortcut.
                    val updateIntent = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
                    PhotoSyncApp.getAppContext().sendBroadcast(updateIntent)

                    (activity as CustomSettingsActivity).popOrClose()
                }

            }
            root.addPreference(shortcutQuickTransfer)

            val shortcutReceive = CustomPreference(activity)
            shortcutReceive.setTitle(R.string.add_app_shortcut_receive)
            shortcutReceive.setHasChildren(true)

            // Disabled once both types together exceed three, for example 1 quick-transfer plus 3
            // receive gives 4 > 3.
            if (quicktransferShortcuts.size + receiveShortcuts.size > 3) {
                shortcutReceive.isEnabled = false
            } else {
                shortcutReceive.isEnabled = true
            }

            shortcutReceive.setOnClickListener {
                // The guard checks only the receive count; the new receive shortcut is stored
                // without any service or configuration ids.
                if (receiveShortcuts.size < 4) {
                    val shortcut = Shortcut(0)
                    shortcut.order = AppPreferences.shortcuts().size.toLong()
                    shortcut.type = 1L
                    AppPreferences.getShortcutBox().put(shortcut)
                    val updateIntent = Intent("com.elsavo.photosync.updateshortcuts-broadcast")
                    PhotoSyncApp.getAppContext().sendBroadcast(updateIntent)
                    (activity as CustomSettingsActivity).popOrClose()

                }
            }
            root.addPreference(shortcutReceive)

            return root
        }

        return null
    }


    override fun onResume() {
        super.onResume()
        setActionBar(resourceTranslation(R.string.add_app_shortcut), true, false)
        // Registered on every resume and removed in onPause; onViewCreated registers it as well.
        this.preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        this.preferenceScreen?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // UNUSED
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.preferenceScreen?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }
}
