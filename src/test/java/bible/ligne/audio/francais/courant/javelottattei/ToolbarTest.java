package bible.ligne.audio.francais.courant.javelottattei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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

    /** Runs the toolbar button's PendingIntent through KeturaAinsi and returns the screen it starts. */
    private Intent press(PendingIntent button) {
        Intent sent = shadowOf(button).getSavedIntent();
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

        // The six buttons of the notification's view, each a PendingIntent to KeturaAinsi
        FrameLayout bar = new FrameLayout(app);
        bar.addView(notification.contentView.apply(app, bar));
        int[] ids = {R.id.kjardinVendro, R.id.jwumxpHethien, R.id.fgqwfyAppar, R.id.wcheruFacilem, R.id.pdargenConver,
                R.id.hschebaAvant};
        String[] actions = {"Bible", "Favorites", "Notes", "Daily", "Random", "Settings"};
        PendingIntent[] buttons = new PendingIntent[ids.length];
        for (int i = 0; i < ids.length; i++) {
            buttons[i] = PendingIntent.getService(app, i, new Intent(app, KeturaAinsi.class).setAction(actions[i]),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            assertNotNull(actions[i], buttons[i]);
            assertTrue(bar.findViewById(ids[i]).hasOnClickListeners());
        }

        // While the app is not running the access screen comes first, with the action
        appPrefs.edit().putBoolean("appRunning", false).apply();
        Intent access = press(buttons[2]);
        assertEquals(MaladesCherche.class.getName(), access.getComponent().getClassName());
        assertEquals("Notes", access.getStringExtra("Action"));

        appPrefs.edit().putBoolean("appRunning", true).apply();
        Class<?>[] screens = {DivisCommett.class, ArpacscNobserv.class, RemplJathni.class, ManqueRoyau.class,
                ManqueRoyau.class, TumultObscur.class};
        for (int i = 0; i < buttons.length; i++)
            assertEquals(actions[i], screens[i].getName(), press(buttons[i]).getComponent().getClassName());

        // Daily opens the verse card with the saved daily verse
        BibleData.getInstance(app).prepare();
        new InterieEnglout().onReceive(app, new Intent().putExtra("id", 1));
        List<String> daily = AppUtils.zrenfeJuda.getSavedVerseList(app, "dailyVerse");
        Intent card = press(buttons[3]);
        assertEquals(daily.get(1), card.getStringExtra("v_text"));
        assertEquals(Integer.parseInt(daily.get(2)), card.getIntExtra("b_id", 0));
        assertEquals(Integer.parseInt(daily.get(4)), card.getIntExtra("v_number", 0));
        assertEquals("Daily", card.getStringExtra("bxruqmBenja"));

        service.onTaskRemoved(null);
        assertFalse(appPrefs.getBoolean("toolbarRunning", true));
        assertFalse(appPrefs.getBoolean("appRunning", true));
    }

    @Test
    public void notificationSettingsEntryAppliesTheSavedNightModeAndOpensSettings() {
        appPrefs.edit().putInt("modType", AppCompatDelegate.MODE_NIGHT_YES).apply();
        LassembMange entry = Robolectric.buildActivity(LassembMange.class).setup().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(TumultObscur.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
    }
}
