/*
 * Drives the intro activity through Robolectric: each test builds it with open(), moves its view
 * pager with showSlide(), clicks the library's skip, back and done buttons, and checks slide
 * content, button visibility, toasts, dialogs, started intents and whether the activity finishes.
 * Permission and system-property state is set before open(), because the outcomes depend on what
 * is granted when the screen is built. Every action is followed by the shared idle() helper before
 * anything is checked.
 */
package com.valvidex.onehandedmode.activities;

import static com.valvidex.onehandedmode.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.valvidex.onehandedmode.Host;
import com.valvidex.onehandedmode.MainActivity;
import com.valvidex.onehandedmode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * Application context used to look up the expected strings and colours and to grant
     * permissions on its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set afresh by open(); every test calls open() first, so it is never read before the activity
     * is built.
     */
    private IntroActivity intro;

    @Test
    public void slidesShowTheirTextsColoursAndImages() {
        open();
        List<Fragment> slides = intro.getSlides();
        // Nine slides, indices 0 to 8; the tests below click done and check permissions on index
        // 8, the last one.
        assertEquals(9, slides.size());
        assertEquals(app.getString(R.string.welcome), ((TextView) slides.get(0).getView().findViewById(R.id.title)).getText());
        assertEquals(app.getResources().getColor(R.color.slide_one),
                ((ISlideBackgroundColorHolder) slides.get(0)).getDefaultBackgroundColor());

        // The pager is moved to slide 1 before its view is read, so its text and image are checked
        // on a slide that has been shown.
        showSlide(1);
        View usage = slides.get(1).getView();
        assertEquals(app.getString(R.string.usage_desc), ((TextView) usage.findViewById(R.id.description)).getText());
        assertNotNull(((ImageView) usage.findViewById(R.id.image)).getDrawable());
        // Slide index 6 is checked only through its colour holder, which needs no view, so it is
        // not shown first.
        assertEquals(app.getResources().getColor(R.color.slide_seven),
                ((ISlideBackgroundColorHolder) slides.get(6)).getDefaultBackgroundColor());
    }

    @Test
    public void skipShowsOnTheFirstSlideOnlyAndCloses() {
        open();
        View skip = intro.findViewById(com.github.paolorotolo.appintro.R.id.skip);
        View back = intro.findViewById(com.github.paolorotolo.appintro.R.id.back);
        // Visibility is checked on slide 1 first and then on slide 0, so the test sees both
        // buttons switch each way and not only their starting state.
        showSlide(1);
        assertEquals(View.GONE, skip.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());
        showSlide(0);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(View.GONE, back.getVisibility());

        skip.performClick();
        assertTrue(intro.isFinishing());
        // Skip finishes the intro without starting any next activity.
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void doneWithoutRootAsksForAdb() {
        open();
        showSlide(8);
        // No permission is granted in this test, so done shows the no_root toast and leaves the
        // intro open.
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertEquals(app.getString(R.string.no_root), ShadowToast.getTextOfLatestToast());
        assertFalse(intro.isFinishing());

        // The ADB instructions view on slide 8 opens an ACTION_VIEW intent.
        intro.getSlides().get(8).getView().findViewById(R.id.adb_instructions).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(intro).getNextStartedActivity().getAction());
    }

    @Test
    public void doneListsTheOtherMissingPermissions() {
        // Only WRITE_SECURE_SETTINGS is granted, so done does not finish; it lists what is still
        // missing in a dialog, which must name SYSTEM_ALERT_WINDOW.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        open();
        showSlide(8);
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("android.permission.SYSTEM_ALERT_WINDOW"));
        assertFalse(intro.isFinishing());
    }

    @Test
    public void lastSlideFinishesByItselfWhenNothingIsMissing() {
        // With everything granted by the shared helper, merely reaching slide 8 starts
        // MainActivity and finishes, with no click on done.
        Host.grantPermissions();
        open();
        showSlide(8);
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void unsupportedOsIsWarnedOf() {
        // The property is set before open() because the warning dialog is expected as soon as the
        // activity is built; its negative button then finishes the intro.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
        open();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(intro.isFinishing());
    }

    private void open() {
        // setup() takes the activity through its create-to-resume lifecycle, so its views and
        // slides exist before any check.
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        idle();
    }

    /**
     * setCurrentItem with false jumps straight to the page without a scroll animation, and idle()
     * follows as after every other action.
     */
    private void showSlide(int index) {
        ((ViewPager) intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager)).setCurrentItem(index, false);
        idle();
    }
}
