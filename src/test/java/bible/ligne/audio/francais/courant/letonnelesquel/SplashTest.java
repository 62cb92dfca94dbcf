/*
 * Runs the splash screen under Robolectric and checks which screen it hands over to and what it
 * stores. Tests that need remote config first make sure a local Python config server answers on
 * port 8765. If the test class has to start that server, it runs as a child process and is
 * destroyed once after all tests. Tests that need no server run the splash with its config request
 * cancelled, so only preferences seeded beforehand decide the outcome. Each test starts from
 * StartApp.freshProcess and reads and writes the app's "BiblePreferences" store.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.android.volley.RequestQueue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.PassaitSenvo;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.StartApp;
import helpers.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Set only when ensureServer has to start the server itself. stopServer then ends only that
     * process and leaves a server that was already running alone.
     */
    private static Process server;

    private Application app;
    private SharedPreferences appPrefs;

    @Before
    public void setUp() throws Exception {
        StartApp.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // The same store the tests seed before launching and read back afterwards.
        appPrefs = app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // A static flag that app.onCreate sets in splashAdThatDoesNotFillLetsTheSplashGoOn. It is
        // cleared here so an ad setup from one test does not carry into the next test in the same
        // JVM.
        PassaitSenvo.adsInitialised = false;
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.destroy();
    }

    private static boolean serverUp() {
        // Probes with a plain TCP connect that try-with-resources closes at once. Any IOException,
        // such as a refused connection, counts as down.
        try (Socket ignored = new Socket("127.0.0.1", 8765)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The config server stand-in on the port R.string.lveriteChaldee names, started here when not running. */
    static void ensureServer() throws Exception {
        if (serverUp()) return;
        // inheritIO sends the script's output to the test console. The process handle is kept so
        // stopServer can end it.
        server = new ProcessBuilder("python3", "stubs/config-server.py", "8765").inheritIO().start();
        // Polls up to 100 times with 50 ms sleeps, about 5 seconds in all. It returns without
        // error even if the port never opens.
        for (int i = 0; i < 100 && !serverUp(); i++) Thread.sleep(50);
    }

    /**
     * Starts the splash with the stored config only (its config request is cancelled, so a running
     * config server cannot change find/state before the check) and returns what it hands over to.
     */
    static Intent runSplash() {
        return runSplash(false);
    }

    /** As above; pauseFirst pauses and resumes the splash (a window over it, no stop) before its check runs. */
    static Intent runSplash(boolean pauseFirst) {
        // Only create() runs at first, so the requestQueue field read next exists and the cancel
        // happens before start and resume.
        ActivityController<MaladesCherche> splash = Robolectric.buildActivity(MaladesCherche.class,
                new Intent(Intent.ACTION_MAIN)).create();
        // Cancels by tag, dropping only requests tagged with MaladesCherche.class. The field is
        // looked up by name through reflection, so renaming it breaks this helper.
        ReflectionHelpers.<RequestQueue>getField(splash.get(), "requestQueue").cancelAll(MaladesCherche.class);
        splash.start().postCreate(null).resume().visible();
        if (pauseFirst) splash.pause().resume();
        Intent next = null;
        // Advances the main looper 100 ms at a time for up to 150 steps, about 15 simulated
        // seconds. It stops at the first started activity and returns null if none started.
        for (int i = 0; i < 150 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void splashStoresTheServedConfigWhichNeverGrantsAPurchase() throws Exception {
        ensureServer();
        // Set to true first, so the final assertion shows the served config turning the flag off
        // rather than merely leaving it unset.
        appPrefs.edit().putBoolean("isPurchased", true).apply();
        Activity home = StartApp.launch();
        assertTrue(home instanceof DivisCommett);
        // Real 50 ms sleeps let the response arrive off the main thread, and each idle delivers it
        // on the main looper. The loop ends once "canbuy" is written or after about 10 seconds.
        for (int i = 0; i < 200 && !appPrefs.contains("canbuy"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The expected values come from the JSON file under stubs/server named after the package.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/" + app.getPackageName() + ".json")), StandardCharsets.UTF_8));
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every key except "run" must be stored as an int under the same name, except "shop",
            // which is stored under "canbuy". A missing key reads as -1.
            if (!key.equals("run"))
                assertEquals(key, config.getInt(key), appPrefs.getInt(key.equals("shop") ? "canbuy" : key, -1));
        }
        assertFalse(appPrefs.getBoolean("isPurchased", true));
    }

    private WebView banner(Activity screen) throws InterruptedException {
        // Settles first so any deferred banner load has run before the view is inspected.
        StartApp.settle();
        return screen.findViewById(R.id.zapercueDainess);
    }

    @Test
    public void readerAndCardAdsEndOnTheServedWebBannerUnlessPurchasedOrNoBanner() throws Exception {
        ensureServer();
        // The expected banner URL is the base from R.string.lveriteChaldee plus
        // "a/<package>.banner.html". It is fetched once directly, so a 200 confirms the server
        // serves it before the screens are checked.
        String page = app.getString(R.string.lveriteChaldee) + "a/" + app.getPackageName() + ".banner.html";
        HttpURLConnection served = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, served.getResponseCode());
        served.disconnect();

        // An ad mode that starts the chain at Facebook; no stand-in ever fills
        appPrefs.edit().putInt("natives", 1).apply();
        Intent reader = AppUtils.instance.verseIntent(app, "Genèse", 1, 1, 1, 50, 0, "Chapters");
        Intent card = AppUtils.instance.cardIntent(app, "Verse", 50, "Au commencement", "Genèse", "1", 1, 1, 0);
        for (Intent intent : new Intent[]{reader, card}) {
            // Maps each intent to its activity class by component name: LespacAucune for the
            // reader, ManqueRoyau for anything else.
            Class<? extends Activity> screen = intent.getComponent().getClassName().equals(LespacAucune.class.getName())
                    ? LespacAucune.class : ManqueRoyau.class;
            WebView web = banner(Robolectric.buildActivity(screen, intent).setup().get());
            assertEquals(screen.getSimpleName(), View.VISIBLE, web.getVisibility());
            assertEquals(screen.getSimpleName(), page, shadowOf(web).getLastLoadedUrl());

            // Each flag alone must stop the load: noBanner first, then isPurchased with noBanner
            // cleared. Both are reset at the end so the second intent starts from the same state.
            appPrefs.edit().putBoolean("noBanner", true).apply();
            assertNull(shadowOf(banner(Robolectric.buildActivity(screen, intent).setup().get())).getLastLoadedUrl());
            appPrefs.edit().putBoolean("noBanner", false).putBoolean("isPurchased", true).apply();
            assertNull(shadowOf(banner(Robolectric.buildActivity(screen, intent).setup().get())).getLastLoadedUrl());
            appPrefs.edit().putBoolean("isPurchased", false).apply();
        }
    }

    @Test
    public void splashOpensTheIntroWhilePermissionsAreMissingThenHome() {
        // The config asks for the caller permissions ("state"), and drawing over apps is not granted
        appPrefs.edit().putInt("state", 1).apply();
        // runSplash cancels the config request, so the stored state of 1 is what decides.
        Intent intro = runSplash();
        assertEquals(ThaboRendi.class.getName(), intro.getComponent().getClassName());
        assertFalse(intro.getBooleanExtra("Perm_Overlay", true));
        assertTrue(intro.getBooleanExtra("Perm_State", false));
        assertEquals("Splash", intro.getStringExtra("bxruqmBenja"));
        assertEquals(1, appPrefs.getInt("timesPerm", 0));
        // Asked twice at most, then home
        assertEquals(ThaboRendi.class.getName(), runSplash().getComponent().getClassName());
        // By now timesPerm is 2, so the third run goes home instead of to the intro.
        Intent home = runSplash();
        assertEquals(DivisCommett.class.getName(), home.getComponent().getClassName());
        assertEquals("Splash", home.getStringExtra("bxruqmBenja"));
        // Refused for good: home at once, also after a pause that cancelled the pending check
        appPrefs.edit().putInt("timesPerm", 0).putBoolean("neverPermissions", true).apply();
        assertEquals(DivisCommett.class.getName(), runSplash().getComponent().getClassName());
        // Passing true takes the pause and resume path, and the handover must still happen while
        // the looper is advanced.
        assertEquals(DivisCommett.class.getName(), runSplash(true).getComponent().getClassName());
    }

    @Test
    public void splashAdThatDoesNotFillLetsTheSplashGoOn() {
        // The next start of the app reads the stored splash flag and sets up the splash ad
        appPrefs.edit().putInt("splash", 1).apply();
        // Calling onCreate again on the application reruns its start-up with "splash" set, and
        // that is what sets PassaitSenvo.adsInitialised.
        app.onCreate();
        assertTrue(PassaitSenvo.adsInitialised);
        // The splash ad never fills here, yet the splash must still reach home within runSplash's
        // 15 simulated seconds.
        assertEquals(DivisCommett.class.getName(), runSplash().getComponent().getClassName());
    }
}
