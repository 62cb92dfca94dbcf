package bible.ligne.audio.francais.courant.servisrefus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.StartApp;
import bible.ligne.audio.francais.courant.javelottattei.TumultObscur;
import bible.ligne.audio.francais.courant.letonnelesquel.LespacAucune;
import bible.ligne.audio.francais.courant.letonnelesquel.ManqueRoyau;
import bible.ligne.audio.francais.courant.ui.ChaptersActivity;
import helpers.AppUtils;
import helpers.BibleData;

/**
 * The daily verse and the reminder: settings schedule the alarm, the alarm saves the verse and notifies, the
 * notification opens the card or the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class InterieEngloutTest {

    private Application app;
    private BibleData db;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        StartApp.freshProcess();
        app = RuntimeEnvironment.getApplication();
        db = BibleData.getInstance(app);
        home = StartApp.launchHome();
    }

    private void drain() {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop screens started on their own
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private PreferenceFragmentCompat settings() {
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TumultObscur.class.getName(), intent.getComponent().getClassName());
        AppCompatActivity screen = Robolectric.buildActivity(TumultObscur.class, intent).setup().get();
        idle();
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    // The repeating alarm scheduled for the receiver with this id, or null
    private ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(InterieEnglout.class.getName())
                    && intent.getIntExtra("id", 0) == id) {
                return alarm;
            }
        }
        return null;
    }

    private static int hourOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.triggerAtTime);
        return time.get(Calendar.HOUR_OF_DAY) * 100 + time.get(Calendar.MINUTE);
    }

    // Android's part: the alarm goes off and its broadcast reaches the receiver it names
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        InterieEnglout receiver = (InterieEnglout) Class.forName(broadcast.getComponent().getClassName()).newInstance();
        receiver.onReceive(app, broadcast);
    }

    // The notification's tap: the screen it opens
    private Intent tap(int notificationId) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotification(notificationId);
        assertNotNull(notification);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private String verseText(int book, int chapter, int verse) {
        try (Cursor verses = db.getVerses(book, chapter)) {
            while (verses.moveToNext()) {
                if (verses.getInt(verses.getColumnIndexOrThrow("numero")) == verse) {
                    return verses.getString(verses.getColumnIndexOrThrow("texto"));
                }
            }
        }
        return null;
    }

    private static List<String> logs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void theDailyVerseAlarmSetInSettingsSavesAVerseWhoseNotificationOpensTheDailyCard() throws Exception {
        PreferenceFragmentCompat settings = settings();
        ListPreference frequency = settings.findPreference("pref_daily_verses");
        frequency.setValue("1"); // every week
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(1);
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(800, hourOf(alarm)); // the default time, 8:00
        ((TimePickerDialog.OnTimeSetListener) settings).onTimeSet(null, 7, 30); // the time picker's answer
        alarm = alarm(1);
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(730, hourOf(alarm));

        fire(alarm);
        List<String> daily = AppUtils.zrenfeJuda.getSavedVerseList(app, "dailyVerse");
        int book = Integer.parseInt(daily.get(2));
        int chapter = Integer.parseInt(daily.get(5));
        int verse = Integer.parseInt(daily.get(4));
        assertEquals(verseText(book, chapter, verse), daily.get(1));
        assertEquals(db.getBookName(book), daily.get(3));
        assertEquals(db.getChapterCount(book), Integer.parseInt(daily.get(0)));

        Intent open = tap(3010);
        assertEquals(ManqueRoyau.class.getName(), open.getComponent().getClassName());
        assertEquals("Daily", open.getStringExtra("bxruqmBenja"));
        assertEquals(Integer.parseInt(daily.get(7)), open.getIntExtra("imgBg", -1));
        Activity card = Robolectric.buildActivity(ManqueRoyau.class, open).setup().get();
        idle();
        assertEquals("\"" + daily.get(1) + "\"", ((TextView) card.findViewById(R.id.afendiSynag)).getText().toString());
        assertEquals(daily.get(3) + " " + chapter + ":" + verse,
                ((TextView) card.findViewById(R.id.xsaccomCesser)).getText().toString());
        card.onBackPressed();
        assertTrue(logs().contains("After / Back / Press"));

        frequency.setValue("2"); // never
        assertNull(alarm(1));
    }

    @Test
    public void theReminderSwitchSchedulesTheReminderWhichOpensTheReaderAtTheLastPlaceRead() throws Exception {
        SwitchPreference reminder = settings().findPreference("pref_remember");
        reminder.setChecked(false);
        assertNull(alarm(3));
        reminder.setChecked(true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(3);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(2000, hourOf(alarm)); // the default rememberTime, 20:00

        // Last read: Jean 3
        AppUtils.zrenfeJuda.getPreferences(app).edit().putInt("lastBook", 43).putString("lastJean", "3").commit();
        fire(alarm);
        List<String> remember = AppUtils.zrenfeJuda.getSavedVerseList(app, "rememberVerse");
        assertEquals("21", remember.get(0));
        assertEquals("43", remember.get(2));
        assertEquals("Jean", remember.get(3));
        assertEquals("1", remember.get(4));
        assertEquals("3", remember.get(5));

        Intent open = tap(3030);
        assertEquals(LespacAucune.class.getName(), open.getComponent().getClassName());
        assertEquals("Remember", open.getStringExtra("bxruqmBenja"));
        assertEquals(43, open.getIntExtra("Book", 0));
        assertEquals(3, open.getIntExtra("Chap", 0));
        assertEquals(1, open.getIntExtra("Ver", 0));
        assertEquals(21, open.getIntExtra("ChapQuant", 0));
        Activity reader = Robolectric.buildActivity(LespacAucune.class, open).setup().get();
        StartApp.settle();
        drain();
        reader.onBackPressed();
        Intent chapters = shadowOf(app).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals(43, chapters.getIntExtra("Book", 0));
        assertEquals("Jean", chapters.getStringExtra("BookName"));
    }
}
