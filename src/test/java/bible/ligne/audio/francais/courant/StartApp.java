package bible.ligne.audio.francais.courant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import bible.ligne.audio.francais.courant.letonnelesquel.ManqueRoyau;
import helpers.BibleData;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start command: Robolectric plays Android's part. It creates the Application and the
 * launcher activity that the manifest names, lets the splash hand over, and prints what the screen
 * that opens shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Robolectric gives each test a new Application but keeps the process's singletons: the
     * database is rebuilt for this Application (and the provider pointed at it), Material's snackbar
     * queue is dropped, and AppCompat forgets the activities of earlier tests, which are never
     * destroyed and which it would recreate on a night-mode change.
     */
    public static void freshProcess() throws Exception {
        ReflectionHelpers.setStaticField(BibleData.class, "instance", null);
        ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("bible.ligne.audio.francais.courant");
        client.getLocalContentProvider().onCreate();
        client.close();
        ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"),
                "snackbarManager", null);
        forgetActivities();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** AppCompat forgets the live activities, so that a night-mode change recreates none by itself. */
    public static void forgetActivities() {
        ReflectionHelpers.<Collection<?>>getStaticField(AppCompatDelegate.class, "sActivityDelegates").clear();
    }

    /** Starts the launcher activity and returns the activity it hands over to. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> splash = Class.forName(launcher.getComponent().getClassName());
        Robolectric.buildActivity(splash.asSubclass(Activity.class), launcher).setup();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(app).getNextStartedActivity();
        }
        Class<?> target = Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(target.asSubclass(Activity.class), next).setup().get();
    }

    /** Lets the screen's background loaders deliver their results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Launches the app, lets home settle and drops the screens home started on its own. */
    public static Activity launchHome() throws Exception {
        Activity home = launch();
        settle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what home started on its own
        }
        return home;
    }

    /** Clicks the menu item and returns the screen it started, or null. */
    public static Intent click(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The title of the alert dialog on show, or null. */
    public static String alertTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    /** Clicks each menu item, checks the screen it starts (a verse card as a random one) and opens it. */
    public static void openMenuScreens(Activity activity, Map<Integer, Class<?>> screens) throws InterruptedException {
        for (Map.Entry<Integer, Class<?>> e : screens.entrySet()) {
            Intent next = click(activity, e.getKey());
            assertEquals(e.getValue().getName(), next.getComponent().getClassName());
            if (e.getValue() == ManqueRoyau.class) assertEquals("Random", next.getStringExtra("bxruqmBenja"));
            Robolectric.buildActivity(e.getValue().asSubclass(Activity.class), next).setup();
            settle();
        }
    }

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        settle();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        GridView grid = screen.findViewById(R.id.acrainteBenir);
        if (grid == null) return;
        ListAdapter adapter = grid.getAdapter();
        StringBuilder books = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = adapter.getView(i, null, grid).findViewById(R.id.ecouchaAmmina);
            books.append(i == 0 ? "" : ", ").append(name.getText());
        }
        System.out.println("Books (" + adapter.getCount() + "): " + books);
    }
}
