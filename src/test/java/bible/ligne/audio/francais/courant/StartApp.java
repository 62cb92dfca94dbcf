package bible.ligne.audio.francais.courant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import helpers.BibleData;

import java.time.Duration;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
