/*
 * Shows the receive sources as a paged menu and starts the chosen receive flow. The pager adapter
 * builds one child fragment per page, and each page sends its clicks back to this fragment through
 * the receive-listener interface. A service tap is routed by the service's kind to the camera, a
 * USB search, a device search or a web-service receive. When a service is not licensed, a trial
 * prompt or an upgrade screen is shown, and its result comes back through launchers registered in
 * onCreate. A service with several saved configurations adds configuration pages to the pager, and
 * picking one ends in startWebServiceReceiveProcess. That method broadcasts the next step and
 * finishes the host activity.
 */
package com.elsavo.photosync.receiving

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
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
import com.elsavo.photosync.services.photoprism.PhotoPrismRESTClient
import com.elsavo.photosync.services.photoprism.PhotoPrismSettingsFragment
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.relex.circleindicator.CircleIndicator
import org.apache.log4j.Logger

/**
 * The fragment is also the click listener for every page, so taps on any page land in the
 * on...Clicked handlers below.
 */
class ActionMenuReceivePagerFragment : Fragment(), ActionMenuReceiveListener {
    private var mRoot: View? = null
    private var mPager: ViewPager? = null
    private var mPagerAdapter: ActionMenuReceivePagerAdapter? = null
    private var mIndicator: CircleIndicator? = null
    /**
     * Set by receiveFromActiveService. Configuration taps index into it with position + page ×
     * items per page, so it must stay the same list the configuration pages were built from.
     */
    private var configuredConfigurations: List<ServiceConfiguration>? = null
    var listener: ActionMenuReceiveListener? = null
    private var floatingSeparator: View? = null
    /**
     * Set only by a long click on an unlicensed service, just before the trial prompt opens.
     * trialReceiveResultContract reads it back, because the result callback carries no service of
     * its own.
     */
    private var receiveService: PhotoSyncService? = null
    /**
     * Assigned in onCreate, before the fragment is started, as the activity result API requires.
     * Reading any of these launchers before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var trialResultContract: ActivityResultLauncher<Intent>
    lateinit var trialReceiveResultContract: ActivityResultLauncher<Intent>
    lateinit var trialExpiredContract: ActivityResultLauncher<Intent>
    lateinit var canvioResultContract: ActivityResultLauncher<Intent>
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>
    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    /**
     * Used only to run receiveFromActiveService on the main dispatcher after trialResultContract
     * activates a trial.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Launcher for dialogs whose answer needs no handling. Its callback is empty, so whatever
        // they return is dropped.
        emptyResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        }
        // Handles the trial prompt for a web service picked by a normal tap. Only result code 10
        // goes on: it activates the trial for the active service's SKU, and on success the flow
        // restarts at receiveFromActiveService. Any other code does nothing.
        trialResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                if (PhotoSyncApp.getActiveService() != null) {
                    // The active service is read at the time of the result, so it is whichever
                    // service receiveFromService made active before it showed the prompt.
                    PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(PhotoSyncApp.getActiveService()!!), object : TrialActivationListener {
                        override fun onTrialActivationSuccess() {
                            uiScope.launch {
                                receiveFromActiveService()
                            }
                        }

                        override fun onTrialActivationFailure(error: String) {
                            // Every trial launcher builds the same failure bundle, which sets only
                            // a negative button label. The network error dialogs further down set
                            // tpositive instead.
                            val trialFailureBundle = Bundle()
                            trialFailureBundle.putString("ttitle", resourceTranslation(R.string.error))
                            trialFailureBundle.putString("tmessage", resourceTranslation(R.string.trial_activation_failure))
                            trialFailureBundle.putString("tnegative", resourceTranslation(R.string.cancel))
                            trialFailureBundle.putInt("dialogtype", 2)
                            trialFailureBundle.putBoolean("bforcelight", true)
                            activity?.let {
                                startAlertDialogFor(it, emptyResultContract, trialFailureBundle)
                            }                    }
                    })
                }
            }
        }
        // Handles the expired-trial dialog. Result code 10 opens the store URL for the active
        // service's SKU with ACTION_VIEW. A null SKU or a null URL skips this, and a device with
        // no app for the URL only logs the ActivityNotFoundException.
        trialExpiredContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                if (PhotoSyncApp.getActiveService() != null) {
                    try {
                        val sku = PhotoSyncPrefs.getSkuForService(PhotoSyncApp.getActiveService()!!)
                        val storeurl: Uri? = sku?.let { PhotoSyncPrefs.getStoreURL(it) }
                        if (storeurl != null) {
                            val intent = Intent(Intent.ACTION_VIEW, storeurl)
                            activity?.startActivity(intent)
                        }
                    } catch (e: ActivityNotFoundException) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "There is no app installed that is able to handle web URLs: "))
                    }
                }
            }
        }
        // Works like trialResultContract but serves the long-click path. The service comes from
        // receiveService, not the active service. On success it goes through receiveFromService,
        // which makes the service active and routes it by kind.
        trialReceiveResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                val service = receiveService
                if (service != null) {
                    PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(service), object : TrialActivationListener {
                        override fun onTrialActivationSuccess() {
                            receiveFromService(service)
                        }

                        override fun onTrialActivationFailure(error: String) {
                            val trialFailureBundle = Bundle()
                            trialFailureBundle.putString("ttitle", resourceTranslation(R.string.error))
                            trialFailureBundle.putString("tmessage", resourceTranslation(R.string.trial_activation_failure))
                            trialFailureBundle.putString("tnegative", resourceTranslation(R.string.cancel))
                            trialFailureBundle.putInt("dialogtype", 2)
                            trialFailureBundle.putBoolean("bforcelight", true)
                            activity?.let {
                                startAlertDialogFor(it, emptyResultContract, trialFailureBundle)
                            }                    }
                    })
                }
            }
        }
        // Trial prompt result for the device-search service in receiveFromService. On success it
        // calls searchForActiveService directly, which checks Wi-Fi and sends the device-search
        // broadcast.
        canvioResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                if (PhotoSyncApp.getActiveService() != null) {
                    PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(PhotoSyncApp.getActiveService()!!), object : TrialActivationListener {
                        override fun onTrialActivationSuccess() {
                            searchForActiveService()
                        }

                        override fun onTrialActivationFailure(error: String) {
                            val trialFailureBundle = Bundle()
                            trialFailureBundle.putString("ttitle", resourceTranslation(R.string.error))
                            trialFailureBundle.putString("tmessage", resourceTranslation(R.string.trial_activation_failure))
                            trialFailureBundle.putString("tnegative", resourceTranslation(R.string.cancel))
                            trialFailureBundle.putInt("dialogtype", 2)
                            trialFailureBundle.putBoolean("bforcelight", true)
                            activity?.let {
                                startAlertDialogFor(it, emptyResultContract, trialFailureBundle)
                            }                    }
                    })
                }
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated with no parent, so layout params from the XML root are not resolved
        // against the container. The view is kept in mRoot for the lookups in onViewCreated.
        mRoot = inflater.inflate(R.layout.actionmenu_receive, null)
        return mRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (mRoot != null) {
            mPager = mRoot!!.findViewById(R.id.receive_pager)
            // The child fragment manager owns the page fragments, so they live and are restored
            // with this fragment. The adapter's init reads the receive services at this moment, so
            // the service pages show the list as it was when the view was created.
            mPagerAdapter = ActionMenuReceivePagerAdapter(childFragmentManager)
            if (mPager != null) mPager!!.adapter = mPagerAdapter
            if (mPager != null) mPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {}
            })
            mIndicator = mRoot!!.findViewById(R.id.receivePageIndicator)
            // The indicator is bound after the adapter is set, so it sees the first page count.
            // When the count later changes, receiveFromActiveService rebuilds the dots with
            // createIndicators.
            if (mIndicator != null) mIndicator!!.setViewPager(mPager)
            floatingSeparator = mRoot!!.findViewById(R.id.floating_separator)
            // Without the floating menu, the separator is removed and the indicator padding
            // becomes 10, 30, 10, 10 pixels.
            if (!PhotoSyncApp.usesFloatingActionMenu()) {
                if (floatingSeparator != null) floatingSeparator!!.visibility = View.GONE
                if (mIndicator != null) mIndicator!!.setPadding(10, 30, 10, 10)
            }
        }
    }

    /**
     * The pages are two lists placed end to end, with service pages first and configuration pages
     * after. A position below services.size is a service page, and any later position p maps to
     * configurations[p - services.size]. For example, 2 service pages and 3 configuration pages
     * give a count of 5, and position 3 returns configurations[1].
     */
    private inner class ActionMenuReceivePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        var services = ArrayList<ActionMenuReceiveFragment>()
        var configurations = ArrayList<ActionMenuReceiveFragment>()
        /**
         * Rebuilds only the configuration pages and keeps the service pages, so the pager stays
         * one strip. A null service leaves the configuration list empty.
         */
        fun addServiceConfigurations(service: PhotoSyncService?) {
            configurations.clear()
            if (service != null) {
                // pageCount is the last page index, not a count: (n - 1) / k, using truncating
                // integer division. For example, 7 configurations at 6 per page give 1, so pages 0
                // and 1 are made. An empty list gives -1 / k, which is 0 when k is above 1, so one
                // page is still made.
                val pageCount = (AppPreferences.configuredConfigurationsForService(service).size - 1) / ActionMenu.actionMenuItemsPerPage
                if (pageCount >= 0) {
                    var i = 0
                    while (i <= pageCount) {
                        // mode 1: service configuration pages
                        val fragment = ActionMenuReceiveFragment.create(1, i)
                        // Points the page's click callbacks at the outer fragment, not at the
                        // adapter.
                        fragment.listener = this@ActionMenuReceivePagerFragment
                        configurations.add(fragment)
                        i++
                    }
                }
            }
        }

        /**
         * Index of the first configuration page. receiveFromActiveService moves the pager here
         * after adding configurations.
         */
        val servicePageCount: Int
            get() = services.size

        override fun getItem(position: Int): Fragment {
            return if (position >= services.size) configurations[position - services.size] else {
                services[position]
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return super.instantiateItem(container, position)
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            super.destroyItem(container, position, `object`)
        }

        override fun getCount(): Int {
            return services.size + configurations.size
        }

        /**
         * The service pages are built once, when the adapter is created, using the same last-index
         * arithmetic. For example, 13 services at 6 per page give pageCount 2, so three pages.
         */
        init {
            val pageCount = (AppPreferences.getReceiveServices().size - 1) / ActionMenu.actionMenuItemsPerPage
            if (pageCount >= 0) {
                for (i in 0..pageCount) {
                    // mode 0: service pages
                    val fragment = ActionMenuReceiveFragment.create(0, i)
                    fragment.listener = this@ActionMenuReceivePagerFragment
                    services.add(fragment)
                }
            }
        }
    }

    /**
     * Stores the current selections as transfer objects and broadcasts a USB device search in
     * receive mode for the active service. It then finishes the host activity, even when no
     * service is active.
     */
    protected fun searchForUSBDevice() {
        val activeService = PhotoSyncApp.getActiveService()
        if (activeService != null) {
            PhotoSyncApp.setTransferObjects(Selections.selections, true)
            val intent = Intent("com.elsavo.photosync.startusbsearch-broadcast")
            intent.putExtra("service", activeService.id)
            intent.putExtra("iscross", false)
            intent.putExtra("receive", true)
            PhotoSyncApp.getAppContext().sendBroadcast(intent)
        }
        activity?.finish()
    }

    /**
     * Needs Wi-Fi. Without it, only an error dialog is shown and the activity stays open. With
     * Wi-Fi, the service whose title equals the literal below gets a device-search broadcast, and
     * every other service gets the receive-info broadcast. The activity then finishes whether or
     * not a service was active.
     */
    protected fun searchForActiveService() {
        if (!PhotoSyncApp.isWifi()) {
            val noWifiBundle: Bundle = Bundle()
            noWifiBundle.putString("ttitle", resourceTranslation(R.string.error))
            noWifiBundle.putString("tmessage", resourceTranslation(R.string.no_wifi_connection))
            noWifiBundle.putString("tpositive", resourceTranslation(R.string.cancel))
            noWifiBundle.putInt("dialogtype", 2)
            activity?.let {
                startAlertDialogFor(
                    it,
                    emptyResultContract,
                    noWifiBundle
                )
            }
        } else {
            val activeService = PhotoSyncApp.getActiveService()
            if (activeService != null) {
                PhotoSyncApp.setTransferObjects(Selections.selections, true)
                if (activeService.title == "Canvio") {
                    val intent = Intent("com.elsavo.photosync.startdevicesearch-broadcast")
                    intent.putExtra("service", activeService.id)
                    intent.putExtra("iscross", false)
                    intent.putExtra("receive", true)
                    PhotoSyncApp.getAppContext().sendBroadcast(intent)
                } else {
                    val intent = Intent("com.elsavo.photosync.openreceiveinfo-broadcast")
                    intent.putExtra("service", activeService.id)
                    PhotoSyncApp.getAppContext().sendBroadcast(intent)
                }
            }
            activity?.finish()
        }
    }

    /**
     * Checks connectivity and loads the active service's saved configurations. It then either
     * starts receiving or, for a multi-configuration service with two or more configurations,
     * shows the configuration pages and waits for a tap.
     */
    protected fun receiveFromActiveService() {
        val activeService = PhotoSyncApp.getActiveService()
        if (activeService != null) {
            // These four titles, compared in lower case, may go on with Wi-Fi alone. The error
            // shows only when there is neither internet nor Wi-Fi. Every other service needs an
            // internet connection.
            if (activeService.title.lowercase() == "ftp" || activeService.title.lowercase() == "smb" || activeService.title.lowercase() == "webdav" || activeService.title.lowercase() == "photoprism") {
                if (!PhotoSyncApp.isConnectedToInternet()) {
                    if (!PhotoSyncApp.isWifi()) {
                        val noInternetBundle = Bundle()
                        noInternetBundle.putString("ttitle", resourceTranslation(R.string.error))
                        noInternetBundle.putString("tmessage", resourceTranslation(R.string.no_internet_or_wifi_connection))
                        noInternetBundle.putString("tpositive", resourceTranslation(R.string.cancel))
                        noInternetBundle.putInt("dialogtype", 2)
                        activity?.let { startAlertDialogFor(it, emptyResultContract, noInternetBundle) }
                        return
                    }
                }
            } else {
                if (!PhotoSyncApp.isConnectedToInternet()) {
                    val noInternetBundle = Bundle()
                    noInternetBundle.putString("ttitle", resourceTranslation(R.string.error))
                    noInternetBundle.putString("tmessage", resourceTranslation(R.string.no_internet_connection))
                    noInternetBundle.putString("tpositive", resourceTranslation(R.string.cancel))
                    noInternetBundle.putInt("dialogtype", 2)
                    activity?.let { startAlertDialogFor(it, emptyResultContract, noInternetBundle) }
                    return
                }
            }
            // The active configuration is cleared first. If nothing below selects one,
            // startWebServiceReceiveProcess sees null and takes its unconfigured branch.
            PhotoSyncApp.setActiveServiceConfiguration(null)
            AppPreferences.initMultipleConfigurationService(activeService)
            configuredConfigurations = AppPreferences.configuredConfigurationsForService(activeService)
            if (configuredConfigurations != null) {
                if (activeService.supportsMultipleConfigurations) {
                    // Zero or one configuration needs no choice. One configuration becomes active;
                    // with zero, the active configuration stays null.
                    if (configuredConfigurations!!.size == 0 || configuredConfigurations!!.size == 1) {
                        if (configuredConfigurations!!.size == 1) {
                            PhotoSyncApp.setActiveServiceConfiguration(configuredConfigurations!![0])
                        }
                        startWebServiceReceiveProcess()
                    } else {
                        // switch the pager to the configuration pages
                        viewMode = 1
                        // With two or more configurations, the configuration pages are added after
                        // the service pages. The adapter is set again and notified, the indicator
                        // dots are rebuilt for the new count, and the pager jumps to the first
                        // configuration page.
                        mPagerAdapter?.let { adapter ->
                            adapter.addServiceConfigurations(activeService)
                            if (mPager != null) mPager!!.adapter = adapter
                            adapter.notifyDataSetChanged()
                            if (mIndicator != null) mIndicator!!.createIndicators(adapter.getCount(), adapter.servicePageCount + 1)
                            if (mPager != null) mPager!!.setCurrentItem(adapter.servicePageCount)
                        }
                    }
                } else {
                    // Services without multiple configurations never show configuration pages.
                    // Exactly one saved configuration becomes active; any other count leaves it
                    // null.
                    if (configuredConfigurations!!.size == 1) {
                        PhotoSyncApp.setActiveServiceConfiguration(configuredConfigurations!![0])
                    }
                    startWebServiceReceiveProcess()
                }
            }
        }
    }

    /**
     * Makes the tapped service active, then routes it in this order: camera, USB camera, web
     * services other than the device-search one, then all remaining services. A null service does
     * nothing.
     */
    fun receiveFromService(activeService: PhotoSyncService?) {
        if (activeService != null) {
            PhotoSyncApp.setActiveService(activeService)
            val currentService = activeService.title.lowercase()
            // The camera is matched after lowercasing, while the later checks compare the title
            // exactly as stored.
            if (currentService == "camera") {
                val intent = Intent("com.elsavo.photosync.opencamera-broadcast")
                PhotoSyncApp.getAppContext().sendBroadcast(intent)
                activity?.finish()
            } else if (activeService.title == "usb_camera") {
                // A valid USB service starts the USB search. An invalid one opens the
                // feature-level screen; this path has no trial prompt.
                if (PhotoSyncPrefs.isValidService(activeService)) {
                    searchForUSBDevice()
                } else {
                    activity?.let { activity ->
                        val parameters = HashMap<String, Any>()
                        parameters["request_upgrade_to_premium"] = PhotoSyncPrefs.isPremiumService(activeService)
                        PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity, FeatureLevelActivity::class.java, parameters)
                    }
                }
            } else if (activeService.isWebService && activeService.title != "Canvio") {
                // A valid web service goes to receiveFromActiveService. Otherwise, when
                // isRelease40 is on and a SKU exists, an expired trial opens the expired dialog
                // and any other trial state opens the trial prompt, whose result reaches
                // trialResultContract. A null SKU shows nothing.
                if (PhotoSyncPrefs.isValidService(activeService)) {
                    receiveFromActiveService()
                } else {
                    if (PhotoSyncPrefs.isRelease40) {
                        val sku = PhotoSyncPrefs.getSkuForService(activeService)
                        if (sku != null) {
                            activity?.let { activity ->
                                if (PhotoSyncPrefs.isExpiredTrial(sku)) {
                                    PhotoSyncPrefs.openTrialExpiredDialog(activity, sku, trialExpiredContract, false)
                                } else {
                                    PhotoSyncPrefs.showTrialMessage(sku, activity, trialResultContract, false)
                                }
                            }
                        }
                    } else {
                        activity?.let { activity ->
                            val parameters = HashMap<String, Any?>()
                            parameters["request_upgrade_to_premium"] = PhotoSyncPrefs.isPremiumService(activeService)
                            PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity, FeatureLevelActivity::class.java, parameters)
                        }
                    }
                }
            } else {
                // The device-search service uses the same trial handling, but its prompt reports
                // to the launcher whose success calls searchForActiveService. When valid, it goes
                // straight to searchForActiveService, as every other non-web service does.
                if (activeService.title == "Canvio") {
                    if (!PhotoSyncPrefs.isValidService(activeService)) {
                        if (PhotoSyncPrefs.isRelease40) {
                            val sku = PhotoSyncPrefs.getSkuForService(activeService)
                            if (sku != null) {
                                activity?.let { activity ->
                                    if (PhotoSyncPrefs.isExpiredTrial(sku)) {
                                        PhotoSyncPrefs.openTrialExpiredDialog(activity, sku, trialExpiredContract, false)
                                    } else {
                                        PhotoSyncPrefs.showTrialMessage(sku, activity, canvioResultContract, false)
                                    }
                                }
                            }
                        } else {
                            activity?.let { activity ->
                                val parameters = HashMap<String, Any?>()
                                parameters["request_upgrade_to_premium"] = PhotoSyncPrefs.isPremiumService(activeService)
                                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity, FeatureLevelActivity::class.java, parameters)
                            }
                        }
                    } else {
                        searchForActiveService()
                    }
                } else {
                    searchForActiveService()
                }
            }
        }
    }

    /**
     * position indexes getReceiveServices as read at the time of the tap.
     */
    override fun onReceiveServiceClicked(position: Int, fragment: View?) {
        receiveFromService(AppPreferences.getReceiveServices()[position])
    }

    override fun onReceiveServiceLongClicked(position: Int, fragment: View?) {
        val service = AppPreferences.getReceiveServices()[position]
        // For an unlicensed service with isRelease40 on and a SKU, the service is stored in
        // receiveService before the prompt, so trialReceiveResultContract can resume with it. When
        // isRelease40 is off, the tap is handled like a normal tap.
        if (!PhotoSyncPrefs.isValidService(service)) {
            if (PhotoSyncPrefs.isRelease40) {
                val sku = PhotoSyncPrefs.getSkuForService(service)
                if (sku != null) {
                    activity?.let { activity ->
                        receiveService = service
                        if (PhotoSyncPrefs.isExpiredTrial(sku)) {
                            PhotoSyncPrefs.openTrialExpiredDialog(activity, sku, trialExpiredContract, false)
                        } else {
                            PhotoSyncPrefs.showTrialMessage(sku, activity, trialReceiveResultContract, false)
                        }
                    }
                }
            } else {
                receiveFromService(service)
            }
        } else if (service.supportsMultipleConfigurations) {
            receiveFromService(service)
        } else {
            // Any other valid service opens its settings only if it has at least one
            // configuration: full screen on phones, floating on tablets. With zero configurations,
            // nothing happens.
            if (service.configurationCount > 0) {
                PhotoSyncApp.setSettingsService(service)
                // The settings target is set app-wide before launch, and the bundle carries only
                // the service id and the receiving flag.
                PhotoSyncApp.setSettingsServiceConfiguration((service).configuredConfiguration)
                val configureBundle = Bundle()
                configureBundle.putLong("CONFIGURE_SERVICE", service.id)
                configureBundle.putBoolean("is_receiving", true)
                if (!PhotoSyncApp.isTablet) {
                    PhotoSyncApp.getMainActivity()?.let { startActivityFor(it, SettingsActivity::class.java, startSettingsContract, configureBundle) }
                } else {
                    PhotoSyncApp.getMainActivity()?.let { it.startFloatingActivityFor(SettingsActivity::class.java, configureBundle, R.anim.fade_in, R.anim.fade_out) }
                }
            }
        }
    }

    /**
     * Maps a tap back to an index in configuredConfigurations as position + page × items per page.
     * For example, at 6 per page the third item on page 1 gives 2 + 1 × 6 = 8. The page comes from
     * casting the view to ReceiveActionMenuView, and a null view counts as page 0.
     */
    override fun onReceiveServiceConfigurationClicked(position: Int, fragment: View?) {
        try {
            var currentPage = 0
            if (fragment != null) {
                currentPage = (fragment as ReceiveActionMenuView).page
            }
            // If configuredConfigurations is null, the active configuration keeps its earlier
            // value when receiving starts.
            configuredConfigurations?.also { PhotoSyncApp.setActiveServiceConfiguration(configuredConfigurations!![position + currentPage * ActionMenu.actionMenuItemsPerPage]) }
            startWebServiceReceiveProcess()
        } catch (exception: Exception) {
            // Any exception in this handler, such as an out-of-range index or a failed cast,
            // finishes the host activity instead of starting a receive.
            requireActivity().finish()
        }
    }

    /**
     * Uses the same index mapping as a normal tap. An unlicensed active service skips settings and
     * starts receiving directly. Otherwise, the chosen configuration opens in settings with
     * no_autologin set.
     */
    override fun onReceiveServiceConfigurationLongClicked(position: Int, fragment: View?) {
        try {
            var currentPage = 0
            if (fragment != null) {
                currentPage = (fragment as ReceiveActionMenuView).page
            }
            configuredConfigurations?.also { PhotoSyncApp.setActiveServiceConfiguration(configuredConfigurations!![position + currentPage * ActionMenu.actionMenuItemsPerPage]) }
            if (PhotoSyncApp.getActiveService() != null) {
                if (!PhotoSyncPrefs.isValidService(PhotoSyncApp.getActiveService()!!)) {
                    startWebServiceReceiveProcess()
                    return
                }
            }
            if (configuredConfigurations == null) {
                startWebServiceReceiveProcess()
            } else {
                PhotoSyncApp.setSettingsService(PhotoSyncApp.getActiveService())
                PhotoSyncApp.setSettingsServiceConfiguration(PhotoSyncApp.getActiveServiceConfiguration())
                val configureBundle = Bundle()
                (PhotoSyncApp.getActiveService())?.let { configureBundle.putLong("CONFIGURE_SERVICE", it.id) }
                configureBundle.putBoolean("is_receiving", true)
                configureBundle.putBoolean("no_autologin", true)
                if (!PhotoSyncApp.isTablet) {
                    PhotoSyncApp.getMainActivity()?.let { startActivityFor(it, SettingsActivity::class.java, startSettingsContract, configureBundle) }
                } else {
                    PhotoSyncApp.getMainActivity()?.let {
                        it.startFloatingActivityFor(SettingsActivity::class.java, configureBundle, R.anim.fade_in, R.anim.fade_out)
                    }
                }
            }
        } catch (exception: Exception) {
            requireActivity().finish()
        }
    }

    /**
     * Registered in the property initializer, which runs when the fragment is constructed, well
     * before it is started. Its result is ignored.
     */
    val startSettingsContract: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->

    }
    // 0: service pages, 1: service configuration pages
    private var viewMode = 0
    /**
     * Final step of every receive path here: it broadcasts what the host should open next and
     * finishes the host activity. With no active configuration, it sends the unconfigured-service
     * broadcast and finishes with RESULT_OK. With one, the service matched by title below whose
     * open-web-interface preference is true gets a broadcast with its base URL. Every other
     * service gets the remote-browser broadcast.
     */
    protected fun startWebServiceReceiveProcess() {
        if (PhotoSyncApp.getActiveServiceConfiguration() == null) {
            PhotoSyncApp.setSettingsServiceConfiguration(null)
            val intent = Intent("com.elsavo.photosync.receiveunconfiguredservice-broadcast")
            PhotoSyncApp.getAppContext().sendBroadcast(intent)
            try {
                // activity!! throws NullPointerException once the fragment is detached. The catch
                // turns that into a log line, and the broadcast already sent still stands.
                val currentActivity = activity!!
                currentActivity.setResult(AppCompatActivity.RESULT_OK, currentActivity.intent)
                currentActivity.finish()
            } catch (npe: NullPointerException) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Window did no longer exist")
            }
        } else {
            val service = PhotoSyncApp.getActiveService()
            // A null active service sends nothing and leaves the activity open.
            if (service != null) {
                val currentService = service.title.lowercase()
                if (currentService == "photoprism" && PhotoSyncPrefs.getBooleanPreference(PhotoSyncApp.getActiveServiceConfiguration(), PhotoPrismSettingsFragment.PREF_KEY_PHOTOPRISM_OPEN_WEBINTERFACE, false)) {
                    val intent = Intent("com.elsavo.photosync.openweb-broadcast")
                    intent.putExtra("url", PhotoPrismRESTClient.getInstance(PhotoSyncApp.getActiveServiceConfiguration()).getBaseUrl())
                    PhotoSyncApp.getAppContext().sendBroadcast(intent)
                    try {
                        requireActivity().finish()
                    } catch (npe: NullPointerException) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Window did no longer exist")
                    }
                } else {
                    val intent = Intent("com.elsavo.photosync.remotebrowser-broadcast")
                    if (!service.isFolderBased) intent.putExtra("gallery", "1") // services without folders use gallery mode
                    PhotoSyncApp.getAppContext().sendBroadcast(intent)
                    try {
                        requireActivity().finish()
                    } catch (npe: NullPointerException) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Window did no longer exist")
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "ActionMenuReceivePagerFragment"
    }
}
