/*
 * Runs a started foreground service that checks whether the "overlay" product is owned and, if the
 * needed permissions are present, creates an OverscanController and draws a floating toggle and a
 * close target over other apps. Tapping the toggle flips the controller between mode 0 and mode 1
 * (one handed). Dragging moves the toggle, and in locked mode dropping it on the close target near
 * the bottom turns the overlay preference off. Control runs onStartCommand, then the
 * OverlayManager listener, startOverlaySafely, startOverlay and attachViews, while controller
 * callbacks and a preference listener keep tint, layout and visibility in step. toggleParams is
 * shared between the UI thread and short-lived worker threads that step its x and post each layout
 * update back through the main-looper handler.
 */
package com.valvidex.onehandedmode.services;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valvidex.onehandedmode.MainActivity;
import com.valvidex.onehandedmode.R;
import com.valvidex.onehandedmode.utils.DisplayUtils;
import com.valvidex.onehandedmode.utils.OverlayManager;
import com.valvidex.onehandedmode.utils.OverlayView;
import com.valvidex.onehandedmode.utils.OverscanController;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class OHMService extends Service implements OverscanController.ModeChangeListener,
        OverscanController.RotationListener, OverscanController.DisplayChangeListener {
    /**
     * Action string for toggling; the service itself reads a "should_toggle" string extra rather
     * than checking the action.
     */
    public static String toggleAction = "com.valvidex.onehandedmode.action.TOGGLE_OHM";
    /**
     * Status broadcast action; the "code" extra is -1 when the main product is not owned and 18
     * each time startOverlay runs.
     */
    public static String statusAction = "com.valvidex.onehandedmode.action.OHM_STATUS";

    /**
     * Static so getController can reach the controller from outside the service; it is null until
     * the first startOverlay and is cleared in onDestroy after the controller is released.
     */
    private static WeakReference<OverscanController> controllerRef;

    /**
     * OHM State variables
     */
    private int overlayState = -1; //-1 is undetermined, 0 is no, 1 is yes

    /**
     * Helpers and preferences
     */
    private Handler handler;
    /**
     * Used for the 50 ms buzz on a long press that brings the toggle back and on first hovering
     * over the close target.
     */
    private Vibrator vibrator;
    /**
     * A non-null value marks that startOverlay has already built the overlay, so later start
     * commands only flip the mode.
     */
    private OverlayView overlayView;
    /**
     * Assigned in onStartCommand before any other method reads it.
     */
    private SharedPreferences prefs;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Null until startOverlay, which is why teardown paths wrap window calls in try blocks.
     */
    private WindowManager windowManager;

    /**
     * Views for the overlay
     */
    private LinearLayout toggleLayout;
    /**
     * Receives the click and touch listeners, the mode tint and the alpha.
     */
    private AppCompatImageView toggleImage;
    /**
     * Drop target near the bottom of the screen; added hidden with its image scaled to 0 and grown
     * by expandClose while a locked drag is in the lower half.
     */
    private LinearLayout closeLayout;
    /**
     * Only used by applyToggleAlpha; the other methods look the close image up through
     * closeLayout.
     */
    private ImageView closeImage;

    /**
     * LayoutParams for two views (saved to save location updates)
     */
    private WindowManager.LayoutParams closeParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                    WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
    /**
     * Both params are replaced in attachViews. resetLayoutParams gives them RIGHT|TOP gravity, so
     * x is measured from the right edge of the screen, and FLAG_LAYOUT_NO_LIMITS lets the slide
     * animations push x past either edge.
     */
    private WindowManager.LayoutParams toggleParams = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) ?
                    WindowManager
                            .LayoutParams.TYPE_APPLICATION_OVERLAY :
                    WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT);

    /**
     * Animates the toggle sliding from off-screen on the sides
     */
    private SlideAnimator slideAnimator;

    /**
     * Cached screen size
     */
    private Point screenSize, displaySize;

    /**
     * Receiver for detecting screen off/on
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        // Registered for both screen off and screen on, but only screen on leads to any action.
        @Override
        public void onReceive(Context context, Intent intent) {
            assert intent.getAction() != null;
            // When the screen turns on, leave one handed mode if the keyguard is showing and that
            // preference is on.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                disableOnKeyguard();
            }
        }
    };

    /**
     * Returns null before any overlay start, after onDestroy clears the reference, or if the
     * referent is gone.
     */
    public static OverscanController getController() {
        OverscanController controller = null;
        if (controllerRef != null) {
            controller = controllerRef.get();
        }
        return controller;
    }

    /**
     * State flags
     */
    private boolean shouldToggle = false, overlayAttached = false, closeExpanded = false;

    // Binding is not supported
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only used in started form.
        return null;
    }

    /**
     * Each start command builds a new OverlayManager and waits for its onReady callback; the
     * purchase result, not this method, decides whether the overlay starts. START_STICKY lets the
     * system restart the service with a null intent, which is why the intent is checked.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String shouldTgl = intent.getStringExtra("should_toggle");
            // Boolean.valueOf is true only for "true" in any letter case; a missing extra gives
            // false, and a null intent leaves the previous value.
            shouldToggle = Boolean.valueOf(shouldTgl == null ? "false" : shouldTgl);
        }

        // The listener below closes over this instance so it can check and buy products on it.
        final OverlayManager overlayManager = new OverlayManager(OHMService.this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // One intent is reused by the callbacks; only onProductNotOwned fills and sends it.
        final Intent statusIntent = new Intent(statusAction);
        overlayManager.setListener(new OverlayManager.OverlayManagerListener() {
            @Override
            public void onPurchasesUpdated(List<Purchase> list) {

            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onReady() {
                // The answer arrives later through onProductOwned or onProductNotOwned.
                overlayManager.checkPurchase("overlay");
            }

            @Override
            public void onError(int responseCode) {
            }

            /**
             * Starts the overlay once the main product is owned
             * @param productId the product id.  ID 'overlay' is main overlay
             */
            @Override
            public void onProductOwned(String productId) {
                // Any owned product sets the state to 1, but only "overlay" starts the overlay.
                overlayState = 1;
                if (productId.equals("overlay") ) {
                    startOverlaySafely();
                }
            }

            @Override
            public void onProductNotOwned(String productId) {
                // Tells listeners through the status broadcast that the product is not owned.
                overlayState = 0;
                statusIntent.putExtra("code", -1);
                sendBroadcast(statusIntent);
                //only for the main feature
                if (productId.equals("overlay")) {
                    // Marks the service as not enabled and opens the purchase flow for the main
                    // product.
                    prefs.edit().putBoolean("enable_service", false).apply();
                    overlayManager.startPurchase(productId);
                }
            }
        });

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Starts the overlay if the needed permissions are granted, otherwise asks for them and
     * stops the service
     */
    private void startOverlaySafely() {
        // The foreground notification is posted before the permission check, so it is posted even
        // on the path that ends in stopSelf.
        showForegroundNotification();

        // Both WRITE_SECURE_SETTINGS and, from API 23, the draw-over-apps permission are
        // required. Missing either stops the service.
        if (checkCallingOrSelfPermission("android.permission.WRITE_SECURE_SETTINGS") !=
                PackageManager.PERMISSION_GRANTED || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))) {

            // The overlay permission has its own settings screen for this package; when only
            // WRITE_SECURE_SETTINGS is missing, the code just shows a short toast.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + this.getPackageName()));
                // A service can only start an activity in a new task.
                overlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(overlayIntent);
                Toast.makeText(this, getResources().getText(R.string.overlay_perms_explanation),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getResources().getString(R.string.need_permissions),
                        Toast.LENGTH_SHORT).show();
            }
            // stopSelf leads to onDestroy, whose try blocks cope with views and the window manager
            // never having been created.
            stopSelf();
        } else {
            // Both permissions are present here.
            startOverlay();
        }
    }

    /**
     * Sets up View's, controller, receiver, and animations/listeners
     * Updates screen size, registers preference listener, attaches views, updates launcher toggle/qs tile,
     * sets toggle alpha.
     */
    private void startOverlay() {
        // Runs on each owned-product result, so on a repeat start everything above the overlayView
        // check runs again and the rest is skipped.
        Log.i("OHM", "Overlay Started!");

        // enable_service is set to false again by onDestroy and by onProductNotOwned.
        prefs.edit().putBoolean("enable_service", true).apply();

        Intent statusIntent = new Intent(statusAction);
        // Code 18 is sent every time this method runs, including repeat starts that only toggle.
        statusIntent.putExtra("code", 18);
        sendBroadcast(statusIntent);

        // A later start command finds the overlay running. Its views, watcher and controller stay,
        // and should_toggle only flips the mode.
        if (overlayView != null) {
            if (shouldToggle) {
                // Flips 1 to 0 and any other mode to 1; for example mode 0 becomes 1 and mode 2
                // also becomes 1.
                controllerRef.get().setMode(controllerRef.get().getMode() == 1 ? 0 : 1, false);
            }
            return;
        }

        // The order of the following steps matters: the controller must exist before
        // resetLayoutParams, which calls updateDimensions on it, and before attachViews, which
        // reads its mode and side settings.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        handler = new Handler(Looper.getMainLooper());

        // The controller is held only through the static weak reference that getController
        // exposes.
        controllerRef = new WeakReference<>(new OverscanController(this));

        toggleLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_toggle,
                null, false);

        toggleImage = toggleLayout.findViewById(R.id.toggle_image);

        closeLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.close_layout,
                null, false);

        closeImage = closeLayout.findViewById(R.id.close_image);

        overlayView = new OverlayView(this);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // One animator instance is reused for every delayed slide out.
        slideAnimator = new SlideAnimator();

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);

        // Unregistered in onDestroy.
        registerReceiver(screenReceiver, screenFilter);

        // Sets gravity and the close position and updates controller dimensions.
        resetLayoutParams();

        // Needs closeLayout to be inflated, which happened above.
        setCloseAnimListener();

        // These registrations route rotation, mode and display events to the callbacks at the end
        // of this class.
        controllerRef.get().addRotationListener(this);
        controllerRef.get().addModeChangeListener(this);
        controllerRef.get().addDisplayChangeListener(this);

        // Reset overscan mode if left in one handed mode
        if (controllerRef.get().getMode() == 1 && !shouldToggle) {
            controllerRef.get().setMode(0, false);
        }

        // Combined with the reset above: without should_toggle, mode 1 becomes 0; with it, the
        // current mode is flipped, so 0 becomes 1 and 1 becomes 0.
        if (shouldToggle) {
            controllerRef.get().setMode(controllerRef.get().getMode() == 1 ? 0 : 1, false);
        }

        // Must run before attachViews, which positions the toggle from screenSize.
        updateScreenSize();

        registerPrefListener();

        // Does nothing unless enable_overlay is on.
        attachViews();

        // Enables or disables the tile and launcher components from their preferences on every
        // fresh start.
        updateQsTile();

        updateLauncherToggle();

        // Needs toggleImage and closeImage, inflated above.
        applyToggleAlpha();

        // On each foreground change, one handed mode is left if the launcher is showing and
        // disable_on_launcher is on.
        overlayView.setListener(new OverlayView.OverlayViewListener() {
            @Override
            public void onForegroundChanged() {
                disableOnLauncher();
            }

            @Override
            public void onStopped() {

            }
        });

        overlayView.start();
    }

    /**
     * Update state of QS tile depending on preference value
     */
    private void updateQsTile() {
        // The tile is on unless the preference says otherwise; DONT_KILL_APP keeps this process
        // running while the component state changes.
        boolean useQsTile = prefs.getBoolean("enable_qs_tile", true);
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(
                        "com.valvidex.onehandedmode",
                        "com.valvidex.onehandedmode.services.QSService"),
                useQsTile ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Update state of launcher toggle activity depending on preference value
     */
    private void updateLauncherToggle() {
        // Unlike the tile, the launcher toggle defaults to off.
        boolean useLauncher = prefs.getBoolean("show_launcher_toggle", false);
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(
                        "com.valvidex.onehandedmode",
                        "com.valvidex.onehandedmode.activities.ToggleActivity"),
                useLauncher ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Attaches views to the screen if enabled in main settings, otherwise does nothing
     * Also applies updated params for views, restores toggle
     * (intended to be called whenever toggle can be disabled or reenabled)
     */
    private void attachViews() {
        // overlayAttached makes repeated calls harmless; it is cleared only by stopOverlay.
        if (isOverlayEnabled() && !overlayAttached) {

            // Fresh params start at x and y 0; applyToggleTint then calls resetLayoutParams for
            // gravity and the close position, and its refreshViews updates fail quietly because
            // the views are not yet added.
            closeParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) ?
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                            WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            toggleParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) ?
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                            WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);

            applyToggleTint(controllerRef.get().getMode());

            // The close view is added hidden with its image at scale 0 so expandClose grows it
            // from nothing.
            windowManager.addView(closeLayout, closeParams);
            closeLayout.setVisibility(View.GONE);
            closeLayout.findViewById(R.id.close_image).animate().scaleX(0).scaleY(0).start();

            // Saved y, or the top when none is saved.
            toggleParams.y = (int) prefs.getFloat("togglePosY", 0);
            // This is the default x when no position is saved. It reads screenSize, so
            // updateScreenSize must have run first.
            // With RIGHT gravity an x of 0 is the right edge.
            float startOffset = controllerRef.get().isRightSideDefault() ? 0 :
                    screenSize.x - (int) getResources().getDimension(R.dimen.toggle_size);
            // Example with a 1080 px wide screen and a 150 px toggle: when the right side is not
            // the default, startOffset is 930, which under RIGHT gravity puts the toggle against
            // the left edge.
            float togglePosX = prefs.getFloat("togglePosX", startOffset);

            // Side snap picks the nearer edge. With width 1080 and toggle 150, a saved x of 700
            // gives 700 + 75 > 540, so x becomes 930, the left edge; a saved x of 200 gives 275,
            // so x becomes 0, the right edge.
            if (controllerRef.get().isSideSnapEnabled()) {
                toggleParams.x = isRightHalf(togglePosX) ?
                        screenSize.x - (int) getResources().getDimension(R.dimen.toggle_size)
                        : 0;
            } else {
                toggleParams.x = (int) togglePosX;
            }

            // Clears any earlier attachment; removeView throws when the view is not attached,
            // which is ignored.
            try {
                windowManager.removeView(toggleLayout);
            } catch (Exception ignored) {
            }
            windowManager.addView(toggleLayout, toggleParams);
            // Pulls the toggle in if the saved position lies outside the current screen size, then
            // the slide out is scheduled.
            snapToEdge();
            scheduleSlideOut();
            // Runs on each attach, replacing the listeners set on an earlier attach.
            setupTouchListeners();
            overlayAttached = true;
        }
    }

    /**
     * Update appropriate settings when a preference changes while overlay running
     */
    private void registerPrefListener() {
        // Keys other than these four are ignored. Turning enable_overlay on attaches the views;
        // turning it off also removes them through stopOverlay.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals("enable_overlay")) {
                    attachViews();
                    if (!sharedPreferences.getBoolean(key, false)) stopOverlay(false);
                }
                if (key.equals("show_launcher_toggle")) {
                    updateLauncherToggle();
                }
                if (key.equals("enable_qs_tile")) {
                    updateQsTile();
                }
                if (key.equals("toggle_alpha")) {
                    // Applies a new percentage at once while the overlay is running.
                    applyToggleAlpha();
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
    }

    /**
     * Closes open views, restores previous mode if necessary, and unregisters screen receiver
     */
    @Override
    public void onDestroy() {
        // Each teardown step has its own try block so a failure, or a service stopped before
        // startOverlay ran, does not skip the steps after it.
        stopOverlay(true);
        try {
            overlayView.stop();
        } catch (Exception ignored) {
        }
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        try {
            if (controllerRef != null && controllerRef.get() != null && prefs != null) {
                // Leave one handed mode if still active
                if (controllerRef.get().getMode() == 1) {
                    // The saved mode is set to 0 before setMode runs with the current mode.
                    controllerRef.get().setSavedMode(0);
                    controllerRef.get().setMode(controllerRef.get().getMode(), false);
                }
                // The mode left after this step is stored under overscan_mode.
                prefs.edit().putInt("overscan_mode", controllerRef.get().getMode()).apply();
                controllerRef.get().release();
                // A released controller no longer runs the mode, so callers must not find it.
                controllerRef.clear();
            }
        } catch (Exception ignored) {
        }
        try {
            if (prefs != null) {
                // Unregisters the same listener instance registered in registerPrefListener and
                // marks the service as no longer enabled.
                prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
                prefs.edit().putBoolean("enable_service", false).apply();
            }
        } catch (Exception ignored) {
        }
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    /**
     * Removes views from the screen and cancels scheduled slide out.
     * Restores close layout state.
     *
     * @param pause if true, saves toggle position, otherwise turns the overlay preference off
     */
    private void stopOverlay(boolean pause) {
        // true is the service teardown path, which keeps enable_overlay and stores the position;
        // false is a user dismissal that writes enable_overlay off, a change the preference
        // listener also sees.
        if (!pause) {
            if (prefs != null) {
                prefs.edit().putBoolean("enable_overlay", false).apply();
            }
        } else {
            savePosition();
        }
        // Lets a later attachViews add the views again.
        overlayAttached = false;
        try {
            windowManager.removeView(toggleLayout);
        } catch (Exception ignored) {
        }
        try {
            windowManager.removeView(closeLayout);
        } catch (Exception ignored) {
        }
        // These resets undo drag and hover effects so a later attach starts with normal scale, the
        // plain close background and no pending slide.
        try {
            toggleLayout.animate().scaleX(1f).scaleY(1f).start();
        } catch (Exception ignored) {
        }
        try {
            closeLayout.animate().scaleX(1f).scaleY(1f).start();
        } catch (Exception ignored) {
        }
        try {
            closeLayout.findViewById(R.id.close_image)
                    .setBackground(getResources().getDrawable(R.drawable.circle_background));
        } catch (Exception ignored) {
        }
        try {
            closeLayout.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
        try {
            slideAnimator.cancelSlide();
        } catch (Exception ignored) {
        }
    }

    /**
     * Expands close view if not already expanded
     */
    private void expandClose() {
        // The flag stops repeated move events from restarting the grow animation; the
        // OvershootInterpolator is what the close animation listener uses to make the view visible
        // when it starts.
        if (!closeExpanded) {
            closeLayout.findViewById(R.id.close_image).animate()
                    .scaleX(1).scaleY(1)
                    .setInterpolator(new OvershootInterpolator())
                    .start();
            windowManager.updateViewLayout(closeLayout, closeLayout.getLayoutParams());
            closeExpanded = true;
        }
    }

    /**
     * Collapses close view if still expanded
     */
    private void collapseClose() {
        // The AnticipateInterpolator marks this as a collapse, so the animation listener hides the
        // close view when it ends.
        if (closeExpanded) {
            closeLayout.findViewById(R.id.close_image).animate()
                    .scaleX(0).scaleY(0)
                    .setInterpolator(new AnticipateInterpolator())
                    .start();
            windowManager.updateViewLayout(closeLayout, closeLayout.getLayoutParams());
            closeExpanded = false;
        }
    }

    /**
     * Listens for expand/collapse animations and makes close view gone when collapse animation
     * finishes
     */
    private void setCloseAnimListener() {
        // View.animate returns the same animator each time, so this listener stays attached for
        // later expand, collapse and hover animations of the close image. The interpolator type
        // tells expand from collapse; hover scaling uses AccelerateDecelerateInterpolator, so it
        // changes visibility in neither branch.
        final AppCompatImageView closeImage = closeLayout.findViewById(R.id.close_image);
        closeImage.animate().setListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Shows the view only when an expand starts from scale 0.
                        if (animation.getInterpolator() instanceof OvershootInterpolator) {
                            if (closeImage.getScaleX() == 0) {
                                closeLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Hides the view only when a collapse has ended at scale 0.
                        if (animation.getInterpolator() instanceof AnticipateInterpolator) {
                            if (closeImage.getScaleX() == 0) {
                                closeLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }

                });
    }

    /**
     * Leaves one handed mode while the launcher is showing, if enabled in preferences
     */
    private void disableOnLauncher() {
        // All three conditions must hold; disable_on_launcher defaults to on.
        if (
                controllerRef.get().getMode() == 1 && DisplayUtils.isLauncherShowing(this)
                        && prefs.getBoolean("disable_on_launcher", true)
                        ) {
            controllerRef.get().setMode(0, false);
        }
    }

    /**
     * Leaves one handed mode while the keyguard is showing, if enabled in preferences
     */
    private void disableOnKeyguard() {
        // Called on screen on; disable_on_keyguard defaults to on.
        if (controllerRef.get().isKeyguardShowing()
                && prefs.getBoolean("disable_on_keyguard", true)) {
            controllerRef.get().setMode(0, false);
        }
    }

    /**
     * Applies proper tint to the toggle
     *
     * @param state Int associated with the shift mode (1 is active)
     */
    private void applyToggleTint(int state) {
        // Any mode other than 1 gets the inactive color. The layout is also reset and refreshed,
        // so every mode change through onModeChanged reapplies positions.
        if (state != 1) {
            toggleImage.setColorFilter(getResources().getColor(R.color.state_inactive));
        } else {
            toggleImage.setColorFilter(getResources().getColor(R.color.state_active));
        }

        resetLayoutParams();
        refreshViews();
    }

    /**
     * Set's up the visual behavior and touch handling for the toggle/close ui
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListeners() {
        // A tap flips between mode 1 and mode 0; ACTION_UP calls performClick when the gesture had
        // fewer than seven moves.
        toggleImage.setOnClickListener(view ->
                controllerRef.get().setMode(controllerRef.get().getMode() == 1 ? 0 : 1, false)
        );

        // Position changes apply only after five move events, and a release after fewer than seven
        // moves still counts as a click, so a release after six moves both shifts the toggle once
        // and toggles the mode. A long press counts only while the finger stays within 20 dp of
        // the down point on both axes. Every event is passed to the gesture detector at the end of
        // onTouch so long presses are seen.
        toggleImage.setOnTouchListener(new View.OnTouchListener() {
            // Starting x variable
            private int startX;
            // Starting y variable
            private int startY;
            // Raw x touch event where dragging started
            private float downRawX;
            // Raw y touch event where dragging started
            private float downRawY;
            // Raw x of the latest drag event
            private float moveRawX;
            // Raw y of the latest drag event
            private float moveRawY;
            // 5 moves until we detect drag attempt
            private final int dragStartCount = 5;
            // 7 moves until we don't trigger a click
            private final int clickCount = 7;
            // Move counter for drag start detection
            private int moveCount = 0;
            // Distance within which a long press still counts
            private final int closeRange = DisplayUtils.dpToPx(OHMService.this, 20);
            // Flag for shrinking propogations
            private boolean shrinking = false;
            // Flag for growing propogations
            private boolean growing = false;
            // GestureDetector for long presses
            private final GestureDetector gestureDetector = new GestureDetector(
                    OHMService.this, new GestureDetector.SimpleOnGestureListener() {

                // A long press on a toggle that has slid partly off screen buzzes and slides it
                // back.
                @Override
                public void onLongPress(MotionEvent e) {
                    if (
                            isToggleOutOfBounds()
                                    && isWithinRange(downRawX, moveRawX, closeRange)
                                    && isWithinRange(downRawY, moveRawY, closeRange)
                            ) {
                        vibrator.vibrate(50);
                        slideBackOnScreen();
                    }
                }
            });

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // Action down
                    case MotionEvent.ACTION_DOWN:
                        // Positions during the drag are computed from these starting values, not
                        // by adding up small deltas.
                        startX = toggleParams.x;
                        startY = toggleParams.y;
                        downRawX = motionEvent.getRawX();
                        downRawY = motionEvent.getRawY();
                        view.setPressed(true);
                        // Stops any slide worker so it does not overwrite toggleParams.x during
                        // the drag.
                        slideAnimator.cancelSlide(); // cancel anything running that might interfere
                        break;
                    // Action up
                    case MotionEvent.ACTION_UP:
                        // Runs before the close check, so a short tap on the close target still
                        // toggles the mode.
                        if (moveCount < clickCount) view.performClick(); // was a click
                        // A release inside the lower zone either dismisses the overlay, when over
                        // the close target, or collapses the target.
                        if (inBottomZone && isOverCloseArea()) { // dropped on close
                            stopOverlay(false);
                            inBottomZone = false;
                        } else if (inBottomZone) { // dropped away from close
                            collapseClose(); // Hide close
                            windowManager.updateViewLayout(closeLayout,
                                    closeLayout.getLayoutParams());
                            inBottomZone = false;
                        }
                        // After a drop on close this is skipped, so the stored position stays the
                        // last one saved.
                        if (!isOverCloseArea()) { // Ensure we were not dragged to destruction
                            savePosition();
                            slideToEdge();
                            scheduleSlideOut();
                        }
                        view.setPressed(false);
                        moveCount = 0;
                        break;
                    // Dragging
                    case MotionEvent.ACTION_MOVE:
                        // Refreshed on each move because a mode change can change the usable
                        // screen size.
                        updateScreenSize();
                        moveRawX = motionEvent.getRawX(); // save move for long press detection
                        moveRawY = motionEvent.getRawY(); // save move for long press detection
                        moveCount++; // increase move count
                        // x moves opposite to the finger because it is measured from the right
                        // edge: starting at x 100 and moving the finger 50 px right gives 100 - 50
                        // = 50. Each axis updates only while the toggle is within the screen, and
                        // the result is clamped to the screen.
                        if (moveCount > dragStartCount) { // Only honor move if above threshold
                            // Only move if there is still room on screen to move
                            if ((toggleParams.x + getToggleSize() <= screenSize.x
                                    && toggleParams.x >= 0)) {
                                // Value relative to the move start
                                toggleParams.x =
                                        startX -
                                                (int) (motionEvent.getRawX() - downRawX);
                                // Keep toggle at edge if move out of bounds is attempted
                                if (toggleParams.x + getToggleSize() > screenSize.x) {
                                    toggleParams.x = screenSize.x - (int) getToggleSize();
                                }
                                if (toggleParams.x < 0) {
                                    toggleParams.x = 0;
                                }
                            }
                            // Only move if there is still room on screen to move
                            if (toggleParams.y + toggleLayout.getHeight() <= screenSize.y
                                    && toggleParams.y >= 0) {
                                // Value relative to the move start
                                toggleParams.y =
                                        startY + (int) (motionEvent.getRawY() - downRawY);
                                // Keep toggle at edge if move out of bounds is attempted
                                if (toggleParams.y + toggleLayout.getHeight() > screenSize.y) {
                                    toggleParams.y = screenSize.y - toggleLayout.getHeight();
                                }
                                if (toggleParams.y < 0) {
                                    toggleParams.y = 0;
                                }
                            }
                            // Only does a check for destroy range if locked
                            if (controllerRef.get().isLocked()) {
                                // Toggle fully on screen
                                if (toggleParams.x >= 0
                                        && toggleParams.x <=
                                        screenSize.x - getToggleSize()) {
                                    // Lower half of screen triggers close expansion
                                    if (toggleParams.y > displaySize.y / 2) {
                                        // Only in locked mode, and only with the toggle fully on
                                        // screen, does a drop zone exist: with a 2160 px tall
                                        // display, y above 1080 expands the close target.
                                        expandClose();
                                        inBottomZone = true;
                                    } else {
                                        collapseClose();
                                        inBottomZone = false;
                                    }
                                }
                            }
                        }

                        // These params show the toggle centered over the close target while
                        // hovering; toggleParams keeps following the finger.
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                toggleParams.type,
                                toggleParams.flags,
                                toggleParams.format);
                        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                        // Centers the toggle vertically in the close view: a 200 px close view and
                        // a 150 px toggle give closeParams.y + 25.
                        params.y = closeParams.y
                                + (closeLayout.getHeight() - toggleLayout.getHeight()) / 2;

                        // If hovering over close
                        if (isOverCloseArea() && !inCloseArea) {
                            // inCloseArea makes the grow, red background and buzz run once on
                            // entering the close area.
                            closeLayout.findViewById(R.id.close_image)
                                    .animate().scaleX(2f).scaleY(2f)
                                    .setInterpolator(new AccelerateDecelerateInterpolator())
                                    .start();
                            closeLayout.findViewById(R.id.close_image).setBackground(
                                    getResources()
                                            .getDrawable(R.drawable.circle_background_red));
                            if (!inCloseArea) vibrator.vibrate(50);
                            inCloseArea = true;

                            // If unhovering over close
                        } else if (!isOverCloseArea() && inCloseArea) {
                            // On leaving the close area the close image returns to normal size and
                            // background once.
                            closeLayout.findViewById(R.id.close_image)
                                    .animate().scaleX(1f).scaleY(1f)
                                    .setInterpolator(new AccelerateDecelerateInterpolator())
                                    .start();
                            closeLayout.findViewById(R.id.close_image).setBackground(
                                    getResources()
                                            .getDrawable(R.drawable.circle_background));
                            inCloseArea = false;
                        }

                        // Close destruction animations
                        if (isOverCloseArea()) {
                            // The shrinking and growing flags keep each move from restarting the
                            // same animation; the opposite animation is cancelled first and a new
                            // listener is set each time.
                            windowManager.updateViewLayout(toggleLayout, params);
                            if (!shrinking) {
                                if (growing) toggleLayout.animate().cancel();
                                toggleLayout.animate().setListener(
                                        new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator
                                                                                 animation) {
                                                shrinking = true;
                                            }

                                            @Override
                                            public void
                                            onAnimationEnd(Animator animator) {
                                                shrinking = false;
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator
                                                                                  animator) {
                                            }

                                            @Override
                                            public void
                                            onAnimationRepeat(Animator animator) {
                                            }
                                        });
                                toggleLayout.animate().scaleX(0.8f).scaleY(0.8f)
                                        .setInterpolator(
                                                new AccelerateDecelerateInterpolator())
                                        .start();
                            }
                            // Sets close as pressed
                            closeLayout.findViewById(R.id.close_image).setPressed(true);
                            // Else normal layout update/animation
                        } else {
                            windowManager.updateViewLayout(toggleLayout, toggleParams);
                            if (!growing) {
                                if (shrinking) toggleLayout.animate().cancel();
                                toggleLayout.animate().setListener(
                                        new Animator.AnimatorListener() {
                                            @Override
                                            public void onAnimationStart(Animator
                                                                                 animation) {
                                                growing = true;
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animator) {
                                                growing = false;
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator
                                                                                  animator) {
                                            }

                                            @Override
                                            public void
                                            onAnimationRepeat(Animator animator) {
                                            }
                                        });
                                toggleLayout.animate().scaleX(1f).scaleY(1f)
                                        .setInterpolator(
                                                new AccelerateDecelerateInterpolator())
                                        .start();
                            }
                            // Unset pressed for close
                            closeLayout.findViewById(R.id.close_image).setPressed(false);
                            // end of close destruction else
                        }
                        // end of action move case
                }
                // detect long presses and return
                return gestureDetector.onTouchEvent(motionEvent);
            }

            // Propogating behaviors
            private boolean inBottomZone = false;
            // Together with inBottomZone this holds drag state between touch events; both reset on
            // release.
            private boolean inCloseArea = false;
        });

        // Locking slides the toggle to an edge and schedules the slide out; unlocking cancels any
        // slide and brings the toggle back on screen. The side snap change does the same, but
        // slides to the edge only when side snap is also enabled.
        controllerRef.get().setLockStateListener(new OverscanController.LockStateListener() {
            @Override
            public void onLockChanged(boolean state) {
                if (state) {
                    slideToEdge();
                    scheduleSlideOut();
                } else {
                    try {
                        slideAnimator.cancelSlide();
                    } catch (Exception ignored) {
                    }
                    slideBackOnScreen();
                }
            }

            @Override
            public void onSideSnapChanged(boolean state) {
                if (state && controllerRef.get().isSideSnapEnabled()) {
                    slideToEdge();
                    scheduleSlideOut();
                } else {
                    try {
                        slideAnimator.cancelSlide();
                    } catch (Exception ignored) {
                    }
                    slideBackOnScreen();
                }
            }
        });
    }

    /**
     * Shows the notification of the foreground service
     */
    private void showForegroundNotification() {
        // Tapping the notification opens MainActivity.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        // From Android 8.0 a notification needs a channel; creating an existing channel again does
        // not change it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(
                    new NotificationChannel("ohm_channel",
                            getResources().getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW));

            Notification.Builder notifBuilder =
                    new Notification.Builder(this, "ohm_channel")
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setStyle(new Notification.BigTextStyle().bigText(
                                    getResources().getString(R.string.notif_message)))
                            .setContentIntent(pendingIntent);
            // Both branches use id 10, so repeated starts update a single notification.
            startForeground(10, notifBuilder.build());
        } else {
            Notification.Builder notifBuilder =
                    new Notification.Builder(this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(getResources().getString(R.string.app_name))
                            .setStyle(new Notification.BigTextStyle().bigText(
                                    getResources().getString(R.string.notif_message)))
                            .setContentIntent(pendingIntent)
                            .setPriority(Notification.PRIORITY_MIN);
            // Older releases use minimum priority instead of a channel importance.
            startForeground(10, notifBuilder.build());
        }
    }

    /**
     * Apply alpha saved in preferences to all toggle/close elements
     * pref value is a percentage, converted to the 0-255 alpha scale
     */
    private void applyToggleAlpha() {
        // Integer math turns the percentage into 0 to 255: the default 67 gives 67 * 255 / 100 =
        // 170, and 100 gives 255.
        int alpha = prefs.getInt("toggle_alpha", 67) * 255 / 100;
        toggleImage.getBackground().setAlpha(alpha);
        toggleImage.setImageAlpha(alpha);
        closeImage.getBackground().setAlpha(alpha);
        closeImage.setImageAlpha(alpha);
    }

    /**
     * Makes toggle GONE
     */
    private void hideToggle() {
        // Posted to the main-looper handler so the view change runs on the UI thread whatever
        // thread calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                toggleLayout.setVisibility(View.GONE);
                try {
                    windowManager.updateViewLayout(toggleLayout, toggleParams);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Makes toggle VISIBLE
     */
    private void showToggle() {
        // Posted to the main-looper handler like hideToggle.
        handler.post(new Runnable() {
            @Override
            public void run() {
                toggleLayout.setVisibility(View.VISIBLE);
                windowManager.updateViewLayout(toggleLayout, toggleParams);
            }
        });
    }

    /**
     * Sets gravity and default positions for the toggle and close views
     */
    @SuppressLint("RtlHardcoded")
    private void resetLayoutParams() {
        // Under RIGHT|TOP gravity x counts from the right edge; -1 is turned into 0 and any other
        // value is kept.
        toggleParams.gravity = Gravity.RIGHT | Gravity.TOP;
        toggleParams.x = toggleParams.x != -1 ? toggleParams.x : 0;
        toggleParams.y = toggleParams.y != -1 ? toggleParams.y : 0;

        Point p = DisplayUtils.getRealSize(this);

        closeParams.gravity = Gravity.RIGHT | Gravity.TOP;
        // Centers the close view horizontally: a real width of 1080 and a 200 px close wrapper
        // give 540 - 100 = 440.
        closeParams.x = Math.round(
                (p.x / 2) -
                        getResources().getDimension(R.dimen.close_wrapper_size) / 2);
        // Puts the close view 100 dp above the bottom of the real display.
        closeParams.y = p.y - DisplayUtils.dpToPx(this, 100);
        controllerRef.get().updateDimensions();
    }

    /**
     * Apply layout changes
     */
    private void refreshViews() {
        // Each update is in a try block because the views may not be attached, such as before
        // attachViews or after stopOverlay.
        try {
            windowManager.updateViewLayout(toggleLayout, toggleParams);
        } catch (Exception ignored) {
        }
        try {
            windowManager.updateViewLayout(closeLayout, closeParams);
        } catch (Exception ignored) {
        }
        controllerRef.get().applyLayout();
    }

    /**
     * Get the screen size using DisplayUtils and caches value for multiple use
     */
    private void updateScreenSize() {
        // In mode 1 with a known overscan size, the toggle is bounded by the shrunken area;
        // otherwise by the DisplayUtils screen size. displaySize is the real display size and sets
        // the half-height drop zone during drags.
        screenSize = controllerRef.get().hasOverscanSize()
                && controllerRef.get().getMode() == 1 ?
                controllerRef.get().getOverscanSize() :
                DisplayUtils.getScreenSize(this);
        displaySize = DisplayUtils.getRealSize(this);
    }

    /**
     * Detect weather compare is within range of orig on number line
     *
     * @param orig  start point
     * @param cmp   point to compare
     * @param range range from orig to compare
     * @return true if cmp is within orig +- range
     */
    private boolean isWithinRange(float orig, float cmp, float range) {
        Log.e("isWithin", "Orig: " + orig + " Compare: " + cmp + " Range: " + range);
        // Bounds are inclusive: orig 100 and range 20 accept 80 through 120.
        return cmp >= (orig - range) && cmp <= (orig + range);
    }

    /**
     * Detect whether toggle is out of sight
     *
     * @return true if toggle is partly off screen on either side
     */
    private boolean isToggleOutOfBounds() {
        updateScreenSize();
        // screenSize is refreshed first, so the bounds follow the current mode.
        return toggleParams.x > screenSize.x - getToggleSize() || toggleParams.x < 0;
    }

    /**
     * Distinguish whether toggle is on right of screen or not
     *
     * @return true if toggle closer to right edge, false if toggle is closer to
     * left edge
     */
    private boolean isToggleOnRight() {
        // Since x counts from the right edge, true means the toggle sits nearer the left edge of
        // the screen.
        return isRightHalf(toggleParams.x);
    }

    /**
     * Used to distinguish if shown on right half
     *
     * @return true if x param is more than halfway across screen, false is x par is less than half
     */
    private boolean isRightHalf(float x) {
        // Compares the toggle center with half the width: with width 1080 and toggle 150, x 500
        // gives 575 > 540, so true.
        return ((x + getToggleSize() / 2) > screenSize.x / 2);
    }

    /**
     * @return float with toggle width
     */
    private float getToggleSize() {
        // Read from resources as pixels on each call.
        return getResources().getDimension(R.dimen.toggle_size);
    }

    /**
     * Ensure that the toggle is in bounds
     */
    private void snapToEdge() {
        // The first branch moves x back into bounds, so the second check then finds it in bounds;
        // only one branch acts on a call.
        try {
            if (isToggleOutOfBounds() && isToggleOnRight()) {
                toggleParams.x = screenSize.x - (int) getToggleSize();
                windowManager.updateViewLayout(toggleLayout, toggleParams);
                slideToEdge();
                scheduleSlideOut();
            }

            if (isToggleOutOfBounds() && !isToggleOnRight()) {
                toggleParams.x = 0;
                windowManager.updateViewLayout(toggleLayout, toggleParams);
                slideToEdge();
                scheduleSlideOut();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Software destruction drop point test
     *
     * @return true if overlapping, false if not
     */
    private boolean isOverCloseArea() {
        int halfCloseSize =
                (int) getResources().getDimension(R.dimen.close_wrapper_size) / 2;
        // Both views use RIGHT|TOP gravity, so their x values share one frame: with closeParams.x
        // 440 and half size 100, toggle x must lie strictly between 340 and 540, and y likewise.
        return toggleParams.x < (closeParams.x + halfCloseSize) &&
                toggleParams.x > (closeParams.x - halfCloseSize) &&
                toggleParams.y < (closeParams.y + halfCloseSize) &&
                toggleParams.y > (closeParams.y - halfCloseSize);
    }

    /**
     * Moves toggle to nearest edge and then saves position.
     * <p>
     * Runs in a worker thread to make move look smooth
     */
    private void slideToEdge() {
        // The worker moves 10 px per step, sleeping about 1 ms between steps, and clamps each
        // step, so the last step lands exactly on the edge. Example with width 1080 and toggle
        // 150: x 905 is nearer the left edge, so it goes 915, 925, then 930 after clamping, and
        // the loop stops.
        if (prefs.getBoolean("shouldSideAnchor", true)) {
            updateScreenSize();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int x = toggleParams.x;
                    while (isToggleOnRight() ?
                            x < screenSize.x - getToggleSize() : x > 0) {
                        x += isToggleOnRight() ? 10 : -10;
                        toggleParams.x = x;
                        if (toggleParams.x > screenSize.x - getToggleSize()) {
                            toggleParams.x = screenSize.x - (int) getToggleSize();
                        }
                        if (toggleParams.x < 0) {
                            toggleParams.x = 0;
                        }
                        // Each step posts the update to the main thread, where view layout changes
                        // must run.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    windowManager.updateViewLayout(toggleLayout,
                                            toggleParams);
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        try { // Wait between steps
                            Thread.sleep(1);
                        } catch (Exception ignored) {
                        }
                    }
                    // Saves only after the loop ends, so the stored x is the edge value.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            savePosition();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * After a delay, slides toggle off-screen
     */
    private void scheduleSlideOut() {
        // Both preferences default to on; the slide begins one second after this call.
        if (prefs.getBoolean("slideOutEnabled", true) &&
                prefs.getBoolean("shouldSideAnchor", true)) {

            slideAnimator.slideOut(1000);
        }
    }

    /**
     * Animate toggle back into view when it is off screen
     */
    private void slideBackOnScreen() {
        // Only a toggle that is partly off screen moves. It steps 2 px at a time inward and stops
        // within 2 px of the edge: from x -75 near the right edge it sets -75, -73 and so on up to
        // 1. The final value is not saved.
        updateScreenSize();
        if (toggleParams.x > screenSize.x - getToggleSize() ||
                toggleParams.x < 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int x = toggleParams.x;
                    while (isToggleOnRight() ?
                            x > screenSize.x - getToggleSize() - 2 : x < 2) {
                        toggleParams.x = x;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    windowManager.updateViewLayout(toggleLayout,
                                            toggleParams);
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        x += isToggleOnRight() ? -2 : 2;
                        try {
                            Thread.sleep(1);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Save current x,y of toggle param.
     */
    private void savePosition() {
        if (prefs != null) {
            prefs.edit().putFloat("togglePosX", toggleParams.x).apply();
            prefs.edit().putFloat("togglePosY", toggleParams.y).apply();
        }
    }

    @Override
    public void onModeChanged(int mode) {
        // applyToggleTint also resets and refreshes the layout; snapToEdge then pulls the toggle
        // in if the new screen size left it out of bounds.
        applyToggleTint(mode);
        snapToEdge();
    }

    @Override
    public void onLayoutChanged(boolean isLocked) {
        // Recomputes positions and reapplies them whenever the controller reports a layout change.
        resetLayoutParams();
        refreshViews();
    }

    @Override
    public void onRotationChanged(int orientation, int previousOrientation) {
        // Uses the current display rotation rather than the passed orientations, which only decide
        // whether anything changed.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (orientation != previousOrientation) {
            if (isOverlayEnabled()) {
                // With the overlay enabled, the toggle is shown only at the natural rotation and
                // hidden at the other three.
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        showToggle();
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_180:
                    case Surface.ROTATION_270:
                        hideToggle();
                        break;
                }
            }
        }
    }

    /**
     * Resets the layout params and refreshes the view
     */
    @Override
    public void onScreenSizeChanged(int newWidth, int newHeight) {
        // A display size change moves the close target and refreshes the controller dimensions.
        resetLayoutParams();
        refreshViews();
    }

    @Override
    public void onDisplayStateChanged(boolean isOn) {
        resetLayoutParams();
        refreshViews();
    }

    /**
     * Check if overlay is enabled by user via prefs
     *
     * @return true if enabled, false if not
     */
    private boolean isOverlayEnabled() {
        // Overlay views are off unless the user has turned enable_overlay on.
        return prefs.getBoolean("enable_overlay", false);
    }

    /**
     * Slide animator class to handle toggle animations.
     */
    public class SlideAnimator {
        /**
         * The thread from the latest slideOut; cancelSlide interrupts it.
         */
        private Thread worker;
        /**
         * The delayed start for the worker, removed by cancelSlide and by the next slideOut.
         */
        private Runnable pendingStart;

        /**
         * Slide toggle off screen after specified delay
         *
         * @param startDelay delay before beginning slide
         */
        public void slideOut(int startDelay) {
            // Moves 1 px per step until about half the toggle is past the nearer edge: with a 150
            // px toggle at x 0, the last x set is -74, about 75 steps of at least 1 ms each.
            updateScreenSize();
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    int x = toggleParams.x;
                    while (isToggleOnRight() ?
                            x < screenSize.x - getToggleSize() / 2 :
                            x > -(getToggleSize() / 2)) {
                        toggleParams.x = x;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    windowManager.updateViewLayout(toggleLayout,
                                            toggleParams);
                                } catch (Exception ignored) {
                                }
                            }
                        });
                        x += isToggleOnRight() ? 1 : -1;
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            // cancelSlide ends the slide.
                            return;
                        }
                    }
                }
            });
            // pendingStart reads the worker field when it runs, so it starts the thread made by
            // the latest slideOut. An earlier pending start is removed, so it cannot start that
            // thread after a cancelSlide. A failing start is reported as a slideout_error
            // analytics event rather than crashing the service.
            handler.removeCallbacks(pendingStart);
            pendingStart = new Runnable() {
                @Override
                public void run() {
                    try {
                        worker.start();
                    } catch (Exception e) {
                        Bundle b = new Bundle();
                        // The stack trace and message go into the slideout_error event bundle.
                        b.putString("stacktrace", Arrays.toString(e.getStackTrace()));
                        b.putString("message", e.getMessage());
                        FirebaseAnalytics.getInstance(OHMService.this).logEvent("slideout_error",
                                b);
                    }
                }
            };
            handler.postDelayed(pendingStart, startDelay);
        }


        /**
         * Cancels any pending slides
         */
        public void cancelSlide() {
            // Each step has its own try block, so a null or finished worker does not stop the
            // pending start from being removed.
            try {
                worker.interrupt();
            } catch (Exception ignored) {
            }
            try {
                handler.removeCallbacks(pendingStart);
            } catch (Exception ignored) {
            }
        }
    }
}
