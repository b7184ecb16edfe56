package com.valvidex.onehandedmode;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.valvidex.onehandedmode.activities.GeneralSettingsActivity;
import com.valvidex.onehandedmode.activities.IntroActivity;
import com.valvidex.onehandedmode.services.OHMService;
import com.valvidex.onehandedmode.utils.DisplayUtils;

/**
 * The launcher start: the intro while permissions are missing, else a switch that starts or stops
 * the service and a way into the settings.
 */

public class MainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat serviceSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        serviceSwitch = findViewById(R.id.service_switch);
        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, GeneralSettingsActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!DisplayUtils.getMissingPermissions(this).isEmpty()) {
            startActivity(new Intent(this, IntroActivity.class));
            finish();
            return;
        }
        // The service writes enable_service, so the switch shows it anew each time.
        serviceSwitch.setOnCheckedChangeListener(null);
        serviceSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_service", false));
        serviceSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Intent intent = new Intent(this, OHMService.class);
        if (!isChecked) {
            stopService(intent);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
