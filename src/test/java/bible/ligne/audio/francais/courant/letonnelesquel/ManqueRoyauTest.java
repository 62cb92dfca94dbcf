/*
 * Robolectric tests for the ManqueRoyau verse card, opened from home's random and daily menu
 * items. open builds the card from the intent home recorded. click taps a view and returns the
 * next started intent, so taps are read back in order. checkShownVerse ties the card's quoted text
 * and reference to the reader intent it starts, looking the verse up in the database. The sharing
 * test registers packages that accept images to move the card from text to image sharing.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.StartApp;
import helpers.AppUtils;
import helpers.BibleData;

/** The verse card, opened from the home menu as a random verse or as the saved daily verse. */
@RunWith(RobolectricTestRunner.class)
public class ManqueRoyauTest {

    private Application app;
    private BibleData db;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        StartApp.freshProcess();
        app = RuntimeEnvironment.getApplication();
        db = BibleData.getInstance(app);
        home = StartApp.launchHome();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Activity open(int menuId) {
        home.onOptionsItemSelected(new RoboMenuItem(menuId));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ManqueRoyau.class.getName(), intent.getComponent().getClassName());
        Activity card = Robolectric.buildActivity(ManqueRoyau.class, intent).setup().get();
        idle();
        return card;
    }

    private Intent click(Activity card, int id) {
        card.findViewById(id).performClick();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private static int backgroundColour(Activity card) {
        // The card's background is a gradient; its first colour is what the tests compare.
        return ((GradientDrawable) card.findViewById(R.id.rtienstuAccord).getBackground()).getColors()[0];
    }

    private static String text(Activity card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    // The database's text of the verse the reader is asked to open
    private String verseOf(Intent reader) {
        // Scans the chapter's verses for the one whose numero equals the Ver extra; the cursor is
        // closed by try-with-resources, and null means no match.
        try (Cursor verses = db.getVerses(reader.getIntExtra("Book", 0), reader.getIntExtra("Chap", 0))) {
            while (verses.moveToNext()) {
                if (verses.getInt(verses.getColumnIndexOrThrow("numero")) == reader.getIntExtra("Ver", 0)) {
                    return verses.getString(verses.getColumnIndexOrThrow("texto"));
                }
            }
        }
        return null;
    }

    // The card shows the verse it opens in the reader, with its reference
    private Intent checkShownVerse(Activity card, int tapped, String source) {
        Intent reader = click(card, tapped);
        assertEquals(LespacAucune.class.getName(), reader.getComponent().getClassName());
        assertEquals(source, reader.getStringExtra("bxruqmBenja"));
        // The card shows the verse in quotes; with them removed it must equal the database text.
        assertEquals(verseOf(reader), text(card, R.id.afendiSynag).replace("\"", ""));
        // Reference format is book name, space, chapter, colon, verse, e.g. "Jean 3:1".
        assertEquals(reader.getStringExtra("BookName") + " " + reader.getIntExtra("Chap", 0) + ":" + reader.getIntExtra("Ver", 0),
                text(card, R.id.xsaccomCesser));
        // ChapQuant must equal the book's chapter count from the database.
        assertEquals(db.getChapterCount(reader.getIntExtra("Book", 0)), reader.getIntExtra("ChapQuant", 0));
        return reader;
    }

    @Test
    public void aRandomCardShowsAVerseFromTheDatabaseAndRefreshPicksAnotherVerse() {
        Activity card = open(R.id.menu_random);
        assertEquals('"', text(card, R.id.afendiSynag).charAt(0));
        checkShownVerse(card, R.id.afendiSynag, "Random");
        String reference = text(card, R.id.xsaccomCesser);

        click(card, R.id.omeijHetsro);
        // Refresh must show a different reference, then the new verse is checked the same way
        // through a tap on the reference.
        assertNotEquals(reference, text(card, R.id.xsaccomCesser));
        checkShownVerse(card, R.id.xsaccomCesser, "Random");
    }

    @Test
    public void aCardHandedInByExtrasShowsThatVerseOnItsBackgroundAndRefreshKeepsTheVerse() {
        // Saves a daily verse that the card is expected to show as "Jean 3:1" and to open in book
        // 43.
        AppUtils.instance.saveVerseList(app, "dailyVerse", Arrays.asList("21",
                "Verset 1 du chapitre 3 de Jean : texte d'exemple.", "43", "Jean", "1", "3", "0", "2"));
        Activity card = open(R.id.menu_daily);
        assertEquals("\"Verset 1 du chapitre 3 de Jean : texte d'exemple.\"", text(card, R.id.afendiSynag));
        assertEquals("Jean 3:1", text(card, R.id.xsaccomCesser));
        assertEquals(0xFF6A1B9A, backgroundColour(card)); // image 2
        assertEquals(card.getString(R.string.knachascLoeil), text(card, R.id.ilaccomLoffran));

        // Refresh shows the background that it picks, here image 4
        ReflectionHelpers.setField(card, "preferenceStore", new AppUtils() {
            @Override
            public int getRandomBackgroundId(Context context) {
                return 4;
            }
        });
        click(card, R.id.ilaccomLoffran);
        assertEquals(0xFF37474F, backgroundColour(card));
        assertEquals("Jean 3:1", text(card, R.id.xsaccomCesser));
        Intent reader = checkShownVerse(card, R.id.afendiSynag, "Main");
        assertEquals(43, reader.getIntExtra("Book", 0));
        // Opened as the daily verse, the card starts the reader with source "Main" and Daily set
        // to 1.
        assertEquals(1, reader.getIntExtra("Daily", 0));
    }

    private Intent shared(Activity card, int button) {
        Intent chooser = click(card, button);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String reference = text(card, R.id.xsaccomCesser);
        // The shared text, up to the first newline followed by "https:", is the unquoted verse, a
        // newline and the reference.
        assertEquals(text(card, R.id.afendiSynag).replace("\"", "") + "\n" + reference,
                send.getStringExtra(Intent.EXTRA_TEXT).substring(0, send.getStringExtra(Intent.EXTRA_TEXT).indexOf("\nhttps:")));
        return send;
    }

    private void takesImages(String pkg) throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName share = new ComponentName(pkg, pkg + ".Share");
        packages.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        packages.addIntentFilterForActivity(share, filter);
    }

    @Test
    public void theCardIsSharedAsAnImageWithItsTextOrAsTextWhenNoAppTakesImages() throws Exception {
        Activity card = open(R.id.menu_random);
        Intent send = shared(card, R.id.jjokmeamLinten);
        // With no app taking images, the card shares plain text with no stream.
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        String[] apps = {"com.example.gallery", "com.facebook.katana", "com.whatsapp", "com.instagram.android"};
        for (String pkg : apps) takesImages(pkg);
        int[] buttons = {R.id.jjokmeamLinten, R.id.mbqtkpBenies, R.id.oparlanLamou, R.id.keclatePays};
        // buttons and apps are parallel: the first button shares with no target package, each
        // other one targets apps[i].
        for (int i = 0; i < buttons.length; i++) {
            send = shared(card, buttons[i]);
            assertEquals("image/jpeg", send.getType());
            assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals(i == 0 ? null : apps[i], send.getPackage());
        }

        assertEquals(DivisCommett.class.getName(), click(card, R.id.mmaisPlenit).getComponent().getClassName());
    }
}
