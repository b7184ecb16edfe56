/*
 * Starts an in-app purchase for the sku passed in the launch intent's extras. onCreate builds the
 * billing client and connects it. Once setup finishes, launchPurchase opens the purchase flow for
 * that sku. Purchase results reach a listener that does nothing with them.
 */
package com.valvidex.onehandedmode.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class PurchaseActivity extends AppCompatActivity {

    private BillingClient billingClient;
    private Intent launchIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchIntent = getIntent();

        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {

                    }
                })
                .build();

        // launchPurchase runs only from this callback, so the flow starts after setup finishes,
        // whatever response code setup reports.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                launchPurchase();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void launchPurchase() {
        // A missing intent, extras bundle or sku ends here with no flow launched.
        if (launchIntent != null) {
            Bundle extras = launchIntent.getExtras();
            if (extras != null) {
                String sku = extras.getString("sku");
                if (sku != null) {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSku(sku)
                            .setType(BillingClient.SkuType.INAPP)
                            .build();
                    billingClient.launchBillingFlow(this, flowParams);
                }
            }
        }
    }

}
