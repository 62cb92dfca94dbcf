/*
 * Shows the chapters of one book as a grid of numbers and opens the chosen chapter in
 * LespacAucune. onCreate reads the book extras, starts loader 112 and builds the grid adapter with
 * no cursor; onLoadFinished later swaps in the chapter cursor and records the row count. The
 * adapter's getView highlights the chapter last saved for this book. A click saves that chapter
 * and starts the reader with the book, chapter and chapter count. Tapping the action-bar title
 * starts BookPlayer for the book, and onStop and onDestroy stop it; the options menu routes to the
 * app's other screens and actions.
 */
package bible.ligne.audio.francais.courant.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;

import bible.ligne.audio.francais.courant.PassaitSenvo;
import bible.ligne.audio.francais.courant.BaseActivity;
import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.adapter.GridCursorAdapter;
import bible.ligne.audio.francais.courant.javelottattei.NourricTraits;
import bible.ligne.audio.francais.courant.javelottattei.TumultObscur;
import bible.ligne.audio.francais.courant.letonnelesquel.ArpacscNobserv;
import bible.ligne.audio.francais.courant.letonnelesquel.FavorabPharao;
import bible.ligne.audio.francais.courant.letonnelesquel.LespacAucune;
import bible.ligne.audio.francais.courant.letonnelesquel.ManqueRoyau;
import bible.ligne.audio.francais.courant.letonnelesquel.MechantDispers;
import bible.ligne.audio.francais.courant.letonnelesquel.RemplJathni;
import bible.ligne.audio.francais.courant.player.BookPlayer;

import java.util.ArrayList;

/**
 * Affiche la réference des capitres du livre choisi.
 *
 */
public class ChaptersActivity extends BaseActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Read from the "fontSize" preference in onCreate and turned into a scale in onResume by text
     * concatenation, so 2 becomes "1.2f" (1.2).
     */
    private int fontSize;
    /**
     * Holds the "modType" preference (default 1) and is compared against
     * AppCompatDelegate.MODE_NIGHT_NO (1) and MODE_NIGHT_YES (2).
     */
    private int nightMode;
    /**
     * Becomes true only when the title is tapped; onStop and onDestroy stop BookPlayer only when
     * it is set.
     */
    private boolean started;
    /**
     * Set only when the launching intent carries extras; it also serves as the loader's sort-order
     * argument.
     */
    private Integer bookId;
    /**
     * Bundle.getInt yields 0 when "Daily" is absent; any non-zero value makes a chapter click
     * finish this screen.
     */
    private Integer dailyVerse;
    private String bookName;
    private String source;
    /**
     * Stays null until the first cursor arrives and is forwarded as the "ChapQuant" extra.
     */
    private Integer chapterCount;
    private GridCursorAdapter chapterAdapter;
    private GridView chapterGrid;
    /**
     * Holds the holder of the last row built by getView; onDestroy clears it.
     */
    private GridCursorAdapter.ViewHolder chapterHolder;
    /**
     * Text of the last chapter opened in this book, matched against each cell's text and parsed to
     * set the initial scroll position.
     */
    private String savedChapter;
    private Dialog rateDialog;
    /**
     * The cursor column "capitulo" is bound to the text view with the matching index in viewIds.
     */
    String[] columns = { "capitulo"};
    int[] viewIds = {R.id.afamillRefuge};
    /**
     * Self reference used by the night-mode item to recreate the screen.
     */
    private AppCompatActivity activity;
    private TextView titleView;
    private TextView selectedChapterView;

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Called when a new Loader needs to be created

        Uri mChapterUri = NourricTraits.getInstance().chaptersUri;
        // Projection and selection are null, and the book id is passed as a string in the
        // sort-order slot, so the provider behind chaptersUri receives the book there.
        return new androidx.loader.content.CursorLoader(this,
                mChapterUri,
                null,
                null,
                null,
                String.valueOf(bookId));
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen first; after that, when the screen came from "Remember",
        // DivisCommett is started with the same marker.
        super.onBackPressed();
        if (source != null && source.equals("Remember")) {
            Intent intent = new Intent(this, DivisCommett.class);
            intent.putExtra("bxruqmBenja","Remember");
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.portion_dexpi);
        activity = this;
        preferenceStore.applyWindowStyle(baseContext, getWindow());
        // Resets the shared static bootCount each time this screen is created.
        PassaitSenvo.bootCount = 0;
        androidx.appcompat.app.ActionBar actionbar = getSupportActionBar();
        if(analytics != null){analytics.trackScreen(this,  "Chapters");}

        Bundle bundle = getIntent().getExtras();
        // All grid, loader and title setup happens only here; without extras chapterGrid stays
        // null, and titleView and savedChapter stay null, so the later blocks that use them are
        // skipped.
        if (bundle != null) {
            bookId = bundle.getInt("Book");
            bookName = bundle.getString("BookName");
            dailyVerse = bundle.getInt("Daily");
            source = bundle.getString("bxruqmBenja");
            // forceLoad makes the loader query at once instead of waiting for a content change.
            androidx.loader.app.LoaderManager.getInstance(this).initLoader(112, null,this).forceLoad();
            savedChapter = preferenceStore.getLastChapter(baseContext,bookName);
            nightMode = prefs.getInt("modType", 1);
            // When the preference is missing, the default comes from a string resource parsed as
            // an int, so that resource must hold digits.
            fontSize = prefs.getInt("fontSize", Integer.parseInt(baseContext.getString(R.string.eeprouvDisan)));
            int installed = prefs.getInt( "ShorcutInstalled", 0);
            int numRun = prefs.getInt("numRun", 0);
            int ratemecall = prefs.getInt("rateMeCall", 0);

            // Clears the main flag the first time the screen is opened from "Main".
            if (source != null && source.equals("Main") && preferenceStore.getMainFlag(baseContext)){
                preferenceStore.setMainFlag(baseContext, false);
            }

            // From the second run on, even runs show the rating dialog unless the "rateMeCall"
            // preference is non-zero; otherwise the shortcut is added when its stored version
            // differs and adding is allowed. For example, numRun 4 with rateMeCall 0 shows the
            // dialog, and numRun 3 goes to the shortcut check. Because of the else-if, a single
            // launch never does both.
            if (numRun >= 2) {
                if (numRun % 2 == 0 && ratemecall == 0) {
                    rateDialog = preferenceStore.showRateDialog(baseContext, "dial");
                } else if (installed != preferenceStore.getShortcutVersion(baseContext) && preferenceStore.canAddShortcut(baseContext)) {
                    preferenceStore.addShortcut(baseContext);
                }
            }

            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setDisplayShowHomeEnabled(true);
                actionbar.setDisplayShowTitleEnabled(false);
                // Replaces the default action-bar title with a custom view whose text shows the
                // book name.
                View customView = LayoutInflater.from(this)
                        .inflate(R.layout.ordonne_enfan, null);
                titleView = customView.findViewById(R.id.tmillierSchaph);
                actionbar.setCustomView(customView);
                actionbar.setDisplayShowCustomEnabled(true);
                if (titleView != null) {
                    titleView.setText(bookName);
                }
            }

            chapterGrid = findViewById(R.id.ddechirDonnem);
            chapterGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            // The adapter starts with no cursor; rows appear only after onLoadFinished swaps one
            // in.
            chapterAdapter = new GridCursorAdapter(this, R.layout.siege_donner, null, columns, viewIds, 2) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    View row = super.getView(position, convertView, parent);
                    chapterHolder = (GridCursorAdapter.ViewHolder) row.getTag();

                    if (chapterHolder != null) {

                        TextView captView = chapterHolder.textView;
                        // Both branches set the background and text color because recycled cells
                        // keep their previous styling. If savedChapter is "5", only the cell
                        // showing "5" is checked and drawn with the white-text style.
                        if (captView.getText().toString().equals(savedChapter)) {
                            chapterGrid.setItemChecked(position, true);
                            captView.setBackground(ContextCompat.getDrawable(baseContext, R.drawable.nations_artisa));
                            captView.setTextColor(getResources().getColor(android.R.color.white));
                        } else {
                            captView.setBackground(ContextCompat.getDrawable(baseContext, R.drawable.jappren_prefera));
                            captView.setTextColor(getResources().getColor(R.color.lailleurDirigea));
                        }
                    }
                    return row;
                }
            };

            chapterGrid.setAdapter(chapterAdapter);
            chapterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

                        selectedChapterView = view.findViewById(R.id.afamillRefuge);
                        // The cell text must be a plain integer, or Integer.valueOf throws
                        // NumberFormatException.
                        Integer capToSend = Integer.valueOf(selectedChapterView.getText().toString());
                        view.setSelected(true);
                        selectedChapterView.setBackgroundResource(R.drawable.mangere_rendai);
                        selectedChapterView.setTextColor(getResources().getColor(android.R.color.white));

                        // Stores the chapter under "last" plus the book name, so each book keeps
                        // its own last chapter.
                        SharedPreferences.Editor editor = prefs.edit();
                        String last = "last"+bookName;
                        editor.putString(last, String.valueOf(capToSend));
                        editor.apply();

                        Intent intent = new Intent(ChaptersActivity.this, LespacAucune.class);
                        intent.putExtra("Book", bookId);
                        intent.putExtra("Chap", capToSend);
                        intent.putExtra("ChapQuant", chapterCount);
                        intent.putExtra("BookName", bookName);
                        intent.putExtra("bxruqmBenja", "Chap");

                        // With a non-zero Daily extra this screen finishes before the reader
                        // starts, so it does not stay on the back stack.
                        if (dailyVerse != 0) {
                            finish();
                        }
                    startActivity(intent);
                }
            });
        }

        // titleView is non-null only when the extras and the action bar both existed.
        if (titleView != null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BookPlayer.INSTANCE.start(baseContext, bookId);
                    started = true;
                }
            });
        }

        if (savedChapter != null) {
            // Posted to the grid so that setSelection runs after layout; the parsed chapter number
            // is used directly as the adapter position.
            chapterGrid.post(new Runnable() {
                @Override
                public void run() {
                    chapterGrid.setSelection(Integer.parseInt(savedChapter));
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Turns on dividers between the inflated menu groups.
        MenuCompat.setGroupDividerEnabled(menu, true);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.miseric_jusqua, menu);

        MenuItem nightModeItem = menu.findItem(R.id.menu_night);
        MenuItem homeItem = menu.findItem(R.id.menu_home);
        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);

        homeItem.setVisible(true);

        // The store and video items are shown only when their feature flags are enabled.
        if(!preferenceStore.isFeatureEnabled(baseContext, "str")){
            storeItem.setVisible(false);
        }

        if(!preferenceStore.isFeatureEnabled(baseContext, "vid")){
            videoItem.setVisible(false);
        }

        // When night mode is on (2), the night item's title is switched to another string
        // resource.
        if (nightMode == 2) {
            nightModeItem.setTitle(getResources().getString(R.string.fvoulutDivers));
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (chapterAdapter != null) {
            // swapCursor detaches the cursor without closing it; the loader manager owns its
            // closing.
            chapterAdapter.swapCursor(null);
        }

        if (chapterGrid != null) {
            chapterGrid.setAdapter(null);
        }

        if (chapterHolder != null) {
            chapterHolder = null;
        }

        // stop() may already have run in onStop; this call covers the case where onStop did not
        // run.
        if(started){
            BookPlayer.INSTANCE.stop();
        }

        if (rateDialog != null) {
            // dismiss() and then cancel() are both called on the rating dialog.
            rateDialog.dismiss();
            rateDialog.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Branches that open a screen assign intent and fall through to the startActivity call at
        // the end. Branches that act directly return early, so that call never sees a null intent.
        Intent intent = null;
        int id = item.getItemId();

        if (id == R.id.menu_home) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Home");}

            intent = new Intent(ChaptersActivity.this, DivisCommett.class);

        } else if (id == R.id.menu_fav) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Favorites");}

            intent = new Intent(ChaptersActivity.this, ArpacscNobserv.class);

        } else if (id == R.id.menu_notes) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Notes");}

            intent = new Intent(ChaptersActivity.this, RemplJathni.class);

        } else if (id == R.id.menu_high) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Marked");}

            intent = new Intent(ChaptersActivity.this, MechantDispers.class);

        } else if (id == R.id.menu_daily) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Daily");}

            ArrayList<String> dailyVerse = preferenceStore.getSavedVerseList(baseContext, "dailyVerse");

            // Indexes up to 7 are read, so a non-empty stored list must hold at least eight
            // entries or get() throws.
            if (dailyVerse.size() > 0) {
                // Entry 6 of the stored list is not used here
                preferenceStore.shareVerseImage(baseContext, "Chap", Integer.parseInt(dailyVerse.get(0)), dailyVerse.get(1),
                        dailyVerse.get(3), dailyVerse.get(4), Integer.parseInt(dailyVerse.get(5)),
                        Integer.parseInt(dailyVerse.get(2)), Integer.parseInt(dailyVerse.get(7)));
            }
            return true;

        } else if (id == R.id.menu_random) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Random");}

            intent = new Intent(ChaptersActivity.this, ManqueRoyau.class);
            intent.putExtra("bxruqmBenja", "Random");

        } else if (id == R.id.menu_night) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Night");}

            // The condition reduces to nightMode != 1. Any value other than 1 (such as 2) switches
            // to MODE_NIGHT_NO (1), and 1 switches to MODE_NIGHT_YES (2).
            if (nightMode == 2 || nightMode != 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;

            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
            }
            // The new mode is saved before recreate(), so the rebuilt screen reads it back in
            // onCreate.
            prefs.edit().putInt("modType", nightMode).apply();
            if (activity != null && !activity.isFinishing()) {
                activity.recreate();
            }
            return true;

        } else if (id == R.id.menu_rateus) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Rate Us");}

            preferenceStore.rateApp(baseContext);
            return true;

        } else if (id == R.id.menu_more) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "More apps");}

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getResources().getString(R.string.jconseFormell)));

        } else if (id == R.id.menu_feedback) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Feedback");}

            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{getResources().getString(R.string.qsolenniGardera)});
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    getResources().getString(R.string.pdormaSavance) + ": " + getPackageName());
            intent.setType("message/rfc822");
            intent = Intent.createChooser(intent,
                    getResources().getString(R.string.ntbsfrMjdhq));

        } else if (id == R.id.menu_settings) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Settings");}

            intent = new Intent(ChaptersActivity.this, TumultObscur.class);

        } else if (id == R.id.menu_ads) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Remove ads");}

            // When either of the two string resources is empty, the item is handled without
            // opening the ads screen.
            if (baseContext.getResources().getString(R.string.grecutUrcp).equals("") ||
                    baseContext.getResources().getString(R.string.rseduisLodebar).equals("")) {
                return true;
            } else {
                intent = new Intent(ChaptersActivity.this, FavorabPharao.class);
            }

        } else if (id == R.id.menu_share) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Share app");}

            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.bcordesDedaign));
            // The shared text is a resource string followed by the store page address built from
            // this app's package name.
            intent.putExtra(Intent.EXTRA_TEXT,
                    getResources().getString(R.string.ccampagIrrit) + "\n " +
                            "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            intent.setType("text/plain");
            intent = Intent.createChooser(intent,
                    getResources().getString(R.string.haudessuNebuca));

        } else if (id == R.id.menu_store) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Store");}
            preferenceStore.openLink(baseContext, "str");
            return true;

        } else if (id == R.id.menu_video) {
            if(analytics != null){analytics.logEvent(baseContext, "Chapter menu", "Click", "Video");}
            preferenceStore.openLink(baseContext, "vid");
            return true;

        }else if (id == android.R.id.home) {

            // Routes the up arrow through onBackPressed, so the "Remember" redirect also applies
            // here.
            this.onBackPressed();
            return super.onOptionsItemSelected(item);

        } else {
            return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Coming back to this screen finishes it and starts the same intent again, so onCreate
        // runs again and re-reads preferences, extras and data.
        finish();
        startActivity(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scale is built as text, so fontSize 3 gives "1.3f" and Float.parseFloat reads 1.3;
        // the "f" suffix is accepted by parseFloat.
        String fontScale = "1." + fontSize + "f";

        preferenceStore.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontScale));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops the player, but started is never reset, so onDestroy calls
        // stop() again.
        if(started){
            BookPlayer.INSTANCE.stop();
        }
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> id, Cursor cursor) {

        // Called when a previously created loader has finished loading
        // Swap the new cursor in. (The framework will take care of closing the old cursor once we return.)
        if (cursor != null && !cursor.isClosed()) {
            // Closed cursors are ignored; otherwise the grid gets the new rows and chapterCount
            // becomes the row count.
            chapterAdapter.swapCursor(cursor);
            chapterCount = cursor.getCount();
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> id) {

        // Called when a previously created loader is reset, making the data unavailable
        // This is called when the last Cursor provided to onLoadFinished() above is about to be closed.

        if (chapterAdapter != null) {

            // Unlike onDestroy, the detached cursor is closed here because its data is no longer
            // valid.
            Cursor oldCursor = chapterAdapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }
}
