package bible.ligne.audio.francais.courant.servisrefus;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Arrays;

import bible.ligne.audio.francais.courant.R;
import helpers.AppUtils;
import helpers.BibleData;

/**
 * The alarm receiver that AppUtils.scheduleAlarm names. Alarm 1 is the daily verse, alarm 3 the reminder to go on
 * reading. Each saves its verse list in the positions the screens read (0 chapter count, 1 text, 2 book id,
 * 3 book name, 4 verse, 5 chapter, 6 time, 7 image) and posts a notification that opens the verse.
 */
public class InterieEnglout extends BroadcastReceiver {

    // LespacAucune cancels 3010 when the daily verse is opened in the reader
    private static final int DAILY_NOTIFICATION = 3010;
    private static final int REMEMBER_NOTIFICATION = 3030;

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils utils = AppUtils.instance;
        BibleData database = BibleData.getInstance(context.getApplicationContext());
        String time = String.valueOf(System.currentTimeMillis());
        if (intent.getIntExtra("id", 1) == 3) {
            // The last place read
            SharedPreferences prefs = utils.getPreferences(context);
            int book = Math.max(1, prefs.getInt("lastBook", 1));
            String name = database.getBookName(book);
            int chapter = Integer.parseInt(prefs.getString("last" + name, "1"));
            int chapQuant = database.getChapterCount(book);
            utils.saveVerseList(context, "rememberVerse", Arrays.asList(String.valueOf(chapQuant), "",
                    String.valueOf(book), name, "1", String.valueOf(chapter), time, "0"));
            Intent open = utils.verseIntent(context, name, chapter, book, 1, chapQuant, 0, "Remember");
            notify(context, REMEMBER_NOTIFICATION, open, context.getString(R.string.pref_remember), name + " " + chapter);
        } else {
            // A random verse: [verse, book id, chapter, book name, text]
            ArrayList<String> verse = database.getVerseInfo();
            if (verse.isEmpty()) return;
            int book = Integer.parseInt(verse.get(1));
            int chapQuant = database.getChapterCount(book);
            int image = utils.getRandomBackgroundId(context);
            utils.saveVerseList(context, "dailyVerse", Arrays.asList(String.valueOf(chapQuant), verse.get(4),
                    verse.get(1), verse.get(3), verse.get(0), verse.get(2), time, String.valueOf(image)));
            Intent open = utils.cardIntent(context, "Daily", chapQuant, verse.get(4), verse.get(3), verse.get(0),
                    Integer.parseInt(verse.get(2)), book, image);
            notify(context, DAILY_NOTIFICATION, open, context.getString(R.string.menu_daily),
                    verse.get(4) + " (" + verse.get(3) + " " + verse.get(2) + ":" + verse.get(0) + ")");
        }
    }

    private void notify(Context context, int id, Intent open, String title, String text) {
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent tap = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppUtils.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(tap)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
