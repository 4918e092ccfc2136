package com.elsavo.photosync.inapp.amazon;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.elsavo.photosync.PhotoSyncApp;
import com.elsavo.photosync.inapp.InAppPurchase;
import com.elsavo.photosync.inapp.InAppPurchaseHelper;
import com.elsavo.photosync.settings.PhotoSyncPrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Bridges the Amazon Appstore purchasing callbacks to the app's generic in-app purchase listeners.
 * Setup, inventory and purchase results all arrive asynchronously through the observer methods
 * below.
 */
public class AmazonInAppPurchaseHelper extends InAppPurchaseHelper implements AppPurchasingObserverListener {
	private static final String TAG = "AmazonInAppPurchaseHelper";
	private AppPurchasingObserver.PurchaseDataStorage purchaseDataStorage;
	private InAppPurchaseBuyListener buyListener = null;
	private InAppPurchaseInventoryListener inventoryListener = null;
	/**
	 * Only the most recent purchase is tracked. A second buy call replaces the item and listener
	 * that later callbacks report to.
	 */
	private InAppPurchase buyIap = null;
	/**
	 * Stays empty until a user id response succeeds and is reset to empty when one fails, so
	 * getUserId never returns null.
	 */
	private String userId = "";
	
	
	public AmazonInAppPurchaseHelper(Activity activity, String skuLevel2, InAppPurchaseSetupListener setupListener) {
		super(activity, skuLevel2, setupListener);
		
        purchaseDataStorage = new AppPurchasingObserver.PurchaseDataStorage(activity);

		// The observer writes request states and tokens into the same storage that this helper
		// reads when replaying purchases.
		AppPurchasingObserver observer = new AppPurchasingObserver(activity, purchaseDataStorage);
	    // Set the listener for AppPurchasingObserver callbacks.
        observer.setListener(this);

        Log.d(TAG, "onCreate: registering AppPurchasingObserver");
        // Registering must come before the user id request so that its response reaches this
        // listener.
        PurchasingManager.registerObserver(observer);


        // Setup finishes only when this request succeeds. A failed response leaves the setup
        // listener uncalled.
        PurchasingManager.initiateGetUserIdRequest();	
	}

	@Override
	public void getInventory(InAppPurchaseInventoryListener inventoryListener) {
		// Copied into a set, so a SKU listed twice in the preferences is requested once.
		Set<String> skus = new HashSet<String>(PhotoSyncPrefs.getInstance().getAvailableSkus());
	    PurchasingManager.initiateItemDataRequest(skus);
		this.inventoryListener = inventoryListener;
	}
	
	@Override
	public void buyInAppPurchase(InAppPurchase iap, InAppPurchaseBuyListener buyListener) {
		this.buyIap = iap;
		this.buyListener = buyListener;
		String requestId = PurchasingManager.initiatePurchaseRequest(iap.getSku());
        // Recording the request id lets an unfulfilled purchase be replayed after a user change in
        // onGetUserIdResponseSuccessful.
        AppPurchasingObserver.PurchaseData purchaseData = purchaseDataStorage.newPurchaseData(requestId);
        Log.d(TAG, "onBuyAccessToLevel2Click: requestId (" + requestId
                + ") requestState (" + purchaseData.getRequestState() + ")");
	}

    /**
     * This is the callback for when the Amazon getUserId call is successful. The userId is
     * stored and the setup listener is notified.
     * <p/>
     * If the user changed since the last stored user, all saved purchase data is walked
     * through and purchases that were not yet fulfilled are fulfilled now.
     */
	@Override
	public void onGetUserIdResponseSuccessful(String userId, boolean userChanged) {
		this.userId = userId;
		if (_setupListener != null) {
			// The setup listener is notified before any pending purchases are replayed.
			_setupListener.onSetupFinished();
		}
		
        Log.d(TAG, "onGetUserIdResponseSuccessful: update display if userId (" + userId
                + ") user changed from previous stored user (" + userChanged + ")");

        // When the user is unchanged, stored purchases are left as they are.
        if (userChanged) {
            // Get all the request ids from the local purchase data storage
            Set<String> requestIds = purchaseDataStorage.getAllRequestIds();

            Log.d(TAG, "onGetUserIdResponseSuccessful: (" + requestIds.size() + ") saved requestIds");
            for (String requestId : requestIds) {
                AppPurchasingObserver.PurchaseData purchaseData = purchaseDataStorage.getPurchaseData(requestId);
                if (purchaseData == null) {
                    Log.d(TAG, "onGetUserIdResponseSuccessful: could NOT find purchaseData for requestId ("
                            + requestId + "), skipping");
                    continue;
                }

                // Requests still in "SENT" status have had no response from the
                // Amazon Appstore SDK yet, so they are skipped.
                if (purchaseDataStorage.isRequestStateSent(requestId)) {
                    Log.d(TAG, "onGetUserIdResponseSuccessful: have not received purchase response " +
                            "for requestId still in SENT status: requestId (" +
                            requestId + "), skipping");
                    continue;
                }

                Log.d(TAG, "onGetUserIdResponseSuccessful: requestId (" +
                        requestId + ") " + purchaseData);

                String purchaseToken = purchaseData.getPurchaseToken();
                String sku = purchaseData.getSKU();

                if (purchaseData.isPurchaseTokenFulfilled() == false) {
                    Log.d(TAG, "onGetUserIdResponseSuccess: requestId (" + requestId
                            + ") userId (" + userId
                            + ") sku (" + sku
                            + ") purchaseToken (" + purchaseToken
                            + ") was NOT fulfilled, fulfilling purchase now");
                    // Fulfilment runs before the token and request are marked. If this callback
                    // throws, the purchase stays unfulfilled and is retried on the next user
                    // change.
                    onPurchaseResponseSuccess(userId, sku, purchaseToken);
                    purchaseDataStorage.setPurchaseTokenFulfilled(purchaseToken);
                    purchaseDataStorage.setRequestStateFulfilled(requestId);
                } else {
                    // An already fulfilled token only reapplies its entitlement when the storage
                    // says the SKU should still be fulfilled.
                    if (purchaseDataStorage.shouldFulfillSKU(sku)) {
                        Log.d(TAG, "onGetUserIdResponseSuccess: should fulfill sku (" + sku
                                + ") is true, so fulfilling purchasing now");
                        onPurchaseUpdatesResponseSuccess(userId, sku, purchaseToken);
                    }
                }
            }
        }
	}
	
	
	/**
     * This is the callback for when there is a problem initiating a getUserId request on
     * the Amazon Appstore SDK.
     *
     * @param requestId Identifies an asynchronous request to Amazon Appstore
     */
	@Override
	public void onGetUserIdResponseFailed(String requestId) {
		// There is no userId, set it to an empty string
		this.userId = "";

        Log.d(TAG, "onGetUserIdResponseFailed for requestId (" + requestId + ")");
   	}
   	
   	
   	/**
     * This is the callback for Amazon Appstore to return SKU data back to the app, in response
     * to a ItemDataRequest call made from PurchasingManager.initiateItemDataRequest, when some
     * SKUs are unavailable.
     *
     * @param unavailableSkus Set of SKUs in the request that were marked as unavailable for
     *                        purchase
     */
	@Override
	public void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus) {
		Log.d(TAG, "onItemDataResponseSuccessfulWithUnavailableSkus: for (" + unavailableSkus.size() + ") unavailableSkus");	
	}
   	
    /**
     * This is the callback for Amazon Appstore to return SKU data back to the app, in
     * response to a ItemDataRequest call made from PurchasingManager.initiateItemDataRequest.
     * The items are passed to the inventory listener, marked as payed when a fulfilled
     * purchase for their SKU is stored.
     *
     * @param skus Map from SKU string to Item corresponding to the request
     */
	@Override
	public void onItemDataResponseSuccessful(Map<String, Item> skus) {
        ArrayList<InAppPurchase> inAppPurchases = new ArrayList<InAppPurchase>();
		
		Iterator<Map.Entry<String, Item>> iterator = skus.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, Item> pairs = iterator.next();
			String mapSku = pairs.getKey();
			Item item = pairs.getValue();
			
			InAppPurchase inAppPurchase = new InAppPurchase();
			inAppPurchase.setTitle(item.getTitle());
			inAppPurchase.setDescription(item.getDescription());
			inAppPurchase.setPrice(item.getPrice());
			inAppPurchase.setThumbnailURL(item.getSmallIconUrl());
			// Matching below uses the item's own SKU. The map key is only logged.
			inAppPurchase.setSku(item.getSku());

            // Each item scans every stored request, so the cost grows with items times saved
            // requests.
            if (purchaseDataStorage != null) {
                Set<String> requestIds = purchaseDataStorage.getAllRequestIds();

                for (String requestId : requestIds) {
                    AppPurchasingObserver.PurchaseData purchaseData = purchaseDataStorage.getPurchaseData(requestId);
                    if (purchaseData != null && purchaseData.getSKU().equals(item.getSku())) {
                        // Any fulfilled record for the SKU marks the item as paid. Nothing here
                        // marks an item unpaid.
                        if (purchaseData.isPurchaseTokenFulfilled()) {
                        	inAppPurchase.setPayed(true);
                        }
                    }
                }
            }
			inAppPurchases.add(inAppPurchase);
			Log.d(TAG, "onItemDataResponseSuccessful: sku (" + mapSku + ") item (" + item + ")");
		}
		// The listener is still called, with an empty list, when no items come back.
		if (inventoryListener != null) {
			inventoryListener.onInventorySuccess(inAppPurchases);
		}
	}
	
	 /**
     * This is the callback for when there is a problem initiating a getItemData request on
     * the Amazon Appstore SDK.
     *
     * @param requestId Identifies an asynchronous request to Amazon Appstore
     */
	@Override
	public void onItemDataResponseFailed(String requestId) {
        // The inventory listener is not told about this failure.
        Log.d(TAG, "onItemDataResponseFailed: for requestId (" + requestId + ")");
	}
	
	   /**
     * This is the callback for Amazon Appstore to return receipt data back to the app, in response
     * to a PurchaseRequest call made from PurchasingManager.initiatePurchaseRequest. The buy
     * listener is notified of the successful purchase.
     *
     * @param userId        User who made the purchase
     * @param sku           SKU of the item that was purchased
     * @param purchaseToken Token of the purchase
     */
	@Override
	public void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken) {
        Log.d(TAG, "onPurchaseResponseSuccess: for userId (" + userId
                + ") sku (" + sku
                + ") purchaseToken (" + purchaseToken
                + ")");
        if (buyListener != null) {
        	// buyIap is whichever item was last passed to buyInAppPurchase.
        	buyListener.onBuySuccess(buyIap);
        }
	}
	

    /**
     * This is the callback for Amazon Appstore to return information back to the client in response to
     * a PurchaseRequest, when the customer has already been entitled to the item in the
     * request. For the ad free SKU the entitlement is stored in the preferences.
     *
     * @param userId Amazon user who requested the item
     * @param sku    SKU that the user is already entitled for
     */
	@Override
	public void onPurchaseResponseAlreadyEntitled(String userId, String sku) {
        Log.d(TAG, "onPurchaseResponseAlreadyEntitled: for userId (" + userId
                + ") sku (" + sku
                + ")");

		// The SKU doubles as the preference key, and the value is stored encrypted rather than as
		// plain "true". The buy listener is not notified for an item already owned.
		if ("com.elsavo.photosync.adfree".equals(sku)) {
			PhotoSyncPrefs.getInstance().setStringPreference("com.elsavo.photosync.adfree"
					, PhotoSyncApp.getApp().encrypt("true"));
		}
	}
	

    /**
     * This is the callback for when Amazon Appstore returns an invalid SKU response. The buy
     * listener is notified of the failure.
     *
     * @param userId User who requested the item
     * @param sku    SKU that was requested
     */
	@Override
	public void onPurchaseResponseInvalidSKU(String userId, String sku) {
        Log.d(TAG, "onPurchaseResponseInvalidSKU: for userId (" + userId
                + ") sku (" + sku
                + ")");
        
        if (buyListener != null) {
        	// The failure is reported with code 0.
        	buyListener.onBuyFailure(buyIap, 0);
        }
	}

    /**
     * This is the callback for when there is a problem initiating a purchase request on the Amazon
     * Appstore SDK.
     *
     * @param requestId 	Identifies an asynchronous request to Amazon Appstore
     * @param sku 			SKUs currently being requested
     */
	@Override
	public void onPurchaseResponseFailed(String requestId, String sku) {
        // The buy listener is not notified here, so a pending buy gets no callback.
        Log.d(TAG, "onPurchaseResponseFailed: for requestId (" + requestId
                + ") sku (" + sku
                + ")");
	}

    /**
     * This is the callback for Amazon Appstore to return the history of the user's purchases
     * back to the app, in response to a PurchaseUpdatesRequest call made from
     * PurchasingManager.initiatePurchaseUpdatesRequest. For the ad free SKU the entitlement
     * is stored in the preferences.
     *
     * @param userId        User who made the purchase
     * @param sku           SKU of the item that was purchased
     * @param purchaseToken Token of the purchase
     */
	@Override
	public void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken) {
		Log.d(TAG, "onPurchaseUpdatesResponseSuccess: for userId (" + userId
                + ") sku (" + sku
                + ") purchaseToken (" + purchaseToken
                + ")");
		// Same encrypted preference write as for an already entitled purchase. Other SKUs are
		// ignored.
		if ("com.elsavo.photosync.adfree".equals(sku)) {
			PhotoSyncPrefs.getInstance().setStringPreference("com.elsavo.photosync.adfree"
					, PhotoSyncApp.getApp().encrypt("true"));
		}
	}
	

    /**
     * This is the callback for Amazon Appstore to return the list of SKUs that have been revoked
     * for the user, in response to a PurchaseUpdatesRequest. The revocation is only logged.
     *
     * @param userId     User who made the purchase
     * @param revokedSku SKU that has been canceled
     */
	@Override
	public void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku) {
        Log.d(TAG, "onPurchaseUpdatesResponseSuccessRevokedSku: for userId (" + userId
                + ") revokedSku (" + revokedSku
                + ")");
            
		// The ad-free preference written on purchase is not cleared here.
		if ("com.elsavo.photosync.adfree".equals(revokedSku)) {
            Log.d(TAG, "onPurchaseUpdatesResponseSuccessRevokedSku: disabling play level 2 button");

            Log.d(TAG, "onPurchaseUpdatesResponseSuccessRevokedSku: fulfilledCountDown for revokedSKU ("+ revokedSku + ")");
		}
	}

    /**
     * This is the callback for when there is a problem initiating a purchase updates request on
     * the Amazon Appstore SDK.
     *
     * @param requestId Identifies an asynchronous request to Amazon Appstore
     */
	@Override
	public void onPurchaseUpdatesResponseFailed(String requestId) {
        Log.d(TAG, "onPurchaseUpdatesResponseFailed: for requestId (" + requestId
                + ")");
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public String getUserId() {
		return this.userId;
	}

	@Override
	public void destroyHelper() {
		
	}
	
	
	
	
}
