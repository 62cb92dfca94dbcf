/*
 * Shows the home screen of a Bible reader: a grid of books split across three tabs, each backed by
 * its own content URI. A CursorLoader with id 112 queries whichever URI the selected tab put in
 * contentUri, and the result is swapped into a BookAdapter. Tab clicks, left and right swipes and
 * the saved "lastTab" preference all go through selectTab, which sets contentUri and schedules a
 * delayed scroll. The loader is then restarted so the grid reloads. Around this the activity
 * counts launches to decide on rating and interstitial dialogs, opens screens requested through
 * the "ExtraData" preference, and routes the options menu.
 */
package bible.ligne.audio.francais.courant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import bible.ligne.audio.francais.courant.javelottattei.NourricTraits;
import bible.ligne.audio.francais.courant.javelottattei.TumultObscur;
import bible.ligne.audio.francais.courant.letonnelesquel.ArpacscNobserv;
import bible.ligne.audio.francais.courant.ui.ChaptersActivity;
import bible.ligne.audio.francais.courant.letonnelesquel.FavorabPharao;
import bible.ligne.audio.francais.courant.letonnelesquel.LespacAucune;
import bible.ligne.audio.francais.courant.letonnelesquel.ManqueRoyau;
import bible.ligne.audio.francais.courant.letonnelesquel.MechantDispers;
import bible.ligne.audio.francais.courant.letonnelesquel.RemplJathni;

import java.util.ArrayList;
import java.util.List;

import adapters.BookAdapter;
import util.GestureListener;

public class DivisCommett extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, EasyPermissions.PermissionCallbacks {

    // Attributes
    private TextView oldTab;
    /**
     * Tab headers; selectTab gives the active one the highlight drawable and colour and turns the
     * other two white.
     */
    private TextView newTab;
    private TextView extraTab;
    /**
     * Created in onCreate after initLoader; onLoadFinished and onLoaderReset swap cursors into it,
     * and onDestroy detaches it.
     */
    private BookAdapter bookAdapter;
    /**
     * Set only by selectTab to one of the three NourricTraits URIs, or by onCreateLoader's
     * fallback; navigateTab compares it by reference against those same objects.
     */
    private Uri contentUri;
    /**
     * modType holds an AppCompatDelegate night mode, lastBook the row id of the last opened book,
     * and fontSize the step that onResume turns into a font scale.
     */
    private int modType, lastBook, fontSize;
    /**
     * Read from a string resource in onCreate; it hides the top banner when below 30 and is the
     * offset that splits lastBook between the second and third tabs.
     */
    public static int chapterCount;
    /**
     * One-shot request from the "ExtraData" preference; onResume consumes it and clears both this
     * field and the preference.
     */
    private String extraData;
    private Dialog exitDialog;
    private Dialog adDialog;
    private Dialog toolDialog;
    private GridView bookGrid;
    private SharedPreferences.Editor editor;
    /**
     * The sentinel "nulo" stands for "no launch source", so the later equals checks never see null
     * or an empty string.
     */
    private String source = "nulo";
    /**
     * Together with 'to', maps the cursor column "nombre" to the text view in each grid cell.
     */
    private final String[] from = new String[]{"nombre"};
    private final int[] to = new int[]{R.id.ecouchaAmmina};
    /**
     * selectedItemText is reassigned on every grid click to read the tapped book's name.
     */
    private TextView titleView, selectedItemText;
    /**
     * Only nulled in onDestroy; nothing in this class assigns it.
     */
    private BookAdapter.CursorListener cursorListener;
    private AppCompatActivity activity;
    /**
     * Holds only the most recently posted scroll runnable, which onPause and onDestroy remove from
     * the grid.
     */
    private Runnable runnable;

    /**
     * Builds an EasyPermissions request that shows a rationale dialog with positive and negative
     * buttons in this app's theme; onCreate uses it with request code 20 for the notification
     * permission.
     */
    private PermissionRequest getDialog(int requestCode, String permission) {

        return new PermissionRequest.Builder(this, requestCode, permission)
                .setRationale(baseContext.getString(R.string.ufonctioSacrif))
                .setPositiveButtonText(baseContext.getString(R.string.ijaazaniParlas))
                .setNegativeButtonText(baseContext.getString(R.string.habandLinju))
                .setTheme(R.style.pdautresVienn).build();
    }

    /**
     * Both EasyPermissions callbacks are empty, so the outcome of the notification request has no
     * effect here.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {

    }

    // Cursor loader
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Falls back to the first tab's URI if no tab has been selected yet; in practice onCreate
        // calls selectTab before initLoader, so contentUri is normally already set.
        if (this.contentUri == null){
            contentUri = NourricTraits.getInstance().booksUri;
        }

        return new CursorLoader(this.activity, contentUri, null, null, null, null);
    }

    // Load finished
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

        // Ensure data is not null before swapping
        if (data != null && !data.isClosed()) {

            // A null or closed cursor is ignored, so the grid keeps its previous contents rather
            // than being emptied.
            this.bookAdapter.swapCursor(data);
        }
    }

    // Record selection
    public void scrollToPosition(final GridView gridView, final int position) {
        // Waits 500 ms so the grid has laid out the freshly loaded rows before scrolling. A
        // position of 0 or less does nothing. For position 5 it selects index 4 and smoothly
        // scrolls index 3 to the top over 120 ms, leaving the target a row or so below the top.
        if (gridView != null) {
            // Each call replaces the stored runnable, so only the latest one can be cancelled
            // later.
            this.runnable = new Runnable() {
                @Override
                public void run() {
                    if (position > 0) {
                        gridView.setSelection(position - 1); // Select the item before the target
                        gridView.smoothScrollToPositionFromTop(position - 2, 0, 120); // Smooth scroll
                    }
                }
            };

            // Delay the scrolling
            gridView.postDelayed(this.runnable, 500);
        }
    }

    /**
     * Replaces the default back behaviour with a confirmation dialog. A new Dialog is built on
     * every press and stored in exitDialog so onDestroy can dismiss it.
     */
    @Override
    public void onBackPressed() {

        // Handle back
        this.exitDialog = new Dialog(this, R.style.pdautresVienn);
        this.exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.exitDialog.setCancelable(true);
        LinearLayout lnr = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.lagnea_compar, null);
        Button yes = lnr.findViewById(R.id.yes);
        Button more = lnr.findViewById(R.id.more);
        Button no = lnr.findViewById(R.id.no);
        ImageView close = lnr.findViewById(R.id.xcestFurie);
        this.exitDialog.setContentView(lnr);

        // Showing a dialog for a finishing activity can throw a window token error, so it is shown
        // only while the activity is alive.
        if (this.activity != null && !this.activity.isFinishing()) {
            this.exitDialog.show();
        }

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // End session
                exitDialog.dismiss();
                exitDialog.cancel();
                // Marks the app as no longer running before finishAffinity closes every activity
                // in this task.
                preferenceStore.setAppRunning(getApplicationContext(), false);
                finishAffinity();
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Go to web page
                exitDialog.dismiss();
                exitDialog.cancel();
                // Logs the click, opens the web page from the string resource in a viewer, and
                // then closes the app just like the yes button.
                analytics.logEvent(baseContext, "Exit menu", "Button", "More");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.jconseFormell)));
                startActivity(intent);
                preferenceStore.setAppRunning(getApplicationContext(), false);
                finishAffinity();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismiss
                exitDialog.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Close menu
                if (exitDialog != null) {
                    exitDialog.dismiss();
                }
            }
        });
    }

    /**
     * Runs setup in this order: layout, then reading preferences, then launch-count dialogs, then
     * the toolbar. After that it selects the saved tab, which sets contentUri, and only then
     * starts the loader, so the first query uses that tab's URI.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set view
        super.onCreate(savedInstanceState);
        // activity aliases this instance and is used by the dialog guards and the loader calls
        // below.
        setContentView(R.layout.comment_amoreen);
        this.activity = this;

        // Style window
        preferenceStore.applyWindowStyle(this.baseContext, getWindow());

        // Get tabs
        this.oldTab = findViewById(R.id.nmortifiCraind);
        this.newTab = findViewById(R.id.texerceBatissa);
        this.extraTab = findViewById(R.id.mvagabonVieil);

        // Read count from resources
        chapterCount = Integer.parseInt(this.baseContext.getString(R.string.lorpheliEnnem));

        // Hide top section if count is below 30
        LinearLayout topBanner = findViewById(R.id.wpaietilNaitre);
        // Example: if the resource holds 27, the banner is hidden; if it holds 40, it stays.
        if (chapterCount < 30) {
            topBanner.setVisibility(View.GONE);
        }

        // Get prefs
        SharedPreferences shares = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads from the inherited prefs store, while 'shares' is the default SharedPreferences;
        // the keys used below live in these two different stores.
        PassaitSenvo.processName = prefs.getString("qtaqbfHaterai", "DEFAULT");
        // The fallback font size comes from a string resource, so that resource must parse as an
        // int or startup throws NumberFormatException.
        this.fontSize = prefs.getInt("fontSize", Integer.parseInt(this.baseContext.getString(R.string.eeprouvDisan)));
        this.lastBook = prefs.getInt("lastBook", 0);
        String lastTab = prefs.getString("lastTab", "nmortifiCraind");
        int numRun = prefs.getInt("numRun", 0);
        int isAlarm = prefs.getInt("isAlarm", 0);
        // Defaults to MODE_NIGHT_NO when no night mode has been saved.
        this.modType = prefs.getInt("modType", AppCompatDelegate.MODE_NIGHT_NO);
        String version = shares.getString("verTime", preferenceStore.getDefaultVerseTime());
        this.extraData = prefs.getString("ExtraData", "");
        // rateMeNow and rateMeTool act as flags; a value of 0 allows the matching prompt to
        // appear.
        int rateNow = prefs.getInt("rateMeNow", 0);
        int rateTool = prefs.getInt("rateMeTool", 0);

        // Check for permissions
        boolean locationGranted = EasyPermissions.hasPermissions(this.activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // Records the current grant state of three permissions in the default preferences on every
        // creation, whatever their earlier values were.
        boolean readPhoneGranted = EasyPermissions.hasPermissions(this.activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        // Settings.canDrawOverlays exists only from API 23, so the SDK check short-circuits first
        // and older devices record false.
        boolean overlayGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this.baseContext);

        // Track permission settings
        shares.edit().putBoolean("pref_perm_location", locationGranted).apply();
        shares.edit().putBoolean("pref_perm_state", readPhoneGranted).apply();
        shares.edit().putBoolean("pref_perm_overlay", overlayGranted).apply();

        // Load default preferences
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);

        // Get editor
        this.editor = prefs.edit();

        // Apply style mode
        AppCompatDelegate.setDefaultNightMode(this.modType);

        // Get launch extras
        Bundle extras = getIntent().getExtras();

        // And quick check
        if (extras != null) {
            // source stays "nulo" when there are no extras; getString may still return null, and
            // the check below catches that.
            if (!extras.isEmpty()) {
                this.source = extras.getString("bxruqmBenja");
            }
        }

        // See that start value is not null
        if (this.source == null || this.source.isEmpty()) {
            // Sets the sentinel back so later equals calls never run on null.
            this.source = "nulo";
        }

        // Set analytics
        if (analytics != null) {
            // analytics is inherited and may be null, so every use in this class except the dialog
            // button and title listeners is guarded.
            analytics.trackScreen(this, "Home");
        }

        // If launched from splash or intro
        if (this.source.equals("Splash") || this.source.equals("IntroActivity")) {

            // Increase run count and track value
            ++numRun;

            // Store in shared prefs
            prefs.edit().putInt("numRun", numRun).apply();

            // Show welcome
            if (this.preferenceStore.shouldShowWelcome(this.baseContext)) {
                // Only launches from the splash or intro screens count as runs, so recreating the
                // activity after a night-mode switch does not bump numRun.
                this.preferenceStore.showWelcome(this.baseContext);
            }

            // Tool dialog on every second run (if not yet rated)
            if (rateTool == 0 && numRun >= 2 && numRun % 2 == 0) {
                // launches dialog
                this.toolDialog = this.preferenceStore.showToolDialog(this.baseContext, "tool");
            }

            // Dialog on selected runs (if not yet rated)
            if (rateNow == 0 && (numRun == 3 || numRun == 5 || numRun == 7 || numRun == 11 || numRun == 15 || numRun == 19 || numRun == 23 || numRun == 27 || numRun == 33 || numRun == 39 || numRun == 45)) {

                // Check whether it may be shown
                boolean adblock = preferenceStore.canShowInterstitial(this.baseContext);

                // The interstitial needs both the launch-count match above and
                // canShowInterstitial. Example: run 5 with rateMeNow 0 qualifies, while run 4 does
                // not. Run 4, however, does open the tool dialog when rateMeTool is 0, since 4 is
                // even and at least 2.
                if (adblock) {

                    // The dialog is also stored in adDialog so onDestroy can dismiss it.
                    if ((this.source != null) && (analytics != null)) {

                        // Display dialog
                        this.adDialog = preferenceStore.showInterstitial(this.baseContext, this.activity);
                    }
                }
            }
        }

        // The toolbar
        ActionBar actionBar = getSupportActionBar();
        // The custom toolbar view holds the clickable title; if there is no action bar, titleView
        // stays null.
        if (actionBar != null) {

            // The view
            LayoutInflater inflator = LayoutInflater.from(this);
            View toolView = inflator.inflate(R.layout.ordonne_enfan, null);

            // Set item
            this.titleView = toolView.findViewById(R.id.tmillierSchaph);

            // Set view
            actionBar.setDisplayShowTitleEnabled(false);
            // The built-in title is turned off so that only the custom view's title is shown.
            actionBar.setCustomView(toolView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setElevation(0);

            // Modify title
            this.titleView.setText(getResources().getString(R.string.uperdrReunit));
        }

        // Show last saved tab book list
        this.bookGrid = findViewById(R.id.acrainteBenir);
        // Single choice mode lets the tapped book stay marked through v.setSelected in the click
        // listener.
        this.bookGrid.setTextFilterEnabled(true);
        this.bookGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        // Must run before initLoader: it sets contentUri and schedules the scroll to lastBook.
        selectTab(lastTab, this.bookGrid);

        // Get content
        LoaderManager.getInstance(this.activity).initLoader(112, null, this);
        // Built with a null cursor; rows appear only once onLoadFinished swaps in the loader's
        // result. It has to exist before that callback runs, since onLoadFinished dereferences it.
        this.bookAdapter = new BookAdapter(this.baseContext, R.layout.tenebre_fatig, null, this.from, this.to, 0x2) {
        };

        // Set view
        this.bookGrid.setAdapter(this.bookAdapter);

        // Each tab click fades the grid in through revealList, stores the tab key for the next
        // launch, and updates contentUri through selectTab. restartLoader then makes
        // onCreateLoader query the new URI.
        this.oldTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switch to this tab
                preferenceStore.revealList(bookGrid, 1000);
                editor.putString("lastTab", "nmortifiCraind").apply();
                selectTab("nmortifiCraind", bookGrid);
                // restartLoader is needed rather than initLoader, because initLoader would reuse
                // the existing loader and its old URI.
                LoaderManager.getInstance(activity).restartLoader(112, null, DivisCommett.this);
            }
        });

        this.newTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switch to this tab
                preferenceStore.revealList(bookGrid, 1000);
                editor.putString("lastTab", "texerceBatissa").apply();
                selectTab("texerceBatissa", bookGrid);
                LoaderManager.getInstance(activity).restartLoader(112, null, DivisCommett.this);
            }
        });

        this.extraTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switch to this tab
                preferenceStore.revealList(bookGrid, 1000);
                editor.putString("lastTab", "mvagabonVieil").apply();
                selectTab("mvagabonVieil", bookGrid);
                LoaderManager.getInstance(activity).restartLoader(112, null, DivisCommett.this);
            }
        });

        // The id passed here is the cursor row id, not the grid position. It is saved as lastBook
        // for scrolling and handed to ChaptersActivity as "Book", along with the text shown in the
        // cell.
        this.bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                // Get id and item
                selectedItemText = v.findViewById(R.id.ecouchaAmmina);
                // Reads the name from the tapped cell's own view, so it matches exactly what the
                // user saw.
                String selectedItem = selectedItemText.getText().toString();

                // Track book selection
                editor.putInt("lastBook", (int) id);
                // apply writes asynchronously, so the saved book is not guaranteed to be on disk
                // before the next screen opens.
                editor.apply();
                v.setSelected(true);

                // Open the selected book
                Intent intent = new Intent(DivisCommett.this, ChaptersActivity.class);
                intent.putExtra("Book", (int) id);
                intent.putExtra("BookName", selectedItem);
                intent.putExtra("bxruqmBenja", "Main");
                startActivity(intent);
            }
        });

        // Title click
        this.titleView.setOnClickListener(new View.OnClickListener() {
            // Tapping the custom title logs an event and shows the interstitial directly, with
            // none of the launch-count checks used in onCreate.
            @Override
            public void onClick(View view) {

                // Track play button
                analytics.logEvent(baseContext, "Home title", "Click", "Play");

                // Show dialog
                adDialog = preferenceStore.showInterstitial(baseContext, DivisCommett.this);
            }
        });

        // Get swipe listener
        this.bookGrid.setOnTouchListener(new GestureListener(this) {
            // Swipes on the grid cycle through the tabs by simulating clicks, so they save,
            // highlight and reload exactly as a tap would.
            @Override
            public void onSwipeLeft() {

                // Swipe next tab
                navigateTab("next");
            }

            @Override
            public void onSwipeRight() {

                // Swipe previous tab
                navigateTab("prev");
            }
        });

        // Service initializer
        preferenceStore.initTracking(PassaitSenvo.getAppContext());

        // Request notification permission on API 33 (android 13) upwards
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // Check
            boolean show = EasyPermissions.hasPermissions(this.baseContext, Manifest.permission.POST_NOTIFICATIONS);

            // Request
            if (!show) {
                // Request code 20; on API 33 and above, notifications stay blocked until this
                // runtime permission is granted.
                EasyPermissions.requestPermissions(getDialog(20, Manifest.permission.POST_NOTIFICATIONS));
            }
        }
    }

    // Select tab
    public void navigateTab(String direction) {

        // Check side
        switch (direction) {

            // PREV or NEXT
            case "prev":

                // Previous tab
                if (this.contentUri == NourricTraits.getInstance().booksUri) {

                    // Click
                    this.extraTab.performClick(); // -> mvagabonVieil
                } else if (this.contentUri == NourricTraits.getInstance().booksNewUri) {

                    // Click
                    this.oldTab.performClick(); // -> nmortifiCraind
                } else if (this.contentUri == NourricTraits.getInstance().booksOldUri) {

                    // Click
                    this.newTab.performClick(); // -> texerceBatissa
                }
                // Going backwards cycles from the first tab to the third, then the second, then
                // the first again.
                break;
            // Going forwards cycles first, second, third, first. Both branches compare contentUri
            // by reference with the singleton's fields, so a URI built elsewhere matches none of
            // them and the swipe is ignored, as is any other direction string.
            case "next":

                // Next tab
                if (this.contentUri == NourricTraits.getInstance().booksUri) {

                    // Click
                    this.newTab.performClick(); // -> texerceBatissa
                } else if (this.contentUri == NourricTraits.getInstance().booksNewUri) {

                    // Click
                    this.extraTab.performClick(); // -> mvagabonVieil
                } else if (this.contentUri == NourricTraits.getInstance().booksOldUri) {

                    // Click
                    this.oldTab.performClick(); // -> nmortifiCraind
                }
                break;
        }
    }

    /**
     * Called when the loader's data is about to become invalid; the old cursor is detached from
     * the adapter and closed here.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

        // Clear swapped cursor
        if (this.bookAdapter != null) {

            Cursor swapped = this.bookAdapter.swapCursor(null);

            if (swapped != null) {
                // swapCursor returns the previous cursor, or null if none was set, so only a real
                // cursor is closed.
                swapped.close();
            }
        }
    }

    /**
     * Closes the screen at every start while isBlocked reports true.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Check if blocked
        boolean adblock = preferenceStore.isBlocked(this);

        // Is blocked
        if (adblock) {
            // finish does not stop the rest of the lifecycle method; code after it still runs.
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Repeats the block check, then applies the font scale and handles any pending ExtraData
     * request.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Check if blocked
        boolean adblock = this.preferenceStore.isBlocked(this);

        // Is blocked
        if (adblock) {
            // Execution continues after finish, so the font scale and the extra action below still
            // run in the blocked case.
            finish();
        }

        // Font scale from saved size
        float size = Float.parseFloat("1." + this.fontSize + "f");

        // Update config
        Configuration config = getResources().getConfiguration();
        // The scale is built as text and parsed, so it depends on the digit count of fontSize: 2
        // gives "1.2f", which is 1.2, while 15 gives "1.15f", which is 1.15. Float.parseFloat
        // accepts the trailing f.
        preferenceStore.applyFontScale(this, config, size);

        // If handling extra actions
        if (this.extraData != null) {
            // An empty string means there is no pending request, which is the value written back
            // after one is handled.
            if (!this.extraData.equals("")) {

                // Stays null for unknown values, and then nothing is launched and ExtraData is
                // kept.
                Intent intent = null;

                // Check extra flag values
                switch (this.extraData) {

                    // The saved daily verse list is read by position: 0 is the chapter count, 1
                    // the verse text, 2 the book number, 3 the book name, 4 the verse number, 5
                    // the chapter number and 7 the image id. Reading index 7 needs at least eight
                    // entries.
                    case "Daily":
                        intent = new Intent(this.baseContext, ManqueRoyau.class);
                        ArrayList<String> daily = this.preferenceStore.getSavedVerseList(this.baseContext, "dailyVerse");

                        // With an empty list the intent is still launched, just without any
                        // extras.
                        if (daily.size() > 0) {

                            // Get values from prefs @formatter:off
                            int chapQuant = Integer.parseInt(daily.get(0)),
                                    bookNum = Integer.parseInt(daily.get(2)),
                                    verNum = Integer.parseInt(daily.get(4)),
                                    chapNum = Integer.parseInt(daily.get(5)),
                                    imgId = Integer.parseInt(daily.get(7));

                            // @formatter:on

                            String vText = daily.get(1), bookName = daily.get(3);


                            // Pass instead to ManqueRoyau
                            intent.putExtra("ChapQuant", chapQuant);
                            // The verse number goes in as an int here, while the menu's daily
                            // branch passes the same entry as a string.
                            intent.putExtra("v_text", vText);
                            intent.putExtra("b_name", bookName);
                            intent.putExtra("v_number", verNum);
                            intent.putExtra("c_number", chapNum);
                            intent.putExtra("b_id", bookNum);
                            intent.putExtra("imgBg", imgId);
                            intent.putExtra("bxruqmBenja", "Daily");
                        }
                        break;
                    // Uses the same index layout as the daily list but reads only entries 0, 2, 3,
                    // 4 and 5; "Daily" is set to 0 to mark this as a remembered verse.
                    case "Remember":
                        intent = new Intent(this.baseContext, LespacAucune.class);
                        ArrayList<String> remember = this.preferenceStore.getSavedVerseList(this.baseContext, "rememberVerse");

                        if (remember.size() > 0) {

                            // Get values from prefs @formatter:off
                            int chapQuant = Integer.parseInt(remember.get(0)),
                                    bookNum = Integer.parseInt(remember.get(2)),
                                    chapNum = Integer.parseInt(remember.get(5)),
                                    verNum = Integer.parseInt(remember.get(4));

                            // @formatter:on

                            String lastBook = remember.get(3);

                            // Pass instead to LespacAucune
                            intent.putExtra("Book", bookNum);
                            // Like the daily case, an empty list still opens the screen, just
                            // without extras.
                            intent.putExtra("Chap", chapNum);
                            intent.putExtra("Ver", verNum);
                            intent.putExtra("ChapQuant", chapQuant);
                            intent.putExtra("BookName", lastBook);
                            intent.putExtra("Daily", 0);
                            intent.putExtra("bxruqmBenja", "Remember");
                        }
                        break;
                    // The other four requests only choose a target screen and attach no extras.
                    case "Random":
                        intent = new Intent(this.baseContext, ManqueRoyau.class);
                        break;
                    case "Favorites":
                        intent = new Intent(this.baseContext, ArpacscNobserv.class);
                        break;
                    case "Notes":
                        intent = new Intent(this.baseContext, RemplJathni.class);
                        break;
                    case "Settings":
                        intent = new Intent(this.baseContext, TumultObscur.class);
                        break;
                }

                // The request is cleared in both memory and preferences before starting, so
                // returning to this screen does not launch it again.
                if (intent != null) {

                    // Reset extra data
                    this.extraData = null;
                    // Writes to the inherited prefs store, the same one ExtraData was read from in
                    // onCreate.
                    this.prefs.edit().putString("ExtraData", "").apply();

                    // Start new activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // NEW_TASK is added before starting the screen.
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Both the superclass and EasyPermissions get the result; EasyPermissions sends it on to the
     * granted or denied callbacks above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing this lets EasyPermissions call back into the PermissionCallbacks that this
        // activity implements.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Undoes what onCreate set up: it clears the screen-on flag, unbinds the adapter and its
     * cursor, dismisses any stored dialogs and cancels the pending scroll.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Release resources
        this.preferenceStore.setKeepScreenOn(false, this);

        // Clear extra data
        this.extraData = null;

        // Remove adapter references
        if (this.bookGrid != null) {
            // Unbinding first means the grid stops asking the adapter for views before the cursor
            // is detached.
            this.bookGrid.setAdapter(null); // Unbind the adapter from the GridView
        }

        // Clean up adapter
        if (this.bookAdapter != null) {
            // The returned old cursor is not closed here.
            this.bookAdapter.swapCursor(null); // Detach the cursor from the adapter
        }

        // Clean up listener
        if (this.cursorListener != null) {
            this.cursorListener = null; // Nullify listener reference
        }

        // Clean up dialogs
        if (this.exitDialog != null) {
            // Only the most recent instance of each dialog is held, so earlier exit dialogs built
            // by repeated back presses are not reached.
            this.exitDialog.dismiss();
            this.exitDialog.cancel();
        }
        if (this.adDialog != null) {
            this.adDialog.dismiss();
            this.adDialog.cancel();
        }
        if (this.toolDialog != null) {
            this.toolDialog.dismiss();
            this.toolDialog.cancel();
        }

        // Clean up handler and runnable
        if (this.bookGrid != null && this.runnable != null) {
            // Without this, the delayed scroll could run on a grid whose activity is already gone.
            this.bookGrid.removeCallbacks(this.runnable); // Remove pending callbacks
        }

        // Clear shared preference "ExtraData"
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("BiblePreferences", Context.MODE_MULTI_PROCESS);
        // Clears ExtraData in the file named "BiblePreferences", which is opened explicitly here
        // rather than through the inherited prefs.
        prefs.edit().putString("ExtraData", "").apply();
    }

    /**
     * Cancels the pending delayed scroll so it cannot fire while the screen is in the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Remove handler callbacks
        if (this.bookGrid != null && this.runnable != null) {
            // Only the latest stored runnable is removed; onCreate and the tab switches each
            // replace it.
            this.bookGrid.removeCallbacks(this.runnable); // Remove pending callbacks
        }
    }

    /**
     * Group dividers are turned on before inflating, and items are then shown or hidden by feature
     * flags and the current night mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate menu
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.miseric_jusqua, menu);

        // Get items
        MenuItem night = menu.findItem(R.id.menu_night);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);

        // Hide store item if not enabled
        if (!this.preferenceStore.isFeatureEnabled(this.baseContext, "str")) {
            // "str" and "vid" are the same feature keys that the store and video items pass to
            // openLink.
            store.setVisible(false);
        }

        // Hide video item if not enabled
        if (!this.preferenceStore.isFeatureEnabled(this.baseContext, "vid")) {
            video.setVisible(false);
        }

        // Toggle accordingly
        if (this.modType == AppCompatDelegate.MODE_NIGHT_YES) {
            // Only an explicit MODE_NIGHT_YES switches the night item's title; any other mode
            // keeps the title from the menu resource.
            night.setTitle(getResources().getString(R.string.fvoulutDivers));
        }

        // Returning true makes the menu appear.
        return true;
    }

    /**
     * Each branch either finishes its action and returns true, or sets intent and falls through to
     * the single startActivity at the end. Unknown items return true without doing anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Assigned in every branch that reaches startActivity, which is why no null check is
        // needed there.
        Intent intent;

        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.menu_fav) {

            // Load activity
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Home menu", "Click", "Favorites");
            }
            intent = new Intent(this, ArpacscNobserv.class);
        } else if (itemId == R.id.menu_notes) {

            // Load activity
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Home menu", "Click", "Notes");
            }
            intent = new Intent(this, RemplJathni.class);
        } else if (itemId == R.id.menu_high) {

            // Load activity
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Home menu", "Click", "Marked");
            }
            intent = new Intent(this, MechantDispers.class);
        } else if (itemId == R.id.menu_daily) {

            // Track click
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Chapter menu", "Click", "Daily");
            }

            // Saved values
            ArrayList<String> values = this.preferenceStore.getSavedVerseList(this.baseContext, "dailyVerse");

            // With a saved daily verse, the verse image is shared directly and no activity is
            // started. Without one, a random verse screen opens instead.
            if (values.size() > 0) {

                // Get values @formatter:off
                int chapQuant = Integer.parseInt(values.get(0)),
                        bookNum = Integer.parseInt(values.get(2)),
                        chapNum = Integer.parseInt(values.get(5)),
                        imgId = Integer.parseInt(values.get(7));

                // @formatter:on

                String vText = values.get(1), bookName = values.get(3), verNum = values.get(4);

                // Load activity
                this.preferenceStore.shareVerseImage(this.baseContext, "Main", chapQuant, vText, bookName, verNum, chapNum, bookNum, imgId);
                // Returns early, because this path opens no intent.
                return true;
            } else {

                // Load activity instead
                intent = new Intent(this, ManqueRoyau.class);
                // "bxruqmBenja" is the same launch-source extra key that onCreate reads.
                intent.putExtra("bxruqmBenja", "Random");
            }
        } else if (itemId == R.id.menu_random) {

            // Track click
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Chapter menu", "Click", "Random");
            }

            // Load activity instead
            intent = new Intent(this, ManqueRoyau.class);
            intent.putExtra("bxruqmBenja", "Random");
        } else if (itemId == R.id.menu_night) {

            // Track click
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Home menu", "Click", "Night");
            }

            // Take care of night mode
            if ((this.modType == AppCompatDelegate.MODE_NIGHT_YES) || (this.modType != AppCompatDelegate.MODE_NIGHT_NO)) {

                // Change style
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                // The check amounts to "anything other than MODE_NIGHT_NO". For example,
                // MODE_NIGHT_FOLLOW_SYSTEM (-1) also switches to NO, so the first toggle from a
                // system-driven mode always goes to light.
                this.modType = AppCompatDelegate.MODE_NIGHT_NO;

            } else {

                // Change style
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                // This branch is reached only from MODE_NIGHT_NO.
                this.modType = AppCompatDelegate.MODE_NIGHT_YES;
            }

            // Save changes
            prefs.edit().putInt("modType", this.modType).apply();

            // Refresh
            if ((this.activity != null) && (!this.activity.isFinishing())) {
                // recreate rebuilds the screen so the new theme applies. The mode is saved before
                // this so that onCreate reads it back, and the launch source differs from Splash
                // or IntroActivity, so no dialogs are shown.
                this.activity.recreate();
            }
            return true;
        } else if (itemId == R.id.menu_rateus) {

            // Track click
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Home menu", "Click", "Rate Us");
            }

            // Show prompt
            this.preferenceStore.rateApp(this.baseContext);
            // Rating is handled entirely inside the preference store, so there is nothing to start
            // here.
            return true;
        } else if (itemId == R.id.menu_more) {

            // Track click
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Home menu", "Click", "More apps");
            }

            // Intent
            intent = new Intent(Intent.ACTION_VIEW);
            // Opens the same web page resource as the exit dialog's "more" button.
            intent.setData(Uri.parse(getResources().getString(R.string.jconseFormell)));
        } else if (itemId == R.id.menu_feedback) {

            // Track click
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Home menu", "Click", "Feedback");
            }

            // Intent
            Intent send = new Intent(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.qsolenniGardera)});
            send.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.pdormaSavance) + ": " + getPackageName());
            // The message/rfc822 type limits the chooser to apps that handle email messages; the
            // subject adds the package name.
            send.setType("message/rfc822");
            // The chooser wraps the send intent, and startActivity at the end launches that
            // chooser.
            intent = Intent.createChooser(send, getResources().getString(R.string.ntbsfrMjdhq));
        } else if (itemId == R.id.menu_settings) {

            // Track click
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Home menu", "Click", "Settings");
            }

            // Load activity
            intent = new Intent(this, TumultObscur.class);
        } else if (itemId == R.id.menu_ads) {

            // Track click
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Home menu", "Click", "Remove ads");
            }

            String ad1 = getResources().getString(R.string.grecutUrcp), ad2 = getResources().getString(R.string.rseduisLodebar);

            // If either string resource is empty, the purchase screen is treated as not configured
            // and the tap does nothing.
            if (ad1.equals("") || ad2.equals("")) {
                // Not configured
                return true;
            } else {
                // Load activity
                intent = new Intent(this, FavorabPharao.class);
            }
        } else if (itemId == R.id.menu_share) {

            // Track click
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Home menu", "Click", "Share app");
            }

            // Take care of sharing
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.bcordesDedaign));
            // The share text is the message resource followed by a store listing link built from
            // the package name.
            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.ccampagIrrit) + "\n https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            intent.setType("text/plain");
            // intent is reassigned to the chooser, so the plain send intent is launched only
            // through it.
            intent = Intent.createChooser(intent, getResources().getString(R.string.haudessuNebuca));
        } else if (itemId == R.id.menu_store) {

            // Track click
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Home menu", "Click", "Store");
            }

            // Show feature
            this.preferenceStore.openLink(this.baseContext, "str");
            // Store and video open through openLink with the same feature keys checked in
            // onCreateOptionsMenu.
            return true;
        } else if (itemId == R.id.menu_video) {

            // Track click
            if (this.analytics != null) {
                this.analytics.logEvent(this.baseContext, "Home menu", "Click", "Video");
            }

            // Show feature
            this.preferenceStore.openLink(this.baseContext, "vid");
            return true;
        } else {
            // Unknown items still report as handled, so they are not passed to the activity's
            // default handling.
            return true;
        }

        // Reached only by branches that assigned intent; every other branch has already returned.
        startActivity(intent);
        return true;
    }

    // Select tab
    public void selectTab(String tab, GridView bookGrid) {

        // Any unrecognised key falls to the default case and selects the first tab, so a stale
        // "lastTab" value can never leave the grid without a URI.
        switch (tab) {

            // Old, new or extra
            case "nmortifiCraind":
            // The first tab shows every book and scrolls to lastBook unchanged; for example,
            // lastBook 12 gives position 12, which lands near index 11.
            default:

                // Highlight tab
                this.extraTab.setBackgroundResource(0);
                this.newTab.setBackgroundResource(0);
                // Only the active tab gets the drawable and colour; the other two lose their
                // background and turn white, where -1 is the ARGB value of opaque white.
                this.oldTab.setBackgroundResource(R.drawable.desert_mecha);
                this.oldTab.setTextColor(getResources().getColor(R.color.nviendraLexamin));
                this.extraTab.setTextColor(-1); // WHITE
                this.newTab.setTextColor(-1); // WHITE

                // Track selected view
                this.contentUri = NourricTraits.getInstance().booksUri;

                // Refresh grid
                scrollToPosition(bookGrid, lastBook);
                // contentUri is set before the scroll is scheduled so that the loader restart
                // which follows queries this tab.
                break;
            // For the second tab, lastBook above chapterCount is treated as a book that is not on
            // this tab, and it scrolls to 0, which scrollToPosition ignores. Otherwise lastBook is
            // used as is; for example, with chapterCount 40, lastBook 12 scrolls to 12 and
            // lastBook 45 does not scroll.
            case "texerceBatissa":

                // Highlight tab
                this.extraTab.setBackgroundResource(0);
                this.newTab.setBackgroundResource(R.drawable.desert_mecha);
                this.oldTab.setBackgroundResource(0);
                this.oldTab.setTextColor(-1); // WHITE
                this.extraTab.setTextColor(-1); // WHITE
                this.newTab.setTextColor(getResources().getColor(R.color.nviendraLexamin));

                // Track selected view
                this.contentUri = NourricTraits.getInstance().booksNewUri;

                // Select position and resume
                if (lastBook > chapterCount) {

                    // Refresh grid
                    scrollToPosition(bookGrid, 0);
                } else {

                    // Refresh grid
                    scrollToPosition(bookGrid, lastBook);
                }
                break;
            // For the third tab, lastBook is shifted by chapterCount. With chapterCount 40,
            // lastBook 45 scrolls to 5, lastBook 40 gives 0 and does not scroll, and any value
            // below 40 also does not scroll.
            case "mvagabonVieil":

                // Highlight tab
                this.newTab.setBackgroundResource(0);
                this.oldTab.setBackgroundResource(0);
                this.extraTab.setBackgroundResource(R.drawable.desert_mecha);
                this.oldTab.setTextColor(-1); // WHITE
                this.extraTab.setTextColor(getResources().getColor(R.color.nviendraLexamin));
                this.newTab.setTextColor(-1); // WHITE

                // Track selected view
                this.contentUri = NourricTraits.getInstance().booksOldUri;

                // Select position and resume
                if (lastBook < chapterCount) {

                    // Refresh grid
                    scrollToPosition(bookGrid, 0);
                } else {

                    // Refresh grid
                    scrollToPosition(bookGrid, lastBook - chapterCount);
                }
                // No further case follows, so this break only ends the switch.
                break;
        }
    }
}
