/*
 * Exercises the general and size settings screens under Robolectric on a 400 x 800 px mdpi display
 * with native graphics. Each test opens a screen with open(), reaches its preferences through the
 * PreferenceFragment in R.id.content_main with find() and click(), answers dialogs with answer(),
 * and checks enabled states, stored preferences, started activities and log output. Preference
 * values are written to the default shared preferences before or while a screen is open, and the
 * screens are expected to react to them. tearDown calls the billing test hook with no SKU after
 * every test.
 */
package com.valvidex.onehandedmode.activities;

import static com.valvidex.onehandedmode.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.soundcloud.android.crop.CropImageActivity;
import com.valvidex.onehandedmode.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The display is 400 x 800 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default SharedPreferences the screens are expected to read, so values put here before
     * open() or while a screen is open drive what they show.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The screen under test, set by open() and used by find(), click() and the intent checks.
     */
    private Activity activity;

    @After
    public void tearDown() {
        // Called with no SKU after every test; purchaseUnlocksTheToggleSettings passes "overlay"
        // before opening its screen.
        BillingClient.markOwnedForTest();
    }

    @Test
    public void manualModeAsksBeforeTheSizeEntryOpens() {
        open(GeneralSettingsActivity.class);
        Preference size = find("size_settings");
        // The size entry stays disabled until manual mode is confirmed in a dialog.
        assertFalse(size.isEnabled());

        click("manual_mode");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(size.isEnabled());
        click("size_settings");
        assertEquals(SizeSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Turning manual mode off disables the size entry at once with no dialog; turning it on
        // again and answering no leaves the switch off.
        click("manual_mode");
        assertFalse(size.isEnabled());
        click("manual_mode");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((SwitchPreference) find("manual_mode")).isChecked());
        assertFalse(size.isEnabled());
    }

    @Test
    public void sizeCategoryIsOffWhileTheModeIsOn() {
        // Mode 1 is set before opening, so the category starts disabled; then the mode is flipped
        // twice while the screen stays open.
        prefs.edit().putInt("overscan_mode", 1).apply();
        open(GeneralSettingsActivity.class);
        // A category never reads as enabled itself: its switches show its state.
        assertFalse(find("manual_mode").isEnabled());

        // The preferences hold their listeners weakly: the screen's must outlive a collection.
        for (int i = 0; i < 3; i++) {
            System.gc();
        }
        prefs.edit().putInt("overscan_mode", 0).apply();
        assertTrue(find("manual_mode").isEnabled());
        prefs.edit().putInt("overscan_mode", 1).apply();
        assertFalse(find("manual_mode").isEnabled());
    }

    @Test
    public void purchaseUnlocksTheToggleSettings() {
        BillingClient.markOwnedForTest("overlay");
        open(GeneralSettingsActivity.class);
        for (String key : new String[]{"enable_overlay", "allow_intent", "enable_qs_tile"}) {
            assertTrue(key, find(key).isEnabled());
        }
        assertTrue(find("slideOutEnabled").isEnabled());

        // Turning on shouldSideAnchor disables slideOutEnabled.
        click("shouldSideAnchor");
        assertFalse(find("slideOutEnabled").isEnabled());
        click("show_launcher_toggle");
        idle();
        // The launcher_changed text, formatted with "enabled", must appear in some TextView
        // anywhere under the window's decor view.
        assertTrue(shows(activity.getWindow().getDecorView(),
                String.format(app.getString(R.string.launcher_changed), "enabled")));
    }

    @Test
    public void withoutThePurchaseTheToggleSettingsStayOff() {
        open(GeneralSettingsActivity.class);
        assertFalse(find("enable_overlay").isEnabled());
        assertFalse(find("allow_intent").isEnabled());
        assertFalse(find("show_launcher_toggle").isEnabled());
    }

    @Test
    public void upClosesTheScreen() {
        open(GeneralSettingsActivity.class);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewShowsTheCustomSizeForTwoSeconds() {
        // On the 400 x 800 display a 300 x 600 size leaves 400 - 300 = 100 px and 800 - 600 = 200
        // px, which is the first setOverscan call expected below.
        prefs.edit().putInt("width", 300).putInt("height", 600).apply();
        open(SizeSettingsActivity.class);
        // Clearing the log drops the lines written while the screen opened, so index 0 is the
        // preview's first call.
        ShadowLog.clear();

        click("preview");
        assertEquals("setOverscan 100 200 0 0", ShadowLog.getLogsForTag("OverscanController").get(0).msg);
        // After two seconds of looper time the third OverscanController line is the reset to zero
        // insets, and the preview stores no mode: overscan_mode still reads 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("setOverscan 0 0 0 0", ShadowLog.getLogsForTag("OverscanController").get(2).msg);
        assertEquals(0, prefs.getInt("overscan_mode", 0));
    }

    /**
     * Robolectric's media store reads an image's size in the legacy graphics mode only
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void chosenSizeComesFromTheCroppedScreenshot() throws Exception {
        open(SizeSettingsActivity.class);
        click("choose_size");

        // Choosing a size first writes screenshot.jpg into the files directory, then starts the
        // crop screen for a result.
        assertTrue(new File(app.getFilesDir(), "screenshot.jpg").length() > 0);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(6709, crop.requestCode);
        // The 200:400 aspect is the 1:2 ratio of the 400 x 800 display.
        assertEquals(200, crop.intent.getIntExtra("aspect_x", 0));
        assertEquals(400, crop.intent.getIntExtra("aspect_y", 0));

        // The hint makes the cropped file read as 120 x 240 px, the size expected in the stored
        // width and height.
        ShadowBitmapFactory.provideWidthAndHeightHints(
                Uri.fromFile(new File(app.getFilesDir(), "croppedshot.jpg")), 120, 240);
        // A cancelled crop stores nothing; only RESULT_OK copies the cropped image's size into
        // width and height.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse(prefs.contains("width"));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertEquals(120, prefs.getInt("width", 0));
        assertEquals(240, prefs.getInt("height", 0));
    }

    @Test
    public void cropScreenWritesTheCroppedImage() throws Exception {
        open(SizeSettingsActivity.class);
        click("choose_size");
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The crop intent captured from the size screen is fed to a real CropImageActivity, under
        // the class's native graphics mode.
        Activity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // The crop screen loads the image on a thread of its own; Done does nothing until then.
        for (int i = 0; i < 300 && !cropScreen.isFinishing(); i++) {
            cropScreen.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            // Each try waits 100 ms of real time for the loading thread; 300 tries cap the wait at
            // about 30 s, after which the checks run whether or not the screen finished.
            Thread.sleep(100);
            idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        // The written file must decode as a bitmap with a non-zero width.
        byte[] jpeg = Files.readAllBytes(new File(app.getFilesDir(), "croppedshot.jpg").toPath());
        Bitmap written = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertTrue(written.getWidth() > 0);
    }

    private void open(Class<? extends Activity> screen) {
        activity = Robolectric.buildActivity(screen).setup().get();
        idle();
    }

    private Preference find(String key) {
        // Every preference is looked up through the fragment placed in R.id.content_main; an
        // unknown key gives null here and fails on first use.
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main)).findPreference(key);
    }

    private void click(String key) {
        // The click goes through the performClick overload that takes the fragment's
        // PreferenceScreen, and idle() runs after it.
        find(key).performClick(((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.content_main)).getPreferenceScreen());
        idle();
    }

    /**
     * Clicks a button of the most recent dialog, which must be a support-library AlertDialog.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Searches depth-first for a TextView whose text equals the given string; contentEquals
     * compares the characters of any CharSequence, styled or not. Returns false when no view
     * matches.
     */
    private boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
