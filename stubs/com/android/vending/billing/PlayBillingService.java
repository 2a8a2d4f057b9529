/*
 * Stand-in for Google Play's in-app billing service, which no machine here has: bound in its
 * place, it answers as the store does for a user who has bought nothing.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PlayBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private final Context context;

    public PlayBillingService(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle purchases = response(RESULT_OK);
        purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        purchases.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        purchases.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return purchases;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("sku", sku).putExtra("type", type);
        Bundle buy = response(RESULT_OK);
        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return buy;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        // Gives RESPONSE_CODE 5 and no DETAILS_LIST for any request, unlike Play, which returns
        // details for the requested SKUs.
        return response(RESULT_DEVELOPER_ERROR);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Consumes nothing and gives 5, where Play consumes the purchase that has this token.
        return RESULT_DEVELOPER_ERROR;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_DEVELOPER_ERROR;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(RESULT_DEVELOPER_ERROR);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(RESULT_DEVELOPER_ERROR);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return response(RESULT_DEVELOPER_ERROR);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_DEVELOPER_ERROR;
    }

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }
}
