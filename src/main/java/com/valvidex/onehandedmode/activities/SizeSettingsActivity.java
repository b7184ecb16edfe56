/*
 * Lets the user pick a custom reduced screen size by cropping a screenshot of this settings
 * screen. The fragment saves the screen as screenshot.jpg and hands it to the crop library with
 * croppedUri as the output. The activity's onActivityResult then stores the cropped image's width
 * and height as preferences, and the next crop uses them as its maximum size. The preview entry
 * sets mode 1 through an OverscanController and returns to 0 after two seconds.
 */
package com.valvidex.onehandedmode.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.soundcloud.android.crop.Crop;
import com.valvidex.onehandedmode.R;
import com.valvidex.onehandedmode.utils.DisplayUtils;
import com.valvidex.onehandedmode.utils.OverscanController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Custom Overscan Size Settings
 */

public class SizeSettingsActivity extends AppCompatActivity {

    /**
     * Static so the fragment can name it as the crop output and onActivityResult can read it back.
     * onCreate sets it before the fragment is added.
     */
    private static Uri croppedUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        croppedUri = Uri.parse("file://" + getFilesDir().getPath() + "/croppedshot.jpg");
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getFragmentManager().beginTransaction().replace(R.id.content_main, SizeSettingsFragment.newInstance()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled crops leave the stored size untouched.
        if (requestCode == Crop.REQUEST_CROP && resultCode == RESULT_OK) {
            Point screenSize = DisplayUtils.getScreenSize(this);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

            // The full screen size is the fallback when the cropped file can't be read; on a
            // 1080x2160 screen, 1080 and 2160 are stored.
            int maxWidth = screenSize.x;
            int maxHeight = screenSize.y;

            try {
                Bitmap croppedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), croppedUri);
                maxWidth = croppedBitmap.getWidth();
                maxHeight = croppedBitmap.getHeight();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            Log.e("SIZE", maxWidth + " " + maxHeight);

            preferences.edit()
                    .putInt("width", maxWidth)
                    .putInt("height", maxHeight)
                    .apply();
        }
    }

    /**
     * Preference screen from pref_size; this fragment handles clicks on both of its entries in
     * onPreferenceClick.
     */
    public static class SizeSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        private OverscanController overscanController;

        public static SizeSettingsFragment newInstance() {
            return new SizeSettingsFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_size);
            // The controller lives as long as the fragment and is destroyed in onDestroy.
            overscanController = new OverscanController(getActivity());
            findPreference("preview").setOnPreferenceClickListener(this);
            findPreference("choose_size").setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Point screenSize = DisplayUtils.getScreenSize(getActivity());

            // The last saved size, which defaults to the full screen, limits how large the crop
            // result can be.
            int lastWidth = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("width", screenSize.x);
            int lastHeight = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("height", screenSize.y);
            boolean rtl = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("use_rtl", false);

            boolean handled = true;
            switch (preference.getKey()) {
                case "preview":
                    showPreview();
                    break;
                case "choose_size":
                    Crop.of(captureScreenshot(), croppedUri)
                            .withAspect(screenSize.x / 2, screenSize.y / 2)
                            .a(rtl)
                            .withMaxSize(lastWidth, lastHeight)
                            .a(com.soundcloud.android.crop.c.a_2.Always)
                            .start(getActivity());
                    break;
                default:
                    // Returning false for unknown keys lets the default click handling run.
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            overscanController.destroy();
        }

        /**
         * Draws the decor view into an ARGB_8888 bitmap, writes it as a quality-100 JPEG to
         * private storage and returns that file's Uri. Any failure is printed and null is
         * returned.
         */
        private Uri captureScreenshot() {
            Uri uri = null;
            DateFormat.format("yyyy-MM-dd_hh:mm:ss", new Date());
            try {
                View rootView = getActivity().getWindow().getDecorView().getRootView();
                Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                rootView.draw(canvas);

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                try (FileOutputStream fos = getActivity().openFileOutput("screenshot.jpg", Context.MODE_PRIVATE)) {
                    fos.write(outputStream.toByteArray());
                    fos.flush();
                }
                uri = Uri.fromFile(new File(getActivity().getFilesDir().getPath() + "/screenshot.jpg"));
            } catch (Throwable exception) {
                exception.printStackTrace();
            }
            return uri;
        }

        /**
         * Turns the mode on and switches it off again after two seconds.
         */
        private void showPreview() {
            // Both calls pass true as the second argument, unlike the false used when CNBActivity
            // toggles the mode.
            overscanController.setMode(1, true);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    overscanController.setMode(0, true);
                }
            }, 2000);
        }
    }
}
