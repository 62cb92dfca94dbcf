/*
 * Follows the alarm, receiver, notification and screen chain without real time passing. setUp
 * launches home, which schedules the alarms. A test finds an alarm by its receiver class and "id"
 * extra, then fires it by calling the receiver directly as Android would. It then reads the verse
 * list the receiver saved in preferences and follows the posted notification's content intent into
 * the screen it opens. In these tests, alarm id 1 pairs with notification 3010 and id 3 with 3030.
 */
package bible.ligne.audio.francais.courant.servisrefus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.StartApp;
import bible.ligne.audio.francais.courant.letonnelesquel.LespacAucune;
import bible.ligne.audio.francais.courant.letonnelesquel.ManqueRoyau;
import helpers.AppUtils;
import helpers.BibleData;

/**
 * The daily verse and the reminder: home schedules the alarms, the alarm saves the verse and notifies, the
 * notification opens the card or the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class InterieEngloutTest {

    private Application app;
    /**
     * Used to work out the expected verse text, book name and chapter count independently of the
     * receiver.
     */
    private BibleData db;

    @Before
    public void setUp() throws Exception {
        StartApp.freshProcess();
        app = RuntimeEnvironment.getApplication();
        db = BibleData.getInstance(app);
        // Must come after the fields are set: launching home schedules the alarms that alarm()
        // looks up.
        StartApp.launchHome();
    }

    private static void idle() {
        // Runs main-looper work due within the next 100 ms, such as views filled by posted tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // The repeating alarm scheduled for the receiver with this id, or null
    private ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Matches on both the receiver class and the "id" extra, since other alarms can target
            // other receivers. An alarm with no "id" extra counts as id 0.
            if (intent.getComponent().getClassName().equals(InterieEnglout.class.getName())
                    && intent.getIntExtra("id", 0) == id) {
                return alarm;
            }
        }
        return null;
    }

    // Android's part: the alarm goes off and its broadcast reaches the receiver it names
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        // A fresh receiver is built from the component name rather than reused. Class.newInstance
        // needs a public no-argument constructor.
        InterieEnglout receiver = (InterieEnglout) Class.forName(broadcast.getComponent().getClassName()).newInstance();
        receiver.onReceive(app, broadcast);
    }

    // The notification's tap: the screen it opens
    private Intent tap(int notificationId) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotification(notificationId);
        assertNotNull(notification);
        // The saved intent is what tapping would launch, so no activity is started here.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private String verseText(int book, int chapter, int verse) {
        // Walks the chapter's verses and returns the "texto" column of the row whose "numero"
        // equals verse, or null if no row matches. try-with-resources closes the cursor.
        try (Cursor verses = db.getVerses(book, chapter)) {
            while (verses.moveToNext()) {
                if (verses.getInt(verses.getColumnIndexOrThrow("numero")) == verse) {
                    return verses.getString(verses.getColumnIndexOrThrow("texto"));
                }
            }
        }
        return null;
    }

    @Test
    public void theDailyVerseAlarmSavesAVerseWhoseNotificationOpensTheDailyCard() throws Exception {
        fire(alarm(1));
        List<String> daily = AppUtils.instance.getSavedVerseList(app, "dailyVerse");
        // The saved list is read by position: 0 the chapter count, 1 the text, 2 the book, 3 the
        // book name, 4 the verse, 5 the chapter, and 7 the background sent as imgBg.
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
        // The card shows the text in double quotes and the reference as book name, chapter, colon
        // and verse, for example "Genèse 1:1".
        assertEquals("\"" + daily.get(1) + "\"", ((TextView) card.findViewById(R.id.afendiSynag)).getText().toString());
        assertEquals(daily.get(3) + " " + chapter + ":" + verse,
                ((TextView) card.findViewById(R.id.xsaccomCesser)).getText().toString());
    }

    @Test
    public void theReminderOpensTheReaderAtTheLastPlaceRead() throws Exception {
        // Last read: Jean 3
        AppUtils.instance.getPreferences(app).edit().putInt("lastBook", 43).putString("lastJean", "3").commit();
        // The receiver builds its list from lastBook 43 and the "lastJean" entry. Chapter 3 comes
        // back at position 5, verse 1 at 4, and Jean's 21 chapters at 0.
        fire(alarm(3));
        List<String> remember = AppUtils.instance.getSavedVerseList(app, "rememberVerse");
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
        // Building the reader from the tapped intent and settling checks that it opens at Jean 3:1
        // without error.
        Robolectric.buildActivity(LespacAucune.class, open).setup();
        StartApp.settle();
    }
}
