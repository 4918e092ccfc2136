/*
 * Shows four add-ons that can be bought in-app, fills in their prices from the store, and starts
 * purchases or trial activations for them. onCreate builds a Hashtable of AddOnPurchase entries
 * keyed by SKU, reads each entry's paid and trial state from PhotoSyncPrefs, and hands the table
 * to the list adapter before initIAP connects to the store. When store setup finishes, the
 * inventory callback writes localized prices into that same table, and updateUI gives the adapter
 * a fresh data provider built from it. buySKU is called with a clicked view and routes its entry
 * to a web page, to nothing, or to the billing helper. onActivityResult passes results to the
 * helper, activates trials, and re-reads the table from preferences.
 */
package com.elsavo.photosync.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.R;
import com.elsavo.photosync.adapters.InAppListAdapter;
import com.elsavo.photosync.inapp.maintenance.AddOnPurchase;
import com.elsavo.photosync.inapp.InAppPurchaseHelper;
import com.elsavo.photosync.inapp.maintenance.AddOnPurchaseDataProvider;
import com.elsavo.photosync.inapp.playstore.PlayStoreInAppPurchaseHelper;
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener;
import com.elsavo.photosync.settings.PhotoSyncPrefs;
import com.elsavo.photosync.widgets.PhotoSyncLinearLayoutManager;

import java.util.ArrayList;
import java.util.Hashtable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.log4j.Logger;

public class InAppPurchasesActivity extends AppCompatActivity {
	public final static String TAG = InAppPurchasesActivity.class.getSimpleName();
	
	/**
	 * Shared by onCreate, the inventory callback, refreshAdapter and updateUI. Keys are SKU
	 * strings, so a store SKU that is not a key has no entry to update.
	 */
	protected Hashtable<String, AddOnPurchase> inAppPurchases;
	private RecyclerView inAppListView;
	private RecyclerView.LayoutManager manager;
	private RecyclerView.Adapter adapter;
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Stays null unless the supported store is Google Play, and is replaced by a new helper each
	 * time initIAP runs.
	 */
	protected InAppPurchaseHelper iapHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		//set the theme
		this.setTheme(PhotoSyncApp.getApp().getThemeStyle(6));
		
		super.onCreate(savedInstanceState);

		mFirebaseAnalytics = PhotoSyncApp.getApp().getFirebaseAnalytics(this);

		// Phones in full-screen mode are locked to portrait; tablets keep their normal orientation
		// handling.
		if (!PhotoSyncApp.isTablet() && PhotoSyncApp.getApp().isFullScreen(this)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// create view from layout
		setContentView(R.layout.addon_purchase);

		//set the entitled toolbar
		Toolbar toolbar = findViewById(R.id.photosync_toolbar);
		setSupportActionBar(toolbar);
		// get a reference of the ActionBar
		ActionBar actionBar = getSupportActionBar();

		// enable the top left selector
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The title resource is a format string whose placeholder receives the app name.
		actionBar.setTitle(String.format(PhotoSyncApp.getAppContext().getString(R.string.inapp_settings), PhotoSyncPrefs.appName()));

		if (mFirebaseAnalytics != null) {
			Bundle item = new Bundle();
			item.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "sku_list");
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, item);
		}

		inAppListView = findViewById(R.id.inapplist);

		inAppPurchases = new Hashtable<String, AddOnPurchase>();

		// Each entry starts with an empty price, which the store inventory fills in later. The
		// paid flag is read from the installed add-on preference at the moment the entry is built.
		AddOnPurchase inAppPurhase1 = new AddOnPurchase();
		inAppPurhase1.setSku("com.elsavo.photosync.fullfeatured");
		inAppPurhase1.setThumbnailURL("inapp_full");
		inAppPurhase1.setTitle(PhotoSyncApp.getAppContext().getString(R.string.sku_complete));
		inAppPurhase1.setDescription(PhotoSyncApp.getAppContext().getString(R.string.sku_complete_desc));
		inAppPurhase1.setPrice("");
		inAppPurhase1.setExternal(false);
		// Hashtable iteration has no defined order, so this value is the only ordering the entries
		// carry: 0 for the full-featured entry, up to 3 for photoservices.
		inAppPurhase1.setOrder(0);
		inAppPurhase1.setStoreUrl("market://details?id=com.elsavo.photosync.fullfeatured");
		inAppPurhase1.setPayed(PhotoSyncPrefs.getInstance().isAddOnInstalled("com.elsavo.photosync.fullfeatured"));
		inAppPurchases.put(inAppPurhase1.getSku(),inAppPurhase1);

		AddOnPurchase inAppPurhase5 = new AddOnPurchase();
		inAppPurhase5.setSku("com.elsavo.photosync.autotransfer");
		inAppPurhase5.setThumbnailURL("inapp_autotransfer");
		inAppPurhase5.setTitle(PhotoSyncApp.getAppContext().getString(R.string.sku_autotransfer));
		inAppPurhase5.setDescription(PhotoSyncApp.getAppContext().getString(R.string.sku_autotransfer_desc));
		inAppPurhase5.setPrice("");
		inAppPurhase5.setOrder(1);
		inAppPurhase5.setExternal(false);
		// The full-featured entry gets no trial time. The other three read theirs from preferences
		// under their own SKU, which is the same key refreshAdapter and the trial result codes
		// use.
		inAppPurhase5.setTrial(PhotoSyncPrefs.getInstance().getTrialTime("com.elsavo.photosync.autotransfer"));
		inAppPurhase5.setStoreUrl("market://details?id=com.elsavo.photosync.autotransfer");
		inAppPurhase5.setPayed(PhotoSyncPrefs.getInstance().isAddOnInstalled("com.elsavo.photosync.autotransfer"));
		inAppPurchases.put(inAppPurhase5.getSku(),inAppPurhase5);

		AddOnPurchase inAppPurhase2 = new AddOnPurchase();
		inAppPurhase2.setSku("com.elsavo.photosync.nas");
		inAppPurhase2.setThumbnailURL("inapp_nas");
		inAppPurhase2.setTitle(PhotoSyncApp.getAppContext().getString(R.string.sku_nas));
		inAppPurhase2.setDescription(PhotoSyncApp.getAppContext().getString(R.string.sku_nas_desc));
		inAppPurhase2.setPrice("");
		inAppPurhase2.setExternal(false);
		inAppPurhase2.setStoreUrl("market://details?id=com.elsavo.photosync.nas");
		inAppPurhase2.setOrder(2);
		inAppPurhase2.setTrial(PhotoSyncPrefs.getInstance().getTrialTime("com.elsavo.photosync.nas"));
		inAppPurhase2.setPayed(PhotoSyncPrefs.getInstance().isAddOnInstalled("com.elsavo.photosync.nas"));
		inAppPurchases.put(inAppPurhase2.getSku(),inAppPurhase2);

		AddOnPurchase inAppPurhase4 = new AddOnPurchase();
		inAppPurhase4.setSku("com.elsavo.photosync.photoservices");
		inAppPurhase4.setThumbnailURL("inapp_cloud");
		inAppPurhase4.setTitle(PhotoSyncApp.getAppContext().getString(R.string.sku_photoservices));
		inAppPurhase4.setDescription(PhotoSyncApp.getAppContext().getString(R.string.sku_photoservices_desc));
		inAppPurhase4.setPrice("");
		inAppPurhase4.setExternal(false);
		inAppPurhase4.setStoreUrl("market://details?id=com.elsavo.photosync.photoservices");
		inAppPurhase4.setOrder(3);
		inAppPurhase4.setTrial(PhotoSyncPrefs.getInstance().getTrialTime("com.elsavo.photosync.photoservices"));
		inAppPurhase4.setPayed(PhotoSyncPrefs.getInstance().isAddOnInstalled("com.elsavo.photosync.photoservices"));
		inAppPurchases.put(inAppPurhase4.getSku(),inAppPurhase4);

		// specify an adapter
		adapter = new InAppListAdapter(this, new AddOnPurchaseDataProvider(inAppPurchases));
        inAppListView.setAdapter(adapter);
		
		// use a linear layout manager
		manager = new PhotoSyncLinearLayoutManager(this);
		inAppListView.setLayoutManager(manager);
        
        // Store setup starts only after the table and adapter exist, because the setup callback
        // writes into the table and calls updateUI.
        initIAP();
        
	}
	
	@SuppressLint("NotifyDataSetChanged")
	private void refreshAdapter() {
		// Re-reads trial time and paid state from preferences for every entry that is not
		// external, and leaves prices as they are. It does not notify the adapter itself, so each
		// caller follows it with notifyDataSetChanged.
		for (AddOnPurchase iap : inAppPurchases.values()) {
			if (!iap.isExternal()) {
				inAppPurchases.get(iap.getSku()).setTrial(PhotoSyncPrefs.getInstance().getTrialTime(iap.getSku()));
				inAppPurchases.get(iap.getSku()).setPayed(PhotoSyncPrefs.getInstance().isAddOnInstalled(iap.getSku()));
			}
		}
	}
	
	private void initIAP() {
        // With any other supported store, iapHelper is not reassigned, so no inventory is fetched
        // and prices keep their empty value.
        if (PhotoSyncPrefs.getInstance().supportedStore().equals("Google Play")) {
    		iapHelper = new PlayStoreInAppPurchaseHelper(this, setupListener);
        }
	}
	
	/**
	 * A successful setup goes straight into an inventory request. Setup failure and inventory
	 * failure both do nothing, which leaves the catalogue with empty prices.
	 */
	InAppPurchaseHelper.InAppPurchaseSetupListener setupListener = new InAppPurchaseHelper.InAppPurchaseSetupListener() {

		@Override
		public void onSetupFinished() {
			iapHelper.getInventory(new InAppPurchaseHelper.InAppPurchaseInventoryListener() {
				
				@Override
				public void onInventorySuccess(ArrayList<AddOnPurchase> inventory) {
					//update prices and localized price names
					for (AddOnPurchase iap : inventory) {
						// A store SKU with no matching key makes get return null. The resulting
						// NullPointerException is caught and logged, so the remaining inventory
						// items are still processed.
						try {
							inAppPurchases.get(iap.getSku()).setPrice(iap.getPrice());
							Log.v(TAG,iap.getTitle() + ":" + iap.getSku());

						} catch (NullPointerException e) {
							Log.e(TAG, "Null Pointer Exception: " + PhotoSyncApp.getExceptionMessage(e, ": "));
						}
					}
					// This code does not fix the thread the callback runs on, so updateUI is
					// handed to runOnUiThread. That runs it at once when already on the UI thread
					// and posts it otherwise.
					InAppPurchasesActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							updateUI();
						}
						
					});
				}
				
				@Override
				public void onInventoryFailure() {
				}
			});
		}

		@Override
		public void onSetupFailure() {
		}
	};
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
    	if (iapHelper != null) {
            // The helper sees every result first, whatever the request code, before the trial
            // codes are checked.
            iapHelper.handleActivityResult(requestCode, resultCode, data);
    	}

		// trial activation requested from the add-on list; the result code selects the add-on
		if (requestCode == 2943) {
			// 1685 activates the autotransfer trial, 1686 the photoservices trial and 1687 the nas
			// trial. Any other result code under this request code does nothing here.
			if (resultCode == 1685) {
				PhotoSyncPrefs.getInstance().activateTrial("com.elsavo.photosync.autotransfer", new TrialActivationListener() {

					@Override
					public void onTrialActivationSuccess() {
						// The success callback may not arrive on the main thread, so the table
						// refresh and the adapter notification are posted to the main looper. The
						// analytics event below is logged right away from the calling thread.
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@SuppressLint("NotifyDataSetChanged")
							@Override
							public void run() {
								refreshAdapter();
								adapter.notifyDataSetChanged();
							}
						});
						if (mFirebaseAnalytics != null) {
							Bundle item = new Bundle();
							item.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "settings");
							item.putString(FirebaseAnalytics.Param.ITEM_NAME, "activate autotransfer trial");
							item.putString(FirebaseAnalytics.Param.ITEM_ID, "sku_list");
							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, item);
						}

					}

					@Override
					public void onTrialActivationFailure(String errorMessage) {
						// The error message from activation becomes the dialog body under a fixed
						// failure title.
						PhotoSyncApp.getApp().alertDialog(InAppPurchasesActivity.this, getResources().getString(R.string.trial_activation_failure), errorMessage, getResources().getString(R.string.ok), 0, null, 0, 2);
					}
				});
			}
			else if (resultCode == 1686) {
				PhotoSyncPrefs.getInstance().activateTrial("com.elsavo.photosync.photoservices", new TrialActivationListener() {

					@Override
					public void onTrialActivationSuccess() {
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@SuppressLint("NotifyDataSetChanged")
							@Override
							public void run() {
								refreshAdapter();
								adapter.notifyDataSetChanged();
							}
						});
						if (mFirebaseAnalytics != null) {
							Bundle item = new Bundle();
							item.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "settings");
							item.putString(FirebaseAnalytics.Param.ITEM_NAME, "activate cloud trial");
							item.putString(FirebaseAnalytics.Param.ITEM_ID, "sku_list");
							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, item);
						}

					}

					@Override
					public void onTrialActivationFailure(String errorMessage) {
						PhotoSyncApp.getApp().alertDialog(InAppPurchasesActivity.this, getResources().getString(R.string.trial_activation_failure), errorMessage, getResources().getString(R.string.ok), 0, null, 0, 2);
					}
				});
			}
			else if (resultCode == 1687) {
				PhotoSyncPrefs.getInstance().activateTrial("com.elsavo.photosync.nas", new TrialActivationListener() {

					@Override
					public void onTrialActivationSuccess() {
						Handler mainHandler = new Handler(Looper.getMainLooper());
						mainHandler.post(new Runnable() {
							@SuppressLint("NotifyDataSetChanged")
							@Override
							public void run() {
								refreshAdapter();
								adapter.notifyDataSetChanged();
							}
						});
						if (mFirebaseAnalytics != null) {
							Bundle item = new Bundle();
							item.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "settings");
							item.putString(FirebaseAnalytics.Param.ITEM_NAME, "activate nas trial");
							item.putString(FirebaseAnalytics.Param.ITEM_ID, "sku_list");
							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, item);
						}

					}

					@Override
					public void onTrialActivationFailure(String errorMessage) {
						PhotoSyncApp.getApp().alertDialog(InAppPurchasesActivity.this, getResources().getString(R.string.trial_activation_failure), errorMessage, getResources().getString(R.string.ok), 0, null, 0, 2);
					}
				});
			}
		}

        // The superclass still receives every result after the local handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// The up arrow enabled in onCreate finishes this screen rather than navigating to a parent
		// activity.
		if (item.getItemId() == android.R.id.home) {
	        finish();
	        return true;
		}

        return super.onOptionsItemSelected(item);
    }

	/**
	 * Builds a new data provider from the current table and sets it on the adapter. Nothing
	 * happens if the adapter was never created.
	 */
	public void updateUI() {
		if (adapter != null) {
			((InAppListAdapter) adapter).setDataProvider(new AddOnPurchaseDataProvider(inAppPurchases));
		}
	}
	
	@SuppressLint("NotifyDataSetChanged")
	@Override
	protected void onResume() {
		setWaitScreen(false);
		super.onResume();
	}
	
	private void setWaitScreen(boolean set) {
	}
	
	/**
	 * Runs initIAP again, which creates a new helper; when its setup succeeds, it triggers a fresh
	 * inventory request and price update.
	 */
	public void restorePurchases(View view) {
		initIAP();
	}
	
	/**
	 * The clicked view's tag must hold the AddOnPurchase. A null tag does nothing. Without a
	 * connection only the no-internet alert is shown.
	 */
	public void buySKU(View view) {
		if (PhotoSyncApp.getApp().isConnectedToInternet()) {
			AddOnPurchase inAppPurchase = (AddOnPurchase)view.getTag();
			if (inAppPurchase != null) {

				if (mFirebaseAnalytics != null) {
					Bundle item = new Bundle();
					item.putString(FirebaseAnalytics.Param.ITEM_ID, "buy_sku");
					item.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "settings");
					item.putString(FirebaseAnalytics.Param.ITEM_NAME, inAppPurchase.getSku());
					mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, item);
				}

				// These three SKUs are not bought here; each opens a web page through an
				// ACTION_VIEW intent. The later assignments override the earlier ones, so the
				// final URL is the downloads page for the win and mac SKUs and the store page for
				// the ios SKU.
				if (inAppPurchase.getSku().equals("com.elsavo.photosync.ios") || (inAppPurchase.getSku().equals("com.elsavo.photosync.win")) || (inAppPurchase.getSku().equals("com.elsavo.photosync.mac"))) {
					String iapUrl = "https://itunes.apple.com/WebObjects/MZStore.woa/wa/viewSoftware?id=415850124&mt=8";
					if (inAppPurchase.getSku().equals("com.elsavo.photosync.win")) {
						iapUrl = "https://www.vendor.example";
					}
					if (inAppPurchase.getSku().equals("com.elsavo.photosync.mac")) {
						iapUrl = "https://www.vendor.example";
					}
					if (inAppPurchase.getSku().equals("com.elsavo.photosync.ios")) {
						iapUrl = "https://itunes.apple.com/WebObjects/MZStore.woa/wa/viewSoftware?id=415850124&mt=8";
					}
					if (inAppPurchase.getSku().equals("com.elsavo.photosync.win")) {
						iapUrl = "https://www.vendor.example/product/en/downloads.html";
					}
					if (inAppPurchase.getSku().equals("com.elsavo.photosync.mac")) {
						iapUrl = "https://www.vendor.example/product/en/downloads.html";
					}
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(iapUrl));
					startActivity(i);
				}
				else if (inAppPurchase.isPayed()) {
					//already payed for this
				}
				else {
					setWaitScreen(true);
					iapHelper.buyInAppPurchase(inAppPurchase, new InAppPurchaseHelper.InAppPurchaseBuyListener() {

						@Override
						public void onBuySuccess(AddOnPurchase inAppPurchase) {
							Log.d(TAG, "onBuySuccess " + inAppPurchase.toString());
							setWaitScreen(false);
							if (mFirebaseAnalytics != null) {
								Bundle item = new Bundle();
								item.putString(FirebaseAnalytics.Param.ITEM_ID, "bought_sku");
								item.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "settings");
								item.putString(FirebaseAnalytics.Param.ITEM_NAME, inAppPurchase.getSku());
								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, item);
							}

							// Any successful purchase, whatever its SKU, stores the encrypted
							// string under the adfree preference key before the dialog is shown.
							PhotoSyncPrefs.getInstance().setStringPreference("com.elsavo.photosync.adfree", PhotoSyncApp.getApp().encrypt("true"));
							PhotoSyncApp.getApp().runOnUIThread(new Runnable() {
								@Override
								public void run() {
									// Tapping outside does not dismiss the dialog. Its OK button
									// restarts the app, and that restart is the only step after a
									// successful purchase here.
									MaterialDialog dialog = new MaterialDialog(InAppPurchasesActivity.this, MaterialDialog.getDEFAULT_BEHAVIOR());
									dialog.cancelOnTouchOutside(false);
									dialog.title(R.string.purchase_successful, null);
									dialog.message(null, String.format(getResources().getString(R.string.purchase_successful_desc), PhotoSyncPrefs.appName()), null);
									dialog.positiveButton(R.string.ok, null, new Function1<MaterialDialog, Unit>() {
										@Override
										public Unit invoke(MaterialDialog materialDialog) {
											PhotoSyncApp.getApp().restart();
											return null;
										}
									});
									dialog.show();
								}
							});
						}

						@Override
						public void onBuyFailure(AddOnPurchase inAppPurchase, int error) {
							Log.d(TAG, "onBuySuccess " + inAppPurchase.toString() + " error: " + error);
							setWaitScreen(false);
							// Alerts appear only when the supported store is Google Play. OK and
							// any code not listed show nothing, while USER_CANCELED still shows an
							// error alert.
							if ("Google Play".equals(PhotoSyncPrefs.getInstance().supportedStore())) {
							switch (error) {
							case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
								// Several cases share the user-canceled text as the body and
								// differ only in their title string.
								PhotoSyncApp.getApp().alertDialog(InAppPurchasesActivity.this, getResources().getString(R.string.inapp_error_developer_error), getResources().getString(R.string.inapp_error_user_canceled), getResources().getString(R.string.close), 0, null, 0, 2);
								break;
							case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
								PhotoSyncApp.getApp().alertDialog(InAppPurchasesActivity.this, getResources().getString(R.string.inapp_purchase_error), getResources().getString(R.string.inapp_error_billing_unavailable), getResources().getString(R.string.close), 0, null, 0, 2);
								break;
							case BillingClient.BillingResponseCode.USER_CANCELED:
								PhotoSyncApp.getApp().alertDialog(InAppPurchasesActivity.this, getResources().getString(R.string.inapp_purchase_error), getResources().getString(R.string.inapp_error_user_canceled), getResources().getString(R.string.close), 0, null, 0, 2);
								break;
							case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
								// Already-owned is acted on only for the adfree SKU. For that SKU,
								// the flag is stored as it is after a purchase, and the app
								// restarts at once without a dialog.
								if (inAppPurchase.getSku().equals("com.elsavo.photosync.adfree")) {
									PhotoSyncPrefs.getInstance().setStringPreference("com.elsavo.photosync.adfree", PhotoSyncApp.getApp().encrypt("true"));
									PhotoSyncApp.getApp().restart();
								}
								break;
							case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
								PhotoSyncApp.getApp().alertDialog(InAppPurchasesActivity.this, getResources().getString(R.string.inapp_error_item_not_owned), getResources().getString(R.string.inapp_error_user_canceled), getResources().getString(R.string.close), 0, null, 0, 2);
								break;
							case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
								PhotoSyncApp.getApp().alertDialog(InAppPurchasesActivity.this, getResources().getString(R.string.inapp_error_item_unavailable), getResources().getString(R.string.inapp_error_user_canceled), getResources().getString(R.string.close), 0, null, 0, 2);
								break;
							case BillingClient.BillingResponseCode.ERROR:
								PhotoSyncApp.getApp().alertDialog(InAppPurchasesActivity.this, getResources().getString(R.string.inapp_error_result_error), getResources().getString(R.string.inapp_error_user_canceled), getResources().getString(R.string.close), 0, null, 0, 2);
								break;
							case BillingClient.BillingResponseCode.OK:
								break;
							}
							}
							// This log entry is written for every failure, whatever the code or
							// the store.
							Logger.getLogger(InAppPurchasesActivity.TAG).error(PhotoSyncApp.getApp().getLogInfo() + "error buying SKU");
						}
					});

				}
			}
		}
		else {
			PhotoSyncApp.getApp().alertDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.error_no_internet), getResources().getString(R.string.ok), 0, null, 0, 2);
		}
	}
	
    
}
