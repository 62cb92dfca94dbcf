/*
 * Shows one Bible verse over a background image, with its reference, share actions and an ad area
 * whose ad source is chosen at start. onCreate fills the verse from intent extras, saved state or
 * a random database row, then posts a runnable that measures the ad container to pick the ad
 * layouts and the verse text size. Ads are tried in a chain that moves between the AdMob banner,
 * Facebook native and AdMob native loaders, and the ad listeners' error callbacks bump a shared
 * attempt counter. Once the counter passes its limit, the chain ends at a web page ad. Lifecycle
 * methods pause, resume and release the ad objects and cancel the pending layout runnable.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import bible.ligne.audio.francais.courant.BaseActivity;
import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.PassaitSenvo;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.javelottattei.AdressParabo;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.nativead.NativeAdView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import com.google.android.gms.ads.nativead.NativeAdOptions;

/**
 * Implements the permission callbacks so that request codes 12 to 15 lead back into shareVerse
 * whether the permission was granted or denied.
 */
public class ManqueRoyau extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private RelativeLayout rootLayout;
    private LinearLayout adContainer;
    private AppCompatActivity activity;
    private AdressParabo verseView;
    private TextView referenceView;
    /**
     * Built as book name, space, chapter, colon, verse; book "Jean", chapter 3, verse 16 gives
     * "Jean 3:16".
     */
    private String reference;
    private String verseText;
    private String bookName;
    private String source;
    private int chapterNumber;
    private int verseNumber;
    private int bookId;
    private int backgroundId;
    private int chapterCount;
    private int textSize;
    /**
     * Holds the last runnable posted to adContainer, either the sizing one from onCreate or the
     * banner one, so that onPause and onDestroy can remove whichever is still pending.
     */
    private Runnable layoutRunnable;
    /**
     * Set when running below Lollipop; it picks the low image for the refresh button.
     */
    private boolean useLowImage;
    /**
     * When true, the refresh buttons also draw a new random verse, not just a new background.
     */
    private boolean isRandom;
    /**
     * Reset when a page starts and set on a load error; if it is still set when the page finishes,
     * the WebView is hidden.
     */
    private boolean webError;
    /**
     * Row from database.getVerseInfo read by index: 0 verse number, 1 book id, 2 chapter number, 3
     * book name, 4 verse text.
     */
    private ArrayList<String> verseList;
    private WebView webView;
    private com.google.android.gms.ads.nativead.NativeAd adMobNativeAd;
    private NativeAdView adMobView;
    private AdView bannerAd;
    private NativeAd fbNativeAd;
    private LinearLayout fbAdView;
    private NativeAdLayout fbAdLayout;
    private MediaView fbMediaView;
    private NativeAdListener fbAdListener;
    private MediaView adMobMediaView;
    /**
     * Passed to the share image saver; built in onCreate from the package name and the verse
     * numbers.
     */
    private String cacheKey;
    /**
     * Read from prefs in onCreate and turned into a font scale factor in onResume.
     */
    private int fontSize;
    /**
     * Counter shared by the ad chain, starting at 1; each loader runs only while attempt is at
     * most maxAttempts, so after six bumps (attempt 7) the next loader goes to loadWebAd.
     */
    private int attempt = 1,maxAttempts = 6;
    /**
     * Layout ids for the AdMob and Facebook native views; onCreate sets defaults and the sizing
     * runnable replaces them once the container height is known.
     */
    private int adViewLayoutId,fbAdLayoutId;

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like back, including the Daily back-press record;
        // returning true marks it handled.
        onBackPressed();
        return true;
    }

    /**
     * Renders the view into a bitmap and passes it, with reference, verse text and cacheKey, to
     * the preference store to save; shareVerse attaches the result only when it is not null.
     */
    private Uri createShareImageUri(View view, boolean showLogo) {
        Bitmap bitmap = preferenceStore.captureView(view);
        return preferenceStore.saveShareImage(baseContext, bitmap, showLogo, reference, verseText, cacheKey, "", true);
    }

    // Admob Banner Ad
    private void loadAdMobBanner() {
        // Past the attempt limit the chain ends at the web ad. Within it, the banner runs only
        // when PassaitSenvo.premiumUser is set and a container exists; otherwise control goes to
        // the Facebook loader without bumping the counter.
        if (attempt <= maxAttempts) {
            if (PassaitSenvo.premiumUser && adContainer != null) {
                // Posted so that it runs after the container has been laid out and reports real
                // sizes; it is stored in layoutRunnable so a pause or destroy can cancel it.
                adContainer.post(layoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        int orientation = getResources().getConfiguration().orientation;
                        int viewHeight = preferenceStore.pxToDp(baseContext, adContainer.getHeight());
                        int viewWidth = preferenceStore.pxToDp(baseContext, adContainer.getWidth());
                        int statusBar = preferenceStore.pxToDp(baseContext, preferenceStore.getStatusBarHeight(baseContext));

                        // Compute ad height
                        int adHeight = viewHeight - statusBar;
                        int adWidth = viewWidth;

                        // Landscape example in dp: container 640 by 300 with a 24 status bar gives
                        // height 300 - 70 = 230 and width 640 - 24 - 30 = 586.
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            adHeight = viewHeight - 70;
                            adWidth = viewWidth - statusBar - 30;
                        }
                        // Portrait example in dp: container 360 by 300 with a 24 status bar gives
                        // height 300 - 24 - 10 = 266 and width 360 - 70 = 290.
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            adHeight -= 10;
                            adWidth = viewWidth - 70;
                        }

                        // If either side ends up zero or negative, such as when the container has
                        // not been measured, the size falls back to -1 by -2, the library's
                        // full-width and auto-height values.
                        AdSize adSize = adWidth > 0 && adHeight > 0 ? new AdSize(adWidth, adHeight) : new AdSize(-1, -2);

                        bannerAd = new AdView(baseContext);
                        bannerAd.setAdSize(adSize);
                        bannerAd.setAdUnitId(baseContext.getString(R.string.ppossiblManas));
                        adContainer.setGravity(Gravity.CENTER);
                        AdRequest.Builder adBuilder = new AdRequest.Builder();
                        // The banner view goes into the centred container before the load request
                        // is sent.
                        adContainer.addView(bannerAd);
                        bannerAd.loadAd(adBuilder.build());
                        bannerAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClicked() {
                                analytics.logEvent(baseContext, "Admob", "Banner", "Click");
                            }

                            @Override
                            public void onAdClosed() {
                                analytics.logEvent(baseContext, "Admob", "Banner", "Closed");
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError error) {
                                // A failed banner is removed from the container, the counter is
                                // bumped and the Facebook native loader is tried next.
                                adContainer.removeView(bannerAd);
                                analytics.logEvent(baseContext, "Admob", "Banner", "Error: " + error);
                                incrementAttempt();
                                loadFacebookNative();
                            }

                            @Override
                            public void onAdImpression() {
                            }

                            @Override
                            public void onAdOpened() {
                            }
                        });
                    }
                });
            } else {
                loadFacebookNative();
            }
        } else {
            loadWebAd();
        }
    }

    // Shares the verse, as an image when possible, optionally through a given app
    private void shareVerse(View view, boolean showLogo, String network) {
        // Share text is built from the book, chapter, verse and verse text; the chooser always
        // gets it, with or without an image.
        String shareText = preferenceStore.buildShareText(baseContext, "Other", bookName, String.valueOf(chapterNumber), String.valueOf(verseNumber), verseText);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, baseContext.getResources().getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        // The intent starts as image/jpeg so that the activity lookup below matches apps that
        // accept images.
        intent.setType("image/jpeg");

        // "fb" targets the first installed of four Facebook packages, in the listed order, and
        // only when the network is up; "ig" and "wp" target their app when it is installed. "all"
        // and any other value leave the package unset, so the chooser lists every match.
        switch (network) {
            case "fb":
                if (preferenceStore.isNetworkAvailable(baseContext)) {
                    if (analytics != null) {
                        analytics.logEvent(baseContext, "After", "Share image", "Facebook");
                    }
                    if (preferenceStore.isPackageInstalled(baseContext, "com.facebook.katana")) {
                        intent.setPackage("com.facebook.katana");
                    } else if (preferenceStore.isPackageInstalled(baseContext, "com.facebook.orca")) {
                        intent.setPackage("com.facebook.orca");
                    } else if (preferenceStore.isPackageInstalled(baseContext, "com.facebook.android")) {
                        intent.setPackage("com.facebook.android");
                    } else if (preferenceStore.isPackageInstalled(baseContext, "com.facebook.lite")) {
                        intent.setPackage("com.facebook.lite");
                    }
                }
                break;
            case "ig":
                if (preferenceStore.isInstagramInstalled(baseContext)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent(baseContext, "After", "Share image", "Instagram");
                        }
                        intent.setPackage("com.instagram.android");
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                break;
            case "wp":
                if (preferenceStore.isWhatsappInstalled(baseContext)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent(baseContext, "After", "Share image", "Whatsapp");
                        }
                        intent.setPackage("com.whatsapp");
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                break;
        }

        String title = baseContext.getResources().getString(R.string.nlibremeDisci);
        // The lookup uses the current type and any package set above. When at least one activity
        // matches, the view is captured and attached as the image stream; when none match, the
        // type falls back to text/plain and only the text is sent.
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfo.size() > 0) {
            Uri uri = createShareImageUri(view, showLogo);
            if (uri != null) {
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } else {
            intent.setType("text/plain");
        }
        // If no activity can handle the chooser, the exception is swallowed and the screen stays
        // as it was.
        try {
            startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    // Facebook Native Ad
    private void loadFacebookNative() {
        if (attempt <= maxAttempts) {
            // Needs network, PassaitSenvo.rateDialogShown and a container; when any is missing,
            // the counter is bumped and the AdMob native loader is tried instead.
            if (preferenceStore.isNetworkAvailable(baseContext) && PassaitSenvo.rateDialogShown && adContainer != null) {
                fbNativeAd = new NativeAd(baseContext, getString(R.string.creflechConsac));
                fbAdListener = new NativeAdListener() {
                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // On a Facebook load error, any inflated view is removed, the counter is
                        // bumped and the chain moves on to AdMob native.
                        analytics.logEvent(baseContext, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adContainer.removeView(fbAdView);
                        incrementAttempt();
                        loadAdMobNative();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        if (fbNativeAd != null) {
                            // Clears any earlier view binding before the new views are registered.
                            fbNativeAd.unregisterView();
                            fbAdLayout = findViewById(R.id.rvisiblTemoins);
                            if (fbAdLayout != null) {
                                fbAdLayout.setVisibility(View.VISIBLE);
                                LayoutInflater inflater = LayoutInflater.from(ManqueRoyau.this);
                                // Inflated with the layout the sizing runnable chose for this
                                // container height; it is not attached at inflation but added just
                                // below.
                                fbAdView = (LinearLayout) inflater.inflate(fbAdLayoutId, fbAdLayout, false);
                            }
                            if (fbAdView != null && fbAdLayout != null) {
                                fbAdLayout.addView(fbAdView);
                                fbMediaView = fbAdView.findViewById(R.id.jrevelatDavoir);
                                TextView nativeAdTitle = fbAdView.findViewById(R.id.cquoiquForets);
                                TextView nativeAdBody = fbAdView.findViewById(R.id.oallereOffert);
                                adMobMediaView = fbAdView.findViewById(R.id.native_ad_media);
                                Button nativeAdCallToAction = fbAdView.findViewById(R.id.xappellIjztw);
                                nativeAdTitle.setText(fbNativeAd.getAdvertiserName());
                                nativeAdBody.setText(fbNativeAd.getAdBodyText());
                                nativeAdCallToAction.setText(fbNativeAd.getAdCallToAction());
                                LinearLayout adChoicesContainer = findViewById(R.id.zoffronsImmola);
                                AdOptionsView adOptionsView = new AdOptionsView(activity, fbNativeAd, fbAdLayout);
                                adOptionsView.setIconColor(ContextCompat.getColor(baseContext, R.color.bpkdtuVbyrm));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(15);
                                // The AdChoices container is cleared first so that repeated loads
                                // do not stack icons.
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(fbMediaView);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                // Arguments follow the library's order of ad view, media view,
                                // icon view and clickable views: the view found as native_ad_media
                                // is the media view and fbMediaView is the icon view.
                                fbNativeAd.registerViewForInteraction(fbAdView, adMobMediaView, fbMediaView, clickableViews);
                            }
                        } else {
                            // A load callback without an ad goes on to AdMob native without
                            // bumping the counter.
                            analytics.logEvent(baseContext, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(fbAdView);
                            loadAdMobNative();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.logEvent(baseContext, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onMediaDownloaded(Ad ad) {
                    }
                };
                NativeAdBase.NativeLoadAdConfig loadAdConfig = fbNativeAd.buildLoadAdConfig().withAdListener(fbAdListener).build();
                fbNativeAd.loadAd(loadAdConfig);
            } else {
                incrementAttempt();
                loadAdMobNative();
            }
        } else {
            loadWebAd();
        }
    }

    // Attempts
    private void incrementAttempt() {
        ++attempt;
    }

    // Admob Native Ad
    @SuppressLint("InflateParams")
    private void loadAdMobNative() {
        // Same limit as the other loaders. The AdMob native path needs premiumUser and a
        // container; native ad type 1 uses the native loader, any other type goes to the banner
        // without a bump. Without premiumUser, the counter is bumped and Facebook is tried.
        if (attempt <= maxAttempts) {
            if (PassaitSenvo.premiumUser && adContainer != null) {
                if (preferenceStore.getNativeAdType(baseContext) == 1) {
                    AdLoader.Builder builder = new AdLoader.Builder(baseContext, getString(R.string.trenversEtroi));
                    builder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd nativeAd) {
                            // If the activity is destroyed, finishing or being recreated, the new
                            // ad is destroyed instead of shown, so no view is attached to a window
                            // that is going away.
                            if (!isDestroyed() && !isFinishing() && !isChangingConfigurations()) {
                                if (adMobNativeAd != null) {
                                    // The previous native ad is destroyed before it is replaced,
                                    // releasing its resources.
                                    adMobNativeAd.destroy();
                                }
                                adMobNativeAd = nativeAd;
                                // Inflated without a parent because it is bound first and then
                                // added to the cleared container; the layout id comes from the
                                // sizing runnable.
                                adMobView = (NativeAdView) getLayoutInflater().inflate(adViewLayoutId, null);
                                preferenceStore.bindNativeAdView(nativeAd, adMobView, true);
                                adContainer.removeAllViews();
                                adContainer.addView(adMobView);
                            } else {
                                nativeAd.destroy();
                            }
                        }
                    });
                    // Video in native ads starts muted.
                    VideoOptions videoOptions = new VideoOptions.Builder()
                            .setStartMuted(true)
                            .build();
                    NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
                    builder.withNativeAdOptions(adOptions);
                    AdRequest.Builder adBuilder = new AdRequest.Builder();

                    AdLoader adLoader = builder.withAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            analytics.logEvent(baseContext, "Admob", "Native", "Click");
                        }

                        @Override
                        public void onAdClosed() {
                            analytics.logEvent(baseContext, "Admob", "Native", "Closed");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            // The three loaders form a loop on errors. Starting at the banner with
                            // every load failing: attempt 1 banner, 2 Facebook, 3 native, 4
                            // banner, 5 Facebook, 6 native, then at 7 the banner sees 7 > 6 and
                            // calls loadWebAd.
                            adContainer.removeView(adMobView);
                            analytics.logEvent(baseContext, "Admob", "Native", "Error: " + error);
                            incrementAttempt();
                            loadAdMobBanner();
                        }
                    }).build();
                    adLoader.loadAd(adBuilder.build());
                } else {
                    loadAdMobBanner();
                }
            } else {
                incrementAttempt();
                loadFacebookNative();
            }
        } else {
            loadWebAd();
        }
    }

    // Webview Ad
    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebAd() {
        // The last stop of the chain, so there is no attempt check. It only shows anything when
        // the network is available.
        if (preferenceStore.isNetworkAvailable(baseContext)) {
            // If the current layout has no such WebView, findViewById returns null and no web ad
            // is shown.
            webView = findViewById(R.id.zapercueDainess);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                // A hardware layer is used for the WebView.
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                WebSettings settings = webView.getSettings();
                // Enable support for third party cookies
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Third-party cookies are enabled for this WebView only from Lollipop, the API
                    // level that has this call.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setLoadWithOverviewMode(true);
                settings.setPluginState(WebSettings.PluginState.ON);
                settings.setDomStorageEnabled(true);
                settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                // Multiple windows are on so that popup requests reach onCreateWindow; that client
                // is installed only when allowPopups is set.
                settings.setSupportMultipleWindows(true);
                if (preferenceStore.allowPopups(baseContext)) {
                    webView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                            // A popup gets a fresh WebView that is passed back through the
                            // transport; sendToTarget completes the handoff. A non-empty URL that
                            // the popup would load is sent to openUrl, and the popup loads nothing.
                            WebView newWebView = new WebView(view.getContext());
                            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                            transport.setWebView(newWebView);
                            resultMsg.sendToTarget();
                            newWebView.setWebViewClient(new WebViewClient() {
                                @SuppressLint("NewApi")
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                    // The request-based overload forwards to the string overload
                                    // so that both API paths share one rule.
                                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Open promoted url in ext browser
                                    if (url != null && !url.isEmpty()) {
                                        preferenceStore.openUrl(baseContext, url);
                                    }
                                    return true;
                                }
                            });
                            return true;
                        }
                    });
                }
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // A new page start clears any error from the previous page; if
                        // onReceivedError fires before onPageFinished, the WebView becomes
                        // invisible but keeps its place in the layout.
                        webError = false;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        webError = true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String fUrl) {
                        if (webError) {
                            webView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Open promoted url in ext browser
                        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://")) && !url.endsWith(".banner.html")) {
                            preferenceStore.openUrl(baseContext, url);
                            return true;
                        } else {
                            // Other URLs load inside the WebView: banner pages ending in
                            // ".banner.html", and any scheme other than http, https or market.
                            return false;
                        }
                    }

                    @Override
                    public void onLoadResource(WebView view, String url) {
                    }

                    @Override
                    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                        super.doUpdateVisitedHistory(view, url, isReload);
                    }
                });
                // Built as the base string resource plus "a/", the package name and
                // ".banner.html"; the page itself therefore matches the ".banner.html" rule above
                // and loads in place.
                webView.loadUrl(getResources().getString(R.string.lveriteChaldee) + "a/" + getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Click handler that dispatches on the view id, with two ids for each action. The refresh pair
     * sets a new random background with the fade animation, and in random mode also loads a new
     * verse row. The share pairs call shareVerse with the logo on, and the last pair opens
     * DivisCommett.
     */
    public void gdeliphJosia(View view) {
        int id = view.getId();
        if (id == R.id.ilaccomLoffran || id == R.id.omeijHetsro) {
            rootLayout.setBackground(preferenceStore.getBackgroundDrawable(baseContext, preferenceStore.getRandomBackgroundId(baseContext)));
            Animation anim = AnimationUtils.loadAnimation(baseContext, R.anim.chasser_sapproc);
            rootLayout.startAnimation(anim);
            // Load a new random verse
            if (isRandom) {
                verseList = database.getVerseInfo();
                // An empty row leaves the current verse and its text views unchanged.
                if (verseList.size() > 0) {
                    verseText = verseList.get(4);
                    bookName = verseList.get(3);
                    verseNumber = Integer.parseInt(verseList.get(0));
                    chapterNumber = Integer.parseInt(verseList.get(2));
                    bookId = Integer.parseInt(verseList.get(1));
                    // chapterCount is read again for the new book so that a later tap on the verse
                    // opens it with the matching count.
                    chapterCount = database.getChapterCount(bookId);
                    reference = bookName + " " + chapterNumber + ":" + verseNumber;
                    referenceView.setText(reference);
                    verseView.setText(verseText);
                }
            }
        } else if (id == R.id.etemplCompr || id == R.id.jjokmeamLinten) {
            shareVerse(rootLayout, true, "all");
        } else if (id == R.id.qassueruRedempt || id == R.id.mbqtkpBenies) {
            shareVerse(rootLayout, true, "fb");
        } else if (id == R.id.hramassHabita || id == R.id.oparlanLamou) {
            shareVerse(rootLayout, true, "wp");
        } else if (id == R.id.nsacresForces || id == R.id.keclatePays) {
            shareVerse(rootLayout, true, "ig");
        } else if (id == R.id.varrivIdolatr || id == R.id.mmaisPlenit) {
            startActivity(new Intent(this, DivisCommett.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation runs first; the back press is recorded only for screens opened with
        // source "Daily".
        super.onBackPressed();
        if (source != null && source.equals("Daily")) {
            preferenceStore.recordBackPress(baseContext, "After");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView, since views take their theme when they are
        // inflated.
        applyTheme(1);
        activity = this;
        // Lollipop and later use the full layout; older versions get the other layout and set
        // useLowImage for the refresh button image.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.revie_lembouc);
        } else {
            useLowImage = true;
            setContentView(R.layout.circon_imagine);
        }
        ActionBar actionBar = getSupportActionBar();
        preferenceStore.applyWindowStyle(baseContext, getWindow());
        rootLayout = findViewById(R.id.rtienstuAccord);
        adContainer = findViewById(R.id.uelleVallees);
        verseView = findViewById(R.id.afendiSynag);
        referenceView = findViewById(R.id.xsaccomCesser);
        TextView appName = findViewById(R.id.fdapresInstant);
        // The verse and reference stay empty until the sizing runnable fills them; the app name
        // view shows the package name.
        verseView.setText("");
        referenceView.setText("");
        appName.setText("");
        appName.setText(baseContext.getPackageName());
        Animation anim;

        // Layout
        adViewLayoutId = R.layout.lumier_elisee;
        fbAdLayoutId = R.layout.lhermo_neanmo;
        if (actionBar != null) {
            actionBar.hide();
        }

        if (analytics != null) {
            analytics.trackScreen(this, "After");
        }

        // Check if user purchased
        boolean isPurchased = prefs.getBoolean("isPurchased", false);
        boolean noBanner = prefs.getBoolean("noBanner", false);
        // Default font size comes from a string resource parsed as an int.
        fontSize = prefs.getInt("fontSize", Integer.parseInt(baseContext.getString(R.string.eeprouvDisan)));
        // PassaitSenvo.bootCount is reset to 0 each time this screen is created.
        PassaitSenvo.bootCount = 0;

        // Load which ad first
        if (preferenceStore.isNetworkAvailable(baseContext) && !noBanner && !isPurchased) {
            int adType = preferenceStore.getAdMode(baseContext);
            // Mode 0 clears the container and then loads Facebook native, 1 loads Facebook native,
            // 2 AdMob native, 3 the web ad and 4 the AdMob banner; other values load no ad.
            switch (adType) {
                case 0:
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                    }
                    loadFacebookNative();
                    break;
                case 1:
                    loadFacebookNative();
                    break;
                case 2:
                    loadAdMobNative();
                    break;
                case 3:
                    loadWebAd();
                    break;
                case 4:
                    loadAdMobBanner();
                    break;
            }
        }

        // Fetched up front for the Random branch and the branch without extras or saved state.
        verseList = database.getVerseInfo();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The extra "bxruqmBenja" carries the source; "Daily" sets
            // PassaitSenvo.fullScreenShown and "Random" switches to random mode.
            source = extras.getString("bxruqmBenja");
            if (source != null && source.equals("Daily")) {
                PassaitSenvo.fullScreenShown = true;
            }
            if (source != null && source.equals("Random")) {
                isRandom = true;
                if (verseList.size() > 0) {
                    verseText = verseList.get(4);
                    bookName = verseList.get(3);
                    verseNumber = Integer.parseInt(verseList.get(0));
                    chapterNumber = Integer.parseInt(verseList.get(2));
                    bookId = Integer.parseInt(verseList.get(1));
                    chapterCount = database.getChapterCount(bookId);
                    backgroundId = preferenceStore.getRandomBackgroundId(baseContext);
                }
            } else {
                // For other sources the refresh button gets a different image and title, and the
                // verse comes from the extras; a missing int extra reads as 0.
                ImageView verseVanView = findViewById(R.id.omeijHetsro);
                TextView verseVanTitle = findViewById(R.id.ilaccomLoffran);
                verseVanView.setImageResource(useLowImage ? R.drawable.ic_low_image : R.drawable.veteme_champs);
                verseVanTitle.setText(R.string.knachascLoeil);
                verseText = extras.getString("v_text");
                bookName = extras.getString("b_name");
                verseNumber = extras.getInt("v_number");
                chapterNumber = extras.getInt("c_number");
                bookId = extras.getInt("b_id");
                chapterCount = extras.getInt("ChapQuant");
                backgroundId = extras.getInt("imgBg");
            }
        } else if (savedInstanceState != null) {
            // Reads the same keys that onSaveInstanceState writes.
            verseText = savedInstanceState.getString("v_text");
            bookName = savedInstanceState.getString("b_name");
            verseNumber = savedInstanceState.getInt("v_number");
            chapterNumber = savedInstanceState.getInt("c_number");
            bookId = savedInstanceState.getInt("b_id");
            chapterCount = savedInstanceState.getInt("ChapQuant");
            backgroundId = savedInstanceState.getInt("imgBg");
            source = savedInstanceState.getString("bxruqmBenja");
        } else {
            // With no extras and no saved state the screen is random, and an empty row is fetched
            // once more before it is read.
            isRandom = true;
            if (verseList.size() == 0) {
                verseList = database.getVerseInfo();
            }
            verseText = verseList.get(4);
            bookName = verseList.get(3);
            verseNumber = Integer.parseInt(verseList.get(0));
            chapterNumber = Integer.parseInt(verseList.get(2));
            bookId = Integer.parseInt(verseList.get(1));
            backgroundId = preferenceStore.getRandomBackgroundId(baseContext);
            chapterCount = database.getChapterCount(bookId);
        }

        String text;
        // Package name, underscore, then book, chapter and verse joined without separators; book
        // 1, chapter 12, verse 3 gives "<package>_1123".
        cacheKey = getPackageName() + "_" + bookId + chapterNumber + verseNumber;
        rootLayout.setBackground(preferenceStore.getBackgroundDrawable(baseContext, backgroundId));
        anim = AnimationUtils.loadAnimation(baseContext, R.anim.chasser_sapproc);
        rootLayout.startAnimation(anim);

        text = "\"" + verseText + "\"";
        reference = bookName + " " + chapterNumber + ":" + verseNumber;
        // Base size until the sizing runnable replaces it from the container height.
        textSize = 15;
        // Pick ad layouts and verse text size from the available height
        adContainer.post(layoutRunnable = new Runnable() {
            @Override
            public void run() {
                int viewHeight = preferenceStore.pxToDp(baseContext, adContainer.getHeight());
                // Height is in dp; for example 320 falls in the 350 band and gives text size 13
                // with the grandes_fidelit and person_extermi layouts. Heights above 750 and up to
                // 800 skip the "> 800" check and reach the final branch with 62.
                if (viewHeight <= 100) {
                    adViewLayoutId = R.layout.incirc_prefere;
                    fbAdLayoutId = R.layout.pratiqu_questc;
                    textSize = 7;
                } else if (viewHeight <= 150) {
                    adViewLayoutId = R.layout.lumier_elisee;
                    fbAdLayoutId = R.layout.lhermo_neanmo;
                    textSize = 8;
                } else if (viewHeight <= 200) {
                    adViewLayoutId = R.layout.lumier_elisee;
                    fbAdLayoutId = R.layout.lhermo_neanmo;
                    textSize = 9;
                } else if (viewHeight <= 250) {
                    adViewLayoutId = R.layout.reste_avale;
                    fbAdLayoutId = R.layout.habite_desho;
                    textSize = 10;
                } else if (viewHeight <= 300) {
                    adViewLayoutId = R.layout.oeuvres_aneant;
                    fbAdLayoutId = R.layout.mehum_galaad;
                    textSize = 11;
                } else if (viewHeight <= 350) {
                    adViewLayoutId = R.layout.grandes_fidelit;
                    fbAdLayoutId = R.layout.person_extermi;
                    textSize = 13;
                } else if (viewHeight <= 400) {
                    adViewLayoutId = R.layout.grandes_fidelit;
                    fbAdLayoutId = R.layout.person_extermi;
                    textSize = 16;
                } else if (viewHeight <= 450) {
                    adViewLayoutId = R.layout.grandes_fidelit;
                    fbAdLayoutId = R.layout.person_extermi;
                    textSize = 19;
                } else if (viewHeight <= 500) {
                    adViewLayoutId = R.layout.grandes_fidelit;
                    fbAdLayoutId = R.layout.person_extermi;
                    textSize = 23;
                } else if (viewHeight <= 550) {
                    adViewLayoutId = R.layout.grandes_fidelit;
                    fbAdLayoutId = R.layout.person_extermi;
                    textSize = 27;
                } else if (viewHeight <= 600) {
                    adViewLayoutId = R.layout.grandes_fidelit;
                    fbAdLayoutId = R.layout.person_extermi;
                    textSize = 32;
                } else if (viewHeight <= 650) {
                    adViewLayoutId = R.layout.grandes_fidelit;
                    fbAdLayoutId = R.layout.person_extermi;
                    textSize = 38;
                } else if (viewHeight <= 700) {
                    adViewLayoutId = R.layout.estimat_poste;
                    fbAdLayoutId = R.layout.chevaux_moisson;
                    textSize = 42;
                } else if (viewHeight <= 750) {
                    adViewLayoutId = R.layout.estimat_poste;
                    fbAdLayoutId = R.layout.chevaux_moisson;
                    textSize = 50;
                } else if (viewHeight > 800) {
                    adViewLayoutId = R.layout.estimat_poste;
                    fbAdLayoutId = R.layout.chevaux_moisson;
                    textSize = 70;
                } else { // viewHeight <= 800
                    adViewLayoutId = R.layout.estimat_poste;
                    fbAdLayoutId = R.layout.chevaux_moisson;
                    textSize = 62;
                }
                // The band size is passed with the quoted verse text to calculateTextSize, and the
                // result is set in sp before the text fades in.
                verseView.setTextSize(TypedValue.COMPLEX_UNIT_SP, preferenceStore.calculateTextSize(textSize, text));
                Animation verseAnim = AnimationUtils.loadAnimation(baseContext, R.anim.chasser_sapproc);
                verseView.startAnimation(verseAnim);
                verseView.setText(text);
                referenceView.setText(reference);
            }
        });

        verseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the verse or the reference opens the same verse in the reader with
                // identical arguments.
                preferenceStore.openVerse(activity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1, source);
            }
        });

        referenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferenceStore.openVerse(activity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1, source);
            }
        });
    }

    @Override
    public void onDestroy() {
        // After the superclass, each ad object that was created is destroyed, pending layout work
        // is removed and the container is emptied.
        super.onDestroy();
        if (adMobNativeAd != null) {
            adMobNativeAd.destroy();
        }
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        // A sizing or banner runnable still queued is removed so that it cannot touch views after
        // destruction.
        if (adContainer != null && layoutRunnable != null) {
            adContainer.removeCallbacks(layoutRunnable);
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (fbNativeAd != null) {
            // The Facebook ad is destroyed, its view binding dropped and its references nulled,
            // along with its layout and listener.
            fbNativeAd.destroy();
            fbNativeAd.unregisterView();
            fbNativeAd = null;
        }
        if (fbAdLayout != null) {
            fbAdLayout.removeAllViews();
            fbAdLayout = null;
        }
        if (fbAdListener != null) {
            fbAdListener = null;
        }
        if (fbMediaView != null) {
            fbMediaView.destroy();
        }
        if (adMobMediaView != null) {
            adMobMediaView.destroy();
        }
    }

    @Override
    public void onPause() {
        // The WebView is paused and resumed only while the network is available.
        if (preferenceStore.isNetworkAvailable(baseContext)) {
            if (webView != null) {
                webView.onPause();
            }
        }
        if (bannerAd != null) {
            // The banner is paused whether or not the network is up.
            bannerAd.pause();
        }
        if (adContainer != null && layoutRunnable != null) {
            // A queued sizing or banner runnable is removed while the screen is paused.
            adContainer.removeCallbacks(layoutRunnable);
        }
        // The superclass pause runs after the ads and runnables are handled.
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        // fontSize becomes a scale factor through the string "1.<size>f", which Float.parseFloat
        // accepts with its trailing f; fontSize 2 gives "1.2f" and so 1.2.
        String fontScale = "1." + fontSize + "f";
        // The scale is applied before the superclass resume.
        preferenceStore.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontScale));
        if (bannerAd != null) {
            bannerAd.resume();
        }
        if (preferenceStore.isNetworkAvailable(baseContext)) {
            if (webView != null) {
                webView.onResume();
            }
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys are read back in onCreate when no intent extras are present.
        savedInstanceState.putInt("ChapQuant", chapterCount);
        savedInstanceState.putString("v_text", verseText);
        savedInstanceState.putString("b_name", bookName);
        savedInstanceState.putInt("v_number", verseNumber);
        savedInstanceState.putInt("c_number", chapterNumber);
        savedInstanceState.putInt("b_id", bookId);
        savedInstanceState.putInt("imgBg", backgroundId);
        savedInstanceState.putString("bxruqmBenja", source);
    }

    @Override
    public void onStart() {
        // Only defers to the superclass.
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Whether the permission is denied or granted, codes 12 to 15 share to "all", "fb", "wp"
        // and "ig" with the logo off; other codes only log the event.
        analytics.logEvent(baseContext, "Permission", "Write external", "Denied");
        switch (requestCode) {
            case 12:
                shareVerse(rootLayout, false, "all");
                break;
            case 13:
                shareVerse(rootLayout, false, "fb");
                break;
            case 14:
                shareVerse(rootLayout, false, "wp");
                break;
            case 15:
                shareVerse(rootLayout, false, "ig");
                break;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Same mapping of request codes as the denied case, differing only in the logged outcome.
        analytics.logEvent(baseContext, "Permission", "Write external", "Granted");
        switch (requestCode) {
            case 12:
                shareVerse(rootLayout, false, "all");
                break;
            case 13:
                shareVerse(rootLayout, false, "fb");
                break;
            case 14:
                shareVerse(rootLayout, false, "wp");
                break;
            case 15:
                shareVerse(rootLayout, false, "ig");
                break;
        }
    }

}
