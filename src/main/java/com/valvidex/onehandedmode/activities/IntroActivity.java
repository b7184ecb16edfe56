/*
 * Runs the first-launch walkthrough. onCreate may first warn about an unsupported system, then
 * adds eight text-and-image slides and a final permissions slide, each passing its own background
 * color for the color transitions. Pressing done checks which permissions are still missing:
 * WRITE_SECURE_SETTINGS is requested through a root shell when root is available, and MainActivity
 * opens after that command or when nothing is missing. The permissions slide calls onDonePressed
 * itself when nothing is missing, so a user who already has access passes straight through.
 */
package com.valvidex.onehandedmode.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.paolorotolo.appintro.AppIntro2;
import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.valvidex.onehandedmode.MainActivity;
import com.valvidex.onehandedmode.R;
import com.valvidex.onehandedmode.utils.DisplayUtils;
import com.valvidex.onehandedmode.utils.RootShell;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows some information on how to use the app and some steps on how to get the permission.
 */

public class IntroActivity extends AppIntro2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        // The property check runs before any slide is added, and its dialog lets the user leave
        // right away.
        checkMiuiOs();

        // A drawable id of 0 means no image, so IntroSlideFragment leaves its ImageView unchanged.
        addSlide(IntroSlideFragment.newInstance(
                getResources().getString(R.string.welcome),
                getResources().getString(R.string.intro_welcome_desc),
                getResources().getColor(R.color.slide_one),
                0
        ));

        addSlide(IntroSlideFragment.newInstance(
                getResources().getString(R.string.usage),
                getResources().getString(R.string.usage_desc),
                getResources().getColor(R.color.slide_two),
                R.drawable.ohm_example
        ));

        addSlide(IntroSlideFragment.newInstance(
                getResources().getString(R.string.advanced_usage),
                getResources().getString(R.string.advanced_usage_desc),
                getResources().getColor(R.color.slide_three),
                R.drawable.ohm_custom_example
        ));

        addSlide(IntroSlideFragment.newInstance(
                getResources().getString(R.string.paid_free),
                getResources().getString(R.string.extra_features_desc),
                getResources().getColor(R.color.slide_four),
                0
        ));

        addSlide(IntroSlideFragment.newInstance(
                getResources().getString(R.string.toggle),
                getResources().getString(R.string.toggle_usage_desc),
                getResources().getColor(R.color.slide_five),
                R.drawable.ohm_toggle
        ));

        addSlide(IntroSlideFragment.newInstance(
                getResources().getString(R.string.other_toggles),
                getResources().getString(R.string.other_toggles_desc),
                getResources().getColor(R.color.slide_six),
                R.drawable.ohm_qs_launcher_intent
        ));

        addSlide(IntroSlideFragment.newInstance(
                getResources().getString(R.string.attention),
                getResources().getString(R.string.disclaimer),
                getResources().getColor(R.color.slide_seven),
                R.drawable.ohm_warn
        ));

        // This slide reuses the slide_one color, and the permissions slide after it reuses
        // slide_two.
        addSlide(IntroSlideFragment.newInstance(
                getResources().getString(R.string.permissions),
                getResources().getString(R.string.intro_permissions_explanation),
                getResources().getColor(R.color.slide_one),
                0
        ));

        addSlide(PermissionsSlideFragment.newInstance(
                getResources().getString(R.string.permissions),
                getResources().getString(R.string.intro_permissions_legend),
                getResources().getColor(R.color.slide_two)
        ));

        // Makes the pager blend between the colors each slide returns from
        // getDefaultBackgroundColor.
        setColorTransitionsEnabled(true);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // WRITE_SECURE_SETTINGS is checked first, so it is handled even when other permissions are
        // missing too.
        ArrayList<String> notGrantedPermissions = DisplayUtils.getMissingPermissions(this);

        if (notGrantedPermissions.contains("android.permission.WRITE_SECURE_SETTINGS")) {
            if (RootShell.isRootAvailable()) {
                // Runs pm grant as root for this package, then moves on to MainActivity without
                // reading the command's output.
                RootShell.runCommand("pm grant " + this.getPackageName() + " android.permission.WRITE_SECURE_SETTINGS");
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                // Without root the walkthrough stays open, so the permission can be granted
                // another way, such as the adb steps linked on the permissions slide.
                Toast.makeText(this, getResources().getString(R.string.no_root), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Only an empty list leads on. Otherwise the dialog formats the list, for example
            // [android.permission.X], into something_not_granted, and the user stays on the
            // current slide.
            if (notGrantedPermissions.size() == 0) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permissions)
                        .setMessage(String.format(getResources().getString(R.string.something_not_granted), notGrantedPermissions))
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        // Skipping closes the walkthrough without opening MainActivity.
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

        // Index 0 is the welcome slide, the only one that offers Skip; every later slide shows
        // Back instead.
        if (getSlides().indexOf(newFragment) == 0) {
            skipButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
        } else {
            skipButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Warns about an unsupported OS when any MIUI system property is set.
     */
    private void checkMiuiOs() {
        // One non-empty value among these properties is enough to show the warning. The loop then
        // returns, so the dialog appears at most once.
        List<String> props = new ArrayList<String>();

        props.add("ro.miui.ui.version.code");
        props.add("ro.miui.ui.version.name");
        props.add("ro.miui.cust_variant");
        props.add("ro.miui.has_cust_partition");
        props.add("ro.miui.has_handy_mode_sf");
        props.add("ro.miui.has_real_blur");
        props.add("ro.miui.mcc");
        props.add("ro.miui.mnc");
        props.add("ro.miui.region");
        props.add("ro.miui.version.code_time");

        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection; its
            // get(String) returns an empty string for keys that are not set.
            Class<?> spClazz = Class.forName("android.os.SystemProperties");
            Method method = spClazz.getMethod("get", String.class);

            for (String prop : props) {
                String str = method.invoke(null, prop).toString();
                Log.e("OHM", prop + " " + str);
                if (!str.isEmpty()) {
                    showUnsupportedOsWarning();
                    return;
                }
            }
        } catch (Exception exception) {
            // Reflection failures are only printed, and the walkthrough then continues without a
            // warning.
            exception.printStackTrace();
        }
    }

    /**
     * Yes keeps the user in the walkthrough and No closes it. The dialog can't be cancelled, so
     * one of the two has to be chosen.
     */
    private void showUnsupportedOsWarning() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.unsupported_os_warning)
                .setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Final slide holding the adb instructions button. Its title, text and color travel in
     * arguments, so the system can recreate the fragment with the same values.
     */
    public static class PermissionsSlideFragment extends Fragment implements View.OnClickListener, ISlideBackgroundColorHolder {

        private View slideView;

        public static PermissionsSlideFragment newInstance(String title, String desc, int bgColor) {
            PermissionsSlideFragment frag = new PermissionsSlideFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("description", desc);
            args.putInt("color", bgColor);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            ArrayList<String> notGrantedPermissions = DisplayUtils.getMissingPermissions(getActivity());

            slideView = inflater.inflate(R.layout.slide_permissions, container, false);

            final TextView title = slideView.findViewById(R.id.title);
            TextView description = slideView.findViewById(R.id.description);

            title.setText(bundle.getString("title", ""));
            description.setText(bundle.getString("description", ""));

            slideView.findViewById(R.id.adb_instructions).setOnClickListener(this);

            // When nothing is missing, the slide triggers onDonePressed on its host activity as
            // soon as its view is built; the cast requires the host to be an AppIntro2.
            if (notGrantedPermissions.size() == 0) {
                ((AppIntro2) getActivity()).onDonePressed(this);
            }

            return slideView;
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.adb_instructions) {
                // Opens the installation instructions through ACTION_VIEW in whichever app handles
                // web addresses.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/install-one-handed-mode/")));
            }
        }

        @Override
        public int getDefaultBackgroundColor() {
            // The color comes from the arguments, so it survives recreation, and the pager uses it
            // for its transitions.
            return getArguments().getInt("color");
        }

        @Override
        public void setBackgroundColor(int backgroundColor) {
            // slideView is only set in onCreateView, so this needs the view to exist first.
            slideView.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Plain intro slide with a title, a description, a background color and an optional image.
     */
    public static class IntroSlideFragment extends Fragment implements ISlideBackgroundColorHolder {

        private View slideView;

        public static IntroSlideFragment newInstance(String title, String desc, int bgColor, int drawableToShow) {
            IntroSlideFragment frag = new IntroSlideFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("description", desc);
            args.putInt("color", bgColor);
            args.putInt("drawableId", drawableToShow);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            slideView = inflater.inflate(R.layout.fragment_intro2, container, false);
            final TextView title = slideView.findViewById(R.id.title);
            TextView description = slideView.findViewById(R.id.description);
            title.setText(bundle.getString("title", ""));
            description.setText(bundle.getString("description", ""));
            ImageView imageView = slideView.findViewById(R.id.image);
            // 0 marks a slide without an image; the layout's own image state is then kept.
            if (bundle.getInt("drawableId") != 0) {
                imageView.setImageResource(bundle.getInt("drawableId"));
            }
            return slideView;
        }

        @Override
        public void setBackgroundColor(int backgroundColor) {
            slideView.setBackgroundColor(backgroundColor);
        }

        @Override
        public int getDefaultBackgroundColor() {
            return getArguments().getInt("color");
        }
    }

}
