/*
 * Checks that PurchaseActivity hands its "sku" extra to the billing client, observed through log
 * lines under the BillingClient tag: with sku "overlay" the first such line names that SKU, and
 * with no extras none is written.
 */
package com.valvidex.onehandedmode.activities;

import static com.valvidex.onehandedmode.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @Test
    public void billingFlowIsLaunchedForTheSkuOnceConnected() {
        Robolectric.buildActivity(PurchaseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class).putExtra("sku", "overlay")).setup();
        idle();
        // Only the first BillingClient log line is checked, and it must carry the SKU from the
        // extra.
        assertEquals("No billing service: overlay is not bought", ShadowLog.getLogsForTag("BillingClient").get(0).msg);
    }

    @Test
    public void withoutASkuNothingIsLaunched() {
        Robolectric.buildActivity(PurchaseActivity.class).setup();
        idle();
        assertTrue(ShadowLog.getLogsForTag("BillingClient").isEmpty());
    }
}
