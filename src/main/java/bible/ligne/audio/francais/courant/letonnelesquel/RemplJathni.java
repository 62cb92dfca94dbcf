/*
 * Shows the saved notes list: a CursorLoader reads every row from the notes URI, and a cursor
 * adapter binds each row to a verse line with its book name, mark colour, optional note and
 * optional quote. Long-pressing a row or tapping its menu button opens a context menu for
 * favourites, marks, sharing, copying and adding a note. Choosing a mark on an unmarked row saves
 * that verse's details to SharedPreferences and opens a bottom sheet, and ydiscernDadar reads
 * those values back when a sheet button is tapped. Each change to favourites or marks restarts
 * loader 112, so the list reloads from the database.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import bible.ligne.audio.francais.courant.BaseActivity;
import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.PassaitSenvo;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.javelottattei.NourricTraits;
import bible.ligne.audio.francais.courant.javelottattei.TumultObscur;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.ref.WeakReference;

import adapters.FavoritesAdapter;
import adapters.FavoritesAdapter.NoteHolder;
import notes.NoteManager;

/**
 * Activity that owns the notes list, its loader callbacks, the context menu and the mark bottom
 * sheet. The list has one header view, so list positions are one higher than cursor rows.
 */
public class RemplJathni extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private ListView listView;
    /**
     * Posts the delayed toast from onNewIntent. It keeps only a weak reference to the activity,
     * and onPause and onDestroy remove its pending callback.
     */
    private final ActivityHandler handler = new ActivityHandler(this);
    private RelativeLayout loadingLayout;
    /**
     * Font size preference read in onCreate. onResume turns it into a fractional scale by
     * appending its digits after "1.".
     */
    private int fontSize;
    /**
     * List position to scroll to, taken from the "Ver" extra. It stays 0 when no extra is given,
     * and then no scroll happens.
     */
    private int verseIndex;
    /**
     * Colour of an unmarked row. onCreateContextMenu compares a row's background against it to
     * choose the mark item's title, so getView must use exactly this value for unmarked rows.
     */
    private int defaultBackground;
    /**
     * Cursor last fetched from the adapter in getView or onContextItemSelected. onDestroy closes
     * it after detaching it from the adapter.
     */
    private Cursor cursor;
    private TextView titleView;
    private ViewGroup rootView;
    /**
     * Holder of the most recently bound row. Each getView call overwrites it, and onDestroy clears
     * it.
     */
    private NoteHolder currentHolder;
    /**
     * Set whenever a note is added from the context menu or from the bottom sheet. onDestroy reads
     * it to decide whether NoteManager must be released.
     */
    private boolean notesChanged;
    /**
     * Set to this activity in onCreate. It is the LoaderManager owner for every restartLoader
     * call, and it is checked for isFinishing before the sheet is shown.
     */
    private AppCompatActivity loaderOwner;
    /**
     * Bottom sheet of mark colours and actions. It is created in saveAndShowSheet and dismissed
     * and cleared in onPause, onDestroy and at the start of ydiscernDadar.
     */
    private BottomSheetDialog bottomSheet;
    private FavoritesAdapter adapter;
    /**
     * Runnable last posted by onNewIntent, kept so that onPause and onDestroy can remove it before
     * it runs.
     */
    private Runnable pendingToast;

    /**
     * Cursor columns the adapter binds, paired index by index with viewIds: "texto" goes to the
     * first id, "numero" to the second, and so on, so both arrays must stay the same length and
     * order.
     */
    String[] columnNames = {"texto", "numero", "capitulo", "notas", "date"};

    /**
     * Row view ids that receive the columns above, in the same order.
     */
    int[] viewIds = {R.id.lsenivDabner, R.id.jlennemiCampees, R.id.oappartiAppelle, R.id.lbonheDevou, R.id.oenfermInform};

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader queries the notes URI with no projection, selection or sort order, so it gets
        // every column, including "mark", "libro" and "bis", which getView reads directly.
        Uri uri = NourricTraits.getInstance().notesUri;
        return new CursorLoader(baseContext, uri, null, null, null, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles a context-menu choice for one row. It reads the row's values from its NoteHolder
     * views and uses the adapter's cursor for the "mark" and "libro" columns. Favourite and mark
     * changes end with a loader restart so the list shows the new state.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        android.widget.AdapterView.AdapterContextMenuInfo info = (android.widget.AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int clickedPosition = info.position;
        cursor = adapter.getCursor();

        // The header view takes list position 0, so the cursor row is the list position minus one:
        // long-pressing list position 3 reads cursor row 2.
        cursor.moveToPosition(clickedPosition - 1);
        int count = cursor.getCount();
        // When the cursor has no rows, the default handling runs instead of any item below.
        if (count == 0 || cursor == null) return super.onContextItemSelected(item);

        LinearLayout parentRow = (LinearLayout) info.targetView;
        // The adapter stores a NoteHolder as the row's tag, so the shown texts can be read back
        // without another query.
        NoteHolder holder = (NoteHolder) parentRow.getTag();
        TextView chapterText = holder.numberView;
        TextView versePreview = holder.textView;
        TextView notesText = holder.footnoteView;
        TextView quoteText = holder.note;
        TextView verseNum = holder.chapterView;
        TextView bookName = holder.bookView;

        // The adapter's row id serves as the verse id for favourites, marks and notes.
        String verseId = String.valueOf(info.id);
        String num = String.valueOf(chapterText.getText());
        // getView shows this number with a trailing colon, so the colon is removed here: "12:"
        // becomes "12", which the mark and image-share branches parse as an int.
        String verse = String.valueOf(verseNum.getText()).replace(":", "");
        String verseName = String.valueOf(versePreview.getText());
        String bName = String.valueOf(bookName.getText());

        String notes = String.valueOf(notesText.getText());
        String quote = String.valueOf(quoteText.getText());

        // The same verse is formatted three times, and the key ("FB", "Other" or "WA") chooses the
        // format for each sharing channel.
        String verseTextFB = preferenceStore.buildShareText(baseContext, "FB", bName, verse, num, verseName);
        String verseText = preferenceStore.buildShareText(baseContext, "Other", bName, verse, num, verseName);
        String verseTextWA = preferenceStore.buildShareText(baseContext, "WA", bName, verse, num, verseName);


        int itemId = item.getItemId();
        if (itemId == R.id.fav) {
            // toggleFavorite's boolean result chooses which of the two toasts is shown.
            if (database.toggleFavorite(verseId)) {
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.yabattPress)), "SHORT", 1);
            } else
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.caccorTemoign)), "SHORT", 1);

            // Restarts the loader with id 112, the same id as initLoader in onCreate, so the list
            // reloads with the changed favourite state.
            LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
            return true;

        } else if (itemId == R.id.share) {
            // Plain-text send intent, wrapped in a chooser, so the user picks the target app.
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.cinteretConve));
            shareIntent.putExtra(Intent.EXTRA_TEXT, verseText);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.nlibremeDisci)));
            return true;

        } else if (itemId == R.id.whats) {
            // Offline, nothing is sent but the item still counts as handled. If the package named
            // in setPackage is not installed, the ActivityNotFoundException is caught and ignored.
            if (preferenceStore.isNetworkAvailable(baseContext)) {
                try {
                    analytics.logEvent(baseContext, "Chapter", "Menu", "Whatsapp");
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, verseTextWA);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException ex) {
                }
            }
            return true;

        } else if (itemId == R.id.face) {
            analytics.logEvent(baseContext, "Chapter", "Menu", "Facebook");
            // The Facebook share dialog gets the verse as a quote, plus a store link whose id and
            // referrer term are both this app's package name.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setQuote(verseTextFB)
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                    .build();
            ShareDialog faceShare = new ShareDialog(RemplJathni.this);
            faceShare.show(content);

            return true;
        } else if (itemId == R.id.note) {
            // notesChanged makes onDestroy call NoteManager.release once, however many notes were
            // added.
            NoteManager.instance.addNote(baseContext, Integer.parseInt(verseId), 2);
            notesChanged = true;
            return true;

        } else if (itemId == R.id.copy) {
            // Copies the verse share text. A null clipboard service skips both the copy and the
            // toast.
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), verseText));
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.himpunQvziu)), "SHORT", 0);
            }
            return true;

        } else if (itemId == R.id.copycom) {
            // The note is copied only when the row's note view has text. getView empties that view
            // whenever no note is shown.
            if (!notes.equals("")) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), notes));
                    preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.himpunQvziu)), "SHORT", 0);
                }
            }
            return true;

        } else if (itemId == 7777) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), quote));
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.himpunQvziu)), "SHORT", 0);
            }
            return true;

        } else if (itemId == R.id.mark) {
            // The row background is read as a ColorDrawable. getView always sets it with
            // setBackgroundColor, so it holds the row's current colour.
            int color = ((ColorDrawable) parentRow.getBackground()).getColor();
            // A "mark" value of "0" means the row is unmarked, the same test getView uses to
            // choose the default background.
            String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
            int libro = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));

            if (mark.equals("0")) {
                // For an unmarked verse, the verse details are saved and the colour sheet opens.
                // The actual mark is written later, in ydiscernDadar.
                saveAndShowSheet(verseId, clickedPosition, color, num, verseName, bName, Integer.parseInt(verse), libro);
            } else {
                // For a marked verse, the mark is cleared to 0 and the row fades from its current
                // colour to the default background over 300 ms.
                database.setMark(verseId, 0);
                preferenceStore.animateHighlight(baseContext, parentRow, color, defaultBackground, 300, 0);
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.zinjustSamarie)), "SHORT", 3);
            }
            // Runs after both the show-sheet and clear-mark paths. After a clear, the reloaded
            // rows lose their colour.
            LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
            return true;

        } else if (itemId == R.id.share_as_img) {
            analytics.logEvent(baseContext, "Chapter", "Menu", "Share with img");

            int libro = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
            // The verse image is built from the book's chapter count and the row's text, book
            // name, chapter and parsed verse number, using the saved share style.
            preferenceStore.shareVerseImage(baseContext, "Verse", database.getChapterCount(libro), verseName, bName, num, Integer.parseInt(verse), libro, preferenceStore.getShareStyle(baseContext));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: action bar title, loader start, loading overlay, list header, the
     * row-binding adapter and an optional initial scroll.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.schilc_elevees);
        ActionBar actionBar;

        loaderOwner = this;
        preferenceStore.applyWindowStyle(baseContext, getWindow());

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            final LayoutInflater inflater2 = LayoutInflater.from(this);

            // titleView is assigned only inside this block, so the setText call on it below
            // depends on the action bar existing.
            View customView = inflater2.inflate(R.layout.ordonne_enfan, null);
            titleView = customView.findViewById(R.id.tmillierSchaph);
            actionBar.setCustomView(customView);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        PassaitSenvo.bootCount = 0;

        analytics.trackScreen(this, "Notes");

        titleView.setText(getResources().getString(R.string.uceintNepht));

        // The default font size comes from a string resource parsed as an int. A stored "fontSize"
        // value takes precedence.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(baseContext.getString(R.string.eeprouvDisan)));

        // Read before the adapter binds any rows, because getView passes this value to
        // formatVerseText for every row.
        PassaitSenvo.processName = prefs.getString("qtaqbfHaterai", "DEFAULT");
        // forceLoad starts the query at once instead of waiting for the loader to start by itself.
        LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();

        defaultBackground = getResources().getColor(R.color.ifilsCeintur);

        rootView = findViewById(android.R.id.content);
        Bundle extras = getIntent().getExtras();
        // Absent extras leave verseIndex at 0, which skips the scroll at the end of onCreate.
        if (extras != null) verseIndex = extras.getInt("Ver");


        listView = findViewById(R.id.bleursDetre);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Full-screen overlay with a centred spinner, added on top of the content view.
        // onLoadFinished hides it.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.ifilsCeintur));

        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        // The same spinner also serves as the list's empty view until rows arrive.
        listView.setEmptyView(progressBar);

        RelativeLayout.LayoutParams pbParams = new RelativeLayout.LayoutParams(100, 100);
        pbParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, pbParams);
        rootView.addView(loadingLayout);

        // Title header shown above the rows in 34 sp text.
        View headerView = new TextView(this);
        ((TextView) headerView).setText(getResources().getString(R.string.uceintNepht));
        ((TextView) headerView).setTextSize(34);
        ((TextView) headerView).setTextColor(getResources().getColor(R.color.bpkdtuVbyrm));
        headerView.setPadding(preferenceStore.dpToPx(baseContext, 15F), preferenceStore.dpToPx(baseContext, 15F), 0, preferenceStore.dpToPx(baseContext, 15F));
        ((TextView) headerView).setGravity(Gravity.START);

        AbsListView.LayoutParams params1 = (AbsListView.LayoutParams) headerView.getLayoutParams();
        if (params1 == null) {
            params1 = new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            params1.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        headerView.setLayoutParams(params1);
        // The header is added as not selectable. It shifts every row position by one, which is why
        // onContextItemSelected subtracts 1.
        listView.addHeaderView(headerView, null, false);

        // The adapter starts with a null cursor. onLoadFinished swaps in the loaded one.
        adapter = new FavoritesAdapter(RemplJathni.this, R.layout.gvdxp_retranc, null, columnNames, viewIds, 2, 2) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The cursor is refreshed on every bind so the column reads below use the cursor
                // the adapter currently holds.
                cursor = getCursor();

                // super.getView binds the mapped columns and sets the NoteHolder tag. The views
                // are read after that, so they hold this row's values.
                View view = super.getView(position, convertView, parent);
                currentHolder = (NoteHolder) view.getTag();

                TextView verseName = currentHolder.textView;
                TextView chapterNumber = currentHolder.numberView;
                TextView verse = currentHolder.chapterView;
                TextView bookName = currentHolder.bookView;
                TextView noteView = currentHolder.footnoteView;
                TextView quoteView = currentHolder.note;
                ImageView textButton = currentHolder.menuButton;
                ImageView shareButton = currentHolder.shareButton;

                String verseNumber = verse.getText().toString();
                String chap = chapterNumber.getText().toString();
                String text = preferenceStore.formatVerseText(verseName.getText().toString(), PassaitSenvo.processName);
                // These columns are read from the cursor, which the adapter positions on this row
                // before binding.
                String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                String isBiblical = cursor.getString(cursor.getColumnIndexOrThrow("bis"));

                // Both numbers are parsed from the bound texts. Non-numeric text would throw
                // NumberFormatException and stop the bind.
                int capitulo = Integer.parseInt(verseNumber);
                int chapter = Integer.parseInt(chap);
                int libro = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                // The "libro" value gives both the book index used for note lookups and the book
                // name shown in the row.
                int bookIndex = database.getBookIndex(libro);
                String bName = database.getBookName(libro);

                verseName.setText(Html.fromHtml(text));
                bookName.setText(bName);
                // The colon is added only for display. onContextItemSelected strips it again
                // before parsing.
                verse.setText(String.format("%s:", verseNumber));

                // Get mark and apply color
                if (!mark.equals("0")) {
                    // A non-zero mark value is turned into a colour name and then into a colour.
                    // For example, "3" goes through colorName(3) to its colour.
                    view.setBackgroundColor(preferenceStore.getColorByName(baseContext, preferenceStore.colorName(Integer.parseInt(mark))));
                    // When the "modType" preference is 2, the icons and texts of marked rows get
                    // their own colours.
                    if (prefs.getInt("modType", 1) == 2) {
                        shareButton.setColorFilter(baseContext.getResources().getColor(R.color.lailleurDirigea));
                        textButton.setColorFilter(baseContext.getResources().getColor(R.color.nviendraLexamin));
                        verse.setTextColor(baseContext.getResources().getColor(R.color.nviendraLexamin));
                        chapterNumber.setTextColor(baseContext.getResources().getColor(R.color.nviendraLexamin));
                        bookName.setTextColor(baseContext.getResources().getColor(R.color.nviendraLexamin));
                    }

                } else {
                    // Unmarked rows reset the background, icon tints and text colours, because
                    // recycled row views may still carry a marked row's colours.
                    view.setBackgroundColor(defaultBackground);
                    shareButton.setColorFilter(baseContext.getResources().getColor(R.color.ndevaiVeuil));
                    textButton.setColorFilter(baseContext.getResources().getColor(R.color.bpkdtuVbyrm));
                    verse.setTextColor(baseContext.getResources().getColor(R.color.lailleurDirigea));
                    chapterNumber.setTextColor(baseContext.getResources().getColor(R.color.lailleurDirigea));
                    bookName.setTextColor(baseContext.getResources().getColor(R.color.lailleurDirigea));
                }

                // Rows whose "bis" column is "1" show their text in italics, and all others in a
                // normal face.
                if (isBiblical.equals("1")) {
                    verseName.setTypeface(null, Typeface.ITALIC);
                } else verseName.setTypeface(null, Typeface.NORMAL);

                //Get notes, set to view
                String noteText;
                // Notes are shown only when this resource flag is "1" and a note exists for the
                // book, verse and chapter. Otherwise the view is hidden and emptied, which hides
                // the copy-note item in the context menu.
                if (getResources().getString(R.string.ysuivaiSejou).equals("1")
                        && (noteText = database.getHtmlNote(bookIndex, capitulo, chapter)) != null) {
                    noteView.setVisibility(View.VISIBLE);
                    noteView.setText(Html.fromHtml(noteText));
                } else {
                    noteView.setVisibility(View.GONE);
                    noteView.setText("");
                }
                String quoteText;
                if (getResources().getString(R.string.xjwgzSalair).equals("1")
                        && (quoteText = database.getVerseNote(bookIndex, capitulo, chapter)) != null) {
                    quoteView.setVisibility(View.VISIBLE);
                    // Only the part before the first "|" is shown, in quotes: "text|ref" becomes
                    // "\"text\"". With no "|", the whole string is used.
                    quoteView.setText(String.format("\"%s\"", quoteText.split("\\|")[0]));
                } else {
                    // Cleared as well as hidden, because onCreateContextMenu reads this text.
                    quoteView.setVisibility(View.GONE);
                    quoteView.setText("");
                }

                // Tapping a row opens that verse with the book's chapter count and the "Note"
                // source label.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        preferenceStore.openVerse(baseContext, bName, capitulo, libro, chapter, database.getChapterCount(libro), 0, "Note");
                    }
                });

                textButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row's menu button opens the same context menu as a long press.
                        openContextMenu(view);
                    }
                });

                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View shareOption) {
                        // The row's Facebook button builds its quote from the values captured when
                        // the row was bound.
                        String verseText = preferenceStore.buildShareText(baseContext, "FB", bName, verseNumber, chap, text);
                        analytics.logEvent(baseContext, "Verse", "Menu", "Facebook");
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(verseText)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();
                        ShareDialog faceShare = new ShareDialog(RemplJathni.this);
                        faceShare.show(content);
                    }
                });
                return view;
            }
        };

        // Registration makes long presses on rows call onCreateContextMenu, with the row passed as
        // info.targetView.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                view.setSelected(true);
            }
        });

        listView.setAdapter(adapter);

        // The scroll is posted so it runs after the list has been laid out. verseIndex is a list
        // position, so it counts the header.
        if (verseIndex != 0) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(verseIndex);
                }
            });
        }


    }

    /**
     * Builds the row menu and adjusts it to the row: copy-note only when a note is shown, the
     * quote item and the extra 7777 copy item depending on the quote text, the WhatsApp item only
     * when online, and favourite and mark titles from the row's current state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        getMenuInflater().inflate(R.menu.patria_submerg, menu);

        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whats = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem cpnote = menu.findItem(R.id.copycom);
        // The listen item is always hidden on this screen.
        final MenuItem listen = menu.findItem(R.id.listen);

        android.widget.AdapterView.AdapterContextMenuInfo info = (android.widget.AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout parentView = (LinearLayout) info.targetView;
        NoteHolder holder = (NoteHolder) parentView.getTag();
        TextView notesText = holder.footnoteView;
        TextView quoteText = holder.note;

        String verseId = String.valueOf(info.id);
        String notes = String.valueOf(notesText.getText());
        String quote = String.valueOf(quoteText.getText());

        // hide listen
        listen.setVisible(false);

        // hide copy note menu
        if (getResources().getString(R.string.ysuivaiSejou).equals("0")) {
            // Copy-note is hidden when notes are turned off by resource. The next check also hides
            // it when the note text is empty or equals that resource string.
            cpnote.setVisible(false);
        }
        if (notes.equals("") || notes.contentEquals(baseContext.getResources().getText(R.string.himpunQvziu)))
            cpnote.setVisible(false);

        // hide quote menu
        if (getResources().getString(R.string.xjwgzSalair).equals("0")) {
            // With quotes turned off, the note item is hidden. With quotes on and a non-empty
            // quote, it is renamed and a copy-quote item with id 7777 and order 9 is added.
            note.setVisible(false);
        } else {
            if (!quote.equals("")) {
                note.setTitle(getResources().getText(R.string.afasseHairen));
                menu.add(0, 7777, 9, baseContext.getResources().getText(R.string.cnabandoSauves));
            }
        }

        if (preferenceStore.isNetworkAvailable(baseContext)) whats.setVisible(true);
        else whats.setVisible(false);

        // Favourite rows get the other title for the favourite item, so the same item reads as add
        // or remove.
        if (database.isFavorite(verseId))
            fav.setTitle(getResources().getText(R.string.vlecoutIndus));

        int color = ((ColorDrawable) parentView.getBackground()).getColor();
        // A row whose background equals defaultBackground counts as unmarked. Any other colour
        // gets the remove-mark title.
        if (color == defaultBackground) {
            mark.setTitle(getResources().getText(R.string.mcalmeLades));
        } else {
            mark.setTitle(getResources().getText(R.string.bbrebisVilles));
        }
    }

    /**
     * Inflates the options menu and hides store and video unless their features are on. menu_notes
     * is always hidden here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.seche_attrou, menu);

        final MenuItem item1 = menu.findItem(R.id.menu_notes);
        final MenuItem item2 = menu.findItem(R.id.menu_store);
        final MenuItem item3 = menu.findItem(R.id.menu_video);

        // Hide store and video items when they are not enabled
        if (!preferenceStore.isFeatureEnabled(baseContext, "str")) item2.setVisible(false);
        if (!preferenceStore.isFeatureEnabled(baseContext, "vid")) item3.setVisible(false);

        item1.setVisible(false);

        return true;
    }

    /**
     * Tear-down: drop the pending toast, detach and close the cursor, clear the adapter, release
     * NoteManager if notes were added, and dismiss any open sheet.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null && pendingToast != null) {
            handler.removeCallbacks(pendingToast);
        }

        if (adapter != null) {
            // The cursor is detached from the adapter before it is closed, so the adapter no
            // longer holds it.
            adapter.swapCursor(null);
        }
        if (cursor != null) {
            cursor.close();
        }

        if (listView != null) {
            listView.setAdapter(null);
        }

        if (currentHolder != null) currentHolder = null;

        // Only the flag is checked, so release runs at most once per destroy.
        if (notesChanged)
            NoteManager.instance.release();

        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * Reloads the list when the new intent carries a non-zero "bxruqmBenja" extra, then shows one
     * of two messages after a delay.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // getInt returns 0 when the key is missing, so an intent without it changes nothing.
            int dboption = extras.getInt("bxruqmBenja");

            if (dboption != 0) {
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);

                // A value of 1 chooses the first message, and any other non-zero value chooses the
                // second.
                final int messageRes = (dboption == 1)
                        ? R.string.jplacanRecoit
                        : R.string.cblessurCesar;

                // The toast runs 300 ms later. The runnable is kept in pendingToast so a pause or
                // destroy before then cancels it.
                handler.postDelayed(pendingToast = new Runnable() {
                    @Override
                    public void run() {
                        preferenceStore.showToast(
                                baseContext,
                                rootView,
                                String.valueOf(getResources().getText(messageRes)),
                                "LONG",
                                0
                        );
                    }
                }, 300);
            }
        }
    }

    /**
     * Options that open another screen set intent and reach the shared startActivity at the end.
     * Store, video, up navigation and the early ad returns finish on their own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        int itemId = item.getItemId();
        if (itemId == R.id.menu_fav) {
            if (analytics != null) analytics.logEvent(baseContext, "Note menu", "Click", "Favorites");
            intent = new Intent(this, ArpacscNobserv.class);
        } else if (itemId == R.id.menu_high) {
            if (analytics != null) analytics.logEvent(baseContext, "Note menu", "Click", "Marked");
            intent = new Intent(this, MechantDispers.class);
        } else if (itemId == R.id.menu_feedback) {
            if (analytics != null) analytics.logEvent(baseContext, "Note menu", "Click", "Feedback");
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.qsolenniGardera)});
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.pdormaSavance) + ": " + getPackageName());
            i.setType("message/rfc822");
            intent = Intent.createChooser(i, getResources().getString(R.string.ntbsfrMjdhq));
        } else if (itemId == R.id.menu_settings) {
            if (analytics != null) analytics.logEvent(baseContext, "Note menu", "Click", "Settings");
            intent = new Intent(this, TumultObscur.class);
        } else if (itemId == R.id.menu_store) {
            if (analytics != null) analytics.logEvent(baseContext, "Note menu", "Click", "Store");
            preferenceStore.openLink(baseContext, "str");
            return true;
        } else if (itemId == R.id.menu_video) {
            if (analytics != null) analytics.logEvent(baseContext, "Note menu", "Click", "Video");
            preferenceStore.openLink(baseContext, "vid");
            return true;
        } else if (itemId == R.id.menu_ads) {
            if (analytics != null) analytics.logEvent(baseContext, "Note menu", "Click", "Remove ads");
            // The ads screen opens only when both of these resource strings are non-empty.
            // Otherwise the item is consumed without opening anything.
            if (baseContext.getResources().getString(R.string.grecutUrcp).equals("")) {
                return true;
            } else if (baseContext.getResources().getString(R.string.rseduisLodebar).equals(""))
                return true;
            intent = new Intent(this, FavorabPharao.class);
        } else if (itemId == R.id.menu_home) {
            if (analytics != null) analytics.logEvent(baseContext, "Note menu", "Click", "Home");
            intent = new Intent(this, DivisCommett.class);
        } else if (itemId == android.R.id.home) {
            // Up navigation behaves like the back button.
            this.onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * A pending toast is removed and an open sheet dismissed when the screen pauses, so neither
     * outlives the visible screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (handler != null && pendingToast != null) {
            handler.removeCallbacks(pendingToast);
        }

        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * Applies the font scale and clears the "ExtraData" preference each time the screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The scale is built as text: fontSize 2 gives "1.2f", which parses to 1.2, and fontSize
        // 15 gives "1.15f", which parses to 1.15.
        String fontSizeString = "1." + fontSize + "f";
        preferenceStore.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontSizeString));

        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Saves the chosen verse's id, list position, current colour, chapter, verse, book and text to
     * SharedPreferences, then shows the colour bottom sheet. ydiscernDadar reads the same keys
     * when a sheet button is pressed.
     */
    public void saveAndShowSheet(final String verseNumber, final int position, final int prevColor, final String chapter, final String verseText, final String bName, final int capitulo, final int libro) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();

                // These keys must match the ones ydiscernDadar reads. A missing key there falls
                // back to that method's defaults.
                editor.putString("ver_id_color", verseNumber);
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", prevColor);
                editor.putInt("ver_capitulo", capitulo);
                editor.putInt("ver_id_libro", libro);
                editor.putString("jlennemiCampeesber", chapter);
                editor.putString("ver_text", verseText);
                editor.putString("ver_nombre_libro", bName);
                editor.apply();

                int layout;

                // API 21 and above use one sheet layout, and older versions use the other.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    layout = R.layout.qvnxh_parfums;
                else
                    layout = R.layout.discho_lemer;
                final View view = getLayoutInflater().inflate(layout, null);

                // A new sheet replaces the field each time, and it is shown only while the
                // activity is not finishing.
                bottomSheet = new BottomSheetDialog(RemplJathni.this);
                bottomSheet.setContentView(view);

                // Show only while the activity is not finishing
                if (loaderOwner != null && !loaderOwner.isFinishing()) bottomSheet.show();

            }
        });
    }

    /**
     * Shows the loaded notes and hides the progress view.
     *
     * @param loader the CursorLoader
     * @param cursor the Cursor result
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The overlay is hidden even when the cursor is null or closed. In that case the adapter
        // keeps its previous cursor.
        loadingLayout.setVisibility(View.INVISIBLE);
        if (cursor != null && !cursor.isClosed()) {
            adapter.swapCursor(cursor);
            // An empty result shows a long toast in place of rows.
            if (cursor.getCount() == 0)
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.mpartentPaiens)), "LONG", 0);

        }

    }

    /**
     * Detaches the adapter's cursor when the loader resets and closes the cursor that swapCursor
     * hands back.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    /**
     * Click handler for the bottom-sheet buttons. It closes the sheet, reads back the verse saved
     * by saveAndShowSheet, performs the chosen colour or action, marks the button selected and
     * restarts loader 112 so the list shows the result.
     */
    public void ydiscernDadar(View view) {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // Defaults apply when saveAndShowSheet has not run: verse "1", chapter "1", empty texts,
        // position 0, and the default background as the prior colour.
        String verse = prefs.getString("ver_id_color", "1");
        String chapter = prefs.getString("jlennemiCampeesber", "1");
        String verseText = prefs.getString("ver_text", "");
        String bName = prefs.getString("ver_nombre_libro", "");

        int position = prefs.getInt("ver_position_color", 0);
        int prior_color = prefs.getInt("ver_prior_color", defaultBackground);
        int capitulo = prefs.getInt("ver_capitulo", 0);
        int libro = prefs.getInt("ver_id_libro", 0);

        // Finds the row view at the saved list position so its colour change can be animated.
        View targetView = preferenceStore.getListChildView(position, listView);
        String verseShareTxt = preferenceStore.buildShareText(baseContext, "Other", bName, String.valueOf(capitulo), chapter, verseText);

        int newColor;
        // Each colour button follows the same pattern: it saves the colour key as the verse's
        // mark. On success the row fades from its prior colour to the new one and a toast confirms
        // it; on failure it fades from the new colour back to the prior one.
        if (view.getId() == R.id.gray) {        //set color 1
            newColor = preferenceStore.getColorByName(baseContext, "nanneauxMomen");
            if (database.setMark(verse, preferenceStore.colorKey("nanneauxMomen"))) {
                preferenceStore.animateHighlight(baseContext, targetView, prior_color, newColor, 300, 0);
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            } else {
                preferenceStore.animateHighlight(baseContext, targetView, newColor, prior_color, 300, 0);
            }
        } else if (view.getId() == R.id.blue) {    //set color 2
            newColor = preferenceStore.getColorByName(baseContext, "bappuiXdpy");
            if (database.setMark(verse, preferenceStore.colorKey("bappuiXdpy"))) {
                preferenceStore.animateHighlight(baseContext, targetView, prior_color, newColor, 300, 0);
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            } else {
                preferenceStore.animateHighlight(baseContext, targetView, newColor, prior_color, 300, 0);
            }
        } else if (view.getId() == R.id.pink) {    //set color 3
            newColor = preferenceStore.getColorByName(baseContext, "wressusBethle");
            if (database.setMark(verse, preferenceStore.colorKey("wressusBethle"))) {
                preferenceStore.animateHighlight(baseContext, targetView, prior_color, newColor, 300, 0);
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            } else {
                preferenceStore.animateHighlight(baseContext, targetView, newColor, prior_color, 300, 0);
            }
        } else if (view.getId() == R.id.skyblue) {    //set color 4
            newColor = preferenceStore.getColorByName(baseContext, "bobtiennVoiti");
            if (database.setMark(verse, preferenceStore.colorKey("bobtiennVoiti"))) {
                preferenceStore.animateHighlight(baseContext, targetView, prior_color, newColor, 300, 0);
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            } else {
                preferenceStore.animateHighlight(baseContext, targetView, newColor, prior_color, 300, 0);
            }
        } else if (view.getId() == R.id.marineblue) {        //set color 5
            newColor = preferenceStore.getColorByName(baseContext, "ydansPerce");
            if (database.setMark(verse, preferenceStore.colorKey("ydansPerce"))) {
                preferenceStore.animateHighlight(baseContext, targetView, prior_color, newColor, 300, 0);
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            } else {
                preferenceStore.animateHighlight(baseContext, targetView, newColor, prior_color, 300, 0);
            }
        } else if (view.getId() == R.id.yellow) {      //set color 6
            newColor = preferenceStore.getColorByName(baseContext, "ndetressSeteig");
            if (database.setMark(verse, preferenceStore.colorKey("ndetressSeteig"))) {
                preferenceStore.animateHighlight(baseContext, targetView, prior_color, newColor, 300, 0);
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            } else {
                preferenceStore.animateHighlight(baseContext, targetView, newColor, prior_color, 300, 0);
            }
        } else if (view.getId() == R.id.orange) {      //set color 7
            newColor = preferenceStore.getColorByName(baseContext, "kvetemenGuerres");
            if (database.setMark(verse, preferenceStore.colorKey("kvetemenGuerres"))) {
                preferenceStore.animateHighlight(baseContext, targetView, prior_color, newColor, 300, 0);
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            } else {
                preferenceStore.animateHighlight(baseContext, targetView, newColor, prior_color, 300, 0);
            }
        } else if (view.getId() == R.id.violet) {      //set color 8
            newColor = preferenceStore.getColorByName(baseContext, "iprochAvvien");
            if (database.setMark(verse, preferenceStore.colorKey("iprochAvvien"))) {
                preferenceStore.animateHighlight(baseContext, targetView, prior_color, newColor, 300, 0);
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            } else {
                preferenceStore.animateHighlight(baseContext, targetView, newColor, prior_color, 300, 0);
            }
        } else if (view.getId() == R.id.green) {        //set color 9
            newColor = preferenceStore.getColorByName(baseContext, "dmilleDouvra");
            if (database.setMark(verse, preferenceStore.colorKey("dmilleDouvra"))) {
                preferenceStore.animateHighlight(baseContext, targetView, prior_color, newColor, 300, 0);
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            } else {
                preferenceStore.animateHighlight(baseContext, targetView, newColor, prior_color, 300, 0);
            }
        } else if (view.getId() == R.id.brown) {      //set color 10
            newColor = preferenceStore.getColorByName(baseContext, "fseraienWtnkg");
            if (database.setMark(verse, preferenceStore.colorKey("fseraienWtnkg"))) {
                preferenceStore.animateHighlight(baseContext, targetView, prior_color, newColor, 300, 0);
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            } else {
                preferenceStore.animateHighlight(baseContext, targetView, newColor, prior_color, 300, 0);
            }
        } else if (view.getId() == R.id.jwumxpHethien) {        // Bookmark topic
            // The bookmark button toggles the favourite, and the result chooses which of the two
            // toasts is shown, as in the context menu.
            if (analytics != null)
                analytics.logEvent(baseContext, "Chapter", "Bottom menu", "Favorites");
            if (database.toggleFavorite(verse)) {
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.yabattPress)), "SHORT", 1);
            } else
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.caccorTemoign)), "SHORT", 1);
        } else if (view.getId() == R.id.tdartaChron) {       //notes
            if (analytics != null) analytics.logEvent(baseContext, "Chapter", "Bottom menu", "Notes");
            // The saved verse id is parsed as an int. Setting notesChanged makes onDestroy release
            // NoteManager.
            NoteManager.instance.addNote(baseContext, Integer.parseInt(verse), 2);
            notesChanged = true;
        } else if (view.getId() == R.id.lmelanOuver) {        //clipboard
            if (analytics != null) analytics.logEvent(baseContext, "Chapter", "Menu", "Copy");
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                clipboardManager.setPrimaryClip(ClipData.newPlainText(getResources().getText(R.string.app_name), verseText));
                preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.himpunQvziu)), "SHORT", 0);
            }
        } else if (view.getId() == R.id.jjokmeamLinten) {        //share
            if (analytics != null) analytics.logEvent(baseContext, "Chapter", "Menu", "Share");
            final Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.cinteretConve));
            shareIntent.putExtra(Intent.EXTRA_TEXT, verseShareTxt);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.nlibremeDisci)));
        } else if (view.getId() == R.id.vtendreLibatio) {            // Verse image
            if (analytics != null) analytics.logEvent(baseContext, "Chapter", "Menu", "Share as img");
            // The image share uses the saved chapter and verse values and the book's chapter
            // count.
            preferenceStore.shareVerseImage(baseContext, "Verse", database.getChapterCount(libro), verseText, bName, chapter, capitulo, libro, preferenceStore.getShareStyle(baseContext));

        }
        view.setSelected(true);
        // Runs for every button, including actions that change nothing in the list.
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
    }

    /**
     * Handler with a weak reference to the activity. Being static, it holds no hidden reference to
     * the outer activity. It is created with the activity on the thread that builds it, and it
     * only runs the posted toast runnable.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<RemplJathni> activityRef;

        public ActivityHandler(RemplJathni activity) {
            activityRef = new WeakReference<>(activity);
        }
    }
}
