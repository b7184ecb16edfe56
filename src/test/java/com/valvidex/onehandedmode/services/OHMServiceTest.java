/*
 * Runs OHMService under Robolectric and checks what it does on start, while running and on stop:
 * status broadcasts, stored preferences, the purchase and permission screens it opens, the two
 * windows it adds through the window manager and the mode of the controller it exposes. Tests
 * start it through the shared Host helpers, with or without the overlay purchase marked as owned.
 * They then feed it touch events, broadcasts, usage events, display rotations and preference
 * changes, each followed by idle() or looper time. setUp turns enable_overlay on for every test,
 * and tearDown destroys any service still held.
 */
package com.valvidex.onehandedmode.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valvidex.onehandedmode.Host.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.valvidex.onehandedmode.Host;
import com.valvidex.onehandedmode.R;
import com.valvidex.onehandedmode.activities.PurchaseActivity;
import com.valvidex.onehandedmode.activities.ToggleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OHMServiceTest {

    /**
     * Application whose shadow records started activities, broadcasts and granted permissions for
     * the checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default SharedPreferences shared by the service and the tests; writes here while the service
     * runs are expected to take effect at once.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by start() or startOwned(); tests that destroy the service themselves set it to null so
     * tearDown does not destroy it a second time.
     */
    private ServiceController<OHMService> service;

    @Before
    public void setUp() {
        prefs.edit().putBoolean("enable_overlay", true).apply();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        BillingClient.markOwnedForTest();
    }

    @Test
    public void notOwnedClearsTheServiceFlagAndOpensThePurchase() {
        prefs.edit().putBoolean("enable_service", true).apply();
        start(new Intent(app, OHMService.class));

        // Without the purchase the last status code is -1, enable_service is cleared, the purchase
        // screen opens with sku overlay and no controller is left.
        assertEquals(-1, lastStatus());
        assertFalse(prefs.getBoolean("enable_service", true));
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("overlay", purchase.getStringExtra("sku"));
        assertNull(OHMService.getController());
    }

    @Test
    public void ownedWithoutOverlayPermissionAsksForItAndStops() {
        BillingClient.markOwnedForTest("overlay");
        // Secure settings are granted but drawing over apps is not, so the service starts in the
        // foreground, sends the user to the overlay permission screen and stops itself.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        start(new Intent(app, OHMService.class));

        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void ownedWithoutSecureSettingsShowsTheToastAndStops() {
        BillingClient.markOwnedForTest("overlay");
        // The reverse case: overlays may be drawn but WRITE_SECURE_SETTINGS is missing, so the
        // need_permissions toast shows and no controller is created.
        ShadowSettings.setCanDrawOverlays(true);
        start(new Intent(app, OHMService.class));

        assertEquals(app.getString(R.string.need_permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(OHMService.getController());
    }

    @Test
    public void ownedAndGrantedStartsTheOverlay() {
        startOwned(new Intent(app, OHMService.class));

        // With purchase and permissions the last status code is 18, enable_service is set, two
        // windows are added, the tile service is enabled and the launcher toggle activity
        // disabled.
        assertEquals(18, lastStatus());
        assertTrue(prefs.getBoolean("enable_service", false));
        assertEquals(2, views().size());
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, QSService.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, ToggleActivity.class)));
        // With no preference set, the toggle image alpha is 170 and the mode is 0.
        assertEquals(170, toggleImage().getImageAlpha());
        assertEquals(0, OHMService.getController().getMode());
    }

    @Test
    public void shouldToggleTurnsTheModeOnAtStart() {
        // The should_toggle extra is the string "true", not a boolean extra.
        startOwned(new Intent(app, OHMService.class).putExtra("should_toggle", "true"));

        assertEquals(1, OHMService.getController().getMode());
        assertEquals(tint(R.color.state_active), toggleImage().getColorFilter());

        // A second start command, as from the tile, flips the running overlay's mode, and a stop
        // still takes the views away.
        service.withIntent(new Intent(app, OHMService.class).putExtra("should_toggle", "true")).startCommand(0, 2);
        idle();
        // The second start flips mode 1 back to 0.
        assertEquals(0, OHMService.getController().getMode());
        service.destroy();
        service = null;
        assertTrue(views().isEmpty());
    }

    @Test
    public void aModeLeftOnFromBeforeIsResetAtStart() {
        // A mode of 1 stored before the start is not kept: the controller begins at 0.
        prefs.edit().putInt("overscan_mode", 1).apply();
        startOwned(new Intent(app, OHMService.class));

        assertEquals(0, OHMService.getController().getMode());
    }

    @Test
    public void tapOnTheToggleFlipsTheModeAndTint() {
        startOwned(new Intent(app, OHMService.class));
        ImageView toggle = toggleImage();

        // A down and an up at the same point act as a tap, which toggles the mode and swaps the
        // tint between state_active and state_inactive.
        touch(toggle, MotionEvent.ACTION_DOWN, 10, 10);
        touch(toggle, MotionEvent.ACTION_UP, 10, 10);

        assertEquals(1, OHMService.getController().getMode());
        assertEquals(tint(R.color.state_active), toggle.getColorFilter());

        touch(toggle, MotionEvent.ACTION_DOWN, 10, 10);
        touch(toggle, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(0, OHMService.getController().getMode());
        assertEquals(tint(R.color.state_inactive), toggle.getColorFilter());
    }

    @Test
    public void dragMovesTheToggleAndSavesItsPosition() throws Exception {
        startOwned(new Intent(app, OHMService.class));
        ImageView toggle = toggleImage();

        // The toggle starts at the right edge; x is read before the drag to compare with the saved
        // position after the snap.
        int rightEdge = (int) toggleParams(toggle).x;
        // Moves the finger 50 px right and 100 px down; togglePosY must equal that 100 px vertical
        // move.
        drag(toggle, 50, 100);

        assertEquals(100f, prefs.getFloat("togglePosY", 0), 0);
        // Let go in the right half, it snaps back to that edge.
        Thread.sleep(300);
        idle();
        assertEquals(rightEdge, prefs.getFloat("togglePosX", -1), 0);
        assertEquals(0, OHMService.getController().getMode());
        // A drag alone leaves the mode at 0, and the close target at index 0 is hidden again once
        // the finger lifts.
        assertEquals(View.GONE, views().get(0).getVisibility());
    }

    @Test
    public void dropOnTheCloseTargetTurnsTheOverlayOff() {
        startOwned(new Intent(app, OHMService.class));
        ImageView toggle = toggleImage();
        View close = views().get(0);
        WindowManager.LayoutParams closeParams = (WindowManager.LayoutParams) close.getLayoutParams();
        // Offsets come from the two windows' params: with the toggle at x 0 and the close target
        // at x 150, dx is 0 - 150 = -150, a move left that raises x to 150; dy is the vertical
        // gap.
        WindowManager.LayoutParams toggleParams = toggleParams(toggle);

        // x counts from the right edge, so a finger moving right lowers it.
        drag(toggle, toggleParams.x - closeParams.x, closeParams.y - toggleParams.y);

        // Dropping there turns enable_overlay off and removes both windows.
        assertFalse(prefs.getBoolean("enable_overlay", true));
        assertTrue(views().isEmpty());
    }

    @Test
    public void toggleSlidesOutAndALongPressBringsItBack() throws Exception {
        startOwned(new Intent(app, OHMService.class));
        ImageView toggle = toggleImage();
        int toggleSize = (int) app.getResources().getDimension(R.dimen.toggle_size);

        // One second of looper time and a short real-time sleep pass before x is read; toggleSize
        // / 2 is integer division, so a 48 px toggle would end at x 1 - 24 = -23.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        // It starts at the right edge, x 0, and slides half past it.
        assertEquals(1 - toggleSize / 2, toggleParams(toggle).x);

        // A press held for a second with no up is the long press: it must vibrate for 50 ms and
        // bring x back to 0 or more.
        touch(toggle, MotionEvent.ACTION_DOWN, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(toggleParams(toggle).x >= 0);
    }

    @Test
    public void closeTargetShowsOnlyInTheLowerHalf() {
        startOwned(new Intent(app, OHMService.class));
        ImageView toggle = toggleImage();
        View close = views().get(0);
        int height = app.getResources().getDisplayMetrics().heightPixels;

        touch(toggle, MotionEvent.ACTION_DOWN, 0, 0);
        // Seven moves to a quarter of the screen height keep the close target hidden; one move to
        // 10 px above three quarters shows it. For a height of 800 px those are y 200 and y 590.
        for (int i = 0; i < 7; i++) touch(toggle, MotionEvent.ACTION_MOVE, 0, height / 4);
        idle();
        assertEquals(View.GONE, close.getVisibility());
        touch(toggle, MotionEvent.ACTION_MOVE, 0, height * 3 / 4 - 10);
        idle();
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void screenOnWithTheKeyguardLeavesTheMode() {
        startOwned(new Intent(app, OHMService.class).putExtra("should_toggle", "true"));
        // The keyguard is reported locked for both broadcasts, so only disable_on_keyguard decides
        // whether screen-on leaves mode 1.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);

        prefs.edit().putBoolean("disable_on_keyguard", false).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(1, OHMService.getController().getMode());

        prefs.edit().putBoolean("disable_on_keyguard", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertEquals(0, OHMService.getController().getMode());
    }

    @Test
    public void launcherComingToTheFrontLeavesTheMode() {
        // A home activity is registered for the MAIN/HOME intent, so the package
        // com.example.launcher can be recognised as the launcher.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        startOwned(new Intent(app, OHMService.class).putExtra("should_toggle", "true"));
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);

        // The usage events are read up to now, now itself left out.
        shadowOf(usage).addEvent("com.example.app", System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // A second of looper time after each event gives the service time to read it; an ordinary
        // app in front keeps mode 1, and the launcher package turns it to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, OHMService.getController().getMode());

        shadowOf(usage).addEvent("com.example.launcher", System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, OHMService.getController().getMode());
    }

    @Test
    public void rotationHidesTheToggleOutsideTheNaturalRotation() {
        startOwned(new Intent(app, OHMService.class));
        // The toggle's root view is its window view, whose visibility follows the display
        // rotation.
        View toggleLayout = toggleImage().getRootView();
        ShadowDisplay display = shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());

        // Rotation 90 hides the toggle window and rotation 0 shows it again; idle() follows each
        // change.
        display.setRotation(Surface.ROTATION_90);
        idle();
        assertEquals(View.GONE, toggleLayout.getVisibility());
        display.setRotation(Surface.ROTATION_0);
        idle();
        assertEquals(View.VISIBLE, toggleLayout.getVisibility());
    }

    @Test
    public void preferencesApplyWhileRunning() {
        startOwned(new Intent(app, OHMService.class));
        PackageManager pm = app.getPackageManager();

        // All three changes go in one edit while the service runs: the launcher toggle activity is
        // enabled, the tile disabled, and toggle_alpha 100 reads as image alpha 255.
        prefs.edit().putBoolean("show_launcher_toggle", true).putBoolean("enable_qs_tile", false)
                .putInt("toggle_alpha", 100).apply();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, ToggleActivity.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, QSService.class)));
        assertEquals(255, toggleImage().getImageAlpha());

        // Switching enable_overlay off removes both windows and switching it on adds them back,
        // without restarting the service.
        prefs.edit().putBoolean("enable_overlay", false).apply();
        assertTrue(views().isEmpty());
        prefs.edit().putBoolean("enable_overlay", true).apply();
        assertEquals(2, views().size());
    }

    @Test
    public void stopLeavesTheModeAndReleasesTheController() {
        startOwned(new Intent(app, OHMService.class).putExtra("should_toggle", "true"));
        ShadowLog.clear();

        service.destroy();
        service = null;

        // Stopping resets overscan_mode to 0, clears enable_service, keeps the saved togglePosX
        // and drops the static controller.
        assertEquals(0, prefs.getInt("overscan_mode", -1));
        assertFalse(prefs.getBoolean("enable_service", true));
        assertTrue(prefs.contains("togglePosX"));
        assertNull(OHMService.getController());
        assertTrue(views().isEmpty());
        // The log was cleared after start, so the first OverscanController line must be the reset
        // to zero insets.
        assertTrue(ShadowLog.getLogsForTag("OverscanController").get(0).msg.equals("setOverscan 0 0 0 0"));
    }

    private void startOwned(Intent intent) {
        service = Host.startOwned(intent);
    }

    private void start(Intent intent) {
        service = Host.start(intent);
    }

    /**
     * Reads the last broadcast the app sent, requires it to be OHMService.statusAction and returns
     * its "code" extra, 0 if absent.
     */
    private int lastStatus() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent status = broadcasts.get(broadcasts.size() - 1);
        assertEquals(OHMService.statusAction, status.getAction());
        return status.getIntExtra("code", 0);
    }

    /**
     * Views added through the shadow window manager; the tests treat index 0 as the close target
     * and index 1 as the toggle window.
     */
    private List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private ImageView toggleImage() {
        return views().get(1).findViewById(R.id.toggle_image);
    }

    /**
     * The toggle image's root view is the window view, so its layout params are the window's
     * WindowManager.LayoutParams holding the x and y the tests read.
     */
    private WindowManager.LayoutParams toggleParams(View toggle) {
        return (WindowManager.LayoutParams) toggle.getRootView().getLayoutParams();
    }

    /**
     * The expected tint, compared by value with the toggle's colour filter: a SRC_ATOP filter of
     * the given colour resource.
     */
    private PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(app.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Presses at 0,0, sends seven moves to the same offset dx,dy, lifts there, then idles once.
     */
    private void drag(View toggle, int dx, int dy) {
        touch(toggle, MotionEvent.ACTION_DOWN, 0, 0);
        for (int i = 0; i < 7; i++) touch(toggle, MotionEvent.ACTION_MOVE, dx, dy);
        touch(toggle, MotionEvent.ACTION_UP, dx, dy);
        idle();
    }

    /**
     * Dispatches one event with down time and event time both set to now and no meta state,
     * passing x and y in unchanged; the event is recycled after dispatch.
     */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
