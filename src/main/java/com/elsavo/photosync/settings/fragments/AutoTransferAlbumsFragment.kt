/*
 * Lets the user choose whether auto-transfer takes photos from all albums or only from chosen
 * media buckets. The album choice is loaded from PhotoSyncPrefs when the fragment is built, and
 * stale bucket identifiers are pruned at that point. addEntries rebuilds the whole preference
 * screen from that object, and each row tap edits the object and then calls addEntries again. Two
 * ways out of the screen exist: the back key handler and onFragmentClose. Both refuse to leave
 * while "selected" mode has no albums, and show an error dialog instead; otherwise they write the
 * choice's string form into the current auto-transfer setting.
 */
package com.elsavo.photosync.settings.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.logInfo
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.CustomSettingsActivity
import com.elsavo.photosync.fragments.PhotoSyncPreferenceFragment
import com.elsavo.photosync.listeners.FragmentCloseListener
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.data.AutotransferAlbum
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

class AutoTransferAlbumsFragment : PhotoSyncPreferenceFragment(), FragmentCloseListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Album choice being edited. Click handlers change it, and it is written out only when the
     * user leaves the screen.
     */
    var autotransferAlbumInfo: AutotransferAlbum
    /**
     * Set in onCreate, so it must not be used before onCreate has run.
     */
    lateinit var noAlbumSelectionErrorResultContract: ActivityResultLauncher<Intent>

    init {
        autotransferAlbumInfo = PhotoSyncPrefs.autotransferDefaultAlbuminfo
        // Drop identifiers whose media bucket no longer exists
        var needToSave = false
        // albumIdentifiers is a CopyOnWriteArrayList, so this loop walks a snapshot. Toggling
        // entries inside the loop therefore cannot throw ConcurrentModificationException.
        for (albumIdentifier: String in autotransferAlbumInfo.albumIdentifiers) {
            if (AutotransferAlbum.mediaBucketForAutotransferAlbumIdentifier(albumIdentifier) == null) {
                autotransferAlbumInfo.toggleIdentifier(albumIdentifier)
                Logger.getLogger(TAG).debug(logInfo("Did not find media bucket for ID "+albumIdentifier+". Removed bucket from autotransfer album list"))
                needToSave = true
            }
        }
        // Writes to preferences only when at least one identifier was pruned.
        if (needToSave) {
            PhotoSyncPrefs.saveAutotransferDefaultAlbum(autotransferAlbumInfo)
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setPreferenceScreen(createPreferenceHierarchy())
        // Registering here satisfies the rule that activity-result launchers are registered before
        // the fragment starts.
        noAlbumSelectionErrorResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // The dialog result is not acted upon
            result.resultCode
        }
    }

    /**
     * Builds "<setting id>_<s>". For example, setting id 3 and "all" give "3_all". With no current
     * setting, the id is null and the result is "null_all".
     */
    private fun customizeKey(s: String) : String {
        return String.format("%1\$d_%2\$s", PhotoSyncApp.getCurrentAutotransferSetting()?.id, s)
    }

    /**
     * Returns null when no activity is attached. The host activity must be a
     * CustomSettingsActivity, because of the cast below.
     */
    private fun createPreferenceHierarchy(): PreferenceScreen? {
        activity?.let {
            root = preferenceManager.createPreferenceScreen(it)

            (it as CustomSettingsActivity).setFragmentCloseListener(this)

            addEntries()
        }
        return root
    }

    /**
     * Clears the screen and rebuilds it from autotransferAlbumInfo. It adds a category and the two
     * mode rows, plus a subcategory with one row per media bucket in selected mode. For example,
     * selected mode with 4 buckets yields 8 preferences.
     */
    public fun addEntries() {
        activity?.let {
            root?.let { rootScreen ->
                rootScreen.removeAll()

                val category = CustomPreferenceCategory(it)
                category.setTitle(R.string.album_selection)
                rootScreen.addPreference(category)

                // The keys "all" and "selected" are what the row's click handler checks to pick
                // the album type.
                addSelectionToAlbumsScreen(rootScreen, "all", resources.getString(R.string.all), (autotransferAlbumInfo.autotransferAlbumType == AutotransferAlbum.ALBUM_TYPE_ALL))

                addSelectionToAlbumsScreen(rootScreen, "selected", resources.getString(R.string.selected_albums), (autotransferAlbumInfo.autotransferAlbumType == AutotransferAlbum.ALBUM_TYPE_SELECTED))

                if (autotransferAlbumInfo.autotransferAlbumType == AutotransferAlbum.ALBUM_TYPE_SELECTED) {
                    val subcategory = CustomPreferenceCategory(it)
                    subcategory.setTitle(R.string.selected_albums)
                    rootScreen.addPreference(subcategory)

                    // Lists every bucket in the media store, not just the chosen ones; a bucket's
                    // icon shows whether it is chosen.
                    VisualMediaStore.getAllMediaBuckets().forEach { mb ->
                        addPreferenceToAlbumsScreen(rootScreen, mb, autotransferAlbumInfo.albumIdentifiers)
                    }
                }
            }
        }
    }

    /**
     * Shows a mode row with a tinted visibility icon when selected, and the null-visibility icon
     * otherwise.
     */
    private fun addSelectionToAlbumsScreen(screen: PreferenceScreen, key: String, text: String, selected: Boolean) {
        activity?.let { parentContext ->
            val pref = CustomPreference(parentContext, 1)
            pref.key = key
            pref.title = text

            if (!selected) {
                pref.setIcon(R.drawable.item_visible_null)
            } else {
                pref.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.item_visible_light, R.drawable.item_visible_dark))
                pref.icon?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(PhotoSyncApp.getAppContext(), PhotoSyncApp.getResourceForTheme(R.color.TBVisibilityIconColorLight, R.color.TBVisibilityIconColorDark)), PorterDuff.Mode.SRC_ATOP)
            }

            pref.setOnClickListener {
                // Any key other than "all" switches to selected mode.
                if (pref.key == "all") {
                    autotransferAlbumInfo.autotransferAlbumType = AutotransferAlbum.ALBUM_TYPE_ALL
                } else {
                    autotransferAlbumInfo.autotransferAlbumType = AutotransferAlbum.ALBUM_TYPE_SELECTED
                }
                // Rebuilding redraws every icon, so the newly chosen mode and the bucket list
                // follow the change.
                uiScope.launch {
                    addEntries()
                }
            }

            screen.addPreference(pref)
        }
    }

    private fun addPreferenceToAlbumsScreen(screen: PreferenceScreen, mediaBucket: MediaBucket, albumIdentifiers: CopyOnWriteArrayList<String>) {
        activity?.let { parentContext ->
            val pref = CustomPreference(parentContext, 1)

            // The key uses the same identifier form stored in albumIdentifiers. This lets the
            // click handler toggle pref.key directly and keeps the contains check below
            // consistent.
            pref.key = AutotransferAlbum.identifierFromMediaBucket(mediaBucket)
            pref.title = mediaBucket.displayName
            pref.summary = mediaBucket.bucketPath

            if (!albumIdentifiers.contains(AutotransferAlbum.identifierFromMediaBucket(mediaBucket))) {
                pref.setIcon(R.drawable.item_visible_null)
            } else {
                pref.setIcon(PhotoSyncApp.getResourceForTheme(R.drawable.item_visible_light, R.drawable.item_visible_dark))
                pref.icon?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(PhotoSyncApp.getAppContext(), PhotoSyncApp.getResourceForTheme(R.color.TBVisibilityIconColorLight, R.color.TBVisibilityIconColorDark)), PorterDuff.Mode.SRC_ATOP)
            }

            pref.setOnClickListener {
                // A tap adds or removes this bucket from the choice. Nothing is saved until the
                // user leaves.
                autotransferAlbumInfo.toggleIdentifier(pref.key)
                uiScope.launch {
                    addEntries()
                }
            }

            screen.addPreference(pref)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val screen = preferenceScreen
        // Registers this fragment as a listener; onResume registers it again, and onPause
        // unregisters it.
        screen?.let { theScreen ->
            theScreen.sharedPreferences?.let { shared ->
                shared.registerOnSharedPreferenceChangeListener(this)
            }
        }
    }

    /**
     * Sets the action bar and makes the view focusable and focused so it receives key events. It
     * then installs a back key handler that mirrors onFragmentClose's validation.
     */
    private fun callOnResume() {
        setActionBar(resourceTranslation(R.string.autotransfer_from), true, false)

        activity?.let {
            view?.isFocusableInTouchMode = true
            view?.requestFocus()
            view?.setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                    // Acts only on key release, so one back press is handled once.
                    if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                        if (autotransferAlbumInfo.autotransferAlbumType == AutotransferAlbum.ALBUM_TYPE_SELECTED && autotransferAlbumInfo.albumIdentifiers.size == 0) {
                            val bundle = Bundle()
                            bundle.putString("ttitle", resourceTranslation(R.string.error))
                            bundle.putString("tmessage", resourceTranslation(R.string.error_no_album_selection))
                            bundle.putString("tpositive", resourceTranslation(R.string.cancel))
                            bundle.putInt("dialogtype", 2)
                            activity?.let { it.startAlertDialogFor(this@AutoTransferAlbumsFragment.noAlbumSelectionErrorResultContract, bundle) }
                            // Consuming the event keeps the user on this screen until at least one
                            // album is chosen.
                            return true
                        }
                        // Stores the choice in the setting but does not call save(). The listener
                        // is then cleared, and returning false lets back navigation proceed.
                        PhotoSyncApp.getCurrentAutotransferSetting()?.defaultAlbum = autotransferAlbumInfo.toString()
                        (it as CustomSettingsActivity).setFragmentCloseListener(null)
                    }
                    return false
                }
            })
        }
    }

    override fun backStackChanged() {
        super.backStackChanged()

        // Only the fragment currently on top reinstalls its action bar and key handler. This stops
        // a covered fragment from taking back key events.
        if (onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()

        val screen = preferenceScreen
        screen?.let { theScreen ->
            theScreen.sharedPreferences?.let { shared ->
                shared.registerOnSharedPreferenceChangeListener(this)
            }
        }

        callOnResume()
    }

    override fun onPause() {
        super.onPause()

        val screen = preferenceScreen
        screen?.let { theScreen ->
            theScreen.sharedPreferences?.let { shared ->
                shared.unregisterOnSharedPreferenceChangeListener(this)
            }
        }

        // Persists app preferences each time the fragment pauses.
        PhotoSyncPrefs.save()
    }

    /**
     * The return value tells the activity whether closing may go ahead. False blocks it while
     * selected mode has an empty album list.
     */
    override fun onFragmentClose(): Boolean {
        if (autotransferAlbumInfo.autotransferAlbumType == AutotransferAlbum.ALBUM_TYPE_SELECTED && autotransferAlbumInfo.albumIdentifiers.size == 0) {
            activity?.let {
                val bundle = Bundle()
                bundle.putString("ttitle", resourceTranslation(R.string.error))
                bundle.putString("tmessage", resourceTranslation(R.string.error_no_album_selection))
                bundle.putString("tpositive", resourceTranslation(R.string.cancel))
                bundle.putInt("dialogtype", 2)
                activity?.let { it.startAlertDialogFor(this@AutoTransferAlbumsFragment.noAlbumSelectionErrorResultContract, bundle) }
            }
            return false
        }

        activity?.let {
            // The choice is stored as its string form and then saved with the setting, unlike the
            // back key path.
            PhotoSyncApp.getCurrentAutotransferSetting()?.defaultAlbum = autotransferAlbumInfo.toString()
            PhotoSyncApp.getCurrentAutotransferSetting()?.save()
            (it as CustomSettingsActivity).setFragmentCloseListener(null)
        }
        return true
    }

    /**
     * Required by the listener interface; changes are ignored here.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) { }

    companion object {
        private const val TAG = "AutoTransferAlbumsFragment"
    }
}
