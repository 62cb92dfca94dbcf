package bible.ligne.audio.francais.courant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric plays Android's part. It creates the Application and the
 * launcher activity that the manifest names, lets the splash hand over, and prints what the screen
 * that opens shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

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
