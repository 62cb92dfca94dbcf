/*
 * Walks the intro slider from end to end. With ShadowBuild reporting the manufacturer set in the
 * test, the stored config state at 1 and no permission granted, the splash hands over to
 * ThaboRendi. The test then visits each shown slide in order and checks its title, description and
 * image. Where a slide has an action button, it presses it and checks the activity started and the
 * preference set, then advances with the intro's Next button. At the end it expects home to be
 * started with the intro's marker extra.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import app.settings.SliderPageFragment;
import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.StartApp;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Before
    public void freshProcess() throws Exception {
        StartApp.freshProcess();
    }

    /**
     * Slide titles indexed by slider position, 0 to 6. Index 2 is the phone-state slide, which
     * this run does not show.
     */
    private static final int[] TITLES = {R.string.slide_title_intro, R.string.slide_title_info,
            R.string.slide_title_phone_state, R.string.slide_title_overlay, R.string.slide_title_autostart,
            R.string.slide_title_xiaomi, R.string.slide_title_last};
    /**
     * Both component names are registered with the shadow package manager in the test, so intents
     * aimed at them resolve and the buttons can start them.
     */
    private static final ComponentName AUTOSTART = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity");
    private static final ComponentName XIAOMI = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.permissions.PermissionsEditorActivity");

    private ThaboRendi intro;

    /**
     * Finds the view of the slider page fragment whose slider-position argument matches. Fragments
     * whose view is not created yet are skipped, and finding no match fails the test.
     */
    private View page(int slide) {
        for (Fragment f : intro.getSupportFragmentManager().getFragments())
            if (f instanceof SliderPageFragment && f.getArguments().getInt("slider-position") == slide
                    && f.getView() != null)
                return f.getView();
        throw new AssertionError("slide " + slide + " not shown");
    }

    /** Presses the intro's own Next button. */
    private void next() {
        // The first child of the content root is taken as the intro layout and its second child as
        // the Next button, so a change to that layout's child order breaks this lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String pressButton(int slide) {
        ShadowActivity shadow = shadowOf(intro);
        while (shadow.getNextStartedActivity() != null) ;
        page(slide).findViewById(R.id.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadow.getNextStartedActivity();
        // Returns the class name for an explicit intent and the action otherwise, so the overlay
        // slide's settings action can be compared as a string.
        return started == null ? null : started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
    }

    @Test
    public void slidesShowTheirContentRunTheirStepsAndEndOnHome() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences appPrefs = app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(AUTOSTART);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(XIAOMI);
        // On a Xiaomi phone the stored config asks for the caller permissions, and none is granted:
        // the splash hands over to the intro, which leaves out the phone state that it counts as granted
        ShadowBuild.setManufacturer("Xiaomi");
        appPrefs.edit().putInt("state", 1).apply();
        Intent fromSplash = SplashTest.runSplash();
        assertEquals(ThaboRendi.class.getName(), fromSplash.getComponent().getClassName());
        intro = Robolectric.buildActivity(ThaboRendi.class, fromSplash).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The order must match the slider: next() advances one slide per pass, and page() fails if
        // the expected slide is not shown.
        for (int slide : new int[]{0, 1, 3, 4, 5, 6}) {
            View page = page(slide);
            assertEquals(app.getString(TITLES[slide]), ((TextView) page.findViewById(R.id.title)).getText().toString());
            assertTrue(((TextView) page.findViewById(R.id.description)).getText().length() > 0);
            assertTrue(((ImageView) page.findViewById(R.id.image)).getDrawable() != null);
            if (slide == 0)
                assertEquals(View.GONE, page.findViewById(R.id.action_button).getVisibility());
            if (slide == 3)
                assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pressButton(3));
            if (slide == 4) {
                assertEquals(AUTOSTART.getClassName(), pressButton(4));
                assertEquals(1, appPrefs.getInt("chinesePermission", 0));
            }
            if (slide == 5) {
                assertEquals(XIAOMI.getClassName(), pressButton(5));
                assertEquals(1, appPrefs.getInt("xiaomiPermission", 0));
                // Slide 5 writes to two stores: xiaomiPermission in BiblePreferences, and
                // pref_perm_startinbg in the default shared preferences.
                assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_perm_startinbg", false));
            }
            if (slide == 6) {
                TextView never = page.findViewById(R.id.action_button);
                assertEquals(app.getString(R.string.button_never_permissions), never.getText().toString());
                // The never button asks for confirmation, and only the positive button of that
                // dialog stores neverPermissions.
                never.performClick();
                AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(appPrefs.getBoolean("neverPermissions", false));
            }
            next();
        }
        // The last Next, pressed on slide 6, finishes the intro and starts home.
        Intent home = shadowOf(intro).getNextStartedActivity();
        assertEquals(DivisCommett.class.getName(), home.getComponent().getClassName());
        assertEquals("IntroActivity", home.getStringExtra("bxruqmBenja"));
    }
}
