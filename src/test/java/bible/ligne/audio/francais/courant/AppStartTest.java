package bible.ligne.audio.francais.courant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
