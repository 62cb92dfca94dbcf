/*
 * Exercises the DivisCommett home screen: grid tabs and swipes, book taps, menu items, night mode,
 * the exit dialog, run counting from the splash, pending notification actions, the notification
 * permission flow and the exits block. Each test begins with StartApp.freshProcess and reads
 * results from the preferences AppUtils.instance returns, from the intents the shadows record and
 * from the latest dialog. StartApp.settle follows each step that may post work, so loading and
 * dialogs have happened before the assertions.
 */
package bible.ligne.audio.francais.courant;

import static bible.ligne.audio.francais.courant.StartApp.alertTitle;
import static bible.ligne.audio.francais.courant.StartApp.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bible.ligne.audio.francais.courant.javelottattei.TumultObscur;
import bible.ligne.audio.francais.courant.letonnelesquel.ArpacscNobserv;
import bible.ligne.audio.francais.courant.letonnelesquel.FavorabPharao;
import bible.ligne.audio.francais.courant.letonnelesquel.LespacAucune;
import bible.ligne.audio.francais.courant.letonnelesquel.MaladesCherche;
import bible.ligne.audio.francais.courant.letonnelesquel.ManqueRoyau;
import bible.ligne.audio.francais.courant.letonnelesquel.MechantDispers;
import bible.ligne.audio.francais.courant.letonnelesquel.RemplJathni;
import bible.ligne.audio.francais.courant.ui.ChaptersActivity;
import helpers.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class DivisCommettTest {
    private Application app;
    /**
     * The app's preference store from AppUtils, where home saves lastTab, lastBook, numRun,
     * modType and appRunning and reads flags such as store, video, exits and ExtraData.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StartApp.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // Preferences are fetched after freshProcess, so each test writes into the store that the
        // new launch reads.
        prefs = AppUtils.instance.getPreferences(app);
        // Granted except in the permission test, so that no permission request counts as a started screen
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private DivisCommett home() throws Exception {
        // Launches through StartApp as a first run does and waits, so the grid is filled before
        // tests use it.
        DivisCommett home = (DivisCommett) StartApp.launch();
        StartApp.settle();
        return home;
    }

    /** Home as the splash starts it on a later run. */
    private DivisCommett homeFromSplash() throws Exception {
        // bxruqmBenja set to "Splash" marks the start as coming from the splash; only such starts
        // raise numRun, as the run-counting test shows.
        Intent intent = new Intent(app, DivisCommett.class).putExtra("bxruqmBenja", "Splash");
        DivisCommett home = Robolectric.buildActivity(DivisCommett.class, intent).setup().get();
        StartApp.settle();
        return home;
    }

    /**
     * Sends down, move and up events 20 ms apart at y=200 with the move half-way, so the grid sees
     * one horizontal gesture; fromX greater than toX is a left swipe, e.g. 600 to 100 gives x
     * values 600, 350 and 100.
     */
    private static void swipe(View view, float fromX, float toX) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float[] xs = {fromX, (fromX + toX) / 2, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], xs[i], 200, 0));
        }
        StartApp.settle();
    }

    @Test
    public void tabsLoadTheirBooksFollowSwipesAndTheLastTabIsRestored() throws Exception {
        DivisCommett home = home();
        GridView grid = home.findViewById(R.id.acrainteBenir);
        LinearLayout tabs = home.findViewById(R.id.wpaietilNaitre);
        assertEquals(66, grid.getAdapter().getCount());

        // A left swipe moves to the tab shown next to "all": the books after lorpheliEnnem
        swipe(grid, 600, 100);
        // lastTab holds the resource entry name of the selected tab view, here the second child of
        // the tab strip; that tab shows 27 books, the first with id 40.
        assertEquals(home.getResources().getResourceEntryName(tabs.getChildAt(1).getId()), prefs.getString("lastTab", null));
        assertEquals(27, grid.getAdapter().getCount());
        assertEquals(40, grid.getAdapter().getItemId(0));

        // The next one holds the books up to it, then the ring closes on "all"
        swipe(grid, 600, 100);
        assertEquals(home.getResources().getResourceEntryName(tabs.getChildAt(2).getId()), prefs.getString("lastTab", null));
        // The third tab holds 39 books, and its 39th item has id 39.
        assertEquals(39, grid.getAdapter().getCount());
        assertEquals(39, grid.getAdapter().getItemId(38));
        // A third left swipe wraps around to the first tab with all 66 books.
        swipe(grid, 600, 100);
        assertEquals(66, grid.getAdapter().getCount());

        // A right swipe goes back, and a tab tap selects directly
        swipe(grid, 100, 600);
        // From the first tab a right swipe wraps back to the last tab with 39 books.
        assertEquals(39, grid.getAdapter().getCount());
        home.findViewById(R.id.texerceBatissa).performClick();
        StartApp.settle();
        // A tap stores the tab's entry name directly, the same way a swipe does.
        assertEquals("texerceBatissa", prefs.getString("lastTab", null));

        // The home screen opened again shows the saved tab
        DivisCommett again = Robolectric.buildActivity(DivisCommett.class).setup().get();
        StartApp.settle();
        // A new home screen without extras shows 27 books, the count of the tab saved by the tap.
        assertEquals(27, ((GridView) again.findViewById(R.id.acrainteBenir)).getAdapter().getCount());
    }

    @Test
    public void aBookTapOpensItsChaptersAndIsSavedAsLastBook() throws Exception {
        DivisCommett home = home();
        GridView grid = home.findViewById(R.id.acrainteBenir);
        // Position 1 is the second book, sent as Book 2 with its name and the source "Main", and
        // saved as lastBook 2.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getAdapter().getItemId(1));

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("Book", 0));
        assertEquals("Exode", next.getStringExtra("BookName"));
        assertEquals("Main", next.getStringExtra("bxruqmBenja"));
        assertEquals(2, prefs.getInt("lastBook", 0));
        // Building ChaptersActivity from the captured intent checks that it starts with these
        // extras.
        Robolectric.buildActivity(ChaptersActivity.class, next).setup();
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        DivisCommett home = home();
        // LinkedHashMap keeps the items in insertion order, so they are clicked in the order
        // listed.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.menu_fav, ArpacscNobserv.class);
        screens.put(R.id.menu_notes, RemplJathni.class);
        screens.put(R.id.menu_high, MechantDispers.class);
        screens.put(R.id.menu_settings, TumultObscur.class);
        screens.put(R.id.menu_random, ManqueRoyau.class);
        // No daily verse saved yet: a random verse instead
        screens.put(R.id.menu_daily, ManqueRoyau.class);
        StartApp.openMenuScreens(home, screens);

        // The saved daily verse opens its card
        AppUtils.instance.saveVerseList(app, "dailyVerse", Arrays.asList("50", "Au commencement", "1", "Genèse", "1", "1", "", "2"));
        Intent card = click(home, R.id.menu_daily);
        assertEquals(ManqueRoyau.class.getName(), card.getComponent().getClassName());
        // The saved list maps by position: index 0 becomes ChapQuant 50, 1 v_text, 3 b_name and 7
        // imgBg 2, while the "1" entries fill b_id, c_number and v_number.
        assertEquals("Genèse", card.getStringExtra("b_name"));
        assertEquals("Au commencement", card.getStringExtra("v_text"));
        assertEquals(1, card.getIntExtra("b_id", 0));
        assertEquals(1, card.getIntExtra("c_number", 0));
        assertEquals(1, card.getIntExtra("v_number", 0));
        assertEquals(50, card.getIntExtra("ChapQuant", 0));
        assertEquals(2, card.getIntExtra("imgBg", 0));
        // Building the card activity from the captured intent checks that it starts with these
        // extras.
        Robolectric.buildActivity(ManqueRoyau.class, card).setup();
    }

    @Test
    public void menuItemsHandOverToOtherAppsAndGatedItemsFollowTheirFlags() throws Exception {
        DivisCommett home = home();
        String pkg = app.getPackageName();

        Intent rate = click(home, R.id.menu_rateus);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate item opens a view intent whose data ends with the store details query for this
        // package.
        assertTrue(rate.getDataString().endsWith("details?id=" + pkg));

        Intent more = click(home, R.id.menu_more);
        assertEquals(home.getString(R.string.jconseFormell), more.getDataString());

        // Feedback and share are wrapped in choosers, so the inner intent is read from
        // EXTRA_INTENT.
        Intent mail = click(home, R.id.menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(home.getString(R.string.qsolenniGardera), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(": " + pkg));

        Intent share = click(home, R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=" + pkg));

        assertEquals(FavorabPharao.class.getName(), click(home, R.id.menu_ads).getComponent().getClassName());

        // Store and video show only with their feature flags
        Menu menu = new RoboMenu(home);
        // The menu is inflated into a RoboMenu by hand because visibility is decided in
        // onCreateOptionsMenu from the stored store and video flags; after setting both to 1 a
        // second inflation shows both items.
        home.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_store).isVisible());
        assertFalse(menu.findItem(R.id.menu_video).isVisible());
        prefs.edit().putInt("store", 1).putInt("video", 1).apply();
        menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_store).isVisible());
        assertTrue(menu.findItem(R.id.menu_video).isVisible());
        // The store item opens the same jconseFormell address as the more item.
        assertEquals(home.getString(R.string.jconseFormell), click(home, R.id.menu_store).getDataString());
        assertTrue(click(home, R.id.menu_video).getDataString().startsWith("https://www.youtube.com/"));
    }

    @Test
    public void nightModeIsSavedAndTheScreenRecreated() throws Exception {
        DivisCommett home = home();
        shadowOf(home).clickMenuItem(R.id.menu_night);
        StartApp.settle();
        // Here modType holds AppCompat's own constants, MODE_NIGHT_YES being 2 and MODE_NIGHT_NO
        // 1, the same numbers the settings screen stores.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The screen is recreated rather than closed: destroyed but not finishing.
        assertTrue(home.isDestroyed());
        assertFalse(home.isFinishing());

        // The screen built again reads the saved mode, offers day mode, and switches back
        DivisCommett night = Robolectric.buildActivity(DivisCommett.class).setup().get();
        Menu menu = new RoboMenu(night);
        night.onCreateOptionsMenu(menu);
        // The rebuilt screen reads the saved mode, so its night item carries the fvoulutDivers
        // title.
        assertEquals(night.getString(R.string.fvoulutDivers), menu.findItem(R.id.menu_night).getTitle().toString());
        shadowOf(night).clickMenuItem(R.id.menu_night);
        StartApp.settle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void backOpensTheExitDialog() throws Exception {
        DivisCommett home = home();
        // Back shows the exit dialog instead of finishing the screen.
        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.no).performClick();
        assertFalse(exit.isShowing());

        home.onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        // xcestFurie also only closes the dialog and keeps the screen.
        exit.findViewById(R.id.xcestFurie).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        // more opens the jconseFormell address, finishes the screen and sets appRunning to false.
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        assertEquals(home.getString(R.string.jconseFormell), shadowOf(home).getNextStartedActivity().getDataString());
        assertTrue(home.isFinishing());
        assertFalse(prefs.getBoolean("appRunning", true));

        DivisCommett other = Robolectric.buildActivity(DivisCommett.class).setup().get();
        // A newly created home sets appRunning back to true; yes then finishes it without starting
        // any screen and clears the flag again.
        assertTrue(prefs.getBoolean("appRunning", false));
        other.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
        assertFalse(prefs.getBoolean("appRunning", true));
    }

    @Test
    public void splashLaunchesCountRunsAndShowTheirDialogs() throws Exception {
        // Run 1: the welcome screen, no dialog
        home();
        // The first launch counts run 1 and shows the intro toast with no dialog.
        assertEquals(1, prefs.getInt("numRun", 0));
        assertEquals(app.getString(R.string.slide_title_intro), ShadowToast.getTextOfLatestToast());
        assertNull(alertTitle());

        // Run 2: the tool dialog
        homeFromSplash();
        // A splash start counts run 2 and shows the dialog titled with the toolbar preference
        // name.
        assertEquals(2, prefs.getInt("numRun", 0));
        assertEquals(app.getString(R.string.pref_toolbar), alertTitle());
        ShadowDialog.getLatestDialog().dismiss();

        // Run 3: the interstitial dialog; answering it marks the app as rated
        homeFromSplash();
        String rate = app.getString(R.string.menu_rateus);
        assertEquals(rate, alertTitle());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        // The positive answer stores rateMeNow 1, which keeps the rating dialog away on later
        // runs.
        assertEquals(1, prefs.getInt("rateMeNow", 0));

        // Runs 4 and 5: the tool dialog again (still not answered), no interstitial once rated
        homeFromSplash();
        assertEquals(app.getString(R.string.pref_toolbar), alertTitle());
        ShadowDialog.getLatestDialog().dismiss();
        DivisCommett home = homeFromSplash();
        assertEquals(5, prefs.getInt("numRun", 0));
        assertNull(alertTitle());

        // Any other start does not count, and the title tap asks for the interstitial
        prefs.edit().putInt("rateMeNow", 0).apply();
        Robolectric.buildActivity(DivisCommett.class).setup();
        assertEquals(5, prefs.getInt("numRun", 0));
        assertNull(alertTitle());
        // The title view sits in the action bar's custom view, and tapping it shows the rating
        // dialog directly.
        home.getSupportActionBar().getCustomView().findViewById(R.id.tmillierSchaph).performClick();
        assertEquals(rate, alertTitle());
    }

    @Test
    public void aPendingExtraDataOpensItsScreenOnceAndIsCleared() throws Exception {
        // A notification button stores its action before the app starts
        prefs.edit().putString("ExtraData", "Favorites").apply();
        // The pending Favorites action opens ArpacscNobserv and leaves ExtraData as an empty
        // string rather than removing the key.
        home();
        assertEquals(ArpacscNobserv.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs.getString("ExtraData", null));

        AppUtils.instance.saveVerseList(app, "dailyVerse", Arrays.asList("50", "Au commencement", "1", "Genèse", "1", "1", "", "2"));
        AppUtils.instance.saveVerseList(app, "rememberVerse", Arrays.asList("31", "", "19", "Psaumes", "4", "23"));
        // The remember list is read as chapter count, text, book id, book name, verse and chapter:
        // "31" becomes ChapQuant, "19" Book, "4" Ver and "23" Chap.
        Map<String, Class<?>> targets = new LinkedHashMap<>();
        targets.put("Daily", ManqueRoyau.class);
        targets.put("Remember", LespacAucune.class);
        targets.put("Random", ManqueRoyau.class);
        targets.put("Notes", RemplJathni.class);
        targets.put("Settings", TumultObscur.class);
        for (Map.Entry<String, Class<?>> e : targets.entrySet()) {
            prefs.edit().putString("ExtraData", e.getKey()).apply();
            // Each key gets a new home screen, and the pending action is used during that same
            // setup.
            ActivityController<DivisCommett> home = Robolectric.buildActivity(DivisCommett.class).setup();
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(e.getValue().getName(), next.getComponent().getClassName());
            assertEquals("", prefs.getString("ExtraData", null));
            if (e.getKey().equals("Daily")) {
                assertEquals("Daily", next.getStringExtra("bxruqmBenja"));
                assertEquals("Au commencement", next.getStringExtra("v_text"));
                assertEquals(2, next.getIntExtra("imgBg", 0));
            } else if (e.getKey().equals("Remember")) {
                assertEquals("Remember", next.getStringExtra("bxruqmBenja"));
                assertEquals(19, next.getIntExtra("Book", 0));
                assertEquals(23, next.getIntExtra("Chap", 0));
                assertEquals(4, next.getIntExtra("Ver", 0));
                assertEquals(31, next.getIntExtra("ChapQuant", 0));
                assertEquals("Psaumes", next.getStringExtra("BookName"));
            }
            // Once only
            home.pause().resume();
            // Resume starts nothing more, because ExtraData was emptied when the action ran.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void theNotificationPermissionIsAskedWithTheAppsRationale() throws Exception {
        // First ask: straight to the system request, code 20
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DivisCommett home = home();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertNotNull(request);
        // With the permission denied and no rationale flag, home asks the system directly with
        // request code 20.
        assertEquals(20, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // Once refused, the app's rationale comes first
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        DivisCommett again = Robolectric.buildActivity(DivisCommett.class).setup().get();
        StartApp.settle();
        // With the rationale flag set, home first shows its own dialog with the ufonctioSacrif
        // message and makes no request yet.
        assertNull(shadowOf(again).getLastRequestedPermission());
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ufonctioSacrif),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) rationale).getButton(Dialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        // Only the dialog's positive button sends the system request, again with code 20.
        assertEquals(20, shadowOf(again).getLastRequestedPermission().requestCode);

        // Granted: nothing asked
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DivisCommett granted = Robolectric.buildActivity(DivisCommett.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void aSessionBlockedByTheConfigClosesHomeAndTheSplash() throws Exception {
        prefs.edit().putInt("exits", 1).apply();
        // exits 1 makes both home and MaladesCherche finish during setup, and exits 0 lets home
        // stay open.
        assertTrue(Robolectric.buildActivity(DivisCommett.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(MaladesCherche.class).setup().get().isFinishing());
        prefs.edit().putInt("exits", 0).apply();
        assertFalse(Robolectric.buildActivity(DivisCommett.class).setup().get().isFinishing());
    }
}
