/*
 * Checks app start-up: the launch lands on DivisCommett with the book grid holding 66 entries,
 * also when the activity manager lists no process before the Application's onCreate runs again.
 */
package bible.ligne.audio.francais.courant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theSplashHandsOverToHomeWithTheBookGridFilled() throws Exception {
        Activity screen = StartApp.launch();
        StartApp.settle();
        assertTrue(screen instanceof DivisCommett);
        GridView grid = screen.findViewById(R.id.acrainteBenir);
        assertEquals(66, grid.getAdapter().getCount());
    }

    @Test
    public void theAppStartsWhenTheSystemListsNoProcessOfItsOwn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Empties the shadowed process list, then calls onCreate by hand, so start-up runs without
        // finding the app's own process and must still reach the home screen.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        app.onCreate();
        assertTrue(StartApp.launch() instanceof DivisCommett);
    }
}
