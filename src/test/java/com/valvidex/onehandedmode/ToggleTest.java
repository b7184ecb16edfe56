package com.valvidex.onehandedmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;

import com.android.billingclient.api.BillingClient;
import com.valvidex.onehandedmode.activities.CNBActivity;
import com.valvidex.onehandedmode.activities.ToggleActivity;
import com.valvidex.onehandedmode.services.OHMService;
import com.valvidex.onehandedmode.services.QSService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The ways other than the floating toggle to flip one handed mode
 */
@RunWith(RobolectricTestRunner.class)
public class ToggleTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ServiceController<OHMService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        BillingClient.markOwnedForTest();
    }

    @Test
    public void intentFromAnotherAppFlipsTheRunningMode() {
        service = Host.startOwned(new Intent(app, OHMService.class));

        assertEquals(1, callToggle(new Intent(OHMService.toggleAction)));
        assertEquals(1, OHMService.getController().getMode());
        assertEquals(0, callToggle(new Intent(OHMService.toggleAction)));
        assertEquals(0, OHMService.getController().getMode());
    }

    @Test
    public void intentIsRefusedWhenNotAllowed() {
        service = Host.startOwned(new Intent(app, OHMService.class));
        prefs.edit().putBoolean("allow_intent", false).apply();

        assertEquals(2, callToggle(new Intent(OHMService.toggleAction)));
        assertEquals(0, OHMService.getController().getMode());
    }

    @Test
    public void intentStartsTheServiceWithTheCallersExtras() {
        assertEquals(17, callToggle(new Intent(OHMService.toggleAction).putExtra("should_toggle", "true")));

        assertEquals(OHMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("true", start.getStringExtra("should_toggle"));
        service = Host.startOwned(start);
        assertEquals(1, OHMService.getController().getMode());
    }

    @Test
    public void launcherToggleStartsAndTogglesTheService() {
        Activity toggle = Robolectric.buildActivity(ToggleActivity.class).setup().get();
        Intent forwarded = shadowOf(toggle).getNextStartedActivity();
        assertEquals(CNBActivity.class.getName(), forwarded.getComponent().getClassName());

        assertEquals(17, callToggle(forwarded));
        service = Host.startOwned(shadowOf(app).getNextStartedService());
        assertEquals(1, OHMService.getController().getMode());
    }

    @Test
    public void tileFlipsTheModeAndShowsIt() {
        service = Host.startOwned(new Intent(app, OHMService.class));
        QSService tile = Robolectric.buildService(QSService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        tile.onClick();
        assertEquals(1, OHMService.getController().getMode());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(0, OHMService.getController().getMode());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void tileStartsTheServiceWhenItIsNotRunning() {
        QSService tile = Robolectric.buildService(QSService.class).create().get();
        tile.onClick();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("true", start.getStringExtra("should_toggle"));
        assertNull(OHMService.getController());
    }

    /**
     * Calls CNBActivity as another app would, for a result
     */
    private int callToggle(Intent intent) {
        Activity activity = Robolectric.buildActivity(CNBActivity.class, intent).setup().get();
        return shadowOf(activity).getResultCode();
    }
}
