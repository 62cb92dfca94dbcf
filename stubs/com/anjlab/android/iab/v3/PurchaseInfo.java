// Stand-in for anjlab Play billing (com.anjlab.android.iab.v3): not the real library. Nothing is ever bought.
package com.anjlab.android.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public class PurchaseInfo {
    public final String responseData;
    public final String signature;
    public final PurchaseData purchaseData;

    public PurchaseInfo(String responseData, String signature) {
        this.responseData = responseData;
        this.signature = signature;
        this.purchaseData = parse(responseData);
    }

    private static PurchaseData parse(String responseData) {
        try {
            JSONObject json = new JSONObject(responseData);
            PurchaseData data = new PurchaseData();
            data.orderId = json.optString("orderId");
            data.purchaseTime = new Date(json.optLong("purchaseTime"));
            data.purchaseState = PurchaseState.values()[json.optInt("purchaseState")];
            data.purchaseToken = json.getString("purchaseToken");
            data.autoRenewing = json.optBoolean("autoRenewing");
            return data;
        } catch (JSONException e) {
            return null;
        }
    }
}
