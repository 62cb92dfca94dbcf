/*
 * Lists the stored favourite verses under a header, fed by a cursor loader on the favourites URI,
 * and lets the user open, highlight, favourite, annotate, copy or share each verse. onCreate
 * builds the list, a loading overlay and an anonymous adapter whose getView colours each row from
 * the cursor's "mark" column and wires its open and share buttons; onLoadFinished swaps each fresh
 * cursor in and hides the overlay. Row actions go through the context menu in
 * onContextItemSelected, and marking an unmarked verse opens a bottom sheet whose buttons land in
 * ydiscernDadar. showSaveSheet writes the chosen verse to SharedPreferences keys that
 * ydiscernDadar reads back, so the sheet must be shown before its handler runs. Changes restart
 * loader 112 so the list is queried and drawn again.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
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

import adapters.FavoritesAdapter;
import notes.NoteManager;

/**
 * The activity is its own loader callback, so the loader with id 112 reports back into
 * onCreateLoader, onLoadFinished and onLoaderReset of this instance.
 */
public class ArpacscNobserv extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set by showSaveSheet; onPause, onDestroy and the sheet click handler each dismiss and cancel
     * it, then set the field to null.
     */
    private BottomSheetDialog bottomSheet;
    private FavoritesAdapter adapter;
    /**
     * Last cursor taken from the adapter in getView or onContextItemSelected; onDestroy closes it
     * after detaching the adapter's cursor.
     */
    private Cursor cursor;
    /**
     * Cursor columns the adapter binds, in the same order, to the three views of toViewIds: texto
     * to the first, numero to the second, capitulo to the third. getView reads these views back as
     * verse text, verse number and chapter.
     */
    String[] fromColumns = {
            "texto",
            "numero",
            "capitulo"};
    int[] toViewIds = {
            R.id.lsenivDabner,
            R.id.jlennemiCampees,
            R.id.oappartiAppelle};
    /**
     * Points to this activity; used as the LoaderManager owner and to check isFinishing before the
     * sheet is shown.
     */
    private AppCompatActivity hostActivity;
    private ViewGroup contentView;
    /**
     * Becomes true once a note is started through NoteManager, from the context menu or the sheet;
     * onDestroy then calls NoteManager.instance.release.
     */
    private boolean noteAdded;
    /**
     * Holder of the most recently drawn row; every getView call overwrites it and onDestroy clears
     * it.
     */
    private FavoritesAdapter.NoteHolder holder;
    private RelativeLayout loadingLayout;
    /**
     * Background of unmarked rows. onCreateContextMenu compares a row's background with it to pick
     * the mark title, and ydiscernDadar uses it as the default prior colour.
     */
    private int highlightColor;
    private TextView titleView;
    /**
     * Stored font-size step, turned into a scale factor in onResume.
     */
    private int fontSize;
    private ListView favoritesList;
    /**
     * List position from the "Ver" extra; 0, which is also what getInt returns when the extra is
     * absent, means no initial scroll.
     */
    private int initialPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorsqua_habitan);
        PassaitSenvo.bootCount = 0;

        hostActivity = this;

        preferenceStore.applyWindowStyle(baseContext, getWindow());

        // ActionBar
        ActionBar ab = getSupportActionBar();
        // The title is shown through a custom action bar view; titleView, found inside that
        // inflated layout, receives the screen title below.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            LayoutInflater inflator = LayoutInflater.from(this);
            View v = inflator.inflate(R.layout.ordonne_enfan, null);
            titleView = v.findViewById(R.id.tmillierSchaph);
            ab.setCustomView(v);
            ab.setDisplayShowCustomEnabled(true);
        }

        // The screen view is reported only when the analytics helper exists.
        if(analytics != null)
        analytics.trackScreen(this, "Favorites");

        titleView.setText(getResources().getString(R.string.cplainEpouv));

        // The default size comes from a string resource parsed with Integer.parseInt, so that
        // resource must hold a plain integer or a NumberFormatException is thrown.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(baseContext.getString(R.string.eeprouvDisan)));
        // Stored in a static field; getView passes it to formatVerseText for every verse it draws.
        PassaitSenvo.processName = prefs.getString("qtaqbfHaterai", "DEFAULT");

        // Loader id 112 is the one loader of this screen; the later refreshes call restartLoader
        // with the same id, and forceLoad asks it to run its query now.
        LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();

        highlightColor = getResources().getColor(R.color.ifilsCeintur);

        // Root content view: the loading overlay is added to it and the toasts are shown against
        // it.
        contentView = findViewById(android.R.id.content);

        // Position / Ver
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            initialPosition = extras.getInt("Ver");
        }

        favoritesList = findViewById(R.id.bleursDetre);
        // Single choice mode lets one row at a time hold the list's checked state.
        favoritesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Full-screen overlay in the highlight colour holding a large indeterminate spinner
        // centred in a 100 by 100 box; it covers the content until onLoadFinished hides it.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.ifilsCeintur));
        ProgressBar progressCircle = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressCircle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressCircle.setIndeterminate(true);

        // The same spinner is also the list's empty view, shown while the adapter has no rows.
        favoritesList.setEmptyView(progressCircle);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(100,100);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressCircle, p);

        contentView.addView(loadingLayout);

        // TextView header
        TextView headerText = new TextView(this);
        headerText.setText(getResources().getString(R.string.cplainEpouv));
        headerText.setTextSize(34.0f);
        headerText.setTextColor(getResources().getColor(R.color.bpkdtuVbyrm));
        headerText.setPadding(preferenceStore.dpToPx(baseContext, 15.0f), preferenceStore.dpToPx(baseContext, 15.0f), 0, preferenceStore.dpToPx(baseContext, 15.0f));
        headerText.setGravity(Gravity.START);
        // A TextView created in code has no layout params yet, so the else branch supplies
        // AbsListView params, the type a ListView header needs.
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerText.getLayoutParams();
        if (lp != null) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        headerText.setLayoutParams(lp);

        // Added as a non-selectable header, so it holds list position 0 and each verse row sits
        // one position after its cursor row; onContextItemSelected subtracts 1 for this.
        favoritesList.addHeaderView(headerText, null, false);

        // The adapter starts with a null cursor and gets one in onLoadFinished; getView is
        // overridden to restyle each bound row and attach its click handlers.
        adapter = new FavoritesAdapter(this, R.layout.libera_rmscy, null, fromColumns, toViewIds, 0, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Kept in the shared field so onDestroy can close it.
                cursor = this.getCursor();

                // super.getView binds fromColumns into the holder's views, so the texts read below
                // are the raw column values for this row, read before the chapter label gets its
                // ":" later in this method.
                View row = super.getView(position, convertView, parent);

                // Holder
                holder = (FavoritesAdapter.NoteHolder) row.getTag();
                TextView texto = holder.textView;
                TextView numero = holder.numberView;
                TextView capitulo = holder.chapterView;
                TextView libro = holder.bookView;
                TextView marklabel = holder.footnoteView;
                TextView note = holder.note;
                ImageView contextMenuBtn = holder.menuButton;
                ImageView shareBtn = holder.shareButton;

                // Chapter and verse must be integer strings, since Integer.parseInt below throws
                // on anything else.
                final String chapter = capitulo.getText().toString();
                final String verse = numero.getText().toString();
                final String message = texto.getText().toString();
                // The formatted verse, treated as HTML, is used both for the row text and for the
                // share quote.
                final String verseText = preferenceStore.formatVerseText(message, PassaitSenvo.processName);

                // "mark" and "libro" come straight from the cursor, which relies on super.getView
                // having moved it to this row.
                String markValue = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                int chap = Integer.parseInt(chapter);
                int ver = Integer.parseInt(verse);
                int book = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                // The raw book value from the cursor goes through getBookIndex for the note and
                // footnote lookups, while getBookName gives the displayed title; the row click
                // keeps the raw value.
                int number = database.getBookIndex(book);
                final String libro_name = database.getBookName(book);

                texto.setText(Html.fromHtml(verseText));
                libro.setText(libro_name);
                // Chapter 3 is shown as "3:"; onContextItemSelected strips the ":" again before
                // parsing it.
                capitulo.setText(String.format("%s:", chapter));

                // A mark of "0" means the verse is not highlighted; any other value is passed to
                // colorName to choose the row colour, so a mark of 2 colours the row with the
                // colour colorName(2) names.
                int markAtPosition = Integer.parseInt(markValue);
                if (!markValue.equals("0")) {
                    row.setBackgroundColor(preferenceStore.getColorByName(baseContext, preferenceStore.colorName(markAtPosition)));
                    // When the "modType" preference is 2, marked rows get alternate tints on their
                    // buttons and labels; other values, 1 by default, leave those tints unchanged.
                    int colormode = prefs.getInt("modType", 1);
                    if (colormode == 2) {
                        shareBtn.setColorFilter(baseContext.getResources().getColor(R.color.lailleurDirigea));
                        contextMenuBtn.setColorFilter(baseContext.getResources().getColor(R.color.nviendraLexamin));
                        capitulo.setTextColor(baseContext.getResources().getColor(R.color.nviendraLexamin));
                        numero.setTextColor(baseContext.getResources().getColor(R.color.nviendraLexamin));
                        libro.setTextColor(baseContext.getResources().getColor(R.color.nviendraLexamin));
                    }
                } else {
                    // Unmarked rows get highlightColor and a fixed set of tints;
                    // onCreateContextMenu later spots unmarked rows by this exact colour.
                    row.setBackgroundColor(highlightColor);
                    shareBtn.setColorFilter(baseContext.getResources().getColor(R.color.ndevaiVeuil));
                    contextMenuBtn.setColorFilter(baseContext.getResources().getColor(R.color.bpkdtuVbyrm));
                    capitulo.setTextColor(baseContext.getResources().getColor(R.color.lailleurDirigea));
                    numero.setTextColor(baseContext.getResources().getColor(R.color.lailleurDirigea));
                    libro.setTextColor(baseContext.getResources().getColor(R.color.lailleurDirigea));
                }

                // Mark label
                String mark;
                // A string resource equal to "1" turns footnotes on. When the database has none
                // for this verse, or the switch is off, the label is hidden and emptied, so
                // onCreateContextMenu sees "" and hides its copy entry.
                if (getResources().getString(R.string.ysuivaiSejou).equals("1")) {
                    mark = database.getHtmlNote(number, chap, ver);
                    if (mark != null) {
                        marklabel.setVisibility(View.VISIBLE);
                        marklabel.setText(Html.fromHtml(mark));
                    } else {
                        marklabel.setVisibility(View.GONE);
                        marklabel.setText("");
                    }
                } else {
                    marklabel.setVisibility(View.GONE);
                    marklabel.setText("");
                }

                // Note text
                if (getResources().getString(R.string.xjwgzSalair).equals("1")) {
                    String noteText = database.getVerseNote(number, chap, ver);
                    if (noteText != null) {
                        note.setVisibility(View.VISIBLE);
                        String[] noteArr = noteText.split("\\|");
                        note.setText(noteArr[0]);
                    } else {
                        note.setVisibility(View.GONE);
                        note.setText("");
                    }
                } else {
                    note.setVisibility(View.GONE);
                }

                // Click listeners
                final int finalBook = book;
                final int finalChap = chap;
                final int finalVer = ver;
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        preferenceStore.openVerse(baseContext, libro_name, finalChap, finalBook, finalVer, database.getChapterCount(finalBook), 0, "Fav");
                    }
                });

                contextMenuBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The per-row menu button opens a context menu from this button instead of
                        // needing a long press.
                        openContextMenu(view);
                    }
                });

                shareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Shares the formatted verse in the Facebook share dialog, as a quote
                        // attached to the app's store listing link, whose referrer parameters
                        // carry the package name.
                        String shareText = preferenceStore.buildShareText(baseContext, "FB", libro_name, chapter, verse, verseText);
                        analytics.logEvent(baseContext, "Verse", "Menu", "Facebook");

                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(shareText)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();

                        ShareDialog sdh = new ShareDialog(ArpacscNobserv.this);
                        sdh.show(content);
                    }
                });
                return row;
            }
        };

        // Registering the list makes long presses build their menu in onCreateContextMenu.
        registerForContextMenu(favoritesList);
        favoritesList.setAdapter(adapter);

        // Restarts the loader so the rows are rebuilt from a fresh query.
        favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, ArpacscNobserv.this);
            }
        });

        // The scroll is posted to the list's message queue so it runs after this setup has
        // finished; the position counts the header as 0.
        if (initialPosition != 0) {
            favoritesList.post(new Runnable() {
                @Override
                public void run() {
                    int actualPosition = initialPosition;
                    favoritesList.setSelection(actualPosition);
                }
            });
        }
    }

    /**
     * Builds the long-press menu for one row, hiding entries according to resource switches and to
     * the texts the row's holder currently shows. A copy-note item with id 7777 is added when a
     * real note is displayed, and the favourite and mark titles follow the verse's current state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.patria_submerg, menu);

        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem mark = menu.findItem(R.id.mark);
        MenuItem whatsapp = menu.findItem(R.id.whats);
        MenuItem note = menu.findItem(R.id.note);
        MenuItem copycom = menu.findItem(R.id.copycom);
        MenuItem listen = menu.findItem(R.id.listen);
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

        // The target view must be the row layout, a LinearLayout whose tag is the NoteHolder set
        // by the adapter.
        LinearLayout l = (LinearLayout) info.targetView;

        FavoritesAdapter.NoteHolder holder = (FavoritesAdapter.NoteHolder) l.getTag();

        TextView marklabel = holder.footnoteView;
        TextView notetxt = holder.note;
        // The adapter's id for the row is the key handed to isFavorite, toggleFavorite, setMark
        // and NoteManager.
        String id = String.valueOf(info.id);

        String marktxt = String.valueOf(marklabel.getText());
        String noteText = String.valueOf(notetxt.getText());

        // The listen entry is always hidden on this screen.
        listen.setVisible(false);
        if (getResources().getString(R.string.ysuivaiSejou).equals("0"))
            copycom.setVisible(false);
        // The footnote copy entry is also hidden when the label is empty or shows the same text as
        // the resource used for the copy toast.
        if (marktxt.equals("") || marktxt.contentEquals(baseContext.getResources().getText(R.string.himpunQvziu)))
            copycom.setVisible(false);
        if (getResources().getString(R.string.xjwgzSalair).equals("0"))
            note.setVisible(false);
        else {
            // A note counts as present when its text is neither empty nor the placeholder
            // resource; then the note entry is retitled and item 7777, handled in
            // onContextItemSelected, copies that text.
            if (!noteText.equals("") && !noteText.contentEquals(baseContext.getResources().getText(R.string.rinfideArides)))
            {
                note.setTitle(getResources().getText(R.string.afasseHairen));
                menu.add(0, 7777, 9, baseContext.getResources().getText(R.string.cnabandoSauves));
            }
        }
        if (preferenceStore.isWhatsappInstalled(baseContext)) {
            whatsapp.setVisible(true);
        } else {
            whatsapp.setVisible(false);
        }

        // Alternate wording is used when the verse is already a favourite, and for the mark entry
        // when the row background differs from highlightColor, meaning the verse is marked.
        if (database.isFavorite(id))
            fav.setTitle(getResources().getText(R.string.vlecoutIndus));
        // The cast relies on the row background being a ColorDrawable, which getView's
        // setBackgroundColor provides.
        if (((ColorDrawable) l.getBackground()).getColor() == highlightColor) {
            mark.setTitle(getResources().getText(R.string.mcalmeLades));
        } else {
            mark.setTitle(getResources().getText(R.string.bbrebisVilles));
        }
    }

    /**
     * Runs the chosen action for one row. Verse texts are read back from the row's holder, while
     * book and mark come from the cursor row that matches it; the share variants all use the same
     * book, chapter, verse and text.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        cursor = adapter.getCursor();
        // Subtracting 1 skips the header: a long press on the first verse gives position 1 and
        // cursor row 0.
        cursor.moveToPosition(position-1);

        if (cursor.getCount() != 0
                && cursor != null) {
            LinearLayout l = (LinearLayout) info.targetView;

            FavoritesAdapter.NoteHolder holder = (FavoritesAdapter.NoteHolder) l.getTag();

            TextView numbertext = holder.numberView;
            TextView messagetext = holder.textView;
            TextView marklabel = holder.footnoteView;
            TextView notetxt = holder.note;
            TextView ttlchptr = holder.chapterView;
            TextView titlelibro = holder.bookView;

            String id = String.valueOf(info.id);
            String verseNum = String.valueOf(numbertext.getText());
            // Strips the ":" that getView appended, so "3:" becomes "3" and can be parsed later.
            String chapterNum = String.valueOf(ttlchptr.getText()).replace(":", "");
            String message = String.valueOf(messagetext.getText());
            String libroTitle = String.valueOf(titlelibro.getText());
            String marktxt = String.valueOf(marklabel.getText());
            String noteText = String.valueOf(notetxt.getText());
            // Three share texts, for Facebook, generic sharing and WhatsApp, are built before the
            // branch is chosen, though each branch uses at most one.
            String fbShareString = preferenceStore.buildShareText(baseContext, "FB", libroTitle, chapterNum, verseNum, message);
            String messageShare = preferenceStore.buildShareText(baseContext, "Other", libroTitle, chapterNum, verseNum, message);
            String whatsAppShareString = preferenceStore.buildShareText(baseContext, "WA", libroTitle, chapterNum, verseNum, message);

            final int itemId = item.getItemId();
            if (itemId == R.id.fav) {
                // toggleFavorite's result chooses between the two toasts, and the restart then
                // queries again so the list reflects the change.
                if (database.toggleFavorite(id)) {
                    preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.yabattPress)), "SHORT", 1);
                } else {
                    preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.caccorTemoign)), "SHORT", 1);
                }
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, this);
                return true;
            } else if (itemId == R.id.copy) {
                ClipboardManager cmg = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmg != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), messageShare);
                    cmg.setPrimaryClip(clip);
                    preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.himpunQvziu)), "SHORT", 0);
                }
                return true;
            } else if (itemId == R.id.mark) {
                // The row's current background becomes the prior colour handed to the sheet, or
                // the start colour of the clearing animation.
                int colorT = ((ColorDrawable) l.getBackground()).getColor();
                String verseColor = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                String bookindex = cursor.getString(cursor.getColumnIndexOrThrow("libro"));
                int bookId = Integer.parseInt(bookindex);

                // An unmarked verse opens the colour sheet; a marked one is reset to 0 at once and
                // animated back to highlightColor over 300.
                if (verseColor.equals("0")) {
                    showSaveSheet(id, position, colorT, verseNum, message, libroTitle, Integer.parseInt(chapterNum), bookId);
                } else {
                    database.setMark(id, 0);
                    preferenceStore.animateHighlight(baseContext, l, colorT, highlightColor, 300, 0);
                    preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.zinjustSamarie)), "SHORT", 3);
                }
                LoaderManager.getInstance(hostActivity).restartLoader(112, null, this);

                return true;
            } else if (itemId == R.id.note) {
                // Setting noteAdded makes onDestroy call NoteManager.release.
                NoteManager.instance.addNote(baseContext, Integer.parseInt(id), 1);
                noteAdded = true;
                return true;
            } else if (itemId == 7777) {
                ClipboardManager cmg1 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmg1 != null) {
                    ClipData clip1 = ClipData.newPlainText(getResources().getText(R.string.app_name), noteText);
                    cmg1.setPrimaryClip(clip1);
                    preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.himpunQvziu)), "SHORT", 0);
                }
                return true;

            } else if (itemId == R.id.copycom) {
                // An empty footnote copies nothing, yet the item still counts as handled.
                if (!marktxt.equals("")) {
                    ClipboardManager cmg2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cmg2 != null) {
                        ClipData clip2 = ClipData.newPlainText(getResources().getText(R.string.app_name), marktxt);
                        cmg2.setPrimaryClip(clip2);
                        preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.himpunQvziu)), "SHORT", 0);
                    }
                }
                return true;

            } else if (itemId == R.id.share_as_img) {
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Menu", "Share with img");
                String bookindexes = cursor.getString(cursor.getColumnIndexOrThrow("libro"));
                int bookId = Integer.parseInt(bookindexes);
                // Image sharing gets the book's chapter count and the share style currently chosen
                // in preferenceStore.
                preferenceStore.shareVerseImage(baseContext, "Verse", database.getChapterCount(bookId), message, libroTitle, verseNum, Integer.parseInt(chapterNum), bookId, preferenceStore.getShareStyle(baseContext));
                return true;
            } else if (itemId == R.id.whats) {
                // WhatsApp is targeted by its package name; if no activity accepts the intent, the
                // ActivityNotFoundException is swallowed and nothing happens.
                if (preferenceStore.isWhatsappInstalled(baseContext)) {
                    try {
                        if (analytics != null)
                            analytics.logEvent(baseContext, "Chapter", "Menu", "Whatsapp");

                        Intent wa = new Intent();
                        wa.setAction(Intent.ACTION_SEND);
                        wa.setPackage("com.whatsapp");
                        wa.putExtra(Intent.EXTRA_TEXT, whatsAppShareString);
                        wa.setType("text/plain");
                        startActivity(wa);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            } else if (itemId == R.id.face) {
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Menu", "Facebook");
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(fbShareString)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                        .build();
                ShareDialog sdh = new ShareDialog(this);
                sdh.show(content);
                return true;
            } else if (itemId == R.id.share) {
                // Generic sharing goes through a chooser with a fixed subject resource.
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.cinteretConve));
                i.putExtra(Intent.EXTRA_TEXT, messageShare);
                i.setType("text/plain");
                startActivity(Intent.createChooser(i, getResources().getString(R.string.nlibremeDisci)));
                return true;
            }
        }
        // Item ids not handled above, and a cursor with no rows, fall through to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers are turned on; the store and video entries show only when the feature
        // keys "str" and "vid" are enabled, and the favourites entry is always hidden.
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.seche_attrou, menu);
        MenuItem fav = menu.findItem(R.id.menu_fav);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);

        if (!preferenceStore.isFeatureEnabled(baseContext, "str")) {
            store.setVisible(false);
        }

        if (!preferenceStore.isFeatureEnabled(baseContext, "vid")) {
            video.setVisible(false);
        }

        fav.setVisible(false);
        return true;
    }

    /**
     * The adapter drops its cursor before the saved cursor field is closed, then the list lets go
     * of the adapter; NoteManager is released only if this screen started a note, and any open
     * sheet is closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.swapCursor(null);
        }
        if (cursor != null) {
            cursor.close();
        }

        if (favoritesList != null) {
            favoritesList.setAdapter(null);
        }

        if (holder != null) {
            holder = null;
        }

        if (noteAdded) {
            NoteManager.instance.release();
        }

        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * Each entry logs a "Fav menu" click when analytics is present, then opens its screen or link;
     * the handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_home) {
            if (analytics != null)
                analytics.logEvent(baseContext, "Fav menu", "Click", "Home");
            startActivity(new Intent(this, DivisCommett.class));
            return true;
        } else if (itemId == R.id.menu_settings) {
            if (analytics != null)
                analytics.logEvent(baseContext, "Fav menu", "Click", "Settings");
            startActivity(new Intent(this, TumultObscur.class));
            return true;
        } else if (itemId == R.id.menu_notes) {
            if (analytics != null)
                analytics.logEvent(baseContext, "Fav menu", "Click", "Notes");
            startActivity(new Intent(this, RemplJathni.class));
            return true;
        } else if (itemId == R.id.menu_high) {
            if (analytics != null)
                analytics.logEvent(baseContext, "Fav menu", "Click", "Marked");
            startActivity(new Intent(this, MechantDispers.class));
            return true;
        } else if (itemId == R.id.menu_feedback) {
            if (analytics != null)
                analytics.logEvent(baseContext, "Fav menu", "Click", "Feedback");
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.qsolenniGardera)});
            email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.pdormaSavance) + ": " + getPackageName());
            email.setType("message/rfc822");
            startActivity(Intent.createChooser(email, getResources().getString(R.string.ntbsfrMjdhq)));
            return true;
        } else if (itemId == R.id.menu_store) {
            if (analytics != null)
                analytics.logEvent(baseContext, "Fav menu", "Click", "Store");

            preferenceStore.openLink(baseContext, "str");
            return true;

        } else if (itemId == R.id.menu_video) {
            if (analytics != null)
                analytics.logEvent(baseContext, "Fav menu", "Click", "Video");

            preferenceStore.openLink(baseContext, "vid");
            return true;

        } else if (itemId == R.id.menu_ads) {
            if (analytics != null)
                analytics.logEvent(baseContext, "Fav menu", "Click", "Remove ads");

            // The ads entry goes no further when either of two configuration strings is empty.
            if (baseContext.getResources().getString(R.string.grecutUrcp).equals("") || baseContext.getResources().getString(R.string.rseduisLodebar).equals("")) {
                return true;
            }
            startActivity(new Intent(this, FavorabPharao.class));
            return true;
        } else if (itemId == android.R.id.home) {
            // The up arrow acts like back, and because this branch has no return it also reaches
            // super.onOptionsItemSelected.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The scale is built as text: fontSize 5 gives "1.5f", which parses to 1.5, and fontSize
        // 12 gives "1.12f", which parses to 1.12.
        String fontSizeString = "1." + fontSize + "f";
        Configuration overrideConfiguration = getResources().getConfiguration();
        float fontSizeValue = Float.parseFloat(fontSizeString);
        preferenceStore.applyFontScale(this, overrideConfiguration, fontSizeValue);

        // Each resume empties the "ExtraData" preference.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The sheet is closed on pause so it cannot outlast the visible activity; the verse it was
        // opened for stays in the preferences.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * Saves the chosen verse's id, list position, prior colour, chapter, book, number, text and
     * book title to preferences, where ydiscernDadar reads them when a sheet button is tapped,
     * then shows the colour sheet. runOnUiThread lets it be called from any thread.
     */
    public void showSaveSheet(final String verseColorId, final int position, final int priorColor, final String number, final String message, final String bookTitle, final int i, final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", verseColorId);
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", priorColor);
                editor.putInt("ver_capitulo", i);
                editor.putInt("ver_id_libro", id);
                editor.putString("jlennemiCampeesber", number);
                editor.putString("ver_text", message);
                editor.putString("ver_nombre_libro", bookTitle);
                // apply updates the in-memory preferences at once, so the handler's reads see
                // these values even before the disk write has finished.
                editor.apply();

                // Initializing the view
                View bottom_menu_root;
                // The sheet uses one layout on Lollipop (API 21) and newer, and another below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    bottom_menu_root = getLayoutInflater().inflate(R.layout.qvnxh_parfums, null);
                else
                    bottom_menu_root = getLayoutInflater().inflate(R.layout.discho_lemer, null);

                bottomSheet = new BottomSheetDialog(ArpacscNobserv.this);
                bottomSheet.setContentView(bottom_menu_root);
                // The sheet is shown only while the activity is not finishing, since a dialog
                // needs a live window.
                if (hostActivity != null && !hostActivity.isFinishing())
                    bottomSheet.show();
            }
        });
    }

    /**
     * Every loader id gets the same query: all columns of the favourites URI, with no selection or
     * sort order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = NourricTraits.getInstance().favoritesUri;

        return new CursorLoader(baseContext,
                uri,
                null,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The overlay is hidden on every finished load, even when the data is null or closed.
        loadingLayout.setVisibility(View.INVISIBLE);

        if (data != null && !data.isClosed()) {
            adapter.swapCursor(data);
            // An empty result shows a long toast, and the list falls back to its empty view.
            if (data.getCount() == 0) {
                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.ojochaSagef)), "LONG", 0);
            }
        }
    }

    /**
     * swapCursor returns the adapter's previous cursor, which is closed here once the adapter no
     * longer holds it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            Cursor c = adapter.swapCursor(null);
            if (c != null) {
                c.close();
            }
        }
    }

    // Click handler of the bottom sheet buttons, bound from the layout
    public void ydiscernDadar(View v) {
        // The sheet is closed first, so each sheet handles a single tap.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // Reads the verse saved by showSaveSheet; if that never ran, the defaults apply: id "1",
        // position 0, prior colour highlightColor, chapter and book 0.
        String verColorId = prefs.getString("ver_id_color", "1");
        String number = prefs.getString("jlennemiCampeesber", "1");
        String message = prefs.getString("ver_text", "");
        String bookTitle = prefs.getString("ver_nombre_libro", "");
        int position = prefs.getInt("ver_position_color", 0);
        int priorColor = prefs.getInt("ver_prior_color", highlightColor);
        int capitulo = prefs.getInt("ver_capitulo", 0);
        int id_libro = prefs.getInt("ver_id_libro", 0);

        // The row view is looked up by the saved list position, which counts the header.
        View view = preferenceStore.getListChildView(position, favoritesList);
        int selectedColor;
        String shareMsgOthr = preferenceStore.buildShareText(baseContext, "Other", bookTitle, String.valueOf(capitulo), number, message);
        int id = v.getId();
        // The colour buttons share one pattern: setMark stores the chosen colour key, and when it
        // returns true the row animates from the prior colour to the new one and a toast follows;
        // when it returns false the row animates from the new colour back to the prior one. Only
        // the colour name changes between branches.
        if (id == R.id.gray) {
            if (!database.setMark(verColorId, preferenceStore.colorKey("nanneauxMomen"))) {
                selectedColor = preferenceStore.getColorByName(baseContext, "nanneauxMomen");
                preferenceStore.animateHighlight(baseContext, view, selectedColor, priorColor, 300, 0);
            } else {
                selectedColor = preferenceStore.getColorByName(baseContext, "nanneauxMomen");
                preferenceStore.animateHighlight(baseContext, view, priorColor, selectedColor, 300, 0);
                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            }
        } else if (id == R.id.blue) {
            if (!database.setMark(verColorId, preferenceStore.colorKey("bappuiXdpy"))) {
                selectedColor = preferenceStore.getColorByName(baseContext, "bappuiXdpy");
                preferenceStore.animateHighlight(baseContext, view, selectedColor, priorColor, 300, 0);
            } else {
                selectedColor = preferenceStore.getColorByName(baseContext, "bappuiXdpy");
                preferenceStore.animateHighlight(baseContext, view, priorColor, selectedColor, 300, 0);
                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            }
        } else if (id == R.id.pink) {
            if (!database.setMark(verColorId, preferenceStore.colorKey("wressusBethle"))) {
                selectedColor = preferenceStore.getColorByName(baseContext, "wressusBethle");
                preferenceStore.animateHighlight(baseContext, view, selectedColor, priorColor, 300, 0);
            } else {
                selectedColor = preferenceStore.getColorByName(baseContext, "wressusBethle");
                preferenceStore.animateHighlight(baseContext, view, priorColor, selectedColor, 300, 0);
                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            }
        } else if (id == R.id.skyblue) {
            if (!database.setMark(verColorId, preferenceStore.colorKey("bobtiennVoiti"))) {
                selectedColor = preferenceStore.getColorByName(baseContext, "bobtiennVoiti");
                preferenceStore.animateHighlight(baseContext, view, selectedColor, priorColor, 300, 0);
            } else {
                selectedColor = preferenceStore.getColorByName(baseContext, "bobtiennVoiti");
                preferenceStore.animateHighlight(baseContext, view, priorColor, selectedColor, 300, 0);
                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            }
        } else if (id == R.id.marineblue) {
            if (!database.setMark(verColorId, preferenceStore.colorKey("ydansPerce"))) {
                selectedColor = preferenceStore.getColorByName(baseContext, "ydansPerce");
                preferenceStore.animateHighlight(baseContext, view, selectedColor, priorColor, 300, 0);
            } else {
                selectedColor = preferenceStore.getColorByName(baseContext, "ydansPerce");
                preferenceStore.animateHighlight(baseContext, view, priorColor, selectedColor, 300, 0);
                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            }
        } else if (id == R.id.yellow) {
            if (!database.setMark(verColorId, preferenceStore.colorKey("ndetressSeteig"))) {
                selectedColor = preferenceStore.getColorByName(baseContext, "ndetressSeteig");
                preferenceStore.animateHighlight(baseContext, view, selectedColor, priorColor, 300, 0);
            } else {
                selectedColor = preferenceStore.getColorByName(baseContext, "ndetressSeteig");
                preferenceStore.animateHighlight(baseContext, view, priorColor, selectedColor, 300, 0);
                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            }
        } else if (id == R.id.orange) {
            if (!database.setMark(verColorId, preferenceStore.colorKey("kvetemenGuerres"))) {
                selectedColor = preferenceStore.getColorByName(baseContext, "kvetemenGuerres");
                preferenceStore.animateHighlight(baseContext, view, selectedColor, priorColor, 300, 0);
            } else {
                selectedColor = preferenceStore.getColorByName(baseContext, "kvetemenGuerres");
                preferenceStore.animateHighlight(baseContext, view, priorColor, selectedColor, 300, 0);
                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            }
        } else if (id == R.id.violet) {
            if (!database.setMark(verColorId, preferenceStore.colorKey("iprochAvvien"))) {
                selectedColor = preferenceStore.getColorByName(baseContext, "iprochAvvien");
                preferenceStore.animateHighlight(baseContext, view, selectedColor, priorColor, 300, 0);
            } else {
                selectedColor = preferenceStore.getColorByName(baseContext, "iprochAvvien");
                preferenceStore.animateHighlight(baseContext, view, priorColor, selectedColor, 300, 0);
                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            }
        } else if (id == R.id.green) {
            if (!database.setMark(verColorId, preferenceStore.colorKey("dmilleDouvra"))) {
                selectedColor = preferenceStore.getColorByName(baseContext, "dmilleDouvra");
                preferenceStore.animateHighlight(baseContext, view, selectedColor, priorColor, 300, 0);
            } else {
                selectedColor = preferenceStore.getColorByName(baseContext, "dmilleDouvra");
                preferenceStore.animateHighlight(baseContext, view, priorColor, selectedColor, 300, 0);
                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            }
        } else if (id == R.id.brown) {
            if (!database.setMark(verColorId, preferenceStore.colorKey("fseraienWtnkg"))) {
                selectedColor = preferenceStore.getColorByName(baseContext, "fseraienWtnkg");
                preferenceStore.animateHighlight(baseContext, view, selectedColor, priorColor, 300, 0);
            } else {
                selectedColor = preferenceStore.getColorByName(baseContext, "fseraienWtnkg");
                preferenceStore.animateHighlight(baseContext, view, priorColor, selectedColor, 300, 0);
                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
            }
        } else if (id == R.id.jwumxpHethien) {
            if (analytics != null)
                analytics.logEvent(baseContext, "Chapter", "Bottom menu", "Favorites");

            if (database.toggleFavorite(verColorId)) {
                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.yabattPress)), "SHORT", 1);
            } else {
                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.caccorTemoign)), "SHORT", 1);
            }
        } else if (id == R.id.tdartaChron) {
            if (analytics != null)
                analytics.logEvent(baseContext, "Chapter", "Bottom menu", "Notes");

            // Takes the same note path as the context menu's note entry, so onDestroy will release
            // NoteManager.
            NoteManager.instance.addNote(baseContext, Integer.parseInt(verColorId), 1);
            noteAdded = true;
        } else if (id == R.id.lmelanOuver) {
            if (analytics != null)
                analytics.logEvent(baseContext, "Chapter", "Menu", "Copy");

            ClipboardManager cmg = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cmg != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), message);
                cmg.setPrimaryClip(clip);

                preferenceStore.showToast(baseContext, contentView, String.valueOf(getResources().getText(R.string.himpunQvziu)), "SHORT", 0);
            }
        } else if (id == R.id.jjokmeamLinten) {
            if (analytics != null)
                analytics.logEvent(baseContext, "Chapter", "Menu", "Share");

            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.cinteretConve));
            i.putExtra(Intent.EXTRA_TEXT, shareMsgOthr);
            i.setType("text/plain");
            startActivity(Intent.createChooser(i, getResources().getString(R.string.nlibremeDisci)));
        } else if (id == R.id.vtendreLibatio) {
            if (analytics != null)
                analytics.logEvent(baseContext, "Chapter", "Menu", "Share as img");

            preferenceStore.shareVerseImage(baseContext, "Verse", database.getChapterCount(id_libro), message, bookTitle, number, capitulo, id_libro, preferenceStore.getShareStyle(baseContext));
        }
        // Whichever button was tapped, its view is marked selected and the loader restarts so the
        // rows pick up the new marks and favourites.
        v.setSelected(true);
        LoaderManager.getInstance(hostActivity).restartLoader(112, null, this);
    }
}
