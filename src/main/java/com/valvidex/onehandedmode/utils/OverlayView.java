package com.valvidex.onehandedmode.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches which app is in front, reading the usage events once a second, and tells its listener
 * when another app comes to the front.
 */

public class OverlayView {

    public interface OverlayViewListener {
        void onForegroundChanged();

        void onStopped();
    }

    private static final long POLL_INTERVAL = 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OverlayViewListener listener;
    private String foregroundPackage;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            String current = DisplayUtils.getForegroundPackage(context);
            // No event in the window means nothing came to the front.
            if (current != null && !current.equals(foregroundPackage)) {
                foregroundPackage = current;
                listener.onForegroundChanged();
            }
            handler.postDelayed(this, POLL_INTERVAL);
        }
    };

    public OverlayView(Context context) {
        this.context = context;
    }

    public void setListener(OverlayViewListener listener) {
        this.listener = listener;
    }

    public void start() {
        foregroundPackage = DisplayUtils.getForegroundPackage(context);
        handler.postDelayed(poll, POLL_INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(poll);
        listener.onStopped();
    }
}
