/*
 * Lets the user set a caption for each file queued for transfer and pick a target album, then
 * confirm. When the view is created, it reads launch flags from the host activity's intent and
 * chooses a service configuration. It then fills the caption list in step with either the app's
 * download objects (cross transfer) or its local transfer objects. Whenever the fragment resumes
 * or comes back to the top of the back stack, it rebuilds the preference screen with one editable
 * row per item, and each row writes edits back into the caption list by index. The done button
 * stores a copy of the captions in the app, then either sends a broadcast or reports a result, and
 * finishes the activity.
 */
package com.elsavo.photosync.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.res.ResourcesCompat
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.settings.views.CustomEditCaptionPreference
import com.elsavo.photosync.settings.views.CustomPreference
import com.elsavo.photosync.settings.views.CustomPreferenceCategory
import java.util.ArrayList
import kotlinx.coroutines.launch

/**
 * With the base hooks, checkTargetAlbum reports success but getTargetAlbumName returns an empty
 * string, so setStartButtonState enables the command button while updateSettings disables it;
 * whichever runs last decides its state.
 */
open class CaptionChangeFragment : PhotoSyncPreferenceFragment() {

    companion object {
        const val PARAM_ALBUMBROWSER_FRAGMENT = "albumbrowser_fragment"
        const val PARAM_DEFAULT_ALBUM_NAME = "default_album_name"
        const val PARAM_DEFAULT_ALBUM_PATH = "default_album_path"

        @get:JvmName("getTAG")
        val TAG = "CaptionChangeFragment"
        private const val ACTIVITY_RESULT_SELECT_BEFORE_TRANSFER = 4501
    }

    /**
     * Set in onViewCreated; while it is null, the gallery browser result callback ignores the
     * result entirely.
     */
    protected var config: ServiceConfiguration? = null

    /**
     * These flags come from intent extras in onViewCreated and stay false if the fragment has no
     * activity or the activity has no intent.
     */
    protected var isCrossTransfer = false
    protected var isStartedForResult = false
    protected var sendToUnconfiguredService = false
    protected var showIcon = true

    protected var albumTitle: TextView? = null
    protected var selectButton: Button? = null
    protected var cancelButton: Button? = null

    /**
     * Only one of items or remoteitems is filled, depending on isCrossTransfer, and captions[i]
     * belongs to entry i of that list, so the two must stay the same length.
     */
    protected val items =  ArrayList<MediaFile>()
    protected val remoteitems = ArrayList<RemoteFile>()
    protected val captions = ArrayList<String>()

    /**
     * The lists are still empty at this point because onViewCreated fills them, so the caption
     * rows only appear once onResume rebuilds the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPreferenceScreen(createPreferenceHierarchy())
        setHasOptionsMenu(true)
    }

    /**
     * Creates the root screen only once and hands back the existing one on later calls; it returns
     * null if the fragment is not yet attached to an activity.
     */
    protected fun createPreferenceHierarchy(): PreferenceScreen? {
        if(root == null) {
            activity?.let { act ->
                root = preferenceManager.createPreferenceScreen(act)
                root?.let { addEntries(it) }
            }
        }
        return root
    }

    open fun getTargetAlbumName(): String {
        return ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { act ->
            act.intent?.let { it ->
                config = if(it.getBooleanExtra("isTransfer", false)) {
                    PhotoSyncApp.getActiveServiceConfiguration()
                } else {
                    PhotoSyncApp.getSettingsServiceConfiguration()
                }
                isCrossTransfer = it.getBooleanExtra("isCrossTransfer", false)
                isStartedForResult = it.getBooleanExtra("isStartedForResult", false)
                sendToUnconfiguredService = it.getBooleanExtra("sendToUnconfiguredService", false)
            }
        }

        // Clearing before refilling keeps entries from doubling when the view is created again.
        remoteitems.clear()
        items.clear()
        captions.clear()
        if(isCrossTransfer) {
            for (downloadObject in PhotoSyncApp.getDownloadObjects()) {
                remoteitems.add(downloadObject)
                captions.add(downloadObject.filename)
            }
        } else {
            for (transferObject in PhotoSyncApp.getTransferObjects()) {
                // Transfer objects that give no MediaFile get neither a row nor a caption, so
                // indices in items and captions stay aligned.
                val item = MediaFile.mediaFileWithIdOrUri(transferObject)
                if(item != null) {
                    items.add(item)
                    val displayName = item.displayName
                    if(displayName != null) {
                        captions.add(displayName)
                    } else {
                        // A missing display name still gets an empty caption slot so the next
                        // item's index lines up.
                        captions.add("")
                    }
                }
            }
        }

        setStartButtonState()
    }

    protected open fun pageTitle(): String {
        return resourceTranslation( com.elsavo.photosync.R.string.caption_change_title)
    }

    /**
     * Runs from both onResume and backStackChanged: sets the action bar, rebuilds the rows from
     * the current lists, then refreshes the album summary and the command button.
     */
    private fun callOnResume() {
        setActionBar(pageTitle(), true, false, false)

        root?.let {
            addEntries(it)
        }
        updateSettings()
    }

    override fun backStackChanged() {
        super.backStackChanged()
        // Only the top fragment refreshes, so coming back from a pushed fragment picks up a newly
        // chosen album.
        if(onTopOfStack) {
            callOnResume()
        }
    }

    override fun onResume() {
        super.onResume()
        callOnResume()
    }

    override fun onPause() {
        super.onPause()
    }

    protected open fun targetAlbumTitle(): String {
        return resourceTranslation(com.elsavo.photosync.R.string.target_album)
    }

    /**
     * removeAll first means repeated calls replace the rows instead of adding to them. The
     * "target-album" key is what updateSettings looks up. For example, three local items give the
     * keys mediafile-0, mediafile-1 and mediafile-2.
     */
    override fun addEntries(screen: PreferenceScreen) {

        screen.removeAll()

        activity?.let { act ->
            val category = CustomPreferenceCategory(act)
            category.setTitle(com.elsavo.photosync.R.string.target_album)
            screen.addPreference(category)

            val targetAlbum = CustomPreference(act)
            targetAlbum.title = targetAlbumTitle()
            targetAlbum.hasChildren = true
            targetAlbum.key = "target-album"
            targetAlbum.summary = getTargetAlbumName()
            targetAlbum.onClickListener = object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    startGalleryBrowser()
                }
            }
            screen.addPreference(targetAlbum)

            val category2 = CustomPreferenceCategory(act)
            category2.setTitle(com.elsavo.photosync.R.string.captions)
            screen.addPreference(category2)

            if(isCrossTransfer) {
                for ((i, remoteItem) in remoteitems.withIndex()) {
                    val remoteitem = CustomEditCaptionPreference(act)
                    remoteitem.remoteFile = remoteItem
                    // captionIndex ties the row to its slot in captions; because each rebuild
                    // seeds the row from captions[i], edits survive the screen being rebuilt.
                    remoteitem.captionIndex = i
                    remoteitem.caption = captions[i]
                    remoteitem.setHasChildren(false)
                    remoteitem.key = "remoteFile-$i"
                    remoteitem.icon = ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme( com.elsavo.photosync.R.drawable.album_list_light, com.elsavo.photosync.R.drawable.album_list_dark), null)
                    remoteitem.textChangeListener = object : TextWatcher {
                        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                            // do nothing
                        }

                        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                            // do nothing
                        }

                        override fun afterTextChanged(p0: Editable?) {
                            // Only the final text is stored; the other two watcher callbacks are
                            // left empty.
                            captions[remoteitem.captionIndex] = p0.toString()
                        }
                    }
                    remoteitem.onClickListener = object: View.OnClickListener {
                        override fun onClick(p0: View?) {
                            val editText = remoteitem.captionText
                            if(editText != null) {
                                try {
                                    // Selecting the whole caption lets typing replace it; an
                                    // out-of-range selection is caught and the row still takes
                                    // focus.
                                    editText.setSelection(0, editText.length())
                                } catch (iobe: IndexOutOfBoundsException) {
                                    // no fix, just don't crash
                                }
                                editText.requestFocus()
                                showSoftKeyboard(editText)
                            }
                        }
                    }
                    screen.addPreference(remoteitem)
                }
            } else {
                for ((i, item ) in items.withIndex()) {
                    val localitem = CustomEditCaptionPreference(act)
                    localitem.mediaFile = item
                    localitem.captionIndex = i
                    localitem.caption = captions[i]
                    localitem.setHasChildren(false)
                    localitem.key = "mediafile-$i"
                    localitem.icon = ResourcesCompat.getDrawable(resources, PhotoSyncApp.getResourceForTheme( com.elsavo.photosync.R.drawable.album_list_light, com.elsavo.photosync.R.drawable.album_list_dark), null)
                    localitem.textChangeListener = object : TextWatcher {
                        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                            // do nothing
                        }

                        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                            // do nothing
                        }

                        override fun afterTextChanged(p0: Editable?) {
                            // Same write-back as the remote rows, keyed by the local row's index.
                            captions[localitem.captionIndex] = p0.toString()
                        }
                    }
                    localitem.onClickListener = object: View.OnClickListener {
                        override fun onClick(p0: View?) {
                            val editText = localitem.captionText
                            if(editText != null) {
                                try {
                                    // Same select-all-then-focus behaviour as the remote rows.
                                    editText.setSelection(0, editText.length())
                                } catch (iobe: IndexOutOfBoundsException) {
                                    // no fix, just don't crash
                                }
                                editText.requestFocus()
                                showSoftKeyboard(editText)
                            }
                        }
                    }
                    screen.addPreference(localitem)
                }
            }
        }
    }

    protected open fun initClientConnection() {
    }

    /**
     * A non-empty album name enables the command button and an empty one disables it.
     */
    protected fun updateSettings() {
        // set text on preferences
        val targetAlbum:Preference? = findPreference<Preference>("target-album")
        targetAlbum?.summary = getTargetAlbumName()
        if(getTargetAlbumName().isNotEmpty()) {
            enableCommandButton()
        } else {
            disableCommandButton()
        }
    }

    override fun addCustomButton() {
        addStartButton()
    }

    protected fun addStartButton() {
        val commandButtonTitle = resources.getString(com.elsavo.photosync.R.string.done)
        // The done button passes a null view, which onOKButtonClick does not use.
        addCommandButtonWithTitle(commandButtonTitle) {onOKButtonClick(null) }
        showCommandButton()
        setStartButtonState()
    }

    /**
     * Whichever listener method the override calls, and on whatever thread, the button change is
     * launched through uiScope.
     */
    protected fun setStartButtonState() {
        checkTargetAlbum(object : CheckTargetAlbumListener {
            override fun onCheckTargetAlbumSuccess() {
                uiScope.launch {
                    enableCommandButton()
                }
            }

            override fun onCheckTArgetAlbumFailure() {
                uiScope.launch {
                    disableCommandButton()
                }
            }

        })
    }

    /**
     * The default reports success at once; overrides may check the album and call either listener
     * method.
     */
    open fun checkTargetAlbum(listener: CheckTargetAlbumListener?) {
        listener?.onCheckTargetAlbumSuccess()
    }

    /**
     * Subclasses report the album check through this interface; the failure method keeps its
     * spelling, and implementers must match it.
     */
    interface CheckTargetAlbumListener {
        fun onCheckTargetAlbumSuccess()
        fun onCheckTArgetAlbumFailure()
    }

    fun addNewFolderDialog() {
    }

    protected fun onGallerySelected(index: Int) {
    }

    /**
     * The captions are copied, so later edits in this screen do not change what the app stored.
     * The broadcast goes out only when a transfer configuration exists and its target folder is
     * not empty; otherwise the activity just closes. A launch started for result sets RESULT_OK
     * instead of broadcasting. Every path finishes the activity.
     */
    protected open fun onOKButtonClick(view: View?) {
        PhotoSyncApp.setCaptions(ArrayList(captions))
        if(!isStartedForResult) {
            if(isCrossTransfer) {
                val transferConfig = PhotoSyncApp.getTransferServiceConfiguration(isCrossTransfer)
                // check that at least the target service is correctly configured
                if(transferConfig != null && transferConfig.targetFolder.isNotEmpty()) {
                    // Cross transfers and local sends use different broadcast actions.
                    val sendBroadCastIntent = Intent("com.elsavo.photosync.webservice-cross")
                    PhotoSyncApp.appContext.sendBroadcast(sendBroadCastIntent)
                }
            } else {
                val transferConfig = PhotoSyncApp.getTransferServiceConfiguration(isCrossTransfer)
                // check that at least the target service is correctly configured
                if (transferConfig != null && transferConfig.targetFolder.isNotEmpty()) {
                    val sendBroadCastIntent = Intent("com.elsavo.photosync.webservice-send")
                    PhotoSyncApp.appContext.sendBroadcast(sendBroadCastIntent)
                }
            }
        } else {
            this.activity?.setResult(Activity.RESULT_OK)
        }
        this.activity?.supportFinishAfterTransition()
    }

    protected fun onCancelButtonClick(view: View?) {

    }

    /**
     * Registered as a property initializer, so the launcher exists before the fragment is created,
     * which registerForActivityResult requires. On RESULT_OK it reads the album name again and
     * updates the button from it; other result codes change nothing.
     */
    val startGalleryBrowserContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            config?.let {
                val resultCode = result.resultCode
                if (resultCode == Activity.RESULT_OK) {
                    // album was selected
                    albumTitle?.text = getTargetAlbumName()
                    if(getTargetAlbumName().isNotEmpty()) {
                        enableCommandButton()
                    } else {
                        disableCommandButton()
                    }
                }
            }
        }
    /**
     * Does nothing while the fragment is detached. The "gallery" extra is set to "1" only for
     * services that are not folder based. If there is no transfer service, only isStartedForResult
     * is sent.
     */
    fun startGalleryBrowser() {
        if(activity != null) {
            val extras = Bundle()

            val googlePhotosService = PhotoSyncApp.getTransferService(isCrossTransfer)
            googlePhotosService?.let {
                if(isCrossTransfer) {
                    extras.putString("fragment", it.remoteFolderBrowserFragment)
                    if (!it.isFolderBased) {
                        extras.putString("gallery", "1")
                    }
                    extras.putBoolean("isCrossTransfer", true)
                } else {
                    extras.putString("fragment", it.remoteFolderBrowserFragment)
                    if (!it.isFolderBased) {
                        extras.putString("gallery", "1")
                    }
                    extras.putBoolean("isTransfer", true)
                }
            }

            // Always set, so the browser returns a result to startGalleryBrowserContract.
            extras.putBoolean("isStartedForResult", true)

            activity?.startTabletAwareActivity(FolderBrowserActivity::class.java, startGalleryBrowserContract, extras)
        }
    }
}
