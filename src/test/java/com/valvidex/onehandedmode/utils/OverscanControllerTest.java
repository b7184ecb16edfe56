/*
 * Runs OverscanController under Robolectric on a 400 x 800 px display and checks it two ways:
 * through the messages it logs under the OverscanController tag, and through the events it sends
 * to this test, which implements its four listener interfaces. Each callback is recorded as a
 * short string in heard, so one List.of can check both the order and the arguments. setUp builds a
 * fresh controller, registers the test and clears the log before each case; tearDown releases it.
 * Preferences go through the application's default SharedPreferences.
 */
package com.valvidex.onehandedmode.utils;

import static com.valvidex.onehandedmode.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The display is 400 x 800 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class OverscanControllerTest implements OverscanController.ModeChangeListener,
        OverscanController.RotationListener, OverscanController.DisplayChangeListener,
        OverscanController.LockStateListener {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Each entry is the event name followed by its arguments, in arrival order, such as "rotation
     * 1 0".
     */
    private final List<String> heard = new ArrayList<>();
    private OverscanController controller;

    @Before
    public void setUp() {
        controller = new OverscanController(app);
        controller.addModeChangeListener(this);
        controller.addRotationListener(this);
        controller.addDisplayChangeListener(this);
        controller.setLockStateListener(this);
        // The log is cleared after construction, so any output from building the controller cannot
        // satisfy a log assertion.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // releasedControllerTellsNoOne has already released the controller by this point, so a
        // second release must be harmless.
        controller.release();
    }

    @Test
    public void defaultSizeKeepsThreeQuartersInTheBottomRightCorner() {
        // Three quarters of 400 x 800 is 300 x 600, which leaves 100 px on the left and 200 px on
        // the top: "setOverscan 100 200 0 0" in left, top, right, bottom order.
        controller.setMode(1, false);
        assertEquals("setOverscan 100 200 0 0", lastOverscan());
        assertEquals(1, prefs.getInt("overscan_mode", 0));
        assertEquals(1, controller.getMode());

        controller.setMode(0, false);
        assertEquals("setOverscan 0 0 0 0", lastOverscan());
        assertEquals(0, prefs.getInt("overscan_mode", 1));
        assertEquals(List.of("mode 1", "mode 0"), heard);
    }

    @Test
    public void customSizeAndLeftCornerFollowThePreferences() {
        // A 250 x 500 window leaves 400 - 250 = 150 px on the left and 800 - 500 = 300 px on the
        // top.
        prefs.edit().putBoolean("manual_mode", true).putInt("width", 250).putInt("height", 500).apply();
        controller.setMode(1, false);
        assertEquals("setOverscan 150 300 0 0", lastOverscan());
        assertEquals(250, controller.getOverscanSize().x);

        // With use_rtl the 150 px moves from left to right. It only takes effect once applyLayout
        // runs, and the layout event reports true.
        prefs.edit().putBoolean("use_rtl", true).apply();
        controller.applyLayout();
        assertEquals("setOverscan 0 300 150 0", lastOverscan());
        assertFalse(controller.isRightSideDefault());
        assertTrue(heard.contains("layout true"));
    }

    @Test
    public void previewShowsTheCustomSizeWithoutSavingIt() {
        prefs.edit().putInt("width", 200).putInt("height", 400).apply();
        // A preview applies width and height even without manual_mode, here 200 and 400 px, but
        // leaves the mode at 0 and sends no mode event.
        controller.setMode(1, true);
        assertEquals("setOverscan 200 400 0 0", lastOverscan());
        assertEquals(0, controller.getMode());
        assertFalse(heard.contains("mode 1"));

        // destroy clears the overscan, including one set only as a preview.
        controller.destroy();
        assertEquals("setOverscan 0 0 0 0", lastOverscan());
    }

    @Test
    public void savedModeIsNotApplied() {
        // setSavedMode changes the reported mode only; nothing is logged, so no overscan is set.
        controller.setSavedMode(1);
        assertEquals(1, controller.getMode());
        assertTrue(ShadowLog.getLogsForTag("OverscanController").isEmpty());
    }

    @Test
    public void failingWindowManagerIsLogged() {
        // Under Robolectric the overscan call is expected to fail, and the controller must log
        // that failure rather than throw.
        controller.setMode(1, false);
        assertTrue(ShadowLog.getLogsForTag("OverscanController").stream()
                .anyMatch(log -> log.msg.equals("Could not set the overscan")));
    }

    @Test
    public void togglePreferencesReachTheLockListener() {
        // Each change is applied separately, so the lock event is expected before the snap event.
        prefs.edit().putBoolean("slideOutEnabled", false).apply();
        prefs.edit().putBoolean("shouldSideAnchor", false).apply();
        assertEquals(List.of("lock false", "snap false"), heard);
        assertFalse(controller.isLocked());
        assertFalse(controller.isSideSnapEnabled());
    }

    @Test
    public void displayChangesReachTheListeners() {
        ShadowDisplay display = shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());

        display.setRotation(Surface.ROTATION_90);
        display.setRealWidth(800);
        display.setRealHeight(400);
        display.setState(Display.STATE_OFF);
        // The display callbacks arrive later, so they are run here, before the asserts.
        idle();
        // ROTATION_90 is 1, and the previous rotation is 0. STATE_OFF reports false.
        assertEquals(List.of("rotation 1 0", "size 800 400", "display false"), heard);
        // The size stays in the natural rotation, where the overscan is given.
        assertEquals(300, controller.getOverscanSize().x);
    }

    @Test
    public void releasedControllerTellsNoOne() {
        controller.release();
        // After release, neither a mode change nor a preference change may reach any listener.
        controller.setMode(1, false);
        prefs.edit().putBoolean("slideOutEnabled", false).apply();
        assertTrue(heard.isEmpty());
    }

    /**
     * Searches from the newest entry back and returns null when no setOverscan line was logged, so
     * an assertEquals against a string then fails.
     */
    private String lastOverscan() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OverscanController");
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith("setOverscan")) return logs.get(i).msg;
        }
        return null;
    }

    @Override
    public void onModeChanged(int mode) {
        heard.add("mode " + mode);
    }

    @Override
    public void onLayoutChanged(boolean isLocked) {
        heard.add("layout " + isLocked);
    }

    @Override
    public void onRotationChanged(int orientation, int previousOrientation) {
        heard.add("rotation " + orientation + " " + previousOrientation);
    }

    @Override
    public void onScreenSizeChanged(int newWidth, int newHeight) {
        heard.add("size " + newWidth + " " + newHeight);
    }

    @Override
    public void onDisplayStateChanged(boolean isOn) {
        heard.add("display " + isOn);
    }

    @Override
    public void onLockChanged(boolean state) {
        heard.add("lock " + state);
    }

    @Override
    public void onSideSnapChanged(boolean state) {
        heard.add("snap " + state);
    }
}
