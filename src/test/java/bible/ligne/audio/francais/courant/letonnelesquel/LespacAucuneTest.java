/*
 * Robolectric tests that drive the verse reader screen, LespacAucune, the way a user would, and
 * check what it stores, shows and starts. The first test that needs a reader walks from the home
 * grid through the chapter grid and caches the intent the chapter screen sends. Every later open
 * copies that intent and swaps in its own book and chapter extras. Each test starts from
 * StartApp.freshProcess. The helpers then open a reader, let the main looper run, and empty the
 * queue of started intents, so that each started(reader) call returns only what the test's own
 * tap, long-press menu or bottom-sheet button caused. Results are read back from preferences,
 * BibleData rows, the clipboard, the snackbar, row colours and icon tints. ShadowSpeech replaces
 * Robolectric's speech shadow only in the read-aloud test.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.PassaitSenvo;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.StartApp;
import bible.ligne.audio.francais.courant.javelottattei.TumultObscur;
import bible.ligne.audio.francais.courant.ui.ChaptersActivity;
import helpers.AppUtils;
import helpers.BibleData;

/**
 * The activity lifecycle, the main looper, dialogs and system services are simulated inside the
 * JVM, so time only moves when a test idles the looper.
 */
@RunWith(RobolectricTestRunner.class)
public class LespacAucuneTest {

    /**
     * Filled by fromHome and never cleared in this class, so it stays filled across the tests of
     * one run once any test has set it. Callers only ever receive copies, so the extras they add
     * never reach the cached intent.
     */
    private static Intent chapterIntent;

    /** Home → first book → its first chapter, as a user goes: returns the intent the chapter screen sends. */
    private static Intent fromHome() throws Exception {
        // Both launching and settling go through StartApp, so the home screen sees the same
        // prepared app state as the reader does later.
        Activity home = StartApp.launch();
        StartApp.settle();
        GridView books = home.findViewById(R.id.acrainteBenir);
        // The clicked view is built fresh from the adapter, so the click does not depend on the
        // grid having been laid out. Position 0 is the first book, which the first test asserts is
        // Genèse with 50 chapters.
        books.performItemClick(books.getAdapter().getView(0, null, books), 0, books.getAdapter().getItemId(0));
        // Taking the next started intent also removes it from the queue. It must point at
        // ChaptersActivity before the test goes on.
        Intent toChapters = shadowOf(home).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), toChapters.getComponent().getClassName());
        // The chapter grid is created from the exact intent the home screen sent, so the book
        // extras reach it unchanged.
        Activity chapters = Robolectric.buildActivity(ChaptersActivity.class, toChapters).setup().get();
        StartApp.settle();
        GridView grid = chapters.findViewById(R.id.ddechirDonnem);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        // The intent the chapter screen sends for its first cell is kept as the template for every
        // reader this class opens.
        chapterIntent = shadowOf(chapters).getNextStartedActivity();
        // A copy is returned so that a test adding extras cannot change the cached template.
        return new Intent(chapterIntent);
    }

    /** The intent the chapter screen sends for Genèse 1 (captured once through the screens). */
    private static Intent readerIntent() throws Exception {
        // Only the first call goes through the screens. Every later call copies the cached intent
        // instead.
        return chapterIntent == null ? fromHome() : new Intent(chapterIntent);
    }

    @Before
    public void freshProcess() throws Exception {
        // Runs before each test. The cached chapterIntent is a field of this class and is not
        // touched by this call.
        StartApp.freshProcess();
    }

    private static ActivityController<LespacAucune> open(Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible before the looper
        // is settled.
        ActivityController<LespacAucune> controller = Robolectric.buildActivity(LespacAucune.class, intent).setup();
        StartApp.settle();
        // Half a second of looper time lets posts delayed by the reader during start-up run before
        // the test looks at rows or dialogs.
        idle(500);
        // Empties the queue of started intents, so that intents sent during start-up cannot be
        // mistaken for ones a later tap causes.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // Only what the reader starts from here on counts.
        }
        return controller;
    }

    private static LespacAucune open(int book, int chapter, int chapterCount, String bookName) throws Exception {
        // The four extras replace those in the copied template. "Ver", "Daily" and other extras
        // are left as the template has them.
        return open(readerIntent().putExtra("Book", book).putExtra("Chap", chapter)
                .putExtra("ChapQuant", chapterCount).putExtra("BookName", bookName)).get();
    }

    private static void idle(long ms) {
        // Advances the paused main looper clock by the given time and runs every task due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ListView list(Activity reader) {
        return reader.findViewById(android.R.id.list);
    }

    private static View row(Activity reader, int position) {
        ListView list = list(reader);
        // getChildAt counts only attached children, so the adapter position is shifted by the
        // first visible position. A row that is scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int background(View row) {
        // Assumes the adapter paints each row with a plain ColorDrawable. Any other background
        // throws ClassCastException.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private static int color(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    private static SharedPreferences prefs() {
        return AppUtils.instance.getPreferences(RuntimeEnvironment.getApplication());
    }

    private static <T extends View> void find(View view, Class<T> type, int id, List<T> found) {
        // An id of 0 matches any view of the type. The search is depth-first, so matches are
        // collected in the order they appear in the layout.
        if (type.isInstance(view) && (id == 0 || view.getId() == id))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), type, id, found);
    }

    /** Text of the message the app shows last (AppUtils.showToast shows a snackbar, which goes away again). */
    private static String message(Activity activity) {
        String seen = null;
        // Polls 16 times at 50 ms, which is 800 ms of looper time. The snackbar can appear and
        // disappear within that window, so the last text seen is kept rather than the text present
        // at the end. The result is null if no snackbar showed.
        for (int i = 0; i < 16; i++) {
            idle(50);
            List<TextView> found = new ArrayList<>();
            find(activity.getWindow().getDecorView(), TextView.class,
                    com.google.android.material.R.id.snackbar_text, found);
            if (!found.isEmpty())
                seen = found.get(found.size() - 1).getText().toString();
        }
        return seen;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void tap(Activity reader, int position) {
        ListView list = list(reader);
        // The item id is read from the adapter, so listeners that look at the id see the verse
        // row's database id.
        list.performItemClick(row(reader, position), position, list.getAdapter().getItemId(position));
    }

    /** Long-press menu of a row, as the list shows it (a dialog of the visible items). */
    private static AlertDialog contextMenu(Activity reader, int position) {
        // Returns true only if the list created a context menu for that row. Robolectric shows
        // that menu as an AlertDialog, which the next line picks up as the latest dialog.
        assertTrue(list(reader).showContextMenuForChild(row(reader, position)));
        idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static MenuItem item(AlertDialog menu, int id) {
        // Menu entries are looked up by id rather than by position, because the menu shows only
        // the items that are visible for that verse.
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItem(i)).getItemId() == id)
                return (MenuItem) items.getItem(i);
        // Null means the item is absent from the menu. Tests use this to check that an entry is
        // hidden.
        return null;
    }

    /**
     * Unlike item, a missing id fails the test at once, so a hidden entry cannot be chosen by
     * mistake.
     */
    private static void choose(AlertDialog menu, int id) throws Exception {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                shadowOf(menu).clickOnItem(i);
                // Settling after the click lets the chosen action's database work and dialogs run
                // before the caller asserts.
                StartApp.settle();
                return;
            }
        throw new AssertionError("no menu item " + id);
    }

    private static Dialog sheetAfterTap(Activity reader, int position) {
        tap(reader, position);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // A tap on a row that is not marked must open a showing BottomSheetDialog. A tap on a
        // marked row clears the mark instead, which is why tests tap marked rows directly.
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        return sheet;
    }

    private static void press(Dialog sheet, int id) throws Exception {
        sheet.findViewById(id).performClick();
        StartApp.settle();
        // The extra 500 ms lets the button's posted work and its snackbar run.
        idle(500);
    }

    private static Cursor verses(int book, int chapter) {
        // Reads the stored verses straight from BibleData, independent of what the list is
        // showing.
        Cursor verses = BibleData.getInstance(RuntimeEnvironment.getApplication()).getVerses(book, chapter);
        verses.moveToFirst();
        return verses;
    }

    private static String mark(Activity reader, int position) {
        // The book and chapter come from the reader's own intent, with 0 when an extra is missing.
        // The database row at the list position is then read.
        Cursor verses = verses(((LespacAucune) reader).getIntent().getIntExtra("Book", 0),
                ((LespacAucune) reader).getIntent().getIntExtra("Chap", 0));
        verses.moveToPosition(position);
        // The mark column comes back as a string. "0" means no colour, and 1 to 10 follow the
        // order of the colour buttons in the colour test.
        return verses.getString(verses.getColumnIndexOrThrow("mark"));
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the text of the first item of the primary clip. This throws if nothing was copied.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static Intent started(Activity reader) {
        // Returns and removes the next started intent, or null when the reader started nothing.
        return shadowOf(reader).getNextStartedActivity();
    }

    /**
     * Robolectric's engine, made to answer as Android does: a null text is refused with ERROR (the
     * plain shadow throws), the engine is speaking until its queued utterances are reported done, and
     * silences are reported done too, in queue order.
     */
    @Implements(TextToSpeech.class)
    public static class ShadowSpeech extends ShadowTextToSpeech {
        /**
         * Counts speak calls that the main looper has not yet reported as finished. Only
         * isSpeaking reads it.
         */
        private int pending;

        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            if (text == null)
                return TextToSpeech.ERROR;
            pending++;
            // The decrement is posted, not applied at once. For example, reading a title, a
            // heading and three verses leaves the count at 5 until the looper runs, so the reader
            // sees the engine as speaking until the test idles.
            new Handler(Looper.getMainLooper()).post(() -> pending--);
            return super.speak(text, queueMode, params, utteranceId);
        }

        @Implementation
        protected int playSilentUtterance(long durationInMs, int queueMode, String utteranceId) {
            Handler main = new Handler(Looper.getMainLooper());
            // The done callback is posted from inside a post, so it runs after tasks already
            // queued, such as the decrements of earlier speak calls. Silences never change the
            // pending count.
            main.post(() -> main.post(() -> getUtteranceProgressListener().onDone(utteranceId)));
            return TextToSpeech.SUCCESS;
        }

        @Implementation
        protected boolean isSpeaking() {
            // isStopped comes from the base shadow, so a stop call ends "speaking" even while
            // decrements are still queued.
            return pending > 0 && !isStopped();
        }
    }

    private static int filter(ImageView icon) {
        // Icons are expected to carry a PorterDuffColorFilter. Its colour tells whether a button
        // is greyed, normal or active.
        return ((PorterDuffColorFilter) icon.getColorFilter()).getColor();
    }

    private static Menu optionsMenu(Activity reader) {
        // Reads the reader's private optionsMenu field by reflection. A null value means the
        // options menu was never created, which fails the test.
        Menu menu = ReflectionHelpers.getField(reader, "optionsMenu");
        assertNotNull(menu);
        return menu;
    }

    private static void pickChapter(Activity reader, int chapter) {
        idle(100);
        Dialog picker = ShadowDialog.getLatestDialog();
        List<GridView> grids = new ArrayList<>();
        // The picker is found as the latest dialog, and the first GridView in its layout holds the
        // chapter cells.
        find(picker.getWindow().getDecorView(), GridView.class, 0, grids);
        GridView grid = grids.get(0);
        ListAdapter adapter = grid.getAdapter();
        // Chapters are 1-based and grid positions are 0-based, so chapter 3 is clicked at position
        // 2.
        grid.performItemClick(adapter.getView(chapter - 1, null, grid), chapter - 1, adapter.getItemId(chapter - 1));
        // A choice must dismiss the picker as well as start the chapter.
        assertFalse(picker.isShowing());
    }

    /**
     * Checks the target class and all four navigation extras. Missing int extras read as 0, so
     * they can never match a real book or chapter.
     */
    private static void assertChapter(Intent intent, int book, int chapter, int chapterCount, String bookName) {
        assertEquals(LespacAucune.class.getName(), intent.getComponent().getClassName());
        assertEquals(book, intent.getIntExtra("Book", 0));
        assertEquals(chapter, intent.getIntExtra("Chap", 0));
        assertEquals(chapterCount, intent.getIntExtra("ChapQuant", 0));
        assertEquals(bookName, intent.getStringExtra("BookName"));
    }

    /** A horizontal fling over the list: direction -1 is right to left. */
    private static void swipe(ListView list, int direction) {
        long t = SystemClock.uptimeMillis();
        float y = 60;
        // Four points 60 px apart at the same height. With events 10 ms apart, the finger travels
        // 180 px between down at t and up at t + 30 ms.
        float[] xs = direction < 0 ? new float[]{200, 140, 80, 20} : new float[]{20, 80, 140, 200};
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i,
                    i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    xs[i], y, 0));
    }

    @Test
    public void chapterOpensFromHomeWithItsVersesInOrderAndTitle() throws Exception {
        // The first call goes through home and the chapter grid. The asserts below pin the
        // template every other test copies.
        Intent intent = fromHome();
        assertEquals(LespacAucune.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("Book", 0));
        assertEquals(1, intent.getIntExtra("Chap", 0));
        assertEquals(50, intent.getIntExtra("ChapQuant", 0));
        assertEquals("Genèse", intent.getStringExtra("BookName"));
        LespacAucune reader = open(intent).get();
        ListView list = list(reader);
        // The sample data gives this chapter 3 + 2 = 5 verses.
        assertEquals(3 + (1 + 1) % 3, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(reader, i);
            // Each row shows the 1-based verse number next to the sample text for that verse.
            assertEquals(String.valueOf(i + 1), text(row, R.id.gdangerCompass));
            assertEquals("Verset " + (i + 1) + " du chapitre 1 de Genèse : texte d'exemple.",
                    text(row, R.id.lsenivDabner));
        }
        List<TextView> titles = new ArrayList<>();
        find(reader.getWindow().getDecorView(), TextView.class, R.id.tmillierSchaph, titles);
        // The title combines the book name extra and the chapter number.
        assertEquals("Genèse 1", titles.get(0).getText().toString());
    }

    @Test
    public void verseExtraMarksItsVerseAndTheDailyEntryClearsItsNotification() throws Exception {
        // "Ver" is 1-based, so verse 3 is the list row at position 2. Only that row is
        // highlighted, and its neighbour keeps the plain background.
        LespacAucune reader = open(readerIntent().putExtra("Ver", 3)).get();
        assertEquals(color(R.color.hsaisirVolonte), background(row(reader, 2)));
        assertEquals(color(R.color.ifilsCeintur), background(row(reader, 1)));

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification with id 3010 first, so the test can see that opening the daily
        // entry cancels it.
        notifications.notify(3010, new Notification.Builder(RuntimeEnvironment.getApplication(), AppUtils.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.star_on).build());
        // The daily entry carries its own book, chapter, verse and two daily extras on top of the
        // template.
        reader = open(readerIntent().putExtra("Book", 2).putExtra("Chap", 4).putExtra("ChapQuant", 40)
                .putExtra("BookName", "Exode").putExtra("Ver", 2).putExtra("Daily", 1)
                .putExtra("bxruqmBenja", "Daily")).get();
        assertNull(shadowOf(notifications).getNotification(3010));
        // The last chapter read is saved as a string under "last" followed by the book name, and
        // the book as an int under "lastBook".
        assertEquals("4", prefs().getString("lastExode", null));
        assertEquals(2, prefs().getInt("lastBook", 0));
        // The daily verse is drawn inverted: the text colour as background.
        assertEquals(color(R.color.bpkdtuVbyrm), background(row(reader, 1)));
        // Rows other than the daily verse keep the plain background.
        assertEquals(color(R.color.ifilsCeintur), background(row(reader, 0)));
    }

    @Test
    public void buttonsSwipesAndPickerMoveChapterByChapterAcrossBooks() throws Exception {
        LespacAucune reader = open(readerIntent()).get();
        // First chapter of the first book: previous is greyed and does nothing.
        assertEquals(color(R.color.lprofesHumbl), filter(reader.findViewById(R.id.prev)));
        assertEquals(color(R.color.bpkdtuVbyrm), filter(reader.findViewById(R.id.next)));
        reader.findViewById(R.id.prev).performClick();
        // Pressing the greyed previous button starts nothing.
        assertNull(started(reader));
        reader.findViewById(R.id.next).performClick();
        assertChapter(started(reader), 1, 2, 50, "Genèse");
        // A right-to-left fling does what the next button does.
        swipe(list(reader), -1);
        assertChapter(started(reader), 1, 2, 50, "Genèse");

        // On the last chapter of a book, next crosses into chapter 1 of the following book with
        // that book's own chapter count and name.
        reader = open(1, 50, 50, "Genèse");
        reader.findViewById(R.id.next).performClick();
        assertChapter(started(reader), 2, 1, 40, "Exode");
        // Previous from chapter 50 stays inside the book and goes to chapter 49.
        reader.findViewById(R.id.prev).performClick();
        assertChapter(started(reader), 1, 49, 50, "Genèse");

        reader = open(2, 1, 40, "Exode");
        // A left-to-right fling on the first chapter of the second book goes back to the last
        // chapter of the first book.
        swipe(list(reader), 1);
        assertChapter(started(reader), 1, 50, 50, "Genèse");

        reader = open(66, 22, 22, "Apocalypse");
        // Opening the last book stores the number of books, 66, under "bookTotal".
        assertEquals(66, prefs().getInt("bookTotal", 0));
        assertEquals(color(R.color.lprofesHumbl), filter(reader.findViewById(R.id.next)));
        reader.findViewById(R.id.next).performClick();
        // The last chapter of the last book has a greyed next button that starts nothing.
        assertNull(started(reader));

        // The title and the chapters item open the picker; its choice opens that chapter.
        List<TextView> titles = new ArrayList<>();
        find(reader.getWindow().getDecorView(), TextView.class, R.id.tmillierSchaph, titles);
        titles.get(0).performClick();
        pickChapter(reader, 3);
        assertChapter(started(reader), 66, 3, 22, "Apocalypse");
        shadowOf(reader).clickMenuItem(R.id.chapters);
        pickChapter(reader, 22);
        assertChapter(started(reader), 66, 22, 22, "Apocalypse");

        reader.findViewById(R.id.home).performClick();
        // The home button leads to DivisCommett.
        assertEquals(DivisCommett.class.getName(), started(reader).getComponent().getClassName());
    }

    @Test
    public void backIsCountedAndTheTenthOffersTheExitDialog() throws Exception {
        // The back counter is a static field and is only reset here, so the nine presses below add
        // up within this test.
        PassaitSenvo.bootCount = 0;
        for (int i = 1; i <= 9; i++) {
            // Built without open's draining, since only the counter and finishing are checked
            // here.
            LespacAucune reader = Robolectric.buildActivity(LespacAucune.class, readerIntent()).setup().get();
            reader.onBackPressed();
            // After press i the counter equals i, and each of these presses finishes its reader.
            assertEquals(i, PassaitSenvo.bootCount);
            assertTrue(reader.isFinishing());
        }
        LespacAucune reader = open(readerIntent()).get();
        // On the tenth press the reader stays open and shows the exit dialog instead of finishing.
        reader.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertFalse(reader.isFinishing());
        // Answering "no" resets the counter to 0 and then finishes the reader.
        exit.findViewById(R.id.no).performClick();
        assertEquals(0, PassaitSenvo.bootCount);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void coloursMarkTheTappedVerseAndASecondTapOrTheMarkItemClearsIt() throws Exception {
        LespacAucune reader = open(1, 7, 50, "Genèse");
        // The buttons and colours are parallel arrays. Button i stores mark i + 1, from "1" for
        // gray to "10" for brown, and paints colours[i].
        int[] buttons = {R.id.gray, R.id.blue, R.id.pink, R.id.skyblue, R.id.marineblue, R.id.yellow, R.id.orange,
                R.id.violet, R.id.green, R.id.brown};
        int[] colours = {R.color.nanneauxMomen, R.color.bappuiXdpy, R.color.wressusBethle, R.color.bobtiennVoiti,
                R.color.ydansPerce, R.color.ndetressSeteig, R.color.kvetemenGuerres, R.color.iprochAvvien,
                R.color.dmilleDouvra, R.color.fseraienWtnkg};
        for (int i = 0; i < buttons.length; i++) {
            press(sheetAfterTap(reader, 0), buttons[i]);
            assertEquals(String.valueOf(i + 1), mark(reader, 0));
            assertEquals(color(colours[i]), background(row(reader, 0)));
            assertEquals(string(R.string.vmagdielViolenc), message(reader));

            // A second tap on a verse that is already marked clears it straight away with its own
            // message, and no sheet opens.
            tap(reader, 0);
            StartApp.settle();
            idle(500);
            assertEquals("0", mark(reader, 0));
            assertEquals(color(R.color.ifilsCeintur), background(row(reader, 0)));
            assertEquals(string(R.string.zinjustSamarie), message(reader));
        }

        // The long-press menu's mark item: the sheet on an unmarked verse, clearing on a marked one.
        AlertDialog menu = contextMenu(reader, 1);
        // On an unmarked verse the mark item carries one title and opens the colour sheet.
        assertEquals(string(R.string.mcalmeLades), item(menu, R.id.mark).getTitle().toString());
        choose(menu, R.id.mark);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        press(sheet, R.id.green);
        // Green is the ninth button, so the stored mark is "9".
        assertEquals("9", mark(reader, 1));
        menu = contextMenu(reader, 1);
        // Once the verse is marked, the same item shows a different title and clears the mark
        // without a sheet.
        assertEquals(string(R.string.bbrebisVilles), item(menu, R.id.mark).getTitle().toString());
        choose(menu, R.id.mark);
        // The clearing is waited out with a longer idle before the database and the row colour are
        // checked.
        idle(1000);
        assertEquals("0", mark(reader, 1));
        assertEquals(color(R.color.ifilsCeintur), background(row(reader, 1)));
    }

    @Test
    public void menuAndSheetToggleTheFavouriteWithTheirMessages() throws Exception {
        LespacAucune reader = open(1, 8, 50, "Genèse");
        BibleData database = BibleData.getInstance(RuntimeEnvironment.getApplication());
        // The verse's adapter item id, as a string, is the key BibleData uses for favourites.
        String id = String.valueOf(list(reader).getAdapter().getItemId(0));

        AlertDialog menu = contextMenu(reader, 0);
        assertEquals(string(R.string.menu_fav), item(menu, R.id.fav).getTitle().toString());
        choose(menu, R.id.fav);
        // Choosing the item while the verse is not a favourite adds it, and the menu title
        // switches for the next opening.
        assertTrue(database.isFavorite(id));
        assertEquals(string(R.string.yabattPress), message(reader));
        menu = contextMenu(reader, 0);
        assertEquals(string(R.string.vlecoutIndus), item(menu, R.id.fav).getTitle().toString());
        choose(menu, R.id.fav);
        assertFalse(database.isFavorite(id));
        assertEquals(string(R.string.caccorTemoign), message(reader));

        // The sheet has two different buttons, and each one flips the favourite state with the
        // same messages as the menu.
        press(sheetAfterTap(reader, 0), R.id.jwumxpHethien);
        assertTrue(database.isFavorite(id));
        assertEquals(string(R.string.yabattPress), message(reader));
        press(sheetAfterTap(reader, 0), R.id.txt_favorites);
        assertFalse(database.isFavorite(id));
        assertEquals(string(R.string.caccorTemoign), message(reader));
    }

    @Test
    public void noteEditorSavesANoteShownUnderTheVerseAndCopiesPutTheRightText() throws Exception {
        // The controller is kept because saving a note starts an intent that must be delivered
        // back to this same activity.
        ActivityController<LespacAucune> controller = open(readerIntent().putExtra("Chap", 9));
        LespacAucune reader = controller.get();

        choose(contextMenu(reader, 1), R.id.note);
        androidx.appcompat.app.AlertDialog editor = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> inputs = new ArrayList<>();
        find(editor.getWindow().getDecorView(), EditText.class, 0, inputs);
        inputs.get(0).setText("Ma note");
        // The positive button saves the text typed into the editor's only input.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The intent started on save is handed back through onNewIntent, and the row below then
        // shows the note after the reload.
        controller.newIntent(started(reader));
        StartApp.settle();
        idle(1000);
        TextView note = row(reader, 1).findViewById(R.id.row_note);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("Ma note", note.getText().toString());
        assertEquals(string(R.string.jplacanRecoit), message(reader));

        AlertDialog menu = contextMenu(reader, 1);
        assertEquals(string(R.string.afasseHairen), item(menu, R.id.note).getTitle().toString());
        // The item with id 7777 is only in the menu while the verse has a note, and it copies the
        // note text.
        choose(menu, 7777);
        assertEquals("Ma note", clipboard());
        choose(contextMenu(reader, 1), R.id.copycom);
        // copycom copies the verse's commentary from the sample data.
        assertEquals("Commentaire d'exemple sur Genèse 9:2.", clipboard());
        choose(contextMenu(reader, 1), R.id.copy);
        // The copy item joins the verse text, its "Book chapter:verse" reference and a store link
        // built from the package name, one per line.
        assertEquals("Verset 2 du chapitre 9 de Genèse : texte d'exemple.\nGenèse 9:2\n"
                + "https://play.google.com/store/apps/details?id=" + reader.getPackageName(), clipboard());
        assertEquals(string(R.string.himpunQvziu), message(reader));

        // Deleted, the note leaves the row and its menu.
        choose(contextMenu(reader, 1), R.id.note);
        editor = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button deletes the note. The same newIntent round trip then reloads the
        // rows.
        editor.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        controller.newIntent(started(reader));
        StartApp.settle();
        idle(1000);
        assertEquals(View.GONE, row(reader, 1).findViewById(R.id.row_note).getVisibility());
        // Without a note, the item that copies it disappears from the menu.
        assertNull(item(contextMenu(reader, 1), 7777));

        // The sheet copies the verse and opens the note editor too.
        press(sheetAfterTap(reader, 0), R.id.lmelanOuver);
        // The sheet's copy button puts only the verse text on the clipboard, without the reference
        // or link.
        assertEquals("Verset 1 du chapitre 9 de Genèse : texte d'exemple.", clipboard());
        press(sheetAfterTap(reader, 0), R.id.tdartaChron);
        Dialog noteEditor = ShadowDialog.getLatestDialog();
        assertTrue(noteEditor.isShowing());
        inputs.clear();
        find(noteEditor.getWindow().getDecorView(), EditText.class, 0, inputs);
        // The sheet's note button opens an editor with exactly one input.
        assertEquals(1, inputs.size());
    }

    @Test
    public void sharingGoesToTheChooserWhatsappFacebookAndTheVerseCard() throws Exception {
        LespacAucune reader = open(1, 10, 50, "Genèse");
        String verse = "Verset 1 du chapitre 10 de Genèse : texte d'exemple.";
        AlertDialog menu = contextMenu(reader, 0);
        // This share item is hidden while its target package is not installed.
        assertNull(item(menu, R.id.whats));
        choose(menu, R.id.share);
        Intent chooser = started(reader);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The plain share goes through a chooser that wraps an ACTION_SEND intent with the verse,
        // the reference and the store link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(verse + "\nGenèse 10:1\nhttps://play.google.com/store/apps/details?id=" + reader.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Registers the package with the shadow package manager so that the reader finds it and
        // shows the item.
        shadowOf(reader.getPackageManager()).installPackage(whatsapp);
        choose(contextMenu(reader, 0), R.id.whats);
        send = started(reader);
        assertEquals("com.whatsapp", send.getPackage());
        // The targeted share is addressed to that package and puts the reference, wrapped in
        // asterisks, before the verse.
        assertEquals("*Genèse 10:1*\n" + verse, send.getStringExtra(Intent.EXTRA_TEXT));

        choose(contextMenu(reader, 0), R.id.face);
        send = started(reader).getParcelableExtra(Intent.EXTRA_INTENT);
        // This share quotes the verse and follows it with the reference on the same line. The
        // row's own share button below sends the same start of text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("\"" + verse + "\" Genèse 10:1\n"));
        row(reader, 0).findViewById(R.id.row_share).performClick();
        send = started(reader).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("\"" + verse + "\" Genèse 10:1\n"));

        choose(contextMenu(reader, 0), R.id.share_as_img);
        Intent card = started(reader);
        // The image share opens ManqueRoyau with the verse text, book name, verse number and
        // chapter number as extras.
        assertEquals(ManqueRoyau.class.getName(), card.getComponent().getClassName());
        assertEquals(verse, card.getStringExtra("v_text"));
        assertEquals("Genèse", card.getStringExtra("b_name"));
        assertEquals(1, card.getIntExtra("v_number", 0));
        assertEquals(10, card.getIntExtra("c_number", 0));
        press(sheetAfterTap(reader, 1), R.id.vtendreLibatio);
        // The sheet's image button on the second row sends verse number 2.
        assertEquals(2, started(reader).getIntExtra("v_number", 0));
    }

    @Test
    @Config(shadows = ShadowSpeech.class)
    public void soundButtonAndListenItemsReadAloudWithTheVoiceSettings() throws Exception {
        // The speed and voice numbers are stored as 15 and 12. The asserts below show them
        // reaching the engine as rate 150 and pitch 120, and the first two fields of the voices
        // string becoming the voice's name and locale.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_audio_speed", 15).putInt("pref_audio_voice", 12)
                .putString("pref_audio_voices", "fr-fr-x-frd-local;fr_FR;400;200;false;[local]").apply();
        ActivityController<LespacAucune> controller = open(readerIntent().putExtra("Book", 1).putExtra("Chap", 11)
                .putExtra("ChapQuant", 50).putExtra("BookName", "Genèse"));
        LespacAucune reader = controller.get();
        ImageView sound = reader.findViewById(R.id.sound);
        String[] verses = new String[3];
        for (int i = 0; i < 3; i++)
            verses[i] = "Verset " + (i + 1) + " du chapitre 11 de Genèse : texte d'exemple.";

        sound.performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowSpeech speech = Shadow.extract(tts);
        // The shadow engine does not report start-up by itself, so success is delivered by hand.
        // Only then does the reader queue its text.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A chapter reading speaks the title, a spoken heading and then each verse in order. This
        // chapter has three verses.
        assertEquals(Arrays.asList("Genèse 11", "Genèse, chapitre 11", verses[0], verses[1], verses[2]),
                speech.getSpokenTextList());
        assertEquals("fr-fr-x-frd-local", speech.getCurrentVoice().getName());
        assertEquals(new Locale("fr", "FR"), speech.getCurrentVoice().getLocale());
        assertEquals(new Locale("fr", "FR"), speech.getCurrentLanguage());
        // Rate and pitch are read from the engine's private parameter bundle by reflection.
        Bundle settings = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, settings.getInt("rate"));
        assertEquals(120, settings.getInt("pitch"));
        // While speaking, the sound icon carries the active tint.
        assertEquals(color(R.color.lailleurDirigea), filter(sound));

        // Read to its end, the icon goes idle and the next press reads from the title again.
        idle(1000);
        // Idling runs the posted decrements, so isSpeaking turns false and the icon returns to the
        // normal tint.
        assertEquals(color(R.color.bpkdtuVbyrm), filter(sound));
        sound.performClick();
        // After a finished reading, the next press starts again from the title, which is entry 5
        // after the first five.
        assertEquals("Genèse 11", speech.getSpokenTextList().get(5));

        // A second press stops the reading.
        sound.performClick();
        // A press while the engine is speaking stops it instead of queueing more text.
        assertTrue(speech.isStopped());
        assertEquals(color(R.color.bpkdtuVbyrm), filter(sound));
        idle(1000);

        shadowOf(reader).clickMenuItem(R.id.listen);
        assertEquals(verses[2], speech.getLastSpokenText());
        // The listen menu item reads the whole chapter again, so the list holds 5 + 5 + 5 = 15
        // entries, ending with the last verse.
        assertEquals(15, speech.getSpokenTextList().size());
        idle(1000);
        choose(contextMenu(reader, 1), R.id.listen);
        List<String> spoken = speech.getSpokenTextList();
        // The listen item of a verse's long-press menu speaks only that verse's reference and then
        // its text.
        assertEquals(Arrays.asList("Genèse 11 2", verses[1]), spoken.subList(spoken.size() - 2, spoken.size()));
        idle(1000);

        // Another reader that releases the shared engine when it closes: this one starts a new engine.
        open(1, 12, 50, "Genèse").onBackPressed();
        // The first reader is paused and resumed before its next press, so the press below runs
        // after it comes back to the front.
        controller.pause().resume();
        sound.performClick();
        // A different engine instance proves a new engine was created. Its start-up is reported by
        // hand again.
        assertTrue(ShadowTextToSpeech.getLastTextToSpeechInstance() != tts);
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        speech = Shadow.extract(tts);
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Genèse 11", speech.getSpokenTextList().get(0));
        idle(1000);

        // Busy: another player holds the audio.
        AudioManager audio = (AudioManager) reader.getSystemService(Context.AUDIO_SERVICE);
        // With music reported as active, the press shows the busy message instead of reading.
        shadowOf(audio).setIsMusicActive(true);
        sound.performClick();
        assertEquals(string(R.string.fenseiCraigne), message(reader));
        idle(1000);

        // An engine error, reported on the engine's own thread, shows the "unavailable" toast.
        UtteranceProgressListener listener = speech.getUtteranceProgressListener();
        // The error is raised on a separate thread and joined. The idle then lets the main thread
        // show the toast.
        Thread engine = new Thread(() -> listener.onError("Chapter"));
        engine.start();
        engine.join();
        idle(100);
        // Both failure paths show the first entry of the same string array as a toast.
        assertEquals(reader.getResources().getStringArray(R.array.adonneesZqujy)[0], ShadowToast.getTextOfLatestToast());

        // Unavailable: the engine fails to start.
        reader = open(1, 11, 50, "Genèse");
        reader.findViewById(R.id.sound).performClick();
        // Reporting ERROR from start-up makes a freshly opened reader show that toast.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(reader.getResources().getStringArray(R.array.adonneesZqujy)[0], ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFiltersTheChapterByTheTypedText() throws Exception {
        LespacAucune reader = open(1, 12, 50, "Genèse");
        ListView list = list(reader);
        // The sample data gives this chapter four verses.
        assertEquals(4, list.getAdapter().getCount());
        MenuItem search = optionsMenu(reader).findItem(R.id.trocheLinnoce);
        search.expandActionView();
        StartApp.settle();
        // While the search field is expanded, the sound icon carries the greyed tint.
        assertEquals(color(R.color.lserionPhara), filter(reader.findViewById(R.id.sound)));
        SearchView field = (SearchView) search.getActionView();

        field.setQuery("Verset 3", false);
        StartApp.settle();
        // Only verse 3 contains "Verset 3", so one row is left and its number column shows 3.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("3", text(row(reader, 0), R.id.gdangerCompass));
        field.setQuery("V", false);
        StartApp.settle();
        // Every verse contains "V", so all four rows come back. Text found nowhere leaves an empty
        // list, and an empty query restores the chapter.
        assertEquals(4, list.getAdapter().getCount());
        field.setQuery("Verset 9", false);
        StartApp.settle();
        assertEquals(0, list.getAdapter().getCount());
        field.setQuery("", false);
        StartApp.settle();
        assertEquals(4, list.getAdapter().getCount());
        search.collapseActionView();
        // Collapsing the search field restores the normal tint on the sound icon.
        assertEquals(color(R.color.bpkdtuVbyrm), filter(reader.findViewById(R.id.sound)));
    }

    @Test
    public void commentaryNotesAndNumbersToggleSaveAndRetitle() throws Exception {
        BibleData database = BibleData.getInstance(RuntimeEnvironment.getApplication());
        // Clears every stored note by setting it to empty text, so the notes toggle below finds no
        // notes at first.
        Cursor notes = database.getNotes();
        while (notes.moveToNext())
            database.setNote(notes.getString(notes.getColumnIndexOrThrow("_id")), "");
        LespacAucune reader = open(1, 13, 50, "Genèse");
        Menu menu = optionsMenu(reader);
        ImageView comments = reader.findViewById(R.id.comments);
        // Commentary is shown by default, and the menu item carries its "hide" wording.
        assertEquals(View.VISIBLE, row(reader, 1).findViewById(R.id.row_comment).getVisibility());
        assertEquals(string(R.string.jecritJustifi), menu.findItem(R.id.comen).getTitle().toString());

        comments.performClick();
        StartApp.settle();
        // The comments button flips showComments, retitles the menu item, greys the icon and hides
        // the commentary row. The menu item flips all of them back.
        assertFalse(prefs().getBoolean("showComments", true));
        assertEquals(string(R.string.asubsistGloires), menu.findItem(R.id.comen).getTitle().toString());
        assertEquals(color(R.color.lserionPhara), filter(comments));
        assertEquals(View.GONE, row(reader, 1).findViewById(R.id.row_comment).getVisibility());
        shadowOf(reader).clickMenuItem(R.id.comen);
        StartApp.settle();
        assertTrue(prefs().getBoolean("showComments", false));
        assertEquals(string(R.string.jecritJustifi), menu.findItem(R.id.comen).getTitle().toString());
        assertEquals(color(R.color.bpkdtuVbyrm), filter(comments));
        assertEquals(View.VISIBLE, row(reader, 1).findViewById(R.id.row_comment).getVisibility());

        reader.findViewById(R.id.numbers).performClick();
        StartApp.settle();
        assertFalse(prefs().getBoolean("showNumbers", true));
        assertEquals(string(R.string.bfdkehGibier), menu.findItem(R.id.numbers).getTitle().toString());
        // Hidden verse numbers become INVISIBLE, not GONE, so the row keeps their space.
        assertEquals(View.INVISIBLE, row(reader, 0).findViewById(R.id.gdangerCompass).getVisibility());

        // Notes cannot be switched while there are none.
        reader.findViewById(R.id.notes).performClick();
        // With no notes stored, the notes button only shows a message and writes no showNotes
        // preference.
        assertEquals(string(R.string.mpartentPaiens), message(reader));
        assertFalse(prefs().contains("showNotes"));
        // A note is added directly in the database, and the options menu's note item then turns
        // notes off.
        database.setNote(String.valueOf(list(reader).getAdapter().getItemId(0)), "Une note");
        shadowOf(reader).clickMenuItem(R.id.note);
        StartApp.settle();
        assertFalse(prefs().getBoolean("showNotes", true));
        assertEquals(string(R.string.amyojqTronc), menu.findItem(R.id.note).getTitle().toString());
        assertEquals(color(R.color.lserionPhara), filter(reader.findViewById(R.id.notes)));
        assertEquals(View.GONE, row(reader, 0).findViewById(R.id.row_note).getVisibility());
        reader.findViewById(R.id.notes).performClick();
        StartApp.settle();
        assertTrue(prefs().getBoolean("showNotes", false));
        // Turning notes back on shows the stored note under its verse.
        assertEquals("Une note", text(row(reader, 0), R.id.row_note));
    }

    @Test
    public void textSizeIsAppliedOnResumeAndNightModeIsSavedAndRecreates() throws Exception {
        LespacAucune reader = open(1, 14, 50, "Genèse");
        reader.findViewById(R.id.text).performClick();
        androidx.appcompat.app.AlertDialog sizes = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<SeekBar> bars = new ArrayList<>();
        find(sizes.getWindow().getDecorView(), SeekBar.class, 0, bars);
        // Setting the first SeekBar to 5 and confirming stores fontSize 5. The reader then
        // finishes and starts itself again on the same chapter.
        bars.get(0).setProgress(5);
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(5, prefs().getInt("fontSize", 0));
        assertTrue(reader.isFinishing());
        Intent again = started(reader);
        assertChapter(again, 1, 14, 50, "Genèse");
        reader = open(again).get();
        // The restarted reader runs with fontScale 1.5 for the stored size of 5.
        assertEquals(1.5f, reader.getResources().getConfiguration().fontScale, 0.001f);

        ActivityController<LespacAucune> controller = open(readerIntent());
        reader = controller.get();
        StartApp.forgetActivities();
        shadowOf(reader).clickMenuItem(R.id.menu_night);
        idle(500);
        // Night mode is stored as modType 2 and applied as MODE_NIGHT_YES. The controller then
        // holds a new activity instance, because the reader was recreated.
        assertEquals(2, prefs().getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(controller.get() != reader);
        StartApp.settle();
        assertEquals(string(R.string.fvoulutDivers),
                optionsMenu(controller.get()).findItem(R.id.menu_night).getTitle().toString());
        StartApp.forgetActivities();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_night);
        idle(500);
        // Pressing again stores modType 1 and switches to MODE_NIGHT_NO.
        assertEquals(1, prefs().getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        LespacAucune reader = open(readerIntent()).get();
        // The items and screens are parallel arrays, and each click must start the screen at the
        // same index.
        int[] items = {R.id.init, R.id.favorites, R.id.highlighted, R.id.notes, R.id.menu_settings, R.id.menu_ads,
                R.id.menu_random};
        Class<?>[] screens = {DivisCommett.class, ArpacscNobserv.class,
                MechantDispers.class, RemplJathni.class,
                TumultObscur.class, FavorabPharao.class,
                ManqueRoyau.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(reader).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), started(reader).getComponent().getClassName());
        }

        // Of the eight saved entries, the card reads its text from the second, the verse number 4
        // from the fifth, the chapter 15 from the sixth and the background 2 from the eighth.
        AppUtils.instance.saveVerseList(reader, "dailyVerse",
                Arrays.asList("50", "Le verset du jour", "1", "Genèse", "4", "15", "x", "2"));
        shadowOf(reader).clickMenuItem(R.id.menu_daily);
        Intent card = started(reader);
        assertEquals(ManqueRoyau.class.getName(), card.getComponent().getClassName());
        assertEquals("Le verset du jour", card.getStringExtra("v_text"));
        assertEquals(4, card.getIntExtra("v_number", 0));
        assertEquals(15, card.getIntExtra("c_number", 0));
        assertEquals(2, card.getIntExtra("imgBg", 0));
    }

    @Test
    public void rateDialogShowsOnAPlainResumeOnly() throws Exception {
        // Counts dialogs that are already shown, so that only dialogs from this test's opens are
        // compared.
        int shown = ShadowDialog.getShownDialogs().size();
        // An open with the "Remember" extra, and one made while isPurchased is true, must not ask
        // for a rating.
        open(readerIntent().putExtra("bxruqmBenja", "Remember"));
        prefs().edit().putBoolean("isPurchased", true).apply();
        open(readerIntent());
        // The purchase flag is reset so that the next plain open is asked.
        prefs().edit().putBoolean("isPurchased", false).apply();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        ActivityController<LespacAucune> controller = open(readerIntent());
        // A plain open, not purchased, shows exactly one new dialog, titled with the rate string.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        androidx.appcompat.app.AlertDialog rate = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<TextView> titles = new ArrayList<>();
        find(rate.getWindow().getDecorView(), TextView.class, androidx.appcompat.R.id.alertTitle, titles);
        assertEquals(string(R.string.menu_rateus), titles.get(0).getText().toString());
        // Coming back from another screen does not ask again.
        controller.pause().stop().restart().start().resume();
        idle(500);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // Once answered, it is not asked again.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        open(readerIntent());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
