package com.elsavo.photosync.activities;

import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import com.elsavo.photosync.inapp.maintenance.AddOnPurchase;
import com.elsavo.photosync.inapp.InAppPurchaseHelper;
import com.elsavo.photosync.inapp.playstore.PlayStoreInAppPurchaseHelper;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.util.ArrayList;

/**
 * Base for remote browsers that sets up in-app purchases on Google Play before showing ads; for
 * other stores the ad view is set up directly.
 */
public class RemoteFileBrowserBaseActivity extends AppCompatActivity {

	// In-app purchase helper
	protected InAppPurchaseHelper iapHelper;

	/**
	 * Listener implementation for in-app purchase setup task
	 */
	InAppPurchaseHelper.InAppPurchaseSetupListener setupListener = new InAppPurchaseHelper.InAppPurchaseSetupListener() {
		@Override
		public void onSetupFinished() {
			// The inventory is fetched only after setup succeeds; on setup failure nothing further
			// is done, so the ad view is not set up from here.
			iapHelper.getInventory(inventoryListener);
		}

		@Override
		public void onSetupFailure() {

		}
	};

	/**
	 * Initialize the in-app purchase object
	 */
	protected void initInAppPurchases() {
		// The store name must match this string exactly, or the ad view is set up without a
		// purchase check.
		if (PhotoSyncPrefs.getInstance().supportedStore().equals("Google Play")) {
			iapHelper = new PlayStoreInAppPurchaseHelper(this, setupListener);
		}
		else {
			initAdView();
		}
	}

	/**
	 * Listener implementation to retrieve the list of in-app purchased products
	 */
	private InAppPurchaseHelper.InAppPurchaseInventoryListener inventoryListener = new InAppPurchaseHelper.InAppPurchaseInventoryListener() {
		@Override
		public void onInventorySuccess(ArrayList<AddOnPurchase> inappPurchases) {
			// The purchase state that decides on advertising is kept by the current billing helper
			// (PhotoSyncPrefs.billingHelper()); the inventory list only carries prices.
			// Initialize the advertisement view
			initAdView();
		}

		@Override
		public void onInventoryFailure() {
			// Initialize the advertisement view
			initAdView();
		}
	};

	/**
	 * Initialize the ad view
	 */
	private void initAdView() {
		PhotoSyncPrefs.getInstance().initAdView(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		 super.onConfigurationChanged(newConfig);
		 // The ad view is rebuilt on each change to portrait or landscape while advertising is on;
		 // other orientation values leave it as it is.
		 if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		 {
			  if (PhotoSyncPrefs.getInstance().hasAdvertising())
			  {
				  initAdView();
			  }
		 }
		 else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		 {
			 if (PhotoSyncPrefs.getInstance().hasAdvertising())
			  {
				  initAdView();
			  }
		 }
	}
}
