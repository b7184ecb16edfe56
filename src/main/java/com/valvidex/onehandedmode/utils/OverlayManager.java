package com.valvidex.onehandedmode.utils;

import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.valvidex.onehandedmode.activities.PurchaseActivity;

import java.util.List;

/**
 * Wraps the billing client for a context: connects on creation, tells whether a product is owned
 * and opens the purchase screen.
 */

public class OverlayManager implements BillingClientStateListener, PurchasesUpdatedListener {

    public interface OverlayManagerListener {
        void onPurchasesUpdated(List<Purchase> purchases);

        void onDisconnected();

        void onReady();

        void onError(int responseCode);

        void onProductOwned(String productId);

        void onProductNotOwned(String productId);
    }

    private final Context context;
    private final BillingClient billingClient;
    private OverlayManagerListener listener;

    public OverlayManager(Context context) {
        this.context = context;
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        // The answer comes later on the main thread, after the caller has set its listener.
        billingClient.startConnection(this);
    }

    public void setListener(OverlayManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Looks the product up among the in-app purchases
     */
    public void checkPurchase(String sku) {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() != BillingClient.BillingResponse.OK) {
            listener.onError(result.getResponseCode());
            return;
        }
        for (Purchase purchase : result.getPurchasesList()) {
            if (purchase.getSku().equals(sku)) {
                listener.onProductOwned(sku);
                return;
            }
        }
        listener.onProductNotOwned(sku);
    }

    /**
     * Opens PurchaseActivity for the product, since only an activity can launch the billing flow
     */
    public void startPurchase(String sku) {
        context.startActivity(new Intent(context, PurchaseActivity.class)
                .putExtra("sku", sku)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onBillingSetupFinished(int billingResponseCode) {
        if (billingResponseCode == BillingClient.BillingResponse.OK) {
            listener.onReady();
        } else {
            listener.onError(billingResponseCode);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        listener.onDisconnected();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        listener.onPurchasesUpdated(purchases);
    }
}
