package com.valvidex.onehandedmode.utils;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.ArrayList;

/**
 * Display sizes, units, permissions and the app in front
 */

public class DisplayUtils {

    /**
     * How far back the usage events are read for the app in front
     */
    private static final long FOREGROUND_WINDOW = 60 * 1000;

    /**
     * Size of the area apps draw in, without the system decorations
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Full size of the display in the current rotation
     */
    public static Point getRealSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The permissions the app needs and lacks: secure settings for the overscan, drawing over
     * other apps for the toggle, usage access for the app in front
     */
    public static ArrayList<String> getMissingPermissions(Context context) {
        ArrayList<String> missing = new ArrayList<>();
        if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.WRITE_SECURE_SETTINGS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            missing.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            missing.add(Manifest.permission.PACKAGE_USAGE_STATS);
        }
        return missing;
    }

    /**
     * True when the home app is the app in front
     */
    public static boolean isLauncherShowing(Context context) {
        ResolveInfo home = context.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        return home != null && home.activityInfo.packageName.equals(getForegroundPackage(context));
    }

    /**
     * The package that last came to the front within the window, or null
     */
    static String getForegroundPackage(Context context) {
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usageStats.queryEvents(now - FOREGROUND_WINDOW, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String foreground = null;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = event.getPackageName();
            }
        }
        return foreground;
    }
}
