package com.valvidex.onehandedmode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.valvidex.onehandedmode.services.OHMService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/**
 * What the tests do as Android and the user would: grant the permissions, buy the overlay, start
 * the service, let the main thread run.
 */
public final class Host {

    private Host() {
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Starts the service with the purchase owned and the permissions granted
     */
    public static ServiceController<OHMService> startOwned(Intent intent) {
        BillingClient.markOwnedForTest("overlay");
        grantPermissions();
        return start(intent);
    }

    public static ServiceController<OHMService> start(Intent intent) {
        ServiceController<OHMService> service =
                Robolectric.buildService(OHMService.class, intent).create().startCommand(0, 1);
        idle();
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
