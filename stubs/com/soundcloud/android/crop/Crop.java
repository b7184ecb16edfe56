/*
 * Stand-in for the Crop builder that SizeSettingsActivity calls: the served android-crop 1.0.1
 * has withAspect, withMaxSize and start, but not the RTL and handle options. It hands on to that
 * library's CropImageActivity, and the result comes back with request code REQUEST_CROP. That
 * screen has no corner or handle option: a(boolean) and a(c.a_2) ride along as extras it does
 * not read.
 */
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class Crop {

    public static final int REQUEST_CROP = 6709;

    private final Intent cropIntent = new Intent();

    private Crop(Uri source, Uri destination) {
        cropIntent.setData(source);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    public Crop withAspect(int x, int y) {
        cropIntent.putExtra("aspect_x", x);
        cropIntent.putExtra("aspect_y", y);
        return this;
    }

    public Crop a(boolean rtl) {
        cropIntent.putExtra("rtl", rtl);
        return this;
    }

    public Crop withMaxSize(int width, int height) {
        cropIntent.putExtra("max_x", width);
        cropIntent.putExtra("max_y", height);
        return this;
    }

    public Crop a(c.a_2 handles) {
        cropIntent.putExtra("show_handles", handles.name());
        return this;
    }

    public void start(Activity activity) {
        cropIntent.setClass(activity, CropImageActivity.class);
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }
}
