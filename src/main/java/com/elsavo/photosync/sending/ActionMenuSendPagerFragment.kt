/*
 * Drives a paged send menu. Page 0 picks what to send, the next pages list the send services, and
 * any later pages list a service's saved configurations, all built by the inner adapter from
 * AppPreferences. Child pages report taps back through the ActionMenuSendListener methods. These
 * store the choice in PhotoSyncApp's active service, configuration and transfer objects, then
 * rebuild the pager, show an alert or trial dialog, open settings, or broadcast an intent and
 * finish the host activity. Trial dialogs return through launchers registered in onCreate, and
 * their success callbacks resume the send or device search that was blocked.
 */
package com.elsavo.photosync.sending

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
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startFloatingActivityFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import me.relex.circleindicator.CircleIndicator
import org.apache.log4j.Logger
import java.util.HashMap

/**
 * Every child page the adapter creates gets this fragment as its listener, so all page taps land
 * here. The host activity must be an ActionMenu, because onViewCreated casts it.
 */
class ActionMenuSendPagerFragment : Fragment(),
    ActionMenuSendListener {
    /**
     * Built in onViewCreated. The same instance is then changed in place by addServices and
     * addServiceConfigurations rather than replaced.
     */
    var mPagerAdapter: ActionMenuSendPagerAdapter? = null
    var mPager: ViewPager? = null
    var mIndicator: CircleIndicator? = null
    /**
     * Starts at 0. It is set to 1 when service pages are added and to 3 when configuration pages
     * are added, which matches the first argument those pages are created with.
     * onSendSelectionClicked writes it from defaultScope's background thread.
     */
    var viewMode: Int = 0
    /**
     * Each scope lives until onDestroy cancels it. After that, coroutines launched on it no longer
     * run.
     */
    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    val uiScope = CoroutineScope(Dispatchers.Main)
    private var mRoot: View? = null
    private var floatingSeparator: View? = null

    private var bucket_id: String? = null
    /**
     * Registered as a field initializer so it exists before the fragment is created, as
     * registerForActivityResult requires. Its result callback is empty, so returning from settings
     * leaves the menu as it was.
     */
    val startSettingsContract: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
    }
    /**
     * These are assigned in onCreate, so reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>
    lateinit var trialResultContract: ActivityResultLauncher<Intent>
    lateinit var canvioResultContract: ActivityResultLauncher<Intent>
    lateinit var trialExpiredContract: ActivityResultLauncher<Intent>
    /**
     * Filled by sendToActiveService and read by the configuration click handlers, which index into
     * it with page offsets. It stays null until a send to the active service gets past the
     * connectivity checks.
     */
    private var configuredConfigurations: List<ServiceConfiguration>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Used for alerts where only showing the dialog matters and its result is ignored.
        emptyResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
        // Only a result code of 10 activates a trial for the active service's SKU. On success the
        // web-service send resumes through sendToActiveService. On failure an error alert is
        // shown, but only while the fragment still has an activity.
        trialResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == 10) {
                    val service = PhotoSyncApp.getActiveService()
                    if (service != null) {
                        PhotoSyncPrefs.activateTrial(
                            PhotoSyncPrefs.getSkuForService(service),
                            object : TrialActivationListener {
                                override fun onTrialActivationSuccess() {
                                    sendToActiveService()
                                }

                                override fun onTrialActivationFailure(error: String) {
                                    val bundle = Bundle()
                                    bundle.putString("ttitle", resourceTranslation(R.string.error))
                                    bundle.putString("tmessage", resourceTranslation(R.string.trial_activation_failure))
                                    bundle.putString("tnegative", resourceTranslation(R.string.cancel))
                                    bundle.putInt("dialogtype", 2)
                                    bundle.putBoolean("bforcelight", true)
                                    val activity = activity
                                    if (activity != null) {
                                        activity.startAlertDialogFor(
                                            emptyResultContract,
                                            bundle
                                        )
                                    }
                                }
                            })
                    }
                }
            }
        // Does the same trial activation as trialResultContract, but success resumes the device
        // search instead of the web send. sendToService uses it only for the one service it
        // matches by title.
        canvioResultContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == 10) {
                    val service = PhotoSyncApp.getActiveService()
                    if (service != null) {
                        PhotoSyncPrefs.activateTrial(
                            PhotoSyncPrefs.getSkuForService(service),
                            object : TrialActivationListener {
                                override fun onTrialActivationSuccess() {
                                    searchForActiveService()
                                }

                                override fun onTrialActivationFailure(error: String) {
                                    val bundle = Bundle()
                                    bundle.putString("ttitle", resourceTranslation(R.string.error))
                                    bundle.putString("tmessage", resourceTranslation(R.string.trial_activation_failure))
                                    bundle.putString("tnegative", resourceTranslation(R.string.cancel))
                                    bundle.putInt("dialogtype", 2)
                                    bundle.putBoolean("bforcelight", true)
                                    val activity = activity
                                    if (activity != null) {
                                        activity.startAlertDialogFor(
                                            emptyResultContract,
                                            bundle
                                        )
                                    }
                                }
                            })
                    }
                }
            }
        // On result code 10, opens the store URL for the active service's SKU with ACTION_VIEW. If
        // the SKU or URL is null, nothing happens. If no app can handle the URL, the
        // ActivityNotFoundException is only logged.
        trialExpiredContract =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == 10) {
                    val service = PhotoSyncApp.getActiveService()
                    if (service != null) {
                        try {
                            val sku = PhotoSyncPrefs.getSkuForService(service)
                            if (sku != null) {
                                val productURL = PhotoSyncPrefs.getStoreURL(sku)
                                if (productURL != null) {
                                    val buyIntent = Intent(Intent.ACTION_VIEW, productURL)
                                    activity?.startActivity(buyIntent)
                                }
                            }
                        } catch (e: ActivityNotFoundException) {
                            val logger = Logger.getLogger(TAG)
                            logger.error(
                                PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                    e,
                                    "There is no app installed that is able to handle web URLs: "
                                )
                            )
                        }
                    }
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root is kept in mRoot so onViewCreated can look up the pager, indicator and
        // separator in it.
        val rootView = inflater.inflate(R.layout.actionmenu_send, null)
        mRoot = rootView
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRoot?.let {
            // Pages are managed through childFragmentManager, so they belong to this fragment
            // rather than to the activity.
            mPager = it.findViewById<View>(R.id.send_pager) as ViewPager?
            mPagerAdapter = ActionMenuSendPagerAdapter(childFragmentManager)
            mPager?.adapter = mPagerAdapter

            mPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                }
            })
            // The indicator is bound to the pager so it follows swipes. Later rebuilds call
            // createIndicators directly because the page count changes.
            mIndicator = it.findViewById<View>(R.id.sendPageIndicator) as CircleIndicator?
            mIndicator?.setViewPager(mPager)

            floatingSeparator = it.findViewById<View>(R.id.floating_separator)
            // Without the floating menu, the separator is hidden and the indicator gets fixed
            // padding in pixels instead.
            if(!PhotoSyncApp.usesFloatingActionMenu()) {
                floatingSeparator?.visibility = View.GONE
                mIndicator?.setPadding(10, 30, 10, 10)
            }
            val activity = activity
            if (activity != null) {
                // Throws ClassCastException if the host is not an ActionMenu.
                val openedFromSendSheet = (activity as ActionMenu).sendSharedContent

                // When the menu is opened to send shared content and items are already selected,
                // the selection page is skipped. Transfer objects come from Selections, the
                // service pages are built, and the pager jumps to position 1, the first service
                // page. With no selections the pager stays on page 0.
                if (openedFromSendSheet) {
                    if (Selections.size() > 0) {
                        PhotoSyncApp.setTransferObjects(Selections.selections, true)
                        viewMode = 1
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

    override fun onDestroy() {
        // Cancels any coroutine still running in the three scopes. A cancelled scope starts no new
        // work, so nothing may launch on them after this.
        networkScope.cancel()
        defaultScope.cancel()
        uiScope.cancel()
        super.onDestroy()
    }

    override fun onSendSelectionClicked(index: Int, parentView: View?) {
        // The data is gathered on the Default dispatcher, and each pager change is posted to
        // uiScope because adapter and ViewPager calls must run on the main thread. Index 0 sends
        // the new objects, 1 the current Selections, and 2 the active album. Each case does
        // nothing further when its source is empty, so the pager stays on page 0.
        defaultScope.launch {
            when (index) {
                0 -> if (PhotoSyncApp.getNewObjectCount() > 0) {
                    val newObjects = PhotoSyncApp.getNewObjects()
                    // Case 0 keeps the adapter already on the pager and only notifies it. Cases 1
                    // and 2 also reassign it to the pager before notifying.
                    PhotoSyncApp.setSelectionType(0)
                    PhotoSyncApp.setTransferObjects(newObjects, false)
                    viewMode = 1
                    mPagerAdapter?.let {
                        uiScope.launch {
                            it.addServices()
                            it.notifyDataSetChanged()
                            mIndicator?.createIndicators(it.count, 1)
                            mPager?.currentItem = 1
                        }
                    }
                }
                1 -> if (Selections.size() > 0) {
                    PhotoSyncApp.setSelectionType(1)
                    PhotoSyncApp.setTransferObjects(Selections.selections, true)
                    viewMode = 1
                    mPagerAdapter?.let {
                        uiScope.launch {
                            it.addServices()
                            mPager?.adapter = it
                            it.notifyDataSetChanged()
                            mIndicator?.createIndicators(it.count, 1)
                            mPager?.currentItem = 1
                        }
                    }
                }
                2 -> {
                    // Unlike cases 0 and 1, the selection type is recorded even when the album is
                    // empty and nothing else changes.
                    PhotoSyncApp.setSelectionType(2)
                    if (PhotoSyncApp.getActiveAlbumCount() > 0) {
                        val objects = PhotoSyncApp.getActiveAlbumObjects()
                        PhotoSyncApp.setTransferObjects(objects, false)
                        viewMode = 1
                        mPagerAdapter?.let {
                            uiScope.launch {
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
    }

    override fun onSendServiceLongClicked(index: Int, parentView: View?) {
        // The index is used directly as a position in getSendServices(), so it must already
        // include any page offset.
        val service = AppPreferences.getSendServices()[index]
        // A service with multiple configurations, or one that is not yet valid, behaves as a
        // normal click. A valid single-configuration service opens its settings, but only if it
        // has at least one configuration; otherwise the long click does nothing.
        if (service.supportsMultipleConfigurations || !PhotoSyncPrefs.isValidService(service)) {
            sendToService(service)
        } else {
            if (service.configurationCount > 0) {
                PhotoSyncApp.setSettingsService(service)
                PhotoSyncApp.setSettingsServiceConfiguration(service.configuredConfiguration)
                // The extras name the service by id and mark settings as opened while sending.
                // Phones get a full activity through startSettingsContract. Tablets get a floating
                // one with fade animations and no result launcher.
                val intent = Bundle()
                intent.putLong("CONFIGURE_SERVICE", service.id)
                intent.putBoolean("is_sending", true)
                if (!PhotoSyncApp.isTablet()) {
                    PhotoSyncApp.mainActivity?.startActivityFor(
                        SettingsActivity::class.java,
                        startSettingsContract,
                        intent
                    )
                } else {
                    PhotoSyncApp.mainActivity?.startFloatingActivityFor(
                        SettingsActivity::class.java,
                        intent,
                        R.anim.fade_in,
                        R.anim.fade_out
                    )
                }
            }
        }
    }

    override fun onSendServiceClicked(index: Int, parentView: View?) {
        val service = AppPreferences.getSendServices()[index]
        sendToService(service)
    }

    fun sendToService(service: PhotoSyncService) {
        // The configuration is cleared first so a choice left from an earlier send is not reused.
        PhotoSyncApp.setActiveService(service)
        PhotoSyncApp.setActiveServiceConfiguration(null)
        // Web services other than the one title-matched service take the web send path; everything
        // else takes the device search path. For example, a valid web service calls
        // sendToActiveService at once. An invalid one gets the trial-expired dialog, the trial
        // offer or the feature-level screen, depending on isRelease40 and the trial state.
        if (service.isWebService && service.title != "Canvio") {
            if (PhotoSyncPrefs.isValidService(service)) {
                sendToActiveService()
            } else {
                // With isRelease40 set, an expired trial opens the store dialog through
                // trialExpiredContract. Any other case offers a trial whose result returns through
                // trialResultContract. A null SKU or a missing activity shows nothing.
                if (PhotoSyncPrefs.isRelease40) {
                    val sku = PhotoSyncPrefs.getSkuForService(service)
                    if (sku != null) {
                        val activity = activity
                        if (activity != null) {
                            if (PhotoSyncPrefs.isExpiredTrial(sku)) {
                                PhotoSyncPrefs.openTrialExpiredDialog(
                                    activity,
                                    sku,
                                    trialExpiredContract,
                                    false
                                )
                            } else {
                                PhotoSyncPrefs.showTrialMessage(
                                    sku,
                                    activity,
                                    trialResultContract,
                                    false
                                )
                            }
                        }
                    }
                } else {
                    // Otherwise the feature-level screen opens, told whether the service counts as
                    // premium.
                    val activity = activity
                    if (activity != null) {
                        val extras: MutableMap<String, Any> = HashMap()
                        extras["request_upgrade_to_premium"] =
                            PhotoSyncPrefs.isPremiumService(service)
                        PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                            activity,
                            FeatureLevelActivity::class.java,
                            extras
                        )
                    }
                }
            }
        } else {
            // Non-web services always search. The title-matched service searches only once it is
            // valid. Until then it goes through the same trial gating as above, but its result
            // comes back to the contract that resumes the search.
            if (service.title != "Canvio" || PhotoSyncPrefs.isValidService(service)) {
                searchForActiveService()
            } else {
                if (PhotoSyncPrefs.isRelease40) {
                    val sku = PhotoSyncPrefs.getSkuForService(service)
                    if (sku != null) {
                        val activity = activity
                        if (activity != null) {
                            if (PhotoSyncPrefs.isExpiredTrial(sku)) {
                                PhotoSyncPrefs.openTrialExpiredDialog(
                                    activity,
                                    sku,
                                    trialExpiredContract,
                                    false
                                )
                            } else {
                                PhotoSyncPrefs.showTrialMessage(
                                    sku,
                                    activity,
                                    canvioResultContract,
                                    false
                                )
                            }
                        }
                    }
                } else {
                    val activity = activity
                    if (activity != null) {
                        val extras: MutableMap<String, Any> = HashMap()
                        extras["request_upgrade_to_premium"] =
                            PhotoSyncPrefs.isPremiumService(service)
                        PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                            activity,
                            FeatureLevelActivity::class.java,
                            extras
                        )
                    }
                }
            }
        }
    }

    protected fun searchForActiveService() {
        val activeService = PhotoSyncApp.getActiveService()
        if (activeService != null) {
            // Device search needs Wi-Fi. Without it an error alert is shown and nothing is
            // broadcast.
            if (!PhotoSyncApp.isWifi()) {
                val intent = Bundle()
                intent.putString("ttitle", resourceTranslation(R.string.error))
                intent.putString("tmessage", resourceTranslation(R.string.no_wifi_connection))
                intent.putString("tpositive", resourceTranslation(R.string.cancel))
                intent.putInt("dialogtype", 2)
                activity?.startAlertDialogFor(emptyResultContract, intent)
            } else {
                // The broadcast carries the active service id and iscross set to false. The host
                // activity finishes right after, so the search goes on outside this menu.
                val broadcastIntent = Intent("com.elsavo.photosync.startdevicesearch-broadcast")
                broadcastIntent.putExtra("service", activeService.id)
                broadcastIntent.putExtra("iscross", false)
                PhotoSyncApp.getAppContext().sendBroadcast(broadcastIntent)
                activity?.finish()
            }
        }
    }

    protected fun sendToActiveService() {
        val activeService = PhotoSyncApp.getActiveService()
        if (activeService != null) {
            // Titles are compared lowercased, so ftp, smb and webdav match in any case. These
            // three pass with either internet or Wi-Fi, while every other service needs
            // isConnectedToInternet to be true.
            if (activeService.title.lowercase() == "ftp" ||
                activeService.title.lowercase() == "smb" ||
                activeService.title.lowercase() == "webdav") {
                if (!PhotoSyncApp.isConnectedToInternet() && !PhotoSyncApp.isWifi()) {
                    val intent = Bundle()
                    intent.putString("ttitle", resourceTranslation(R.string.error))
                    intent.putString("tmessage", resourceTranslation(R.string.no_internet_or_wifi_connection))
                    intent.putString("tpositive", resourceTranslation(R.string.cancel))
                    intent.putInt("dialogtype", 2)
                    activity?.startAlertDialogFor(emptyResultContract, intent)
                    return
                }
            } else {
                if (!PhotoSyncApp.isConnectedToInternet()) {
                    val intent = Bundle()
                    intent.putString("ttitle", resourceTranslation(R.string.error))
                    intent.putString("tmessage", resourceTranslation(R.string.no_internet_connection))
                    intent.putString("tpositive", resourceTranslation(R.string.cancel))
                    intent.putInt("dialogtype", 2)
                    activity?.startAlertDialogFor(emptyResultContract, intent)
                    return
                }
            }
            // Configuration choice starts from none each time and is then set from the saved
            // configurations below.
            PhotoSyncApp.setActiveServiceConfiguration(null)
            configuredConfigurations = AppPreferences.configuredConfigurationsForService(activeService)
            val configurations = configuredConfigurations
            configurations?.let {
                // The saved-configuration count decides the path. A multi-configuration service
                // with two or more shows the configuration pages, with one uses that one, and with
                // none sends without a configuration. A single-configuration service uses the last
                // saved entry, or none if the list is empty. For example, 3 saved configurations
                // on a multi-configuration service set viewMode to 3 instead of sending.
                if (activeService.supportsMultipleConfigurations) {
                    if (configurations.count() > 1) {
                        viewMode = 3
                        mPagerAdapter?.let {
                            it.addServiceConfigurations(activeService)
                            mPager?.adapter = it
                            it.notifyDataSetChanged()
                            // Configuration pages sit after the service pages. With 2 service
                            // pages the pager moves to position 3, the first configuration page,
                            // and the indicator marks that same position.
                            mIndicator?.createIndicators(it.count, it.servicePageCount + 1)
                            mPager?.currentItem = it.servicePageCount + 1
                        }
                    } else {
                        if (configurations.count() == 1) {
                            PhotoSyncApp.setActiveServiceConfiguration(configurations.get(0))
                        }
                        startWebServiceSendProcess()
                    }
                } else {
                    if (configurations.count() > 0) {
                        PhotoSyncApp.setActiveServiceConfiguration(configurations.last())
                    }
                    startWebServiceSendProcess()
                }
            }
        }
    }

    override fun onSendServiceConfigurationClicked(index: Int, parentView: View?) {
        // The tapped entry is index plus page times actionMenuItemsPerPage; if that constant were
        // 6, index 2 on page 1 would pick entry 8. With no parent view, page 0 is assumed, and a
        // parent that is not a SendActionMenuView makes the cast throw. If the list is null, the
        // send starts with whatever configuration is already active.
        var page = 0
        if (parentView != null) {
            page = (parentView as SendActionMenuView).page
        }
        configuredConfigurations?.let {
            PhotoSyncApp.setActiveServiceConfiguration(it.get(index + page * ActionMenu.actionMenuItemsPerPage))
        }
        startWebServiceSendProcess()
    }

    /**
     * Uses the same index arithmetic as a plain tap. The chosen entry becomes active before the
     * check, so a valid service opens settings for exactly that entry with no_autologin set. An
     * invalid service or a null list starts the send instead.
     */
    override fun onSendServiceConfigurationLongClicked(index: Int, parentView: View?) {
        var page = 0
        if (parentView != null) {
            page = (parentView as SendActionMenuView).page
        }
        configuredConfigurations?.let {
            PhotoSyncApp.setActiveServiceConfiguration(it.get(index + page * ActionMenu.actionMenuItemsPerPage))
        }
        val activeService = PhotoSyncApp.getActiveService()
        if (activeService != null) {
            val configurations = configuredConfigurations
            if (configurations != null && PhotoSyncPrefs.isValidService(activeService)) {
                PhotoSyncApp.setSettingsService(PhotoSyncApp.getActiveService())
                PhotoSyncApp.setSettingsServiceConfiguration(PhotoSyncApp.getActiveServiceConfiguration())
                val intent = Bundle()
                intent.putLong("CONFIGURE_SERVICE", activeService.id)
                intent.putBoolean("is_sending", true)
                intent.putBoolean("no_autologin", true)
                if (!PhotoSyncApp.isTablet()) {
                    PhotoSyncApp.mainActivity?.startActivityFor(
                        SettingsActivity::class.java,
                        startSettingsContract,
                        intent
                    )
                } else {
                    PhotoSyncApp.mainActivity?.startFloatingActivityFor(
                        SettingsActivity::class.java,
                        intent,
                        R.anim.fade_in,
                        R.anim.fade_out
                    )
                }
            } else {
                startWebServiceSendProcess()
            }
        }
    }

    /**
     * Only broadcasts the send action. Unlike startWebServiceSendProcess, it does not finish the
     * host activity.
     */
    protected fun startWebServiceSendHUD() {
        val broadcastIntent = Intent("com.elsavo.photosync.webservice-send")
        PhotoSyncApp.getAppContext().sendBroadcast(broadcastIntent)
    }

    protected fun startWebServiceSendProcess() {
        // Broadcasts the transfer start, then finishes the host activity. The active service,
        // configuration and transfer objects must therefore already be stored in PhotoSyncApp
        // before this is called.
        val broadcastIntent = Intent("com.elsavo.photosync.starttransfer-webservice-broadcast")
        PhotoSyncApp.getAppContext().sendBroadcast(broadcastIntent)
        activity?.finish()
    }

    override fun onModifySelectionClicked(parentView: View?) {
        // After the broadcast, the host returns RESULT_OK with its own intent and finishes, so the
        // caller gets back the intent it started the menu with.
        val broadcastIntent = Intent("com.elsavo.photosync.opencontentcontextmneu-broadcast")
        PhotoSyncApp.getAppContext().sendBroadcast(broadcastIntent)
        activity?.let {
            it.setResult(Activity.RESULT_OK, it.getIntent())
            it.finish()
        }
    }

    override fun onSelectionModifierClicked(index: Int, parentView: View?) {

    }

    override fun onPhotoSyncCameraClicked(parentView: View?) {
        // Follows the same pattern as onModifySelectionClicked, with the camera broadcast instead.
        val broadcastIntent = Intent("com.elsavo.photosync.opencamera-broadcast")
        PhotoSyncApp.getAppContext().sendBroadcast(broadcastIntent)
        activity?.let {
            it.setResult(Activity.RESULT_OK, it.getIntent())
            it.finish()
        }
    }

    /**
     * Page order is fixed: position 0 is the selection page, then one page per block of services,
     * then the additional pages (configurations or the modify-selection page). A null
     * FragmentManager throws at construction because of the non-null assertion.
     */
    inner class ActionMenuSendPagerAdapter(fm: FragmentManager?) :
        FragmentStatePagerAdapter(fm!!) {
        var services: ArrayList<ActionMenuSendFragment> = ArrayList<ActionMenuSendFragment>()
        var selection: ActionMenuSendFragment
        var additionalpages: ArrayList<ActionMenuSendFragment> = ArrayList<ActionMenuSendFragment>()

        /**
         * The selection page is created once and kept for the adapter's lifetime. No rebuild
         * method removes it.
         */
        init {
            selection = ActionMenuSendFragment.create(0 ,0)
            selection.listener = this@ActionMenuSendPagerFragment
        }

        fun addServices() {
            // Clearing additionalpages here means any configuration pages disappear when the
            // services are rebuilt.
            services.clear()
            additionalpages.clear()
            // The page count comes from integer division. If actionMenuItemsPerPage were 6, 13
            // services would give (13-1)/6 = 2, so pages 0 to 2. Kotlin division truncates toward
            // zero, so an empty list gives (0-1)/6 = 0 and one page is still created; maxPage is
            // negative only when the per-page count is 1.
            val maxPage = (AppPreferences.getSendServices().size-1)/ActionMenu.actionMenuItemsPerPage
            if (maxPage >= 0) {
                for(page in 0 .. maxPage) {
                    val fragment = ActionMenuSendFragment.create(1, page)
                    fragment.listener = this@ActionMenuSendPagerFragment
                    services.add(fragment)
                }
            }
        }

        fun addSelection() {
            services.clear()
            additionalpages.clear()
        }


        fun addServiceConfigurations(service: PhotoSyncService?) {
            // Only the additional pages are replaced, so the service pages stay in front and
            // servicePageCount still gives the offset of the first configuration page. A null
            // service leaves no additional pages. The page count uses the same integer division as
            // addServices.
            additionalpages.clear()
            service?.let {
                AppPreferences.configuredConfigurationsForService(service).let {
                    val maxPage = (it.count()-1)/ActionMenu.actionMenuItemsPerPage
                    if (maxPage >= 0) {
                        for(page in 0 .. maxPage) {
                            val fragment = ActionMenuSendFragment.create(3, page)
                            fragment.listener = this@ActionMenuSendPagerFragment
                            additionalpages.add(fragment)
                        }
                    }
                }
            }
        }

        /**
         * Leaves exactly two pages: the selection page at position 0 and one page of type 2 at
         * position 1.
         */
        fun addModifySelection() {
            additionalpages.clear()
            services.clear()
            val fragment = ActionMenuSendFragment.create(2, 0)
            fragment.listener = this@ActionMenuSendPagerFragment
            additionalpages.add(fragment)
        }

        /**
         * sendToActiveService uses this as the offset to the first additional page, which sits at
         * servicePageCount + 1.
         */
        val servicePageCount: Int
            get() = services.size

        /**
         * Worked layout: with 2 service pages and 1 additional page, the count is 4. Position 0 is
         * the selection page, and positions 1 and 2 map to services[0] and services[1]. Position 3
         * satisfies 3 >= 2+1, so it maps to additionalpages[0]. The stored instances are returned
         * each time rather than new ones.
         */
        override fun getItem(position: Int): Fragment {
            if (position == 0) {
                return selection
            } else if (position >= services.size+1) {
                return additionalpages.get(position-services.size-1)
            } else {
                return services.get(position-1)
            }
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            super.destroyItem(container, position, obj)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return super.instantiateItem(container, position)
        }

        /**
         * Always at least 1, because the selection page counts even when both lists are empty.
         */
        override fun getCount(): Int {
            return services.size+1+additionalpages.size
        }
    }

    companion object {
        /**
         * Logger name used when the store link in trialExpiredContract cannot be opened.
         */
        private val TAG: String = "ActionMenuSendPagerFragment"
    }
}
