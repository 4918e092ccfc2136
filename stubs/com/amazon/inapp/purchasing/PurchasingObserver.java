// Stand-in for the Amazon In-App Purchasing v1 SDK's observer (the SDK is not on Maven), written
// from this app's calls: receives the answers to PurchasingManager's requests, on the main thread.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public interface PurchasingObserver {
    /** userId is null when the request failed. */
    void onGetUserIdResponse(String requestId, String userId);

    void onItemDataResponse(String requestId, Map<String, Item> items, Set<String> unavailableSkus);

    /** purchaseToken is null when the purchase failed. */
    void onPurchaseResponse(String requestId, String sku, String purchaseToken);
}
