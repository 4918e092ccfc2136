/*
 * Runs a paged action menu for downloading remote items and, optionally, sending them on to
 * another service. The first page picks which remote items to download (new, selected or all) and
 * stores them in PhotoSyncApp. After that, either the host activity finishes with a result code or
 * the pager is rebuilt with pages of target services and, when needed, pages of service
 * configurations. Picking a target runs validity and trial checks, connectivity checks and
 * configuration lookup, and ends in a broadcast, a settings screen or a caption or folder screen.
 * The activity result launchers must be registered in onCreate, before the trial dialogs that
 * receive them are used.
 */
package com.elsavo.photosync.downloading

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.startFloatingActivityFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.activities.CaptionChangeActivity
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity

import java.util.Locale

import me.relex.circleindicator.CircleIndicator

import org.apache.log4j.Logger

/**
 * Acts as the listener for every page fragment it creates, so all menu taps on those pages come
 * back to the handlers below.
 */
class ActionMenuDownloadPagerFragment : Fragment(), ActionMenuDownloadListener {
    companion object {
        /**
         * Logger name for the log4j error lines written when the host window is gone or no app can
         * open a URL.
         */
        private val TAG: String = "ActionMenuDownloadPagerFragment"
    }

    /**
     * Root view inflated in onCreateView and read in onViewCreated to look up the pager, indicator
     * and separator.
     */
    private var mRoot: View? = null
    private var mPager: ViewPager? = null
    /**
     * One adapter instance is kept for the fragment's life; its page lists are changed in place
     * and it is reassigned to the pager to show them.
     */
    private var mPagerAdapter: ActionMenuDownloadPagerAdapter? = null
    private var mIndicator: CircleIndicator? = null
    /**
     * Hidden, and the indicator padded instead, when the app does not use the floating action
     * menu.
     */
    private var floatingSeparator: View? = null

    /**
     * Starts at 0, becomes 2 after a download pick and 3 when configuration pages are shown; only
     * createDownloadFragment and downloadFragmentCount read it.
     */
    private var viewMode = 0
    /**
     * Filled by startCrossTransfer for the current cross target. The configuration click handlers
     * index into it, and it stays null until then.
     */
    private var configuredConfigurations: List<ServiceConfiguration>? = null

    // Activity Result Contracts
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>
    /**
     * These lateinit launchers are assigned in onCreate; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var trialExpiredContract: ActivityResultLauncher<Intent>
    lateinit var trialResultContract: ActivityResultLauncher<Intent>
    lateinit var canvioResultContract: ActivityResultLauncher<Intent>
    lateinit var startWebserviceResultContract: ActivityResultLauncher<Intent>

    /**
     * Registered from a property initializer, which runs while the fragment is built and so comes
     * before it is created, as registerForActivityResult requires. The empty callback means the
     * launched screen's result is ignored.
     */
    val startCaptionChangeActivityContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    }

    /**
     * Launcher for the folder browser opened by startWebServiceCrossTransfer; its result is
     * ignored.
     */
    val startSelectBeforeTransferContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    }

    /**
     * Launcher for the settings screen opened on phones by the long-click handlers; its result is
     * ignored.
     */
    val startSettingsContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Used to show alert dialogs whose outcome needs no handling.
        emptyResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        }

        // On result code 10, starts a trial for the cross target service's SKU. On success it
        // clears the settings configuration, broadcasts that an unconfigured service should be set
        // up, and closes the host with RESULT_OK.
        startWebserviceResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == 10) {
                PhotoSyncApp.getCrossTargetService()?.let { service ->
                    PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(service),
                            object : TrialActivationListener {
                                override fun onTrialActivationSuccess() {
                                    PhotoSyncApp.setSettingsServiceConfiguration(null)
                                    val unconfiguredService = Intent("com.elsavo.photosync.crosssendunconfiguredservice-broadcast")
                                    PhotoSyncApp.getAppContext().sendBroadcast(unconfiguredService)
                                    try {
                                        // The host's own intent is passed back with RESULT_OK so
                                        // its caller gets the original extras.
                                        requireActivity().setResult(Activity.RESULT_OK, requireActivity().intent)
                                        requireActivity().finish()
                                    } catch (npe: NullPointerException) {
                                        Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Window did no longer exist")
                                    }
                                }

                                override fun onTrialActivationFailure(error: String) {
                                    // The alert is built from a bundle of title, message and
                                    // negative-button strings plus dialog type 2 and a forced
                                    // light theme. It is shown only if the fragment still has an
                                    // activity.
                                    val infoBundle = Bundle()
                                    infoBundle.putString("ttitle", R.string.error.resourceTranslation())
                                    infoBundle.putString("tmessage", R.string.trial_activation_failure.resourceTranslation())
                                    infoBundle.putString("tnegative", R.string.cancel.resourceTranslation())
                                    infoBundle.putInt("dialogtype", 2)
                                    infoBundle.putBoolean("bforcelight", true)
                                    val activity = activity
                                    if (activity != null) {
                                        activity.startAlertDialogFor(emptyResultContract, infoBundle)
                                    }
                                }
                            })
                }
            }
        }

        // On result code 10, opens the store page for the active service's SKU with ACTION_VIEW. A
        // null SKU or URL does nothing, and a missing handler is logged rather than thrown.
        trialExpiredContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == 10) {
                // This launcher reads the active service, while the other trial launchers read the
                // cross target service.
                PhotoSyncApp.getActiveService()?.let { service ->
                    try {
                        PhotoSyncPrefs.getSkuForService(service)?.let { sku ->
                            PhotoSyncPrefs.getStoreURL(sku)?.let { storeurl ->
                                val storeIntent = Intent(Intent.ACTION_VIEW, storeurl)
                                activity?.startActivity(storeIntent)
                            }
                        }
                    } catch (anfe: ActivityNotFoundException) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(anfe, "There is no app installed that is able to handle web URLs: "))
                    }
                }
            }
        }

        // Passed to the trial message in startWebServiceCrossTransfer. A successful activation
        // goes back into startCrossTransfer, which rechecks connectivity and configurations.
        trialResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == 10) {
                PhotoSyncApp.getCrossTargetService()?.let { service ->
                    PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(service),
                            object : TrialActivationListener {
                                override fun onTrialActivationSuccess() {
                                    startCrossTransfer()
                                }

                                override fun onTrialActivationFailure(error: String) {
                                    val infoBundle = Bundle()
                                    infoBundle.putString("ttitle", R.string.error.resourceTranslation())
                                    infoBundle.putString("tmessage", R.string.trial_activation_failure.resourceTranslation())
                                    infoBundle.putString("tnegative", R.string.cancel.resourceTranslation())
                                    infoBundle.putInt("dialogtype", 2)
                                    infoBundle.putBoolean("bforcelight", true)
                                    val activity = activity
                                    if (activity != null) {
                                        activity.startAlertDialogFor(emptyResultContract, infoBundle)
                                    }
                                }
                            })
                }
            }
        }

        // Passed to the trial message in crossTransferToService. A successful activation leads to
        // searchForCrossTransferService, which starts a device search instead of a web transfer.
        canvioResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == 10) {
                PhotoSyncApp.getCrossTargetService()?.let { service ->
                    PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(service),
                            object : TrialActivationListener {
                                override fun onTrialActivationSuccess() {
                                    searchForCrossTransferService()
                                }

                                override fun onTrialActivationFailure(error: String) {
                                    val infoBundle = Bundle()
                                    infoBundle.putString("ttitle", R.string.error.resourceTranslation())
                                    infoBundle.putString("tmessage", R.string.trial_activation_failure.resourceTranslation())
                                    infoBundle.putString("tnegative", R.string.cancel.resourceTranslation())
                                    infoBundle.putInt("dialogtype", 2)
                                    infoBundle.putBoolean("bforcelight", true)
                                    val activity = activity
                                    if (activity != null) {
                                        activity.startAlertDialogFor(emptyResultContract, infoBundle)
                                    }
                                }
                            })
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent, so the layout's root is not given layout params from the
        // container; the fragment manager attaches the returned view.
        mRoot = inflater.inflate(R.layout.actionmenu_send, null)
        return mRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRoot?.let {
            mPager = it.findViewById(R.id.send_pager)
            // Uses childFragmentManager because the pages are fragments nested inside this one.
            mPagerAdapter = ActionMenuDownloadPagerAdapter(childFragmentManager)
            mPager?.adapter = mPagerAdapter
            mPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                }
            })
            mIndicator = it.findViewById(R.id.sendPageIndicator)
            // The indicator draws one dot per adapter page and follows the pager's current item.
            mIndicator?.setViewPager(mPager)

            floatingSeparator = it.findViewById(R.id.floating_separator)
            if (!PhotoSyncApp.usesFloatingActionMenu()) {
                floatingSeparator?.visibility = View.GONE
                // Padding values are raw pixels, not dp.
                mIndicator?.setPadding(10, 30, 10, 10)
            }
        }
    }

    // ActionMenuDownloadListener callbacks
    override fun onDownloadSelectionClicked(selectionIndex: Int, menuView: View?) {
        // Download the files
        val activity = activity
        // Index 0 downloads new items, 1 the current selection and 2 all media. Each branch does
        // nothing when its count is zero, and other indices are ignored.
        when (selectionIndex) {
            0 -> {
                // Download new files only
                if (PhotoSyncApp.getRemoteNewCount() > 0) {
                    // The selection type is stored globally and later mapped to result codes
                    // 110–112 in onReceiveServiceClicked and SELECTION extras 115–117 in
                    // startCrossTransferSendHUD.
                    PhotoSyncApp.setRemoteSelectionType(0)
                    // The download list is replaced with an empty one, then only remote items
                    // flagged isNew are appended, so earlier picks never carry over.
                    PhotoSyncApp.setDownloadObjects(ArrayList())
                    PhotoSyncApp.getRemoteContent().forEach { app ->
                        if (app.isNew) app.let { PhotoSyncApp.getDownloadObjects().add(it) }
                    }
                    // When isRelease40 is set, the host gets the result code and closes. Otherwise
                    // the pager switches to choosing a target service.
                    if (PhotoSyncPrefs.isRelease40) {
                        requireActivity().setResult(110, requireActivity().intent)
                        requireActivity().finish()
                    } else {
                        // addServices rebuilds the service pages and reassigning the adapter makes
                        // the pager drop its cached pages. The indicator is then recreated with
                        // the current position at 1. For example, with two service pages the count
                        // is 1 + 2 + 0 = 3, giving three dots with the first service page
                        // selected.
                        viewMode = 2
                        mPagerAdapter?.let {
                            it.addServices()
                            mPager?.adapter = it
                            it.notifyDataSetChanged()
                            mIndicator?.createIndicators(it.count, 1)
                            mPager?.currentItem = 1
                        }
                    }
                }
            }

            1 -> {
                // Download selection only
                if (PhotoSyncApp.getRemoteSelectionCount() > 0) {
                    PhotoSyncApp.setRemoteSelectionType(1)
                    // Wrapping in a new ArrayList copies the selections, so later changes to the
                    // selection list do not alter what is downloaded.
                    PhotoSyncApp.setDownloadObjects(ArrayList(PhotoSyncApp.getRemoteSelections()))
                    if (PhotoSyncPrefs.isRelease40) {
                        requireActivity().setResult(111, requireActivity().intent)
                        requireActivity().finish()
                    } else {
                        viewMode = 2
                        mPagerAdapter?.let {
                            it.addServices()
                            mPager?.adapter = it
                            it.notifyDataSetChanged()
                            mIndicator?.createIndicators(it.count, 1)
                            mPager?.currentItem = 1
                        }
                    }
                }
            }

            2 -> {
                // Download all files
                if (PhotoSyncApp.getRemoteFileCount() > 0) {
                    PhotoSyncApp.setRemoteSelectionType(2)
                    // Although the guard counts all remote files, only images and videos are kept.
                    // For example, five items with one document give four download objects.
                    PhotoSyncApp.setDownloadObjects(
                            ArrayList(PhotoSyncApp.getRemoteContent().filter { m -> m.isImage() || m.isVideo() })
                    )
                    if (PhotoSyncPrefs.isRelease40) {
                        requireActivity().setResult(112, requireActivity().intent)
                        requireActivity().finish()
                    } else {
                        viewMode = 2
                        mPagerAdapter?.let {
                            it.addServices()
                            mPager?.adapter = it
                            it.notifyDataSetChanged()
                            mIndicator?.createIndicators(it.count, 1)
                            mPager?.currentItem = 1
                        }
                    }
                }
            }
        }
    }

    override fun onSelectionModifierClicked(selectionIndex: Int, menuView: View?) {
        // Selection
        val activity = activity
        // Indices 0–4 close the host with result codes 100–104 and any other index does nothing.
        // activity!! throws if the fragment is detached.
        when (selectionIndex) {
            0 -> {
                activity!!.setResult(100, activity.intent)
                activity.finish()
            }

            1 -> {
                activity!!.setResult(101, activity.intent)
                activity.finish()
            }

            2 -> {
                activity!!.setResult(102, activity.intent)
                activity.finish()
            }

            3 -> {
                activity!!.setResult(103, activity.intent)
                activity.finish()
            }

            4 -> {
                activity!!.setResult(104, activity.intent)
                activity.finish()
            }
        }
    }

    override fun onModifySelectionClicked(menuView: View?) {
        // Modify selection
        val modifySelectionIntent = Intent("com.elsavo.photosync.openremotecontextmneu-broadcast")
        PhotoSyncApp.getAppContext().sendBroadcast(modifySelectionIntent)
        val activity = activity!!
        activity.setResult(Activity.RESULT_OK, activity.intent)
        activity.finish()
    }

    override fun onReceiveServiceClicked(selectionIndex: Int, menuView: View?) {
        // Entry 0 is the plain download: it closes with 110, 111 or 112 for selection types 0, 1
        // or 2, and any other stored type leaves the host open.
        if (selectionIndex == 0) {
            when (PhotoSyncApp.getRemoteSelectionType()) {
                0 -> {
                    requireActivity().setResult(110, requireActivity().intent)
                    requireActivity().finish()
                }

                1 -> {
                    requireActivity().setResult(111, requireActivity().intent)
                    requireActivity().finish()
                }

                2 -> {
                    requireActivity().setResult(112, requireActivity().intent)
                    requireActivity().finish()
                }
            }
        } else {
            // Check if the selected cross target service exists
            PhotoSyncApp.getActiveService()?.let { activeService ->
                val crossservices = AppPreferences.getCrossTransferServices(activeService)
                crossservices?.let {
                    // Entries after 0 are shifted by one into the active service's cross-transfer
                    // list; for example, entry 3 picks list element 2. An index past the end
                    // throws.
                    val selectedService = it[selectionIndex - 1]
                    // Stored globally first, because the later steps read the cross target from
                    // PhotoSyncApp rather than from their parameters.
                    PhotoSyncApp.setCrossTargetService(selectedService)
                    crossTransferToService(selectedService)
                }
            }
        }
    }

    /**
     * Without Wi-Fi it shows an error dialog and leaves the host open. With Wi-Fi it broadcasts a
     * device search for the cross target and closes the host, even when no cross target is set.
     */
    protected fun searchForCrossTransferService() {
        // Check if there is a wifi connection
        if (!PhotoSyncApp.isWifi()) {
            val infoBundle = Bundle()
            infoBundle.putString("ttitle", R.string.error.resourceTranslation())
            infoBundle.putString("tmessage", R.string.no_wifi_connection.resourceTranslation())
            infoBundle.putString("tpositive", R.string.cancel.resourceTranslation())
            infoBundle.putInt("dialogtype", 2)
            activity?.let { it.startAlertDialogFor(emptyResultContract, infoBundle) }
        } else {
            // Start cross device discovery
            PhotoSyncApp.getCrossTargetService()?.let { service ->
                val crossSearch = Intent("com.elsavo.photosync.startcrossdevicesearch-broadcast")
                crossSearch.putExtra("service", service.id)
                crossSearch.putExtra("iscross", true)
                // Check if this is Canvio
                if (service.title == "Canvio") {
                    crossSearch.putExtra("receive", true)
                }
                PhotoSyncApp.getAppContext().sendBroadcast(crossSearch)
            }

            requireActivity().finish()
        }
    }

    /**
     * Web services other than the specially titled one go to startCrossTransfer when valid, and
     * otherwise to a trial or upgrade path. The specially titled service goes to that same path
     * when invalid. Everything else, including non-web services and a valid specially titled one,
     * starts a device search.
     */
    fun crossTransferToService(crossService: PhotoSyncService?) {
        crossService?.let { service ->
            if (service.isWebService && service.title != "Canvio") {
                if (PhotoSyncPrefs.isValidService(service)) {
                    startCrossTransfer()
                } else {
                    if (PhotoSyncPrefs.isRelease40) {
                        val sku = PhotoSyncPrefs.getSkuForService(service)
                        sku?.let { skustring ->
                            val menuView = activity
                            menuView?.let {
                                // Expired trials get the expiry dialog, whose store launcher opens
                                // the store page. Otherwise the trial offer is shown, and its
                                // launcher, after activation, runs searchForCrossTransferService.
                                if (PhotoSyncPrefs.isExpiredTrial(skustring)) {
                                    PhotoSyncPrefs.openTrialExpiredDialog(menuView, skustring, trialExpiredContract,false)
                                } else {
                                    PhotoSyncPrefs.showTrialMessage(skustring, menuView, canvioResultContract,false)
                                }
                            }
                        }
                    } else {
                        val activity = activity
                        activity?.let {
                            val dicExtras = HashMap<String, Boolean>()
                            // The upgrade screen is told whether the service is a premium one, so
                            // it can ask for that level.
                            dicExtras["request_upgrade_to_premium"] = PhotoSyncPrefs.isPremiumService(service)
                            PhotoSyncPrefs.startDeviceAwareActivityWithTransition(it, FeatureLevelActivity::class.java, dicExtras)
                        }
                    }
                }
            } else if (service.title == "Canvio" && !PhotoSyncPrefs.isValidService(service)) {
                if (PhotoSyncPrefs.isRelease40) {
                    val sku = PhotoSyncPrefs.getSkuForService(service)
                    sku?.let { skustring ->
                        activity?.let { menuView ->
                            if (PhotoSyncPrefs.isExpiredTrial(skustring)) {
                                PhotoSyncPrefs.openTrialExpiredDialog(menuView, skustring, trialExpiredContract, false)
                            } else {
                                PhotoSyncPrefs.showTrialMessage(skustring, menuView, canvioResultContract,false)
                            }
                        }
                    }
                } else {
                    activity?.let {
                        val dicExtras = HashMap<String, Boolean>()
                        dicExtras["request_upgrade_to_premium"] = PhotoSyncPrefs.isPremiumService(service)
                        PhotoSyncPrefs.startDeviceAwareActivityWithTransition(it, FeatureLevelActivity::class.java, dicExtras)
                    }
                }
            } else {
                searchForCrossTransferService()
            }
        }
    }

    /**
     * Checks connectivity first, matching the service title case-insensitively with Locale.ROOT so
     * the device locale cannot change the match. FTP, WebDAV and SMB also accept Wi-Fi alone,
     * since they may be reached locally, while others need internet. On failure it shows an alert
     * and returns without changing any state.
     */
    protected fun startCrossTransfer() {
        PhotoSyncApp.getCrossTargetService()?.let { activeService ->
            // Check if there is a internet connection
            when (activeService.title.lowercase(Locale.ROOT)) {
                "ftp", "webdav", "smb" -> {
                    if (!PhotoSyncApp.isConnectedToInternet() && !PhotoSyncApp.isWifi()) {
                        val infoBundle = Bundle()
                        infoBundle.putString("ttitle", R.string.error.resourceTranslation())
                        infoBundle.putString("tmessage", R.string.no_internet_or_wifi_connection.resourceTranslation())
                        infoBundle.putString("tpositive", R.string.cancel.resourceTranslation())
                        infoBundle.putInt("dialogtype", 2)
                        activity?.let { it.startAlertDialogFor(emptyResultContract, infoBundle) }
                        return
                    }
                }
                else -> {
                    if (!PhotoSyncApp.isConnectedToInternet()) {
                        val infoBundle = Bundle()
                        infoBundle.putString("ttitle", R.string.error.resourceTranslation())
                        infoBundle.putString("tmessage", R.string.no_internet_connection.resourceTranslation())
                        infoBundle.putString("tpositive", R.string.cancel.resourceTranslation())
                        infoBundle.putInt("dialogtype", 2)
                        activity?.let { it.startAlertDialogFor(emptyResultContract, infoBundle) }
                        return
                    }
                }
            }

            // Clears any earlier cross configuration so a stale one is not reused. It is set again
            // below only when exactly one configuration exists.
            PhotoSyncApp.setCrossTargetServiceConfiguration(null)

            PhotoSyncApp.getCrossTargetService()?.let { targetService ->
                configuredConfigurations = AppPreferences.configuredConfigurationsForService(targetService)
                configuredConfigurations?.let { configs ->
                    if (activeService.supportsMultipleConfigurations) {
                        // Check if we have multiple configurations
                        if (configs.size > 1) {
                            // With more than one configuration, configuration pages are appended
                            // after the service pages and the pager jumps to the first of them.
                            // For example, with two service pages that is position 2 + 1 = 3.
                            viewMode = 3
                            mPagerAdapter?.let {
                                it.addServiceConfigurations(activeService)
                                mPager?.adapter = it
                                it.notifyDataSetChanged()
                                mIndicator?.createIndicators(it.count, it.servicePageCount + 1)
                                mPager?.currentItem = it.servicePageCount + 1
                            }
                        } else {
                            // Look if this service has a configuration
                            if (configs.size == 1) {
                                PhotoSyncApp.setCrossTargetServiceConfiguration(configs[0])
                            }
                            startWebServiceCrossTransfer()
                        }
                    } else {
                        if (configs.size == 1) {
                            PhotoSyncApp.setCrossTargetServiceConfiguration(configs[0])
                        }
                        startWebServiceCrossTransfer()
                    }
                }
            }
        }
    }

    /**
     * With no cross configuration, it clears the settings configuration, broadcasts an
     * unconfigured-service request and closes the host with RESULT_OK. With a configuration but an
     * invalid service, it takes the trial path or the same broadcast. A valid service either sends
     * at once or first opens a caption or folder screen from the top-most activity.
     */
    protected fun startWebServiceCrossTransfer() {
        requireActivity().finish()

        PhotoSyncApp.getCrossTargetService()?.let { crossService ->
            val crossConfig = PhotoSyncApp.getCrossTargetServiceConfiguration()
            if (crossConfig != null) {
                if (!PhotoSyncPrefs.isValidService(crossService)) {
                    if (PhotoSyncPrefs.isRelease40) {
                        val sku = PhotoSyncPrefs.getSkuForService(crossService)
                        sku?.let { skuString ->
                            activity?.let { menuView ->
                                if (PhotoSyncPrefs.isExpiredTrial(skuString)) {
                                    PhotoSyncPrefs.openTrialExpiredDialog(menuView, skuString, trialExpiredContract, false)
                                } else {
                                    // This trial launcher, after activation, calls
                                    // startCrossTransfer again rather than starting a device
                                    // search.
                                    PhotoSyncPrefs.showTrialMessage(skuString, menuView, trialResultContract, false)
                                }
                            }
                        }
                    } else {
                        PhotoSyncApp.setSettingsServiceConfiguration(null)
                        val intent = Intent("com.elsavo.photosync.crosssendunconfiguredservice-broadcast")
                        PhotoSyncApp.getAppContext().sendBroadcast(intent)
                        try {
                            requireActivity().setResult(Activity.RESULT_OK, requireActivity().intent)
                            requireActivity().finish()
                        } catch (npe: NullPointerException) {
                            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Window did no longer exist")
                        }
                    }
                } else {
                    // A fixed target folder with no folder prompt means nothing is left to ask, so
                    // sending starts right away.
                    if (!crossConfig.selectFolder && crossConfig.targetFolder.isNotEmpty()) {
                        // Start the cross transfer
                        startCrossTransferSendHUD()
                    } else {
                        try {
                            // Start select before transfer activity
                            val captionChangeFragment = crossService.captionChangeFragement
                            // When the caption fragment name is null, neither screen opens. An
                            // empty name falls back to the remote folder browser.
                            captionChangeFragment?.let { captionFragment ->
                                if (captionFragment.isNotEmpty()) {
                                    // Bundle of stuff to pass
                                    val startBundle = Bundle()
                                    startBundle.putString("fragment", crossService.captionChangeFragement)
                                    startBundle.putBoolean("isCrossTransfer", true)

                                    if (!crossService.isFolderBased) {
                                        // Services that are not folder based are flagged with
                                        // gallery set to "1".
                                        startBundle.putString("gallery", "1")
                                    }

                                    PhotoSyncApp.getTopMostActivity()?.let { topMostActivity ->
                                        topMostActivity.startTabletAwareActivity(CaptionChangeActivity::class.java, startCaptionChangeActivityContract, startBundle)
                                    }
                                } else {
                                    // Bundle of stuff to pass
                                    val startBundle = Bundle()
                                    startBundle.putString("fragment", crossService.remoteFolderBrowserFragment)
                                    startBundle.putBoolean("isCrossTransfer", true)

                                    if (!crossService.isFolderBased) {
                                        startBundle.putString("gallery", "1")
                                    }

                                    PhotoSyncApp.getTopMostActivity()?.let { topMostActivity ->
                                        topMostActivity.startTabletAwareActivity(FolderBrowserActivity::class.java, startSelectBeforeTransferContract, startBundle)
                                    }
                                }
                            }
                        } catch (npe: NullPointerException) {
                            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(npe, "Error opening select before transfer window: "))
                        }
                    }

                    // When a hidden action menu exists, the host is made invisible instead of
                    // finished.
                    try {
                        if (PhotoSyncApp.getHiddenActionMenu() == null) {
                            requireActivity().finish()
                        } else {
                            requireActivity().setVisible(false)
                        }
                    } catch (npe: NullPointerException) {
                    }
                }
            } else {
                PhotoSyncApp.setSettingsServiceConfiguration(null)
                val intent = Intent("com.elsavo.photosync.crosssendunconfiguredservice-broadcast")
                PhotoSyncApp.getAppContext().sendBroadcast(intent)
                try {
                    requireActivity().setResult(Activity.RESULT_OK, requireActivity().intent)
                    requireActivity().finish()
                } catch (npe: NullPointerException) {
                    Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Window did no longer exist")
                }
            }
        }
    }

    protected fun startCrossTransferSendHUD() {
        // Start sending media as the user has selected the cloud service
        val sendIntent = Intent("com.elsavo.photosync.remoteservice-start-cross")
        // Maps selection types 0, 1 and 2 to SELECTION values 115, 116 and 117. Any other type
        // sends the broadcast without the extra.
        when (PhotoSyncApp.getRemoteSelectionType()) {
            0 ->
                sendIntent.putExtra("SELECTION", 115)
            1 ->
                sendIntent.putExtra("SELECTION", 116)
            2 ->
                sendIntent.putExtra("SELECTION", 117)
        }
        PhotoSyncApp.getAppContext().sendBroadcast(sendIntent)
        requireActivity().finish()
    }

    override fun onReceiveServiceLongClicked(selectionIndex: Int, menuView: View?) {
        // Entry 0 (the plain download) has no long-click action. Other entries are shifted by one
        // into the cross-transfer list, as in onReceiveServiceClicked.
        if (selectionIndex != 0) {
            // Check if the selected cross target service exists
            PhotoSyncApp.getActiveService()?.let { activeService ->
                val crossservices = AppPreferences.getCrossTransferServices(activeService)
                crossservices?.let {
                    val selectedService = it[selectionIndex - 1]
                    PhotoSyncApp.setCrossTargetService(selectedService)
                    // First check if the service needs to be configured or not
                    if (!selectedService.supportsMultipleConfigurations && PhotoSyncPrefs.isValidService(selectedService)) {
                        if (selectedService.configurationCount > 0) {
                            PhotoSyncApp.setSettingsService(selectedService)
                            val config = selectedService.configuredConfiguration
                            PhotoSyncApp.setSettingsServiceConfiguration(config)

                            val startBundle = Bundle()
                            startBundle.putLong("CONFIGURE_SERVICE", selectedService.id)
                            startBundle.putBoolean("is_receiving", true)
                            // Phones open settings through startSettingsContract. Tablets open it
                            // as a floating activity with fade animations and no result launcher.
                            if (!PhotoSyncApp.isTablet) {
                                PhotoSyncApp.getMainActivity()?.let { mainActivity ->
                                    mainActivity.startActivityFor(SettingsActivity::class.java, startSettingsContract, startBundle)
                                }
                            } else {
                                PhotoSyncApp.getMainActivity()?.let { mainActivity ->
                                    mainActivity.startFloatingActivityFor(SettingsActivity::class.java, startBundle, R.anim.fade_in, R.anim.fade_out)
                                }
                            }
                        }
                    } else {
                        // User wants to cross transfer to this service
                        crossTransferToService(selectedService)
                    }
                }
            }
        }
    }

    override fun onReceiveServiceConfigurationClicked(selectionIndex: Int, menuView: View?) {
        try {
            // Stays 0 when no menu view is passed, so the tap is treated as being on the first
            // configuration page.
            var servicepage = 0
            if (menuView != null) {
                // Determine the selected configuration based on the fragment page
                val downloadMenuView = menuView as DownloadActionMenuView
                servicepage = downloadMenuView.page
            }

            configuredConfigurations?.let { configs ->
                val index = selectionIndex + servicepage * ActionMenu.actionMenuItemsPerPage
                PhotoSyncApp.setCrossTargetServiceConfiguration(configs[index])
            }

            startWebServiceCrossTransfer()
        } catch (e: Exception) {
            requireActivity().finish()
        }
    }

    override fun onReceiveServiceConfigurationLongClicked(selectionIndex: Int, menuView: View?) {
        try {
            // Long click, open service configuration for the selected service configuration
            configuredConfigurations?.let { configs ->
                PhotoSyncApp.setCrossTargetServiceConfiguration(configs[selectionIndex])
            }

            PhotoSyncApp.getCrossTargetService()?.let { crossService ->
                if (configuredConfigurations == null || !PhotoSyncPrefs.isValidService(crossService)) {
                    startWebServiceCrossTransfer()
                } else {
                    PhotoSyncApp.setSettingsService(PhotoSyncApp.getCrossTargetService())
                    PhotoSyncApp.setSettingsServiceConfiguration(PhotoSyncApp.getCrossTargetServiceConfiguration())
                    val startBundle = Bundle()
                    startBundle.putLong("CONFIGURE_SERVICE", crossService.id)
                    startBundle.putBoolean("is_receiving", true)
                    startBundle.putBoolean("no_autologin", true)
                    if (!PhotoSyncApp.isTablet) {
                        PhotoSyncApp.getMainActivity()?.let { mainActivity ->
                            mainActivity.startActivityFor(SettingsActivity::class.java, startSettingsContract, startBundle)
                        }
                    } else {
                        PhotoSyncApp.getMainActivity()?.let { mainActivity ->
                            mainActivity.startFloatingActivityFor(SettingsActivity::class.java, startBundle, R.anim.fade_in, R.anim.fade_out)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception closes the host instead of leaving a half-updated menu.
            requireActivity().finish()
        }
    }

    /**
     * Pager Adapter
     */
    private inner class ActionMenuDownloadPagerAdapter(fm: FragmentManager) :
            FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Pages are laid out as the selection page at 0, then the services pages, then
         * additionalpages. For example, two service pages and three extra pages give six pages,
         * with positions 1–2 for services and 3–5 for extras.
         */
        var services: ArrayList<ActionMenuDownloadFragment> = ArrayList()
        var additionalpages: ArrayList<ActionMenuDownloadFragment> = ArrayList()
        var selection: ActionMenuDownloadFragment

        init {
            // Built once, with type 0 and page 0, and returned for position 0 for the adapter's
            // whole life.
            selection = ActionMenuDownloadFragment.create(0, 0)
            selection.listener = this@ActionMenuDownloadPagerFragment
        }

        /**
         * Lets startCrossTransfer find where the configuration pages begin.
         */
        val servicePageCount: Int
            get() = services.size

        fun addServices() {
            // Both lists are cleared, so any configuration or modify pages disappear along with
            // the old service pages.
            services.clear()
            additionalpages.clear()

            // Determine the number of pages for the services
            PhotoSyncApp.getActiveService()?.let { activeServ ->
                val numServicePgs = AppPreferences.getCrossTransferServices(activeServ).size / ActionMenu.actionMenuItemsPerPage

                for (i in 0..numServicePgs) {
                    val serviceFrag = ActionMenuDownloadFragment.create(2, i)
                    serviceFrag.listener = this@ActionMenuDownloadPagerFragment
                    services.add(serviceFrag)
                }
            }
        }

        /**
         * Leaves only the selection page.
         */
        fun addSelection() {
            services.clear()
            additionalpages.clear()
        }

        fun addServiceConfigurations(targetService: PhotoSyncService?) {
            // Determine the number of pages for the services
            additionalpages.clear()
            targetService?.let { service ->
                val configs = AppPreferences.configuredConfigurationsForService(service)
                // Only the extra pages are cleared, so the service pages stay in front. (size − 1)
                // / perPage + 1 pages are made; for example, 7 configurations at 6 per page give 6
                // / 6 = 1, so pages 0–1. A null service adds no pages.
                val pages = (configs.size - 1) / ActionMenu.actionMenuItemsPerPage
                for (i in 0..pages) {
                    val serviceFrag = ActionMenuDownloadFragment.create(3, i)
                    serviceFrag.listener = this@ActionMenuDownloadPagerFragment
                    additionalpages.add(serviceFrag)
                }
            }
        }

        fun addModifySelection() {
            additionalpages.clear()
            services.clear()

            // A single type-1 page replaces all service and extra pages.
            val modifyfragment = ActionMenuDownloadFragment.create(1, 0)
            modifyfragment.listener = this@ActionMenuDownloadPagerFragment
            additionalpages.add(modifyfragment)
        }

        override fun getItem(position: Int): Fragment {
            return when {
                position == 0 -> selection
                // Positions after the selection and service pages are shifted back by
                // services.size + 1 into additionalpages.
                position >= services.size + 1 -> additionalpages[position - services.size - 1]
                else -> services[position - 1]
            }
        }

        override fun getCount(): Int {
            // The +1 counts the selection page, so the count is never below 1.
            return services.size + 1 + additionalpages.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            super.destroyItem(container, position, `object`)
        }
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    private fun createDownloadFragment(position: Int): ActionMenuDownloadFragment? {
        // Builds a page for a position from viewMode. Mode 1 has pages 0 and 1 only, with null for
        // any other position; mode 0 always gives type 0; any other mode uses the mode number as
        // the page type.
        var fragment: ActionMenuDownloadFragment?

        if (viewMode == 1) {
            when (position) {
                0 -> fragment = ActionMenuDownloadFragment.create(0, position)
                1 -> fragment = ActionMenuDownloadFragment.create(1, position)
                else -> fragment = null
            }
        } else if (viewMode == 0) {
            fragment = ActionMenuDownloadFragment.create(0, position)
        } else {
            fragment = ActionMenuDownloadFragment.create(viewMode, position)
        }

        // Only a non-null fragment gets this fragment as its listener.
        fragment?.listener = this@ActionMenuDownloadPagerFragment

        return fragment
    }

    /**
     * Return the number of views available.
     */
    private val downloadFragmentCount: Int
        get() {
            // Apart from returning a count, it sets the indicator's visibility: mode 1 shows it
            // and reports two pages, while every other mode hides it and reports one.
            when {
                viewMode == 1 -> {
                    mIndicator?.visibility = View.VISIBLE
                    return 2
                }
                viewMode == 0 -> {
                    mIndicator?.visibility = View.INVISIBLE
                    return 1
                }
                else -> {
                    mIndicator?.visibility = View.INVISIBLE
                    return 1
                }
            }
        }
}
