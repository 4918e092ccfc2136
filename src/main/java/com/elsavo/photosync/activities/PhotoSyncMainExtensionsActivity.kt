/*
 * Adds advertising, in-app purchase and quick-start handling on top of the base main activity.
 * Whether the ad view is built or shown depends on PhotoSyncPrefs.hasAdvertising(). On the Play
 * Store, that check waits for an asynchronous purchase query to return.
 * checkForInAppPurchaseSupport does the first setup. onResume re-queries and then shows or hides
 * the ad. A landscape or portrait configuration change rebuilds the ad view.
 */
package com.elsavo.photosync.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import com.elsavo.extensions.startActivityFor
import com.elsavo.photosync.PlayServicesHelper
import com.elsavo.photosync.inapp.BillingHelper
import com.elsavo.photosync.inapp.InAppPurchasesQueryListener
import com.elsavo.photosync.settings.PhotoSyncPrefs

open class PhotoSyncMainExtensionsActivity : PhotoSyncMainBaseActivity, UpdatedCustomerInfoListener {

    constructor() : super()
    constructor(contentLayoutId: Int) : super(contentLayoutId)

    /**
     * Registered as a property initializer so it runs during construction, before the activity
     * reaches STARTED, which the activity result API requires; the result itself is discarded.
     */
    val startQuickstartContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

    override fun onReceived(purchaserInfo: CustomerInfo) {
    }

    /**
     * For Play Store builds the ad view is created only once the purchase query reports back and
     * advertising is still enabled; any other store checks advertising immediately.
     */
    protected open fun checkForInAppPurchaseSupport() {
        try {
            when (PhotoSyncPrefs.supportedStore()) {
                PhotoSyncPrefs.STORE_PLAYSTORE -> {
                    PhotoSyncPrefs.billingHelper().queryPurchases(object : InAppPurchasesQueryListener {
                        override fun onQueryResult(helper: BillingHelper) {
                            if (PhotoSyncPrefs.hasAdvertising()) {
                                initAdView()
                            }
                        }
                        override fun onQueryError(error: Error) {
                            // Query errors are ignored
                        }
                    })
                    // Subscribes this activity to customer info updates from the shared Purchases
                    // instance, delivered to onReceived.
                    Purchases.sharedInstance.updatedCustomerInfoListener = this
                }
                else -> {
                    if (PhotoSyncPrefs.hasAdvertising()) {
                        initAdView()
                    }
                }
            }
        } catch (_: NullPointerException) {
            initAdView()
        }
    }

    protected open fun initAdView() {
        PlayServicesHelper.initAdView(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only landscape and portrait rebuild the ad view; any other orientation value leaves it
        // unchanged.
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                if (PhotoSyncPrefs.hasAdvertising()) {
                    initAdView()
                }
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                if (PhotoSyncPrefs.hasAdvertising()) {
                    initAdView()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkForCrashes()
    }

    override fun onResume() {
        // The purchase query is started before super.onResume(), but its result arrives through
        // the listener, so the show/hide decision may happen after resume completes.
        PhotoSyncPrefs.billingHelper().queryPurchases(object : InAppPurchasesQueryListener {
            override fun onQueryResult(helper: BillingHelper) {
                if (!PhotoSyncPrefs.hasAdvertising()) {
                    PlayServicesHelper.hideAdView()
                } else {
                    PlayServicesHelper.showAdView(this@PhotoSyncMainExtensionsActivity)
                }
            }
            override fun onQueryError(error: Error) {
                // Query errors are ignored
            }
        })
        super.onResume()
    }

    open fun showQuickStartHelp() {
        val bundle = Bundle().apply {
            putBoolean("fullscreen", true)
        }
        // Opens QuickStartActivity through the registered launcher with the "fullscreen" flag set
        // in the extras bundle.
        startActivityFor(QuickStartActivity::class.java, startQuickstartContract, bundle)
    }

    companion object {
        val TAG = "PhotoSyncMainExtensionsActivity"
    }
}
