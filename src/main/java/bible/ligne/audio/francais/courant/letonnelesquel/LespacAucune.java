/*
 * Displays one chapter of a book as a list of verses, loaded through CursorLoader 112, and adds
 * reading aids on top: commentary, notes, verse numbers, colour marks, favourites, sharing, search
 * and text-to-speech. onCreate reads the book and chapter from the intent extras, starts the
 * loader, builds the VerseAdapter and wires the icons, menus, row clicks and swipes. Any action
 * that changes stored verse data restarts loader 112, so the list redraws from a fresh cursor.
 * Speech runs through one static TextToSpeech shared by every instance: startSpeech creates it and
 * then hands over to speakChapter or speakVerse, and the utterance callbacks move speakIndex
 * forward. Ads go through a waterfall of Facebook native, AdMob native and AdMob banner, counted
 * by adStage, which ends in a web banner once the stage passes maxAdStage.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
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

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import adapter.VerseAdapter;
import dialog.ChapterPicker;
import notes.NoteManager;
import dialog.TextSizeHelper;
import util.GestureListener;
import util.HtmlLinkMovement;

/**
 * Serves as its own SearchView query listener and as the callbacks for loader 112. Fields such as
 * prefs, preferenceStore, database, analytics and baseContext are not declared here; they are
 * inherited through BaseActivity.
 */
public class LespacAucune extends BaseActivity implements SearchView.OnQueryTextListener,
		LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Static, so every instance of this activity shares one engine. The collector may clear a
     * SoftReference under memory pressure, which is why each use checks both the reference and
     * get() for null. startSpeech replaces it and stopAndReleaseSpeech sets it to null.
     */
    private static SoftReference<TextToSpeech> speechRef;

    /**
     * Current position in the ad waterfall. Failure branches call advanceAdStage to raise it, and
     * no code lowers it. Once it is above maxAdStage, each of the three loaders diverts to
     * loadWebBanner.
     */
    private int adStage = 1;
    private final int maxAdStage = 6;
	/**
	 * Host for the native and banner ad views. Each loader needs it to be non-null before it
	 * requests an ad, and onDestroy removes its children.
	 */
	private LinearLayout adContainer;
	/**
	 * Display toggles saved under showComments, showNumbers and showNotes. toggleOption flips
	 * them, and the rows drawn by createVerseAdapter read them together with the copies captured
	 * when the adapter was built.
	 */
	private boolean showComments;
	private boolean showNumbers;
	private boolean showNotes;
	/**
	 * Set to true on an orientation change seen in onCreate, on onConfigurationChanged, onRestart
	 * and onNewIntent. No code resets it, and while it is true onResume skips the interstitial.
	 */
	private boolean needsRefresh = false;
	/**
	 * True while the search view is expanded, or after a non-empty query until the text is
	 * cleared. speakChapter and speakVerse refuse to start while it is set, because the list may
	 * then hold filtered rows.
	 */
	private boolean searching = false;
	/**
	 * Set only by a successful engine init callback. It is cleared on init error, on utterance
	 * error, on release, and in onResume when the shared engine has gone. It decides whether a
	 * play request speaks at once or first goes through startSpeech.
	 */
	private boolean ttsReady = false;

	/**
	 * Resolved once in onCreate from colour resources. getView uses them for normal rows and for
	 * the inverted daily row, and backgroundColor also serves as the unmarked colour that
	 * highlight fades end on.
	 */
	private int backgroundColor;
	private int textColor;
	private int noteColor;

	/**
	 * Holds this activity. It is used as the LoaderManager owner and for the isFinishing checks
	 * made before dialogs are shown or the activity is recreated.
	 */
	private AppCompatActivity activity;
	private int dimColor;
	private int accentColor;
	/**
	 * Read from modType with a default of 1 and passed as it is to
	 * AppCompatDelegate.setDefaultNightMode. The menu toggle writes only 1 or 2, and 2 also
	 * switches marked rows to their night tints.
	 */
	private int nightMode;
    /**
     * Verse from the Ver extra, where 0 means none. A non-zero value scrolls the list to that
     * verse and tints its row, inverted when dailyFlag is 1.
     */
    private int verseNumber;

	private LinearLayout bottomBar;
    /**
     * String extra bxruqmBenja, naming the screen that opened this one. Daily and Remember set
     * openedFromReminder. Remember also reopens the chapter list on back. After, Daily and
     * Remember suppress the interstitial.
     */
    private String sourceScreen;
	/**
	 * Chap extra. Together with bookNumber it selects the loader query and the commentary lookups,
	 * and navigateChapter derives the neighbouring chapter from it.
	 */
	private int chapterNumber;
	private int bookNumber;
	/**
	 * ChapQuant extra, the number of chapters in the current book. navigateChapter uses it for its
	 * last-chapter test, and onCreate uses it to dim the next icon.
	 */
	private int chapterCount;
	private String bookName;
	/**
	 * Colour sheet opened by showColorSheet. It is dismissed and set to null on pause, on resume,
	 * on chapter change, on any sheet button and on destroy.
	 */
	private BottomSheetDialog bottomSheet;

	private ImageView notesIcon;
	private ImageView numbersIcon;
    private ImageView commentsIcon;

    private ImageView soundIcon;
	/**
	 * Last cursor taken from the adapter, in getView, in a row click or in the context menu.
	 * onDestroy closes it.
	 */
	private Cursor currentCursor;

	/**
	 * These record which shared dialog singletons this instance opened, so that onPause, onStop
	 * and onDestroy close only the ones that were used.
	 */
	private boolean noteOpened;
	private boolean chapterDialogOpened;
	private boolean textSizeOpened;

	/**
	 * fontSize is the preference value that onResume turns into a font scale. bookTotal is the
	 * stored number of books and the upper bound for moving to the next book. bookIndex is the
	 * database index of bookNumber, used for commentary and note lookups.
	 */
	private int fontSize, bookTotal, bookIndex;
	private boolean purchased;
	/**
	 * Daily extra. A value of 1 saves this chapter as the last one read, cancels the notification
	 * and inverts the verse row. Any non-zero value also makes navigateChapter finish this
	 * activity before it opens the next one.
	 */
	private int dailyFlag;
	/**
	 * Full-screen overlay holding a spinner. onCreate adds it over the content, and onLoadFinished
	 * hides it once the first cursor arrives.
	 */
	private RelativeLayout loadingLayout;
	private AdView bannerAdView;
    private LinearLayout nativeAdContent;
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout nativeAdLayout;
	private NativeAd nativeAd;
	private NativeAdView nativeAdView;
	/**
	 * Delayed toast posted in onNewIntent. It is kept in a field so that onPause and onDestroy can
	 * remove it from handler before it runs.
	 */
	private Runnable pendingRunnable;
    private TextView titleView;
    private TextView emptyView;

    /**
     * The activity's content frame. It anchors the toasts from preferenceStore.showToast and hosts
     * the loading overlay.
     */
    private ViewGroup rootView;
    private ListView listView;
    private VerseAdapter verseAdapter;
    /**
     * Exit dialog built on the tenth counted back press; onDestroy dismisses it if it exists.
     */
    private Dialog exitDialog;

    /**
     * Speech settings, reread from the default preferences every time startSpeech runs. The init
     * callback applies them to the new engine.
     */
    private double speechRate;
    private double speechPitch;
    private String audioLanguage;
    private String audioVoices;
    /**
     * Progress listener for the current engine. onPause, onStop and release drop this field, but
     * the engine keeps the listener it was given.
     */
    private UtteranceProgressListener utteranceListener;
    /**
     * Row of the chapter cursor that the next chapter reading starts from. onDone raises it for
     * each finished Chapter utterance and resets it to 0 when it reaches cursorCount, after a
     * single verse, or on error.
     */
    private int speakIndex;
    /**
     * Row count of the cursor last read by speakChapter, which onDone compares speakIndex against.
     */
    private int cursorCount;

    /**
     * Cursor columns are bound to the row views at the same index: numero to gdangerCompass and
     * texto to lsenivDabner. Both arrays must keep the same order and length.
     */
    private final String[] columnNames = new String[]{"numero", "texto"};
    private final int[] columnViewIds = new int[]{R.id.gdangerCompass, R.id.lsenivDabner};

	/**
	 * Handler that keeps only a weak reference to the activity, so queued work does not keep the
	 * activity reachable through this class. Here it only carries the delayed toast from
	 * onNewIntent.
	 */
	private static class ChapterHandler extends Handler
	{
		private final WeakReference<LespacAucune> activityRef;
		public ChapterHandler(LespacAucune activity)
		{
			activityRef = new WeakReference<>(activity);
		}
	}
	/**
	 * Created during construction of the activity, so the no-argument Handler constructor binds it
	 * to the looper of the thread that constructs the activity.
	 */
	private final ChapterHandler handler = new ChapterHandler(this);

    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }
    };

    /**
     * First link of the ad waterfall. Within maxAdStage it requests a Facebook native banner when
     * the network is up, the rate dialog has been shown and the container exists. Otherwise, or on
     * a load error, it advances the stage and calls loadAdmobNative. Trace with every condition
     * failing and premiumUser false: stage 1 becomes 2 here, 3 in loadAdmobNative, then 4, 5, 6
     * and 7 alternately, and the call that comes back here with 7 loads the web banner.
     */
    private void loadFacebookAd()
    {

        if (adStage <= maxAdStage)
        {
            boolean internet = preferenceStore.isNetworkAvailable(LespacAucune.this);
            // A failed condition counts as a failed attempt and takes the else branch below, which
            // advances the stage.
            if (internet && PassaitSenvo.rateDialogShown && adContainer != null)
            {
                //Facebook Native Ads will be called
                nativeBannerAd = new NativeBannerAd(baseContext, getString(R.string.creflechConsac));

                NativeAdListener nativeAdListener = new NativeAdListener()
                {
                    @Override
                    public void onError(Ad ad, AdError adError)
                    {
                        // The error text from the SDK is logged before falling back.
                        analytics.logEvent(baseContext, "Facebook", "Native",
                                "Error: " + adError.getErrorMessage());

                        // Removes the content view inflated by an earlier load, if any, then moves
                        // one stage on so the AdMob attempt that follows is counted.
                        adContainer.removeView(nativeAdContent);
                        advanceAdStage();
                        loadAdmobNative();
                    }

                    @Override
                    public void onAdLoaded(Ad ad)
                    {
                        if (nativeBannerAd != null)
                        {
                            // Detaches the views registered by any earlier load before new views
                            // are bound to this ad.
                            nativeBannerAd.unregisterView();

                            // The ad layout comes from the activity layout, not from adContainer;
                            // when it is missing, the loaded ad is simply not displayed.
                            nativeAdLayout = findViewById(R.id.rvisiblTemoins);

                            if (nativeAdLayout != null)
                            {
                                nativeAdLayout.setVisibility(View.VISIBLE);
                                LayoutInflater inflater = LayoutInflater.from(LespacAucune.this);
                                nativeAdContent = (LinearLayout) inflater.inflate(R.layout.vingtqu_monde,
                                        nativeAdLayout, false);
                            }

                            // Binding needs both the ad layout and the inflated content.
                            if (nativeAdContent != null && nativeAdLayout != null)
                            {
                                nativeAdLayout.addView(nativeAdContent);

                                MediaView nativeAdIcon = nativeAdContent.findViewById(R.id.jrevelatDavoir);
                                TextView nativeAdTitle = nativeAdContent.findViewById(R.id.cquoiquForets);
                                TextView nativeAdBody = nativeAdContent.findViewById(R.id.oallereOffert);
                                Button nativeAdCallToAction = nativeAdContent.findViewById(R.id.xappellIjztw);

                                nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
                                nativeAdBody.setText(nativeBannerAd.getAdBodyText());
                                nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());

                                // The AdChoices icon goes into a separate container from the
                                // activity layout. The container is cleared first, so repeated
                                // loads do not stack icons.
                                LinearLayout adChoicesContainer = findViewById(R.id.zoffronsImmola);
                                AdOptionsView adOptionsView = new AdOptionsView(LespacAucune.this, nativeBannerAd, nativeAdLayout);
                                adOptionsView.setIconColor(ContextCompat.getColor(baseContext, R.color.bpkdtuVbyrm));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(14);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);

                                // Only these four views are registered for clicks; the rest of the
                                // inflated layout does not react to taps.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(nativeAdIcon);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);

                                nativeBannerAd.registerViewForInteraction(nativeAdContent, nativeAdIcon, clickableViews);
                            }
                        }
                        else
                        {
                            // Reached when nativeBannerAd is null by the time the callback runs.
                            // This branch logs and goes straight to AdMob native without advancing
                            // the stage.
                            analytics.logEvent(baseContext, "Facebook", "Native",
                                    "Error: null onAdLoaded");

                            adContainer.removeView(nativeAdContent);
                            loadAdmobNative();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad)
                    {
                        analytics.logEvent(baseContext, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) { }

                    @Override
                    public void onMediaDownloaded(Ad ad) {

                    }
                };

                // The listener travels in the load config, and every outcome of this request
                // arrives through the callbacks above.
                nativeBannerAd.loadAd(nativeBannerAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build());
            }
            else
            {
                // The conditions were not met, so this counts as an attempt: the stage advances
                // and AdMob native is tried next.
                advanceAdStage();
                loadAdmobNative();
            }
        }
        else
        {
            // Past the last stage only the web banner is left.
            loadWebBanner();
        }
    }

    private void advanceAdStage()
    {
        // Only the failure branches of the three ad loaders call this.
        adStage = adStage + 1;
    }

    /**
     * Stops and shuts down the shared engine, then clears the static reference so every instance
     * sees no engine afterwards, and this one is no longer ready. The sound icon goes back to its
     * idle colour.
     */
    private void stopAndReleaseSpeech()
    {
        if (speechRef != null && speechRef.get() != null)
        {
            speechRef.get().stop();
            speechRef.get().shutdown();
            speechRef = null;
        }
        ttsReady = false;

        // Only drops this activity's reference; any engine has already been shut down above.
        if (utteranceListener != null)
        {
            utteranceListener = null;
        }

        if (soundIcon != null)
            soundIcon.setColorFilter(getResources().getColor(R.color.bpkdtuVbyrm));
    }

    private HashMap<String, String> speechParams(String id)
    {
        // Builds the legacy HashMap form of the speak parameters with an utterance id only. The
        // ids used are Chapter, Verse, Header and Silence, and onDone tells them apart by this
        // value.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
        return map;
    }

    private void stopSpeaking()
    {
        // Stops playback but keeps the engine and ttsReady, so the next play request can speak at
        // once without reinitialising.
        if (speechRef != null && speechRef.get() != null)
            speechRef.get().stop();
    }

    private void toggleOption(int option)
    {
        // Flips one display option: 1 is comments, 2 is notes, 3 is verse numbers, and any other
        // value changes nothing but still rebuilds the list. The new state is saved to prefs and
        // shown in the icon tint and menu title. A fresh adapter is then built and loader 112
        // restarted. emptyView, which a typed query makes visible, is hidden first.
        emptyView.setVisibility(View.GONE);
        // optionsMenu stays null until onCreateOptionsMenu has run, so menu titles are changed
        // only once the menu exists.
        Menu menu = optionsMenu;
        MenuItem commentsItem = null;
        MenuItem notesItem = null;
        MenuItem numbersItem = null;

        if (menu != null)
        {
            commentsItem = menu.findItem(R.id.comen);
            notesItem = menu.findItem(R.id.note);
            numbersItem = menu.findItem(R.id.numbers);
        }

        switch (option)
        {
            case 1:
                if (showComments)
                {
                    showComments = false;
                    commentsIcon.setColorFilter(getResources()
                            .getColor(R.color.lserionPhara));

                    if (commentsItem != null)
                        commentsItem.setTitle(getResources().getString(R.string.asubsistGloires));
                }
                else
                {
                    showComments = true;
                    commentsIcon.setColorFilter(getResources()
                            .getColor(R.color.bpkdtuVbyrm));

                    if (commentsItem != null)
                        commentsItem.setTitle(getResources().getString(R.string.jecritJustifi));
                }
                prefs.edit().putBoolean("showComments", showComments).apply();
                break;

            case 2:
                // Notes can be toggled only when at least one note exists; with none, a toast
                // refuses and showNotes keeps its value. The count cursor is closed at once.
                Cursor noteRows = database.getNotes();
                int noteCount = noteRows.getCount();
                noteRows.close();
                if (noteCount == 0)
                {
                    preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources()
                            .getText(R.string.mpartentPaiens)), "LONG",
                            2);
                }
                else
                {
                    if (showNotes)
                    {
                        showNotes = false;
                        notesIcon.setColorFilter(getResources()
                                .getColor(R.color.lserionPhara));

                        if (notesItem != null)
                            notesItem.setTitle(getResources().getString(R.string.amyojqTronc));
                    }
                    else
                    {
                        showNotes = true;
                        notesIcon.setColorFilter(getResources()
                                .getColor(R.color.bpkdtuVbyrm));

                        if (notesItem != null)
                            notesItem.setTitle(getResources().getString(R.string.dbhiwxPrescri));
                    }
                    prefs.edit().putBoolean("showNotes", showNotes).apply();
                }
                break;

            case 3:
                if (showNumbers)
                {
                    showNumbers = false;
                    numbersIcon.setColorFilter(getResources()
                            .getColor(R.color.lserionPhara));

                    if (numbersItem != null)
                        numbersItem.setTitle(getResources().getString(R.string.bfdkehGibier));
                }
                else
                {
                    showNumbers = true;
                    numbersIcon.setColorFilter(getResources()
                            .getColor(R.color.bpkdtuVbyrm));

                    if (numbersItem != null)
                        numbersItem.setTitle(getResources().getString(R.string.ekypdgEnivr));
                }
                prefs.edit().putBoolean("showNumbers", showNumbers).apply();
                break;

            default:
                break;
        }

        // A new adapter is needed because createVerseAdapter captures the three flags as final
        // parameters; reusing the old adapter would keep the old values.
        verseAdapter = createVerseAdapter(showComments, showNotes, showNumbers);
        listView.setAdapter(verseAdapter);
        // The new adapter starts without a cursor. Restarting the loader delivers one through
        // onLoadFinished.
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
        preferenceStore.revealList(listView, 650);
        verseAdapter.notifyDataSetChanged();
    }

    /**
     * Options menu saved by onCreateOptionsMenu, so toggleOption can retitle its items later.
     */
    private Menu optionsMenu;
    /**
     * Spinner shown while the engine starts. The engine callbacks and the error paths dismiss it,
     * and onDestroy cancels it.
     */
    private ProgressDialog progressDialog;
    /**
     * Holder of the row drawn most recently, set in getView and cleared on destroy.
     */
    private VerseAdapter.ViewHolder viewHolder;

    //Admobs Native Ads
    @SuppressLint("InflateParams")
    private void loadAdmobNative()
    {
        // Second link of the waterfall. AdMob is tried only when PassaitSenvo.premiumUser is true
        // and the container exists; otherwise the stage advances and control goes back to
        // loadFacebookAd. getNativeAdType 1 selects a native ad, and any other value goes to
        // loadAdmobBanner without advancing. Past maxAdStage the web banner is loaded instead.
        if (adStage <= maxAdStage)
        {
            if (PassaitSenvo.premiumUser && adContainer != null)
            {
                int adType = preferenceStore.getNativeAdType(baseContext);

                if (adType == 1)
                {
                    com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(
                            baseContext, getString(R.string.upredicDeser));

                    com.google.android.gms.ads.AdLoader adLoader;

                    builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener()
                    {
                        @Override
                        public void onNativeAdLoaded(NativeAd ad)
                        {
                            // An ad that arrives while the activity is being destroyed, finishing
                            // or recreated is handed destroy() and never inflated. The previously held
                            // nativeAd gets the same call before it is replaced, so only the
                            // latest one is kept.
                            if (isDestroyed() || isFinishing() || isChangingConfigurations())
                            {
                                ad.destroy();
                                return;
                            }

                            if (nativeAd != null)
                                nativeAd.destroy();

                            nativeAd = ad;
                            // The native view is inflated without a parent;
                            // preferenceStore.bindNativeAdView fills it, and it then replaces
                            // whatever adContainer held.
                            nativeAdView = (NativeAdView) getLayoutInflater()
                                    .inflate(R.layout.honore_impet, null);
                            preferenceStore.bindNativeAdView(ad, nativeAdView, false);
                            adContainer.removeAllViews();
                            adContainer.addView(nativeAdView);
                        }
                    });

                    //Set ad options
                    VideoOptions adOptions = new VideoOptions.Builder()
                            .setStartMuted(true)
                            .build();
                    // Video inside a native ad starts muted.
                    builder.withNativeAdOptions(new com.google.android.gms.ads.nativead.NativeAdOptions.Builder()
                            .setVideoOptions(adOptions)
                            .build());

                    //Add event listener
                    com.google.android.gms.ads.AdListener event = new com.google.android.gms.ads.AdListener()
                    {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error)
                        {
                            // A native failure removes the view, logs the error, advances the
                            // stage and tries the AdMob banner. A banner failure then leads back
                            // to loadFacebookAd.
                            adContainer.removeView(nativeAdView);
                            analytics.logEvent(baseContext, "Admob", "Native",
                                    "Error: " + error);
                            advanceAdStage();
                            loadAdmobBanner();
                        }

                        @Override
                        public void onAdClosed()
                        {
                            analytics.logEvent(baseContext, "Admob", "Native", "Closed");
                        }

                        @Override
                        public void onAdClicked()
                        {
                            analytics.logEvent(baseContext, "Admob", "Native", "Click");
                        }

                    };

                    //Build the ad loader
                    adLoader = builder.withAdListener(event)
                            .build();

                    //Build the native ad request
                    AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                    AdRequest adRequest = adRequestBuilder.build();

                    //Call for a new ad
                    adLoader.loadAd(adRequest);

                }
                else
                {
                    loadAdmobBanner();
                }
            }
            else
            {
                advanceAdStage();
                loadFacebookAd();
            }
        }
        else
        {
            loadWebBanner();
        }
    }

    private void loadAdmobBanner()
    {
        // Third link of the waterfall, again limited to premiumUser with an existing container.
        // Without them it returns to loadFacebookAd without advancing; that call advances if its
        // own conditions fail. Past maxAdStage it loads the web banner.
        if (adStage <= maxAdStage)
        {
            if (PassaitSenvo.premiumUser && adContainer != null)
            {
                // Each call creates a new AdView. The field keeps only the latest, which onPause,
                // onResume and onDestroy pause, resume and destroy.
                bannerAdView = new AdView(baseContext);

                // The size comes from preferenceStore.getAdSize, computed for this activity.
                bannerAdView.setAdSize(preferenceStore.getAdSize(baseContext, activity));

                bannerAdView.setAdUnitId(getString(R.string.ppossiblManas));
                adContainer.setGravity(Gravity.CENTER);

                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                AdRequest adRequest = adRequestBuilder.build();
                // The view joins the centred container before its request is issued, and the
                // listener below is attached after loadAd has been called.
                adContainer.addView(bannerAdView);
                bannerAdView.loadAd(adRequest);

                bannerAdView.setAdListener(new com.google.android.gms.ads.AdListener()
                {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error)
                    {
                        // On failure the banner is removed, the error is logged and the stage
                        // advances before going back to the Facebook link.
                        adContainer.removeView(bannerAdView);
                        analytics.logEvent(baseContext, "Admob", "Banner",
                                "Error: " + error);
                        advanceAdStage();
                        loadFacebookAd();
                    }

                    @Override
                    public void onAdOpened()
                    {

                    }

                    @Override
                    public void onAdClosed()
                    {
                        analytics.logEvent(baseContext, "Admob", "Banner", "Closed");
                    }

                    @Override
                    public void onAdClicked()
                    {
                        analytics.logEvent(baseContext, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdImpression()
                    {
                    }

                });
            }
            else
            {
                loadFacebookAd();
            }
        }
        else
        {
            loadWebBanner();
        }
    }

    /**
     * Web banner view found in the layout. While the network is available it follows the
     * activity's pause and resume, and onDestroy destroys it.
     */
    private WebView webView;
	/**
	 * Set by onReceivedError during a load and cleared when the next load starts. onPageFinished
	 * hides the banner when it is set.
	 */
	private boolean pageError;

	@SuppressLint("SetJavaScriptEnabled")
	private void loadWebBanner()
	{
		// Without network the method does nothing, and the view keeps the visibility its layout
		// gave it.
		boolean internetAvailable = preferenceStore.isNetworkAvailable(baseContext);

		if (internetAvailable)
		{
			webView = findViewById(R.id.zapercueDainess);

			// Layouts that lack the web banner view stop here.
			if (webView != null)
			{
				webView.setVisibility(View.VISIBLE);
				webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			else
			{
				return;
			}

            final WebSettings webSettings = webView.getSettings();

			// Third-party cookies are accepted on Lollipop and later, the API level where the
			// per-WebView cookie setting exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

			// JavaScript, DOM storage, pop-up windows and multiple windows are all turned on for
			// the banner page.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);
			webSettings.setDomStorageEnabled(true);
			webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			webSettings.setSupportMultipleWindows(true);

			// With pop-ups allowed, each new window request gets a throwaway WebView. The first
			// URL it tries to load is passed to openUrl instead of being shown.
			boolean allowPopups = preferenceStore.allowPopups(baseContext);

			if (allowPopups)
			{
				webView.setWebChromeClient(new WebChromeClient()
				{
					@Override
					public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
					{
						WebView tempView = new WebView(view.getContext());
						// The transport returns the new WebView to the page that asked for it, and
						// sendToTarget completes that request.
						WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
						transport.setWebView(tempView);
						resultMsg.sendToTarget();
						tempView.setWebViewClient(new WebViewClient()
						{
							@SuppressLint("NewApi")
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
							{
								// The request-based overload delegates to the string overload, so
								// both API paths share one rule.
								String url = request.getUrl().toString();

								return shouldOverrideUrlLoading(view, url);
							}

							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url)
							{
								if (url != null && !url.isEmpty())
								{
									preferenceStore.openUrl(baseContext, url);
								}

								// The throwaway view is never added to the layout; the URL has
								// already been handed on above.
								return false;
							}
						});
						return true;
					}
				});
			}

			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					if (url != null && (url.startsWith("http://")
							|| url.startsWith("https://") || url.startsWith("market://")) && !url.endsWith(".banner.html"))
					{
						preferenceStore.openUrl(baseContext, url);
						return true;
					}

					return false;
				}

				@Override
				public void onLoadResource(WebView view, String url)
				{

				}

				@Override
				public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
				{
					super.doUpdateVisitedHistory(view, url, isReload);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					// A new load starts clean, so an earlier failed load no longer hides the
					// banner.
					pageError = false;
				}

				@Override
				public void onPageFinished(WebView view, String url)
				{
					if (pageError)
						webView.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					pageError = true;
				}
			});

			// The page address is a resource prefix followed by a/, the package name and
			// .banner.html; that suffix is what the link rule above keeps inside the view.
			webView.loadUrl(getResources().getString(R.string.lveriteChaldee)
					+ "a/" + getPackageName() + ".banner.html");
		}
	}

	/**
	 * Queues the chapter on the shared engine with QUEUE_ADD, from row speakIndex onward. For each
	 * row it queues the commentary, if any, with 900 ms of silence, then the verse under the
	 * Chapter id with 800 ms of silence. The book and chapter title plus one second of silence
	 * come first only when speakIndex is 0. Example: speakIndex 3 in a ten-row chapter queues rows
	 * 4 to 10 with no title. It needs ttsReady and no active search; otherwise it shows a toast.
	 */
	private void speakChapter(Cursor cursor)
    {
        if (analytics != null)
        {
            analytics.logEvent(baseContext, "Chapter", "TTS", bookName + " " + chapterNumber);
        }

        boolean unavailable = !ttsReady || searching;

        if (unavailable)
        {
            Toast.makeText(activity,
                    getResources().getStringArray(R.array.adonneesZqujy)[0],
                    Toast.LENGTH_LONG).show();
            return;
        }

        try
        {
            if (speechRef != null && speechRef.get() != null)
            {
                HashMap<String, String> params = speechParams("Chapter");
                HashMap<String, String> params2 = speechParams("Header");
                HashMap<String, String> params3 = speechParams("Silence");

                // When isTtsBusy reports true, a notice is shown, but queuing goes on anyway.
                if(preferenceStore.isTtsBusy(baseContext))
                {
                    preferenceStore.showToast(
                            baseContext,
                            rootView,
                            String.valueOf(getResources().getText(R.string.fenseiCraigne)),
                            "SHORT",
                            4);
                }

                // The sound icon keeps the playing colour until onDone resets it at the end of the
                // reading.
                soundIcon.setColorFilter(getResources()
                        .getColor(R.color.lailleurDirigea));

                int verseNum;
                String commVal;

                // The chapter title is only announced when reading starts from the top
                if (speakIndex == 0)
                {
                    speechRef.get().speak(bookName +
                            " " + chapterNumber, TextToSpeech.QUEUE_ADD, params2);
                    speechRef.get().playSilence(1000, TextToSpeech.QUEUE_ADD, params3);
                }

                if (cursor != null && !cursor.isClosed())
                {
                    // Stored so that onDone can tell when speakIndex has passed every row.
                    cursorCount = cursor.getCount();

                    // moveToPosition fails when speakIndex is at or beyond the row count, and then
                    // no verse is queued.
                    if (cursor.moveToPosition(speakIndex))
                    {
                        do
                        {
                            // numero must parse as an integer. It keys the commentary lookup
                            // together with bookIndex and chapterNumber.
                            verseNum = Integer.parseInt(cursor.getString(cursor
                                    .getColumnIndexOrThrow("numero")));
                            commVal = database.getCommentary(bookIndex, chapterNumber, verseNum);

                            if (commVal != null && !commVal.equals(""))
                            {
                                // Commentary is queued with no utterance id, so finishing it never
                                // counts towards speakIndex.
                                speechRef.get().speak(
                                        commVal,
                                        TextToSpeech.QUEUE_ADD,
                                        null);
                                speechRef.get().playSilence(900, TextToSpeech.QUEUE_ADD, params3);
                            }

                            String verse = cursor.getString(cursor.getColumnIndexOrThrow("texto"));

                            if (verse != null && !verse.equals(""))
                            {
                                speechRef.get().speak(
                                        verse,
                                        TextToSpeech.QUEUE_ADD,
                                        params);
                                speechRef.get().playSilence(800, TextToSpeech.QUEUE_ADD, params3);
                            }

                        }
                        while (cursor.moveToNext());
                    }

                    speechRef.get().speak(null, TextToSpeech.QUEUE_FLUSH, params);
                }
            }
        }
        catch (Resources.NotFoundException ignored)
        {
        }
    }

	/**
	 * Creates a fresh engine and carries on with the request once it has initialised. Flag 1 reads
	 * the chapter from the adapter cursor, flag 2 reads the given verse, and any other flag only
	 * closes the progress dialog. Settings are reread on each call, so changes made elsewhere
	 * apply on the next start. Any earlier shared engine is shut down before the new one is
	 * stored.
	 */
	private void startSpeech(int flag, String verse, String verseNo)
    {
        progressDialog = new ProgressDialog(baseContext);

        // An empty verse number means a chapter reading, and the dialog title is chosen on that
        // basis.
        if (verseNo == null || verseNo.equals(""))
        {
            progressDialog.setTitle(getResources().getString(R.string.ssgwciEnterra));
        }
        else
        {
            progressDialog.setTitle(getResources().getString(R.string.lexcremeFamille));
        }
        progressDialog.setMessage(getResources().getString(R.string.lnestNentre));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);

        // The dialog is shown only while the activity is alive. onStart, onDone, onRangeStart and
        // the error paths dismiss it.
        if (activity != null && !activity.isFinishing())
            progressDialog.show();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        audioLanguage
                = settings.getString("pref_audio_lang",
                getString(R.string.omeprisMojeb));
        audioVoices = settings.getString("pref_audio_voices",
                null);
        // Speed and pitch are stored in tenths. Example: a stored speed of 15 gives a rate of 1.5
        // and a pitch of 12 gives 1.2. A stored 0 means unset and gives the defaults 1.1 and 0.8.
        speechRate = settings.getInt("pref_audio_speed", 0);
        speechPitch = settings.getInt("pref_audio_voice", 0);

        speechRate = speechRate == 0 ? 1.1 : (float) speechRate / 10;
        speechPitch = speechPitch == 0 ? 0.8 : (float) speechPitch / 10;

        if (speechRef != null && speechRef.get() != null)
            speechRef.get().shutdown();
        // The engine package is named explicitly. Initialisation is asynchronous, so the lambda
        // runs later, after the listener below has already been attached.
        speechRef = new SoftReference<>(new TextToSpeech(getApplicationContext(),
                status ->
                {
                    if (status == TextToSpeech.SUCCESS)
                    {
                        try
                        {
                            if (speechRef != null && speechRef.get() != null)
                            {
                                // The stored tag separates language and country with an
                                // underscore. Replacing it with a hyphen gives a form that
                                // forLanguageTag accepts; for example, fr_FR becomes fr-FR.
                                speechRef.get().setLanguage(Locale.forLanguageTag(audioLanguage.replace('_', '-')));
                                speechRef.get().setPitch((float) speechPitch);
                                speechRef.get().setSpeechRate((float) speechRate);
                            }

                            // Voice objects exist only from Lollipop on, so older devices keep
                            // just the locale, pitch and rate.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            {
                                // Stored voice: name;language_country;quality;latency;network;[features]
                                if (audioVoices != null && audioVoices.contains(";") && audioVoices.length() > 1)
                                {
                                    // Fields 0 to 5 are read. The name comes first. The
                                    // language_country field is split on the underscore into
                                    // Locale parts. Quality and latency are parsed as integers and
                                    // the network field as a boolean. The bracketed feature list
                                    // loses its first and last characters and is then split on
                                    // commas; for example, [a,b] gives the set a and b.
                                    String[] stringParts = audioVoices.split(";");

                                    if (stringParts.length > 1)
                                    {
                                        String[] innerParts = stringParts[1].split("_");
                                        String strings = stringParts[5];
                                        String[] enableStrings = strings.substring(1, strings.length() - 1)
                                                .split(",");
                                        Set<String> enableSet = new HashSet<>(Arrays.asList(enableStrings));

                                        // The word female contains male, so the first test
                                        // excludes it. A name with female gains the female
                                        // feature, and one with male alone gains male.
                                        if (stringParts[0].contains("male") && !stringParts[0].contains("female"))
                                        {
                                            enableSet.add("male");
                                        }
                                        else if (stringParts[0].contains("female"))
                                        {
                                            enableSet.add("female");
                                        }

                                        Voice voice = new Voice(stringParts[0],
                                                new Locale(innerParts[0], innerParts[1]),
                                                Integer.parseInt(stringParts[2]),
                                                Integer.parseInt(stringParts[3]),
                                                Boolean.parseBoolean(stringParts[4]), enableSet);

                                        if (speechRef != null && speechRef.get() != null)
                                            speechRef.get().setVoice(voice);
                                    }
                                }
                            }

                            // Set even when no stored voice was applied; the language, pitch and
                            // rate set above are in effect either way.
                            ttsReady = true;

                            if (flag == 1)
                            {
                                speakChapter(verseAdapter.getCursor());
                            }
                            else if (flag == 2)
                            {
                                speakVerse(verse, verseNo);
                            }
                            else
                            {
                                progressDialog.dismiss();
                            }
                        }
                        catch (NullPointerException ignored)
                        {
                        }
                    }
                    else if (status == TextToSpeech.ERROR)
                    {
                        // On init failure the engine stays stored but ttsReady stays false, so the
                        // next play request goes through startSpeech again.
                        ttsReady = false;
                        progressDialog.dismiss();
                        Toast.makeText(activity,
                                getResources().getStringArray(R.array.adonneesZqujy)[0],
                                Toast.LENGTH_LONG).show();
                    }
                },
                "com.google.android.tts"));

        if (speechRef != null && speechRef.get() != null)
        {
            // Attached to the new engine right away, before its init callback has run, so the
            // first utterances already report progress.
            utteranceListener = new UtteranceProgressListener()
            {
                @Override
                public void onStart(String utteranceId)
                {
                    // Playback has begun, so the waiting dialog closes.
                    progressDialog.dismiss();
                }

                @Override
                public void onDone(String utteranceId)
                {
                    progressDialog.dismiss();

                    // Each completed verse of a chapter reading moves speakIndex on, so a
                    // reading that is started again resumes from that row. The index goes back to
                    // 0 once it equals the row count or after a single "Verse" utterance. The icon
                    // change is posted to the list because progress callbacks arrive off the main
                    // thread.
                    if (speakIndex != cursorCount && !utteranceId.equals("Verse"))
                    {
                        if (utteranceId.equals("Chapter"))
                            speakIndex = speakIndex + 1;
                    }
                    else
                    {
                        listView.post(() ->
                        {
                            try
                            {
                                soundIcon.setColorFilter(getResources()
                                        .getColor(R.color.bpkdtuVbyrm));
                            }
                            catch (Exception ignored)
                            {
                            }
                        });
                        speakIndex = 0;
                    }
                }

                @Override
                public void onError(String utteranceId)
                {
                    // Any utterance error ends the session: the position goes back to 0 and
                    // ttsReady is cleared, so the next request reinitialises the engine. The toast
                    // is posted to the UI thread.
                    speakIndex = 0;
                    ttsReady = false;
                    progressDialog.dismiss();
                    runOnUiThread(() -> Toast.makeText(activity,
                            getResources().getStringArray(R.array.adonneesZqujy)[0],
                            Toast.LENGTH_LONG).show());
                }

                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame)
                {
                    // Reports word progress and also closes the dialog, on engines that send range
                    // callbacks.
                    progressDialog.dismiss();
                }
            };

            speechRef.get().setOnUtteranceProgressListener(utteranceListener);
        }
    }

	/**
	 * Reads one verse. First the reference (book, chapter and verse number) under the Header id
	 * with one second of silence, then any commentary with 900 ms of silence, then the verse under
	 * the Verse id, whose completion resets speakIndex and the icon in onDone. verseNo must parse
	 * as an integer for the commentary lookup. It refuses with a toast when the engine is missing
	 * or not ready, or while a search is active.
	 */
	public void speakVerse(String verse, String verseNo)
    {
        boolean unavailable = !ttsReady || searching;

        if (unavailable || speechRef == null || speechRef.get() == null)
        {
            Toast.makeText(activity,
                    getResources().getStringArray(R.array.adonneesZqujy)[0],
                    Toast.LENGTH_LONG).show();
            return;
        }

        try
        {
            HashMap<String, String> params = speechParams("Verse");
            HashMap<String, String> params2 = speechParams("Header");
            HashMap<String, String> params3 = speechParams("Silence");

            if(preferenceStore.isTtsBusy(baseContext))
            {
                preferenceStore.showToast(
                        baseContext,
                        rootView,
                        String.valueOf(getResources().getText(R.string.fenseiCraigne)),
                        "SHORT",
                        4);
            }

            soundIcon.setColorFilter(getResources().getColor(R.color.lailleurDirigea));
            speechRef.get().speak(bookName +
                    " " + chapterNumber + " " + verseNo, TextToSpeech.QUEUE_ADD, params2);
            speechRef.get().playSilence(1000, TextToSpeech.QUEUE_ADD, params3);

            String commVal = database.getCommentary(bookIndex, chapterNumber, Integer.parseInt(verseNo));

            if (commVal != null && !commVal.equals(""))
            {
                speechRef.get().speak(
                        commVal,
                        TextToSpeech.QUEUE_ADD,
                        null);
                speechRef.get().playSilence(900, TextToSpeech.QUEUE_ADD, params3);
            }

            speechRef.get().speak(verse, TextToSpeech.QUEUE_ADD, params);
            speechRef.get().speak(null, TextToSpeech.QUEUE_FLUSH, params);
        }
        catch (Resources.NotFoundException ignored)
        {
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // The loading overlay is hidden as soon as any result arrives, including a null one.
        loadingLayout.setVisibility(View.INVISIBLE);

        // A null or closed cursor leaves the current rows as they are. Otherwise the adapter takes
        // the cursor positioned on its first row.
        if (data != null && !data.isClosed())
        {
            data.moveToFirst();
            verseAdapter.swapCursor(data);
        }
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // The toolbar's up arrow takes the same path as back, including the speech release and the
        // exit-dialog count.
        onBackPressed();
        return true;
    }

    @Override
    public synchronized boolean onQueryTextChange(String newText)
    {
        // A non-empty query makes emptyView visible; toggleOption and collapsing the search view
        // hide it again.
        if (newText != null && !newText.equals(""))
        {
            emptyView.setVisibility(View.VISIBLE);
        }

        searching = true;
        
        // Every change filters the adapter through the FilterQueryProvider set in onCreate.
        // Example: a one-character query reloads the whole chapter, and two characters run
        // searchVerses. Clearing the text ends searching and restarts loader 112 to restore the
        // unfiltered cursor.
        if (newText != null && newText.equals(""))
        {
            verseAdapter.getFilter().filter("");
            searching = false;
            LoaderManager.getInstance(activity).restartLoader(112, null, this);
        }
        else
        {
            verseAdapter.getFilter().filter(newText);
        }
        
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The chapter number goes in the selection slot and the book number in the sort-order
        // slot, while projection and selection arguments stay null. Example: book 43, chapter 3
        // gives the selection 3 and the sort order 43. The loader id is not checked.
        Uri uri = NourricTraits.getInstance().versesUri;
        return new CursorLoader(baseContext, uri, null,
                String.valueOf(chapterNumber), null, String.valueOf(bookNumber));
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // Returning false leaves submit handling to the SearchView; filtering already follows each
        // text change.
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Speech is released, then this back press is counted in the static bootCount. From the
        // tenth counted press onward an exit dialog appears instead of going back. Example: after
        // nine counted presses, the next one shows the dialog, and its third button resets the
        // count to 0 and goes back.
        stopAndReleaseSpeech();
        PassaitSenvo.bootCount = PassaitSenvo.bootCount + 1;

        // When reached from "Remember", the chapter screen is opened for this book in addition to the
        // back handling below.
        if (sourceScreen != null && sourceScreen.equals("Remember"))
        {
            // The chapter list receives the book number, the book name and Remember as its source.
            Intent intent = new Intent(this, bible.ligne.audio.francais.courant.ui.ChaptersActivity.class);
            intent.putExtra("Book", bookNumber);
            intent.putExtra("BookName", bookName);
            intent.putExtra("bxruqmBenja", "Remember");
            startActivity(intent);
        }

        if (PassaitSenvo.bootCount >= 10)
        {
            // The dialog has no title and can be cancelled, so dismissing it without a button
            // leaves the count at its current value.
            exitDialog = new Dialog(this,
                    R.style.pdautresVienn);

            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setCancelable(true);
            LinearLayout linearLayout = (LinearLayout)
                    LayoutInflater.from(this).inflate(R.layout.lagnea_compar, null);

            Button rateButton = linearLayout.findViewById(R.id.yes);
            Button mainButton = linearLayout.findViewById(R.id.more);
            Button quitButton = linearLayout.findViewById(R.id.no);

            exitDialog.setContentView(linearLayout);

            // Shown only while the activity is not finishing.
            if (activity != null && !activity.isFinishing())
                exitDialog.show();

            rateButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    exitDialog.dismiss();
                    exitDialog.cancel();
                    // Resets the count, clears notificationsReady, marks the app as not running
                    // and calls finishAffinity, which finishes this activity and those below it in
                    // the task.
                    PassaitSenvo.bootCount = 0;
                    PassaitSenvo.notificationsReady = false;
                    preferenceStore.setAppRunning(getApplicationContext(), false);
                    finishAffinity();
                }
            });
            mainButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    exitDialog.dismiss();
                    exitDialog.cancel();
                    PassaitSenvo.bootCount = 0;
                    // Logs the choice and opens the address held in a string resource in a viewer.
                    // It then closes the task stack the same way as the first button.
                    analytics.logEvent(baseContext, "Exit menu", "Button", "More");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.jconseFormell)));
                    startActivity(intent);
                    preferenceStore.setAppRunning(getApplicationContext(), false);
                    finishAffinity();
                }
            });
            quitButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Only this button continues with the normal back action.
                    PassaitSenvo.bootCount = 0;
                    exitDialog.dismiss();
                    LespacAucune.super.onBackPressed();
                }
            });
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The framework calls this only for changes the activity declares it handles. The flag
        // then stops onResume from showing an interstitial.
        super.onConfigurationChanged(newConfig);
        needsRefresh = true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handles the long-press menu of a verse row. Values come from the row's ViewHolder, as
        // displayed, and from the adapter cursor. Item 7777 is the extra copy-note entry that
        // onCreateContextMenu adds when the row shows a footnote. Actions that change stored data
        // restart loader 112 to redraw.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)
                item.getMenuInfo();
        int verse_pos = info.position;
        currentCursor = verseAdapter.getCursor();

        if (currentCursor.getCount() == 0 || currentCursor == null)
            return super.onContextItemSelected(item);

        final LinearLayout linearLayout = (LinearLayout) info.targetView;
        VerseAdapter.ViewHolder rowHolder = (VerseAdapter.ViewHolder) linearLayout.getTag();
        final TextView verseNoText = rowHolder.number;
        final TextView verseText = rowHolder.text;
        final TextView commText = rowHolder.comment;
        final TextView noteText = rowHolder.note;
        // info.id is the row id of the adapter, used as the verse id for favourites, marks and
        // notes.
        final String verseId = String.valueOf(info.id);
        final String verseNo = String.valueOf(verseNoText.getText());
        final String verse = String.valueOf(verseText.getText());
        final String comm = String.valueOf(commText.getText());
        final String note = String.valueOf(noteText.getText());
        // The three share texts are built for every selection; preferenceStore.buildShareText
        // formats each one by its target key FB, Other or WA.
        final String fbShare = preferenceStore.buildShareText(baseContext, "FB", bookName, String
                .valueOf(chapterNumber), verseNo, verse);
        final String otherShare = preferenceStore.buildShareText(baseContext, "Other", bookName, String
                .valueOf(chapterNumber), verseNo, verse);
        final String wShare = preferenceStore.buildShareText(baseContext, "WA", bookName, String
                .valueOf(chapterNumber), verseNo, verse);

        switch (item.getItemId())
        {
            case R.id.fav:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Menu", "Favorites");

                // The boolean returned by toggleFavorite selects which of two toasts is shown.
                if (database.toggleFavorite(verseId))
                {
                    preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources()
                                    .getText(R.string.yabattPress)), "SHORT",
                            1);
                }
                else
                {
                    preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources()
                                    .getText(R.string.caccorTemoign)), "SHORT",
                            1);
                }

                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;

            case 7777:
                // Copies the footnote text as displayed in the row.
                ClipboardManager copyManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                if (copyManager != null)
                {
                    copyManager.setPrimaryClip(ClipData.newPlainText(getResources()
                            .getText(R.string.app_name), note));
                    preferenceStore.showToast(baseContext, rootView,
                            String.valueOf(getResources().getText(R.string.himpunQvziu)), "SHORT",
                            0);
                }
                return true;

            case R.id.mark:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Menu", "Mark");
                // Reading the background as a ColorDrawable works because getView always colours
                // rows through setBackgroundColor.
                int color2 = ((ColorDrawable) linearLayout.getBackground()).getColor();
                String marked = currentCursor.getString(currentCursor.getColumnIndexOrThrow("mark"));

                // A mark of 0 means no highlight, and the colour sheet opens. Any other value is
                // cleared to 0, and the row fades from its current colour to backgroundColor over
                // 300 ms.
                if (marked.equals("0"))
                {
                    showColorSheet(verseId, verse_pos, color2, verseNo, verse);
                }
                else
                {
                    database.setMark(verseId, 0);

                    preferenceStore.animateHighlight(baseContext, linearLayout, color2, backgroundColor, 300, 0);
                    preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources()
                                    .getText(R.string.zinjustSamarie)), "SHORT",
                            3);
                }

                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                return true;

            case R.id.face:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Menu", "Facebook");

                // The shared link is the app's store page with referrer parameters built from the
                // package name; the verse text goes in as the quote.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(fbShare)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()
                                + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb" + "%26utm_term%3D" + getPackageName()))
                        .build();
                new com.facebook.share.widget.ShareDialog(this).show(content);
                return true;

            case R.id.whats:
                // Runs only when isWhatsappInstalled reports the app present. The intent is
                // limited to that one package and carries the plain-text share.
                if (preferenceStore.isWhatsappInstalled(baseContext))
                {
                    try
                    {
                        if (analytics != null)
                            analytics.logEvent(baseContext, "Chapter", "Menu", "Whatsapp");
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_SEND);
                        i.setPackage("com.whatsapp");
                        i.putExtra(Intent.EXTRA_TEXT, wShare);
                        i.setType("text/plain");
                        startActivity(i);
                    }
                    catch (ActivityNotFoundException ignored)
                    {
                    }
                }
                return true;

            case R.id.share:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Menu", "Share");

                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.cinteretConve));
                share.putExtra(Intent.EXTRA_TEXT, otherShare);
                share.setType("text/plain");
                startActivity(Intent.createChooser(share,
                        getResources().getString(R.string.nlibremeDisci)));
                return true;

            case R.id.copy:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Menu", "Copy");
                ClipboardManager textManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                if (textManager != null)
                {
                    textManager.setPrimaryClip(ClipData.newPlainText(getResources()
                            .getText(R.string.app_name), otherShare));
                    preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources()
                                    .getText(R.string.himpunQvziu)), "SHORT",
                            0);
                }
                return true;

            case R.id.share_as_img:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Menu", "Share with img");

                // The share style comes from preferenceStore.getShareStyle, and chapterCount goes
                // along with the verse reference.
                preferenceStore.shareVerseImage(baseContext, "Verse", chapterCount, verse, bookName,
                        verseNo, chapterNumber, bookNumber, preferenceStore.getShareStyle(baseContext));
                return true;

            case R.id.copycom:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Menu", "Copy commentary");

                // Nothing is copied when the row has no commentary.
                if (!comm.equals(""))
                {
                    ClipboardManager copyManager2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                    if (copyManager2 != null)
                    {
                        copyManager2.setPrimaryClip(ClipData.newPlainText(getResources()
                                .getText(R.string.app_name), comm));
                        preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources()
                                .getText(R.string.himpunQvziu)), "SHORT", 0);
                    }
                }
                return true;

            case R.id.listen:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Menu", "Listen");

                // Works as a toggle: it stops current speech when playing. Otherwise it speaks
                // this verse now if the engine is ready, or starts the engine with flag 2 so the
                // verse is read after init succeeds.
                if (speechRef != null && speechRef.get() != null
                        && speechRef.get().isSpeaking())
                {
                    speechRef.get().stop();
                    soundIcon.setColorFilter(getResources().getColor(R.color.bpkdtuVbyrm));
                }
                else if (ttsReady)
                {
                    speakVerse(verse, verseNo);
                }
                else
                {
                    startSpeech(2, verse, verseNo);
                }
                return true;

            case R.id.note:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Menu", "Notes");
                // verseId must be numeric. noteOpened makes onDestroy release the note dialog
                // singleton.
                NoteManager.instance.addNote(baseContext, Integer.parseInt(verseId), 0);
                noteOpened = true;
                return true;

            default:
        }

        return super.onContextItemSelected(item);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
	protected void onCreate(Bundle savedInst)
	{
		// Setup runs in this order: orientation record, window style and ads, action bar, prefs,
		// ad choice, colours, extras, list and overlay, loader 112, adapter, icons, clicks, filter
		// and swipes. bookIndex is looked up before the adapter is built, so getView can already
		// query commentary and notes.
		super.onCreate(savedInst);

		setContentView(R.layout.couvr_annon);

		int orientation = getResources().getConfiguration().orientation;

		// PassaitSenvo.splashCount holds the last orientation seen, with 0 meaning none yet. A
		// different orientation sets needsRefresh; for example, opened in portrait and recreated
		// in landscape.
		if (PassaitSenvo.splashCount != 0)
        {
            if (PassaitSenvo.splashCount != orientation)
            {
                needsRefresh = true;
                PassaitSenvo.splashCount = orientation;
            }
        }
		else
		{
            PassaitSenvo.splashCount = orientation;
		}

		activity = this;
		
		ActionBar ab;
		ab = getSupportActionBar();

		preferenceStore.applyWindowStyle(baseContext, getWindow());

		// Ad SDK initialisation and the remote config refresh run only for premiumUser while a
		// network is available.
		if (PassaitSenvo.premiumUser)
        {
            if (preferenceStore.isNetworkAvailable(baseContext))
            {
                preferenceStore.initAds(baseContext.getApplicationContext());
                preferenceStore.refreshConfig(baseContext.getApplicationContext());
            }
        }

		rootView = findViewById(android.R.id.content);
		bottomBar = findViewById(R.id.yguilboaCentain);
		adContainer = findViewById(R.id.smarieScien);
        emptyView = findViewById(android.R.id.empty);

		// The title bar uses a custom view whose TextView shows the book and chapter and opens the
		// chapter picker when tapped.
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
            @SuppressLint("InflateParams")
			View customView = LayoutInflater
					.from(LespacAucune.this)
					.inflate(R.layout.ordonne_enfan, null);
            titleView = customView.findViewById(R.id.tmillierSchaph);
            ab.setCustomView(customView);
            ab.setDisplayShowCustomEnabled(true);
		}

		// The default font size comes from a string resource, which must parse as an integer.
		fontSize = prefs.getInt("fontSize", Integer.parseInt(baseContext
				.getString(R.string.eeprouvDisan)));
		bookTotal = prefs.getInt("bookTotal", 0);
		showComments = prefs.getBoolean("showComments", true);
		showNotes = prefs.getBoolean("showNotes", true);
		showNumbers = prefs.getBoolean("showNumbers", true);
		boolean noBanner = prefs.getBoolean("noBanner", false);
		nightMode = prefs.getInt("modType", 1);
		purchased = prefs.getBoolean("isPurchased", false);

		// Counts each creation of this screen in the shared session counter.
		PassaitSenvo.sessionLimit = PassaitSenvo.sessionLimit + 1;
		PassaitSenvo.processName = prefs.getString("qtaqbfHaterai", "DEFAULT");

		if (analytics != null)
		{
			analytics.trackScreen(LespacAucune.this, "Verses");
		}

		final View contenido = findViewById(R.id.contenido);

		// Ads load only with a network and with neither noBanner nor isPurchased set. getAdMode
		// picks where the waterfall starts: 0 hides the container, 1 starts at Facebook, 2 at
		// AdMob native, 3 goes straight to the web banner and 4 to the AdMob banner. Other values
		// load nothing.
		if (preferenceStore.isNetworkAvailable(baseContext) && !noBanner && !purchased)
		{
			int adUnit = preferenceStore.getAdMode(LespacAucune.this);

			switch (adUnit)
			{
				case 0:
                    if (adContainer != null)
                    {
                        adContainer.removeAllViews();
                        adContainer.setVisibility(View.GONE);
                        contenido.setPadding(0, 0, 0, 0);
                    }
					break;

				case 1:
					loadFacebookAd();
					break;

				case 2:
					loadAdmobNative();
					break;

				case 3:
					loadWebBanner();
					break;

				case 4:
					loadAdmobBanner();
					break;

				default:
					break;
			}
		}

		// With ads off, the container is hidden and the content padding removed, so the list takes
		// the freed space.
		if (noBanner || purchased)
		{
            if (adContainer != null)
            {
                adContainer.setVisibility(View.GONE);
                contenido.setPadding(0, 0, 0, 0);
            }
		}

		backgroundColor = getResources().getColor(R.color.ifilsCeintur);
		dimColor = getResources().getColor(R.color.lailleurDirigea);
		textColor = getResources().getColor(R.color.bpkdtuVbyrm);
		accentColor = getResources().getColor(R.color.nviendraLexamin);
		noteColor = getResources().getColor(R.color.ccirconcMoime);
		// The stored values 1 and 2 that the menu toggle writes are the MODE_NIGHT_NO and
		// MODE_NIGHT_YES constants.
		AppCompatDelegate.setDefaultNightMode(nightMode);

		final Bundle extras = getIntent().getExtras();

		if (extras != null)
		{
			// Missing extras read as 0 or null. A missing Ver leaves no verse to scroll to, and a
			// missing source skips the interstitial check in onResume.
			bookNumber = extras.getInt("Book");
			chapterNumber = extras.getInt("Chap");
			verseNumber = extras.getInt("Ver");
			chapterCount = extras.getInt("ChapQuant");
			bookName = extras.getString("BookName");
			dailyFlag = extras.getInt("Daily");
			sourceScreen = extras.getString("bxruqmBenja");

			if (sourceScreen != null && (sourceScreen.equals("Daily") || sourceScreen.equals("Remember")))
			{
                PassaitSenvo.openedFromReminder = true;
			}

			// The chapter is saved as text under last plus the book name, the same key that
			// navigateChapter updates, and lastBook records the book.
			if (dailyFlag == 1)
			{
				SharedPreferences.Editor settingsEditor = prefs.edit();
				settingsEditor.putString("last" + bookName, String.valueOf(chapterNumber));
				settingsEditor.putInt("lastBook", bookNumber);
				settingsEditor.apply();
				NotificationManager notificationManager = (NotificationManager)
						getSystemService(Context.NOTIFICATION_SERVICE);

				if (notificationManager != null)
				    notificationManager.cancel(3010);
			}
		}

        // The list filters by text, keeps a single choice and runs the empty scroll listener.
        listView = findViewById(android.R.id.list);
        listView.setTextFilterEnabled(true);
        listView.setOnScrollListener(scrollListener);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setSelector(R.color.lmoitieIrrepre);

        // The overlay covers the content with a centred spinner in a 100 by 100 box until
        // onLoadFinished hides it. The same spinner is also the list's empty view.
        loadingLayout = new RelativeLayout(baseContext);
		loadingLayout.setBackgroundColor(getResources().getColor(R.color.ifilsCeintur));

		ProgressBar progressBar = new ProgressBar(baseContext, null, android.R.attr.progressBarStyleLarge);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		progressBar.setIndeterminate(true);
		listView.setEmptyView(progressBar);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		loadingLayout.addView(progressBar, params);
		rootView.addView(loadingLayout);
		// forceLoad asks the loader to run its query straight away.
		LoaderManager.getInstance(activity).initLoader(112, null,
                this).forceLoad();

        // The title reads book name, a space, then chapter number.
        titleView.setText(MessageFormat.format("{0} {1}", bookName, chapterNumber));

        bookIndex = database.getBookIndex(bookNumber);

        verseAdapter = createVerseAdapter(showComments, showNotes, showNumbers);
        listView.setAdapter(verseAdapter);

		// List rows are zero-based, so verse 5 is row 4. The scroll is posted so it runs after the
		// list has laid out, and any error there is swallowed.
		if (verseNumber != 0)
		{
			listView.post(new Runnable()
			{
				@Override
				public void run()
				{
                    try
                    {
                        listView.smoothScrollToPositionFromTop(verseNumber - 1, 0, 120);
                        listView.setSelection(verseNumber - 1);
                    }
                    catch (Exception ignored)
                    { }
				}
			});
		}

		ImageView homeIcon = findViewById(R.id.home);

		homeIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(LespacAucune.this, DivisCommett.class);
				startActivity(intent);
			}
		});

		ImageView prevIcon = findViewById(R.id.prev);
		ImageView nextIcon = findViewById(R.id.next);

		// Prev is dimmed only at book 1, chapter 1, and next only at the last chapter of book
		// bookTotal. Both icons still respond, and navigateChapter returns early at those ends.
		if (bookNumber == 1 && chapterNumber == 1)
		{
			prevIcon.setColorFilter(getResources().getColor(R.color.lprofesHumbl));
		}
		else
		{
			prevIcon.setColorFilter(getResources().getColor(R.color.bpkdtuVbyrm));
		}

		if (bookNumber == bookTotal && chapterNumber == chapterCount)
		{
			nextIcon.setColorFilter(getResources().getColor(R.color.lprofesHumbl));
		}
		else
		{
			nextIcon.setColorFilter(getResources().getColor(R.color.bpkdtuVbyrm));
		}

		prevIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { navigateChapter("prev"); }
		});
		nextIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { navigateChapter("next"); }
		});

        // Toggle: stops if speaking; otherwise it reads the chapter now if the engine is ready, or
        // initialises it with flag 1.
        soundIcon = findViewById(R.id.sound);
        soundIcon.setColorFilter(getResources().getColor(R.color.bpkdtuVbyrm));

        soundIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (speechRef != null && speechRef.get() != null
                        && speechRef.get().isSpeaking())
                {
                    speechRef.get().stop();
                    soundIcon.setColorFilter(getResources().getColor(R.color.bpkdtuVbyrm));
                }
                else
                {
                    if (ttsReady)
                    {
                        speakChapter(verseAdapter.getCursor());
                    }
                    else
                    {
                        startSpeech(1, "", "");
                    }
                }
            }
        });

        commentsIcon = findViewById(R.id.comments);

        // When the resource ysuivaiSejou is 0, the comments feature is off: the icon is hidden and
        // gets no listener. getView and the context menu check the same resource.
        if (getResources().getString(R.string.ysuivaiSejou).equals("0"))
        {
            commentsIcon.setVisibility(View.GONE);
        }
        else
        {
            commentsIcon.setColorFilter(showComments ? getResources()
                    .getColor(R.color.bpkdtuVbyrm) : getResources().getColor(R.color.lserionPhara));

            commentsIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) { toggleOption(1); }
            });
        }

		notesIcon = findViewById(R.id.notes);

		// The resource xjwgzSalair plays the same role for notes.
		if (getResources().getString(R.string.xjwgzSalair).equals("0"))
        {
            notesIcon.setVisibility(View.GONE);
        }
        else
        {
            notesIcon.setColorFilter(showNotes ? getResources()
                    .getColor(R.color.bpkdtuVbyrm) : getResources().getColor(R.color.lserionPhara));

            notesIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) { toggleOption(2); }
            });
        }

		// Verse numbers have no resource switch, so this icon is always wired.
		numbersIcon = findViewById(R.id.numbers);
		numbersIcon.setColorFilter(showNumbers ? getResources()
				.getColor(R.color.bpkdtuVbyrm) : getResources().getColor(R.color.lserionPhara));
		numbersIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) { toggleOption(3); }
		});

        ImageView textIcon = findViewById(R.id.text);
        textIcon.setColorFilter(getResources().getColor(R.color.bpkdtuVbyrm));

        textIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The text-size dialog gets the full chapter context and dailyFlag; textSizeOpened
                // lets onStop and onDestroy close it.
                analytics.logEvent(baseContext, "Chapter", "Click", "Font");
                TextSizeHelper.instance.show(baseContext, verseNumber,
                        bookNumber, chapterNumber, chapterCount, bookName, dailyFlag);
                textSizeOpened = true;
            }
        });

        registerForContextMenu(listView);

        // Tapping a row toggles its highlight. An unmarked row opens the colour sheet. A marked
        // row is cleared at once with a 300 ms fade from its current colour to backgroundColor,
        // and dailyFlag is passed on.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id)
            {
                currentCursor = (Cursor) verseAdapter.getItem(position);

                if (currentCursor != null)
                {
                    VerseAdapter.ViewHolder rowHolder = (VerseAdapter.ViewHolder) view.getTag();
                    String verse = String.valueOf(rowHolder.text.getText());
                    String verse_no = String.valueOf(rowHolder.number.getText());
                    String verse_id = String.valueOf(id);
                    String marked = currentCursor.getString(currentCursor
                            .getColumnIndexOrThrow("mark"));
                    int color = ((ColorDrawable) view.getBackground()).getColor();

                    if (marked.equals("0"))
                    {
                        showColorSheet(verse_id, position, color, verse_no, verse);
                    }
                    else
                    {
                        database.setMark(verse_id, 0);
                        preferenceStore.animateHighlight(baseContext, view, color, backgroundColor, 300, dailyFlag);
                        preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources()
                                        .getText(R.string.zinjustSamarie)), "SHORT", 3);
                    }

                    view.setSelected(true);

                    LoaderManager.getInstance(activity).restartLoader(112, null, LespacAucune.this);
                }
            }
        });

        // An empty constraint returns the adapter's current cursor. A single character reloads the
        // full chapter. Two or more characters run searchVerses on this book and chapter.
        verseAdapter.setFilterQueryProvider(new FilterQueryProvider()
        {
            public Cursor runQuery(CharSequence constraint)
            {
                if (constraint != null && constraint.length() != 0)
                {
                    if (constraint.length() > 1)
                    {
                        return database.searchVerses(bookNumber,
                                chapterNumber, constraint.toString());
                    }
                    else
                    {
                        return database.getVerses(bookNumber, chapterNumber);
                    }
                }
                else
                {
                    return verseAdapter.getCursor();
                }
            }
        });

        titleView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // chapterDialogOpened lets onPause and onDestroy close the picker.
                ChapterPicker.instance.show(baseContext, bookNumber, chapterCount, bookName);
                chapterDialogOpened = true;
            }
        });

        //Attach a GestureListener to the ListView, to enable swiping between chapters
		listView.setOnTouchListener(new GestureListener(baseContext)
		{
			// Swiping right opens the previous chapter and swiping left the next. The other two
			// callbacks hide and show the bottom bar.
			@Override
			public void onSwipeRight()
			{
				navigateChapter("prev");
			}

			@Override
			public void onSwipeLeft()
			{
				navigateChapter("next");
			}

			@Override
			public void onHideControls()
			{
				bottomBar.setVisibility(View.GONE);
			}

			@Override
			public void onShowControls()
			{
				bottomBar.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Builds the verse menu and fits it to the pressed row. Copy-commentary is hidden when its
		// feature resource is 0, or when the row's commentary is empty or equals the himpunQvziu
		// text. The note entry is hidden when notes are off. It is retitled, with an extra copy
		// item (id 7777, order 9), when the row shows a footnote different from the rinfideArides
		// text.
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.patria_submerg, menu);
		MenuItem fav = menu.findItem(R.id.fav);
		MenuItem mark = menu.findItem(R.id.mark);
		MenuItem whats = menu.findItem(R.id.whats);
		MenuItem note = menu.findItem(R.id.note);
		MenuItem copyCom = menu.findItem(R.id.copycom);
        AdapterView.AdapterContextMenuInfo menuInfo2 = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final LinearLayout linearLayout = (LinearLayout) menuInfo2.targetView;
        VerseAdapter.ViewHolder rowHolder = (VerseAdapter.ViewHolder) linearLayout.getTag();
        final TextView commText = rowHolder.comment;
		final TextView noteText = rowHolder.note;
		final String commentary = String.valueOf(commText.getText());
        final String verse_id = String.valueOf(menuInfo2.id);
		final String footnote = String.valueOf(noteText.getText());

        if (getResources().getString(R.string.ysuivaiSejou).equals("0"))
        {
            copyCom.setVisible(false);
        }
        if (commentary.equals("") || commentary.contentEquals(baseContext.getResources().getText(R.string.himpunQvziu)))
            copyCom.setVisible(false);

        if (getResources().getString(R.string.xjwgzSalair).equals("0"))
        {
            note.setVisible(false);
        }
        else
        {
            if (!footnote.equals("") && !footnote
                    .contentEquals(baseContext.getResources().getText(R.string.rinfideArides)))
            {
                note.setTitle(getResources().getText(R.string.afasseHairen));
                menu.add(Menu.NONE, 7777, 9, baseContext.getResources().getText(R.string.cnabandoSauves));
            }
        }

		// The direct share entry appears only when isWhatsappInstalled reports the app present.
		whats.setVisible(preferenceStore.isWhatsappInstalled(baseContext));

        // A favourite verse gets the alternative title for the favourite entry.
        if (database.isFavorite(verse_id))
        {
            fav.setTitle(getResources().getText(R.string.vlecoutIndus));
        }

		// The title follows the row's current background: exactly backgroundColor gives one title,
		// and any other colour gives the other.
		if (((ColorDrawable) linearLayout.getBackground()).getColor() == backgroundColor)
			mark.setTitle(getResources().getText(R.string.mcalmeLades));
		else
			mark.setTitle(getResources().getText(R.string.bbrebisVilles));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Inflates two menu resources into one menu and wires the SearchView to this activity. It
	    // retitles the three toggles and the night entry to match the current state, then keeps
	    // the menu in optionsMenu.
	    MenuCompat.setGroupDividerEnabled(menu, true);

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.lintell_philipp, menu);
		inflater.inflate(R.menu.senten_infam, menu);

	    final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchMenuItem = menu.findItem(R.id.trocheLinnoce);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();

		// The hint names the book and chapter being searched.
		searchView.setQueryHint(getResources().getString(R.string.udomineLeverai)
				+ " " + bookName + " " + chapterNumber + "...");

		if (searchManager != null)
		{
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			searchView.setSubmitButtonEnabled(true);
			searchView.setOnQueryTextListener(this);
		}

		MenuItem com = menu.findItem(R.id.comen);
		MenuItem not = menu.findItem(R.id.note);
		MenuItem num = menu.findItem(R.id.numbers);
		MenuItem night = menu.findItem(R.id.menu_night);

		// Only the enabled states get a title here; disabled ones keep the title from the menu
		// resource.
		if (showComments)
			com.setTitle(getResources().getString(R.string.jecritJustifi));
		if (showNotes)
			not.setTitle(getResources().getString(R.string.dbhiwxPrescri));
		if (showNumbers)
			num.setTitle(getResources().getString(R.string.ekypdgEnivr));
		if (nightMode == 2)
			night.setTitle(getResources().getString(R.string.fvoulutDivers));

		// Expanding sets searching, which blocks speech, and greys the sound icon. Collapsing
		// clears both and hides emptyView.
		searchMenuItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener()
                {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item)
                    {
                        searching = false;
                        emptyView.setVisibility(View.INVISIBLE);

						soundIcon.setColorFilter(getResources()
								.getColor(R.color.bpkdtuVbyrm));

                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item)
                    {
                        analytics.logEvent(baseContext, "Chapter", "Click", "Search");
                        searching = true;

						soundIcon.setColorFilter(getResources()
								.getColor(R.color.lserionPhara));
						
                        return true;
                    }
                });

	    this.optionsMenu = menu;
		return true;
	}

    @Override
	public void onDestroy()
	{
	    // Teardown order: speech, the three ad objects and the web view, the container, adapter
	    // and cursors, the pending toast, dialogs and sheet, then the shared dialog singletons
	    // this instance opened. swapCursor(null) detaches the adapter's cursor, and currentCursor,
	    // the last one read, is closed separately.
	    stopAndReleaseSpeech();

	    if (nativeBannerAd != null)
		    nativeBannerAd.destroy();

		if (nativeAd != null)
			nativeAd.destroy();

	    if (bannerAdView != null)
			bannerAdView.destroy();

	    if (webView != null)
	        webView.destroy();

	    if (adContainer != null)
            adContainer.removeAllViews();

		if (viewHolder != null)
        {
            viewHolder = null;
        }

		if (listView != null)
        {
            listView.setAdapter(null);
        }

	    if (handler != null && pendingRunnable != null)
        {
            handler.removeCallbacks(pendingRunnable);
        }

		if (verseAdapter != null)
        {
            verseAdapter.swapCursor(null);
        }

		if (currentCursor != null)
        {
            currentCursor.close();
        }

		if (exitDialog != null)
		{
            exitDialog.dismiss();
            exitDialog.cancel();
		}

		if (progressDialog != null)
		{
            progressDialog.dismiss();
            progressDialog.cancel();
		}

		if (bottomSheet != null)
		{
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
		}

		// Each singleton is released only if this instance used it.
		if (noteOpened)
		{
            NoteManager.instance.release();
		}

		if (chapterDialogOpened)
		{
            ChapterPicker.instance.close();
		}

        if (textSizeOpened)
        {
            TextSizeHelper.instance.close();
        }

		PassaitSenvo.notificationsReady = false;
        super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
	    // The new intent replaces getIntent(), and needsRefresh suppresses the interstitial.
	    // getInt returns 0 when the key is missing or holds a value that is not an int, so only a
	    // non-zero int restarts loader 112. It also schedules a toast 300 ms later, with one
	    // string for 1 and another for any other non-zero value.
	    super.onNewIntent(intent);
	    setIntent(intent);
	    needsRefresh = true;

	    final Bundle extras = intent.getExtras();

	    if (extras != null)
	    {
	    	final int flag = extras.getInt("bxruqmBenja");
			
	    	if (flag != 0)
	    	{
	    		LoaderManager.getInstance(activity).restartLoader(112, null, this);
	    		final int text = flag == 1 ? R.string.jplacanRecoit : R.string.cblessurCesar;

	    		pendingRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(text)),
                                "LONG", 2);
                    }
                };
	    		// The toast goes through handler, and pendingRunnable lets onPause remove it if
	    		// the screen goes away first.
	    		final long DELAY = 300;
                handler.postDelayed(pendingRunnable, DELAY);
	    	}
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that open another screen set intent and break to the single startActivity at the
		// end. Items handled in place return true directly. Unknown ids go to the superclass.
		Intent intent;

		switch (item.getItemId())
        {
            case R.id.init:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Top Menu", "Home");
                intent = new Intent(this, DivisCommett.class);
                break;

            case R.id.comen:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Top Menu", "Show comments");
                toggleOption(1);
                return true;

			case R.id.favorites:
				if (analytics != null)
					analytics.logEvent(baseContext, "Chapter", "Top Menu", "Favorites");
				intent = new Intent(this, ArpacscNobserv.class);
				break;

			case R.id.highlighted:
				if (analytics != null)
					analytics.logEvent(baseContext, "Chapter", "Top Menu", "Highlighted");
				intent = new Intent(this, MechantDispers.class);
				break;

			case R.id.notes:
				if (analytics != null)
					analytics.logEvent(baseContext, "Chapter", "Top Menu", "Notes");
				intent = new Intent(this, RemplJathni.class);
				break;

			case R.id.menu_settings:
				if (analytics != null)
					analytics.logEvent(baseContext, "Chapter", "Top Menu", "Settings");
				intent = new Intent(this, TumultObscur.class);
				break;

			case R.id.menu_ads:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Top Menu", "Remove ads");
                intent = new Intent(this, FavorabPharao.class);
                break;

			case R.id.chapters:
				if (analytics != null)
					analytics.logEvent(baseContext, "Chapter", "Top Menu", "Chap modal");
				ChapterPicker.instance.show(baseContext, bookNumber, chapterCount, bookName);
				chapterDialogOpened = true;
				return true;

            case R.id.menu_random:
				if (analytics != null)
					analytics.logEvent(baseContext, "Chapter", "Top Menu", "Random");

				intent = new Intent(this, ManqueRoyau.class);
				intent.putExtra("bxruqmBenja", "Random");
				break;

            case R.id.text_size:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Top Menu", "Text size");
                TextSizeHelper.instance.show(baseContext, verseNumber, bookNumber, chapterNumber,
                        chapterCount, bookName, dailyFlag);
                textSizeOpened = true;
                return true;

            case R.id.menu_daily:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Top Menu", "Daily");

                // The saved list is read by position: 0 chapter total, 1 verse text, 2 book
                // number, 3 book name, 4 verse number, 5 chapter, 7 share style. A non-empty list
                // must therefore have at least eight entries with numeric values at 0, 2, 5 and 7.
                ArrayList<String> list = preferenceStore.getSavedVerseList(
                        baseContext,
                        "dailyVerse");

                if (list.size() > 0)
                {
                    int chapterTotal = Integer.parseInt(list.get(0));
                    String verse = list.get(1);
                    int bookNo = Integer.parseInt(list.get(2));
                    String dailyBookName = list.get(3);
                    String verseNo = list.get(4);
                    int chapNo = Integer.parseInt(list.get(5));
                    int style = Integer.parseInt(list.get(7));

                    preferenceStore.shareVerseImage(baseContext, "Verse", chapterTotal, verse,
                            dailyBookName, verseNo, chapNo, bookNo, style);
                }
                return true;

			case R.id.listen:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Top Menu", "Listen");

                // The same toggle as the sound icon: stop if playing, otherwise speak now or start
                // the engine with flag 1.
                if (speechRef != null && speechRef.get() != null
                        && speechRef.get().isSpeaking())
                {
                    speechRef.get().stop();
                    soundIcon.setColorFilter(getResources().getColor(R.color.bpkdtuVbyrm));
                }
                else if (ttsReady)
                {
                    speakChapter(verseAdapter.getCursor());
                }
                else
                {
                    startSpeech(1, "", "");
                }
                return true;

			case R.id.numbers:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Top Menu", "Show numbers");
                toggleOption(3);
                return true;

            case R.id.note:
                if (analytics != null)
                    analytics.logEvent(baseContext, "Chapter", "Top Menu", "Show notes");
                toggleOption(2);
                return true;

			case R.id.menu_night:
				if (analytics != null)
					analytics.logEvent(baseContext, "Chapter", "Top Menu", "Night");

				// The test is true for any value other than 1, so 2 or an unexpected value
				// switches to day mode (1), and only 1 switches to night (2). The choice is saved,
				// speech is released and the activity recreated to apply it.
				if (nightMode == 2 || nightMode != 1)
                {
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_NO);
                    nightMode = 1;
                }
				else
                {
                    AppCompatDelegate.setDefaultNightMode(
                            AppCompatDelegate.MODE_NIGHT_YES);
                    nightMode = 2;
                }

				prefs.edit().putInt("modType", nightMode).apply();
				
				if (activity != null && !activity.isFinishing())
                {
                    stopAndReleaseSpeech();
                    activity.recreate();
                }
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

    @Override
	public void onPause()
	{
		super.onPause();
        // Clears notificationsReady and this instance's listener reference and resets the sound
        // icon. It then pauses or closes the web view, the banner, the chapter picker, the pending
        // toast and the colour sheet. Speech keeps playing until onStop.
        PassaitSenvo.notificationsReady = false;

        if (utteranceListener != null)
        {
            utteranceListener = null;
        }

        if (soundIcon != null)
            soundIcon.setColorFilter(getResources().getColor(R.color.bpkdtuVbyrm));

        boolean internetAvailable = preferenceStore.isNetworkAvailable(this);

		if (internetAvailable && webView != null)
			webView.onPause();

		if (chapterDialogOpened)
		{
            ChapterPicker.instance.close();
		}

		if (bannerAdView != null)
		{
			bannerAdView.pause();
		}
        if (handler != null && pendingRunnable != null)
        {
            handler.removeCallbacks(pendingRunnable);
        }

		if (bottomSheet != null)
		{
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
		}
	}

    @Override
	public void onRestart()
	{
		super.onRestart();
		// Coming back from the stopped state counts as a refresh, so onResume then skips the
		// interstitial.
		needsRefresh = true;
	}

    @Override
	public void onResume()
	{
		super.onResume();

        // Sets notificationsReady, reapplies the font scale, resumes the ads and the web view,
        // drops any colour sheet, and may show an interstitial.
        PassaitSenvo.notificationsReady = true;
        // Another instance may have released the shared engine meanwhile.
        if (speechRef == null || speechRef.get() == null)
            ttsReady = false;

        // The scale is built as text. Example: fontSize 2 gives 1.2f, parsed as 1.2; fontSize 15
        // gives 1.15; 0 gives 1.0.
        String scaleValue = "1." + fontSize + "f";
        preferenceStore.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(scaleValue));

		if (bannerAdView != null)
		{
			bannerAdView.resume();
		}

        boolean internetAvailable = preferenceStore.isNetworkAvailable(this);

		if (internetAvailable && webView != null)
			webView.onResume();

		if (bottomSheet != null)
		{
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
		}

		// The interstitial shows only for a known source other than After, Daily or Remember,
		// without a refresh and without a purchase.
		if (sourceScreen != null)
		{
			if (!needsRefresh
                    && !sourceScreen.equals("After")
                    && !sourceScreen.equals("Daily")
                    && !sourceScreen.equals("Remember")
                    && !purchased)
				preferenceStore.showInterstitial(baseContext, activity);
		}
	}

    @Override
	protected void onStart()
	{
		super.onStart();
	}

    @Override
	protected void onStop()
	{
		// Stops speech but keeps the engine, so returning to the screen can play again while
		// ttsReady holds. The native AdMob ad is destroyed here as well.
		stopSpeaking();

        PassaitSenvo.notificationsReady = false;

        if (utteranceListener != null)
        {
            utteranceListener = null;
        }

        if (soundIcon != null)
            soundIcon.setColorFilter(getResources().getColor(R.color.bpkdtuVbyrm));

        if (nativeAd != null)
            nativeAd.destroy();

        super.onStop();

        if (textSizeOpened)
        {
            TextSizeHelper.instance.close();
        }
    }

    @Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Detaches the cursor from the adapter and closes the cursor that swapCursor returns.
		if (verseAdapter != null)
		{
			Cursor cursor = verseAdapter.swapCursor(null);
			
			if (cursor != null)
            {
                cursor.close();
            }
		}
	}

	public VerseAdapter createVerseAdapter(final boolean showComments,
										    final boolean showNotes,
											final boolean showNumbers)
	{
        // Builds a VerseAdapter over the row layout with no cursor yet, binding numero and texto,
        // and overrides getView to restyle each row after the base binding. Comments and notes
        // show only when both the captured flag and the activity field of the same name are true.
        // Verse numbers are hidden only when both are false.
        final VerseAdapter adapter = new VerseAdapter(baseContext, R.layout.lesqu_justes,
                null, columnNames, columnViewIds, 2)
        {
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				int verseNum;
				int verseId;

                // The row is bound by the base getView, and the mark and bis columns below are
                // read from the adapter cursor right after it.
                currentCursor = getCursor();
				View view = super.getView(position, convertView, parent);
				viewHolder = (VerseAdapter.ViewHolder) view.getTag();

                TextView verseTextView = viewHolder.text;
                TextView verseNumberTextView = viewHolder.number;
                TextView commentTextView = viewHolder.comment;
                TextView footnoteTextView = viewHolder.note;
                TextView headingTextView = viewHolder.heading;
                ImageView quickMenuIcon = viewHolder.menuIcon;
                ImageView shareIcon = viewHolder.shareIcon;
                final String verseText = String.valueOf(verseTextView.getText());

                // The bound text is read back and parsed as HTML, so markup stored in texto
                // renders as formatting.
                verseTextView.setText(Html.fromHtml(verseText));

                quickMenuIcon.setColorFilter(baseContext.getResources()
                        .getColor(R.color.bpkdtuVbyrm));
                shareIcon.setColorFilter(baseContext.getResources()
                    .getColor(R.color.ndevaiVeuil));

                final String marked = currentCursor.getString(currentCursor
                        .getColumnIndexOrThrow("mark"));
                String bis = currentCursor.getString(currentCursor
                        .getColumnIndexOrThrow("bis"));
                
                // The number view's text must parse as an integer; it keys the commentary and note
                // lookups for this row.
                verseNum = Integer.parseInt(verseNumberTextView.getText()
                        .toString());
                
                verseId = (int) verseAdapter.getItemId(position);

				// The heading line shows getCommentary's text only when the resource kperesLinteri
				// is 1; a null result hides it.
				boolean options = baseContext.getResources()
						.getString(R.string.kperesLinteri).equals("1");

				if (options)
				{
					String commText = null;
					commText = database.getCommentary(bookIndex, chapterNumber, verseNum);
					if (commText != null)
					{
						headingTextView.setVisibility(View.VISIBLE);
						headingTextView.setText(commText);
					}
					else
					{
						headingTextView.setVisibility(View.GONE);
					}
				}
				else
				{
					headingTextView.setVisibility(View.GONE);
				}

				if (baseContext.getResources().getString(R.string.ysuivaiSejou).equals("1") && showComments)
				{

					// The movement method makes links inside the HTML commentary respond to taps.
					commentTextView.setMovementMethod(HtmlLinkMovement.getInstance());

					String commentary = database.getHtmlNote(bookIndex, chapterNumber, verseNum);

					if (commentary != null && LespacAucune.this.showComments)
					{
						commentTextView.setVisibility(View.VISIBLE);
						commentTextView.setText(Html.fromHtml(commentary));
					}
					else
						commentTextView.setVisibility(View.GONE);
				}
				else
                    commentTextView.setVisibility(View.GONE);

				if (baseContext.getResources().getString(R.string.xjwgzSalair).equals("1") && showNotes)
				{
					// Only the part before the first vertical bar is displayed. Example: a stored
					// note 12|text shows 12. The click listener below opens the note editor for
					// this row.
					String noteVal = database.getVerseNote(bookIndex, chapterNumber, verseNum);

					if (noteVal != null && LespacAucune.this.showNotes)
					{
						String noteIdVal = noteVal.split("\\|")[0];

                        footnoteTextView.setVisibility(View.VISIBLE);
                        footnoteTextView.setText(noteIdVal);
					}
					else
					{
						footnoteTextView.setVisibility(View.GONE);
						footnoteTextView.setText("");
					}
				}
				else
                    footnoteTextView.setVisibility(View.GONE);

				// The daily verse is shown inverted unless it carries its own highlight
				if (dailyFlag == 1 && verseNum == verseNumber && marked.equals("0"))
				{
					view.setBackgroundColor(textColor);
					verseTextView.setTextColor(backgroundColor);
					verseNumberTextView.setTextColor(accentColor);
					quickMenuIcon.setColorFilter(accentColor);
					headingTextView.setTextColor(accentColor);
					shareIcon.setColorFilter(baseContext.getResources()
							.getColor(R.color.hdincisGalaa));
				}
				else
				{
					// Unmarked rows get backgroundColor, except the verse named by verseNumber,
					// which gets hsaisirVolonte. Marked rows get the colour that colorName and
					// getColorByName give for the mark number, plus night tints when nightMode is
					// 2.
					view.setBackgroundColor(backgroundColor);
					verseTextView.setTextColor(dimColor);
					verseNumberTextView.setTextColor(textColor);
					quickMenuIcon.setColorFilter(textColor);
					headingTextView.setTextColor(noteColor);
					shareIcon.setColorFilter(baseContext.getResources().getColor(R.color.ndevaiVeuil));

					// mark must be numeric, including "0". Non-zero values are colour indexes that
					// go through colorName.
					int number = Integer.parseInt(marked);
					
					if (!marked.equals("0"))
					{
						view.setBackgroundColor(preferenceStore.getColorByName(baseContext,
								preferenceStore.colorName(number)));

						if (nightMode == 2)
						{
							headingTextView.setTextColor(baseContext.getResources().getColor(R.color.nviendraLexamin));
							shareIcon.setColorFilter(baseContext.getResources().getColor(R.color.lailleurDirigea));
							quickMenuIcon.setColorFilter(baseContext.getResources().getColor(R.color.nviendraLexamin));
							verseNumberTextView.setTextColor(baseContext.getResources().getColor(R.color.nviendraLexamin));
						}
					}
					else
					{
						view.setBackgroundColor(verseNum == verseNumber ? getResources()
								.getColor(R.color.hsaisirVolonte) : backgroundColor);
					}
				}

				// A bis value of 1 renders the verse in italics; any other value resets it to
				// normal, which matters because rows are recycled.
				if (bis.equals("1"))
                    verseTextView.setTypeface(null, Typeface.ITALIC);
                else
                    verseTextView.setTypeface(null, Typeface.NORMAL);

                // A hidden number keeps a narrow 10 dp slot instead of collapsing, and is made
                // invisible.
                if (!LespacAucune.this.showNumbers && !showNumbers)
                {
                    verseNumberTextView.setWidth(preferenceStore.dpToPx(baseContext, 10.0f));
                    verseNumberTextView.setVisibility(View.INVISIBLE);
                }

                // The row id is copied into a final local so the note listener opens this row's
                // note even after the view is reused.
                final int rowId = verseId;

                footnoteTextView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        NoteManager.instance.addNote(baseContext, rowId, 0);
                        noteOpened = true;
                    }
                });

                quickMenuIcon.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
                    {
                        // The menu icon opens the context menu from the icon view itself.
                        openContextMenu(view);
					}
				});

                final String verseNoString = String.valueOf(verseNum);

                shareIcon.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
                    {
                        // The share text is built from the verse number parsed above and the row
                        // text as bound, before HTML parsing.
                        final String fbShare = preferenceStore.buildShareText(baseContext, "FB", bookName,
												String.valueOf(chapterNumber), verseNoString,
                                verseText);

                        analytics.logEvent(baseContext, "Verse", "Menu", "Facebook");

                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(fbShare)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="
                                        + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb"
                                        + "%26utm_term%3D" + getPackageName()))
                                .build();
                        new com.facebook.share.widget.ShareDialog(LespacAucune.this).show(content);
                    }
                });

				return view;
			}
		};

		return adapter;
	}

	public void showColorSheet(String verse_id, int verse_pos, int color, String verse_no, String verse)
	{
        // Saves the row's verse id, list position, current colour, number and text in prefs, then
        // shows a bottom sheet whose buttons call ydiscernDadar. It runs through runOnUiThread, so
        // callers may be on any thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // ydiscernDadar receives only the clicked view, so the verse it acts on travels
                // through these preference keys. They stay set until the next sheet overwrites
                // them.
                SharedPreferences.Editor settingsEditor = prefs.edit();
                settingsEditor.putString("ver_id_color", verse_id);
                settingsEditor.putInt("ver_position_color", verse_pos);
                settingsEditor.putInt("ver_prior_color", color);
                settingsEditor.putString("jlennemiCampeesber", verse_no);
                settingsEditor.putString("ver_text", verse);
                settingsEditor.apply();
                // The layout is chosen by API level, and both variants must contain the buttons
                // that ydiscernDadar handles.
                int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.qvnxh_parfums
                        : R.layout.discho_lemer;
                View contentView = getLayoutInflater().inflate(layout, null);
                bottomSheet = new BottomSheetDialog(LespacAucune.this);
                bottomSheet.setContentView(contentView);

                if (activity != null && !activity.isFinishing())
                    bottomSheet.show();
            }
        });
    }

	public void ydiscernDadar(View view)
	{
		// Handles every button of the colour sheet; each case lists the ids from both layouts. It
		// closes the sheet, restores the verse from prefs (defaults: id 1, number 1, position 0,
		// colour backgroundColor), finds the row at that position, then acts: note, favourite,
		// copy, share, image, one of ten colours, or close. Afterwards the button is selected and
		// loader 112 restarted.
		if (bottomSheet != null)
		{
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
		}

        String verse_id = prefs.getString("ver_id_color", "1");
        String verse_no = prefs.getString("jlennemiCampeesber", "1");
        String verse = prefs.getString("ver_text", "");
        int verse_pos = prefs.getInt("ver_position_color", 0);
        int color2 = prefs.getInt("ver_prior_color", backgroundColor);

        // The row is found by list position, so it is the view shown at that position when the
        // button is pressed.
        View view2 = preferenceStore.getListChildView(verse_pos, listView);
		String otherShare = preferenceStore.buildShareText(baseContext, "Other", bookName,
				String.valueOf(chapterNumber), verse_no, verse);

		// For the colour buttons, the toast is shown only when the new colour was applied
		switch (view.getId())
		{
			case R.id.tdartaChron:
			case R.id.txt_note:
				if (analytics != null)
					analytics.logEvent(baseContext, "Chapter", "Bottom menu", "Notes");

                NoteManager.instance.addNote(baseContext, Integer.parseInt(verse_id), 0);
                noteOpened = true;
				break;

			case R.id.jwumxpHethien:
            case R.id.txt_favorites:
				if (analytics != null)
					analytics.logEvent(baseContext, "Chapter", "Bottom menu", "Favorites");

                if (database.toggleFavorite(verse_id))
                {
                    preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources()
                                    .getText(R.string.yabattPress)), "SHORT", 1);
                }
                else
                {
                    preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources()
                                    .getText(R.string.caccorTemoign)), "SHORT", 1);
                }
				break;

			case R.id.lmelanOuver:
            case R.id.txt_copy:
				if (analytics != null)
					analytics.logEvent(baseContext, "Chapter", "Menu", "Copy");
				// Copies the plain verse text restored from prefs; the context menu's copy entry
				// uses the formatted share text instead.
				ClipboardManager textManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

				if (textManager != null)
				{
					textManager.setPrimaryClip(ClipData.newPlainText(getResources()
									.getText(R.string.app_name),
							verse));
					preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources()
									.getText(R.string.himpunQvziu)),
							"SHORT", 0);
				}

				break;

			case R.id.jjokmeamLinten:
            case R.id.etemplCompr:
				if (analytics != null)
					analytics.logEvent(baseContext, "Chapter", "Menu", "Share");

				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.cinteretConve));
				share.putExtra(Intent.EXTRA_TEXT, otherShare);
				share.setType("text/plain");
				startActivity(Intent.createChooser(share,
						getResources().getString(R.string.nlibremeDisci)));
				break;

			case R.id.vtendreLibatio:
				case R.id.txt_img:
				if (analytics != null)
					analytics.logEvent(baseContext, "Chapter", "Menu", "Share as img");
				
				preferenceStore.shareVerseImage(baseContext, "Verse", chapterCount, verse, bookName,
						verse_no, chapterNumber, bookNumber, preferenceStore.getShareStyle(baseContext));
				break;

			// setMark's result sets the direction of the fade. True fades from the old colour
			// to the new one; false fades from the new colour back to the old one.
			case R.id.gray:
				// colorKey turns the colour name into the value stored as the mark, and
				// getColorByName gives the display colour for the fade. Example: on success the
				// row fades over 300 ms from color2, its colour when the sheet opened, to the new
				// colour.
				if (database.setMark(verse_id, preferenceStore.colorKey("nanneauxMomen")))
				{
                    preferenceStore.animateHighlight(baseContext, view2, color2,
                            preferenceStore.getColorByName(baseContext, "nanneauxMomen"), 300, dailyFlag);

					preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources()
                        .getText(R.string.vmagdielViolenc)), "SHORT", 3);
				}
				else
                    preferenceStore.animateHighlight(baseContext, view2, preferenceStore.getColorByName(
                            baseContext, "nanneauxMomen"), color2, 300, dailyFlag);
				break;

			// The remaining colour cases repeat the same pattern, each with its own colour name.
			case R.id.green:
				if (database.setMark(verse_id, preferenceStore.colorKey("dmilleDouvra")))
				{
					preferenceStore.animateHighlight(baseContext, view2, color2, preferenceStore.getColorByName(baseContext, "dmilleDouvra"), 300, dailyFlag);

					preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
				}
				else
					preferenceStore.animateHighlight(baseContext, view2, preferenceStore.getColorByName(baseContext, "dmilleDouvra"), color2, 300, dailyFlag);

				break;

			case R.id.yellow:
				if (database.setMark(verse_id, preferenceStore.colorKey("ndetressSeteig")))
				{
					preferenceStore.animateHighlight(baseContext, view2, color2, preferenceStore.getColorByName(baseContext, "ndetressSeteig"), 300, dailyFlag);

					preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
				}
				else
					preferenceStore.animateHighlight(baseContext, view2, preferenceStore.getColorByName(baseContext, "ndetressSeteig"), color2, 300, dailyFlag);

				break;

			case R.id.marineblue:
				if (database.setMark(verse_id, preferenceStore.colorKey("ydansPerce")))
				{
					preferenceStore.animateHighlight(baseContext, view2, color2, preferenceStore.getColorByName(baseContext, "ydansPerce"), 300, dailyFlag);

					preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
				}
				else
					preferenceStore.animateHighlight(baseContext, view2, preferenceStore.getColorByName(baseContext, "ydansPerce"), color2, 300, dailyFlag);

				break;

			case R.id.orange:
				if (database.setMark(verse_id, preferenceStore.colorKey("kvetemenGuerres")))
				{
					preferenceStore.animateHighlight(baseContext, view2, color2, preferenceStore.getColorByName(baseContext, "kvetemenGuerres"), 300, dailyFlag);

					preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
				}
				else
					preferenceStore.animateHighlight(baseContext, view2, preferenceStore.getColorByName(baseContext, "kvetemenGuerres"), color2, 300, dailyFlag);

				break;

			case R.id.skyblue:
				if (database.setMark(verse_id, preferenceStore.colorKey("bobtiennVoiti")))
				{
					preferenceStore.animateHighlight(baseContext, view2, color2, preferenceStore.getColorByName(baseContext, "bobtiennVoiti"), 300, dailyFlag);

					preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
				}
				else
					preferenceStore.animateHighlight(baseContext, view2, preferenceStore.getColorByName(baseContext, "bobtiennVoiti"), color2, 300, dailyFlag);

				break;

			case R.id.brown:
				if (database.setMark(verse_id, preferenceStore.colorKey("fseraienWtnkg")))
				{
					preferenceStore.animateHighlight(baseContext, view2, color2, preferenceStore.getColorByName(baseContext, "fseraienWtnkg"), 300, dailyFlag);

					preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
				}
				else
					preferenceStore.animateHighlight(baseContext, view2, preferenceStore.getColorByName(baseContext, "fseraienWtnkg"), color2, 300, dailyFlag);

				break;

			case R.id.pink:
				if (database.setMark(verse_id, preferenceStore.colorKey("wressusBethle")))
				{
					preferenceStore.animateHighlight(baseContext, view2, color2, preferenceStore.getColorByName(baseContext, "wressusBethle"), 300, dailyFlag);

					preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
				}
				else
					preferenceStore.animateHighlight(baseContext, view2, preferenceStore.getColorByName(baseContext, "wressusBethle"), color2, 300, dailyFlag);

				break;

			case R.id.violet:
				if (database.setMark(verse_id, preferenceStore.colorKey("iprochAvvien")))
				{
					preferenceStore.animateHighlight(baseContext, view2, color2, preferenceStore.getColorByName(baseContext, "iprochAvvien"), 300, dailyFlag);

					preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources()
                        .getText(R.string.vmagdielViolenc)), "SHORT", 3);
				}
				else
					preferenceStore.animateHighlight(baseContext, view2, preferenceStore.getColorByName(baseContext, "iprochAvvien"), color2, 300, dailyFlag);

				break;

			case R.id.blue:
				if (database.setMark(verse_id, preferenceStore.colorKey("bappuiXdpy")))
				{
					preferenceStore.animateHighlight(baseContext, view2, color2, preferenceStore.getColorByName(baseContext, "bappuiXdpy"), 300, dailyFlag);

					preferenceStore.showToast(baseContext, rootView, String.valueOf(getResources().getText(R.string.vmagdielViolenc)), "SHORT", 3);
				}
				else
					preferenceStore.animateHighlight(baseContext, view2, preferenceStore.getColorByName(baseContext, "bappuiXdpy"), color2, 300, dailyFlag);

				break;

			// The close button only dismisses the sheet; the common tail still selects the button
			// and restarts the loader.
			case R.id.xcestFurie:
				if (bottomSheet != null)
				{
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                    bottomSheet = null;
				}
				break;

			default:
				break;
		}
		
		view.setSelected(true);
		LoaderManager.getInstance(activity).restartLoader(112, null, this);
	}

	public void navigateChapter(String dir)
	{
		// Moves to the neighbouring chapter by starting a new instance with the Book, Chap,
		// ChapQuant and BookName extras and Verse as its source. The colour sheet is closed and
		// speech stopped first. Crossing a book boundary looks up the neighbouring book: next
		// opens its chapter 1, prev its last chapter. Example: prev from book 5, chapter 1 opens
		// book 4 at getChapterCount(4). At the outer ends it returns and does nothing.
		if (bottomSheet != null)
		{
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
		}

		switch (dir)
		{
			case "next":
				stopSpeaking();

				if (chapterNumber != chapterCount)
				{
					SharedPreferences.Editor settingsEditor = prefs.edit();
					// The target chapter is saved as the last one read under last plus the book
					// name before the new screen opens.
					settingsEditor.putString("last" + bookName, String.valueOf(chapterNumber + 1));
					settingsEditor.apply();

					Intent intent = new Intent(this, LespacAucune.class);
					intent.putExtra("Book", bookNumber);
					intent.putExtra("Chap", chapterNumber + 1);
					intent.putExtra("ChapQuant", chapterCount);
					intent.putExtra("BookName", bookName);
					intent.putExtra("bxruqmBenja", "Verse");

					// From a daily chapter this screen finishes first; otherwise it stays on the
					// back stack beneath the new chapter.
					if (dailyFlag != 0)
					    finish();

					startActivity(intent);
					overridePendingTransition(R.anim.mourra_veuill,
							R.anim.milie_boirez);
				}
				else
				{
					int newBook = (bookNumber + 1);

					// bookTotal comes from prefs with a default of 0; with that default no move to
					// a later book is ever made.
					if (newBook > bookTotal)
					{
						return;
					}
					else
					{
						String newBookName = database.getBookName(newBook);
						int newChapCount = database.getChapterCount(newBook);
						SharedPreferences.Editor settingsEditor = prefs.edit();
						settingsEditor.putString("last" + newBookName, String.valueOf(1));
						settingsEditor.apply();
						Intent intent = new Intent(this, LespacAucune.class);
						intent.putExtra("Book", newBook);
						intent.putExtra("Chap", 1);
						intent.putExtra("ChapQuant", newChapCount);
						intent.putExtra("BookName", newBookName);
						intent.putExtra("bxruqmBenja", "Verse");

						if (dailyFlag != 0)
						    finish();

						startActivity(intent);
						overridePendingTransition(R.anim.mourra_veuill,
								R.anim.milie_boirez);
					}
				}
				break;

			case "prev":
				stopSpeaking();

				if (chapterNumber != 1)
				{
					SharedPreferences.Editor settingsEditor = prefs.edit();
					settingsEditor.putString("last" + bookName, String.valueOf(chapterNumber - 1));
					settingsEditor.apply();

					Intent intent = new Intent(this, LespacAucune.class);
					intent.putExtra("Book", bookNumber);
					intent.putExtra("Chap", chapterNumber - 1);
					intent.putExtra("ChapQuant", chapterCount);
					intent.putExtra("BookName", bookName);
					intent.putExtra("bxruqmBenja", "Verse");

					if (dailyFlag != 0)
					    finish();

					startActivity(intent);
				}
				else
				{
					int newBook = (bookNumber - 1);

					if (newBook == 0)
					{
						return;
					}
					else
					{
						String newBookName = database.getBookName(newBook);
						int newChapCount = database.getChapterCount(newBook);
						SharedPreferences.Editor settingsEditor = prefs.edit();
						// Entering the previous book saves its last chapter as the last one read.
						settingsEditor.putString("last" + newBookName, String.valueOf(newChapCount));
						settingsEditor.apply();
						Intent intent = new Intent(this, LespacAucune.class);
						intent.putExtra("Book", newBook);
						intent.putExtra("Chap", newChapCount);
						// ChapQuant is the chapter count of the previous book, the same number
						// used as Chap.
						intent.putExtra("ChapQuant", newChapCount);
						intent.putExtra("BookName", newBookName);
						intent.putExtra("bxruqmBenja", "Verse");

						if (dailyFlag != 0)
						    finish();

						startActivity(intent);
					}
				}
				// The backward transition is applied after either branch, but not after the early
				// return at book 1.
				overridePendingTransition(R.anim.gwmhk_irrevoc,
						R.anim.posteri_annee);
				break;

			default:
				break;
		}
	}
}
