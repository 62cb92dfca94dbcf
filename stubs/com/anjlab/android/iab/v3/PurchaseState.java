// Stand-in for anjlab Play billing (com.anjlab.android.iab.v3): not the real library. Nothing is ever bought.
package com.anjlab.android.iab.v3;

public enum PurchaseState {
    PurchasedSuccessfully,
    Canceled,
    Refunded,
    SubscriptionExpired
}
