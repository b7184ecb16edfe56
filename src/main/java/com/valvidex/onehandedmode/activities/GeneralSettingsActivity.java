/*
 * Hosts the general preference screen in a single fragment. The fragment ties the manual size
 * switch to a confirmation dialog and to the size settings entry. It keeps the size category
 * enabled only while overscan_mode is not 1. It unlocks the toggle, service and other settings
 * groups once the billing helper reports the "overlay" product as owned. The purchase check starts
 * in onCreate through setupOverlayWatcher, and the unlock happens later in the onProductOwned
 * callback.
 */
package com.valvidex.onehandedmode.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.valvidex.onehandedmode.R;
import com.valvidex.onehandedmode.utils.OverlayManager;

import java.util.List;

/**
 * The general Settings activity
 */

public class GeneralSettingsActivity extends AppCompatActivity {

    /**
     * replace, rather than add, keeps content_main holding exactly one settings fragment when the
     * activity is recreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getFragmentManager().beginTransaction().replace(R.id.content_main, GeneralSettingsFragment.newInstance()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; every item still reaches the default handling
        // afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Preference screen built from pref_general. Both setup steps need the inflated preferences,
     * so they run after addPreferencesFromResource.
     */
    public static class GeneralSettingsFragment extends PreferenceFragment {

        // SharedPreferences holds its listeners weakly, so the fragment keeps this one alive.
        private SharedPreferences.OnSharedPreferenceChangeListener overscanModeListener;

        public static GeneralSettingsFragment newInstance() {
            return new GeneralSettingsFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setupManualMode();
            setupOverlayWatcher();
        }

        /**
         * Looks up manual_mode and size_settings and casts the first to SwitchPreference, so these
         * keys must exist in pref_general.
         */
        private void setupManualMode() {
            SwitchPreference manualModePref = (SwitchPreference) findPreference("manual_mode");
            Preference sizeSettingsPref = findPreference("size_settings");
            manualModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value arrives as an Object; converting it through toString yields
                    // the boolean whether it holds a Boolean or its text.
                    boolean enabled = Boolean.valueOf(newValue.toString());
                    // Returning true below stores the switch as on right away. The dialog only
                    // decides afterwards: Yes enables the size entry, and No turns the switch back
                    // off.
                    if (enabled) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.warning)
                                .setMessage(R.string.custom_size_warning)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        sizeSettingsPref.setEnabled(true);
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // setChecked writes false without calling this change
                                        // listener again, so no second dialog opens.
                                        manualModePref.setChecked(false);
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        sizeSettingsPref.setEnabled(false);
                    }
                    return true;
                }
            });

            sizeSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), SizeSettingsActivity.class));
                    return true;
                }
            });

            // Listeners only react to later changes, so the initial enabled state is copied from
            // the stored switch here.
            sizeSettingsPref.setEnabled(manualModePref.isChecked());

            // Applies the stored overscan_mode once before the listener below takes over.
            updateSizeCategory("overscan_mode");

            getPreferenceManager()
                    .getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(overscanModeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                        @Override
                        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                            // Only changes to overscan_mode refresh the category; other keys in
                            // the same preferences file are ignored.
                            if (key.equals("overscan_mode")) {
                                updateSizeCategory(key);
                            }
                        }
                    });
        }

        /**
         * Creates the billing helper and, once it reports ready, asks whether "overlay" is owned.
         * Only the owned answer changes the screen; disconnects, errors, the not-owned answer and
         * purchase updates do nothing here.
         */
        private void setupOverlayWatcher() {

            final OverlayManager overlayManager = new OverlayManager(getActivity());

            overlayManager.setListener(new OverlayManager.OverlayManagerListener() {
                @Override
                public void onDisconnected() {

                }

                @Override
                public void onReady() {
                    overlayManager.checkPurchase("overlay");
                }

                @Override
                public void onError(int responseCode) {

                }

                @Override
                public void onProductOwned(String productId) {
                    if (productId.equals("overlay")) {
                        updateToggleSettings();
                    }
                }

                @Override
                public void onProductNotOwned(String productId) {

                }

                @Override
                public void onPurchasesUpdated(List<Purchase> purchases) {

                }
            });
        }

        /**
         * Runs only after "overlay" is confirmed as owned. It enables the three locked groups. The
         * quick settings tile entry becomes usable only on API 24 (N) or later.
         */
        private void updateToggleSettings() {
            findPreference("toggle_settings").setEnabled(true);
            findPreference("service_settings").setEnabled(true);
            findPreference("other_settings").setEnabled(true);
            findPreference("enable_qs_tile").setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);

            final SwitchPreference shouldSideAnchorPref = (SwitchPreference) findPreference("shouldSideAnchor");
            final SwitchPreference slideOutPref = (SwitchPreference) findPreference("slideOutEnabled");
            // slideOutEnabled can be changed only while shouldSideAnchor is on, both now and
            // whenever that switch changes.
            slideOutPref.setEnabled(shouldSideAnchorPref.isChecked());

            shouldSideAnchorPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    slideOutPref.setEnabled(Boolean.valueOf(newValue.toString()));
                    return true;
                }
            });

            findPreference("show_launcher_toggle").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The localized words are lower-cased to fill the placeholder in
                    // launcher_changed, which reads enabled when the switch is turned on and
                    // disabled when it is turned off.
                    String enabled = getResources().getString(R.string.enabled).toLowerCase();
                    String disabled = getResources().getString(R.string.disabled).toLowerCase();

                    boolean shouldShow = Boolean.valueOf(newValue.toString());

                    Snackbar.make(
                            getActivity().findViewById(android.R.id.content),
                            String.format(getResources().getString(R.string.launcher_changed), shouldShow ? enabled : disabled),
                            Snackbar.LENGTH_LONG)
                            .setAction(getResources().getString(R.string.ok), new View.OnClickListener() {
                                // The OK action does nothing itself; tapping a Snackbar action
                                // dismisses the bar.
                                @Override
                                public void onClick(View view) {

                                }
                            })
                            .setActionTextColor(getResources().getColor(R.color.colorAccent))
                            .show();
                    return true;
                }
            });
        }

        private void updateSizeCategory(String key) {
            // A missing key reads as 0. Mode 1 disables the whole size settings category, and any
            // other value, such as 0 or 2, enables it.
            int mode = getPreferenceManager().getSharedPreferences().getInt(key, 0);
            findPreference("size_settings_category").setEnabled(mode != 1);
        }
    }
}
