// Stand-in for anjlab Play billing (com.anjlab.android.iab.v3): not the real library. Nothing is ever bought.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers unpaid: initialize reports ready, subscribe reports a billing error through the handler.
 * Only {@link #deliverTestPurchase(String)}, which tests call, ever delivers a purchase.
 */
public class BillingProcessor {
    /** The billing service's BILLING_UNAVAILABLE response code. */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final IBillingHandler handler;
    private boolean connected;

    public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        this.handler = handler;
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    public void initialize() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connected && handler != null) {
                handler.onBillingInitialized();
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isSubscriptionUpdateSupported() {
        return true;
    }

    public boolean subscribe(Activity activity, String productId) {
        if (handler != null) {
            handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        }
        return false;
    }

    public boolean isValidPurchaseInfo(PurchaseInfo purchaseInfo) {
        return purchaseInfo != null && purchaseInfo.purchaseData != null;
    }

    public void release() {
        connected = false;
    }

    /**
     * Test-only: hands a made-up purchase of productId to the handler's onProductPurchased.
     * No app code calls this; it is the only way anything counts as bought.
     */
    public void deliverTestPurchase(String productId) {
        String json = "{\"orderId\":\"test-order\",\"productId\":\"" + productId + "\",\"purchaseTime\":"
                + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"test-token\",\"autoRenewing\":true}";
        handler.onProductPurchased(productId, new PurchaseInfo(json, ""));
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, PurchaseInfo details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}
