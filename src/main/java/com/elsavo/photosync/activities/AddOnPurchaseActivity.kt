/*
 * Shows a list of four purchasable add-ons, fills in their store prices, and lets the user start
 * or remove trials for three of them. onCreate builds a Hashtable of AddOnPurchase entries keyed
 * by SKU and hands it to the list adapter. It registers one result launcher per trial dialog, then
 * starts the billing price query. Trial changes, price results and each resume all end the same
 * way: refreshAdapter re-reads paid and trial state from preferences on the shared AddOnPurchase
 * objects, then adapter.notifyDataSetChanged redraws the rows.
 */
package com.elsavo.photosync.activities

import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.transition.TransitionInflater
import android.content.Intent
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.PurchasesUpdatedListener
import com.elsavo.extensions.fixOrientation
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.styleSystemBars
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.adapters.AddOnPurchaseListAdapter
import com.elsavo.photosync.fragments.AlbumContentFragment
import com.elsavo.photosync.inapp.BillingHelper
import com.elsavo.photosync.inapp.BillingHelperInitializationListener
import com.elsavo.photosync.inapp.InAppOfferingsQueryListener
import com.elsavo.photosync.inapp.PhotoSyncBillingHelper
import com.elsavo.photosync.inapp.SkuObject
import com.elsavo.photosync.inapp.maintenance.AddOnPurchase
import com.elsavo.photosync.inapp.maintenance.AddOnPurchaseDataProvider
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener
import com.elsavo.photosync.media.Screenshot
import com.elsavo.photosync.services.PhotoSyncRESTClient
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Hashtable
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

class AddOnPurchaseActivity : PhotoSyncAppCompatActivity() {
    /**
     * Left null until the end of onCreate; every later refresh reaches it through a safe call, so
     * a callback that arrives earlier redraws nothing.
     */
    internal var adapter: RecyclerView.Adapter<*>? = null
    private var inAppListView: RecyclerView? = null
    private var manager: RecyclerView.LayoutManager? = null
    /**
     * Keys are SKU strings and each key maps to its own AddOnPurchase. onCreate replaces the
     * table, and refreshAdapter and the price callbacks then change those same objects in place.
     */
    protected var inAppPurchases: Hashtable<String, AddOnPurchase> = Hashtable()
    /**
     * Stays null until the first initIAP call creates it; once set, later initIAP calls only
     * re-run the price query.
     */
    var billingHelper: PhotoSyncBillingHelper? = null
    /**
     * Used for alert dialogs whose result is not needed; its callback does nothing.
     */
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>
    /**
     * All launchers are lateinit and are assigned in onCreate, which AndroidX requires to happen
     * before the activity is started; reading one before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var scheduleTrialMessageContract: ActivityResultLauncher<Intent>
    lateinit var autotransferTrialMessageContract: ActivityResultLauncher<Intent>
    lateinit var photoservicesTrialMessageContract: ActivityResultLauncher<Intent>
    lateinit var nasTrialMessageContract: ActivityResultLauncher<Intent>
    lateinit var removeAutotransferTrialMessageContract: ActivityResultLauncher<Intent>
    lateinit var removeNasTrialMessageContract: ActivityResultLauncher<Intent>
    lateinit var removePhotoservicesTrialMessageContract: ActivityResultLauncher<Intent>

    /**
     * The transition override follows super.finish() so the tablet fade replaces the default close
     * animation.
     */
    override fun finish() {
        super.finish()
        if (PhotoSyncApp.isTablet) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * setTheme must run before super.onCreate and setContentView, or the inflated views would not
     * pick up the chosen theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (PhotoSyncApp.isTablet) {
            setTheme(PhotoSyncApp.getThemeStyle(7))
        } else {
            setTheme(PhotoSyncApp.getThemeStyle(6))
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.addon_purchase)
        // Only on phones does the screen slide up from the bottom over a window background taken
        // from Screenshot.image.
        if (!PhotoSyncApp.isTablet) {
            val currentWindow = window
            val slide = TransitionInflater.from(this)
                .inflateTransition(R.transition.slide_in_from_bottom)
            // Excluding the status and navigation bar backgrounds keeps the system bars still
            // while the content slides.
            slide.excludeTarget(android.R.id.statusBarBackground, true)
            slide.excludeTarget(android.R.id.navigationBarBackground, true)
            currentWindow.enterTransition = slide
            currentWindow.exitTransition = null
            currentWindow.reenterTransition = null

            currentWindow.allowEnterTransitionOverlap = true
            currentWindow.allowReturnTransitionOverlap = true
            // Skipped on tablets, which keep their own window background and use the fade set in
            // finish.
            currentWindow.setBackgroundDrawable(BitmapDrawable(
                resources,
                Screenshot.image
            ))

            if (PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK) {
                styleSystemBars(false, true)
            } else {
                styleSystemBars(false, true)
            }

            // Postponing holds the slide until the first frame is about to draw, so the transition
            // runs on laid-out views.
            supportPostponeEnterTransition()

            val slideView: View = currentWindow.decorView


            slideView.viewTreeObserver
                .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Removing the listener first makes the pre-draw hook run only once.
                        slideView.viewTreeObserver.removeOnPreDrawListener(this)
                        supportStartPostponedEnterTransition()

                        // Returning true lets the pending frame draw.
                        return true
                    }
                })
        }

        val card = findViewById<CardView>(R.id.contentArea)
        val container = findViewById<LinearLayoutCompat>(R.id.container)

        // On tablets both the card and the container take the theme background; on phones only the
        // container is recoloured.
        if (PhotoSyncApp.isTablet) {
            card?.setCardBackgroundColor(
                ResourcesCompat.getColor(resources, PhotoSyncApp.getResourceForTheme(
                    R.color.TBSettingsWindowBackgroundColorLight,
                    R.color.TBSettingsWindowBackgroundColorDark
                ), null)
            )
            container.setBackgroundResource(
                PhotoSyncApp.getResourceForTheme(
                    R.color.TBSettingsWindowBackgroundColorLight,
                    R.color.TBSettingsWindowBackgroundColorDark
                )
            )
        } else {
            container.setBackgroundResource(
                    PhotoSyncApp.getResourceForTheme(
                            R.color.TBSettingsWindowBackgroundColorLight,
                            R.color.TBSettingsWindowBackgroundColorDark
                    )
            )
        }

        val toolbar = findViewById<Toolbar>(R.id.photosync_toolbar)
        val title = findViewById<AppCompatTextView>(R.id.toolbar_title)
        setSupportActionBar(toolbar)

        val dividerView = findViewById<View>(R.id.toolbar_divider)
        dividerView?.setBackgroundResource(
            PhotoSyncApp.getResourceForTheme(
                R.color.TBToolbarDividerColorLight,
                R.color.TBToolbarDividerColorDark
            )
        )

        val bottomDividerView = findViewById<View>(R.id.bottom_toolbar_divider)
        bottomDividerView?.setBackgroundResource(
            PhotoSyncApp.getResourceForTheme(
                R.color.TBToolbarDividerColorLight,
                R.color.TBToolbarDividerColorDark
            )
        )

        // Enable the Up button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        if (title != null) {
            // The translated string is used as a format pattern, with the app name as its
            // argument.
            title.text = String.format(R.string.inapp_settings.resourceTranslation(), PhotoSyncPrefs.appName())
        }

        inAppListView = findViewById(R.id.inapplist)

        // Replacing the table drops any entries left from an earlier instance before the four
        // entries below are added.
        inAppPurchases = Hashtable()

        // The full-featured entry is the only one whose trial is never set here or in
        // refreshAdapter's initial data; the order values 0 to 3 give each entry its own position.
        val fp = AddOnPurchase()
        fp.sku = "com.elsavo.photosync.fullfeatured"
        fp.thumbnailURL = "inapp_full"
        fp.title = R.string.sku_complete.resourceTranslation()
        fp.description = R.string.sku_complete_desc.resourceTranslation()
        // Price starts empty and is filled only when the billing query returns a matching SKU.
        fp.price = ""
        fp.isExternal = false
        fp.order = 0
        fp.storeUrl = "market://details?id=com.elsavo.photosync.fullfeatured"
        fp.isPayed = PhotoSyncPrefs.isAddOnInstalled("com.elsavo.photosync.fullfeatured")
        inAppPurchases[fp.sku] = fp

        val at = AddOnPurchase()
        at.sku = "com.elsavo.photosync.autotransfer"
        at.thumbnailURL = "inapp_autotransfer"
        at.title = R.string.sku_autotransfer.resourceTranslation()
        at.description = R.string.sku_autotransfer_desc.resourceTranslation()
        at.price = ""
        at.isExternal = false
        at.order = 1
        at.trial = PhotoSyncPrefs.getTrialTime("com.elsavo.photosync.autotransfer")
        at.storeUrl = "market://details?id=com.elsavo.photosync.autotransfer"
        at.isPayed = PhotoSyncPrefs.isAddOnInstalled("com.elsavo.photosync.autotransfer")
        inAppPurchases[at.sku] = at

        val nas = AddOnPurchase()
        nas.sku = "com.elsavo.photosync.nas"
        nas.thumbnailURL = "inapp_nas"
        nas.title = R.string.sku_nas.resourceTranslation()
        nas.description = R.string.sku_nas_desc.resourceTranslation()
        nas.price = ""
        nas.isExternal = false
        nas.storeUrl = "market://details?id=com.elsavo.photosync.nas"
        nas.order = 2
        nas.trial = PhotoSyncPrefs.getTrialTime("com.elsavo.photosync.nas")
        nas.isPayed = PhotoSyncPrefs.isAddOnInstalled("com.elsavo.photosync.nas")
        inAppPurchases[nas.sku] = nas

        val ps = AddOnPurchase()
        ps.sku = "com.elsavo.photosync.photoservices"
        ps.thumbnailURL = "inapp_cloud"
        ps.title = R.string.sku_photoservices.resourceTranslation()
        ps.description = R.string.sku_photoservices_desc.resourceTranslation()
        ps.price = ""
        ps.isExternal = false
        ps.storeUrl = "market://details?id=com.elsavo.photosync.photoservices"
        ps.order = 3
        ps.trial = PhotoSyncPrefs.getTrialTime("com.elsavo.photosync.photoservices")
        ps.isPayed = PhotoSyncPrefs.isAddOnInstalled("com.elsavo.photosync.photoservices")
        inAppPurchases[ps.sku] = ps

        emptyResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        }

        // Only a result code of 10 acts, and only on Android 12 (API 31) and above, where the
        // exact-alarm settings screen for this package exists.
        scheduleTrialMessageContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        val intent = Intent().apply {
                            action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                            data = Uri.parse("package:" + PhotoSyncApp.appContext.packageName)
                        }

                        // The catch covers devices with no activity for this action; the failure
                        // is logged under the fragment's tag and the user sees nothing.
                        startActivity(intent)
                    } catch (e: Exception) {
                        Logger.getLogger(AlbumContentFragment.TAG).error(
                            PhotoSyncApp.logInfo +
                                    PhotoSyncApp.getExceptionMessage(e, "Unable to open exact alarm permission screen: ")
                        )
                    }
                }
            }
        }

        // After the dialog returns 10, the trial is activated for the autotransfer SKU; on success
        // the row is refreshed from preferences inside uiScope.
        autotransferTrialMessageContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                val act = this
                PhotoSyncPrefs.activateTrial("com.elsavo.photosync.autotransfer", object : TrialActivationListener {
                    override fun onTrialActivationSuccess() {
                        uiScope.launch {
                            refreshAdapter()
                            act.adapter?.notifyDataSetChanged()
                        }
                    }

                    // The error text from the listener is not shown; the dialog always uses the
                    // generic failure message with a cancel button, and its result is ignored
                    // through emptyResultContract.
                    override fun onTrialActivationFailure(error: String) {
                        val bundle = Bundle()
                        bundle.putString("ttitle", R.string.error.resourceTranslation())
                        bundle.putString("tmessage", R.string.trial_activation_failure.resourceTranslation())
                        bundle.putString("tnegative", R.string.cancel.resourceTranslation())
                        bundle.putBoolean("bforcelight", true)
                        bundle.putInt("dialogtype", 2)
                        startAlertDialogFor(emptyResultContract, bundle)
                    }
                })
            }
        }

        // Same flow as the autotransfer trial, for the photoservices SKU.
        photoservicesTrialMessageContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                val act = this
                PhotoSyncPrefs.activateTrial("com.elsavo.photosync.photoservices", object : TrialActivationListener {
                    override fun onTrialActivationSuccess() {
                        uiScope.launch {
                            refreshAdapter()
                            act.adapter?.notifyDataSetChanged()
                        }
                    }

                    override fun onTrialActivationFailure(error: String) {
                        val bundle = Bundle()
                        bundle.putString("ttitle", R.string.error.resourceTranslation())
                        bundle.putString("tmessage", R.string.trial_activation_failure.resourceTranslation())
                        bundle.putString("tnegative", R.string.cancel.resourceTranslation())
                        bundle.putInt("dialogtype", 2)
                        bundle.putBoolean("bforcelight", true)
                        startAlertDialogFor(emptyResultContract, bundle)
                    }
                })
            }
        }

        // Same flow as the autotransfer trial, for the NAS SKU.
        nasTrialMessageContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                val act = this
                PhotoSyncPrefs.activateTrial("com.elsavo.photosync.nas", object : TrialActivationListener {
                    override fun onTrialActivationSuccess() {
                        uiScope.launch {
                            refreshAdapter()
                            act.adapter?.notifyDataSetChanged()
                        }
                    }

                    override fun onTrialActivationFailure(error: String) {
                        val bundle = Bundle()
                        bundle.putString("ttitle", R.string.error.resourceTranslation())
                        bundle.putString("tmessage", R.string.trial_activation_failure.resourceTranslation())
                        bundle.putString("tnegative", R.string.cancel.resourceTranslation())
                        bundle.putInt("dialogtype", 2)
                        bundle.putBoolean("bforcelight", true)
                        startAlertDialogFor(emptyResultContract, bundle)
                    }
                })
            }
        }

        // Removal goes through the REST client, not the preferences helper; a failure is only
        // written to logcat, and no dialog is shown.
        removeAutotransferTrialMessageContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                val act = this
                PhotoSyncRESTClient.removeTrial("com.elsavo.photosync.autotransfer", object: TrialActivationListener {
                    override fun onTrialActivationSuccess() {
                        android.util.Log.d(TAG, "Removed autotransfer trial")
                        uiScope.launch {
                            refreshAdapter()
                            act.adapter?.notifyDataSetChanged()
                        }
                    }

                    override fun onTrialActivationFailure(error: String) {
                        android.util.Log.d(TAG, "Error removing trial")
                    }
                })
            }
        }

        // Same removal flow, for the NAS SKU.
        removeNasTrialMessageContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                val act = this
                PhotoSyncRESTClient.removeTrial("com.elsavo.photosync.nas", object: TrialActivationListener {
                    override fun onTrialActivationSuccess() {
                        android.util.Log.d(TAG, "Removed NAS trial")
                        uiScope.launch {
                            refreshAdapter()
                            act.adapter?.notifyDataSetChanged()
                        }
                    }

                    override fun onTrialActivationFailure(error: String) {
                        android.util.Log.d(TAG, "Error removing trial")
                    }
                })
            }
        }

        // Same removal flow, for the photoservices SKU.
        removePhotoservicesTrialMessageContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == 10) {
                val act = this
                PhotoSyncRESTClient.removeTrial("com.elsavo.photosync.photoservices", object: TrialActivationListener {
                    override fun onTrialActivationSuccess() {
                        android.util.Log.d(TAG, "Removed Photoservices trial")
                        uiScope.launch {
                            refreshAdapter()
                            act.adapter?.notifyDataSetChanged()
                        }
                    }

                    override fun onTrialActivationFailure(error: String) {
                        android.util.Log.d(TAG, "Error removing trial")
                    }
                })
            }
        }

        // The adapter is built only after the table is filled, and the data provider is given that
        // table.
        adapter = AddOnPurchaseListAdapter(this, AddOnPurchaseDataProvider(inAppPurchases))
        inAppListView?.adapter = adapter

        manager = LinearLayoutManager(this)
        inAppListView?.layoutManager = manager

        // Runs after the adapter is attached, so a price result that arrives quickly still has a
        // list to redraw.
        initIAP()

        fixOrientation()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val currentOrientation = newConfig.orientation
    }

    /**
     * Refreshes only the trial and paid state; prices are left as they are, and nothing is
     * redrawn, so each caller follows it with notifyDataSetChanged. Entries marked external are
     * skipped, but all four entries built in onCreate have isExternal false, so all four are
     * refreshed.
     */
    internal fun refreshAdapter() {
        inAppPurchases.forEach { (_, value) ->
            if (!value.isExternal) {
                value.trial = PhotoSyncPrefs.getTrialTime(value.sku)
                value.isPayed = PhotoSyncPrefs.isAddOnInstalled(value.sku)
            }
        }
    }

    /**
     * With an existing billingHelper, prices are queried directly. The elvis branch runs whenever
     * the safe call yields null, which includes a null billingHelper. In that case a
     * PhotoSyncBillingHelper is created and the query waits until its initialization finishes.
     */
    private fun initIAP() {
        // Only SKUs already in the table get a price. For example, a result holding the NAS SKU
        // plus one unknown SKU sets the NAS price and ignores the other.
        billingHelper?.queryInAppPurchases(object : InAppOfferingsQueryListener {
            override fun onQueryResult(skuObjects: List<SkuObject>) {
                skuObjects.forEach { skuObject ->
                    if (inAppPurchases.containsKey(skuObject.sku)) {
                        inAppPurchases[skuObject.sku]?.price = skuObject.price
                    }
                }

                // The prices are already in the table at this point, so refreshAdapter only adds
                // fresh trial and paid state before the redraw.
                uiScope.launch {
                    refreshAdapter()
                    adapter?.notifyDataSetChanged()
                }
            }

            override fun onQueryError(error: Error) {
            }
        }) ?: run {
            // The helper passed to the initialization callback is used, not the field; if that
            // argument is null, no query runs and prices stay empty.
            billingHelper = PhotoSyncBillingHelper(this, object : BillingHelperInitializationListener {
                override fun onInitializationFinished(billingHelper: BillingHelper?) {
                    billingHelper?.queryInAppPurchases(object : InAppOfferingsQueryListener {
                        override fun onQueryResult(skuObjects: List<SkuObject>) {
                            skuObjects.forEach { skuObject ->
                                if (inAppPurchases.containsKey(skuObject.sku)) {
                                    inAppPurchases[skuObject.sku]?.price = skuObject.price
                                }
                            }

                            uiScope.launch {
                                refreshAdapter()
                                adapter?.notifyDataSetChanged()
                            }
                        }

                        override fun onQueryError(error: Error) {
                        }
                    })
                }
            })
        }
    }

    /**
     * The toolbar Up button closes the activity through finish, so tablets still get the fade.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Rows are re-read on every resume, so a purchase or trial change made on another screen shows
     * up without rebuilding the table.
     */
    override fun onResume() {
        setWaitScreen(false)
        super.onResume()

        uiScope.launch {
            refreshAdapter()
            adapter?.notifyDataSetChanged()
        }
    }

    private fun setWaitScreen(showWaitScreen: Boolean) {
    }

    /**
     * The button argument is not used. With a helper already set this only re-queries prices;
     * otherwise it first creates the helper.
     */
    fun restorePurchases(button: View?) {
        initIAP()
    }

    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->

        }

    /**
     * Tag for the logcat messages written by the trial-removal callbacks.
     */
    companion object {
        val TAG = "AddOnPurchaseActivity"
    }
}
