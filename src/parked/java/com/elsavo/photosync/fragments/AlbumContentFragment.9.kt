package com.elsavo.photosync.fragments

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startFloatingActivityFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import org.apache.log4j.Logger
import java.util.Observer

class AlbumContentFragment : AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {

    private var adapter: AlbumContentAdapter? = null

    private var recyclerView: RecyclerView? = null

    var deletePositionStart = 0
    var delete_singleitem = false
    var syncButton: ImageButton? = null
    var delete_singleitemid: String? = null
    /**
     * Clears the trashing flag on any outcome, confirmed or cancelled, because the result code is
     * never read. Without this, every later deleteMediaObjects call would return early.
     */
    val trashMediaContract: ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result: ActivityResult ->
        PhotoSyncApp.setTrashingIsActive(false)
    }

    protected fun checkReminders(activity: FragmentActivity?) {
        val starts = PhotoSyncPrefs.getStartCounter()
        // Shows the upgrade dialog on every 15th start, at most once per counter value. For
        // example, at starts = 30 with checked_adfree = 30 the dialog is skipped. At starts = 45
        // it is shown again.
        if (PhotoSyncPrefs.hasAdvertising() == true && starts % 15 == 0 && PhotoSyncPrefs.getIntPreference("checked_adfree", 1) != starts) {
            val bundle = Bundle()
            bundle.putString("ttitle", R.string.ad_upgrade.resourceTranslation())
            val msg = String.format(R.string.ad_upgrade_desc.resourceTranslation(), PhotoSyncPrefs.appName())
            bundle.putString("tmessage", msg)
            bundle.putString("tpositive", R.string.yes.resourceTranslation())
            bundle.putString("tnegative", R.string.not_yet.resourceTranslation())
            bundle.putInt("dialogtype", 0)
            activity?.startAlertDialogFor(getAdUpgradeResultContract(), bundle)
            // Recorded right after the dialog is launched, so the same start count never prompts
            // twice, whatever the user answers.
            PhotoSyncPrefs.setIntPreference("checked_adfree", starts)
        }
    }

    fun deleteSingleObjectCompleted(mediaFile: MediaFile)
    {
       adapter?.let { adapter ->
            if (mediaFile.isSelected) {
                mediaFile.setSelected(false)
            }
            // The adapter reports the position the file was removed from. It is kept for the
            // refresh that follows.
            deletePositionStart = adapter.removeMediaFile(mediaFile)
            delete_singleitem = false
            // Reset to an empty string rather than null.
            delete_singleitemid = ""
            PhotoSyncApp.setSending(false)
            refresh()
        }
    }

    fun deleteMediaObjects(uris: List<Uri>) {
        // Only one system trash/delete request may be open at a time. The flag is cleared by the
        // trashMediaContract callback, so further calls are ignored until the system dialog
        // returns.
        if (PhotoSyncApp.getTrashingIsActive())
        {
            return
        }
        try {
            var intent: PendingIntent? = null
            if (PhotoSyncPrefs.trashDeletedMedia()) {
                // only URIs without direct write permission go into the system request
                intent = MediaStore.createTrashRequest(PhotoSyncApp.getAppContext().contentResolver,
                    uris.filter {
                        try {
                            if (PhotoSyncApp.getAppContext().checkUriPermission(it, Binder.getCallingPid(), Binder.getCallingUid(),  Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                                true
                            } else {
                                false
                            }
                        } catch (e : NullPointerException) {
                            false
                        }
                    },
                    true
                )
            } else {
                // Permanent deletion has no trash flag, unlike the trash request, which passes
                // true.
                intent = MediaStore.createDeleteRequest(PhotoSyncApp.getAppContext().contentResolver,
                    uris.filter {
                        try {
                            if (PhotoSyncApp.getAppContext().checkUriPermission(it, Binder.getCallingPid(), Binder.getCallingUid(),  Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                                true
                            } else {
                                false
                            }
                        } catch (e : NullPointerException) {
                            false
                        }
                    }
                )
            }
            val intentSenderRequest = IntentSenderRequest.Builder(intent!!)
                .build()
            // Set only after the request has been built, so a NullPointerException while building
            // it is logged and leaves the flag false. Otherwise later deletes would stay blocked.
            PhotoSyncApp.setTrashingIsActive(true)
            trashMediaContract.launch(intentSenderRequest)
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Error deleting media objects" + PhotoSyncApp.getExceptionMessage(e, ": "))
        }
    }


    protected fun startMoveProcess(bucket_name: String?, bucket_id: String?)
    {
        val i = Intent("com.elsavo.photosync.move-selected")
        i.putExtra("operation", 100)
        i.putExtra("bucket_name", bucket_name)
        i.putExtra("bucket_id", bucket_id)
        // Sent as an app-wide broadcast. A null bucket name or id is forwarded as is.
        PhotoSyncApp.getAppContext().sendBroadcast(i)
    }

    protected fun openServiceConfiguration(service: PhotoSyncService, intentType:String)
    {
        val activity = activity
        // Does nothing once the fragment is detached from its activity.
        if (activity == null) return
        PhotoSyncApp.setActiveService(service)
        val bundle = Bundle()
        bundle.putLong("CONFIGURE_SERVICE", service.id)
        bundle.putString("open_service_configuration", service.configurationDetailsFragment)
        bundle.putBoolean(intentType, true)
        // intentType picks which result contract clears which service slot when settings return
        // without data. Unknown values fall back to the sending contract.
        when (intentType)
        {
            "is_sending" -> {
                if (PhotoSyncApp.isTablet() == false) {
                    activity.startActivityFor(SettingsActivity::class.java, startSettingsConfigurationContract, bundle)
                } else {
                    activity.startFloatingActivityFor(SettingsActivity::class.java, startSettingsConfigurationContract, bundle, R.anim.fade_in, R.anim.fade_out)
                }
            }
            "is_receiving" -> {
                if (PhotoSyncApp.isTablet() == false) {
                    activity.startActivityFor(SettingsActivity::class.java, startReceivingSettingsConfigurationContract, bundle)
                } else {
                    activity.startFloatingActivityFor(SettingsActivity::class.java, startReceivingSettingsConfigurationContract, bundle, R.anim.fade_in, R.anim.fade_out)
                }
            }
            "is_cross_sending" -> {
                if (PhotoSyncApp.isTablet() == false) {
                    activity.startActivityFor(SettingsActivity::class.java, startCrossTransferSettingsConfigurationContract, bundle)
                } else {
                    activity.startFloatingActivityFor(SettingsActivity::class.java, startCrossTransferSettingsConfigurationContract, bundle, R.anim.fade_in, R.anim.fade_out)
                }
            }
            else -> {
                if (PhotoSyncApp.isTablet() == false) {
                    activity.startActivityFor(SettingsActivity::class.java, startSettingsConfigurationContract, bundle)
                } else {
                    activity.startFloatingActivityFor(SettingsActivity::class.java, startSettingsConfigurationContract, bundle, R.anim.fade_in, R.anim.fade_out)
                }
            }
        }
    }

    protected fun openPreferences(bundle: Bundle) {
        val activity = activity
        if (activity == null) return
        if (PhotoSyncApp.isTablet() == false) {
            activity.startActivityFor(SettingsActivity::class.java, startSettingsContract, bundle)
        } else {
            // The floating variant is started without a result contract, so on tablets
            // startSettingsContract never sees PAUSE_AUTOTRANSFER_TIMER.
            activity.startFloatingActivityFor(SettingsActivity::class.java, bundle, R.anim.fade_in, R.anim.fade_out)
        }
    }

    protected fun openPreferences(service: PhotoSyncService, intentType:String?)
    {
        val activity = activity
        if (activity == null) return
        val bundle = Bundle()
        bundle.putLong("CONFIGURE_SERVICE", service.id)
        // A null intentType is passed straight to putBoolean as the key.
        bundle.putBoolean(intentType, true)
        if (PhotoSyncApp.isTablet() == false) {
            activity.startActivityFor(SettingsActivity::class.java, startSettingsContract, bundle)
        } else {
            activity.startFloatingActivityFor(SettingsActivity::class.java, bundle, R.anim.fade_in, R.anim.fade_out)
        }
    }

    protected fun openPreferencesToConfigureShortcut(shortcutId:Long)
    {
        val activity = activity
        if (activity == null) return
        val bundle = Bundle()
        bundle.putLong("shortcut_id", shortcutId)
        if (PhotoSyncApp.isTablet() == false) {
            activity.startActivityFor(SettingsActivity::class.java, startSettingsContract, bundle)
        } else {
            activity.startFloatingActivityFor(SettingsActivity::class.java, bundle, R.anim.fade_in, R.anim.fade_out)
        }
    }

    private fun syncButtonClicked()
    {
        activity?.let { activity ->
            syncButton?.let { v ->
                val location = IntArray(2)
                v.getLocationOnScreen(location)
                var metrics = activity.resources.displayMetrics
                // Passes the bottom edge of the button as y and the distance from the right screen
                // edge to the button centre as x. Example: width 1080, button at x = 980 and 80
                // wide gives 1080 - 980 - 40 = 60.
                PhotoSyncApp.setSyncButtonSizes(location[1] + v.height, metrics.widthPixels - location[0] - v.width / 2)
                showActionMenu()
            }
        }
    }

    private fun setActionMenuButtons() {
        try {
            val activity = activity ?: return
            val inflator = LayoutInflater.from(getContext())
            val actionBarButtons = inflator.inflate(R.layout.toolbar_icons_album_content, null) as LinearLayout
            syncButton = actionBarButtons.findViewById<View>(R.id.sync_button) as ImageButton
            // Theme value 0 selects the dark toolbar colour and sync icon. Any other value selects
            // the light ones.
            if (PhotoSyncApp.getThemeValue() == 0)
            {
                (activity as PhotoSyncMainActivity).toolbar?.setBackgroundResource(R.color.TBPrimaryColorDark)
                syncButton?.setImageResource(R.drawable.toolbar_icon_button_sync_dark)
            } else {
                (activity as PhotoSyncMainActivity).toolbar?.setBackgroundResource(R.color.TBPrimaryColorLight)
                syncButton?.setImageResource(R.drawable.toolbar_icon_button_sync_light)
            }
            syncButton?.setOnClickListener { view ->
                this.activity?.let { activity ->
                    (activity as PhotoSyncMainActivity).closeDrawer()
                }
                syncButtonClicked()
            }
            syncButton?.setOnLongClickListener { view ->
                this.activity?.let { activity ->
                    (activity as PhotoSyncMainActivity).closeDrawer()
                }
                longClickHandler()
                // The long click is reported as not consumed, so the view may also deliver a
                // normal click, and syncButtonClicked, when the press is released.
                false
            }
            syncButton?.visibility = View.VISIBLE

            val overflowImageButton = actionBarButtons.findViewById<AppCompatImageButton>(R.id.overflow_menu_button)
            overflowImageButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBToolbarIconColorLight, R.color.TBToolbarIconColorDark)
            overflowImageButton.setOnClickListener { view ->
                this.activity?.let { activity ->
                    (activity as PhotoSyncMainActivity).showPopupMenu(view)
                }
            }
            (activity as PhotoSyncMainActivity).toolbarCustomView?.removeAllViews()
            val params = ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT or Gravity.CENTER_VERTICAL
            )
            (activity as PhotoSyncMainActivity).toolbarCustomView?.addView(actionBarButtons, params)

            // double tap on the toolbar title scrolls the grid back to the top
            val detector1 = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    // Posted so the scroll runs after the current touch event has been fully
                    // dispatched.
                    Handler(Looper.getMainLooper()).post {
                        recyclerView?.let { rv ->
                            rv.layoutManager?.let { layoutManager ->
                                layoutManager.smoothScrollToPosition(recyclerView, null, 0)
                            }
                        }
                    }
                    return true
                }
            })
            (activity as PhotoSyncMainActivity).toolbarTitleLayout?.setOnTouchListener { view, event ->
                detector1.onTouchEvent(event)
                // The title layout consumes every touch so the detector sees the complete gesture
                // sequence needed to recognise a double tap.
                true
            }
        } catch (e: NullPointerException) { }
    }

    private val startSettingsContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        result.data?.getLongExtra("PAUSE_AUTOTRANSFER_TIMER", -1)?.let {
            if (it >= 0) {
                PhotoSyncApp.pauseAutotransferTimer()
            }
        }
    }
    private val startSettingsConfigurationContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.data == null) PhotoSyncApp.setActiveService(null)
    }
    private val startReceivingSettingsConfigurationContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.data == null) PhotoSyncApp.setReceivingService(null)
    }
    private val startCrossTransferSettingsConfigurationContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.data == null) PhotoSyncApp.setCrossTransferSendingService(null)
    }

    private fun showAutotransferInfo() {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.starting_autotransfer.resourceTranslation())
        bundle.putString("tmessage", R.string.autotransfer_starts_in_x_seconds.resourceTranslation())
        bundle.putString("tpositive", R.string.ok.resourceTranslation())
        bundle.putString("tnegative", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 0)
        bundle.putInt("itimersec", 10)
        activity?.startAlertDialogFor(getAutotransferTimerResultContract(), bundle)
    }

    companion object {
        private val TAG: String = AlbumContentFragment::class.java.name
    }
}
