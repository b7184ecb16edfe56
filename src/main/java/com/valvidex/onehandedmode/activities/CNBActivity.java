/*
 * Switches one-handed mode on or off through the running service's controller, or restarts the
 * service when it has no controller, and then finishes at once. The result code tells the caller
 * what happened: 1 means enabled, 0 means disabled, 2 means the allow_intent preference refused
 * the request, and 17 means the service was started instead.
 */
package com.valvidex.onehandedmode.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.valvidex.onehandedmode.services.OHMService;
import com.valvidex.onehandedmode.utils.OverscanController;

/**
 * Toggles one-handed mode when the service is running, otherwise (re)starts the service.
 */

public class CNBActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty bundle replaces missing extras, so putExtras below never receives null when the
        // service is restarted.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        OverscanController controller = OHMService.getController();

        if (controller != null) {
            // Any mode other than 1 counts as off. For example, mode 0 gives shouldEnable true,
            // and the controller is then set to 1.
            boolean shouldEnable = controller.getMode()
                    != 1;
            // allow_intent defaults to true, so callers may toggle until the user switches that
            // preference off.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("allow_intent", true)) {
                controller.setMode(shouldEnable ? 1 : 0, false);
                setResult(shouldEnable ? 1 : 0);
            } else {
                setResult(2);
            }
        } else {
            Intent intent = new Intent(this, OHMService.class);
            intent.putExtras(bundle);
            // Stopping first makes the start below create the service again with these extras,
            // rather than only delivering them to an existing instance.
            stopService(new Intent(this, OHMService.class));

            // From API 26 onward a service started from the background has to go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            setResult(17);
        }
        finish();
    }
}
