package com.valvidex.onehandedmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;

import com.valvidex.onehandedmode.activities.GeneralSettingsActivity;
import com.valvidex.onehandedmode.activities.IntroActivity;
import com.valvidex.onehandedmode.services.OHMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void missingPermissionsOpenTheIntro() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();

        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchStartsAndStopsTheServiceAndSettingsOpen() {
        Host.grantPermissions();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_service", true).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
        MainActivity activity = controller.get();
        SwitchCompat serviceSwitch = activity.findViewById(R.id.service_switch);
        assertTrue(serviceSwitch.isChecked());

        serviceSwitch.setChecked(false);
        assertEquals(OHMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        serviceSwitch.setChecked(true);
        assertEquals(OHMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(GeneralSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    private Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
    }
}
