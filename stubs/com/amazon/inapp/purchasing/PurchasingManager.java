// Stand-in for the Amazon In-App Purchasing v1 SDK's PurchasingManager (the SDK is not on Maven),
// written from this app's calls. There is no Amazon Appstore here, so every request is answered as
// not available: no user, no items (all SKUs unavailable), and every purchase fails. Nothing in it
// can report a purchase.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {
    private static PurchasingObserver observer;

    private PurchasingManager() {
    }

    public static synchronized void registerObserver(PurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = newRequestId();
        answer(o -> o.onGetUserIdResponse(requestId, null));
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = newRequestId();
        final Set<String> unavailable = skus == null ? new HashSet<>() : new HashSet<>(skus);
        answer(o -> o.onItemDataResponse(requestId, Collections.emptyMap(), unavailable));
        return requestId;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = newRequestId();
        answer(o -> o.onPurchaseResponse(requestId, sku, null));
        return requestId;
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    private interface Answer {
        void deliver(PurchasingObserver observer);
    }

    /** Answers asynchronously on the main thread, to the observer registered at request time. */
    private static void answer(final Answer answer) {
        final PurchasingObserver target;
        synchronized (PurchasingManager.class) {
            target = observer;
        }
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> answer.deliver(target));
    }
}
