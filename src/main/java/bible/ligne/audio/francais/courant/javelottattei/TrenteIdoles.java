package bible.ligne.audio.francais.courant.javelottattei;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.R;

import helpers.Analytics;
import helpers.AppUtils;

/**
 * Foreground service that shows a notification toolbar. Its buttons send actions to KeturaAinsi.
 */
public class TrenteIdoles extends Service {

    private final AppUtils preferenceStore = AppUtils.instance;
    private final Analytics analytics = Analytics.instance;
    public String channelId;
    private boolean foregroundStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both onCreate and onStartCommand call startToolbar. foregroundStarted makes any call
        // after a successful start do nothing.
        startToolbar(this);
    }

    // Not sticky when restarted without an intent, sticky otherwise
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startToolbar(this);
        if (intent == null) {
            // A null intent means the system restarted the service. Returning NOT_STICKY stops it
            // from being restarted again after the next kill.
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        preferenceStore.setToolbarRunning(getApplicationContext(), false);
    }

    // Backup to app close
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the task away marks both the toolbar and the app as not running.
        preferenceStore.setToolbarRunning(getApplicationContext(), false);
        preferenceStore.setAppRunning(getApplicationContext(), false);
    }

    // Pass the calling class to keep context
    private void startToolbar(Context context) {
        // If service is not already foregrounded perform appropriate setup
        if (!foregroundStarted) {
            // Must be set before createNotificationChannel, which builds the channel from this id.
            channelId = getPackageName() + ".toolbarService";
            createNotificationChannel();
            Intent notificationIntent = new Intent(context, DivisCommett.class);

            // Create the remote views for different layouts and bind the listeners
            // Pick the toolbar layout for the running SDK
            int toolBarLayout;
            // One toolbar layout for API 31 and up, one for 21 to 30, and one for anything older.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                toolBarLayout = R.layout.battant_peresc;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolBarLayout = R.layout.tandis_consult;
            } else {
                toolBarLayout = R.layout.saint_reserve;
            }

            RemoteViews rvToolbar = new RemoteViews(context.getPackageName(), toolBarLayout);

            // Pass specific action to KeturaAinsi when toolbar item is clicked
            Intent intentBible = new Intent(this, KeturaAinsi.class);
            Intent intentFavorites = new Intent(this, KeturaAinsi.class);
            Intent intentNotes = new Intent(this, KeturaAinsi.class);
            Intent intentDaily = new Intent(this, KeturaAinsi.class);
            Intent intentRandom = new Intent(this, KeturaAinsi.class);
            Intent intentSettings = new Intent(this, KeturaAinsi.class);

            // Set the appropriate actions
            intentBible.setAction("Bible");
            intentFavorites.setAction("Favorites");
            intentNotes.setAction("Notes");
            intentDaily.setAction("Daily");
            intentRandom.setAction("Random");
            intentSettings.setAction("Settings");

            // setOnClickPendingIntent when button is clicked
            // Trigger KeturaAinsi with appropriate action
            int pendingIntentFlags;
            // From API 31 every PendingIntent must state whether it is mutable. The button intents
            // are immutable, and UPDATE_CURRENT refreshes an existing one in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            // Request codes 0 to 5 give each button its own PendingIntent.
            rvToolbar.setOnClickPendingIntent(R.id.kjardinVendro,
                    PendingIntent.getService(this, 0, intentBible, pendingIntentFlags));
            rvToolbar.setOnClickPendingIntent(R.id.jwumxpHethien,
                    PendingIntent.getService(this, 1, intentFavorites, pendingIntentFlags));
            rvToolbar.setOnClickPendingIntent(R.id.fgqwfyAppar,
                    PendingIntent.getService(this, 2, intentNotes, pendingIntentFlags));
            rvToolbar.setOnClickPendingIntent(R.id.wcheruFacilem,
                    PendingIntent.getService(this, 3, intentDaily, pendingIntentFlags));
            rvToolbar.setOnClickPendingIntent(R.id.pdargenConver,
                    PendingIntent.getService(this, 4, intentRandom, pendingIntentFlags));
            rvToolbar.setOnClickPendingIntent(R.id.hschebaAvant,
                    PendingIntent.getService(this, 5, intentSettings, pendingIntentFlags));

            // Get the activity set to open when notification is clicked
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The tap intent is marked mutable on API 31 and up, and has no flags below that.
                pendingIntentFlags = PendingIntent.FLAG_MUTABLE;
            } else {
                pendingIntentFlags = 0;
            }
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, pendingIntentFlags);

            // Create Notification. First argument is context activity, second is channel ID
            Notification notification = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(getResources().getString(R.string.uperdrReunit))

                    // required. Fails to start notification service if not set
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingIntent)

                    // Keep the notification silent
                    .setSound(null)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                    .setContent(rvToolbar)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(getResources().getString(R.string.uperdrReunit)))
                    .setContentIntent(pendingIntent)
                    .build();

            // Use the toolbar view for the expanded notification too
            notification.bigContentView = rvToolbar;

            // Start as foreground service
            try {
                // The notification id must be non-zero for startForeground.
                startForeground(1, notification);
                foregroundStarted = true;
                preferenceStore.setToolbarRunning(getApplicationContext(), true);
                // Ensure lament is no longer running
                stopService(new Intent(this, LamentFaism.class));
            } catch (Exception err) {
                // On failure, foregroundStarted stays false and nothing is recorded, so the next
                // onStartCommand tries the whole setup again.
                analytics.logEvent(context, "Tool service", "User country", "Error: " + err);
            }
        }
    }


    // REQUIRED. Create notification channel "Service"
    public void createNotificationChannel() {
        // NotificationChannels are required for Notifications on O (API 26) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Build the notification channel
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getPackageName() + ".service", NotificationManager.IMPORTANCE_LOW);
            // Register channel with system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // LOW importance keeps the channel silent. Creating a channel that already exists
            // again leaves it in place.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
