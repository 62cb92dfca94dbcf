/*
 * Tests the chapter-grid screen along the path a user takes to reach it. Each test starts a fresh
 * process, launches home, taps a book in home's grid and builds ChaptersActivity from the intent
 * home started. The tests then check the highlight of the last chapter read, the reader intent a
 * tap produces, book audio tied to the screen's lifecycle, back navigation, the options menu and
 * night mode. They also check the rating or shortcut prompt shown on later runs. All state passes
 * through the AppUtils preferences, which tests seed before launching and read back after acting.
 */
package bible.ligne.audio.francais.courant.ui;

import static bible.ligne.audio.francais.courant.StartApp.alertTitle;
import static bible.ligne.audio.francais.courant.StartApp.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Menu;
import android.widget.GridView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.StartApp;
import bible.ligne.audio.francais.courant.javelottattei.TumultObscur;
import bible.ligne.audio.francais.courant.letonnelesquel.ArpacscNobserv;
import bible.ligne.audio.francais.courant.letonnelesquel.FavorabPharao;
import bible.ligne.audio.francais.courant.letonnelesquel.LespacAucune;
import bible.ligne.audio.francais.courant.letonnelesquel.ManqueRoyau;
import bible.ligne.audio.francais.courant.letonnelesquel.MechantDispers;
import bible.ligne.audio.francais.courant.letonnelesquel.RemplJathni;
import helpers.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ChaptersActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StartApp.freshProcess();
        app = RuntimeEnvironment.getApplication();
        prefs = AppUtils.instance.getPreferences(app);
        // Granted up front, so the notification permission counts as held on every screen.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** From the app's start: home, then a tap on the book at this grid position. */
    private ActivityController<ChaptersActivity> openBook(DivisCommett home, int position) throws Exception {
        GridView books = home.findViewById(R.id.acrainteBenir);
        // The item view, position and id all come from the grid's own adapter, so the click
        // matches what a real tap delivers.
        books.performItemClick(books.getAdapter().getView(position, null, books), position, books.getAdapter().getItemId(position));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), next.getComponent().getClassName());
        // The returned controller has been through full setup and a settle, so the chapter grid is
        // filled.
        ActivityController<ChaptersActivity> chapters = Robolectric.buildActivity(ChaptersActivity.class, next).setup();
        StartApp.settle();
        return chapters;
    }

    private ChaptersActivity genesis() throws Exception {
        DivisCommett home = (DivisCommett) StartApp.launch();
        StartApp.settle();
        // Home grid position 0 is Genèse, which the tests check through its 50 chapters and its
        // title.
        return openBook(home, 0).get();
    }

    private static TextView cell(GridView grid, int position) {
        // A null convertView makes the adapter inflate a fresh cell, so each call reflects the
        // adapter's current state.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.afamillRefuge);
    }

    @Test
    public void theBooksChaptersShowTheLastReadAndATapOpensTheReader() throws Exception {
        // The last chapter read is stored as a string under "last" plus the book name.
        prefs.edit().putString("lastGenèse", "3").apply();
        ChaptersActivity chapters = genesis();
        GridView grid = chapters.findViewById(R.id.ddechirDonnem);
        assertEquals(50, grid.getAdapter().getCount());
        assertEquals("Genèse", ((TextView) chapters.getSupportActionBar().getCustomView().findViewById(R.id.tmillierSchaph)).getText().toString());
        // Position 2 holds chapter 3, the last one read, drawn in white while position 3 is not.
        assertEquals("3", cell(grid, 2).getText().toString());
        assertEquals(Color.WHITE, cell(grid, 2).getCurrentTextColor());
        assertNotEquals(Color.WHITE, cell(grid, 3).getCurrentTextColor());

        // Tapping position 4 opens chapter 5 and also stores "5" as Genèse's last chapter.
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, grid.getAdapter().getItemId(4));
        Intent reader = shadowOf(chapters).getNextStartedActivity();
        assertEquals(LespacAucune.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, reader.getIntExtra("Book", 0));
        assertEquals(5, reader.getIntExtra("Chap", 0));
        assertEquals(50, reader.getIntExtra("ChapQuant", 0));
        assertEquals("Genèse", reader.getStringExtra("BookName"));
        assertEquals("Chap", reader.getStringExtra("bxruqmBenja"));
        assertEquals("5", prefs.getString("lastGenèse", null));
        Robolectric.buildActivity(LespacAucune.class, reader).setup();
    }

    @Test
    public void theTitlePlaysTheBookUntilTheScreenStops() throws Exception {
        // A one-element array lets the lambda hand back the player the screen creates.
        final MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        // Registers a 60 000 ms duration with no preparation delay for book 1's audio URL, so the
        // shadow player can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.lveriteChaldee) + "audio/1.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        DivisCommett home = (DivisCommett) StartApp.launch();
        StartApp.settle();
        ActivityController<ChaptersActivity> chapters = openBook(home, 0);

        // A tap on the action-bar title starts the book's audio.
        chapters.get().getSupportActionBar().getCustomView().findViewById(R.id.tmillierSchaph).performClick();
        StartApp.settle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        // Pausing and stopping the screen must release the player, which the shadow reports as
        // END.
        chapters.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    @Test
    public void backReturnsHomeOnlyWhenOpenedFromRemember() throws Exception {
        ChaptersActivity fromHome = genesis();
        // When the screen was opened from home, back only finishes it and starts nothing.
        fromHome.onBackPressed();
        assertTrue(fromHome.isFinishing());
        assertNull(shadowOf(fromHome).getNextStartedActivity());

        // The reader opened for a "Remember" reminder goes back through the book's chapters to home
        AppUtils.instance.saveVerseList(app, "rememberVerse", Arrays.asList("150", "", "19", "Psaumes", "4", "23"));
        // The list follows the reminder's layout: chapter count 150, book 19 Psaumes, verse 4,
        // chapter 23. ExtraData "Remember" makes the next home start open the reader for that
        // verse.
        prefs.edit().putString("ExtraData", "Remember").apply();
        Robolectric.buildActivity(DivisCommett.class).setup();
        Intent readerIntent = shadowOf(app).getNextStartedActivity();
        LespacAucune reader = Robolectric.buildActivity(LespacAucune.class, readerIntent).setup().get();
        reader.onBackPressed();
        Intent chaptersIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), chaptersIntent.getComponent().getClassName());
        ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class, chaptersIntent).setup().get();
        StartApp.settle();
        // A count of 150 shows the grid came from the reminder's book, not from Genèse.
        assertEquals(150, ((GridView) chapters.findViewById(R.id.ddechirDonnem)).getAdapter().getCount());
        chapters.onBackPressed();
        // Unlike the case opened from home, back here starts home, passing "Remember" in the
        // "bxruqmBenja" extra.
        Intent home = shadowOf(chapters).getNextStartedActivity();
        assertEquals(DivisCommett.class.getName(), home.getComponent().getClassName());
        assertEquals("Remember", home.getStringExtra("bxruqmBenja"));
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        ChaptersActivity chapters = genesis();
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.menu_home, DivisCommett.class);
        screens.put(R.id.menu_fav, ArpacscNobserv.class);
        screens.put(R.id.menu_notes, RemplJathni.class);
        screens.put(R.id.menu_high, MechantDispers.class);
        screens.put(R.id.menu_settings, TumultObscur.class);
        screens.put(R.id.menu_random, ManqueRoyau.class);
        // Each entry pairs a menu id with the activity class its click must start.
        StartApp.openMenuScreens(chapters, screens);

        // Daily verse: nothing without a saved one, else its card
        assertNull(click(chapters, R.id.menu_daily));
        // Positions match what the receiver saves: chapter count, text, book id, book name, verse,
        // chapter, an empty slot, then background 2, which is sent as imgBg.
        AppUtils.instance.saveVerseList(app, "dailyVerse", Arrays.asList("50", "Au commencement", "1", "Genèse", "1", "1", "", "2"));
        Intent card = click(chapters, R.id.menu_daily);
        assertEquals(ManqueRoyau.class.getName(), card.getComponent().getClassName());
        // The extra carries "Chap" here, whereas the notification path passes "Daily".
        assertEquals("Chap", card.getStringExtra("bxruqmBenja"));
        assertEquals("Au commencement", card.getStringExtra("v_text"));
        assertEquals(1, card.getIntExtra("b_id", 0));
        assertEquals(2, card.getIntExtra("imgBg", 0));
        Robolectric.buildActivity(ManqueRoyau.class, card).setup();
    }

    @Test
    public void otherMenuItemsActAsOnTheHomeScreen() throws Exception {
        DivisCommett home = (DivisCommett) StartApp.launch();
        StartApp.settle();
        ActivityController<ChaptersActivity> controller = openBook(home, 0);
        ChaptersActivity chapters = controller.get();
        String pkg = app.getPackageName();
        // A fresh RoboMenu is filled by onCreateOptionsMenu so item visibility can be read.
        Menu menu = new RoboMenu(chapters);
        chapters.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_home).isVisible());
        // Store and video stay hidden while the "store" and "video" preferences are unset. They
        // are set to 1 further down.
        assertFalse(menu.findItem(R.id.menu_store).isVisible());
        assertFalse(menu.findItem(R.id.menu_video).isVisible());

        assertTrue(click(chapters, R.id.menu_rateus).getDataString().endsWith("details?id=" + pkg));
        assertEquals(chapters.getString(R.string.jconseFormell), click(chapters, R.id.menu_more).getDataString());
        // Feedback and share are wrapped in a chooser, so the intent under test is its
        // EXTRA_INTENT.
        Intent mail = click(chapters, R.id.menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(chapters.getString(R.string.qsolenniGardera), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Intent share = click(chapters, R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=" + pkg));
        assertEquals(FavorabPharao.class.getName(), click(chapters, R.id.menu_ads).getComponent().getClassName());
        prefs.edit().putInt("store", 1).putInt("video", 1).apply();
        // With both flags at 1, store opens the same URL as "more" and video opens a YouTube
        // address.
        assertEquals(chapters.getString(R.string.jconseFormell), click(chapters, R.id.menu_store).getDataString());
        assertTrue(click(chapters, R.id.menu_video).getDataString().startsWith("https://www.youtube.com/"));

        // Night mode is saved and applied, the screen built again and its menu offers day mode
        shadowOf(chapters).clickMenuItem(R.id.menu_night);
        // Settling lets the activity be recreated after the mode change.
        StartApp.settle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(chapters.isDestroyed());
        // The controller follows the recreated activity, so get() now returns the new instance,
        // not the destroyed one.
        ChaptersActivity night = controller.get();
        menu = new RoboMenu(night);
        night.onCreateOptionsMenu(menu);
        assertEquals(night.getString(R.string.fvoulutDivers), menu.findItem(R.id.menu_night).getTitle().toString());
        shadowOf(night).clickMenuItem(R.id.menu_night);
        // A second click on the same item switches back and stores MODE_NIGHT_NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, prefs.getInt("modType", 0));
    }

    @Test
    public void laterRunsAskForARatingOrAddTheHomeShortcut() throws Exception {
        // The splash makes this run 2; the tool dialog was already answered
        prefs.edit().putInt("numRun", 1).putInt("rateMeTool", 1).apply();
        DivisCommett home = (DivisCommett) StartApp.launch();
        StartApp.settle();
        // The remote config allows the shortcut
        prefs.edit().putInt("shortcut", 1).apply();
        // numRun started at 1 and the splash launch adds one, making this run 2. Home itself shows
        // no rating dialog.
        assertEquals(2, prefs.getInt("numRun", 0));
        assertNull(alertTitle());

        // The rating prompt appears when a chapter screen opens, not on home.
        openBook(home, 0);
        assertEquals(app.getString(R.string.menu_rateus), alertTitle());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        StartApp.settle();
        // The negative button still records an answer: rateMeCall becomes 1.
        assertEquals(1, prefs.getInt("rateMeCall", 0));

        // Answered: the next chapter screen adds the shortcut instead
        openBook(home, 1);
        assertNull(alertTitle());
        // Adding the shortcut stores the current shortcut version under ShorcutInstalled.
        assertEquals(AppUtils.instance.getShortcutVersion(app), prefs.getInt("ShorcutInstalled", 0));
    }
}
