// Stand-in for anjlab Play billing (com.anjlab.android.iab.v3): not the real library. Nothing is ever bought.
package com.anjlab.android.iab.v3;

import java.util.Date;

public class PurchaseData {
    public String orderId;
    public Date purchaseTime;
    public PurchaseState purchaseState;
    public String purchaseToken;
    public boolean autoRenewing;
}
