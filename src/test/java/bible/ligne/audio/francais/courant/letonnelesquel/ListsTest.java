/*
 * Robolectric tests for the three list screens (favourites, highlights, notes), each described by
 * one Screen record, checking the screen and the intents it starts. setUp clears every verse's
 * saved state and launches home, and most tests then seed data with fill() and loop over the
 * screens. openController starts each screen from the intent home recorded, then waits for its
 * loader with reload(). Row helpers find rows by verse-text prefix and open a row's menu dialog to
 * click items by position; results are read from the clipboard or the next started intent. One
 * database serves every pass of a loop, so a pass that changes a verse restores it before the next
 * screen.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.StartApp;
import bible.ligne.audio.francais.courant.javelottattei.TumultObscur;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import helpers.AppUtils;
import helpers.BibleData;

/**
 * The favourites, highlights and notes lists, opened from the home menu. Genèse 1:2 is a favourite,
 * marked (colour 3) and annotated, so it shows on all three; each list also holds one verse of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Expected facts for one list screen: its activity, the home menu id that opens it, the source
     * string the reader receives as "bxruqmBenja", its empty-list message, and the text prefix of
     * the verse that appears only on this list.
     */
    private static final class Screen {
        final Class<? extends Activity> type;
        final int menuId;
        final String source;
        final int emptyMessage;
        final String ownVerse;
        final int noteSource;

        Screen(Class<? extends Activity> type, int menuId, String source, int emptyMessage, String ownVerse, int noteSource) {
            this.type = type;
            this.menuId = menuId;
            this.source = source;
            this.emptyMessage = emptyMessage;
            this.ownVerse = ownVerse;
            this.noteSource = noteSource;
        }
    }

    private static final Screen FAV = new Screen(ArpacscNobserv.class, R.id.menu_fav, "Fav", R.string.ojochaSagef,
            "Verset 1 du chapitre 2 de Genèse", 1);
    private static final Screen HIGH = new Screen(MechantDispers.class, R.id.menu_high, "Mark", R.string.uprofanSuivezl,
            "Verset 2 du chapitre 2 de Genèse", 3);
    private static final Screen NOTES = new Screen(RemplJathni.class, R.id.menu_notes, "Note", R.string.mpartentPaiens,
            "Verset 3 du chapitre 2 de Genèse", 2);
    private static final Screen[] ALL = {FAV, HIGH, NOTES};

    /**
     * Text of Genèse 1:2 (id 2), which fill() puts on all three lists; row() matches it as a
     * prefix.
     */
    private static final String SHARED = "Verset 2 du chapitre 1 de Genèse : texte d'exemple.";

    private Application app;
    private BibleData db;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        StartApp.freshProcess();
        app = RuntimeEnvironment.getApplication();
        db = BibleData.getInstance(app);
        db.prepare();
        // Clears favourite, mark, note and date on every verse so each test starts with all three
        // lists empty, whatever earlier tests wrote.
        db.getWritableDatabase().execSQL("UPDATE verses SET fav = 0, mark = 0, notas = '', date = ''");
        home = StartApp.launchHome();
    }

    // Genèse 1:2 (id 2) on every list; 2:1 (id 6) favourite, 2:2 (id 7) marked, 2:3 (id 8) annotated
    private void fill() {
        // toggleFavorite flips the flag, so these calls add favourites only because setUp cleared
        // them first.
        db.toggleFavorite("2");
        db.setMark("2", 3);
        db.setNote("2", "Ma note");
        db.toggleFavorite("6");
        db.setMark("7", 5);
        db.setNote("8", "Autre note");
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 100 ms of fake time, such as a dialog being
        // shown or a message posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // Lets the list's loader deliver
    private static void reload() throws InterruptedException {
        // Lets StartApp.settle run first, then idles the main looper so the loader's results
        // posted there are delivered.
        StartApp.settle();
        idle();
    }

    private Activity open(Screen screen) throws Exception {
        return openController(screen).get();
    }

    private ActivityController<? extends Activity> openController(Screen screen) throws Exception {
        // Selecting the item only records an intent on the shadow application; the screen is then
        // built from that same intent, so its extras are the ones home sends.
        home.onOptionsItemSelected(new RoboMenuItem(screen.menuId));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume before the loader is waited
        // for.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.type, intent).setup();
        reload();
        return controller;
    }

    private static View row(Activity list, String text) {
        ListView view = list.findViewById(R.id.bleursDetre);
        // Only children currently laid out are searched; children without the verse TextView, such
        // as the header, are skipped by the null check.
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView verse = view.getChildAt(i).findViewById(R.id.lsenivDabner);
            if (verse != null && verse.getText().toString().startsWith(text)) return view.getChildAt(i);
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // A message (snackbar) with this text is on the screen
    private static boolean shows(Activity activity, int message) {
        // Walks the whole window tree, so a message attached anywhere in the window, such as a
        // snackbar, is found.
        return find(activity.getWindow().getDecorView(), activity.getString(message));
    }

    private static boolean find(View view, String text) {
        // contentEquals compares the characters of the CharSequence, so the match must be exact,
        // not a prefix.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    // Opens the row's menu with its menu icon; returns the items offered
    private static List<MenuItem> rowMenu(View row) throws InterruptedException {
        row.findViewById(R.id.row_menu).performClick();
        idle();
        // The row menu is the latest shown AlertDialog; its list adapter is expected to hold
        // MenuItem objects, which the cast relies on.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            items.add((MenuItem) dialog.getListView().getAdapter().getItem(i));
        }
        return items;
    }

    private static MenuItem item(List<MenuItem> items, int id) {
        for (MenuItem item : items) if (item.getItemId() == id) return item;
        return null;
    }

    // Picks the item in the row's menu, as a tap in the menu does
    private static void choose(View row, int id) throws InterruptedException {
        List<MenuItem> items = rowMenu(row);
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // item() gives null for an id the menu lacks, and indexOf(null) is then -1, so the test
        // fails with the missing id.
        int position = items.indexOf(item(items, id));
        if (position < 0) fail("no menu item " + id);
        // performItemClick at that position fires the dialog's item listener as a tap would; no
        // view and id 0 are passed.
        menu.performItemClick(null, position, 0);
        idle();
    }

    private String clip() {
        // Reads the first item of the primary clip; each copy replaces the clip, so only the
        // latest copy is seen.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    // The text handed to a share chooser
    private Intent sharedIntent() {
        // getNextStartedActivity removes and returns the oldest unread intent, so each share must
        // be read in the order it was started.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void eachListShowsItsVersesOrItsEmptyMessageAndARowTapOpensTheVerseInTheReader() throws Exception {
        // Before fill() every list is empty and shows its own empty message.
        for (Screen screen : ALL) {
            Activity list = open(screen);
            assertTrue(screen.source, shows(list, screen.emptyMessage));
        }
        fill();
        // The colour resource named "wressusBethle" is expected to paint a row marked with colour
        // 3, as fill() marks Genèse 1:2.
        int markColour = AppUtils.instance.getColorByName(app, "wressusBethle");
        for (Screen screen : ALL) {
            Activity list = open(screen);
            ListView view = list.findViewById(R.id.bleursDetre);
            // Count of 3: one header row plus the shared verse and the screen's own verse.
            assertEquals(screen.source, 3, view.getCount()); // header + 2 verses
            assertNotNull(screen.source, row(list, screen.ownVerse));
            View shared = row(list, SHARED);
            assertEquals("Genèse", text(shared, R.id.row_book));
            // The reference is split over two views: "1:" for the chapter and "2" for the verse.
            assertEquals("1:", text(shared, R.id.oappartiAppelle));
            assertEquals("2", text(shared, R.id.jlennemiCampees));
            assertEquals(markColour, ((ColorDrawable) shared.getBackground()).getColor());
            if (screen == NOTES) assertEquals("Ma note", text(shared, R.id.lbonheDevou));

            // A tap opens the reader at book 1, chapter 1, verse 2, tagged with this screen's
            // source string.
            shared.performClick();
            Intent reader = shadowOf(app).getNextStartedActivity();
            assertEquals(LespacAucune.class.getName(), reader.getComponent().getClassName());
            assertEquals(1, reader.getIntExtra("Book", 0));
            assertEquals(1, reader.getIntExtra("Chap", 0));
            assertEquals(2, reader.getIntExtra("Ver", 0));
            assertEquals("Genèse", reader.getStringExtra("BookName"));
            assertEquals(screen.source, reader.getStringExtra("bxruqmBenja"));
        }
    }

    @Test
    public void theRowMenuAndShareIconActOnTheVerseAndTheListReloads() throws Exception {
        fill();
        // Installs the messaging package so the row menu offers R.id.whats, which this test
        // expects present.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        for (Screen screen : ALL) {
            Activity list = open(screen);
            View shared = row(list, SHARED);
            shared.performLongClick(); // a long press opens the same menu
            idle();
            assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            List<MenuItem> items = rowMenu(shared);
            // Since Genèse 1:2 is a favourite, marked and annotated, the fav, mark and note items
            // carry their second titles.
            assertEquals(list.getString(R.string.vlecoutIndus), item(items, R.id.fav).getTitle().toString());
            assertEquals(list.getString(R.string.bbrebisVilles), item(items, R.id.mark).getTitle().toString());
            assertEquals(list.getString(R.string.afasseHairen), item(items, R.id.note).getTitle().toString());
            // Item 7777 copies the note; it appears here because the verse has one.
            assertNotNull(item(items, 7777));
            assertNotNull(item(items, R.id.copycom));
            assertNotNull(item(items, R.id.whats));
            // Rows on these lists offer no listen item.
            assertNull(item(items, R.id.listen));
            ShadowDialog.getLatestDialog().dismiss();

            // Copy gives the verse text, a newline, then the reference "Genèse 1:2".
            choose(shared, R.id.copy);
            assertTrue(clip().startsWith(SHARED + "\nGenèse 1:2"));
            choose(shared, R.id.copycom);
            assertEquals("Commentaire d'exemple sur Genèse 1:2.", clip());
            choose(shared, 7777);
            assertTrue(clip().contains("Ma note"));
            choose(shared, R.id.share);
            assertTrue(sharedIntent().getStringExtra(Intent.EXTRA_TEXT).startsWith(SHARED + "\nGenèse 1:2"));
            // The messaging share addresses the installed package and starts with the reference
            // between asterisks.
            choose(shared, R.id.whats);
            Intent whats = shadowOf(app).getNextStartedActivity();
            assertEquals("com.whatsapp", whats.getPackage());
            assertTrue(whats.getStringExtra(Intent.EXTRA_TEXT).startsWith("*Genèse 1:2*"));
            choose(shared, R.id.face);
            assertTrue(sharedIntent().getStringExtra(Intent.EXTRA_TEXT).startsWith("\"" + SHARED + "\" Genèse 1:2"));
            // The row's share icon produces the same text as the R.id.face item: the verse in
            // quotes, then the reference.
            shared.findViewById(R.id.row_share).performClick();
            assertTrue(sharedIntent().getStringExtra(Intent.EXTRA_TEXT).startsWith("\"" + SHARED + "\" Genèse 1:2"));
            // Sharing as an image opens ManqueRoyau with the text, chapter 1, verse 2 and source
            // "Verse".
            choose(shared, R.id.share_as_img);
            Intent card = shadowOf(app).getNextStartedActivity();
            assertEquals(ManqueRoyau.class.getName(), card.getComponent().getClassName());
            assertEquals(SHARED, card.getStringExtra("v_text"));
            assertEquals(1, card.getIntExtra("c_number", 0));
            assertEquals(2, card.getIntExtra("v_number", 0));
            assertEquals("Verse", card.getStringExtra("bxruqmBenja"));
            // The note editor opens showing the current note text.
            choose(shared, R.id.note);
            Dialog editor = ShadowDialog.getLatestDialog();
            assertTrue(editor.isShowing());
            assertTrue(find(editor.getWindow().getDecorView(), "Ma note"));
            editor.dismiss();

            // Un-favouriting reloads the list: the verse leaves the favourites, or is offered as "add" again
            choose(shared, R.id.fav);
            reload();
            assertTrue(shows(list, R.string.caccorTemoign));
            if (screen == FAV) {
                assertNull(row(list, SHARED));
            } else {
                // On the other lists the verse stays and its fav item returns to the add title
                // menu_fav.
                assertEquals(list.getString(R.string.menu_fav), item(rowMenu(row(list, SHARED)), R.id.fav).getTitle().toString());
                ShadowDialog.getLatestDialog().dismiss();
            }
            // Makes the verse a favourite again (the toggle just removed it) so the next screen
            // sees the same data.
            db.toggleFavorite("2");
        }
    }

    @Test
    public void markOpensTheColourSheetForAnUnmarkedVerseAndClearsAMarkedOne() throws Exception {
        fill();
        // The ten colour buttons of the mark sheet.
        int[] colours = {R.id.gray, R.id.blue, R.id.pink, R.id.skyblue, R.id.marineblue, R.id.yellow, R.id.orange,
                R.id.violet, R.id.green, R.id.brown};
        // Background colour of an unmarked row.
        int unmarked = app.getResources().getColor(R.color.ifilsCeintur);
        // The highlights list is left out because its own verse is marked, so its mark item clears
        // instead of opening the sheet.
        for (Screen screen : new Screen[]{FAV, NOTES}) {
            Activity list = open(screen);
            View own = row(list, screen.ownVerse);
            assertEquals(list.getString(R.string.mcalmeLades), item(rowMenu(own), R.id.mark).getTitle().toString());
            ShadowDialog.getLatestDialog().dismiss();
            choose(own, R.id.mark);
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());

            // Each colour button paints the verse with its own colour
            for (int colour : colours) {
                // The same sheet object is used for every colour; after each click the row is
                // looked up again because the list has reloaded.
                View button = sheet.findViewById(colour);
                button.performClick();
                reload();
                assertFalse(sheet.isShowing());
                assertEquals(((ColorDrawable) button.getBackground()).getColor(),
                        ((ColorDrawable) row(list, screen.ownVerse).getBackground()).getColor());
            }
            assertTrue(shows(list, R.string.vmagdielViolenc));

            // Ids of each screen's own verse as set by fill(): 2:1 is 6, 2:3 is 8.
            String id = screen == FAV ? "6" : "8";
            boolean favourite = db.isFavorite(id);
            // This sheet button toggles the favourite flag, so the message depends on the state
            // read just before.
            sheet.findViewById(R.id.jwumxpHethien).performClick();
            reload();
            assertEquals(!favourite, db.isFavorite(id));
            assertTrue(shows(list, favourite ? R.string.caccorTemoign : R.string.yabattPress));
            // Copies the verse text alone, e.g. "Verset 1 du chapitre 2 de Genèse : texte
            // d'exemple." for the favourites list.
            sheet.findViewById(R.id.lmelanOuver).performClick();
            assertEquals(screen.ownVerse + " : texte d'exemple.", clip());
            sheet.findViewById(R.id.jjokmeamLinten).performClick();
            // Shared text is the copied text, a newline, then the reference in chapter 2 of
            // Genèse.
            assertTrue(sharedIntent().getStringExtra(Intent.EXTRA_TEXT).startsWith(clip() + "\nGenèse 2:"));
            sheet.findViewById(R.id.vtendreLibatio).performClick();
            Intent card = shadowOf(app).getNextStartedActivity();
            assertEquals(ManqueRoyau.class.getName(), card.getComponent().getClassName());
            assertEquals(clip(), card.getStringExtra("v_text"));
            assertEquals(2, card.getIntExtra("c_number", 0));
            sheet.findViewById(R.id.tdartaChron).performClick();
            // This dialog is the androidx AlertDialog, not the framework one used by the row menu.
            assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
            ShadowDialog.getLatestDialog().dismiss();
        }
        // A marked verse is cleared instead; the highlights list then drops it
        for (Screen screen : ALL) {
            Activity list = open(screen);
            choose(row(list, SHARED), R.id.mark);
            reload();
            assertTrue(shows(list, R.string.zinjustSamarie));
            if (screen == HIGH) assertNull(row(list, SHARED));
            else assertEquals(unmarked, ((ColorDrawable) row(list, SHARED).getBackground()).getColor());
            // Marks the verse with colour 3 again for the next screen.
            db.setMark("2", 3);
        }
    }

    @Test
    public void theOptionsMenuLeadsHomeToSettingsTheOtherListsAndFeedback() throws Exception {
        for (Screen screen : ALL) {
            Activity list = open(screen);
            // Visibility is set in onCreateOptionsMenu, so a fresh menu must be built each time
            // the preferences change.
            RoboMenu menu = new RoboMenu(list);
            list.onCreateOptionsMenu(menu);
            // The entry for the screen already shown is hidden.
            assertFalse(menu.findItem(screen.menuId).isVisible());
            assertFalse(menu.findItem(R.id.menu_store).isVisible());
            assertFalse(menu.findItem(R.id.menu_video).isVisible());
            // items and targets are parallel: item i is expected to start class i.
            int[] items = {R.id.menu_home, R.id.menu_settings, R.id.menu_fav, R.id.menu_high, R.id.menu_notes};
            Class<?>[] targets = {DivisCommett.class, TumultObscur.class, ArpacscNobserv.class, MechantDispers.class,
                    RemplJathni.class};
            for (int i = 0; i < items.length; i++) {
                // The current screen's own entry is hidden, so it is not selected.
                if (items[i] == screen.menuId) continue;
                assertTrue(list.onOptionsItemSelected(menu.findItem(items[i])));
                assertEquals(targets[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            }
            list.onOptionsItemSelected(menu.findItem(R.id.menu_feedback));
            Intent mail = sharedIntent();
            // Feedback opens a mail chooser with type message/rfc822 and the expected recipient.
            assertEquals("message/rfc822", mail.getType());
            assertEquals("contact@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertTrue(list.onOptionsItemSelected(menu.findItem(R.id.menu_ads)));
            assertEquals(FavorabPharao.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

            // commit() writes at once, before the menu is rebuilt.
            AppUtils.instance.getPreferences(app).edit().putInt("store", 1).putInt("video", 1).commit();
            menu = new RoboMenu(list);
            list.onCreateOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.menu_store).isVisible());
            list.onOptionsItemSelected(menu.findItem(R.id.menu_store));
            // The store entry opens the link held in the string resource jconseFormell.
            assertEquals(list.getString(R.string.jconseFormell), shadowOf(app).getNextStartedActivity().getDataString());
            assertTrue(menu.findItem(R.id.menu_video).isVisible());
            list.onOptionsItemSelected(menu.findItem(R.id.menu_video));
            assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://www.youtube.com/"));
            // Removes the keys so the next screen starts with both entries hidden again.
            AppUtils.instance.getPreferences(app).edit().remove("store").remove("video").commit();
        }
    }

    @Test
    public void theNoteEditorBringsItsScreenBackWhichReloadsAndSaysSavedOrDeleted() throws Exception {
        fill();
        for (Screen screen : ALL) {
            // The controller is kept so a returning intent can be delivered to the same activity.
            ActivityController<? extends Activity> controller = openController(screen);
            Activity list = controller.get();
            choose(row(list, SHARED), R.id.note);
            androidx.appcompat.app.AlertDialog editor = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) editText(editor.getWindow().getDecorView())).setText("Nouvelle note");
            // Saving stores the note, then starts this screen again with CLEAR_TOP and SINGLE_TOP
            // and "bxruqmBenja" set to 1.
            editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("Nouvelle note", db.getNote("2"));
            Intent back = shadowOf(app).getNextStartedActivity();
            assertEquals(screen.type.getName(), back.getComponent().getClassName());
            // Only these two flags are masked out, so other flags on the intent do not matter.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    back.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            assertEquals(1, back.getIntExtra("bxruqmBenja", 0));
            if (screen == NOTES) {
                // newIntent delivers the intent to the running activity, as SINGLE_TOP would; 300
                // ms more of looper time pass before the saved message is checked.
                controller.newIntent(back);
                reload();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                assertTrue(shows(list, R.string.jplacanRecoit));
                assertEquals("Nouvelle note", text(row(list, SHARED), R.id.lbonheDevou));
            }

            choose(row(list, SHARED), R.id.note);
            editor = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            // The neutral button deletes the note and starts the screen with "bxruqmBenja" set to
            // 2.
            editor.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
            assertEquals("", db.getNote("2"));
            back = shadowOf(app).getNextStartedActivity();
            assertEquals(screen.type.getName(), back.getComponent().getClassName());
            assertEquals(2, back.getIntExtra("bxruqmBenja", 0));
            if (screen == NOTES) {
                controller.newIntent(back);
                reload();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                assertTrue(shows(list, R.string.cblessurCesar));
                // With its note gone, Genèse 1:2 leaves the notes list.
                assertNull(row(list, SHARED));
            } else {
                // Reloaded for another row, the row that showed the note offers no copy of it
                choose(row(list, screen.ownVerse), R.id.fav);
                reload();
                assertNull(item(rowMenu(row(list, SHARED)), 7777));
                ShadowDialog.getLatestDialog().dismiss();
            }
            // Restores the note for the next screen.
            db.setNote("2", "Ma note");
        }
    }

    /**
     * Depth-first search returning the first EditText in the tree, or null if none.
     */
    private static View editText(View view) {
        if (view instanceof EditText) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
