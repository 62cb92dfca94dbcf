/*
 * Drives the foreground service that posts the notification toolbar, and the entry point for the
 * app's notification settings. The toolbar test starts the service and inflates the notification's
 * custom view. It clicks each button, hands the service intent that the click sent to KeturaAinsi
 * by hand, and checks the activity that results, which depends on the appRunning and
 * toolbarRunning flags in BiblePreferences. The second test resolves the activity the system would
 * open for the app's notification preferences, and checks that it applies the saved night mode and
 * hands over to the settings screen.
 */
package bible.ligne.audio.francais.courant.javelottattei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.StartApp;
import bible.ligne.audio.francais.courant.letonnelesquel.ArpacscNobserv;
import bible.ligne.audio.francais.courant.letonnelesquel.MaladesCherche;
import bible.ligne.audio.francais.courant.letonnelesquel.ManqueRoyau;
import bible.ligne.audio.francais.courant.letonnelesquel.RemplJathni;
import bible.ligne.audio.francais.courant.servisrefus.InterieEnglout;
import helpers.AppUtils;
import helpers.BibleData;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {
    private Application app;
    private SharedPreferences appPrefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        appPrefs = app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    @Before
    public void freshProcess() throws Exception {
        StartApp.freshProcess();
    }

    /** Clicks the toolbar button, runs what its PendingIntent sends through KeturaAinsi and returns the screen it starts. */
    private Intent press(FrameLayout bar, int button) {
        bar.findViewById(button).performClick();
        // The service is not run on its own, so the started intent is pulled from the shadow queue
        // and onHandleIntent is called directly. Whatever activity it starts is therefore queued
        // before the next line reads it.
        Intent sent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(KeturaAinsi.class, sent).create().get().onHandleIntent(sent);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void foregroundToolbarButtonsOpenTheirScreens() {
        TrenteIdoles service = Robolectric.buildService(TrenteIdoles.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue(appPrefs.getBoolean("toolbarRunning", false));
        assertEquals(DivisCommett.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The six buttons of the notification's own view
        FrameLayout bar = new FrameLayout(app);
        // contentView.apply inflates the RemoteViews into real views inside bar, so the buttons
        // can be found by id and clicked the way a user would.
        bar.addView(notification.contentView.apply(app, bar));
        int[] ids = {R.id.kjardinVendro, R.id.jwumxpHethien, R.id.fgqwfyAppar, R.id.wcheruFacilem, R.id.pdargenConver,
                R.id.hschebaAvant};

        // While the app is not running the access screen comes first, with the action
        appPrefs.edit().putBoolean("appRunning", false).apply();
        // With appRunning false, ids[2] leads to the access screen, and the button's action
        // travels with it as an extra, here Notes.
        Intent access = press(bar, ids[2]);
        assertEquals(MaladesCherche.class.getName(), access.getComponent().getClassName());
        assertEquals("Notes", access.getStringExtra("Action"));

        appPrefs.edit().putBoolean("appRunning", true).apply();
        // Indexed like ids: the fourth and fifth buttons both open the verse card.
        Class<?>[] screens = {DivisCommett.class, ArpacscNobserv.class, RemplJathni.class, ManqueRoyau.class,
                ManqueRoyau.class, TumultObscur.class};
        for (int i = 0; i < ids.length; i++)
            assertEquals(screens[i].getName(), press(bar, ids[i]).getComponent().getClassName());

        // Daily opens the verse card with the saved daily verse
        BibleData.getInstance(app).prepare();
        // The receiver, given id 1, stores a daily verse list. Fields 1, 2 and 4 of that list are
        // the text, book id and verse number that the daily button must pass on.
        new InterieEnglout().onReceive(app, new Intent().putExtra("id", 1));
        List<String> daily = AppUtils.instance.getSavedVerseList(app, "dailyVerse");
        Intent card = press(bar, ids[3]);
        assertEquals(daily.get(1), card.getStringExtra("v_text"));
        assertEquals(Integer.parseInt(daily.get(2)), card.getIntExtra("b_id", 0));
        assertEquals(Integer.parseInt(daily.get(4)), card.getIntExtra("v_number", 0));
        assertEquals("Daily", card.getStringExtra("bxruqmBenja"));

        // The settings screen clears the pending action, so home then opens nothing by itself
        Intent settings = press(bar, ids[5]);
        // Pressing settings saves Settings as the pending action in ExtraData. Building the
        // settings screen must empty it, and afterwards home, built with the notifications
        // permission granted, starts no screen of its own.
        assertEquals("Settings", appPrefs.getString("ExtraData", ""));
        Robolectric.buildActivity(TumultObscur.class, settings).setup();
        assertEquals("", appPrefs.getString("ExtraData", null));
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        Robolectric.buildActivity(DivisCommett.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Removing the task must clear both running flags.
        service.onTaskRemoved(null);
        assertFalse(appPrefs.getBoolean("toolbarRunning", true));
        assertFalse(appPrefs.getBoolean("appRunning", true));
    }

    @Test
    public void notificationSettingsEntryAppliesTheSavedNightModeAndOpensSettings() throws Exception {
        // The night mode is saved under modType, and the entry activity must read it and make it
        // AppCompat's default night mode.
        appPrefs.edit().putInt("modType", AppCompatDelegate.MODE_NIGHT_YES).apply();
        // Android's notification settings for the app open the activity that this intent resolves to
        Intent fromSystem = new Intent(Intent.ACTION_MAIN).addCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)
                .setPackage(app.getPackageName());
        // The activity is looked up by intent rather than by class, as the system does. It must be
        // exported for the system to be allowed to start it.
        ActivityInfo found = app.getPackageManager().resolveActivity(fromSystem, 0).activityInfo;
        assertTrue(found.exported);
        Activity entry = Robolectric.buildActivity(Class.forName(found.name).asSubclass(Activity.class),
                fromSystem.setClassName(found.packageName, found.name)).setup().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(TumultObscur.class.getName(), next.getComponent().getClassName());
        // NO_HISTORY keeps the settings screen opened from here out of the back stack once the
        // user leaves it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }
}
